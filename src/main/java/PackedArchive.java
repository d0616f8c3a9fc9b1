/*
 * Reads a packed resource archive from the class path into memory and serves its entries by name
 * as images, text, raw bytes or streams. load reads a three-word header, passes the name table to
 * parseEntries to fill names, sizes and offsets, then reads all entry bytes into one data array.
 * Lookups go through indexOf and nameMatches. getData unpacks entries that start with the
 * compressed header by running decompress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PackedArchive {

    /**
     * Four-byte entry headers that differ only in their last byte.
     */
    public static final byte[] magicCompressed = {10, 11, 12, 33};
    public static final byte[] magicStored = {10, 11, 12, 46};
    private byte[][] names;
    private short[] sizes;
    /**
     * Start of each entry within data, in table order.
     */
    public int[] offsets;
    public byte[] data;
    private int namesSize;
    private int entryCount;
    private int totalSize;


    /**
     * The resource is found through the String class. On any failure, including a missing
     * resource, the archive stays empty with offsets null.
     */
    public PackedArchive(String path) {
        try {
            InputStream in = "o".getClass().getResourceAsStream(path);
            load(in);
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }
    
    public PackedArchive() {
    }
    
    // Layout: total size, name table size, entry count (4 bytes each), name table, then entry data
    private void load(InputStream in) {
        if (in != null) {
            try {
                // readFully, since a resource stream may return fewer bytes than asked for
                DataInputStream input = new DataInputStream(in);
                byte word[] = new byte[4];
                input.readFully(word);
                totalSize = Util.readInt(word);
                input.readFully(word);
                namesSize = Util.readInt(word);
                input.readFully(word);
                entryCount = Util.readInt(word);
                byte nameTable[] = new byte[namesSize];
                input.readFully(nameTable);
                parseEntries(nameTable);
                // totalSize counts the 12 header bytes and the name table, so totalSize 1000 with
                // namesSize 100 leaves 888 bytes of data.
                data = new byte[totalSize - namesSize - 12];
                input.readFully(data);
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Null when the id is unknown or the bytes do not decode as an image.
     */
    public final Image loadImage(String id) {
        int index;
        if ((index = indexOf(id)) == -1) {
            return null;
        }
        try {
            return Image.createImage(data, offsets[index], sizes[index]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public final String getText(String id) {
        int index;
        if ((index = indexOf(id)) == -1) {
            return null;
        } else {
            return textAt(index);
        }
    }
    
    private String textAt(int index) {
        return Util.decodeUtf8(data, offsets[index], sizes[index]);
    }

    /**
     * An unknown id makes getData throw, and the catch turns that into null.
     */
    public final InputStream openStream(String id) {
        try {
            return new ByteArrayInputStream(getData(id));
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns a copy. A compressed entry comes back decoded; stored and unrecognised entries, or
     * any whose decoding throws, come back whole with the header.
     */
    public final byte[] getData(String id) {
        int i = indexOf(id);
        byte bytes[] = new byte[sizes[i]];
        System.arraycopy(data, offsets[i], bytes, 0, bytes.length);
        int kind = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Only entries whose header matches magicCompressed are decompressed
            byte header[] = new byte[4];
            input.read(header);
            // Any mismatch in the first three header bytes marks the entry as stored as-is; only
            // an exact magicCompressed match goes on to be decoded, and the decoder reads the entry from
            // just after its header.
            for (int k = 2; k >= 0; k--)
                if (header[k] != magicCompressed[k])
                    kind = 1;

            if (kind == 0 && header[3] != magicCompressed[3])
                if (header[3] == magicStored[3])
                    kind = 2;
                else
                    kind = 1;
            if (kind == 0) {
                decompress(input, output, 0);
                bytes = output.toByteArray();
            }
        } catch (Exception ignored) { }
        return bytes;
    }

    // LZSS decoder with a 4 KB ring buffer; returns the number of bytes written, or -1 if none
    public static final int decompress(ByteArrayInputStream is, ByteArrayOutputStream os, int depth) {
        int state = 0, copyIndex = 0, copyLength = 0, copyPos = 0;
        byte ring[] = new byte[4113];
        // writePos starts at 4078 in a zeroed ring, so references to positions not yet written
        // yield zero bytes.
        int written = 0, writePos = 4078, flags = 0;
        do {
            if (state == 2 && copyIndex <= copyLength) {
                // Addition binds tighter than the mask, so the read position wraps at 4096.
                int value = ring[copyPos + copyIndex & 0xfff];
                ring[writePos++] = (byte) value;
                os.write((byte) value);
                writePos &= 0xfff;
                copyIndex++;
                written++;
            } else {
                // Each flag byte is held with 0xff00 above it. Shifting one bit per token uses its
                // bits lowest first, and after eight tokens bit 8 is clear, so the next flag byte
                // is read.
                if (((flags >>>= 1) & 0x100) == 0) {
                    int flagByte;
                    if ((flagByte = is.read()) == -1)
                        break;
                    flags = flagByte | 0xff00;
                }
                // A set bit means one literal byte; a clear bit means a two-byte back-reference.
                if ((flags & 1) == 1) {
                    int literal;
                    if ((literal = is.read()) == -1)
                        break;
                    ring[writePos++] = (byte) literal;
                    writePos &= 0xfff;
                    os.write((byte) literal);
                    written++;
                    state = 1;
                } else {
                    int low, high;
                    if ((low = is.read()) == -1 || (high = is.read()) == -1)
                        break;
                    // The position is the first byte plus the high nibble of the second. The copy
                    // runs copyIndex 0 through copyLength, so it emits low nibble + 3 bytes: bytes
                    // 0x10 and 0x25 copy 8 bytes from ring position 0x210.
                    copyPos = low | (high & 0xf0) << 4;
                    copyLength = (high & 0xf) + 2;
                    copyIndex = 0;
                    state = 2;
                }
            }
        } while (true);
        if (written == 0)
            return -1;
        else
            return written;
    }
    
    /**
     * Linear search on the trimmed id; a miss also prints a line to standard output.
     */
    public final int indexOf(String id) {
        byte idBytes[] = id.trim().getBytes();
        for (int j = 0; j < offsets.length; j++) {
            if (nameMatches(j, idBytes)) {
                return j;
            }
        }
        System.out.println(id + " not found");
        return -1;
    }

    // Compares the id without its first character (the leading '/') to the stored name
    private boolean nameMatches(int index, byte idBytes[]) {
        if (idBytes.length -1 != names[index].length) {
            return false;
        }
        for (int j = 1; j < idBytes.length; j++) {
            if (idBytes[j] != names[index][j - 1]) {
                return false;
            }
        }
        return true;
    }

    // Each record: 4-byte size followed by the name, records separated by CR
    private void parseEntries(byte[] table) {
        this.names = new byte[entryCount][];
        offsets = new int[entryCount];
        sizes = new short[entryCount];
        int entryIndex = 0, nameStart = 0, dataOffset = 0, nameLength = 0;
        for (int i = 0; i < table.length; i++) {
            // A record ends at a CR or at the table's last byte. Positions up to the first name
            // byte are skipped, so a CR byte inside a size field does not end the record.
            if ((table[i] != 13 && i != table.length - 1) || (i - nameStart - 4 <= 0)) {
                continue;
            }
            // Only the low two bytes survive the cast to short. Offsets add each size in turn, so
            // entries lie back to back in data: sizes 100 and 50 give offsets 0 and 100.
            sizes[entryIndex] = (short)(table[nameStart] << 24 | table[nameStart + 1] << 16 | table[nameStart + 2] << 8 | table[nameStart + 3] & 0xff);
            offsets[entryIndex] = dataOffset;
            dataOffset += sizes[entryIndex];
            // When the last byte is not a CR, it belongs to the name, which is why 1 is added.
            nameLength = i - nameStart - 4 + (table[i] != 13 ? 1 : 0);
            this.names[entryIndex] = new byte[nameLength];
            for (int j = 0; j < nameLength; j++) {
                this.names[entryIndex][j] = table[nameStart + 4 + j];
            }
            nameStart = i + 1;
            entryIndex++;
        }
    }
}
