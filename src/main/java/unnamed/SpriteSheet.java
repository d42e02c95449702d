/*
 * Opens the resource at construction and reads forward only: skip drops that many blocks first,
 * then each readData or slice takes the next block. image opens a second stream for another pack
 * and leaves this one where it was.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads the resource pack "/" + name + pack: blocks of a 4-byte big-endian length and that many
 * bytes, taken in order.
 */
public class SpriteSheet {

    private char name;
    private DataInputStream in;

    public SpriteSheet(char name, int pack, int skip) {
        this.name = name;
        // A char and an int are appended as text, so name 'p' and pack 2 open "/p2".
        this.in = new DataInputStream(this.getClass().getResourceAsStream("/" + name + pack));
        for (int i = 0; i < skip; ++i) {
            this.readData();
        }
    }

    public byte[] readData() {
        try {
            // Running out of data throws, and any IOException comes back as a RuntimeException.
            byte[] data = new byte[this.in.readInt()];
            this.in.readFully(data);
            return data;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public Image slice() {
        byte[] data = this.readData();
        return Image.createImage(data, 0, data.length);
    }

    public void close() {
        try {
            this.in.close();
        } catch (IOException e) {
        }
    }

    /**
     * The first block of another pack of the same name, read from a sheet of its own.
     */
    public Image image(int pack) {
        SpriteSheet sheet = new SpriteSheet(this.name, pack, 0);
        Image image = sheet.slice();
        sheet.close();
        return image;
    }
}
