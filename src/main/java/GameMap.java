import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one map layer as read by load(): a width x height grid of 4-bit tiles, placed objects,
 * condition and command tables, events built from them, a '|'-separated text pool and random
 * encounters. The layout is isometric: one step in x
 * moves a tile 16 px right and 8 px down, and one step in y moves it 16 px left and 8 px down.
 */
public final class GameMap {

    /**
     * Sections are read in a fixed order, and each depends on counts read before it, so no read
     * can be moved. Counts are signed bytes, so a count byte above 127 is negative and its array
     * allocation throws. Returns before touching any field when guard12 differs from
     * ConstantTable.seeds[12].
     */
    public final void load(InputStream inputstream, byte layerId) throws IOException
    {
        if (guard12 != ConstantTable.seeds[12])
            return;
        layer = layerId;
        DataInputStream in = new DataInputStream(inputstream);
        width = in.readByte();
        height = in.readByte();
        tiles = new byte[width][height];
        // tiles are packed two per byte, high nibble first
        byte[] packed = new byte[width * height + 1 >> 1];
        in.readFully(packed);
        int pos = 0;
        boolean high = true;
        // Tiles are stored row by row, y outer and x inner, but indexed as tiles[x][y]. The nibble
        // toggle carries across rows, so with an odd width a row can start in a low nibble.
        for (byte ty = 0; ty < height; ty++) {
            for (byte tx = 0; tx < width; tx++) {
                // The mask keeps each value in 0..15 even when >>> is applied to a sign-extended
                // negative byte.
                tiles[tx][ty] = high ? (byte) (packed[pos] >>> 4 & 0xf) : (byte) (packed[pos] & 0xf);
                high = !high;
                if (high)
                    pos++;
            }
        }
        objectCount = in.readByte();
        objectX = new byte[objectCount];
        objectY = new byte[objectCount];
        objectSprite = new byte[objectCount];
        objectVisible = new byte[objectCount];
        for (int n = 0; n < objectCount; n++) {
            objectX[n] = in.readByte();
            objectY[n] = in.readByte();
            objectSprite[n] = in.readByte();
            objectVisible[n] = in.readByte();
        }
        // Condition n has an argument 2, 3 or 4 only while n is below countA, countB or countC, so
        // each argument column covers a prefix of the conditions.
        conditionCount = in.readByte();
        byte countA = in.readByte();
        byte countB = in.readByte();
        byte countC = in.readByte();
        conditionType = new byte[conditionCount];
        conditionArg1 = new byte[conditionCount];
        conditionArg2 = new byte[countA];
        conditionArg3 = new byte[countB];
        conditionArg4 = new byte[countC];
        for (byte n = 0; n < conditionCount; n++) {
            conditionType[n] = in.readByte();
            // Type 1 conditions have no first argument byte, so their conditionArg1 stays 0.
            if (conditionType[n] != 1)
                conditionArg1[n] = in.readByte();
            if (n < countA)
                conditionArg2[n] = in.readByte();
            if (n < countB)
                conditionArg3[n] = in.readByte();
            if (n < countC)
                conditionArg4[n] = in.readByte();
        }
        // Same layout as the condition table. Types 1 and 16 have no first argument byte, so it
        // stays 0. commandArg2, commandArg3 and commandArg4 cover only the first arg2Count,
        // arg3Count and arg4Count commands.
        commandCount = in.readByte();
        byte arg2Count = in.readByte();
        byte arg3Count = in.readByte();
        byte arg4Count = in.readByte();
        commandType = new byte[commandCount];
        commandArg1 = new byte[commandCount];
        commandArg2 = new byte[arg2Count];
        commandArg3 = new byte[arg3Count];
        commandArg4 = new byte[arg4Count];
        for (byte n = 0; n < commandCount; n++) {
            commandType[n] = in.readByte();
            if (commandType[n] != 1 && commandType[n] != 16)
                commandArg1[n] = in.readByte();
            if (n < arg2Count)
                commandArg2[n] = in.readByte();
            if (n < arg3Count)
                commandArg3[n] = in.readByte();
            if (n < arg4Count)
                commandArg4[n] = in.readByte();
        }
        eventCount = in.readByte();
        eventConditions = new byte[eventCount][];
        eventCommands = new byte[eventCount][];
        eventStates = new byte[eventCount];
        // Each event is its state, then a length-prefixed list of condition ids, then a
        // length-prefixed list of command ids.
        for (byte n = 0; n < eventCount; n++) {
            eventStates[n] = in.readByte();
            byte listLength = in.readByte();
            eventConditions[n] = new byte[listLength];
            for (byte m = 0; m < listLength; m++)
                eventConditions[n][m] = in.readByte();
            byte tableLength = in.readByte();
            eventCommands[n] = new byte[tableLength];
            for (byte m = 0; m < tableLength; m++)
                eventCommands[n][m] = in.readByte();
        }
        textSegmentCount = in.readByte();
        // Unsigned 16-bit big-endian byte length, 0..65535. For example, 0x01 0x2C gives 300
        // bytes, which is 150 characters.
        int textBytes = (in.readUnsignedByte() << 8) + in.readUnsignedByte();
        // One slot more than textSegmentCount, because n separators split the text into n + 1
        // segments.
        textStart = new short[textSegmentCount + 1];
        textEnd = new short[textSegmentCount + 1];
        byte[] raw = new byte[textBytes];
        in.readFully(raw);
        // text is stored as big-endian UTF-16
        StringBuffer stringbuffer = new StringBuffer();
        // Needs an even textBytes; an odd count reads past the end of raw and throws.
        for (int n = 0; n < textBytes; n += 2)
            stringbuffer.append((char) ((raw[n] << 8) + (raw[n + 1] & 0xff)));
        text = new String(stringbuffer);
        // segments are separated by '|'
        byte segment = 0;
        short separator = -1;
        // Bounds are inclusive character indexes: for "ab|c", segment 0 is 0..1 and segment 1 is
        // 3..3. Two adjacent separators give end = start - 1, which substring(start, end + 1)
        // turns into an empty string.
        for (short n = 0; n < textBytes >> 1; n++) {
            if (stringbuffer.charAt(n) == '|') {
                textStart[segment] = (short) (separator + 1);
                textEnd[segment] = (short) (n - 1);
                segment++;
                separator = n;
            }
        }
        // The last segment runs from the final separator to the end. With no separator at all, it
        // spans the whole text.
        textStart[segment] = (short) (separator + 1);
        textEnd[segment] = (short) ((textBytes >> 1) - 1);
        // The low nibble is the pair count and the high nibble goes to backgroundFrame. For 0x23,
        // backgroundFrame is 2 and three pairs follow. A zero or negative byte skips the section and
        // leaves encounterEnemies and encounterFormations as they were.
        encounterCount = in.readByte();
        if (encounterCount > 0) {
            backgroundFrame = (byte) (encounterCount >> 4);
            encounterCount &= 0xf;
            encounterEnemies = new byte[encounterCount];
            encounterFormations = new byte[encounterCount];
            for (byte n = 0; n < encounterCount; n++) {
                encounterEnemies[n] = in.readByte();
                encounterFormations[n] = in.readByte();
            }
            return;
        }
    }

