/*
 * Holds the position in two matching forms, grid giving the piece on each square and
 * pieceCols/pieceRows giving each piece's square, and place, resetPosition and evaluate keep both
 * in step. The move rules live in isLegal and isAllowedSquare, and listMoves runs every piece of
 * the side to move over every square through them. evaluate plays a move on the real arrays,
 * recurses through listMoves on the answers and then takes the move back, so nothing else may
 * change the position or side while it runs. The history is a stack of recorded numbers only and
 * never changes the board.
 */
package unnamed;

/**
 * The position, the move history and the AI's search. Squares are 1-based, columns 1..9 and rows
 * 1..10. Pieces 0..15 start at the bottom (side 0), 16..31 at the top (side 1, the AI); 32 is "no
 * piece" in every array indexed by piece.
 */
public class Board {

    /**
     * Plies searched after each of the AI's best moves; the first pass searches two fewer.
     */
    public static int searchDepth = 3;
    /**
     * Set by the opponent picked: searchFullDepth passes up a better move at random when it gains
     * less than this.
     */
    public static int margin;
    /**
     * The kinds of pieces 0..15; the top side's are 7 more.
     */
    private static final int[] KINDS = new int[]{0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6};
    /**
     * The opening squares of pieces 0..15, column then row. Piece 16 + i stands on the square
     * turned half round, as ChessCanvas.buildMirror turns the board.
     */
    private static final int[] OPENING = new int[]{5, 10, 4, 10, 6, 10, 3, 10, 7, 10, 2, 10, 8, 10, 1, 10, 9, 10, 2, 8, 8, 8, 1, 7, 3, 7, 5, 7, 7, 7, 9, 7};
    /**
     * The worth of each kind 0..6. Taking a general ends the line with 10000 instead.
     */
    private static final int[] VALUES = new int[]{0, 200, 200, 400, 900, 450, 100};
    /**
     * Columns 0..10 and rows 0..11, so the playing squares 1..9 by 1..10 sit inside a border that
     * resetPosition also fills with 32; an empty square always holds 32.
     */
    public int[][] grid = new int[11][12];
    /**
     * Kind 0..6 for the bottom side and 7..13 for the top, so kind % 7 picks the move rule and
     * kind >= 7 turns the allowed squares round.
     */
    public int[] pieceKinds = new int[33];
    /**
     * Side 2 for piece 32 matches neither player, so an empty target never counts as a piece of
     * one's own.
     */
    public int[] pieceSides = new int[33];
    /**
     * A column of 0 marks the piece as off the board; its row is then left as it was.
     */
    public int[] pieceCols = new int[33];
    public int[] pieceRows = new int[33];
    /**
     * The piece numbers of the two generals, indexed by side.
     */
    public int[] generals = new int[]{0, 16};
    /**
     * The side to move, 0 or 1; evaluate flips it while searching and always puts it back.
     */
    public int side = 0;
    /**
     * The AI's chosen move: the piece and its target square.
     */
    public int pickPiece;
    public int pickCol;
    public int pickRow;
    public int stepCount = 0;
    /**
     * Room for 1000 steps of six numbers each, in the order recordMove takes them.
     */
    private int[][] steps = new int[1000][];
    /**
     * The step that takeLastStep or restoreStep took out of the history.
     */
    public int movingPiece;
    public int fromCol;
    public int fromRow;
    public int capturedPiece;
    public int toCol;
    public int toRow;

    public Board() {
        // Example: piece 23 gets KINDS[7] + 7 = 11, a kind 4 piece of the top side.
        for (int piece = 0; piece < 32; ++piece) {
            this.pieceKinds[piece] = KINDS[piece % 16] + piece / 16 * 7;
            this.pieceSides[piece] = piece / 16;
        }

        this.pieceKinds[32] = -1;
        this.pieceSides[32] = 2;
        this.resetPosition();
    }

    public void resetPosition() {
        for (int col = 0; col < 11; ++col) {
            for (int row = 0; row < 12; ++row) {
                this.grid[col][row] = 32;
            }
        }

        // Every piece, taken or not, gets a square back. Example: piece 0 goes to (5, 10) and
        // piece 16 to (10 - 5, 11 - 10) = (5, 1).
        for (int piece = 0; piece < 16; ++piece) {
            this.place(piece, OPENING[piece * 2], OPENING[piece * 2 + 1]);
            this.place(piece + 16, 10 - OPENING[piece * 2], 11 - OPENING[piece * 2 + 1]);
        }
    }

    /**
     * Writes the new square only; the caller must clear the old one, or the piece is found on
     * both.
     */
    private void place(int piece, int col, int row) {
        this.pieceCols[piece] = col;
        this.pieceRows[piece] = row;
        this.grid[col][row] = piece;
    }

    public void recordMove(int piece, int fromCol, int fromRow, int captured, int toCol, int toRow) {
        // A new array for each step, so later steps never change earlier ones.
        this.steps[this.stepCount++] = new int[]{piece, fromCol, fromRow, captured, toCol, toRow};
    }

    public void clearHistory() {
        // Old entries stay in steps until recordMove writes over them.
        this.stepCount = 0;
    }

