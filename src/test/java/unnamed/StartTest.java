/*
 * Walks the title, start menu, help, about and setup screens by key presses, checking the game
 * state after each step. It also checks that every picture, sound and help page loads. A last test
 * checks that choosing exit from the start menu ends the thread running the host's frame loop.
 * Each test builds its own Phone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void walksFromTheTitleThroughTheMenuToHelpAndAbout() {
        Phone phone = new Phone();
        assertEquals(0, phone.game.state);
        phone.press(-5);
        assertEquals(1, phone.game.state);
        phone.press('8', '8', Phone.LEFT_SOFT);
        assertEquals(4, phone.game.state);
        // The help page takes keys half a second after it opens.
        GameHost.pause(510L);
        // The first '6' turns to page 1, and a second '6' leaves it there because there are only
        // two help pages.
        phone.press('6');
        assertEquals(1, phone.host.helpPage);
        phone.press('6');
        assertEquals(1, phone.host.helpPage);
        // '4' turns back to page 0, and the right soft key leaves help for the start menu in state
        // 1.
        phone.press('4', Phone.RIGHT_SOFT);
        assertEquals(0, phone.host.helpPage);
        assertEquals(1, phone.game.state);
        phone.press('2', '2', Phone.LEFT_SOFT);
        assertEquals(3, phone.game.state);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.game.state);
    }

    @Test
    public void loadsEveryPictureAndTheHelpPagesFromThePacks() throws Exception {
        Phone phone = new Phone();
        // Reflection checks every Image or Sprite field of ChessCanvas that is not null after
        // startup. boardImage is skipped because it loads only after '0' is pressed below.
        for (Field field : ChessCanvas.class.getDeclaredFields()) {
            field.setAccessible(true);
            if ((field.getType() == Image.class || field.getType() == Sprite.class) && !field.getName().equals("boardImage")) {
                assertNotNull(field.getName(), field.get(phone.game));
            }
        }

        assertNotNull(phone.game.titleMusic);
        assertNotNull(phone.game.moveSound);
        // The key hint "2/8/4/6" must appear inside the first help line, and not at its start.
        assertTrue(phone.host.helpText.lines[0].indexOf("2/8/4/6") > 0);
        // The 13 help lines are counted and split into 2 pages, matching the page limit the walk
        // test hits.
        assertEquals(13, phone.host.helpLineCount);
        assertEquals(2, phone.host.helpPageCount);
        phone.press('0');
        Image board = (Image)phone.field("boardImage");
        assertEquals(128, board.getWidth());
        assertEquals(128, board.getHeight());
        assertNull(phone.field("background"));
    }

    @Test
    public void setupPicksTheOpponentOrBothHeadsAndStepsBack() {
        Phone phone = new Phone();
        phone.press('0', Phone.LEFT_SOFT);
        assertEquals(28, phone.game.state);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.game.state);
        // With '4' chosen, setup goes through state 26 and then 27. Each right soft press steps
        // back one screen, so two presses from 27 return to 28.
        phone.press(Phone.LEFT_SOFT, '4', Phone.LEFT_SOFT);
        assertEquals(26, phone.game.state);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(27, phone.game.state);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(28, phone.game.state);
        // With '6' chosen, setup goes to state 2 instead. A further '6', '8' and left soft key
        // starts the game.
        phone.press('6', Phone.LEFT_SOFT);
        assertEquals(2, phone.game.state);
        phone.press('6', '8', Phone.LEFT_SOFT);
        assertEquals(50, Board.margin);
        phone.waitFor(16);
        // Red moves first in the new game.
        assertFalse(ChessCanvas.blackTurn);
    }

    @Test
    public void exitFromTheStartMenuEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        // The frame loop runs on its own thread while the test calls keyPressed directly. The exit
        // choice must end that loop, which the two-second join then confirms.
        Thread frames = new Thread(phone.host);
        frames.start();
        phone.host.keyPressed('0');
        GameHost.pause(300L);
        phone.host.keyPressed('2');
        phone.host.keyPressed(Phone.LEFT_SOFT);
        frames.join(2000L);
        assertFalse(frames.isAlive());
    }
}
