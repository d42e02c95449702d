/*
 * Frame (col, row) is the cell at col * frameWidth, row * frameHeight of the image, copied to (x,
 * y) through ChessCanvas.drawImageClipped. Example: with 16-pixel frames, frame (2, 1) starts at
 * (32, 16).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of equal size, drawn one at a time.
 */
public class Sprite {

    private Image image;
    private int frameWidth;
    private int frameHeight;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void draw(Graphics g, int x, int y, int col, int row) {
        ChessCanvas.drawImageClipped(g, this.image, x, y, col * this.frameWidth, row * this.frameHeight, this.frameWidth, this.frameHeight);
    }
}
