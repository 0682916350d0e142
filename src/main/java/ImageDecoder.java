/**
 * Changes an indexed PNG's palette: transform(data, percent) scales every palette colour to
 * percent of its brightness, which gives the dimmed copy of an image.
 */
public final class ImageDecoder {
    private static int[] crcTable;

    /** A copy of the PNG with its palette scaled; other images come back unchanged. */
    public static byte[] transform(byte[] data, int percent) {
        if (data == null) {
            return null;
        }
        // Work on a copy so the caller's array is never changed.
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);
        // Skip the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, which is where the 12 comes from.
        int pos = 8;
        while (pos + 12 <= out.length) {
            int length = readInt(out, pos);
            if (out[pos + 4] == 'P' && out[pos + 5] == 'L' && out[pos + 6] == 'T' && out[pos + 7] == 'E') {
                for (int i = pos + 8; i < pos + 8 + length; i++) {
                    // Scale every palette byte. For example, percent 50 turns 200 into 100.
                    out[i] = (byte) ((out[i] & 0xff) * percent / 100);
                }
                // The CRC covers the type and the data, so it starts at pos + 4 and runs length +
                // 4 bytes. It must be rewritten after the palette changes.
                writeInt(out, pos + 8 + length, crc(out, pos + 4, length + 4));
                // Only the first PLTE chunk is changed.
                break;
            }
            pos += length + 12;
        }
        return out;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    private static void writeInt(byte[] b, int at, int value) {
        b[at] = (byte) (value >>> 24);
        b[at + 1] = (byte) (value >>> 16);
        b[at + 2] = (byte) (value >>> 8);
        b[at + 3] = (byte) value;
    }

    private static int crc(byte[] b, int from, int length) {
        // The CRC-32 table is built on the first call and reused after that.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xffffffff;
        for (int i = from; i < from + length; i++) {
            c = crcTable[(c ^ b[i]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }
}
