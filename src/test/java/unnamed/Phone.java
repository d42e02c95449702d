/*
 * Its static block sets the emulator up once per JVM before any game object exists; each Phone
 * then makes its own GameHost and runs frames on the calling thread instead of starting
 * GameHost.run. Keys go through the host's synchronized handlers with one frame after each, so the
 * game can be checked after every key. Painting goes into an off-screen 128 by 128 image, and
 * setPosition, grid and field give direct access to the board and the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets MicroEmulator up as its headless mode does (the default device, record stores in memory)
 * and plays a real GameHost frame by frame and key by key.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    final GameHost host;
    final ChessCanvas game;
    final Board board;
    private final Graphics screen = Image.createImage(128, 128).getGraphics();

    static {
        try {
            // The field is private, so reflection opens it.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common)emulator.get(new Headless())).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Phone() {
        this.host = new GameHost(new ChessMidlet());
        this.game = this.host.game;
        this.board = this.game.board;
        // One frame at once, as GameHost.run would begin with.
        this.frame();
    }

    /**
     * One turn of GameHost.run: the state switch, the update and the paint.
     */
    void frame() {
        this.game.changeState();
        this.game.update();
        this.host.paint(this.screen);
    }

    /**
     * Sends the keys, a frame after each.
     */
    void press(int... keys) {
        for (int key : keys) {
            this.host.keyPressed(key);
            this.frame();
        }
    }

    /**
     * Runs frames, with real pauses between them, until the game is in the state.
     */
    void waitFor(int state) {
        // At most 200 frames with 10 ms pauses, about two seconds plus frame time, before the
        // assertion fails.
        for (int i = 0; i < 200 && this.game.state != state; ++i) {
            GameHost.pause(10L);
            this.frame();
        }

        assertEquals(state, this.game.state);
    }

    /**
     * From the title screen to the first move of a new game: against the AI with opponent head 0,
     * or two players; in the timed or the scored mode.
     */
    void newGame(boolean twoPlayers, boolean scored) {
        this.press('0', LEFT_SOFT);
        if (twoPlayers) {
            this.press('4');
        }

        if (scored) {
            this.press('8', '4');
        }

        this.press(LEFT_SOFT, LEFT_SOFT);
        if (twoPlayers) {
            this.press(LEFT_SOFT);
        }

        this.waitFor(16);
    }

    /**
     * Moves the cursor to the square: first to the top left corner, where it stops, then on.
     */
    void cursorTo(int col, int row) {
        for (int i = 0; i < 10; ++i) {
            // Ten of each cover the 8 columns and 9 rows back to (1, 1) from any square, since the
            // cursor stops at the edge.
            this.press('4', '2');
        }

        // Then one '6' per column and one '8' per row; (5, 8) takes 4 and 7 presses.
        for (int i = 1; i < col; ++i) {
            this.press('6');
        }

        for (int i = 1; i < row; ++i) {
            this.press('8');
        }
    }

    /**
     * Picks the piece on the first square and moves it to the second with the keys.
     */
    void move(int fromCol, int fromRow, int toCol, int toRow) {
        this.cursorTo(fromCol, fromRow);
        this.press('5');
        this.cursorTo(toCol, toRow);
        this.press('5');
    }

    /**
     * Clears the board and puts the pieces on it, given as piece, column and row.
     */
    void setPosition(int... pieces) {
        // Only pieces on the board have a square to clear; side and history are left alone.
        for (int piece = 0; piece < 32; ++piece) {
            if (this.board.pieceCols[piece] != 0) {
                this.board.grid[this.board.pieceCols[piece]][this.board.pieceRows[piece]] = 32;
                this.board.pieceCols[piece] = 0;
            }
        }

        // Triples of piece, column and row; pieces not named stay off the board.
        for (int i = 0; i < pieces.length; i += 3) {
            this.board.pieceCols[pieces[i]] = pieces[i + 1];
            this.board.pieceRows[pieces[i]] = pieces[i + 2];
            this.board.grid[pieces[i + 1]][pieces[i + 2]] = pieces[i];
        }
    }

    int[][] grid() {
        // Clones each column, since cloning only the outer array would share the columns with the
        // board.
        int[][] copy = new int[11][];
        for (int col = 0; col < 11; ++col) {
            copy[col] = this.board.grid[col].clone();
        }

        return copy;
    }

    /**
     * A private field of the game, for what no public member shows.
     */
    Object field(String name) {
        try {
            // getDeclaredField finds fields declared in ChessCanvas itself, not inherited ones.
            Field field = ChessCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this.game);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
