/*
 * Keeps all drawing state in static fields: a 176 by 208 off-screen image whose Graphics most draw
 * methods use, the bitmap font with its glyph table, and the sprite sheets. A paint draws into the
 * buffer, hands the screen's Graphics to setTarget, then copies the buffer out with flushBuffer.
 * The static instance's constructor runs at class load, reading the 256-byte glyph table and
 * creating the buffer. loadImages loads the menu pictures and the font image. loadTiles loads the
 * game sheets, and releaseImages drops them again.
 */
package net.norvalix.boulderdash;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

    /**
     * Created at class load so that its constructor fills the static font table, buffer and
     * graphics.
     */
    private final static Painter instance = new Painter();
    /**
     * 4 bytes per glyph for 64 glyphs, codes 32 to 95. Lower-case letters fold onto upper-case
     * before lookup.
     */
    private static byte[] fontData;
    public static Graphics graphics;
    public static Image fontImage;
    /**
     * A third of the font image height. fontIndex 0 to 2 picks one of three glyph rows stacked in
     * that image.
     */
    private static int fontLineHeight;
    private static Image playerSprites;
    private static Image[] tiles;
    private static Image icons;
    private static Image items;
    public static Image arrows;
    private static Image titleImage;
    public static Image hiscoreImage;
    private static Image buffer;
    /**
     * The screen Graphics of the current paint. flushBuffer copies the buffer onto it.
     */
    private static Graphics target;

    private Painter() {
        fontData = new byte[256];
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                    "/misc/font_5px_outline.dat"));
            dis.readFully(fontData);
            dis.close();
            buffer = Image.createImage(176, 208);
            graphics = buffer.getGraphics();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setTarget(Graphics graphics) {
        target = graphics;
    }

    public static void flushBuffer() {
        // Resets the target clip so the whole buffer is copied even if a narrower clip was set.
        target.setClip(0, 0, 176, 208);
        target.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public static void releaseImages() {
        tiles = null;
        playerSprites = null;
        items = null;
        icons = null;
    }

    public static void loadImages() {
        try {
            arrows = Image.createImage("/images/arrows.png");
            titleImage = Image.createImage("/images/title.png");
            hiscoreImage = Image.createImage("/images/hiscore.png");
            fontImage = Image.createImage("/images/font5px_outline.png");
            // For a 24-pixel-high font image, each of the three glyph rows starts 8 rows below the
            // one before.
            fontLineHeight = fontImage.getHeight() / 3;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadTiles() {
        tiles = sliceImage("/images/tiles16x16.png", 16, 16);
        try {
            playerSprites = Image.createImage("/images/rockford16x19.png");
            items = Image.createImage("/images/items15.png");
            icons = Image.createImage("/images/icons2.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // font data holds 4 bytes per glyph: x offset, y offset, width, height
    private static int drawFontChar(int ch, int x, int y, int fontIndex) {
        // Lower-case letters fold to upper-case, then subtracting 32 makes space glyph 0. For 'b'
        // (98): 98 - 32 - 32 = 34, so its entry starts at byte 136.
        if (ch >= 'a') {
            ch -= 32;
        }
        ch -= 32;
        int glyph = ch << 2;
        int width = fontData[glyph + 2];
        // A zero width means no glyph: nothing is drawn and x does not advance.
        if (0 == width) {
            return width;
        }
        int height = fontData[glyph + 3];
        int xOffset = fontData[glyph];
        int yOffset = fontData[glyph + 1] + fontLineHeight * fontIndex;
        // After the shift, 32 is the code of '@'. That glyph advances x but is not drawn.
        if (32 != ch) {
            Painter.setClip(x, y, width, height);
            graphics.drawImage(fontImage, x - xOffset, y - yOffset,
                    Graphics.LEFT | Graphics.TOP);
        }
        // Returns width - 1, so the next glyph starts on this glyph's last column.
        return width - 1;
    }

    public static void drawText(String s, int x, int y, int fontIndex) {
        if (null == s) {
            return;
        }
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            // Once x reaches 176 no further glyph is drawn, so x stops advancing and the rest of
            // the string is skipped.
            if (x > -8 && x < 176) {
                x += drawFontChar(s.charAt(i), x, y, fontIndex);
            }
        }
    }

    public static void drawOptionText(String s, int x, int y, boolean enabled, int fontIndex) {
        if (null == s) {
            return;
        }
        if (enabled) {
            drawText(s, x, y, fontIndex);
        } else {
            // A disabled option is shown as a 0xCCFF66 bar, one pixel wider than the text and 7
            // rows high, instead of the text.
            int width = 1 + textWidth(s);
            graphics.setColor(0x00CCFF66);
            Painter.setClip(x, y, width, 7);
            graphics.fillRect(x, y, width, 7);
        }
    }

    public static void drawCentered(String s, int y, int fontIndex) {
        if (null == s) {
            return;
        }
        // Centred on x 88, the middle of the 176-wide screen. A 41-pixel text starts at 88 - 20 =
        // 68.
        int x = 88 - textWidth(s) / 2;
        drawText(s, x, y, fontIndex);
    }

    public static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawBox(int x, int y, int width, int height, int fillColor, int lineColor) {
        // The clip is one pixel larger each way because drawRect covers width + 1 by height + 1
        // pixels.
        Painter.setClip(x, y, 1 + width, 1 + height);
        Painter.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        if (fillColor != lineColor) {
            Painter.setColor(lineColor);
            graphics.drawRect(x, y, width, height);
        }
    }

    public static int textWidth(String s) {
        if (null == s) {
            return 0;
        }
        // Starts at 1 and adds each glyph width less one, matching the overlap that drawFontChar
        // uses. Three 5-wide glyphs give 1 + 4 + 4 + 4 = 13.
        int width = 1;
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            width += charWidth(s.charAt(i)) - 1;
        }
        return width;
    }

    public static int charWidth(char ch) {
        if (ch >= 'a') {
            ch -= 32;
        }
        return fontData[((ch - 32) << 2) + 2];
    }

    public static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static Image[] sliceImage(String filename, int tileWidth, int tileHeight) {
        try {
            Image baseImage = Image.createImage(filename);
            int width = baseImage.getWidth();
            int height = baseImage.getHeight();
            // Tiles are numbered down each column first. For a 32 by 48 sheet, indices 0 to 2 are
            // the left column and 3 to 5 the right.
            Image[] output = new Image[(width / tileWidth) * (height / tileHeight)];
            int tileIndex = 0;
            for (int x = 0; x < width; x += tileWidth) {
                for (int y = 0; y < height; y += tileHeight) {
                    Image tile = Image.createImage(tileWidth, tileHeight);
                    Graphics g = tile.getGraphics();
                    g.setClip(0, 0, tileWidth, tileHeight);
                    g.drawImage(baseImage, -x, -y,
                            Graphics.LEFT | Graphics.TOP);
                    output[tileIndex] = tile;
                    tileIndex++;
                }
            }
            return output;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On a load failure the tile array becomes null.
            return null;
        }
    }

    public static void drawPlayerFrame(int frame, int x, int y) {
        Painter.setClip(x, y, 16, 19);
        // Frames are stacked 19 rows apart. Frame 2 draws the sheet 38 rows higher so that frame
        // lands in the 16 by 19 clip.
        graphics.drawImage(playerSprites, x, y - frame * 19, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawTile(int tid, int x, int y) {
        graphics.drawImage(tiles[tid], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawItem(int id, int x, int y) {
        Painter.setClip(x, y, 15, 15);
        // Items are stacked 15 rows apart, like the player frames.
        graphics.drawImage(items, x, y - id * 15, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawIcon(int id, int x, int y) {
        // Frames wrap every 9 ids. The width test uses id and not frame, so id 11 draws frame 2
        // with the 10-wide clip.
        int frame = id % 9;
        Painter.setClip(x, y, (2 == id) ? 14 : 10, 9);
        graphics.drawImage(icons, x, y - frame * 9, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawArrow(int dir, int x, int y, boolean enabled) {
        int xOffset = 0;
        // Enabled arrows come from 18 rows lower in the sheet. Directions 0 and 1 are 5 by 8
        // pieces side by side. 2 and 3 are 10 by 5 pieces at offsets 8 and 13. Any other value
        // draws like 0.
        int yOffset = (enabled) ? 18 : 0;
        int width = 5;
        int height = 8;
        switch (dir) {
            case 0:
                break;
            case 1:
                xOffset += 5;
                break;
            case 2:
                width = 10;
                height = 5;
                yOffset += 8;
                break;
            case 3:
                width = 10;
                height = 5;
                yOffset += 13;
                break;
        }
        Painter.setClip(x, y, width, height);
        graphics.drawImage(arrows, x - xOffset, y - yOffset, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawNumber(int num, int x, int y, int width, int fontIndex) {
        // Draws only the lowest width digits, with leading zeros. Width 3 with num 1234 gives 234,
        // and any width below 2 still draws the last digit.
        int d = 5;
        for (int p = 10000; p > 1; p /= 10) {
            if (width >= d) {
                x += drawFontChar('0' + (num / p) % 10, x, y, fontIndex);
            }
            --d;
        }
        drawFontChar('0' + num % 10, x, y, fontIndex);
    }

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public static int drawTextBlock(Graphics g, String s, int fontIndex, boolean centered) {
        return drawTextBlockAt(g, s, fontIndex, centered, 2);
    }

    public static int drawTextBlockAt(Graphics g, String s, int fontIndex, boolean centered, int y0) {
        int len = s.length();
        // Centring measures the whole string, including '@' and '$', and applies only to the first
        // line. Each line after '@' starts at x 0.
        int x = centered ? 88 - textWidth(s) / 2 : 0;
        int y = y0;
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if ('@' == ch) {
                x = 0;
                y += 8;
            } else if ('$' == ch) {
                // '$' jumps to the next 16-pixel stop: x 20 becomes 32, and x 32 becomes 48.
                x = (1 + (x / 16)) * 16;
            } else {
                x += drawGlyph(ch, g, x, y, fontIndex);
            }
        }
        // A last line without a closing '@' still counts, so the result is the y just below the
        // final line drawn.
        if (x > 0) {
            y += 8;
        }
        return y;
    }

    /**
     * Same lookup as drawFontChar, but it draws on a given Graphics, such as an image other than
     * the buffer.
     */
    private static int drawGlyph(char ch, Graphics g, int x, int y, int fontIndex) {
        if (ch >= 'a') {
            ch -= 32;
        }
        ch -= 32;
        int glyph = ch << 2;
        int width = fontData[glyph + 2];
        if (0 == width) {
            return width;
        }
        int height = fontData[glyph + 3];
        int xOffset = fontData[glyph];
        int yOffset = fontData[glyph + 1] + fontLineHeight * fontIndex;
        if (32 != ch) {
            g.setClip(x, y, width, height);
            g.drawImage(fontImage, x - xOffset, y - yOffset,
                    Graphics.LEFT | Graphics.TOP);
        }
        return width - 1;
    }

    public static void drawLoadingScreen(String title, String subtitle) {
        // The title goes at y 94 and the subtitle 10 rows below. If there is no title, the
        // subtitle takes y 94.
        int y = 94;
        Painter.setColor(0);
        Painter.setClip(0, 0, 176, 208);
        Painter.fillRect(0, 0, 176, 208);
        Painter.drawImage(titleImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        if (null != title) {
            Painter.drawCentered(title, y, 0);
            y += 10;
        }
        if (null != subtitle) {
            Painter.drawCentered(subtitle, y, 0);
        }
    }
}
