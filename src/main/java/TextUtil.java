import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text resources and their sections, parsing, array growth, and the text and number drawing
 * every screen shares.
 *
 * A text resource is UTF-8. A section runs from its start marker to the next end marker; its
 * lines end in "\r\n". A key line reads "key=value".
 */
public final class TextUtil {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight();
    /** Width of one full-width character. */
    public static int charWidth = font.charWidth('\u4f73');

    /** Raw bytes of a resource, or null when it is missing. */
    public static byte[] readBytes(String path) {
        InputStream in = TextUtil.class.getResourceAsStream(path);
        // A missing resource gives null, and so does any read error.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reading stops when read returns -1 at the end, and also on 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** A UTF-8 text resource, or null when it is missing. */
    public static String readText(String path) {
        byte[] data = readBytes(path);
        if (data == null) {
            return null;
        }
        try {
            // Bytes that cannot be decoded give null, the same as a missing file.
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The text between start and the first end after it, or null. */
    public static String between(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        // Only the first start marker counts, and end is searched after it: between("a[b]c[d]",
        // "[", "]") gives "b".
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        return text.substring(from, to);
    }

    /** The value of the line "key=value", or null. */
    public static String findValue(String text, String key) {
        // Lines are trimmed, so "\r\n" endings and leading spaces do not matter. The first line
        // starting with "key=" wins; "names=1" does not match key "name". Null text gives null.
        String[] lines = split(text, "\n");
        for (int i = 0; lines != null && i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    public static byte readByte(String text, String key) {
        String value = findValue(text, key);
        // A missing key or non-number gives 0; the cast keeps only the low 8 bits, so 200 becomes
        // -56.
        return value == null ? 0 : (byte) parseInt(value);
    }

    /** The non-empty lines of a section, each split at delimiter; null when there are none. */
    public static String[][] parseTable(String text, String start, String end, Object unused, String delimiter) {
        // A missing section, or one with only blank lines, gives null.
        String[] lines = lines(between(text, start, end));
        if (lines == null) {
            return null;
        }
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = split(lines[i], delimiter);
        }
        return rows;
    }

    /** Every entry of a section, split at line ends and at delimiter. */
    public static String[] parseList(String text, String start, String end, String delimiter) {
        // Null when the section is missing or holds no lines.
        String[] lines = lines(between(text, start, end));
        String[] result = null;
        for (int i = 0; lines != null && i < lines.length; i++) {
            String[] parts = split(lines[i], delimiter);
            for (int j = 0; j < parts.length; j++) {
                result = appendString(result, parts[j]);
            }
        }
        return result;
    }

    /** The lines of a section as byte rows split at delimiter. */
    public static byte[][] parseBytes(String text, String start, String end, String delimiter) {
        String[] lines = lines(between(text, start, end));
        if (lines == null) {
            return null;
        }
        byte[][] rows = new byte[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = parseBytes(lines[i], delimiter);
        }
        return rows;
    }

    /** The non-empty, trimmed lines of a text, or null. */
    private static String[] lines(String text) {
        String[] all = split(text, "\n");
        String[] result = null;
        for (int i = 0; all != null && i < all.length; i++) {
            // Only spaces and '\r' are trimmed; tabs remain, so an empty first field of a
            // tab-separated row survives.
            String line = trimLine(all[i]);
            if (line.length() > 0) {
                result = appendString(result, line);
            }
        }
        return result;
    }

    private static String trimLine(String line) {
        int end = line.length();
        while (end > 0 && (line.charAt(end - 1) == '\r' || line.charAt(end - 1) == ' ')) {
            end--;
        }
        int start = 0;
        while (start < end && line.charAt(start) == ' ') {
            start++;
        }
        return line.substring(start, end);
    }

    /** Every piece between delimiters, empty ones included; null for null text. */
    public static String[] split(String text, String delimiter) {
        if (text == null) {
            return null;
        }
        Vector parts = new Vector();
        int from = 0;
        int at;
        // delimiter must be non-empty, since from advances by its length. "a||b" split at "|"
        // gives {"a", "", "b"}; "" gives {""}.
        while ((at = text.indexOf(delimiter, from)) >= 0) {
            parts.addElement(text.substring(from, at));
            from = at + delimiter.length();
        }
        parts.addElement(text.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Splits text at lineDelimiter, then wraps each line to width pixels. */
    public static String[] wrapLines(String text, String lineDelimiter, int width) {
        String[] parts = split(text, lineDelimiter);
        String[] result = null;
        for (int i = 0; parts != null && i < parts.length; i++) {
            // Stray "\n" inside a piece becomes a space; a blank piece is kept as an empty line.
            String line = trimLine(parts[i].replace('\n', ' '));
            if (line.length() == 0) {
                result = appendString(result, "");
                continue;
            }
            int start = 0;
            while (start < line.length()) {
                // Each line takes at least one character, even one wider than width, so the loop
                // always advances.
                int end = start + 1;
                // Grows the line while the next character still fits: at width 30 with 12-pixel
                // characters, lines hold 2 characters.
                while (end < line.length() && font.substringWidth(line, start, end + 1 - start) <= width) {
                    end++;
                }
                result = appendString(result, line.substring(start, end));
                start = end;
            }
        }
        return result;
    }

    /** Wraps text to width pixels, keeping its own line breaks. */
    public static String[] wrap(String text, int width) {
        return wrapLines(text, "\r\n", width);
    }

    public static int parseInt(String text) {
        try {
            // Surrounding spaces are ignored; null or non-numeric text gives 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static short parseShort(String text) {
        // The cast keeps the low 16 bits: 70000 becomes 4464.
        return (short) parseInt(text);
    }

    public static short[] parseShorts(String text, String delimiter) {
        String[] parts = split(text, delimiter);
        if (parts == null) {
            return null;
        }
        short[] result = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parseShort(parts[i]);
        }
        return result;
    }

    public static int[] splitInts(String text, String delimiter) {
        String[] parts = split(text, delimiter);
        if (parts == null) {
            return null;
        }
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parseInt(parts[i]);
        }
        return result;
    }

    public static byte[] parseBytes(String text, String delimiter) {
        String[] parts = split(text, delimiter);
        if (parts == null) {
            return null;
        }
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = (byte) parseInt(parts[i]);
        }
        return result;
    }

    public static String[] appendString(String[] array, String value) {
        // A null array counts as empty. Every append copies into a new array, so adding n items
        // one by one copies about n * n / 2 entries.
        String[] result = new String[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = value;
        return result;
    }

    public static int[] appendInt(int[] array, int value) {
        int[] result = new int[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = value;
        return result;
    }

    public static short[] appendShort(short[] array, int value) {
        short[] result = new short[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = (short) value;
        return result;
    }

    public static byte[] appendByte(byte[] array, int value) {
        byte[] result = new byte[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = (byte) value;
        return result;
    }

    public static short[][] appendRow(short[][] rows, short[] row) {
        short[][] result = new short[rows == null ? 1 : rows.length + 1][];
        if (rows != null) {
            System.arraycopy(rows, 0, result, 0, rows.length);
        }
        result[result.length - 1] = row;
        return result;
    }

    public static short[] concatShorts(short[] first, short[] second) {
        // With no second array, first comes back as it is; a null first with a non-null second
        // builds a new array.
        if (second == null) {
            return first;
        }
        for (int i = 0; i < second.length; i++) {
            first = appendShort(first, second[i]);
        }
        return first;
    }

    public static int[] removeAt(int[] array, int index) {
        // index must lie in 0..length - 1; removing the only entry gives an empty array, not null.
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /** The array without entry index; null when nothing is left. */
    public static short[] removeAt(short[] array, int index) {
        // Unlike the int version, removing the last entry gives null.
        if (array.length <= 1) {
            return null;
        }
        short[] result = new short[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /** The rows without row index; null when nothing is left. */
    public static short[][] removeRow(short[][] rows, int index) {
        if (rows.length <= 1) {
            return null;
        }
        short[][] result = new short[rows.length - 1][];
        System.arraycopy(rows, 0, result, 0, index);
        System.arraycopy(rows, index + 1, result, index, rows.length - index - 1);
        return result;
    }

    /** The array without the first entry equal to value. */
    public static int[] removeValue(int[] array, int value) {
        // Only the first match goes; with no match the same array comes back.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return removeAt(array, i);
            }
        }
        return array;
    }

    /** The array without the entries equal to value. */
    public static byte[] removeValue(byte[] array, int value) {
        // Always a new array, empty rather than null when nothing is left or the input is null.
        byte[] result = new byte[0];
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] != value) {
                result = appendByte(result, array[i]);
            }
        }
        return result;
    }

    public static boolean contains(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(short[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsKey(String[] array, String value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static int digitCount(int value) {
        // The sign is not counted: -120 gives 3.
        return String.valueOf(Math.abs(value)).length();
    }

    /** The location name of a map file name, from the map's own name line. */
    /** The speaker of the dialog being set up. */
    public static String speaker;

    public static void prepareSpeaker(String name) {
        speaker = name;
    }

    public static String getName(String mapName) {
        // A map without a text file or a name line keeps its file name.
        String name = findValue(readText("/map/" + mapName + ".txt"), "name");
        return name == null ? mapName : name;
    }

    /** Text in color with a one-pixel outline around it. */
    public static void drawOutlined(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        // Null text draws nothing.
        if (text == null) {
            return;
        }
        // The outline is the text drawn four times, shifted one pixel left, right, up and down,
        // with the text on top.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Text in color over its shadow, one pixel down and right. */
    public static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadow, int anchor) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Frame frame of a sheet of width by height frames, numbered along the rows. */
    public static void drawFrame(Graphics g, Image sheet, int width, int height, int frame, int x, int y, int anchor, int transform) {
        if (sheet == null || width <= 0 || height <= 0) {
            return;
        }
        // At least one column. Frames are numbered along rows: on a 64-pixel sheet of 16 by 16
        // frames there are 4 columns, and frame 6 is at (32, 16).
        int columns = Math.max(1, sheet.getWidth() / width);
        int sx = frame % columns * width;
        int sy = frame / columns * height;
        // A frame outside the sheet draws nothing.
        if (sx + width > sheet.getWidth() || sy + height > sheet.getHeight()) {
            return;
        }
        g.drawRegion(sheet, sx, sy, width, height, transform, x, y, anchor);
    }

    /**
     * A number from a strip of digit glyphs of width by height, digit d at x = d * width; a
     * negative number gets glyph 10 as its sign when the strip has one. Without a strip the
     * number is drawn as text.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int width, int height, int anchor) {
        String text = String.valueOf(Math.abs(value));
        // The sign needs an 11th glyph: with 8-pixel glyphs the strip must be at least 88 pixels
        // wide, or the number is drawn without a sign.
        boolean sign = value < 0 && digits != null && digits.getWidth() >= 11 * width;
        if (digits == null) {
            // Drawn as plain text, sign included, with the anchor as given.
            g.drawString(String.valueOf(value), x, y, anchor);
            return;
        }
        // -42 with 8-pixel glyphs and a sign is 3 * 8 = 24 pixels wide; centred at x it starts at
        // x - 12.
        int total = (text.length() + (sign ? 1 : 0)) * width;
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - total / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - total;
        }
        // All glyphs are drawn at LEFT | TOP, so the anchor is applied here by hand.
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - height;
        }
        if (sign) {
            g.drawRegion(digits, 10 * width, 0, width, height, 0, left, top, Graphics.LEFT | Graphics.TOP);
            left += width;
        }
        for (int i = 0; i < text.length(); i++) {
            int d = text.charAt(i) - '0';
            g.drawRegion(digits, d * width, 0, width, height, 0, left + i * width, top, Graphics.LEFT | Graphics.TOP);
        }
    }
}
