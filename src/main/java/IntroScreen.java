/*
 * Plays the startup sequence in two phases: a logo screen whose tick counter stops at a prompt
 * with two soft-key labels, then a frame-by-frame animation driven by the script table, where each
 * drawIntro call draws one row over a centered background. Images are loaded by index from
 * imagePaths, so loadImages must run before any drawing, and script rows refer to those same
 * indices. The static frame counter carries the animation's position, and after the last row the
 * sequence ends by setting GamePlay.quitFlag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen {
    /**
     * Index of the script row drawn on the next call once the logo phase is over; it is static and
     * the constructor does not reset it, so it carries over between instances.
     */
    public static int frame = 0;
    public Image[] images;
    /**
     * Order matters: drawScript draws slot 6 as the background and slots 8 and 9 for type-5
     * entries, script types 2 to 5 index this array directly, and drawIntro uses slots 7 and 2.
     */
    public static final String[] imagePaths = new String[]{
        "/logo0.png",
        "/logo1.png",
        "/logo2.png",
        "/logo3.png",
        "/logo4.png",
        "/logo5.png",
        "/lbg.png",
        "/gameLogo.png",
        "/logo51.png",
        "/logo52.png"
    };
    /**
     * drawIntro raises it by one per call and holds it at 24, where the prompt is shown; the
     * script phase runs only once it is 25 or more.
     */
    public int introTicks;
    /**
     * Horizontal positions of the three animation columns, measured from the background's left
     * edge.
     */
    public int[] columnX = new int[]{35, 88, 140};
    /**
     * Vertical offsets for ordinary script entries, added to top + 100 in drawScript.
     */
    public int[] yOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
    public int[] xOffsets = new int[]{16, 12, 2, -8, -12};
    /**
     * For type-5 entries these values are compared, not added: drawScript picks an image by which
     * of 18, 15 or -2 the entry holds, and draws nothing for 0.
     */
    public int[] smallOffsets = new int[]{18, 15, -2, 0};
    public int titleY = 72;
    public static int rowSpacing = 40;
    /**
     * One row per animation step: for column c, element 2c is the image type (-1 leaves the column
     * empty) and element 2c+1 its vertical value; drawScript reads only these six elements.
     */
    public int[][] script;
    private final int mode;

    public IntroScreen() {
        this.mode = 0;

        this.images = new Image[10];
        // Built here rather than at the field because rows take values from the instance offset
        // arrays; the ints are copied, so later changes to those arrays do not alter the rows.
        this.script = new int[][]{
                {2, this.yOffsets[6], 0, this.yOffsets[6], 1, this.yOffsets[6], 500},
                {2, this.yOffsets[2], 0, this.yOffsets[2], 1, this.yOffsets[2], rowSpacing},
                {2, this.yOffsets[1], 0, this.yOffsets[1], 1, this.yOffsets[1], rowSpacing},
                {2, this.yOffsets[0], 0, this.yOffsets[0], 1, this.yOffsets[0], rowSpacing, 2},
                {-1, this.smallOffsets[0], -1, this.smallOffsets[0], -1, this.smallOffsets[0], rowSpacing},
                {-1, this.smallOffsets[0], 5, this.smallOffsets[0], -1, this.smallOffsets[0], rowSpacing},
                {-1, this.smallOffsets[0], 5, this.smallOffsets[1], -1, this.smallOffsets[0], rowSpacing},
                {-1, this.smallOffsets[0], 5, this.smallOffsets[2], -1, this.smallOffsets[0], rowSpacing},
                {-1, this.smallOffsets[0], 5, this.smallOffsets[3], -1, this.smallOffsets[0], rowSpacing},
                {-1, this.smallOffsets[0], 5, this.smallOffsets[0], -1, this.smallOffsets[0], rowSpacing},
                {-1, this.smallOffsets[0], 5, this.smallOffsets[1], 5, this.smallOffsets[0], rowSpacing, 1},
                {-1, this.smallOffsets[0], 5, this.smallOffsets[2], 5, this.smallOffsets[1], rowSpacing},
                {5, this.smallOffsets[0], 5, this.smallOffsets[3], 5, this.smallOffsets[2], rowSpacing},
                {5, this.smallOffsets[1], 5, this.smallOffsets[0], 5, this.smallOffsets[3], rowSpacing},
                {5, this.smallOffsets[2], 5, this.smallOffsets[1], 5, this.smallOffsets[0], rowSpacing},
                {5, this.smallOffsets[3], 5, this.smallOffsets[2], 5, this.smallOffsets[1], rowSpacing},
                {5, this.smallOffsets[0], 5, this.smallOffsets[3], 5, this.smallOffsets[2], rowSpacing},
                {5, this.smallOffsets[1], 5, this.smallOffsets[0], 5, this.smallOffsets[3], rowSpacing},
                {5, this.smallOffsets[2], 2, this.yOffsets[0], 5, this.smallOffsets[0], rowSpacing},
                {5, this.smallOffsets[3], 2, this.yOffsets[1], 5, this.smallOffsets[1], rowSpacing},
                {5, this.smallOffsets[0], 2, this.yOffsets[2], 5, this.smallOffsets[2], rowSpacing},
                {5, this.smallOffsets[1], 2, this.yOffsets[3], 5, this.smallOffsets[3], rowSpacing},
                {5, this.smallOffsets[2], 2, this.yOffsets[4], 5, this.smallOffsets[0], rowSpacing},
                {5, this.smallOffsets[3], 2, this.yOffsets[5], 5, this.smallOffsets[1], rowSpacing},
                {3, this.yOffsets[0], 2, this.yOffsets[6], 5, this.smallOffsets[2], rowSpacing},
                {3, this.yOffsets[1], 2, this.yOffsets[6], 5, this.smallOffsets[3], rowSpacing},
                {3, this.yOffsets[2], 2, this.yOffsets[6], 5, this.smallOffsets[0], rowSpacing},
                {3, this.yOffsets[3], 2, this.yOffsets[6], 5, this.smallOffsets[1], rowSpacing},
                {3, this.yOffsets[4], 2, this.yOffsets[6], 5, this.smallOffsets[2], rowSpacing},
                {3, this.yOffsets[5], 2, this.yOffsets[6], 5, this.smallOffsets[3], rowSpacing},
                {4, this.yOffsets[0], 2, this.yOffsets[6], 3, this.yOffsets[6], rowSpacing},
                {4, this.yOffsets[1], 2, this.yOffsets[6], 3, this.yOffsets[6], rowSpacing},
                {4, this.yOffsets[2], 2, this.yOffsets[6], 3, this.yOffsets[6], rowSpacing},
                {4, this.yOffsets[6], 2, this.yOffsets[6], 3, this.yOffsets[6], 1000},
                {4, this.yOffsets[6], 2, this.yOffsets[6], 3, this.yOffsets[6], 1000},
                {4, this.yOffsets[6], 2, this.yOffsets[6], 3, this.yOffsets[6], 1000}
        };
        introTicks = 0;
    }


    public void loadImages() {
        // The loop sits inside the try, so the first image that fails aborts it and leaves that
        // slot and all later ones null; only null slots are loaded, so calling again retries them.
        try {
            for (int i = 0; i < this.images.length; ++i) {
                if (this.images[i] == null) {
                    this.images[i] = Image.createImage(imagePaths[i]);
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void drawIntro(final Graphics g) {
        if (this.introTicks < 25) {
            // Anchor 33 is HCENTER|BOTTOM, so the game logo sits just above the screen center, and
            // image 2 (anchor 17, HCENTER|TOP) starts 20 pixels below it.
            g.drawImage(this.images[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
            g.drawImage(this.images[2], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 20, 17);

            int height = GameCanvas.screenHeight;
            int width = GameCanvas.screenWidth;

            // Once the counter reaches 24 it no longer changes here, so every later call redraws
            // the prompt text, a four-line divider and both soft-key labels.
            if (this.introTicks == 24) {
                g.setFont(GameCanvas.smallFont);
                g.setColor(16777215);
                // Places the prompt two font heights plus 15 pixels above the bottom; with height
                // 320 and font height 12 it is at 281, and the divider starts at 281 + 17 = 298.
                int placeY = height - 2 * GameCanvas.smallFont.getHeight() - 15;
                // Subtraction binds tighter than the shift, so x is (width - textWidth) / 2,
                // centering the string; anchor 20 is TOP|LEFT.
                g.drawString("是否开启音乐", width - GameCanvas.smallFont.stringWidth("是否开启音乐") >> 1, placeY, 20);

                int lineY = placeY + (GameCanvas.smallFont.getHeight() + 5);

                // Four one-pixel lines in different colors form a band from lineY to lineY + 3.
                g.setColor(12176845);
                g.drawLine(0, lineY, width, lineY);

                g.setColor(362688);
                g.drawLine(0, lineY + 1, width, lineY + 1);

                g.setColor(1130591);
                g.drawLine(0, lineY + 2, width, lineY + 2);

                g.setColor(729651);
                g.drawLine(0, lineY + 3, width, lineY + 3);

                drawButtons(g, "是", "否");
            }
            else {
                ++this.introTicks;
            }
        }
        else if (IntroScreen.frame >= this.script.length) {
            // After the last row nothing is drawn; the intro ends through the shared quit flag.
            GamePlay.quitFlag = true;
        }
        else {
            this.drawScript(g);
            // Advancing after drawing means each call shows exactly one row, so the playback speed
            // follows how often the caller draws.
            ++IntroScreen.frame;
        }
    }

    /**
     * Draws a square button of side fontHeight + 6 in each bottom corner, built from three layers
     * each inset by one pixel; a null label leaves that corner empty.
     */
    private static void drawButtons(Graphics g, String leftLabel, String rightLabel) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight,
                fh = GameCanvas.smallFont.getHeight();
        // Resets the clip to the full screen so a clip left by earlier drawing cannot cut off the
        // buttons.
        g.setClip(0, 0, w, h);
        g.setColor(16777215);
        g.setFont(GameCanvas.smallFont);

        if (leftLabel != null) {
            // Outer border
            g.setColor(12176844);
            g.fillRoundRect(0, h - fh - 6, fh + 6, fh + 6, 2, 2);
            // Inner border
            g.setColor(942992);
            g.fillRoundRect(1, h - fh - 5, fh + 4, fh + 4, 1, 1);
            // Fill
            g.setColor(1192779);
            g.fillRect(2, h - fh - 4, fh + 2, fh + 2);
            // Text
            g.setColor(16777215);
            g.drawString(leftLabel, 3, h - fh - 3, 20);
        }

        if (rightLabel != null) {
            // Outer border
            g.setColor(12176844);
            g.fillRoundRect(w - fh - 6, h - fh - 6, fh + 6, fh + 6, 2, 2);
            // Inner border
            g.setColor(942992);
            g.fillRoundRect(w - fh - 5, h - fh - 5, fh + 4, fh + 4, 1, 1);
            // Fill
            g.setColor(1192779);
            g.fillRect(w - fh - 4, h - fh - 4, fh + 2, fh + 2);
            // Text
            g.setColor(16777215);
            g.drawString(rightLabel, w - fh - 3, h - fh - 3, 20);
        }
    }

    public void drawScript(final Graphics g) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;

        // Centers the background; as in drawIntro, the shift applies to the whole difference,
        // giving (width - imageWidth) / 2.
        int left = width - this.images[6].getWidth() >> 1;
        int top = height - this.images[6].getHeight() >> 1;

        // Clears the whole screen to black first, so nothing from the previous frame stays outside
        // the background.
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        g.drawImage(this.images[6], left, top, 20);

        for (int column = 0; column < 3; ++column) {
            if (this.script[IntroScreen.frame][column * 2] != -1) {
                int x = this.columnX[column];

                // Types 3 and 4 ignore their column and are pinned to the first and last column
                // positions; row {3,16,2,2,5,-2} draws image 3 at x 35, image 2 at x 88 and, via
                // type 5, image 9 near x 140.
                if (this.script[IntroScreen.frame][column * 2] == 3) {
                    x = this.columnX[0];
                }
                else if (this.script[IntroScreen.frame][column * 2] == 4) {
                    x = this.columnX[2];
                }

                // Type 5 uses the vertical value only as a selector: 18 draws image 8 at top + 73,
                // 15 draws image 5 centered at top + 100, -2 draws image 9 at top + 72, and any
                // other value, such as 0, draws nothing.
                if (this.script[IntroScreen.frame][column * 2] == 5) {
                    // Moves the middle and right columns one pixel left for images 8 and 9.
                    int[] nudgeX = new int[]{0, -1, -1};

                    if (this.script[IntroScreen.frame][column * 2 + 1] == this.smallOffsets[0]) {
                        g.drawImage(this.images[8], left + x + nudgeX[column], top + 73, 17);
                    }
                    else if (this.script[IntroScreen.frame][column * 2 + 1] == this.smallOffsets[1]) {
                        g.drawImage(this.images[this.script[IntroScreen.frame][column * 2]], left + x, top + 100, 3);
                    }
                    else if (this.script[IntroScreen.frame][column * 2 + 1] == this.smallOffsets[2]) {
                        g.drawImage(this.images[9], left + x + nudgeX[column], top + 72, 17);
                    }
                }
                else {
                    // Other types draw images[type] centered (anchor 3 is HCENTER|VCENTER) at top
                    // + 100 + offset; the first row, type 2 with offset 2, puts image 2 at top +
                    // 102 in all three columns.
                    g.drawImage(this.images[this.script[IntroScreen.frame][column * 2]], left + x, top + this.script[IntroScreen.frame][column * 2 + 1] + 100, 3);
                }
            }
        }
    }
}
