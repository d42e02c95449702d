/*
 * Plays a scored two-player game through a win for each side, a move the rules refuse, and a
 * resignation. After each it checks the scores, the side shown and that red opens the next game.
 * Moves are given as column and row from one square to another, and black's moves use the board's
 * own coordinates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TwoPlayerTest {

    @Test
    public void theWinnerScoresOneAndBlackMovesAreCheckedOnTheMirroredBoard() {
        Phone phone = new Phone();
        phone.newGame(true, true);
        // Red's chariot on (5, 6) faces black's general on an open file.
        phone.setPosition(0, 4, 10, 16, 5, 1, 7, 5, 6, 23, 1, 1);
        // The chariot moves onto (5, 1), the general's square, and the game ends at once in state
        // 18 with one point for red.
        phone.move(5, 6, 5, 1);
        assertEquals(18, phone.game.state);
        assertEquals(1, phone.game.redScore);
        assertEquals(0, phone.game.blackScore);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(16);
        phone.setPosition(0, 4, 10, 16, 5, 1, 11, 9, 7, 23, 4, 2, 27, 3, 5);
        // Red's move hands the turn to black, whose soldier on (3, 5) is then tried backwards.
        phone.move(9, 7, 9, 6);
        phone.waitFor(16);
        // A black soldier may not step back.
        phone.move(3, 5, 3, 4);
        assertEquals(4, phone.game.state);
        // State 4 ignores keys for half a second, as the help page does in StartTest, so the pause
        // must come before '0' and '3'.
        GameHost.pause(510L);
        phone.press('0', '3');
        // Black's chariot moves from (4, 2) to (4, 10), where red's general stands. Black wins,
        // the side reads 1 and the score becomes 1 to 1.
        phone.move(4, 2, 4, 10);
        assertEquals(18, phone.game.state);
        assertEquals(1, phone.game.board.side);
        assertEquals(1, phone.game.redScore);
        assertEquals(1, phone.game.blackScore);
        // Black resigns on its turn: red scores, and red moves first again in the next game.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(16);
        phone.move(8, 8, 5, 8);
        phone.waitFor(16);
        // Red scores even though black resigns during play. flipBoard and blackTurn both go back
        // to red's view.
        phone.press(Phone.LEFT_SOFT, '2', '2', Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(2, phone.game.redScore);
        assertEquals(1, phone.game.blackScore);
        assertFalse(phone.game.flipBoard);
        assertFalse(ChessCanvas.blackTurn);
    }
}
