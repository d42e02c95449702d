/*
 * Saves a timed two-player game with chosen heads, scores, a red clock and a changed sound level.
 * It then builds a second Phone and continues from the start menu. Every saved value is checked
 * after loading. Static fields such as the sound level outlive the first Phone, so they are reset
 * before loading.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aSavedGameComesBackInANewRun() {
        Phone phone = new Phone();
        // Two players, timed; red picks head 1 and black head 2.
        phone.press('0', Phone.LEFT_SOFT, '4', Phone.LEFT_SOFT, '6', Phone.LEFT_SOFT, '6', '6', Phone.LEFT_SOFT);
        phone.waitFor(16);
        phone.move(8, 8, 5, 8);
        phone.waitFor(16);
        // The scores are set by hand so that the loaded values differ from a fresh game's zeros.
        phone.game.redScore = 2;
        phone.game.blackScore = 1;
        // Over 255, so all four bytes of the clock count.
        phone.game.redTimer.setSeconds(345);
        int[][] grid = phone.grid();
        // This key sequence drops the sound level to 0, and that level is what the save must hold.
        phone.press(Phone.LEFT_SOFT, '8', '8', Phone.LEFT_SOFT);
        assertEquals(0, SoundToggle.level);
        phone.press('2', Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(16, phone.game.state);

        // Without this reset a 0 read later would prove nothing, since the static level would
        // still hold 0 from the first Phone.
        SoundToggle.level = 64;
        Phone next = new Phone();
        next.press('0', '8', Phone.LEFT_SOFT);
        assertEquals(16, next.game.state);
        assertArrayEquals(grid, next.grid());
        // Piece 10 is the one moved from (8, 8) to (5, 8), so its column must read 5 and its row
        // 8.
        assertEquals(5, next.board.pieceCols[10]);
        assertEquals(8, next.board.pieceRows[10]);
        // Red has made one move, so the loaded game must have black to move and side 1.
        assertTrue(ChessCanvas.blackTurn);
        assertEquals(1, next.board.side);
        assertEquals(1, next.field("redAvatar"));
        assertEquals(2, next.field("blackAvatar"));
        assertEquals(2, next.game.redScore);
        assertEquals(1, next.game.blackScore);
        assertEquals(0, SoundToggle.level);
        assertEquals(Boolean.TRUE, next.field("vsHuman"));
        assertEquals(Boolean.FALSE, next.field("scoredMode"));
        assertEquals(345, next.game.redTimer.seconds());
    }
}
