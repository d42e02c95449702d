/*
 * Each instance keeps one block of a SpriteSheet and makes a new MIDI player from it every time it
 * plays; every instance joins a static list so stopAll can close whatever is playing. Starting a
 * sound first closes that sound's own player, and a level of 0 then leaves it silent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI sound from the resource pack. level is the volume of every sound: 64 with sound on, 0
 * with it off.
 */
public class SoundToggle {

    public static int level = 64;
    /**
     * Sounds are added here and never taken out.
     */
    private static Vector all = new Vector();
    private byte[] sound;
    private Player player;

    public SoundToggle(SpriteSheet sheet) {
        // Takes the sheet's next block, so sounds must be made in the pack's order.
        this.sound = sheet.readData();
        all.addElement(this);
    }

    /**
     * Plays the sound over and over until it is stopped.
     */
    public void play() {
        // A loop count of -1 repeats until the player is closed.
        this.start(-1);
    }

    public void playOnce() {
        this.start(1);
    }

    public static void stopAll() {
        for (int i = 0; i < all.size(); ++i) {
            ((SoundToggle)all.elementAt(i)).stop();
        }
    }

    private void start(int loops) {
        this.stop();
        if (level == 0) {
            return;
        }

        // A player is closed once it has played through, so each play gets a new one. Where no
        // sound can be made the game goes on silent.
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.sound), "audio/midi");
            this.player.setLoopCount(loops);
            this.player.realize();
            // Where the player offers no volume control the sound plays at the device's own level.
            VolumeControl volume = (VolumeControl)this.player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level);
            }

            this.player.start();
        } catch (Exception e) {
            this.stop();
        }
    }

    private void stop() {
        if (this.player != null) {
            try {
                // Errors on close are dropped; the player is let go either way.
                this.player.close();
            } catch (Exception e) {
            }

            this.player = null;
        }
    }
}
