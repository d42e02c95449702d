/*
 * Plays games against the AI through the key-driven Phone and checks what the AI does with the
 * position, and that generateMoves lists what ChessCanvas.isLegalMove allows. Positions are built
 * with Phone.setPosition, the player's move is keyed in, and the tests then run frames until the
 * game reaches the states they wait for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class AiTest {

    @Test
    public void answersAMoveWithALegalOneAfterARefusedMoveIsShown() {
        Phone phone = new Phone();
        phone.newGame(false, false);
        // Piece 10 starts on (8, 8), and its kind cannot step diagonally to (7, 9).
        phone.move(8, 8, 7, 9);
        assertEquals(4, phone.game.state);
        GameHost.pause(510L);
        phone.press('0');
        assertEquals(16, phone.game.state);
        phone.cursorTo(5, 8);
        phone.press('5');
        phone.waitFor(12);
        Board board = phone.board;
        int piece = board.pickPiece;
        int col = board.pickCol;
        int row = board.pickRow;
        // Above 15 is a piece of the top side, the AI's.
        assertTrue(piece > 15);
        assertTrue(phone.game.isLegalMove(piece, board.pieceCols[piece], board.pieceRows[piece], col, row));
        phone.waitFor(16);
        assertEquals(piece, board.grid[col][row]);
        // The player's move and the AI's answer.
        assertEquals(2, board.stepCount);
        assertFalse(ChessCanvas.blackTurn);
    }

    @Test
    public void takesALooseChariot() {
        // Piece 7, kind 4 of the bottom side, on (1, 5) and piece 23, kind 11, on (1, 1); rows 2
        // to 4 of column 1 are empty, so 23 may take 7.
        Phone phone = aiToAnswer(7, 1, 5, 23, 1, 1);
        phone.waitFor(12);
        phone.waitFor(16);
        assertEquals(0, phone.board.pieceCols[7]);
        assertEquals(23, phone.board.grid[1][5]);
    }

    @Test
    public void takesTheGeneralWhenItCan() {
        // Piece 23 on (5, 2) reaches the general on (5, 10) down column 5, which is empty between.
        Phone phone = aiToAnswer(23, 5, 2);
        phone.waitFor(19);
        assertEquals(0, phone.board.pieceCols[0]);
        assertEquals(1, phone.game.blackScore);
    }

    @Test
    public void resignsWhenEveryMoveLosesItsGeneral() {
        // Chariots hold rows 1 and 2, and on (5, 1) the general would face the other.
        Phone phone = aiToAnswer(7, 1, 1, 8, 1, 2);
        phone.waitFor(18);
        assertTrue((Boolean)phone.field("opponentResigned"));
        assertEquals(1, phone.game.redScore);
    }

    /**
     * A game against the AI on a board that holds the generals on (5, 10) and (4, 1), a soldier
     * on (9, 7) and the given pieces. The player moves the soldier and the AI answers.
     */
    private static Phone aiToAnswer(int... pieces) {
        Phone phone = new Phone();
        phone.newGame(false, false);
        // The nine fixed numbers come first and the caller's triples after them.
        int[] all = new int[pieces.length + 9];
        System.arraycopy(new int[]{0, 5, 10, 16, 4, 1, 11, 9, 7}, 0, all, 0, 9);
        System.arraycopy(pieces, 0, all, 9, pieces.length);
        phone.setPosition(all);
        // Piece 11 steps one row toward row 1, which its kind allows, to hand the turn to the AI.
        phone.move(9, 7, 9, 6);
        assertTrue(ChessCanvas.blackTurn);
        return phone;
    }

    @Test
    public void generateMovesListsWhatIsLegalMoveAllowsForBothSides() {
        Phone phone = new Phone();
        phone.newGame(false, false);
        Board board = phone.board;
        Random random = new Random(7L);
        // A fixed seed makes the 150 plies the same each run; every 50 plies the board starts
        // over.
        for (int ply = 0; ply < 150; ++ply) {
            if (ply % 50 == 0) {
                board.resetPosition();
            }

            assertSameMoves(phone);
            // The side is flipped and put back so both sides are checked and the turn is left as
            // it was.
            board.side = 1 - board.side;
            assertSameMoves(phone);
            board.side = 1 - board.side;
            // A random move that takes no general.
            byte[] pieces = new byte[125];
            int[] cols = new int[125];
            int[] rows = new int[125];
            int[] count = new int[1];
            // A move that takes a general is listed last, so leaving it out keeps both generals on
            // the board.
            int choices = board.generateMoves(pieces, cols, rows, count) ? count[0] : count[0] - 1;
            int i = random.nextInt(choices);
            phone.game.applyMove(pieces[i], board.pieceCols[pieces[i]], board.pieceRows[pieces[i]], cols[i], rows[i]);
        }

        // Generals face each other on an open file.
        phone.setPosition(0, 4, 10, 16, 4, 1, 5, 3, 5, 27, 3, 4);
        assertSameMoves(phone);
        board.side = 1 - board.side;
        assertSameMoves(phone);
    }

    private static void assertSameMoves(Phone phone) {
        Board board = phone.board;
        byte[] pieces = new byte[125];
        int[] cols = new int[125];
        int[] rows = new int[125];
        int[] count = new int[1];
        boolean noGeneralTaken = board.generateMoves(pieces, cols, rows, count);
        Set<Integer> listed = new HashSet<Integer>();
        for (int i = 0; i < count[0]; ++i) {
            // One number per move, piece * 10000 + col * 100 + row, distinct since col and row
            // stay below 100. Example: piece 23 to (1, 5) is 230105.
            listed.add(pieces[i] * 10000 + cols[i] * 100 + rows[i]);
        }

        Set<Integer> legal = new HashSet<Integer>();
        for (int piece = board.side * 16; piece < board.side * 16 + 16; ++piece) {
            for (int col = 1; col < 10 && board.pieceCols[piece] != 0; ++col) {
                for (int row = 1; row < 11; ++row) {
                    if (phone.game.isLegalMove(piece, board.pieceCols[piece], board.pieceRows[piece], col, row)) {
                        legal.add(piece * 10000 + col * 100 + row);
                    }
                }
            }
        }

        // A full list must match exactly; a list cut short at a general capture need only lie
        // within the legal moves and end on that capture.
        if (noGeneralTaken) {
            assertEquals(legal, listed);
        } else {
            assertTrue(legal.containsAll(listed));
            assertEquals(board.generals[1 - board.side], board.grid[cols[count[0] - 1]][rows[count[0] - 1]]);
        }
    }
}
