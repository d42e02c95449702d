/*
 * Starts the game once: the first startApp makes the GameHost, shows it and runs its frame loop on
 * a new thread; a later startApp finds the host and does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChessMidlet extends MIDlet {

    private GameHost host;

    protected void startApp() {
        if (this.host == null) {
            this.host = new GameHost(this);
            Display.getDisplay(this).setCurrent(this.host);
            new Thread(this.host).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
