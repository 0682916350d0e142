/*
 * Static helpers for a MIDP game: framed boxes, tiled panels, scrolling text, scroll bars and
 * number badges; random numbers; sorting and growing arrays; and queries and edits of the party,
 * pets and scene events held in GameState and Game.instance. No instances are created, so all
 * callers share the static fields. The scroll fields are advanced by drawScrollingList and zeroed
 * by resetScroll. panelImage and arrowImage are caches that clearCachedImages drops on some device
 * models. random is created on first use by randomInt, which randomRange, pickRandomIndices,
 * randomElement and getEnemyColorRange all go through.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Created lazily by randomInt and then reused by every random helper in the class.
     */
    private static Random random;
    /**
     * Translucent rectangle cached by drawButtonFrame; it is rebuilt whenever the requested width
     * or height differs from the cached image.
     */
    private static Image panelImage;
    /**
     * Arrow sprite for drawScrollBar, loaded from /pic/arrow1.gf.
     */
    private static Image arrowImage;
    /**
     * Index of the first text drawn by drawScrollingList; it wraps back to 0 after the last text.
     */
    private static byte scrollIndex = 0;
    /**
     * Upward pixel shift of the scrolling list within the current line; it grows 6 pixels at a
     * time and returns to 0 once it reaches a full line height.
     */
    private static byte scrollOffset = 0;
    /**
     * Counts drawScrollingList calls since the last line change; it sets both the 10-call hold and
     * the every-third-call scroll steps.
     */
    private static int scrollTimer = 0;
    /**
     * False while the list holds still, true while it is sliding up by one line.
     */
    private static boolean scrollPaused = false;
    /**
     * Current x of the marquee text; it starts at 0 and is moved only by drawMarquee.
     */
    private static int marqueeX;

    /**
     * Switches ImageLoader to mode 1 and back to mode 0 before requesting a collection, so the
     * loader always ends in mode 0.
     */
    public static void collectGarbage() {
        ImageLoader.setMode(1);
        ImageLoader.setMode(0);
        System.gc();
    }

    /**
     * Each match rebuilds the whole string from the part before it, the replacement and the rest;
     * for example ("a-b-c", "-", "+") gives "a+b+c".
     */
    public static String replaceAll(String source, String old, String replacement) {
        int pos = 0;
        while((pos = source.indexOf(old, pos)) != -1) {
            int endPos = old.length();
            source = new StringBuffer().append(source.substring(0, pos)).append(replacement).append(source.substring(pos + endPos, source.length())).toString();
            // Scanning resumes right after the replacement, so neither its text nor the next
            // match is read wrongly.
            pos += replacement.length();
        }
        return source;
    }

    /**
     * Five nested fills, each drawn over the one before, leave a 1px dark outer ring, a 1px light
     * ring, a 2px purple ring and a 1px dark ring around an interior filled at exactly x, y,
     * width, height, so the whole box covers width+10 by height+10.
     */
    public static void drawShadowBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0x161416);
        graphics.fillRect(x - 5, y - 5, width + 10, height + 10);
        graphics.setColor(0xe8d6fe);
        graphics.fillRect(x - 4, y - 4, width + 8, height + 8);
        graphics.setColor(0xb980ff);
        graphics.fillRect(x - 3, y - 3, width + 6, height + 6);
        graphics.setColor(0x322246);
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(0x47365b);
        graphics.fillRect(x, y, width, height);
    }

    // Draws a panel from a 3x3 tile sheet: corners, edges and a repeated center.
    public static void drawTiledPanel(Graphics graphics, Image border, Image tiles, int x, int y, int width, int height) {
        // With no sheet given, the default block sheet is loaded again on every call.
        if(tiles == null) tiles = ImageLoader.loadWithMode("/pic/block1.gf", 2);
        // The sheet is read as a 3x3 grid of equal cells: row 0 top edge, row 1 middle, row 2
        // bottom edge, and likewise for columns.
        int tileHeight = tiles.getHeight() / 3;
        int tileWidth = tiles.getWidth() / 3;
        // Only whole tiles are drawn, and there are never fewer than 3 per side so both edges and
        // the corners appear; with 16px tiles a height of 50 gives 3 rows (48px) and a height of
        // 20 still gives 3 rows, which overshoots to 48px.
        int rows = height / tileHeight;
        rows = rows < 3 ? 3 : rows;
        int cols = width / tileWidth;
        cols = cols < 3 ? 3 : cols;
        // The first and last rows take source cells from the top and bottom strips of the sheet
        // and all other rows from the middle strip; columns choose the left, centre or right cell
        // the same way.
        for(int row = 0; row < rows; row++) {
            for(int col = 0; col < cols; col++) {
                if(row == 0) {
                    // Anchor 20 is TOP|LEFT, so every tile is placed by its top-left corner.
                    if(col == 0) graphics.drawRegion(tiles, 0, 0, tileWidth, tileHeight, 0, x, y, 20);
                    else if(col == cols - 1) graphics.drawRegion(tiles, tileWidth << 1, 0, tileWidth, tileHeight, 0, x + (cols - 1) * tileWidth, y, 20);
                    else graphics.drawRegion(tiles, tileWidth, 0, tileWidth, tileHeight, 0, x + col * tileWidth, y, 20);
                } else if(row == rows - 1) {
                    if(col == 0) graphics.drawRegion(tiles, 0, tileHeight << 1, tileWidth, tileHeight, 0, x, y + (rows - 1) * tileHeight, 20);
                    else if(col == cols - 1) graphics.drawRegion(tiles, tileWidth << 1, tileHeight << 1, tileWidth, tileHeight, 0, x + (cols - 1) * tileWidth, y + (rows - 1) * tileHeight, 20);
                    else graphics.drawRegion(tiles, tileWidth, tileHeight << 1, tileWidth, tileHeight, 0, x + col * tileWidth, y + tileHeight * row, 20);
                } else {
                    if(col == 0) graphics.drawRegion(tiles, 0, tileHeight, tileWidth, tileHeight, 0, x, y + row * tileHeight, 20);
                    else if(col == cols - 1) graphics.drawRegion(tiles, tileWidth << 1, tileHeight, tileWidth, tileHeight, 0, x + (cols - 1) * tileWidth, y + row * tileHeight, 20);
                    else graphics.drawRegion(tiles, tileWidth, tileHeight, tileWidth, tileHeight, 0, x + col * tileWidth, y + tileHeight * row, 20);
                }
            }
        }
        // Anchor 36 is BOTTOM|LEFT, so the border image sits above the panel with its bottom edge
        // 4px below the panel's top.
        if(border != null) graphics.drawImage(border, x, y + 4, 36);
    }

    /**
     * Bubble sort in place, ascending by signed byte value; the same array is returned, so
     * {3,-1,2} becomes {-1,2,3} for the caller as well.
     */
    public static byte[] sortBytes(byte[] values) {
        if(values == null) return null;
        for(int i = 0; i < values.length; i++) {
            for(int j = 0; j < values.length - 1 - i; j++) {
                if(values[j] > values[j + 1]) {
                    byte temp = values[j];
                    values[j] = values[j + 1];
                    values[j + 1] = temp;
                }
            }
        }
        return values;
    }

    /**
     * Compares by reference and scans the whole party, which must be non-null.
     */
    public static boolean containsActor(Character actor) {
        boolean found = false;
        for(int i = 0; i < GameState.party.length; i++)
            if(GameState.party[i] == actor) found = true;
        return found;
    }

    /**
     * Each row string becomes one short[] through TextUtil.parseShorts; a null delimiter falls
     * back to "," and null rows give null.
     */
    public static short[][] parseShortTable(String[] rows, String delimiter) {
        short[][] result = null;
        if(rows != null) {
            result = new short[rows.length][];
            for(int i = 0; rows != null && i < rows.length; i++) {
                if(delimiter != null)
                    result[i] = TextUtil.parseShorts(rows[i], delimiter);
                else {
                    delimiter = ",";
                    result[i] = TextUtil.parseShorts(rows[i], delimiter);
                }
            }
        }
        return result;
    }

    /**
     * max is the number of possible results, not an upper bound: randomInt(5, 3) yields 5, 6 or 7.
     */
    public static int randomInt(int min, int max) {
        if(random == null) random = new Random();
        return min + Math.abs(random.nextInt()) % max;
    }

    /**
     * Inclusive on both ends through randomInt(min, count): randomRange(2, 4) calls randomInt(2,
     * 3) and yields 2, 3 or 4; max not above min returns min.
     */
    public static int randomRange(int min, int max) {
        if(max <= min) return min;
        else return randomInt(min, max - min + 1);
    }

    // Shell sort of the rows, descending by column 1.
    public static void sortRows(short[][] rows, int start, int end) {
        // Positions are addressed one-based through index-1, and the gap starts at half of
        // rows.length+1 and halves until it reaches 0.
        int n = rows.length + 1;
        int delta = n / 2;
        while(delta > 0) {
            for(int i = delta; i < n; i++) {
                int j = i - delta;
                while(j >= delta) {
                    short[] earlier = rows[j - 1];
                    short[] later = rows[j + delta - 1];
                    boolean reverse = false;
                    int column = 1;
                    // The result is 1 when the earlier row's column 1 is smaller, so the swap
                    // moves larger values toward the front.
                    int result = earlier[column] < later[column] ? (reverse == false ? 1 : -1) : earlier[column] > later[column] ? (reverse == false ? -1 : 1) : 0;
                    if(result > 0) {
                        short[] temp = rows[j - 1];
                        rows[j - 1] = rows[j + delta - 1];
                        rows[j + delta - 1] = temp;
                    } else {
                        // Setting j to 0 and then subtracting delta makes j negative, which ends
                        // this insertion walk as soon as a pair is already in order.
                        j = 0;
                    }
                    j -= delta;
                }
            }
            delta /= 2;
        }
    }

    /**
     * Builds the pool 0..range and draws exactly two distinct values by removing each one as it is
     * picked; for range 3 the pool is {0,1,2,3} and a result could be {2,0}. A range below 1
     * returns null because two distinct picks need at least two entries.
     */
    public static int[] pickRandomIndices(int value, int range, int count) {
        int[] result = null;
        if(range + 1 < 2) return null;
        else {
            for(int i = 0; i < range + 1; i++)
                result = TextUtil.appendInt(result, i);
            int[] indices = null;
            for(int i = 0; i < 2; i++) {
                // randomInt(0, n) yields an index from 0 to n-1 into the shrinking pool.
                int index = randomInt(0, result.length);
                indices = TextUtil.appendInt(indices, result[index]);
                result = TextUtil.removeAt(result, index);
            }
            return indices;
        }
    }

    /**
     * Removes skip through TextUtil.removeValue when it is present, then picks a uniform index
     * with randomRange; at least one element must remain after the removal.
     */
    public static int randomElement(int[] array, int skip) {
        if(TextUtil.contains(array, skip)) array = TextUtil.removeValue(array, skip);
        int range = randomRange(0, array.length - 1);
        return array[range];
    }

    /**
     * The clip is limited to rows lines, and lines move only when texts outnumber rows. The list
     * holds for 10 calls, then shifts 6px on every third call; with a line height of 16 the offset
     * goes 6, 12, 18 at timer 12, 15 and 18, and then the next text becomes the first line.
     */
    public static void drawScrollingList(Graphics graphics, String[] texts, int x, int y, int width, int unused, int rows, int length, int[] colors, boolean centered) {
        graphics.setClip(x, y, width, rows * TextUtil.lineHeight);
        if(rows < texts.length) {
            scrollTimer++;
            if(!scrollPaused) {
                if(scrollTimer >= 10) scrollPaused = true;
            } else {
                if(scrollTimer % 3 == 0) scrollOffset += 6;
                if(scrollOffset >= TextUtil.lineHeight) {
                    scrollPaused = false;
                    scrollIndex++;
                    scrollOffset = 0;
                    scrollTimer = 0;
                    if(scrollIndex == texts.length) scrollIndex = 0;
                }
            }
        }
        // colors runs parallel to texts and must be at least texts.length long when given.
        for(int i = scrollIndex; i < texts.length; i++) {
            if(colors != null) graphics.setColor(colors[i]);
            else graphics.setColor(0);
            if(centered) graphics.drawString(texts[i], x + width / 2, y + TextUtil.lineHeight * (i - scrollIndex) - scrollOffset, 17);
            else graphics.drawString(texts[i], x, y + TextUtil.lineHeight * (i - scrollIndex) - scrollOffset, 20);
        }
        // Restores white and a full-screen clip so later drawing is not confined to the list area.
        graphics.setColor(0xFFFFFF);
        graphics.setClip(0, 0, Device.screenSize[0], Device.screenSize[1]);
    }

    /**
     * Call this before showing a different list so it starts at its first text with the full hold.
     */
    public static void resetScroll() {
        scrollIndex = 0;
        scrollTimer = 0;
        scrollOffset = 0;
        scrollPaused = false;
    }

    /**
     * Enemies are grouped in fours: the group is enemyIndex/4 rounded up and the slot is 1 to 4,
     * so enemy 7 is group 2, slot 3. Slot 1 keeps the source colours and returns null. Other slots
     * map row 0 of the group's table section to row slot-1; for enemy 7 that is row 0 to row 2.
     */
    private static int[][] loadEnemyColors(short enemyIndex) {
        int[][] result = null;
        int[] fromColors = null;
        int[] toColors = null;
        // The colour table text is read once and cached in GameState for all later lookups.
        if(GameState.colorTable == null) GameState.colorTable = TextUtil.readText("/bin/colorTable.bin");
        int ft;
        if(enemyIndex % 4 == 0) ft = enemyIndex / 4;
        else ft = enemyIndex / 4 + 1;
        // The section runs from "enemyN:" to "enemyNEnd" with cells separated by commas.
        String[][] colorTable = TextUtil.parseTable(GameState.colorTable, new StringBuffer().append("enemy").append(ft).append(":").toString(), new StringBuffer().append("enemy").append(ft).append("End").toString(), null, ",");
        int index = enemyIndex % 4;
        if(index == 0) index = 4;
        if(index != 1 && colorTable != null) {
            fromColors = new int[colorTable[0].length];
            toColors = new int[colorTable[0].length];
            for(int i = 0; i < colorTable[0].length; i++) {
                fromColors[i] = TextUtil.parseInt(colorTable[0][i]);
                toColors[i] = TextUtil.parseInt(colorTable[index - 1][i]);
            }
        }
        if(fromColors != null) {
            result = new int[2][];
            result[0] = fromColors;
            result[1] = toColors;
        }
        return result;
    }

    /**
     * Uses the same round-up grouping as loadEnemyColors to choose the file: index 6 and index 8
     * both load /ft/2.av.
     */
    public static AnimPlayer loadFrameAnim(int index, boolean autoPlay) {
        int type;
        String file;
        if(index % 4 == 0) {
            type = index / 4;
            file = new StringBuffer().append("/ft/").append(type).append(".av").toString();
        } else {
            type = index / 4 + 1;
            file = new StringBuffer().append("/ft/").append(type).append(".av").toString();
        }
        AnimPlayer player = new AnimPlayer();
        // loop follows autoPlay.
        player.loop = autoPlay;
        int[][] enemyColors = loadEnemyColors((short)index);
        // A non-null colour pair makes the player load with source and target palettes; otherwise
        // the file loads unchanged. The final byte passed is 1 on N7610 and N73 and 0 on every
        // other model.
        if(enemyColors != null) {
            System.out.println("换色");
            if(Device.model.equals("N7610") || Device.model.equals("N73")) player.load(file, null, null, null, enemyColors[0], enemyColors[1], (byte)1);
            else player.load(file, null, null, null, enemyColors[0], enemyColors[1], (byte)0);
            // After a recoloured load, ImageLoader goes back to mode 0 on every model outside this
            // list.
            if(!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62") && !Device.model.equals("W958C"))
                ImageLoader.setMode(0);
        } else {
            if(Device.model.equals("N7610") || Device.model.equals("N73")) player.load(file, 1);
            else player.load(file, 0);
        }
        return player;
    }

    /**
     * Copies the row references into an array one longer and puts newRow last; callers must keep
     * the returned array, and a null input gives a one-row array.
     */
    public static String[][] appendRow(String[][] rows, String[] newRow) {
        if(rows == null) rows = new String[][] {newRow};
        else {
            String[][] newRows = new String[rows.length + 1][];
            System.arraycopy(rows, 0, newRows, 0, rows.length);
            rows = newRows;
            rows[rows.length - 1] = newRow;
        }
        return rows;
    }

    /**
     * The running maximum starts at 0, so all-negative or empty input returns 0 and null returns
     * -1.
     */
    public static int maxValue(int[] values) {
        int max = 0;
        if(values == null) max = -1;
        else {
            for(int i = 0; i < values.length; i++)
                if(max <= values[i]) max = values[i];
        }
        return max;
    }

    /**
     * The track is 3px wide, drawn from y+4 with height-8, with a 1px inner line. The arrow
     * appears only when values exceed length, at y+6 plus startIndex*(height-12)/(values-length):
     * for height 100, values 20, length 5 and startIndex 5 that is y+6+29. At or past the last
     * start position it sits at y+height-6.
     */
    public static void drawScrollBar(Graphics graphics, Image image1, Image image2, int x, int y, int height, int values, int length, int startIndex) {
        // Clearing the field first means the arrow is loaded from file on every call.
        arrowImage = null;
        if(arrowImage == null) arrowImage = ImageLoader.loadWithMode("/pic/arrow1.gf", 2);
        graphics.setColor(0x42454a);
        graphics.fillRect(x, 4 + y, 3, height - 8);
        graphics.setColor(0x1a1e21);
        graphics.fillRect(1 + x, 5 + y, 1, height - 10);
        if(values > length) {
            int total = height - 12;
            if(startIndex < values - length) {
                // Anchor 3 is HCENTER|VCENTER, so the arrow is centred on the 3px track.
                graphics.drawImage(arrowImage, x + 1, y + 6 + (startIndex * total / (values - length)), 3);
            } else {
                graphics.drawImage(arrowImage, x + 1, (y + height) - 6, 3);
            }
        }
    }

    /**
     * Narrows entry to the text between start and end, reads the value stored under key, splits it
     * by separator and parses each part; a missing or empty value gives null.
     */
    public static short[] loadShortArray(String entry, String start, String end, String separator, String key) {
        entry = TextUtil.between(entry, start, end);
        String text = TextUtil.findValue(entry, key);
        short[] result = null;
        if(text != null && !text.equals("")) {
            String[] elements = TextUtil.split(text, separator);
            if(elements != null) {
                result = new short[elements.length];
                for(int i = 0; i < elements.length; i++)
                    result[i] = TextUtil.parseShort(elements[i]);
            }
        }
        return result;
    }

    /**
     * width is the step in pixels per call: with a step of 2 on a 240px screen the text moves 2px
     * left each frame and restarts at x=240 once it is entirely off the left edge.
     */
    public static void drawMarquee(Graphics graphics, String text, int width) {
        graphics.setColor(0);
        graphics.drawString(text, marqueeX, 2, 20);
        // The text moves left by width pixels each call and wraps back to the right edge once it
        // has scrolled fully off the left.
        marqueeX -= width;
        if(marqueeX < -TextUtil.font.stringWidth(text)) marqueeX = Device.screenSize[0];
    }

    /**
     * Same growth as appendRow, one level deeper; keep the returned array.
     */
    public static short[][][] appendTable(short[][][] table, short[][] values) {
        if(table == null) table = new short[][][] {values};
        else {
            short[][][] result = new short[table.length + 1][][];
            System.arraycopy(table, 0, result, 0, table.length);
            table = result;
            table[table.length - 1] = values;
        }
        return table;
    }

    /**
     * Counts pets of the current scene that are both active and in the bag; every entry of
     * GameState.pets must be non-null.
     */
    public static int countActiveItems() {
        int count = 0;
        for(int i = 0; GameState.pets != null && i < GameState.pets.length; i++)
            if(GameState.pets[i].sceneId == GameState.sceneId && GameState.pets[i].active && GameState.pets[i].inBag) ++count;
        return count;
    }

    // Replaces the leading character while keeping its position and direction.
    public static void switchScene(int sceneId) {
        // Logs the name of each selected actor of type 1 to the console.
        for(int i = 0; i < Game.instance.scene.actorManager.actors.length; i++)
            if(Game.instance.scene.actorManager.actors[i] != null && Game.instance.scene.actorManager.actors[i].type == 1 && Game.instance.scene.actorManager.actors[i].selected)
                System.out.println(new StringBuffer().append("==============").append(Game.instance.scene.actorManager.actors[i].name).toString());
        // No change when the lead's roleId already equals the requested id.
        if(GameState.party[0].roleId == sceneId) return;
        GameState.sceneId = (short)sceneId;
        GameState.sortCharacters(GameState.party);
        GameState.party[0].sprite = null;
        Game.instance.scene.actorManager.remove(GameState.party[0]);
        Game.instance.scene.actorManager.clear();
        Game.instance.scene.actorManager.reset();
        // Position and direction are saved here because the old party is dropped a few lines
        // later.
        short posx = GameState.party[0].posX;
        short posy = GameState.party[0].posY;
        byte dir = GameState.party[0].direction;
        Character character = new Character();
        character = GameState.createCharacter(sceneId);
        // The party is set to null before addCharacter, and the following lines treat party[0] as
        // the new character.
        GameState.party = null;
        GameState.party = null;
        GameState.addCharacter(character);
        // initPlayer runs only for scene ids below 4.
        if(GameState.sceneId < 4) GameState.initPlayer(GameState.party[0]);
        GameState.party[0].setPosition(posx, posy);
        GameState.party[0].setDirection(dir);
        Game.instance.scene.actorManager.add(GameState.party[0]);
    }

    /** Shows a map's name as a banner (x, y: where the party stands). */
    public static void showNameAt(int x, int y, String name) {
        // Only name reaches the scene; where the banner is placed is decided by showBanner.
        Game.instance.scene.showBanner(name);
    }

    /**
     * x and y act as the screen width and height: text wraps at x-40, lines are centred at x/2 and
     * the box top is y/3. On a 240x320 screen a multi-line box starts at (16, 106) and is 210
     * wide.
     */
    public static void drawMessageBox(Graphics graphics, String text, int x, int y) {
        graphics.translate(0, 0);
        if(text != null) {
            String[] lines = TextUtil.wrap(text, x - 40);
            // The single-line box is as wide as the unwrapped text plus 20 and is centred
            // horizontally.
            int width = TextUtil.font.stringWidth(text) + 20;
            int height = TextUtil.lineHeight + 15;
            int baseY = y / 3;
            int baseX = (x - width) / 2;
            if(lines.length > 1) {
                // Multi-line height is lines*(lineHeight+5)+5 while lines are spaced lineHeight+1
                // apart, which leaves spare space below the last line.
                drawShadowBox(graphics, 16, baseY, x - 30, lines.length * TextUtil.lineHeight + 5 + lines.length * 5);
                for(int i = 0; i < lines.length; i++) {
                    graphics.setColor(0xFFFFFF);
                    // Anchor 17 is TOP|HCENTER.
                    graphics.drawString(lines[i], x / 2, baseY + 8 + (TextUtil.lineHeight + 1) * i, 17);
                }
            } else {
                drawShadowBox(graphics, baseX, baseY, width, height);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(lines[0], x / 2, baseY + 8, 17);
            }
        }
    }

    /**
     * Both caches are dropped only on models outside this list; on the listed models they are
     * kept.
     */
    public static void clearCachedImages() {
        if(!Device.model.equals("N73") && !Device.model.equals("N7610") && !Device.model.equals("N5800") && !Device.model.equals("E62") && !Device.model.equals("W958C")) {
            panelImage = null;
            arrowImage = null;
        }
    }

    /**
     * Uses the default block sheet and no border image.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        drawTiledPanel(graphics, null, null, x, y, width, height);
    }

    /**
     * Draws from (0,0) of the current translation with the given width and height. Theme 1 paints
     * four fills, each inset one more pixel; other themes draw a cached rectangle in 0x141b25 at
     * alpha 204.
     */
    public static void drawButtonFrame(Graphics graphics, int x, int y, int width, int height, int lineWidth, int cornerRadius, boolean drawBorder) {
        if(Config.theme == 1) {
            graphics.setColor(0x2d3a5d);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0x4074a6);
            graphics.fillRect(1, 1, width - 2, height - 2);
            graphics.setColor(0x0417);
            graphics.fillRect(2, 2, width - 4, height - 4);
            graphics.setColor(0x81d2f);
            graphics.fillRect(3, 3, width - 6, height - 6);
        } else {
            if(panelImage == null) panelImage =
                    Image.createRGBImage(makeArgbPixels(width, height, 0x141b25, 204), width, height, true);
            else if(height != panelImage.getHeight() || width != panelImage.getWidth()) {
                clearCachedImages();
                panelImage =
                        Image.createRGBImage(makeArgbPixels(width, height, 0x141b25, 204), width, height, true);
            }
            graphics.drawImage(panelImage, 0, 0, 20);
        }
    }

    public static Image createTranslucentImage(int value, int length, int width, int height) {
        // The image is 2px smaller than value by length, and height is an opacity percentage: 50
        // gives alpha 127. A percentage above 100 gives an alpha above 255, for which
        // makeArgbPixels returns null.
        return Image.createRGBImage(makeArgbPixels(value - 2, length - 2, 0x2d2a25, height * 255 / 100), value - 2, length - 2, true);
    }

    /**
     * Fills width*height pixels with a single ARGB value using length as alpha; colour 0x141b25
     * with alpha 204 gives 0xCC141B25. An alpha outside 0..255 returns null.
     */
    private static int[] makeArgbPixels(int width, int height, int value, int length) {
        if(length < 0 || length > 255) return null;
        int[] pixels = new int[width * height];
        int redMask = getColorChannel(value, "R");
        int greenMask = getColorChannel(value, "G");
        int blueMask = getColorChannel(value, "B");
        for(int i = 0; i < pixels.length; i++) {
            pixels[i] = (length << 24) + (redMask << 16) + (greenMask << 8) + blueMask;
        }
        return pixels;
    }

    /**
     * Extracts one 8-bit channel by a letter in either case: 0x141b25 with "G" gives 0x1b. Any
     * other letter returns value unchanged.
     */
    private static int getColorChannel(int value, String channel) {
        if(channel.equals("R") || channel.equals("r")) value = (value &= 0xff0000) >> 16;
        else {
            if(channel.equals("G") || channel.equals("g")) value = (value &= 0xff00) >> 8;
            else if(channel.equals("B") || channel.equals("b")) value &= 0xff;
        }
        return value;
    }

    public static int[] getEnemyColorRange(String[][] enemies, String[][] templates, int rowIndex, int typeColumn, int level) {
        // The enemy row's typeColumn cell is a one-based template row number; that template row's
        // cell at typeColumn-3 holds a "min|max" pair.
        int[] templateValues = TextUtil.splitInts(templates[TextUtil.parseInt(enemies[rowIndex][typeColumn]) - 1][typeColumn - 3], "|");
        // The next enemy cell selects a second template row whose cell at typeColumn-2 holds
        // another pair.
        int[] randomColor = TextUtil.splitInts(templates[TextUtil.parseInt(enemies[rowIndex][typeColumn + 1]) - 1][typeColumn - 2], "|");
        int[] result = null;
        // Level 1 returns calcStat over the second pair and a random value within the first pair.
        if(level == 1) result = TextUtil.appendInt(TextUtil.appendInt(result, GameState.calcStat(randomColor[0], randomColor[1], true)), randomRange(templateValues[0], templateValues[1]));
        else {
            // Above level 1 the offset comes from randomInt(lo, hi-(lo+hi)/2+1): for (4,10) that
            // is randomInt(4, 4), so 4 to 7. The second value then grows by offset*(level-1), so
            // level 3 adds 2*offset to the base.
            int offset = randomInt(randomColor[0], randomColor[1] - (randomColor[1] + randomColor[0]) / 2 + 1);
            result = TextUtil.appendInt(TextUtil.appendInt(result, offset), randomRange(templateValues[0], templateValues[1]) + offset * (level - 1));
        }
        return result;
    }

    public static void addTeleportEvent(short x, short y, short id) {
        ScriptEvent scriptEvent = new ScriptEvent();
        scriptEvent.title = "副本传送";
        // Trigger area is 24x24 centred on (x, y).
        short[] bounds = new short[] {(short) (x - 12), (short) (y - 12), 24, 24};
        scriptEvent.bounds = bounds;
        scriptEvent.visible = true;
        scriptEvent.repeat = true;
        // A single script command carrying the target id and "1".
        scriptEvent.script = new String[][] {
                {"换场景", String.valueOf(id), "1"}
        };
        // The event array grows by one on each call and the new event goes in the last slot.
        if(Game.instance.scene.eventManager.events == null) Game.instance.scene.eventManager.events = new ScriptEvent[1];
        else {
            ScriptEvent[] newEvents = new ScriptEvent[Game.instance.scene.eventManager.events.length + 1];
            System.arraycopy(Game.instance.scene.eventManager.events, 0, newEvents, 0, Game.instance.scene.eventManager.events.length);
            Game.instance.scene.eventManager.events = newEvents;
        }
        Game.instance.scene.eventManager.events[Game.instance.scene.eventManager.events.length - 1] = scriptEvent;
        // The effect animation is created only once, so later calls keep the first effect's
        // position.
        if(Game.instance.scene.mapEffect == null) {
            Game.instance.scene.mapEffect = new AnimPlayer();
            Game.instance.scene.mapEffect.load("/map/pics/fazheng.av");
            Game.instance.scene.effectX = x;
            Game.instance.scene.effectY = y;
        }
    }

    /**
     * A null player draws nothing; otherwise the action is set on every call before the player is
     * positioned and painted.
     */
    public static void drawAnim(Graphics graphics, AnimPlayer player, int x, int y, boolean reset, int frameIndex) {
        if(player == null) return;
        player.setAction(frameIndex);
        player.x = (short)x;
        player.y = (short)y;
        player.paint(graphics);
        // The player advances on every even canvas frame.
        if(Game.instance.frameCount % 2 == 0) player.nextFrame(true);
    }

    /**
     * Without an image, the number is drawn as outlined text whose colour pair depends on
     * columns==1. With an image it uses 13x13 digit cells, anchor 33 (BOTTOM|HCENTER).
     */
    public static void drawNumberBadge(Graphics graphics, int number, int x, int y, Image image, int width, int height, int rows, int columns) {
        if(image == null) {
            if(columns == 1) TextUtil.drawOutlined(graphics, "" + number, x, y, 0x245283, 0x8dfffb, 33);
            else TextUtil.drawOutlined(graphics, "" + number, x, y, 0xfe8aae, 0x862424, 33);
        } else {
            if(number <= 0) TextUtil.drawNumber(graphics, number, x, y, image, 13, 13, 33);
            else {
                int digits = TextUtil.digitCount(number);
                TextUtil.drawNumber(graphics, number, x, y, image, 13, 13, 33);
                // Positive numbers also get the 13x13 cell at x=143 of the strip, placed left of
                // the digits: a two-digit number puts it at x-19.
                graphics.drawRegion(image, 143, 0, 13, 13, 0, (x - digits * 13 / 2) - 6, y, 33);
            }
        }
    }

    /**
     * Drawing the text twice, one pixel apart in the same colour, thickens it horizontally.
     */
    public static void drawShadowText(Graphics graphics, String text, int x, int y, int rows, int columns) {
        graphics.setColor(2093589);
        graphics.drawString(text, x, y, 17);
        graphics.drawString(text, 1 + x, y, 17);
    }

    /**
     * Pets of the current scene that are in the bag; null when none match.
     */
    public static Actor[] getBagPets() {
        Vector list = new Vector();
        for(int i = 0; GameState.pets != null && i < GameState.pets.length; i++)
            if(GameState.pets[i].sceneId == GameState.sceneId && GameState.pets[i].inBag) list.addElement(GameState.pets[i]);
        Actor[] table = null;
        if(list.size() > 0) {
            table = new Actor[list.size()];
            list.copyInto(table);
        }
        return table;
    }

    /**
     * All pets of the current scene whether or not they are in the bag; null when none match.
     */
    public static Actor[] getScenePets() {
        Vector list = new Vector();
        for(int i = 0; GameState.pets != null && i < GameState.pets.length; i++)
            if(GameState.pets[i].sceneId == GameState.sceneId) list.addElement(GameState.pets[i]);
        Actor[] table = null;
        if(list.size() > 0) {
            table = new Actor[list.size()];
            list.copyInto(table);
        }
        return table;
    }

    /**
     * Same filter as getBagPets: current scene and in bag, null when none match.
     */
    public static Actor[] getVisibleItems() {
        Vector list = new Vector();
        for(int i = 0; GameState.pets != null && i < GameState.pets.length; i++)
            if(GameState.pets[i].sceneId == GameState.sceneId && GameState.pets[i].inBag) list.addElement(GameState.pets[i]);
        Actor[] table = null;
        if(list.size() > 0) {
            table = new Actor[list.size()];
            list.copyInto(table);
        }
        return table;
    }
}
