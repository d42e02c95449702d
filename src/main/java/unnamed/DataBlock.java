/*
 * Decodes the bytes as UTF-8, or in the platform's default encoding where UTF-8 is not supported,
 * and splits the text into lines at each '\n'.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A UTF-8 text, one screen line to each text line.
 */
public class DataBlock {

    public String[] lines;
    public int length;

    public DataBlock(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }

        Vector found = new Vector();
        int start = 0;
        // A '\r' before '\n' stays at the end of its line; text ending in '\n' gives no empty last
        // line, and empty data gives no lines.
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            found.addElement(text.substring(start, end));
            start = end + 1;
        }

        if (start < text.length()) {
            found.addElement(text.substring(start));
        }

        this.lines = new String[found.size()];
        found.copyInto(this.lines);
        this.length = this.lines.length;
    }
}