    /**
     * Type 8 events cover the whole screen, so the map is drawn only when there is no active event
     * or the command is not type 8. The command is eventCommands[activeEvent][commandIndex] from
     * GameScreen.
     */
    public final void draw(Graphics graphics, int direction, int cellX, int cellY)
    {
        if (guard13 != ConstantTable.seeds[13])
            return;
        if (GameScreen.instance.activeEvent == -1 || commandType[eventCommands[GameScreen.instance.activeEvent][GameScreen.commandIndex]] != 8)
            drawMap(graphics, direction, cellX, cellY);
        if (GameScreen.instance.activeEvent == -1)
            return;
        byte event = eventCommands[GameScreen.instance.activeEvent][GameScreen.commandIndex];
        switch (commandType[event]) {
            case 6:
                {
                    // Type 6 finds its text segment through commandArg2, while types 7 and 8 use
                    // commandArg1 as the segment id.
                    byte textId = commandArg2[event];
                    String s = text.substring(textStart[textId], textEnd[textId] + 1);
                    // speaker prefix
                    if (commandArg1[event] == 1) {
                        s = "\u9f99\uff1a" + s;
                    }
                    if (commandArg1[event] == 2) {
                        s = "\u5fae\u91d1\uff1a" + s;
                    }
                    GameScreen.charSheet.drawFrame(graphics, 29, 0, 253);
                    // A page is two lines of charsPerLine characters. With charsPerLine 10, page 1
                    // covers characters 20..39, cut short at the end of the string.
                    int start = GameScreen.subCursor * GameScreen.charsPerLine * 2;
                    String page = s.substring(start, start + (GameScreen.charsPerLine << 1) < s.length() ? start + (GameScreen.charsPerLine << 1) : s.length());
                    graphics.setColor(4274466);
                    // Each line is drawn twice at the same spot: first the outline colour through
                    // drawOutlined, then the fill colour on top.
                    if (page.length() <= GameScreen.charsPerLine) {
                        // x centres charsPerLine glyphs of the measured width on the 240 px
                        // screen. y centres two lines plus a quarter-height gap in the 70 px band
                        // starting at 250. The second line sits one and a quarter font heights
                        // lower.
                        drawOutlined(graphics, page, 240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250, 20);
                        graphics.setColor(16312501);
                        graphics.drawString(page, 240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250, 20);
                    } else {
                        drawOutlined(graphics, page.substring(0, GameScreen.charsPerLine), 240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250, 20);
                        drawOutlined(graphics, page.substring(GameScreen.charsPerLine, page.length()), 240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250 + GameScreen.font.getHeight()
                                + (GameScreen.font.getHeight() >> 2), 20);
                        graphics.setColor(16312501);
                        graphics.drawString(page.substring(0, GameScreen.charsPerLine), 240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250, 20);
                        graphics.drawString(page.substring(GameScreen.charsPerLine, page.length()), 240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250 + GameScreen.font.getHeight()
                                + (GameScreen.font.getHeight() >> 2), 20);
                    }
                    // redraw the speaker name on the first page
                    if (GameScreen.subCursor == 0) {
                        graphics.setColor(4274466);
                        drawOutlined(graphics, page.substring(0, page.indexOf("\uff1a") + 1),
                                240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250, 20);
                        graphics.setColor(16312501);
                        graphics.drawString(page.substring(0, page.indexOf("\uff1a") + 1),
                                240 - GameScreen.charsPerLine * GameScreen.font.charWidth('\u4e2d') >> 1,
                                (70 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + 250, 20);
                    }
                    return;
                }
            case 7:
                {
                    byte textId = commandArg1[event];
                    GameScreen.drawNotice(graphics, text.substring(textStart[textId], textEnd[textId] + 1));
                    return;
                }
            case 8:
                {
                    byte textId = commandArg1[event];
                    String s = text.substring(textStart[textId], textEnd[textId] + 1);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    // Anchor 65 is HCENTER | BASELINE, so the text is centred horizontally at x
                    // 120 with its baseline at y 160.
                    graphics.drawString(s, 120, 160, 65);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Composes into GameScreen.backBuffer and copies the result to graphics. A full redraw happens
     * when there is no screen buffer, the layer changed, or the origin moved more than one cell in
     * total. Otherwise the cached screen is shifted and only the exposed edge is redrawn.
     */
    private void drawMap(Graphics graphics, int direction, int cellX, int cellY)
    {
        if (guard10 != ConstantTable.seeds[10])
            return;
        byte baseX;
        byte baseY;
        boolean centered;
        if (GameScreen.settledX == cellX && GameScreen.settledY == cellY) {
            baseX = 105;
            baseY = 109;
            centered = true;
        } else {
            // shift by half a tile towards the walking direction
            baseX = (byte) (105 + (direction != 1 && direction != 7 ? 0 : -8) + (direction != 3 && direction != 5 ? 0 : 8));
            baseY = (byte) (109 + (direction != 1 && direction != 3 ? 0 : -4) + (direction != 7 && direction != 5 ? 0 : 4));
            centered = false;
        }
        Graphics offG = GameScreen.backBuffer.getGraphics();
        offG.setColor(0);
        offG.fillRect(0, 0, 240, 320);
        if (GameScreen.screenBuffer == null || GameScreen.cachedLayer != layer || Math.abs(GameScreen.cachedOriginX - originX) + Math.abs(GameScreen.cachedOriginY - originY) > 1) {
            // full redraw
            for (byte tx = 0; tx < width; tx++) {
                for (byte ty = 0; ty < height; ty++) {
                    // The low three bits select the tile frame; a value of 7 draws nothing.
                    if ((tiles[tx][ty] & 7) != 7)
                        sprites.drawFrame(offG, tiles[tx][ty] & 7, baseX + (tx - originX << 4) - (ty - originY << 4),
                                baseY + (tx - originX << 3) + (ty - originY << 3));
                }
            }
            for (byte n = 0; n < objectCount; n++) {
                if (objectVisible[n] > 0)
                    sprites.drawFrame(offG, objectSprite[n], baseX + (objectX[n] - originX << 4) - (objectY[n] - originY << 4),
                            baseY + (objectX[n] - originX << 3) + (objectY[n] - originY << 3));
            }
        } else {
            // reuse the cached screen and redraw only the uncovered edge
            int scrollX = 0;
            int scrollY = 0;
            // Moves the old picture from the cached origin to the new one. For example,
            // cachedOriginX one above originX shifts it by (16, 8).
            byte shiftX = (byte) ((GameScreen.cachedOriginX - originX << 4) - (GameScreen.cachedOriginY - originY << 4));
            byte shiftY = (byte) ((GameScreen.cachedOriginX - originX << 3) + (GameScreen.cachedOriginY - originY << 3));
            // Adds the same half-tile direction offset used for baseX and baseY, so the shifted
            // cache lines up with freshly drawn tiles.
            if (!centered) {
                shiftX = (byte) (shiftX - (direction == 1 ? 8 : 0) - (direction == 7 ? 8 : 0) + (direction == 3 ? 8 : 0) + (direction == 5 ? 8 : 0));
                shiftY = (byte) (shiftY - (direction == 1 ? 4 : 0) + (direction == 7 ? 4 : 0) - (direction == 3 ? 4 : 0) + (direction == 5 ? 4 : 0));
            }
            offG.setColor(0);
            offG.fillRect(0, 0, 240, 320);
            offG.drawImage(GameScreen.screenBuffer, shiftX, shiftY, 20);
            if (shiftX != 0 || shiftY != 0) {
                for (byte tx = 0; tx < width; tx++) {
                    for (byte ty = 0; ty < height; ty++) {
                        if ((tiles[tx][ty] & 7) != 7) {
                            short px = (short) (baseX + (tx - originX << 4) - (ty - originY << 4));
                            short py = (short) (baseY + (tx - originX << 3) + (ty - originY << 3));
                            // Each clause applies only when the origin moved that way. It then
                            // admits only tiles in the matching edge strips: px below 16, px from
                            // 201, py below 8 or py from 294.
                            if ((GameScreen.cachedOriginX <= originX || px < 16 || py < 8) && (GameScreen.cachedOriginY >= originY || px < 16 || py >= 294)
                                    && (GameScreen.cachedOriginX >= originX || px >= 201 || py >= 294) && (GameScreen.cachedOriginY <= originY || px >= 201 || py < 8))
                                sprites.drawFrame(offG, tiles[tx][ty] & 7, px, py);
                        }
                    }
                }
            }
            boolean objectDrawn = false;
            // Objects are skipped if they lie fully inside an area the shifted cache already
            // covers. Once one object is drawn, every later visible object is drawn too, so later
            // objects stay on top of earlier ones.
            if (GameScreen.cachedOriginX != originX || GameScreen.cachedOriginY != originY || GameScreen.cachedLayer != layer) {
                for (byte n = 0; n < objectCount; n++) {
                    if (objectVisible[n] > 0) {
                        short px = (short) (baseX + (objectX[n] - originX) * 16 - (objectY[n] - originY) * 16);
                        short py = (short) (baseY + (objectX[n] - originX) * 8 + (objectY[n] - originY) * 8);
                        if (objectDrawn || (GameScreen.cachedOriginX <= originX || !sprites.isFrameInside(objectSprite[n], px, py, 16, 8, 239, 319))
                                && (GameScreen.cachedOriginY >= originY || !sprites.isFrameInside(objectSprite[n], px, py, 16, 0, 239, 303))
                                && (GameScreen.cachedOriginX >= originX || !sprites.isFrameInside(objectSprite[n], px, py, 0, 0, 209, 303))
                                && (GameScreen.cachedOriginY <= originY || !sprites.isFrameInside(objectSprite[n], px, py, 0, 8, 209, 319))) {
                            sprites.drawFrame(offG, objectSprite[n], px, py);
                            objectDrawn = true;
                        }
                    }
                }
            }
        }
        // This runs before the figure is added, so screenBuffer never contains the figure. Only
        // settled frames are cached, because mid-step frames carry the half-tile offset.
        if (centered && (GameScreen.cachedOriginX != originX || GameScreen.cachedOriginY != originY || GameScreen.cachedLayer != layer)) {
            GameScreen.cachedLayer = layer;
            GameScreen.cachedOriginX = originX;
            GameScreen.cachedOriginY = originY;
            graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
            GameScreen.screenBuffer.getGraphics().drawImage(GameScreen.backBuffer, 0, 0, 20);
        }
        // The figure is drawn only on an in-map cell with a direction below 8. The direction
        // selects the charSheet frame, drawn from the unshifted base (105, 109).
        if (cellX >= 0 && cellY >= 0 && cellX < width && cellY < height && direction < 8) {
            GameScreen.charSheet.drawFrame(offG, direction, 105 + (cellX - originX << 4) - (cellY - originY << 4), 109 + (cellX - originX << 3) + (cellY - originY << 3));
            // redraw objects standing in front of the figure
            offG.setClip(109, 92, 22, 31);
            for (byte n = 0; n < objectCount; n++) {
                // Redraws objects that share neither the current nor the previous cell, lie at or
                // beyond the figure in both x and y, and overlap the figure's box. Such objects
                // sit lower on screen in this projection, so they cover the figure.
                if (objectVisible[n] > 0 && (cellX <= objectX[n] && cellY <= objectY[n] || GameScreen.settledX <= objectX[n] && GameScreen.settledY <= objectY[n])
                        && (cellX != objectX[n] || cellY != objectY[n]) && (GameScreen.settledX != objectX[n] || GameScreen.settledY != objectY[n]) && sprites.isFrameVisible(objectSprite[n],
                        baseX + (objectX[n] - originX << 4) - (objectY[n] - originY << 4), baseY + (objectX[n] - originX << 3) + (objectY[n] - originY << 3),
                        109 + (cellX - originX << 4) - (cellY - originY << 4), 92 + (cellX - originX << 3) + (cellY - originY << 3),
                        130 + (cellX - originX << 4) - (cellY - originY << 4), 122 + (cellX - originX << 3) + (cellY - originY << 3)))
                    sprites.drawFrame(offG, objectSprite[n], baseX + (objectX[n] - originX << 4) - (objectY[n] - originY << 4),
                            baseY + (objectX[n] - originX << 3) + (objectY[n] - originY << 3));
            }
            // Restores the full-screen clip so later drawing on offG is not confined to the
            // figure's box.
            offG.setClip(0, 0, 240, 320);
        }
        graphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
    }

    // draws the text shifted by one pixel in each direction, forming an outline
    private static void drawOutlined(Graphics graphics, String s, int x, int y, int anchor)
    {
        if (guard11 != ConstantTable.seeds[11])
            return;
        // The centre copy is not drawn here; callers draw it afterwards in the fill colour.
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
    }

    public final boolean isPassable(int x, int y)
    {
        if (guard8 != ConstantTable.seeds[8])
            return false;
        // Only in-map tiles with a value below 7 are passable. Values 7..15, off-map cells and a
        // failed guard check all return false.
        if (x >= 0 && y >= 0 && x < width && y < height) {
            if (tiles[x][y] < 7)
                return true;
            return false;
        }
        return false;
    }

    public byte[] commandArg2;

    public byte width;

    public byte height;

    public byte eventCount;

    public byte backgroundFrame;

    private byte commandCount;

    private byte conditionCount;

    private byte textSegmentCount;

    public byte encounterCount;

    public byte objectCount;

    public short[] textEnd;

    public String text;

    public short[] textStart;

    /**
     * Map cell placed at the base point (105, 109); every tile, object and the figure are
     * positioned relative to it.
     */
    public byte originX;

    public byte originY;

    public byte[] eventStates;

    public byte[] objectX;

    public byte[] objectY;

    public byte[] objectVisible;

    public byte[] objectSprite;

    private byte layer;

    public byte[] conditionType;

    public byte[] conditionArg1;

    public byte[] conditionArg2;

    public byte[] conditionArg3;

    public byte[] conditionArg4;

    public byte[] commandArg1;

    public byte[] commandType;

    public byte[] commandArg3;

    public byte[] commandArg4;

    public byte[][] tiles;

    public byte[] encounterFormations;

    public byte[] encounterEnemies;

    public byte[][] eventConditions;

    public byte[][] eventCommands;

    public static SpriteSheet sprites;

    public static int guard8 = 36962;

    public static int guard9 = 26906;

    public static int guard10 = 38485;

    public static int guard11 = 2062;

    public static int guard12 = 38435;

    public static int guard13 = 23269;
}
