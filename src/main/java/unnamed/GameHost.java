/*
 * A full-screen canvas that owns the ChessCanvas, drives it from its own thread about ten times a
 * second and passes key and pointer-drag events to it. Each frame runs changeState then update
 * under the host's lock, which the key handlers also take, so a key never lands in the middle of a
 * frame. The help and about pages drawn here fill a 128 by 128 screen, the size every drawing
 * method assumes. exitGame ends the loop and the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GameHost extends Canvas implements Runnable {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public String title = "";
    /**
     * Left and top margins of the text pages, in pixels.
     */
    public int[] textMargins = new int[2];
    /**
     * The help text, its number of lines, its number of pages of 8 lines, and the page on screen.
     */
    public DataBlock helpText;
    public int helpLineCount;
    public int helpPageCount;
    public int helpPage;
    public ChessCanvas game;
    private MIDlet midlet;
    private boolean running = true;

    public GameHost(MIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.game = new ChessCanvas(this);
        this.game.loadResources();
        this.game.requestState(0);
    }

    public void run() {
        while (this.running) {
            long frameStart = System.currentTimeMillis();
            // Keys arrive on another thread; the game is changed by one of them at a time.
            synchronized (this) {
                this.game.changeState();
                this.game.update();
            }

            // serviceRepaints waits for the paint, so frames are never made faster than they are
            // drawn.
            this.repaint();
            this.serviceRepaints();
            // Sleeps what is left of 100 ms: a frame that took 30 ms sleeps 70, and one that
            // overran still sleeps 1 ms.
            pause(Math.max(1L, 100L - (System.currentTimeMillis() - frameStart)));
        }
    }

    protected void paint(Graphics g) {
        this.game.paint(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        this.game.handleKey(keyCode);
    }

    protected synchronized void keyRepeated(int keyCode) {
        this.game.onKeyRepeated(keyCode);
    }

    protected synchronized void pointerDragged(int x, int y) {
        this.game.onPointerMove(x, y);
    }

    protected void showNotify() {
        this.game.onResume();
    }

    public void drawHelpPage(Graphics g) {
        g.setColor(15786160);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0);
        for (int i = 0; i < 8 && this.helpPage * 8 + i < this.helpLineCount; ++i) {
            g.drawString(this.helpText.lines[this.helpPage * 8 + i], this.textMargins[0], this.textMargins[1] + i * font.getHeight(), 20);
        }

        this.drawRightKeyLabel(g, "\u8fd4\u56de", 0);
    }

    public void drawAbout(Graphics g) {
        g.setColor(15786160);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0);
        int y = this.textMargins[1];
        int start = 0;
        // Breaks the title before the first character that would pass the right margin.
        for (int end = 1; end <= this.title.length(); ++end) {
            // substringWidth measures start..end, one character past what would be drawn; when
            // that is too wide, start..end-1 goes on this line. Each line keeps at least one
            // character, so the loop always ends; with a left margin of 4 the limit is 120 pixels.
            if (end == this.title.length() || font.substringWidth(this.title, start, end + 1 - start) > 128 - 2 * this.textMargins[0]) {
                g.drawSubstring(this.title, start, end - start, this.textMargins[0], y, 20);
                y += font.getHeight();
                start = end;
            }
        }

        this.drawRightKeyLabel(g, "\u8fd4\u56de", 0);
    }

    /**
     * The label of key -6, the left soft key, in the bottom left corner.
     */
    public void drawLeftKeyLabel(Graphics g, String text, int offset) {
        g.setColor(0);
        // Anchor 36 is BOTTOM | LEFT; offset lifts the label from the bottom edge.
        g.drawString(text, 1, 128 - offset, 36);
    }

    /**
     * The label of key -7, the right soft key, in the bottom right corner.
     */
    public void drawRightKeyLabel(Graphics g, String text, int offset) {
        g.setColor(0);
        // Anchor 40 is BOTTOM | RIGHT, at the last pixel column.
        g.drawString(text, 127, 128 - offset, 40);
    }

    public void exitGame() {
        // The loop sees this only at its next check, so the current frame finishes.
        this.running = false;
        this.midlet.notifyDestroyed();
    }

    public void releaseResources() {
        cleanUp();
    }

    public static void cleanUp() {
        // Only asks the VM to collect garbage.
        System.gc();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Plays a tone at the sound level, so nothing is heard while sound is off.
     */
    public static void alert(int note, int millis) {
        try {
            Manager.playTone(note, millis, SoundToggle.level);
        } catch (Exception e) {
        }
    }
}
