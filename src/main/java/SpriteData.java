/*
 * Holds sprite definitions parsed from a binary stream: parts that map to rows of
 * GameCanvas.modelData, modules that list placed parts, and frames made of short value pairs. load
 * must run first; both draw paths walk a module's entries, look up each part's source rectangle in
 * modelData, apply optional horizontal or vertical mirroring and copy from the tile image a
 * palette entry selects. release drops every array, after which load is needed again.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteData {
    public short[] partIds;
    public short[] partOffsets;
    public short[][] rawFrames;
    public byte[] frameCounts;
    public byte[] frameParams;
    public short[][] moduleParts;
    public byte[] moduleFlags;
    public short[] moduleOffsets;
    public byte[] moduleModes;

    public void load(final InputStream inputStream) throws Exception {
        // Stream layout, read strictly in this order: a byte part count, then an int16 id and an
        // int16 modelData row per part; an int16 module count, then per module a byte entry count,
        // five int16 values per entry, four flag bytes, four int16 offsets and four mode bytes;
        // finally an int16 frame count, then per frame a byte count, that many int16 pairs and
        // seven raw bytes.
        int numParts = GameCanvas.readByte(inputStream);
        this.partIds = new short[numParts];
        this.partOffsets = new short[numParts];

        for (int i = 0; i < numParts; ++i) {
            this.partIds[i] = (short) GameCanvas.readInt16(inputStream);
            this.partOffsets[i] = (short) GameCanvas.readInt16(inputStream);
        }

        int numModules = GameCanvas.readInt16(inputStream);
        // These arrays hold four slots per module, so module i uses slots i*4 to i*4 + 3; module 2
        // uses 8 to 11.
        this.moduleFlags = new byte[numModules * 4];
        this.moduleOffsets = new short[numModules * 4];
        this.moduleModes = new byte[numModules * 4];
        this.moduleParts = new short[numModules][];

        for (int i = 0; i < numModules; ++i) {
            int count = GameCanvas.readByte(inputStream);
            // Each entry has five shorts, read by the draw methods as part index, region index,
            // transform bits (low byte), x offset and y offset.
            this.moduleParts[i] = new short[count * 5];

            for (int j = 0; j < count * 5; ++j) {
                this.moduleParts[i][j] = (short) GameCanvas.readInt16(inputStream);
            }

            GameCanvas.readFully(inputStream, this.moduleFlags, i << 2, 4);

            for (int k = 0; k < 4; ++k) {
                this.moduleOffsets[(i << 2) + k] = (short) GameCanvas.readInt16(inputStream);
            }

            GameCanvas.readFully(inputStream, this.moduleModes, i << 2, 4);
        }

        int numFrames = GameCanvas.readInt16(inputStream);
        this.frameCounts = new byte[numFrames];
        this.rawFrames = new short[numFrames][];
        this.frameParams = new byte[numFrames * 7];

        for (int i = 0; i < numFrames; ++i) {
            int count = GameCanvas.readByte(inputStream);
            int total = count * 2;
            this.frameCounts[i] = (byte) count;
            this.rawFrames[i] = new short[total];
            int idx = i * 7;

            for (int j = 0; j < total; ++j) {
                this.rawFrames[i][j] = (short) GameCanvas.readInt16(inputStream);
            }

            for (int k = 0; k < 7; ++k) {
                this.frameParams[idx + k] = (byte) inputStream.read();
            }
        }
    }

    /**
     * Returns the first value of pair index, read as unsigned 0 to 65535, or -1 when nothing is
     * loaded or frame or index is out of range; pair i starts at slot i << 1.
     */
    public int getFrameValue(final int frame, final int index) {
        if (this.frameCounts == null) return -1;
        if (frame < 0 || frame >= this.frameCounts.length) return -1;
        if (index < 0 || index >= this.frameCounts[frame]) return -1;
        return this.rawFrames[frame][index << 1] & 0xFFFF;
    }

    public void drawFrame(final Graphics g, final int dx, final int dy, final boolean flipH, final boolean flipV, final int moduleIndex) {
        // Passes the part ids themselves as the palette, so each part draws from the tile its own
        // id selects.
        this.drawFramePalette(g, dx, dy, flipH, flipV, moduleIndex, this.partIds);
    }

    public void drawModule(final Graphics g, final int startIndex, final int dx, final int dy, final boolean flipH, final boolean flipV, final int moduleIndex, final short[] tileIds) {
        short[] moduleData = this.moduleParts[moduleIndex];

        for (int i = 0; i < moduleData.length; i += 5) {
            int partIdx = moduleData[i] & 0xFFFF;
            // A palette entry of -1 hides that part.
            if (tileIds[partIdx] != -1) {
                // Each region takes four shorts in the part's modelData row: source x, source y,
                // width, height; region 3 starts at slot 12.
                int frameBase = (moduleData[i + 1] & 0xFFFF) << 2;
                int flags = moduleData[i + 2] & 0xFF;
                int srcX = GameCanvas.modelData[this.partOffsets[partIdx]][frameBase] & 0xFFFF;
                int srcY = GameCanvas.modelData[this.partOffsets[partIdx]][frameBase + 1] & 0xFFFF;
                int w = GameCanvas.modelData[this.partOffsets[partIdx]][frameBase + 2] & 0xFFFF;
                int h = GameCanvas.modelData[this.partOffsets[partIdx]][frameBase + 3] & 0xFFFF;
                int finalX = dx;
                int finalY = dy;
                int transform = flags;

                if (flipH) {
                    transform = flags ^ 0x1;
                    // Mirroring toggles the 0x1 transform bit and places the part on the other
                    // side of dx: offset 5 and width 10 give dx - 15; when bit 0x4 is set, h is
                    // used instead because width and height swap.
                    finalX = dx - (moduleData[i + 3] + (isFlipped(transform) ? h : w));
                } else {
                    finalX = dx + moduleData[i + 3];
                }

                if (flipV) {
                    // XOR with 0x1 or 0x2 never changes 0x4, so the width/height swap always
                    // follows the entry's own flag.
                    transform ^= 0x2;
                    finalY = dy - (moduleData[i + 4] + (isFlipped(transform) ? w : h));
                } else {
                    finalY = dy + moduleData[i + 4];
                }

                GameCanvas.drawImageRegion(finalX, finalY, w, h, srcX, srcY, GameCanvas.getTileImage(tileIds[partIdx]), g, transform);
            }
        }
    }

    /**
     * Same placement and mirroring as drawModule, but with the palette supplied by the caller.
     */
    public void drawFramePalette(final Graphics g, final int dx, final int dy, final boolean flipH, final boolean flipV, final int moduleIndex, final short[] palette) {
        short[] partSet = this.moduleParts[moduleIndex];

        for (int i = 0; i < partSet.length; i += 5) {
            int pIdx = partSet[i] & 0xFFFF;
            if (palette[pIdx] != -1) {
                int uvIdx = (partSet[i + 1] & 0xFFFF) << 2;
                int rotation = partSet[i + 2] & 0xFF;
                int u = GameCanvas.modelData[this.partOffsets[pIdx]][uvIdx] & 0xFFFF;
                int v = GameCanvas.modelData[this.partOffsets[pIdx]][uvIdx + 1] & 0xFFFF;
                int texW = GameCanvas.modelData[this.partOffsets[pIdx]][uvIdx + 2] & 0xFFFF;
                int texH = GameCanvas.modelData[this.partOffsets[pIdx]][uvIdx + 3] & 0xFFFF;
                int finalX = dx;
                int finalY = dy;
                int axis = rotation;

                if (flipH) {
                    axis = rotation ^ 0x1;
                    finalX = dx - (partSet[i + 3] + (isFlipped(axis) ? texH : texW));
                } else {
                    finalX = dx + partSet[i + 3];
                }

                if (flipV) {
                    axis ^= 0x2;
                    finalY = dy - (partSet[i + 4] + (isFlipped(axis) ? texW : texH));
                } else {
                    finalY = dy + partSet[i + 4];
                }

                GameCanvas.drawImageRegion(finalX, finalY, texW, texH, u, v, GameCanvas.getTileImage(palette[pIdx]), g, axis);
            }
        }
    }

    /**
     * True when bit 0x4 is set; the draw methods then swap the part's width and height when
     * mirroring.
     */
    public static boolean isFlipped(final int rotation) {
        return (rotation & 0x4) != 0x0;
    }

    public int getPartCount() {
        return this.partIds.length;
    }

    /**
     * Afterwards getFrameValue returns -1, and the draw methods and getPartCount throw
     * NullPointerException until load runs again.
     */
    public void release() {
        this.partIds = null;
        this.partOffsets = null;
        this.rawFrames = null;
        this.frameCounts = null;
        this.frameParams = null;
        this.moduleParts = null;
        this.moduleFlags = null;
        this.moduleOffsets = null;
        this.moduleModes = null;
    }
}
