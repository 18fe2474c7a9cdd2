/*
 * Draws menu boxes, arrows, soft keys, numbers and fades from tiled sprites, and runs small
 * blocking dialogs built from them. Most methods paint to the static graphics target, so
 * setGraphics must be called before them. Most boxes go through drawFrame, which tiles a 3x3 frame
 * sprite around a filled interior. Each dialog loops until a key state from MainCanvas.instance
 * ends it, redrawing and flushing on each pass, and all but flashMessage also sleep. The number
 * and letter animations share the digitValues and digitY arrays, and both fades reuse overlayRow
 * as a one-row ARGB buffer.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuPainter {
    /**
     * Shared target for every method that takes no Graphics argument; it stays null until
     * setGraphics runs.
     */
    private static Graphics graphics;
    /**
     * Frame sprites loaded once when the class is initialised; drawFrame recognises each of these
     * four by identity and gives it its own interior colour.
     */
    public static Sprite menuBox = GameUtils.loadSprite("/images/title/menu01.png", 3, 3);
    public static Sprite menuBoxDark = GameUtils.loadSprite("/images/title/menu02.png", 3, 3);
    public static Sprite menuBoxPink = GameUtils.loadSprite("/images/title/menu05.png", 3, 3);
    public static Sprite menuBoxPinkDark = GameUtils.loadSprite("/images/title/menu06.png", 3, 3);
    /**
     * Four-frame arrow strip; showScrollList uses frame 0 for the upper arrow and frame 1 for the
     * lower one.
     */
    private static Sprite arrowSprite = GameUtils.loadSprite("/images/title/arrow.png", 4, 1);
    public static Sprite softKeySprite = GameUtils.loadSprite("/images/title/soft_key.png", 3, 1);
    private static Sprite orangeBarSprite = GameUtils.loadSprite("/images/title/bar_orange.png", 3, 1);
    /**
     * Horizontal text offset kept between drawMarquee calls, so each call moves on from where the
     * last one stopped.
     */
    private static int marqueeX = 0;
    /**
     * One canvas-wide row of ARGB pixels reused by fillOverlay; its length is canvasWidth as it
     * was when this class was initialised.
     */
    public static int[] overlayRow = new int[MainCanvas.canvasWidth];
    /**
     * Four slots shared by animateNumber, which keeps digits right-aligned in slots 3 downward,
     * and animateLetters, which uses only the digitY slots 0 to 2.
     */
    private static byte[] digitValues = new byte[4];
    private static int[] digitY = new int[4];

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    // Draws a box built from a 3x3 tile sprite (corners, edges) with a filled interior.
    public static void drawFrame(Graphics g, Sprite sprite, int x, int y, int width, int height) {
        // cols and rows count whole tiles, and restWidth and restHeight are the leftover pixels,
        // covered by pulling one extra edge tile back so it ends flush with x + width. For
        // example, with 8-pixel tiles and width 20, cols is 2, restWidth is 4 and the extra right
        // tile sits at x + 12.
        final int cols = width / sprite.getWidth();
        final int rows = height / sprite.getHeight();
        final int restWidth = width % sprite.getWidth();
        final int restHeight = height % sprite.getHeight();
        // Sprite.equals is object identity here, so a sprite other than the four shared ones
        // leaves the current colour unchanged.
        if (sprite.equals(menuBox)) {
            g.setColor(186, 170, 154);
        } else if (sprite.equals(menuBoxDark)) {
            g.setColor(126, 121, 117);
        } else if (sprite.equals(menuBoxPink)) {
            g.setColor(205, 163, 180);
        } else if (sprite.equals(menuBoxPinkDark)) {
            g.setColor(110, 82, 95);
        }

        // The fill starts one tile in from the top-left corner and reaches the far edges; the edge
        // tiles painted afterwards cover its border.
        g.fillRect(x + sprite.getWidth(), y + sprite.getHeight(), width - sprite.getWidth(), height - sprite.getHeight());

        for(int row = 0; row < rows; ++row) {
            int rowY = row * sprite.getHeight();
            int col;
            // The top row uses frame 0 for the left corner, frame 2 for the right corner and frame
            // 1 in between.
            if (row == 0) {
                for(col = 0; col < cols; ++col) {
                    int colX = col * sprite.getWidth();
                    if (col == 0) {
                        sprite.setFrame(0);
                    } else if (col == cols - 1) {
                        sprite.setFrame(2);
                    } else {
                        sprite.setFrame(1);
                    }

                    sprite.setPosition(x + colX, y + rowY);
                    sprite.paint(g);
                }

                if (restWidth > 0) {
                    sprite.setFrame(2);
                    sprite.setPosition(cols * sprite.getWidth() - (sprite.getWidth() - restWidth) + x, y + rowY);
                    sprite.paint(g);
                }
            } else {
                // Middle rows paint only the side frames 3 and 5, so the filled rectangle shows
                // through in the interior.
                for(col = 0; col < cols; ++col) {
                    int colX = col * sprite.getWidth();
                    if (col == 0) {
                        sprite.setFrame(3);
                        sprite.setPosition(x + colX, y + rowY);
                        sprite.paint(g);
                    } else if (col == cols - 1) {
                        sprite.setFrame(5);
                        sprite.setPosition(x + colX, y + rowY);
                        sprite.paint(g);
                    }
                }

                if (restWidth > 0) {
                    sprite.setFrame(5);
                    sprite.setPosition(cols * sprite.getWidth() - (sprite.getWidth() - restWidth) + x, y + rowY);
                    sprite.paint(g);
                }
            }

            // With leftover height, the last full row keeps middle frames (a single row keeps its
            // top frames) and a bottom row is added restHeight lower, ending at y + height.
            // Otherwise the last row itself becomes the bottom edge. A one-row box without
            // leftover height paints top frames and then overwrites them with bottom frames.
            if (row == rows - 1) {
                for(int lastCol = 0; lastCol < cols && (row > 0 || restHeight == 0); ++lastCol) {
                    int colX = lastCol * sprite.getWidth();
                    if (lastCol == 0) {
                        if (restHeight > 0) {
                            sprite.setFrame(3);
                        } else {
                            sprite.setFrame(6);
                        }
                    } else if (lastCol == cols - 1) {
                        if (restHeight > 0) {
                            sprite.setFrame(5);
                        } else {
                            sprite.setFrame(8);
                        }
                    } else if (restHeight > 0) {
                        sprite.setFrame(4);
                    } else {
                        sprite.setFrame(7);
                    }

                    sprite.setPosition(x + colX, y + rowY);
                    sprite.paint(g);
                }

                if (restWidth > 0 && (row > 0 || restHeight == 0)) {
                    if (restHeight > 0) {
                        sprite.setFrame(5);
                    } else {
                        sprite.setFrame(8);
                    }

                    sprite.setPosition(cols * sprite.getWidth() - (sprite.getWidth() - restWidth) + x, y + rowY);
                    sprite.paint(g);
                }

                if (restHeight > 0) {
                    // The bottom row is placed restHeight below the last full row. For example,
                    // with 8-pixel tiles and height 20, rows is 2, the last row is at 8 and the
                    // bottom row at 12, ending at 20.
                    int bottomY = rowY + restHeight;

                    for(int bottomCol = 0; bottomCol < cols; ++bottomCol) {
                        int colX = bottomCol * sprite.getWidth();
                        if (bottomCol == 0) {
                            sprite.setFrame(6);
                        } else if (bottomCol == cols - 1) {
                            sprite.setFrame(8);
                        } else {
                            sprite.setFrame(7);
                        }

                        sprite.setPosition(x + colX, y + bottomY);
                        sprite.paint(g);
                    }

                    if (restWidth > 0) {
                        sprite.setFrame(8);
                        sprite.setPosition(cols * sprite.getWidth() - (sprite.getWidth() - restWidth) + x, y + bottomY);
                        sprite.paint(g);
                    }
                }
            }
        }

    }

    /**
     * Same as the Graphics overload, but paints to the shared target.
     */
    public static void drawFrame(Sprite sprite, int x, int y, int width, int height) {
        drawFrame(graphics, sprite, x, y, width, height);
    }

    public static void drawArrow(int frame, int x, int y) {
        arrowSprite.setFrame(frame);
        arrowSprite.setPosition(x, y);
        arrowSprite.paint(graphics);
    }

    public static void drawSoftKeys() {
        drawSoftKey(0);
        drawSoftKey(1);
    }

    // 0 = left soft key, 1 = right soft key
    private static void drawSoftKey(int key) {
        // Key 0 goes to the bottom-left corner and key 1 to the bottom-right, and the key number
        // doubles as the sprite frame.
        switch(key) {
            case 0:
                softKeySprite.setPosition(0, MainCanvas.canvasHeight - softKeySprite.getHeight());
                break;
            case 1:
                softKeySprite.setPosition(MainCanvas.canvasWidth - softKeySprite.getWidth(), MainCanvas.canvasHeight - softKeySprite.getHeight());
        }

        softKeySprite.setFrame(key);
        softKeySprite.paint(graphics);
    }

    // Returns the selected option index, or -1 when cancelled.
    public static int selectOption(Image header, String title, String first, String second) {
        // selected stays within 0..1: key state -2 moves to the second option and -1 moves back to
        // the first, each clamped at its end.
        byte selected = 0;
        byte padding = 4;
        int charWidth = GameUtils.getCharWidth();
        int lineHeight = GameUtils.getFontHeight();

        // Each pass redraws the header, the highlight and the three lines at x = 56 before reading
        // keys; a pass that returns skips the flush.
        while(true) {
            drawHeader(header);
            graphics.setColor(68, 52, 50);
            switch(selected) {
                case 0:
                    // The highlight bar is three character widths wide and lies under the row of
                    // the selected option.
                    graphics.fillRect(56, lineHeight + padding, charWidth * 3, lineHeight);
                    break;
                case 1:
                    graphics.fillRect(56, padding + (lineHeight << 1), charWidth * 3, lineHeight);
            }

            // All three strings are drawn dark first, then the selected one is drawn again in
            // white over the bar.
            graphics.setColor(68, 52, 50);
            graphics.drawString(title, 56, padding, 0);
            graphics.drawString(first, 56, lineHeight + padding, 0);
            graphics.drawString(second, 56, padding + (lineHeight << 1), 0);
            graphics.setColor(16777215);
            switch(selected) {
                case 0:
                    graphics.drawString(first, 56, lineHeight + padding, 0);
                    break;
                case 1:
                    graphics.drawString(second, 56, padding + (lineHeight << 1), 0);
            }

            // Key state -7 cancels with -1, and -5 returns the current index.
            switch(MainCanvas.instance.getKeyStates()) {
                case -7:
                    return -1;
                case -5:
                    return selected;
                case -2:
                    ++selected;
                    if (selected >= 2) {
                        selected = 1;
                    }
                    break;
                case -1:
                    --selected;
                    if (selected < 0) {
                        selected = 0;
                    }
            }

            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
        }
    }

    public static void drawHeader(Image image) {
        // The box spans the full width and its height comes from headerHeight. The image is
        // centred vertically in it, but is drawn through GameScreen.current.graphics instead of
        // the shared target.
        int height = headerHeight(3);
        drawFrame(menuBox, 0, 0, MainCanvas.canvasWidth, height);
        GameScreen.current.graphics.drawImage(image, 2, (height - image.getHeight()) / 2, 0);
    }

    public static int headerHeight(int lines) {
        // At least 65 pixels, or three font lines plus 8 when that is taller; a 24-pixel font
        // gives 80.
        return Math.max(65, GameUtils.getFontHeight() * 3 + 8);
    }

    public static void drawTitledText(String title, String text) {
        graphics.setColor(68, 52, 50);
        // charsPerLine is what GameUtils.widthToChars gives for the width right of x = 56 with '天'
        // as the sample character; the text is then cut every charsPerLine characters, not by
        // measured width.
        int charsPerLine = GameUtils.widthToChars(MainCanvas.canvasWidth - 56, '天');
        // The line count rounds up: 25 characters at 10 per line give two full lines plus a third
        // of 5.
        int lines = text.length() / charsPerLine;
        int rest = text.length() % charsPerLine;
        int lineHeight = GameUtils.getFontHeight();
        if (rest > 0) {
            ++lines;
        }

        // The title sits on row 0 at y = 4, and text line n is drawn one font line lower, at 4 +
        // (n + 1) × font height.
        graphics.drawString(title, 56, 4, 0);

        for(int line = 0; line < lines; ++line) {
            if (rest > 0 && line == lines - 1) {
                graphics.drawSubstring(text, line * charsPerLine, rest, 56, 4 + (line + 1) * lineHeight, 0);
            } else {
                graphics.drawSubstring(text, line * charsPerLine, charsPerLine, 56, 4 + (line + 1) * lineHeight, 0);
            }
        }

    }

    // Scrolls text that is wider than the image like a marquee.
    public static void drawMarquee(Image image, Graphics g, String text, int x, int y) {
        // The box and the text go through g at its origin, and only afterwards is image drawn at
        // (x, y) through the shared target. The text moves only when it has more characters than
        // visibleChars.
        int visibleChars = GameUtils.widthToChars(image.getWidth(), '天');
        byte padding = 8;
        int lineHeight = GameUtils.getFontHeight();
        drawFrame(g, menuBox, 0, 0, image.getWidth(), lineHeight + padding);
        int charWidth = GameUtils.getCharWidth();
        if (text.length() > visibleChars) {
            // The text moves 2 pixels left per call; once the whole text (length × charWidth) has
            // passed the left edge, it restarts at x + 176.
            marqueeX -= 2;
            if (marqueeX < -text.length() * charWidth) {
                marqueeX = x + 176;
            }
        } else {
            // Text that fits stays at offset 0, which also means a later long text starts
            // scrolling from 0.
            marqueeX = 0;
        }

        g.setColor(68, 52, 50);
        g.drawString(text, marqueeX + 2, 2, 0);
        graphics.drawImage(image, x, y, 0);
    }

    // Returns the number of wrapped lines.
    public static int drawTextBox(String text, int y, boolean withBackground) {
        // Text wraps at the character count for the canvas width minus 8, leaving a 4-pixel margin
        // on each side.
        int charsPerLine = GameUtils.widthToChars(MainCanvas.canvasWidth - 8, '天');
        int lines = text.length() / charsPerLine;
        int rest = text.length() % charsPerLine;
        byte padding = 4;
        int lineHeight = GameUtils.getFontHeight();
        if (rest > 0) {
            ++lines;
        }

        // The box is the lines plus 4 pixels of padding above and below; 3 lines of a 16-pixel
        // font give 56.
        int boxHeight = lines * lineHeight + (padding << 1);
        if (withBackground) {
            drawFrame(menuBox, 0, y, MainCanvas.canvasWidth, boxHeight);
        }

        graphics.setColor(68, 52, 50);

        for(int line = 0; line < lines; ++line) {
            if (rest > 0 && line == lines - 1) {
                graphics.drawSubstring(text, line * charsPerLine, rest, padding, y + padding + line * lineHeight, 0);
            } else {
                graphics.drawSubstring(text, line * charsPerLine, charsPerLine, padding, y + padding + line * lineHeight, 0);
            }
        }

        // Callers get the wrapped line count to place content below the box.
        return lines;
    }

    public static void drawCenteredLabel(String text, int y) {
        // The box is the text width plus 10 pixels on each side and the font height plus 4 above
        // and below, centred across the canvas by GameUtils.centerX.
        int width = GameUtils.stringWidth(text) + 10 * 2;
        int height = GameUtils.getFontHeight() + (4 << 1);
        int x = GameUtils.centerX(width);
        drawFrame(menuBox, x, y, width, height);
        graphics.setColor(68, 52, 50);
        graphics.drawString(text, x + 10, y + 4, 0);
    }

    public static void showMessage(String text) {
        // The vertical position is GameUtils.centerY for a height of two font lines.
        showMessageAt(text, GameUtils.centerY(GameUtils.getFontHeight() << 1));
    }

    public static void flashMessage(String title, String text, int option) {
        // Not interactive: it paints the title at y = 20 and the text box at mid-screen, flushes
        // once and blocks for 1500 ms whatever keys are pressed.
        drawCenteredLabel(title, 20);
        drawTextBox(text, MainCanvas.canvasHeight / 2, true);
        MainCanvas.instance.flushGraphics();
        GameUtils.sleepMillis(1500);
    }

    public static void showMessageAt(String text, int y) {
        // The key result is cleared before the loop; after that, only key state -5 ends the box,
        // which is redrawn every 30 ms until then.
        MainCanvas.instance.clearKeyResult();

        while(true) {
            drawTextBox(text, y, true);
            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
            switch(MainCanvas.instance.getKeyStates()) {
                case -5:
                    return;
            }
        }
    }

    public static void showScrollList(Vector lines, int y, int height, boolean centered, int color) {
        int top = 0;
        int lineHeight = GameUtils.getFontHeight();
        // visibleLines counts the whole lines that fit inside 4 pixels of top and bottom padding;
        // height 100 with 16-pixel lines gives (100 − 8) / 16 = 5.
        int visibleLines = (height - (4 << 1)) / lineHeight;
        MainCanvas.instance.clearKeyResult();

        while(true) {
            drawFrame(menuBox, 0, y, MainCanvas.canvasWidth, height);
            graphics.setColor(color);

            String text;
            for(int i = 0; i < visibleLines; ++i) {
                if (top + i < lines.size()) {
                    text = (String)lines.elementAt(top + i);
                    if (centered) {
                        graphics.drawString(text, (MainCanvas.canvasWidth - GameUtils.stringWidth(text)) / 2, y + 4 + lineHeight * i, 0);
                    } else {
                        graphics.drawString(text, 4, y + 4 + lineHeight * i, 0);
                    }
                }
            }

            // An arrow shows at the top while lines lie above the window and at the bottom while
            // lines lie below it.
            if (top > 0) {
                drawArrow(0, MainCanvas.canvasWidth - 10, y);
            }

            if (top + visibleLines < lines.size()) {
                drawArrow(1, MainCanvas.canvasWidth - 10, y + height - 10);
            }

            drawSoftKey(0);
            drawSoftKey(1);
            // Key states -7, -6 and -5 all close the list.
            switch(MainCanvas.instance.getKeyStates()) {
                case -7:
                case -6:
                    return;
                case -5:
                    return;
                case -2:
                    // top advances only while the window stays inside the list, so a list no
                    // longer than the window never scrolls.
                    ++top;
                    if (top + visibleLines > lines.size()) {
                        --top;
                    }
                    break;
                case -1:
                    --top;
                    if (top < 0) {
                        top = 0;
                    }
            }

            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
        }
    }

    public static void showImage(Image image, int x, int y) {
        MainCanvas.instance.clearKeyResult();

        while(true) {
            // The image is redrawn each pass; key state -6 or -5 clears the key result again
            // before returning.
            graphics.drawImage(image, x, y, 0);
            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
            switch(MainCanvas.instance.getKeyStates()) {
                case -6:
                case -5:
                    MainCanvas.instance.clearKeyResult();
                    return;
            }
        }
    }

    public static boolean confirm(String text) {
        // The dialog starts on the ok choice; key state -4 picks cancel, -3 picks ok, and -6 or -5
        // returns the current choice.
        boolean okSelected = true;
        // The four-frame ok/cancel sprite is loaded again on every call; its buttons sit 50 pixels
        // below the text box.
        Sprite okCancel = GameUtils.loadSprite("/images/title/ok_cancel.png", 4, 1);
        MainCanvas.instance.clearKeyResult();

        while(true) {
            drawTextBox(text, MainCanvas.canvasHeight / 2, true);
            drawOkCancel(okCancel, MainCanvas.canvasHeight / 2 + 50, okSelected);
            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
            switch(MainCanvas.instance.getKeyStates()) {
                case -6:
                case -5:
                    return okSelected;
                case -4:
                    okSelected = false;
                    break;
                case -3:
                    okSelected = true;
            }
        }
    }

    // Returns true when the left option is chosen.
    public static boolean chooseBetween(String left, String right) {
        MainCanvas.instance.clearKeyResult();
        // The dialog starts with the right option selected; -3 selects left, -4 selects right.
        boolean leftSelected = false;

        while(true) {
            int boxY = MainCanvas.canvasHeight / 2 + 50;
            // Each box is two character widths plus 7 pixels of padding on each side, sized for
            // two-character labels; with 12-pixel characters it is 38 wide. The boxes sit 10
            // pixels either side of the centre.
            int boxWidth = (GameUtils.getCharWidth() << 1) + (7 << 1);
            int boxHeight = GameUtils.getFontHeight() + (4 << 1);
            int centerX = MainCanvas.canvasWidth / 2;
            drawFrame(menuBox, centerX - boxWidth - 10, boxY, boxWidth, boxHeight);
            drawFrame(menuBox, centerX + 10, boxY, boxWidth, boxHeight);
            graphics.setColor(68, 52, 50);
            graphics.drawString(left, centerX - boxWidth - 10 + 7, boxY + 4, 0);
            graphics.drawString(right, centerX + 10 + 7, boxY + 4, 0);
            // The selected label is drawn a second time in red over its dark copy.
            graphics.setColor(255, 0, 0);
            if (leftSelected) {
                graphics.drawString(left, centerX - boxWidth - 10 + 7, boxY + 4, 0);
            } else {
                graphics.drawString(right, centerX + 10 + 7, boxY + 4, 0);
            }

            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
            switch(MainCanvas.instance.getKeyStates()) {
                case -6:
                case -5:
                    return leftSelected;
                case -4:
                    leftSelected = false;
                    break;
                case -3:
                    leftSelected = true;
            }
        }
    }

    public static void drawOkCancel(Sprite sprite, int y, boolean okSelected) {
        int centerX = MainCanvas.canvasWidth / 2;
        // Frames 0 and 2 are the idle left and right buttons, placed 1 pixel either side of the
        // centre; frame 1 or 3 is then painted over the selected side.
        sprite.setFrame(0);
        sprite.setPosition(centerX - 1 - sprite.getWidth(), y);
        sprite.paint(graphics);
        sprite.setFrame(2);
        sprite.setPosition(centerX + 1, y);
        sprite.paint(graphics);
        if (okSelected) {
            sprite.setFrame(1);
            sprite.setPosition(centerX - 1 - sprite.getWidth(), y);
            sprite.paint(graphics);
        } else {
            sprite.setFrame(3);
            sprite.setPosition(centerX + 1, y);
            sprite.paint(graphics);
        }

    }

    public static void drawOrangeBar(int length, int x, int y) {
        // Segments advance one pixel each, so length is in pixels: frame 0 caps the left end,
        // frame 2 the right, and frame 1 fills between, all offset by (7, 15). A length of 1
        // paints only frame 0.
        for(int i = 0; i < length; ++i) {
            if (i == 0) {
                orangeBarSprite.setFrame(0);
            } else if (i == length - 1) {
                orangeBarSprite.setFrame(2);
            } else {
                orangeBarSprite.setFrame(1);
            }

            orangeBarSprite.setPosition(x + 7 + i, y + 15);
            orangeBarSprite.paint(graphics);
        }

    }

    // Darkens the screen step by step by raising the alpha of a black overlay.
    public static void fadeOut(int steps) {
        int argb = 0;

        for(int step = 0; step < steps; ++step) {
            fillOverlay(graphics, overlayRow, argb);
            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
            // Addition binds tighter than the shift, so the alpha rises by 255 / steps. The
            // arithmetic shift sign-extends alphas above 127, but only the low 8 bits survive the
            // << 24; with 5 steps the painted alphas are 0, 51, 102, 153 and 204.
            argb = (argb >> 24) + 255 / steps << 24;
        }

    }

    // Redraws the game screen under a black overlay whose alpha falls step by step.
    public static void fadeIn(int steps) {
        // The overlay starts as opaque black, and the scene is re-rendered under it each step;
        // with 5 steps the painted alphas are 255, 204, 153, 102 and 51.
        int argb = -16777216;

        for(int step = 0; step < steps; ++step) {
            GameScreen.current.renderFrame();
            fillOverlay(graphics, overlayRow, argb);
            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
            argb = (argb >> 24) - 255 / steps << 24;
        }

    }

    public static void fillOverlay(Graphics g, int[] row, int argb) {
        int i;
        // The row is refilled only when its first pixel differs, so repeated calls with the same
        // colour skip that loop.
        if (row[0] != argb) {
            for(i = row.length - 1; i >= 0; --i) {
                row[i] = argb;
            }
        }

        // The row is drawn once per line of the clip height with processAlpha on, so the colour
        // blends over what is already there.
        for(i = 0; i < g.getClipHeight(); ++i) {
            g.drawRGB(row, 0, row.length, 0, i, g.getClipWidth(), 1, true);
        }

    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        // The fill runs from the origin across the clip width and height.
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
    }

    // Digits rise one after another and then drop back down to the baseline.
    public static void animateNumber(Sprite sprite, int value, int x, int y) {
        // Digits are stored right-aligned, units in slot 3, and the k-th digit from the right
        // starts k × h / 2 above y. For 305 with h = 20, slots 1 to 3 hold 3, 0 and 5 at y − 30, y
        // − 20 and y − 10.
        byte digitCount = 0;
        if (value == 0) {
            ++digitCount;
            digitValues[3] = 0;
            digitY[3] = y - (1 * sprite.getHeight() >> 1);
        }

        while(value > 0) {
            ++digitCount;
            digitValues[4 - digitCount] = (byte)(value % 10);
            digitY[4 - digitCount] = y - (digitCount * sprite.getHeight() >> 1);
            value /= 10;
        }

        // rising is the first slot still climbing and settled the first slot not yet landed; the
        // loop ends once all four count as settled, with no sleep, so the pace is set by
        // renderFrame and the flush.
        int rising = 4 - digitCount;
        int settled = 4 - digitCount;

        while(settled != 4) {
            GameScreen.current.renderFrame();

            int i;
            for(i = 3; i >= 4 - digitCount; --i) {
                // Digits sit one sprite width minus 3 apart and are shifted left by an amount that
                // depends on the digit count.
                int digitX = x + i * (sprite.getWidth() - 3);
                switch(digitCount) {
                    case 1:
                        digitX -= sprite.getWidth() - 3 << 1;
                        break;
                    case 2:
                        digitX -= (sprite.getWidth() - 3 << 1) - 10;
                        break;
                    case 3:
                        digitX -= sprite.getWidth() - 3;
                        break;
                    case 4:
                        digitX -= sprite.getWidth() - 3;
                }

                drawNumber(sprite, digitValues[i], digitX, digitY[i]);
            }

            // Each slot from rising climbs 2 pixels per frame until it reaches y − 2h, then rising
            // moves past it; higher digits start higher, so they reach the top first.
            for(i = rising; i < digitY.length; ++i) {
                if (digitY[i] <= y - (4 * sprite.getHeight() >> 1)) {
                    rising = i + 1;
                } else {
                    digitY[i] -= 2;
                }
            }

            // Only slots that have stopped climbing drop, 2 pixels per frame, and settled advances
            // as each one reaches y.
            for(i = settled; i < digitY.length; ++i) {
                if (i < rising) {
                    if (digitY[i] >= y) {
                        settled = i + 1;
                    } else {
                        digitY[i] += 2;
                    }
                }
            }

            MainCanvas.instance.flushGraphics();
        }

    }

    // Draws the digits from right to left; an 11-frame sprite shows three frame-10 marks above 999.
    public static void drawNumber(Sprite sprite, int value, int x, int y) {
        // Drawing starts at x with the units digit and moves one sprite width left per digit, so x
        // is the position of the right-most digit; a value of 0 paints a single frame 0.
        sprite.setPosition(x, y);
        if (sprite.getFrameSequenceLength() == 11 && value > 999) {
            for(int i = 0; i < 3; ++i) {
                sprite.setFrame(10);
                sprite.paint(graphics);
                sprite.move(-sprite.getWidth(), 0);
            }

        } else {
            if (value == 0) {
                sprite.setFrame(0);
                sprite.paint(graphics);
            }

            while(value > 0) {
                int digit = value % 10;
                sprite.setFrame(digit);
                sprite.paint(graphics);
                sprite.move(-sprite.getWidth(), 0);
                value /= 10;
            }

        }
    }

    /**
     * Draws digits right to left like drawNumber, but without the frame-10 case for large values.
     */
    public static void drawNumberPlain(Sprite sprite, int value, int x, int y) {
        sprite.setPosition(x, y);
        if (value == 0) {
            sprite.setFrame(0);
            sprite.paint(graphics);
        }

        for(; value > 0; value /= 10) {
            int digit = value % 10;
            sprite.setFrame(digit);
            sprite.paint(graphics);
            sprite.move(-sprite.getWidth(), 0);
        }

    }

    // Shows the three frames of the sprite side by side, each rising and then dropping into place.
    public static void animateLetters(Sprite sprite, int x, int y) {
        // Frame i goes at x + i × width; frame 0 starts a full sprite height above y, frame 1 half
        // a height above and frame 2 at y, so they rise and land in that order.
        digitY[0] = y - 2 * sprite.getHeight() / 2;
        digitY[1] = y - 1 * sprite.getHeight() / 2;
        digitY[2] = y - 0 * sprite.getHeight() / 2;
        byte rising = 0;
        byte settled = 0;

        // This reuses digitY slots 0 to 2 and the same climb-to-y − 2h and drop-to-y steps as
        // animateNumber, ending once all three have landed.
        while(settled != 3) {
            GameScreen.current.renderFrame();

            int i;
            for(i = 2; i >= 0; --i) {
                sprite.setFrame(i);
                sprite.setPosition(x + i * sprite.getWidth(), digitY[i]);
                sprite.paint(graphics);
            }

            for(i = rising; i < 3; ++i) {
                if (digitY[i] <= y - (4 * sprite.getHeight() >> 1)) {
                    rising = (byte)(i + 1);
                } else {
                    digitY[i] -= 2;
                }
            }

            for(i = settled; i < 3; ++i) {
                if (i < rising) {
                    if (digitY[i] >= y) {
                        settled = (byte)(i + 1);
                    } else {
                        digitY[i] += 2;
                    }
                }
            }

            MainCanvas.instance.flushGraphics();
        }

    }

    // Scrolls the lines upwards until they leave the screen or a key is pressed.
    public static void showCredits(Vector lines) {
        int count = lines.size();
        int charWidth = GameUtils.getCharWidth();
        int lineHeight = GameUtils.getFontHeight();
        // The text starts just below the screen and rises 1 pixel per 33 ms frame until scrollY
        // passes −count × font height. A 240-pixel screen with 10 lines of 16 pixels runs 400
        // frames.
        int endY = -GameUtils.getFontHeight() * count;
        int scrollY = MainCanvas.canvasHeight;
        MainCanvas.instance.clearKeyResult();

        while(scrollY > endY) {
            fillScreen(0);
            // The text goes through MainCanvas.instance.g with the canvas offsets added, while the
            // clear uses the shared target.
            MainCanvas.instance.g.setColor(255, 255, 255);

            for(int i = 0; i < count; ++i) {
                String text = (String)lines.elementAt(i);
                MainCanvas.instance.g.drawString(text, MainCanvas.canvasOffsetLeft + charWidth, MainCanvas.canvasOffsetTop + lineHeight * i + scrollY, 0);
            }

            // Black bands one line tall at the top and bottom cover the text as it enters and
            // leaves.
            MainCanvas.instance.g.setColor(0, 0, 0);
            MainCanvas.instance.g.fillRect(0, 0, MainCanvas.canvasWidth, lineHeight);
            MainCanvas.instance.g.fillRect(0, MainCanvas.canvasHeight - lineHeight, MainCanvas.canvasWidth, lineHeight);
            --scrollY;
            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(33);
            // Any nonzero key state stops the scroll early; either way the method then pauses for
            // a second.
            if (MainCanvas.instance.getKeyStates() != 0) {
                break;
            }
        }

        GameUtils.sleepMillis(1000);
    }

    public static void waitForAnyKey(String text) {
        MainCanvas.instance.clearKeyResult();

        // The box is drawn at least once; any nonzero key state then ends the wait.
        do {
            drawTextBox(text, GameUtils.centerY(GameUtils.getFontHeight() << 1), true);
            MainCanvas.instance.flushGraphics();
            GameUtils.sleepMillis(30);
        } while(MainCanvas.instance.getKeyStates() == 0);

    }
}
