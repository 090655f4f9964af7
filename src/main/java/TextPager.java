/*
 * Lays out and draws text in a small proportional font. wrapLines splits a string into lines
 * stored as {start, end, pixel width} and keeps the two most recent results keyed by the text;
 * drawWrapped hands these to drawLines, which positions the block by anchor and draws each line
 * through drawLineColor. drawText draws one string after swapping '.' and '$'. Both paths apply
 * the optional clip rectangle and then restore the screen clip through GamePlay.clipScreen;
 * shadowEnabled and the cache cursor are static, so all instances share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager
{
    public Font font;
    /**
     * Font height minus 3 in the sized constructor; the no-argument constructor leaves this and
     * the other layout fields at 0.
     */
    public int lineHeight;
    public int wrapWidth;
    public int lineSpacing;
    public int padding;
    public boolean clipEnabled;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public static int cacheSize = 20;
    public String[] cachedTexts;
    public short[][][] cachedLines;
    /**
     * Static, so all pagers share one round-robin cursor.
     */
    public static int cacheCursor;
    public static short[] lineIndexCache;
    public static boolean[] cacheInUse;
    public StringBuffer buffer;
    /**
     * Static: enabling it on one pager turns on two-tone drawing for every pager.
     */
    public static boolean shadowEnabled;

    public TextPager() {
        this.cachedTexts = new String[2];
        this.cachedLines = new short[2][][];
        this.buffer = new StringBuffer();
        // 64, 0 and 8 are the MIDP proportional face, plain style and small size.
        this.font = Font.getFont(64, 0, 8);
    }

    public TextPager(final int reserved, final int wrapWidth, final int lineSpacing, final int padding) {
        this.cachedTexts = new String[2];
        this.cachedLines = new short[2][][];
        this.buffer = new StringBuffer();
        this.font = Font.getFont(64, 0, 8);
        this.lineHeight = this.font.getHeight();
        this.lineHeight -= 3;
        this.wrapWidth = wrapWidth;
        this.lineSpacing = lineSpacing;
        this.padding = padding;
    }

    public void enableShadow() {
        TextPager.shadowEnabled = true;
    }

    public void disableShadow() {
        TextPager.shadowEnabled = false;
    }

    public void setClipRegion(final boolean clipEnabled, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.clipEnabled = clipEnabled;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public void clearCache() {
        // Only the keys are dropped; the old line arrays remain but can no longer be matched.
        this.cachedTexts = null;
        this.cachedTexts = new String[2];
    }

    /**
     * Matches on the text alone, so a cached wrapping comes back even when a later call passes a
     * different width.
     */
    public int findCacheSlot(final String text) {
        for (int i = 0; i < 2; ++i) {
            if (this.cachedTexts[i] != null && this.cachedTexts[i].equals(text)) {
                return i;
            }
        }
        return -1;
    }

    public int nextCacheSlot() {
        // Alternates between slots 0 and 1 across all instances.
        return TextPager.cacheCursor++ % 2;
    }

    public short[][] wrapLines(final String s, final int maxWidth) {
        final int slot = this.findCacheSlot(s);
        if (slot != -1) {
            return this.cachedLines[slot];
        }
        final int nextCacheSlot = this.nextCacheSlot();
        this.cachedTexts[nextCacheSlot] = s;
        final Vector<short[]> v = new Vector<short[]>();
        int pos = 0;
        final int length = s.length();
        // Each pass builds one line from start: if the text up to the next newline or the end is
        // narrower than maxWidth, it becomes the line; otherwise the line is cut character by
        // character, not at word boundaries.
        while (pos < length) {
            // With maxWidth 0 or less nothing fits, so every line holds a single character.
            int limit = maxWidth;
            int segments = 0;
            int start = pos;
            int end = length;
            while (pos < length) {
                int lineBreak = length;
                for (int i = pos; i < length; ++i) {
                    if (s.charAt(i) == '\n') {
                        lineBreak = i;
                        break;
                    }
                }
                // The width must be strictly below the limit; the fitting case always leaves the
                // inner loop, either at the end of the text or at a newline.
                if (this.measureWidth(s.substring(start, lineBreak)) < limit) {
                    end = lineBreak;
                    pos = lineBreak;
                    ++segments;
                    if (end >= length || s.charAt(end) != '\n') {
                        while (pos < length && s.charAt(pos) != '\n') {
                            ++pos;
                        }
                        continue;
                    }
                    break;
                }
                else {
                    if (segments == 0) {
                        // Line too wide: cut it at the last character that still fits
                        int j;
                        // Grows one character at a time until the next one would reach the limit;
                        // if even the first character is too wide, the line takes that one alone.
                        for (j = start; this.measureWidth(s.substring(start, j + 1)) < limit; ++j) {}
                        if (j == start) {
                            ++j;
                        }
                        // Example: maxWidth 50 and 12-pixel characters on 'abcdefg' stop at j = 4
                        // because 60 is not below 50, giving a line from 0 to 4 of width 48; the
                        // next pass fits 'efg' at width 36.
                        end = j;
                        pos = j;
                        ++segments;
                        break;
                    }
                    break;
                }
            }
            // Each entry: start index, end index, pixel width
            final short[] line = new short[3];
            // Indices are stored as shorts, so positions are exact only below 32768.
            line[0] = (short)start;
            line[1] = (short)end;
            line[2] = (short)this.measureWidth(s.substring(start, end));
            v.addElement(line);
            if (pos < length && s.charAt(pos) == '\n') {
                ++pos;
            }
        }
        // An empty string gives zero lines.
        this.cachedLines[nextCacheSlot] = new short[v.size()][];
        for (int k = 0; k < v.size(); ++k) {
            this.cachedLines[nextCacheSlot][k] = v.elementAt(k);
        }
        return this.cachedLines[nextCacheSlot];
    }

    public int measureWidth(final String text) {
        return this.font.stringWidth(text);
    }

    public int measureWidthOrZero(final String text) {
        if (text == null) {
            return 0;
        }
        return this.font.stringWidth(text);
    }

    public int drawText(final Graphics g, String s, int x, int y, final int anchor) {
        // Anchor bits follow MIDP Graphics: 0x10 (TOP) moves y down a full line height; 0x2
        // (VCENTER) moves it down half a line unless 0x20 (BOTTOM) is also set; BOTTOM alone
        // leaves y unchanged.
        if ((anchor & 0x10) != 0x0) {
            y += this.getLineHeight();
        }
        else if ((anchor & 0x20) == 0x0 && (anchor & 0x2) != 0x0) {
            y += this.getLineHeight() / 2;
        }
        int textWidth;
        // 0x8 (RIGHT) and 0x1 (HCENTER) shift x left by all or half of the width, which is
        // returned; left-anchored calls return 0.
        if ((anchor & 0x8) != 0x0) {
            textWidth = this.measureWidthOrZero(s);
            x -= textWidth;
        }
        else if ((anchor & 0x1) != 0x0) {
            textWidth = this.measureWidthOrZero(s);
            x -= textWidth / 2;
        }
        else {
            textWidth = 0;
        }
        // Order matters: dots become ideographic full stops first, then '$' becomes '.', so a '$'
        // ends up as a plain dot; the width above was measured before this swap.
        s = s.replace('.', '\u3002');
        s = s.replace('$', '.');
        g.setFont(this.font);
        // Example: TOP anchor, y 100 and line height 12 give y 112, then drawY = 112 - 6 - 10 =
        // 96, drawn TOP|LEFT.
        int drawY = y - this.getLineHeight() / 2;
        drawY -= 10;
        if (this.clipEnabled) {
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        }
        else {
            GamePlay.clipScreen(g);
        }
        // Two-tone mode: the full string in the first color, then only its top half (clip height
        // lineHeight / 2) redrawn in the second; this setClip replaces the region clip.
        if (TextPager.shadowEnabled) {
            g.setColor(14984797);
            g.drawString(s, x, drawY, 20);
            g.setClip(x, drawY, this.measureWidth(s), this.getLineHeight() / 2);
            g.setColor(14999901);
            g.drawString(s, x, drawY, 20);
        }
        else {
            // Without shadow, the string uses whatever color g already holds.
            g.drawString(s, x, drawY, 20);
        }
        // Restores the screen clip so later drawing is not confined to the text or region clip.
        GamePlay.clipScreen(g);
        return textWidth;
    }

    public int getBlockHeight(final String s, final int maxWidth) {
        // Goes through the wrap cache, so it also fills a cache slot; every line, the last
        // included, counts line height plus spacing.
        return this.wrapLines(s, maxWidth).length * (this.getLineHeight() + this.getLineSpacing());
    }

    public short[][] drawWrapped(final Graphics graphics, final String s, final int x, final int y, final int width, final int height, final int anchor) {
        final short[][] lines = this.wrapLines(s, width);
        this.drawLines(graphics, s, lines, x, y, width, height, anchor);
        return lines;
    }

    public short[][] drawLines(final Graphics g, final String s, final short[][] array, int x, int y, final int width, final int height, final int anchor) {
        // y is reduced by one line height here and the anchor branches add it back: a top anchor
        // ends at y, a bottom anchor at y - lineHeight - blockHeight.
        y -= this.getLineHeight();
        int visibleLines = height / (this.getLineHeight() + this.getLineSpacing());
        if (visibleLines < 1) {
            visibleLines = 1;
        }
        if (array.length < visibleLines) {
            visibleLines = array.length;
        }
        // A single line counts without spacing; continuing the example, 3 lines give 48, so a
        // VCENTER block starts at y + ((50 - 48) >> 1) = y + 1.
        final int blockHeight = (visibleLines == 1) ? (visibleLines * this.getLineHeight()) : (visibleLines * (this.getLineSpacing() + this.getLineHeight()));
        if ((anchor & 0x20) != 0x0) {
            y -= blockHeight;
        }
        else if ((anchor & 0x2) != 0x0) {
            y += this.getLineHeight() + (height - blockHeight >> 1);
        }
        else {
            y += this.getLineHeight();
        }
        // x becomes the right edge or center of the box; drawLineColor then subtracts each line's
        // own width or half of it.
        if ((anchor & 0x8) != 0x0) {
            x += width;
        }
        else if ((anchor & 0x1) != 0x0) {
            x += width / 2;
        }
        for (int i = 0; i < visibleLines; ++i) {
            // Zero-width lines, such as the blank line between two newlines, are not drawn but
            // still advance y.
            if (array[i][2] != 0) {
                this.drawLine(g, s, x, y, anchor, array[i]);
            }
            y += this.getLineSpacing() + this.getLineHeight();
        }
        return array;
    }

    private void drawLine(final Graphics graphics, final String s, final int x, final int y, final int anchor, final short[] array) {
        this.drawLineColor(graphics, s, x, y, anchor, array, 16777215);
    }

    /**
     * Draws the line's substring unchanged, without drawText's '.' and '$' swap or its upward
     * shift, with y as the top edge.
     */
    private void drawLineColor(final Graphics g, final String s, int x, final int y, final int anchor, final short[] array, final int color) {
        if ((anchor & 0x8) != 0x0) {
            x -= array[2];
        }
        else if ((anchor & 0x1) != 0x0) {
            x -= array[2] / 2;
        }
        if (this.clipEnabled) {
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        }
        else {
            GamePlay.clipScreen(g);
        }
        g.setFont(this.font);
        final String substring = s.substring(array[0], array[1]);
        // With clipping on, a line partly outside the region is skipped entirely rather than cut.
        if (this.isVisible(x, y, array[2])) {
            if (TextPager.shadowEnabled) {
                g.setColor(14984797);
                g.drawString(substring, x, y, 20);
                g.setClip(x, y, this.measureWidth(substring), this.getLineHeight() / 2);
                g.setColor(14999901);
                g.drawString(substring, x, y, 20);
            }
            else {
                g.drawString(substring, x, y, 20);
            }
        }
        GamePlay.clipScreen(g);
    }

    private boolean isVisible(final int x, final int y, final int width) {
        // Always true with clipping off; otherwise the line's box, width by lineHeight, must lie
        // wholly inside the clip rectangle.
        return !this.clipEnabled || (x >= this.clipX && x + width <= this.clipX + this.clipWidth && y >= this.clipY && y + this.lineHeight <= this.clipY + this.clipHeight);
    }

    public int getLineHeight() {
        return this.lineHeight;
    }

    public int getLineSpacing() {
        return this.lineSpacing;
    }

    static {
        // Sized once when the class loads; changing cacheSize later does not resize these arrays.
        TextPager.lineIndexCache = new short[TextPager.cacheSize];
        TextPager.cacheInUse = new boolean[TextPager.cacheSize];
    }
}
