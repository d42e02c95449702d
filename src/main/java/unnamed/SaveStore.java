/*
 * Keeps the saved game as a 229-byte array: the constructor loads record 1 of the store into it,
 * the read and write methods change only the array, and nothing reaches the store until commit
 * writes the whole array back. A store with no record leaves every field 0.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game: one fixed record in the MIDlet's record store. A key names a field of it: the
 * top 4 bits are the bytes per value, the next 12 bits the number of values, the low 16 bits the
 * field's offset.
 */
public class SaveStore {

    private static final String STORE_NAME = "chess";
    private byte[] record = new byte[229];

    public SaveStore() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // A shorter stored record fills only the front, and a longer one is cut to 229
                // bytes.
                System.arraycopy(data, 0, this.record, 0, Math.min(data.length, this.record.length));
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // The array keeps whatever was copied before the failure, all zeros if nothing was.
            e.printStackTrace();
        }
    }

    public void commit() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record of a new store gets id 1, which later commits overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(this.record, 0, this.record.length);
            } else {
                store.setRecord(1, this.record, 0, this.record.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public byte readByte(int key) {
        // Only the offset counts; width and count are ignored.
        return this.record[key & 65535];
    }

    public void writeByte(byte value, int key) {
        this.record[key & 65535] = value;
    }

    public int readCount(int key) {
        return key >> 16 & 4095;
    }

    /**
     * Value i of the field, big-endian.
     */
    public int readIndexed(int key, int i) {
        // >>> keeps the width positive even with the top bit set. Example: key 0x20030010 has
        // width 2, count 3 and offset 16, and value 1 is bytes 18 and 19.
        int width = key >>> 28;
        int value = 0;
        for (int b = 0; b < width; ++b) {
            value = value << 8 | this.record[(key & 65535) + i * width + b] & 255;
        }

        return value;
    }

    public void writeIndexed(int value, int key, int i) {
        int width = key >>> 28;
        // The last byte gets the low 8 bits and bits past the width are dropped, so 300 written at
        // width 1 reads back as 44.
        for (int b = width - 1; b >= 0; --b) {
            this.record[(key & 65535) + i * width + b] = (byte)value;
            value >>= 8;
        }
    }
}