    /**
     * Takes the last step off the history into movingPiece .. toRow; false when there is none.
     */
    public boolean takeLastStep() {
        if (this.stepCount == 0) {
            return false;
        }

        // Decrementing first points the count at the newest step, so the next call reads the one
        // before it.
        this.restoreStep(--this.stepCount);
        return true;
    }

    /**
     * Fills the public fields only and leaves grid and the piece arrays alone; i should be below
     * stepCount, as entries past it are stale or null.
     */
    public void restoreStep(int i) {
        int[] step = this.steps[i];
        this.movingPiece = step[0];
        this.fromCol = step[1];
        this.fromRow = step[2];
        this.capturedPiece = step[3];
        this.toCol = step[4];
        this.toRow = step[5];
    }

    /**
     * Lists the moves of the side to move, as ChessCanvas.isLegalMove allows them when vsHuman is
     * false. Returns false, that move last, as soon as one takes the other general.
     */
    public boolean generateMoves(byte[] pieces, int[] toCols, int[] toRows, int[] count) {
        // A search that scores no move above -10000 leaves the pick below 16, and finishAiTurn
        // takes that as resigning.
        this.pickPiece = 0;
        return this.listMoves(pieces, toCols, toRows, count);
    }

    private boolean listMoves(byte[] pieces, int[] toCols, int[] toRows, int[] count) {
        // count is a one-element array so the caller sees how many were written; pieces stores
        // piece numbers as bytes, which 0..31 fit.
        count[0] = 0;
        // Soldiers first and the general last, so that among moves of equal score the first is
        // not a step of the general.
        for (int piece = this.side * 16 + 15; piece >= this.side * 16; --piece) {
            // Column 0 marks a taken piece, which has no moves.
            if (this.pieceCols[piece] == 0) {
                continue;
            }

            // Every square is tried, 90 per piece, and isLegal decides; the piece's own square
            // always fails, since it holds a piece of the same side.
            for (int col = 1; col < 10; ++col) {
                for (int row = 1; row < 11; ++row) {
                    if (this.isLegal(piece, col, row)) {
                        pieces[count[0]] = (byte)piece;
                        toCols[count[0]] = col;
                        toRows[count[0]++] = row;
                        if (this.grid[col][row] == this.generals[1 - this.side]) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks in order that the kind may stand on the square, that the target holds no piece of the
     * same side, and then the kind's own step shape and blocking.
     */
    private boolean isLegal(int piece, int col, int row) {
        int kind = this.pieceKinds[piece];
        int srcCol = this.pieceCols[piece];
        int srcRow = this.pieceRows[piece];
        int target = this.grid[col][row];
        int across = Math.abs(col - srcCol);
        int along = Math.abs(row - srcRow);
        if (!isAllowedSquare(kind, col, row)) {
            // A general may still take the other one along an open file.
            return kind % 7 == 0 && target == this.generals[1 - this.pieceSides[piece]] && across == 0 && this.countBetween(srcCol, srcRow, col, row) == 0;
        }

        // Piece 32 has side 2, so an empty square passes here.
        if (this.pieceSides[target] == this.pieceSides[piece]) {
            return false;
        }

        switch (kind % 7) {
            case 0:
                return across + along == 1;
            case 1:
                // With the even (col + row) rule of isAllowedSquare only diagonal steps pass: from
                // (5, 9) the square (5, 8) sums to 13 and is refused before this point.
                return across <= 1 && along <= 1;
            case 2:
                // The midpoint of the two-square diagonal must be empty.
                return across == 2 && along == 2 && this.grid[(srcCol + col) / 2][(srcRow + row) / 2] == 32;
            case 3:
                // The square next to the source in the long direction must be empty.
                return across * along == 2 && (across == 2 ? this.grid[(srcCol + col) / 2][srcRow] : this.grid[srcCol][(srcRow + row) / 2]) == 32;
            case 4:
                // The && keeps countBetween from being called off a column or row, and a move to
                // the own square never gets here, so it always gets two squares of one line.
                return (across == 0 || along == 0) && this.countBetween(srcCol, srcRow, col, row) == 0;
            case 5:
                // A capture needs exactly one piece between. Example: (2, 8) to a piece of the
                // other side on (2, 1), over one piece on (2, 5), passes.
                return (across == 0 || along == 0) && this.countBetween(srcCol, srcRow, col, row) == (target == 32 ? 0 : 1);
            default:
                // Soldiers never step back: the bottom side's towards higher rows, the top's lower.
                return across + along == 1 && (kind == 6 ? row <= srcRow : row >= srcRow);
        }
    }

    /**
     * The squares each kind may stand on; the top side's are the bottom side's with rows turned
     * round.
     */
    private static boolean isAllowedSquare(int kind, int col, int row) {
        // Only rows are turned: each kind's allowed columns read the same from either edge, so
        // columns need no turning. Example: a kind 13 piece on (3, 6) is checked as (3, 5).
        if (kind >= 7) {
            row = 11 - row;
        }

        switch (kind % 7) {
            case 0:
                // Columns 4..6 of rows 8..10.
                return col >= 4 && col <= 6 && row >= 8;
            case 1:
                return col >= 4 && col <= 6 && row >= 8 && (col + row) % 2 == 0;
            case 2:
                // (1, 8), (3, 10), (3, 6), (5, 8), (7, 10), (7, 6) and (9, 8).
                return row >= 6 && row % 2 == 0 && (col + row) % 4 == 1;
            case 6:
                // Rows 6 and 7 only on odd columns, and never rows 8..10.
                return row <= 7 && (row <= 5 || col % 2 == 1);
            default:
                return true;
        }
    }

    /**
     * The pieces strictly between two squares of one column or row.
     */
    private int countBetween(int srcCol, int srcRow, int col, int row) {
        // Each step is -1, 0 or 1, so the two squares must share a column or row. Example: (1, 1)
        // to (1, 5) looks at rows 2, 3 and 4 of column 1; a square to itself gives 0.
        int stepCol = col > srcCol ? 1 : col < srcCol ? -1 : 0;
        int stepRow = row > srcRow ? 1 : row < srcRow ? -1 : 0;
        int count = 0;
        for (int c = srcCol + stepCol, r = srcRow + stepRow; c != col || r != row; c += stepCol, r += stepRow) {
            if (this.grid[c][r] != 32) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Scores the move of piece to (col, row) for the side that makes it, searching depth more
     * plies of both sides. alpha is the score the caller already has: once the other side's best
     * answer leaves this move no better, the search stops. Board and side are left as they were.
     */
    public int evaluate(int piece, int col, int row, int alpha, int depth) {
        int taken = this.grid[col][row];
        // Taking the general scores at once and plays nothing on the board.
        if (taken == this.generals[1 - this.side]) {
            return 10000;
        }

        int srcCol = this.pieceCols[piece];
        int srcRow = this.pieceRows[piece];
        // On an empty square taken is 32; the writes below then touch only slot 32 of pieceCols,
        // which holds 0 and is put back as 0.
        int takenCol = this.pieceCols[taken];
        this.grid[srcCol][srcRow] = 32;
        this.place(piece, col, row);
        // Column 0 alone marks a piece as off the board, so its row is kept and needs no
        // restoring.
        this.pieceCols[taken] = 0;
        this.side = 1 - this.side;
        // The best score of the other side, now to move.
        int best = -10000;
        if (depth == 0) {
            // material counts for the side now to move, the answering side, and the return negates
            // it.
            best = this.material();
        } else {
            byte[] pieces = new byte[125];
            int[] cols = new int[125];
            int[] rows = new int[125];
            int[] count = new int[1];
            // An answer that takes this side's general makes best 10000, and the loop below then
            // does not run for any alpha of at least -10000.
            if (!this.listMoves(pieces, cols, rows, count)) {
                best = 10000;
            }

            // Example: with alpha 300, once an answer scores -300 or better for the other side
            // this move is worth at most 300, so the rest are skipped. A side with no moves at all
            // keeps best at -10000, and the move scores 10000.
            for (int i = 0; i < count[0] && best < -alpha; ++i) {
                // The other side's best so far becomes its alpha, one ply shallower.
                best = Math.max(best, this.evaluate(pieces[i], cols[i], rows[i], best, depth - 1));
            }
        }

        // Undone in reverse: the side, the taken piece, the target square, then the piece back on
        // its source.
        this.side = 1 - this.side;
        this.pieceCols[taken] = takenCol;
        this.grid[col][row] = taken;
        this.place(piece, srcCol, srcRow);
        return -best;
    }

    /**
     * The worth of the side to move's pieces less the other side's.
     */
    private int material() {
        int score = 0;
        // Example: with all pieces on the board but one kind 4 piece of the side not to move, the
        // score is 900; generals add 0.
        for (int piece = 0; piece < 32; ++piece) {
            if (this.pieceCols[piece] != 0) {
                score += this.pieceSides[piece] == this.side ? VALUES[this.pieceKinds[piece] % 7] : -VALUES[this.pieceKinds[piece] % 7];
            }
        }

        return score;
    }

    /**
     * Orders entries lo..hi by score, highest first, moving the other arrays in step.
     */
    public void sortMoves(int[] scores, byte[] pieces, int[] toCols, int[] toRows, int lo, int hi) {
        // Insertion sort; the strict < keeps moves of equal score in listed order, so the order
        // listMoves chose survives. Example: scores 5, 9, 5 become 9, 5, 5, with the first 5 still
        // ahead of the second.
        for (int i = lo + 1; i <= hi; ++i) {
            int score = scores[i];
            byte piece = pieces[i];
            int col = toCols[i];
            int row = toRows[i];
            int j = i - 1;
            for (; j >= lo && scores[j] < score; --j) {
                scores[j + 1] = scores[j];
                pieces[j + 1] = pieces[j];
                toCols[j + 1] = toCols[j];
                toRows[j + 1] = toRows[j];
            }

            scores[j + 1] = score;
            pieces[j + 1] = piece;
            toCols[j + 1] = col;
            toRows[j + 1] = row;
        }
    }
}
