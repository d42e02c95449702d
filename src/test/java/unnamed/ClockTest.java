/*
 * Gives red's clock 600 seconds in a timed game and in a scored one: the timed game must reach
 * state 24, while the scored one is still in state 16 after two frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClockTest {

    @Test
    public void tenMinutesOnAClockLoseInTheTimedModeOnly() {
        Phone timed = new Phone();
        timed.newGame(false, false);
        timed.game.redTimer.setSeconds(600);
        timed.waitFor(24);
        Phone scored = new Phone();
        scored.newGame(false, true);
        scored.game.redTimer.setSeconds(600);
        scored.frame();
        scored.frame();
        assertEquals(16, scored.game.state);
    }
}
