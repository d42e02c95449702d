/*
 * Checks undo and the move-by-move replay in a game against the AI, driving it only through Phone
 * key presses, moves and waits for game states. Grid snapshots taken before and after moves are
 * compared with the board the replay shows. Each test builds its own Phone, so nothing carries
 * over between them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReplayTest {

    @Test
    public void undoTakesBackTwoMovesAndTheReplayStepsBothWays() {
        Phone phone = new Phone();
        phone.newGame(false, false);
        int[][] opening = phone.grid();
        phone.move(8, 8, 5, 8);
        // The AI's reply takes two waits, first for state 12 and then for 16, so that both moves
        // are on the board before the keys are pressed.
        phone.waitFor(12);
        phone.waitFor(16);
        phone.press(Phone.LEFT_SOFT, '8', '8', '8', '8', Phone.LEFT_SOFT);
        assertEquals(11, phone.game.state);
        // The pressed item reaches state 11, and this confirmation takes back the red move and the
        // AI reply together, so the grid matches the opening snapshot and the step count falls to
        // 0.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(16, phone.game.state);
        assertArrayEquals(opening, phone.grid());
        assertEquals(0, phone.board.stepCount);

        phone.move(8, 8, 5, 8);
        phone.waitFor(12);
        int[][] afterOne = phone.grid();
        phone.waitFor(16);
        int[][] afterTwo = phone.grid();
        phone.game.redTimer.setSeconds(600);
        phone.waitFor(24);
        // From state 24 the left soft key opens the replay at the opening grid, before any
        // recorded move.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(21, phone.game.state);
        assertArrayEquals(opening, phone.grid());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(22, phone.game.state);
        // At the start a left press has nothing to step back to, so after this pair the replay
        // stands one move in.
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertArrayEquals(afterOne, phone.grid());
        phone.press(Phone.RIGHT_SOFT);
        assertArrayEquals(afterTwo, phone.grid());
        phone.press(Phone.LEFT_SOFT);
        assertArrayEquals(afterOne, phone.grid());
        // Only two moves are recorded, so a step past the second one ends the replay in state 23.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(23, phone.game.state);
    }

    @Test
    public void aContinuedGameLostToTheAiOffersNoReplay() {
        Phone phone = new Phone();
        phone.newGame(false, false);
        // Save, exit to the start menu and continue.
        phone.press(Phone.LEFT_SOFT, '8', Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT, '2', Phone.LEFT_SOFT, Phone.LEFT_SOFT, '8', Phone.LEFT_SOFT);
        assertEquals(16, phone.game.state);
        // The AI's chariot on (5, 2) faces the general on an open file.
        phone.setPosition(0, 5, 10, 16, 4, 1, 11, 9, 7, 23, 5, 2);
        phone.move(9, 7, 9, 6);
        phone.waitFor(19);
        // A game continued from a save stays in state 19 here, where the fresh game in the test
        // above reached a replay.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(19, phone.game.state);
    }
}
