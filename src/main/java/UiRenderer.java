/*
 * Draws a centred UI box on a MIDP Canvas and keeps all the state behind it in static fields: key
 * bits, a slot cache, tiled map pages, fonts and a paged text menu. setKey folds key events into
 * keyState, which updateCursor reads; setBoxSize and setView place the box and the view inside it,
 * and most drawing adds boxX and boxY so that callers work in box coordinates. openPage runs
 * loadPage block by block over a tagged resource, filling pageData (26 ints per page), tileMaps,
 * pageImages and regionData, which movePage, drawPage, the screen-coordinate helpers, countRegions
 * and the collision routines then read. loadCacheEntry fills cacheKeys and cacheValues, and
 * drawTileFrame draws from frame blobs whose slot bytes loadCacheEntry has rewritten to cache
 * indexes. Text lives in textChars and lineOffsets, shared by splitLines, the drawing routines and
 * the menu, whose state machine runs through initMenu and then updateMenu and drawMenuFrame each
 * frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class UiRenderer {
    /**
     * Screen size in pixels; setBoxSize uses it as the fallback box size and centres the box
     * inside it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Box size; setBoxSize sets it, and updateEdgeFlags and drawEdges compare the view against it.
     */
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Top-left of the box on screen. Drawing routines add it, so callers pass box-relative
     * coordinates; a box larger than the screen gives a negative value.
     */
    public static int boxX;
    public static int boxY;
    /**
     * How far, in pixels, drawEdges runs each margin strip into the view on the side facing it.
     */
    public static int borderWidth;
    public static int borderHeight;

    /**
     * Bits 16, 32, 64 and 128 mark a margin above, right of, below and left of the view, and
     * updateEdgeFlags sets them; setBoxSize clears the low four bits when centring.
     */
    public static int edgeFlags;

    /**
     * Bounding box of the parts drawn by the last drawTileFrame call, in screen pixels with the
     * box offset included; a frame with no parts leaves the previous values.
     */
    public static int regionMinX;
    public static int regionMinY;
    public static int regionWidth;
    public static int regionHeight;

    /**
     * Bitmask of held keys built by setKey; keyChanged and lastKey record the latest press, and
     * clearKeys resets all three.
     */
    public static int keyState;
    public static boolean keyChanged;
    public static int lastKey;
    // The game loop's steps, and the screen position of the map view's origin, which actors add.
    public static int tickCount;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int spareCounter = 0;
    public static int spareSize = 6;

    /**
     * Drops every held-key bit and the record of the last press.
     */
    public static void clearKeys() {
        keyState = 0;
        lastKey = 0;
        keyChanged = false;
    }

    /**
     * Folds one key event into keyState. Pressing UP then FIRE gives 2 then 3, and releasing UP
     * leaves 1. Releasing an unmapped key changes nothing.
     */
    public static void setKey(int code, boolean pressed) {
        int prev = keyState;
        int bit = 0;

        // Maps a key code to one bit of keyState: 1 is select (Canvas.FIRE or '5'), 2/4/8/16 are
        // up/down/left/right, 256/512/1024/2048 are '1'/'3'/'7'/'9' and 128 is '0'. Any other code
        // maps to bit 0, so it changes no bit but still sets lastKey and keyChanged on press.
        if (code == Canvas.FIRE || code == '5') { bit = 1; }
        else if (code == Canvas.UP) { bit = 2; }
        else if (code == Canvas.DOWN) { bit = 4; }
        else if (code == Canvas.LEFT) { bit = 8; }
        else if (code == Canvas.RIGHT) { bit = 16; }

        else if (code == '1') { bit = 256; }
        else if (code == '3') { bit = 512; }

        else if (code == '7') { bit = 1024; }
        else if (code == '9') { bit = 2048; }

        else if (code == '0') { bit = 128; }

        // A press always records the raw code and flags a change, even for an unmapped code whose
        // bit is 0.
        int next;
        if (pressed) {
            keyChanged = true;
            lastKey = code;
            next = prev | bit;
        } else {
            next = prev & ~bit;
        }

        if (keyState != next) {
            keyState = next;
        }
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel, t being b's weight out of 256, clamped to
     * 0..256. Each term is shifted down on its own, so the sum rounds down. Example a=0xFF0000,
     * b=0x0000FF, t=128: red is 255*128>>8 = 127, blue likewise 127, giving 0x7F007F. The result
     * carries no alpha bits.
     */
    public static int blendColor(int a, int b, int t) {
        if (t < 0) {
            t = 0;
        } else if (t > 256) {
            t = 256;
        }

        int r = (((a >> 16) & 0xFF) * (256 - t) >> 8) + (((b >> 16) & 0xFF) * t >> 8);
        int g = (((a >> 8) & 0xFF) * (256 - t) >> 8) + (((b >> 8) & 0xFF) * t >> 8);
        int bv = (((a) & 0xFF) * (256 - t) >> 8) + (((b) & 0xFF) * t >> 8);

        return (r << 16) | (g << 8) | bv;
    }

    /**
     * Sets the box size, where a non-positive width or height means the full screen dimension, and
     * centres the box. Example: a screen 240 wide and w=200 give boxX=20.
     */
    public static void setBoxSize(int w, int h, boolean autoCenter) {
        boxWidth = (w > 0) ? w : screenWidth;
        boxHeight = (h > 0) ? h : screenHeight;

        boxX = (screenWidth - boxWidth) >> 1;
        boxY = (screenHeight - boxHeight) >> 1;

        if (autoCenter) {
            // Clears only the low four edge bits; the margin bits 16..128 belong to
            // updateEdgeFlags.
            edgeFlags &= ~15;
        }
    }

    /**
     * Recomputes the margin bits from the view rectangle that setView stores inside the box; an
     * axis gets margin bits only where the view is smaller than the box on it.
     */
    public static void updateEdgeFlags() {
        edgeFlags &= ~240;

        if (viewWidth < boxWidth) {
            if (scrollLeft > 0) { edgeFlags |= 128; }

            // Example: boxWidth 240, viewWidth 200 and scrollLeft 20 set the left bit 128, and
            // right = 240-200-20 = 20 sets bit 32 too.
            int right = boxWidth - viewWidth - scrollLeft;
            if (right > 0) { edgeFlags |= 32; }
        }

        if (viewHeight < boxHeight) {
            if (scrollTop > 0) { edgeFlags |= 16; }

            int bottom = boxHeight - viewHeight - scrollTop;
            if (bottom > 0) { edgeFlags |= 64; }
        }
    }

    /**
     * Paints each flagged margin in one colour and does nothing when no margin bit is set.
     */
    public static void drawEdges(Graphics g, int color) {
        if ((edgeFlags & 240) != 0) {
            g.setColor(color);

            if ((edgeFlags & 128) != 0) {
                // The left strip covers the margin plus borderWidth, so it overlaps the view's
                // left edge.
                g.fillRect(boxX, boxY, scrollLeft + borderWidth, boxHeight);
            }

            if ((edgeFlags & 32) != 0) {
                // Starts borderWidth inside the view's right edge. With the updateEdgeFlags
                // example and borderWidth 2, left = boxX+20+200-2 = boxX+218 and width =
                // 240-200-20+2 = 22, reaching the box's right edge.
                int left = boxX + scrollLeft + viewWidth - borderWidth;
                int width = boxWidth - viewWidth - scrollLeft + borderWidth;
                g.fillRect(left, boxY, width, boxHeight);
            }

            if ((edgeFlags & 16) != 0) {
                g.fillRect(boxX, boxY, boxWidth, scrollTop + borderHeight);
            }

            if ((edgeFlags & 64) != 0) {
                // Same as the right strip on the vertical axis: it starts borderHeight above the
                // view's bottom and runs to the box's bottom edge.
                int top = boxY + viewHeight + scrollTop - borderHeight;
                int height = boxHeight - viewHeight - scrollTop + borderHeight;
                g.fillRect(boxX, top, boxWidth, height);
            }
        }
    }

    /**
     * Fills a box-relative rectangle with horizontal bands that blend from c0 towards c1; steps
     * must be positive.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c0, int c1, int steps) {
        // Example h=50, steps=8: chunkH=6, totalH=48 and step=31, so eight bands are drawn at
        // t=0,31,...,217, then one 2-row band at t=248. t stays below 256, so the last band falls
        // just short of c1.
        int chunkH = h / steps;
        int totalH = chunkH * steps;
        int step = 255 / steps;

        int iy = 0;
        int t = 0;

        for (iy = 0; iy < totalH; iy += chunkH) {
            g.setColor(blendColor(c0, c1, t));
            g.fillRect(x + boxX, y + boxY + iy, w, chunkH);
            t += step;
        }

        // The leftover h mod steps rows form a single band with the last t. When steps exceeds h,
        // chunkH is 0, the first loop does nothing and this band fills all h rows at t=0.
        int remH = h - totalH;
        for (iy = totalH; iy < h; iy += remH) {
            g.setColor(blendColor(c0, c1, t));
            g.fillRect(x + boxX, y + boxY + iy, w, remH);
        }
    }

    /**
     * Draws one animation frame from a cached frame blob (type 3 of loadCacheEntry) whose slot
     * pairs already hold cache indexes. x and y are box-relative, layerMask picks the part layers
     * to draw, and flipMask (2 mirrors across x, 1 across y) flips the whole frame about (x, y).
     * Returns true when frameIndex is at or past the last frame.
     */
    public static boolean drawTileFrame(Graphics g, int x, int y, int layerId, int frameIndex, int layerMask,
                                        boolean applyAnchor, int flipMask, byte[] data) {
        // The layer table follows byte 0's count of two-byte slot pairs, at 4 bytes per layer, and
        // byte 1 of a layer entry is its frame count. Example: 3 pairs put the table at byte 7 and
        // layer 2 at byte 15.
        int tableIndex = 1 + ((data[0] & 255) << 1);
        int layerBase = tableIndex + (layerId << 2);
        int frameCount = data[layerBase + 1] & 255;
        boolean clamped = false;

        // frameIndex is clamped to the last frame, and the true result marks that it was reached:
        // with 4 frames, index 3 and index 9 both draw frame 3 and return true.
        if (frameIndex >= frameCount - 1) {
            frameIndex = frameCount - 1;
            clamped = true;
        }

        int frameEntry = layerBase + 2 + (frameIndex << 1);
        // A frame offset is a little-endian 16-bit value relative to the layer entry; the frame
        // record keeps its part count in byte 1 and its parts from byte 4.
        int frameOfs = layerBase + ((data[frameEntry + 1] & 255) << 8) + (data[frameEntry] & 255);
        int partCount = data[frameOfs + 1] & 255;
        // Each part is 7 bytes: sprite and rect indexes into the slot table, flag bits, unsigned
        // anchor x and y, a rectangle number and a layer number.
        int partIndex = frameOfs + 4;

        if (partCount == 0) {
            return clamped;
        }

        // Reset so that the loop can grow the min and max; if every part is masked out, regionMinX
        // and regionMinY stay at Integer.MAX_VALUE.
        regionMinX = Integer.MAX_VALUE;
        regionMinY = Integer.MAX_VALUE;
        regionWidth = -1;
        regionHeight = -1;

        int baseX = x + boxX;
        int baseY = y + boxY;

        for (int i = 0; i < partCount; i++) {
            // The part's layer number picks a bit of layerMask, so layerMask 5 draws layers 0 and
            // 2 only.
            if ((layerMask & (1 << (data[partIndex + 6] & 255))) == 0) {
                partIndex += 7;
                continue;
            }

            int spriteIndex = data[partIndex + 0] & 255;
            int rectIndex = data[partIndex + 1] & 255;
            // The slot table bytes now hold cache slots, so the sprite and the rectangle table
            // come straight from cacheValues.
            Sprite sprite = (Sprite)cacheValues[data[1 + spriteIndex]];
            byte[] frameRect = (byte[])cacheValues[data[1 + rectIndex]];
            byte bits = data[partIndex + 2];

            // Rectangles are 4 bytes each, and every value is doubled on read, so a stored width
            // of 8 draws 16 pixels.
            int ofs = (data[partIndex + 5] & 255) << 2;
            int sx = (frameRect[ofs++] & 255) << 1;
            int sy = (frameRect[ofs++] & 255) << 1;
            int sw = (frameRect[ofs++] & 255) << 1;
            int sh = (frameRect[ofs++] & 255) << 1;

            // Part bit 16 maps to transform 2 and bit 32 to transform 1, the Sprite mirror and
            // mirror-rotate-180 codes that drawRegion takes; the XOR with flipMask flips the part
            // again along with the whole frame.
            int flip = 0;
            if ((bits & 16) != 0) {
                flip |= 2;
            }
            if ((bits & 32) != 0) {
                flip |= 1;
            }
            flip ^= flipMask;

            int ox = baseX;
            int oy = baseY;

            // Anchors are unsigned bytes with separate sign bits 1 and 2. Under a mirrored frame
            // the part is placed so that it reflects about the origin: anchorX 10 and width 16
            // draw at baseX+10 normally and at baseX-26 when mirrored, covering -26..-10.
            if (applyAnchor) {
                int anchorX = (data[partIndex + 3] & 255);
                int anchorY = (data[partIndex + 4] & 255);
                if ((bits & 1) != 0) {
                    anchorX = -anchorX;
                }
                if ((bits & 2) != 0) {
                    anchorY = -anchorY;
                }
                if ((flipMask & 2) != 0) {
                    ox -= (anchorX + sw);
                } else {
                    ox += anchorX;
                }
                if ((flipMask & 1) != 0) {
                    oy -= (anchorY + sh);
                } else {
                    oy += anchorY;
                }
            }

            g.drawRegion(sprite.images[0], sx, sy, sw, sh, flip, ox, oy, Graphics.TOP | Graphics.LEFT);

            int extraX = 0;
            int extraY = 0;
            int boundsW = sw;
            int boundsH = sh;

            // Bit 64 draws a horizontally mirrored copy beside the part. Its side depends on the
            // part's own mirror bit and on the frame's flip, and the bounds widen to two widths.
            if ((bits & 64) != 0) {
                if ((flipMask & 2) != 0) {
                    extraX = (bits & 16) != 0 ? sw : -sw;
                } else {
                    extraX = (bits & 16) != 0 ? -sw : sw;
                }
                boundsW = sw << 1;
                g.drawRegion(sprite.images[0], sx, sy, sw, sh, flip ^ 2, ox + extraX, oy, Graphics.TOP | Graphics.LEFT);
            }

            // Bit 128 does the same on the vertical axis with a vertically flipped copy.
            if ((bits & 128) != 0) {
                if ((flipMask & 1) != 0) {
                    extraY = (bits & 32) != 0 ? sh : -sh;
                } else {
                    extraY = (bits & 32) != 0 ? -sh : sh;
                }
                boundsH = sh << 1;
                g.drawRegion(sprite.images[0], sx, sy, sw, sh, flip ^ 1, ox, oy + extraY, Graphics.TOP | Graphics.LEFT);
            }

            // With both copy bits set, a fourth copy flipped both ways fills the diagonal corner,
            // giving a 2x2 symmetric block.
            if ((bits & 192) == 192) {
                g.drawRegion(sprite.images[0], sx, sy, sw, sh, flip ^ 3, ox + extraX, oy + extraY, Graphics.TOP | Graphics.LEFT);
            }

            // When a copy lies left of or above the part, the bounds start at the copy instead.
            if (extraX < 0) { ox += extraX; }
            if (extraY < 0) { oy += extraY; }

            if (ox < regionMinX) { regionMinX = ox; }
            if (oy < regionMinY) { regionMinY = oy; }
            // Until the loop ends, regionWidth and regionHeight hold the largest right and bottom
            // edges, not sizes.
            if (ox + boundsW > regionWidth) { regionWidth = ox + boundsW; }
            if (oy + boundsH > regionHeight) { regionHeight = oy + boundsH; }

            partIndex += 7;
        }

        // Converts those edges to extents: parts spanning x 40..72 give regionMinX 40 and
        // regionWidth 32.
        regionWidth -= regionMinX;
        regionHeight -= regionMinY;

        return clamped;
    }

    /**
     * Little-endian 32-bit read: bytes 78 56 34 12 give 0x12345678.
     */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset + 3] & 255) << 24) + ((data[offset + 2] & 255) << 16) + ((data[offset + 1] & 255) << 8) + (data[offset] & 255);
    }

    /**
     * Little-endian 16-bit read, cast so that values from 0x8000 up come back negative: bytes FF
     * FF give -1.
     */
    public static short readShort(byte[] data, int offset) {
        return (short)(((data[offset + 1] & 255) << 8) + (data[offset] & 255));
    }

    /**
     * Little-endian counterpart of readInt.
     */
    public static void writeInt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte)((value >> 24) & 255);
        data[offset + 2] = (byte)((value >> 16) & 255);
        data[offset + 1] = (byte)((value >> 8) & 255);
        data[offset + 0] = (byte)(value & 255);
    }

    /**
     * Reads bit x*stride + y of a bit field that starts at byte bitBase, most significant bit
     * first in each byte. Example x=1, stride=10, y=3: bit 13, byte bitBase+1, mask 1<<(7-5) = 4.
     */
    public static boolean testBit(byte[] data, int x, int y, int stride, int bitBase) {
        int bit = x * stride + y;
        int mask = 1 << (7 - (bit % 8));
        return (data[bitBase + (bit >> 3)] & mask) != 0;
    }

    /**
     * Sets the bit that testBit reads for the same arguments; no method here clears one.
     */
    public static void setBit(byte[] data, int x, int y, int stride, int bitBase) {
        int bit = x * stride + y;
        int mask = 1 << (7 - (bit % 8));
        data[bitBase + (bit >> 3)] |= mask;
    }

    public static int pageCount;
    /**
     * 26 ints per page: 0 flags (1 regions, 2 second image, 4 flip bits), 1-2 size in tiles, 3
     * cell count, 4-5 size in pixels, 6-7 tile size, 8-9 largest scroll, 10-11 scroll, 12-13 clip
     * size, 14 tiles per image row, 17 image id, 18 mirror flags, 19-20 view offset, 21 anchor, 22
     * palette count, 23 derived tile id, 24-25 palette ids.
     */
    public static int[] pageData;
    /**
     * One tile map per page; pageImages has two entries per page, the base image at 2*page and a
     * second image at 2*page+1.
     */
    public static TileMap[] tileMaps;
    public static Sprite[] pageImages;

    /**
     * Optional header values from loadPage's first call, -1 when the header lacks them.
     */
    public static int pageToLoad;
    public static int loadedPage;
    /**
     * The whole page resource, held between loadPage calls and dropped once loading ends or fails.
     */
    public static byte[] pageBytes;
    /**
     * Resume point for loadPage: the low 16 bits hold the byte offset, bits 16-23 the next page
     * index and bits 24 and up the stage, so the offset is kept in 16 bits.
     */
    public static int loadState;

    public static int backPage;
    public static int viewPage;
    /**
     * The view rectangle inside the box, box-relative; setView sets it, and drawPage and the
     * screen helpers add scrollLeft and scrollTop.
     */
    public static int scrollLeft;
    public static int scrollTop;
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Regions of the last page that had a region block, 5 shorts each: a header with the type in
     * bits 13-15 and the id in bits 0-12, then left, top, right and bottom in pixels.
     */
    public static int regionCount;
    public static short[] regionData;
    /**
     * Results of countRegions, -1 when nothing matched.
     */
    public static int entryZone;
    public static int messageZone;
    public static int warpZone;

    /**
     * Returns the tile value at a cell of a page. With inTiles false the coordinates are 8-bit
     * fixed-point pixels on a fixed 8-pixel cell: x=0x1800 (24 px) gives 0x1800/8 = 0x300, and
     * 0x300>>8 = 3. Cells past the last column or row read the last one.
     */
    public static int tileAt(int pageIndex, int cellX, int cellY, boolean inTiles) {
        int base = pageIndex * 26;

        if (!inTiles) {
            cellX = (cellX / 8) >> 8;
            cellY = (cellY / 8) >> 8;
        }

        if (cellX >= pageData[base + 1]) {
            cellX = pageData[base + 1] - 1;
        }
        if (cellY >= pageData[base + 2]) {
            cellY = pageData[base + 2] - 1;
        }

        return BitStream.tileValue(tileMaps[pageIndex], cellX, cellY);
    }

    /**
     * Runs loadPage until it returns false, so every page block is parsed synchronously.
     */
    public static void openPage(int pageId, int unused0, int unused1, int paletteSlot, int[] fallbackIds) {
        while (loadPage(pageId, paletteSlot, fallbackIds)) {
        }

        // viewPage is the page that the view shows and follows: 0 with one page, otherwise page 1,
        // with page 0 as backPage (-1 when there is none).
        if (pageCount == 1) {
            backPage = -1;
            viewPage = 0;
        } else {
            backPage = 0;
            viewPage = 1;
        }

        // Clips the view page to the box, clamped to the page's pixel size, before the view size
        // is chosen.
        setPageClip(viewPage, boxWidth, boxHeight, true);

        // On each axis the view is the smaller of box and page, centred in the box: a 240x320 box
        // and a 160x400 page give a 160x320 view at (40, 0).
        int viewW = boxWidth;
        int viewH = boxHeight;
        if (pageData[26 * viewPage + 4] < viewW) { viewW = pageData[26 * viewPage + 4]; }
        if (pageData[26 * viewPage + 5] < viewH) { viewH = pageData[26 * viewPage + 5]; }

        setView((boxWidth - viewW) >> 1, (boxHeight - viewH) >> 1, viewW, viewH);
    }

    /**
     * Parallel slot arrays; a slot is free when its key is -1 and its value null. A key is
     * paletteId<<16 plus the id's low 16 bits, or the id alone for a negative paletteId: id 12
     * with palette 3 gives 0x3000C.
     */
    public static int[] cacheKeys = null;
    public static Object[] cacheValues = null;

    /**
     * Must run before any other cache call, since every lookup walks cacheKeys.
     */
    public static void allocCache(int size) {
        cacheKeys = new int[size];
        cacheValues = new Object[size];

        for (int i = 0; i < size; i++) {
            cacheKeys[i] = -1;
            cacheValues[i] = null;
        }
    }

    /**
     * Nulls each value before dropping the arrays; stored sprites are not released here.
     */
    public static void clearCache() {
        cacheKeys = null;

        if (cacheValues != null) {
            for (int i = 0; i < cacheValues.length; i++) {
                cacheValues[i] = null;
            }
        }

        cacheValues = null;
    }

    /**
     * Linear search for a live entry; a matching key whose value is null does not count.
     */
    public static int findCacheSlot(int id, int paletteId) {
        int key = paletteId < 0 ? (id & 65535) : ((paletteId << 16) + (id & 65535));

        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == key && cacheValues[i] != null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the slot holding id under paletteId, loading it first when absent. Types: 0 plain
     * sprite, 1 sprite recoloured with the palette, 3 frame blob with its sprites and rectangle
     * tables, 4 open data stream, 5 palette bytes; any other type returns -1 and stores nothing.
     */
    public static int loadCacheEntry(int id, int paletteId, int type) {
        int key = paletteId < 0 ? (id & 65535) : ((paletteId << 16) + (id & 65535));

        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == key && cacheValues[i] != null) {
                return i;
            }
        }

        // Taken before the switch; later freeCacheSlot calls treat this slot as used only once its
        // value is stored.
        int slot = freeCacheSlot();

        switch (type) {
            case 0: {
                Sprite sprite = BitStream.loadSprite(id, 0);
                cacheValues[slot] = sprite;
                break;
            }
            case 1: {
                // The recoloured copy is kept and the source sprite released.
                Sprite sprite = BitStream.loadSprite(id, 0);
                byte[] palette = readPalette(paletteId);
                cacheValues[slot] = BitStream.recolorSprite(sprite, palette, -1);
                BitStream.releaseSprite(sprite);
                break;
            }
            case 3: {
                DataStream in = BitStream.openStream(id);
                int size = BitStream.readLength(in);
                byte[] data = BitStream.readBytes(in, size);
                // The stream's buffer is dropped once readBytes has returned the blob.
                in.data = null;
                // Key and value are stored before the dependents load, so freeCacheSlot skips this
                // slot and none of the blob's own sprites can land in it.
                cacheValues[slot] = data;
                cacheKeys[slot] = key;

                // First pass: each pair's first byte names a sprite as 9 plus its low 7 bits, with
                // bit 7 asking for the palette, and the byte is then replaced by the cache slot
                // that holds the sprite.
                int spriteCount = data[0] & 255;
                for (int i = 1; i < 1 + spriteCount * 2; i += 2) {
                    int spriteId = 0x09 + (data[i] & 0x7F);
                    int found;
                    if ((data[i] & 0x80) != 0) {
                        found = findCacheSlot(spriteId, paletteId);
                    } else {
                        found = findCacheSlot(spriteId, -1);
                    }

                    if (found == -1) {
                        int spriteSlot = freeCacheSlot();
                        Sprite sprite = BitStream.loadSprite(spriteId, 0);

                        // With paletteId -1 the sprite stays unrecoloured and is keyed by its
                        // plain id, which matches the lookup above for that case.
                        if ((data[i] & 0x80) != 0 && paletteId != -1) {
                            byte[] palette = readPalette(paletteId);
                            cacheValues[spriteSlot] = BitStream.recolorSprite(sprite, palette, -1);
                            BitStream.releaseSprite(sprite);
                        } else {
                            cacheValues[spriteSlot] = sprite;
                        }

                        // Same key rule as at the top of this method, so later lookups for this
                        // sprite find it.
                        cacheKeys[spriteSlot] = paletteId < 0 || (data[i] & 0x80) == 0 ? (spriteId & 65535) : ((paletteId << 16) + (spriteId & 65535));
                        // From here on the pair byte holds a cache slot, not a sprite id; a blob
                        // found in the cache is not rewritten again.
                        data[i] = (byte)spriteSlot;
                    } else {
                        data[i] = (byte)found;
                    }
                }

                // Second pass: each pair's second byte names a rectangle table as 0x53 plus its
                // value, which is loaded raw, keyed by its plain id and likewise replaced by its
                // slot.
                for (int i = 1; i < 1 + spriteCount * 2; i += 2) {
                    int rectId = 0x53 + (data[i + 1] & 255);
                    int found = findCacheSlot(rectId, -1);

                    if (found == -1) {
                        int rectSlot = freeCacheSlot();
                        cacheValues[rectSlot] = readRawResource(rectId);
                        cacheKeys[rectSlot] = rectId & 65535;
                        data[i + 1] = (byte)rectSlot;
                    } else {
                        data[i + 1] = (byte)found;
                    }
                }
                break;
            }
            case 4: {
                cacheValues[slot] = BitStream.openStream(id);
                break;
            }
            case 5: {
                cacheValues[slot] = readPalette(id);
                break;
            }
            default:
                return -1;
        }

        cacheKeys[slot] = key;
        return slot;
    }

    /**
     * Frees the entry in slot hint, releasing a sprite for types 0 and 1 or dropping a stream's
     * buffer for type 4; returns false only for a negative hint.
     */
    public static boolean releaseCacheEntry(int hint, int type) {
        if (hint < 0) {
            return false;
        }

        if (type == 0 || type == 1) {
            BitStream.releaseSprite((Sprite)cacheValues[hint]);
        } else if (type == 4) {
            ((DataStream)cacheValues[hint]).data = null;
        } else if (type == 3) {
            // A frame blob also frees its dependents, but only those in slots above its own. The
            // blob took the lowest free slot before loading them, so dependents it loaded itself
            // sit above it, while shared ones found at lower slots stay.
            byte[] data = (byte[])cacheValues[hint];
            int end = 1 + (data[0] & 255) * 2;

            for (int i = 1; i < end; i += 2) {
                byte spriteSlot = data[i];
                byte rectSlot = data[i + 1];

                if (spriteSlot > hint) {
                    BitStream.releaseSprite((Sprite)cacheValues[spriteSlot]);
                    cacheKeys[spriteSlot] = -1;
                    cacheValues[spriteSlot] = null;
                }

                if (rectSlot > hint) {
                    cacheKeys[rectSlot] = -1;
                    cacheValues[rectSlot] = null;
                }
            }
        }

        cacheKeys[hint] = -1;
        cacheValues[hint] = null;

        return true;
    }

    /**
     * Lowest free slot, or -1 when every slot is taken.
     */
    public static int freeCacheSlot() {
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == -1 && cacheValues[i] == null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Resource layout after skipHeader: a 32-bit little-endian length, then that many bytes.
     */
    public static byte[] readByteResource(int id) {
        DataStream in = BitStream.openStream(id);
        BitStream.skipHeader(in);

        int length = (in.data[in.pos++] & 255) + ((in.data[in.pos++] & 255) << 8) + ((in.data[in.pos++] & 255) << 16) + ((in.data[in.pos++] & 255) << 24);
        byte[] out = BitStream.readBytes(in, length);
        in.data = null;

        return out;
    }

    /**
     * Same layout as readByteResource, with a count of 16-bit little-endian values. The compound
     * add narrows to short, so bytes 01 80 give -32767.
     */
    public static short[] readShortResource(int id) {
        DataStream in = BitStream.openStream(id);
        BitStream.skipHeader(in);

        int count = (in.data[in.pos++] & 255) + ((in.data[in.pos++] & 255) << 8) + ((in.data[in.pos++] & 255) << 16) + ((in.data[in.pos++] & 255) << 24);
        short[] out = new short[count];

        for (int i = 0; i < count; i++) {
            out[i] = (short)(in.data[in.pos++] & 255);
            out[i] += (in.data[in.pos++] & 255) << 8;
        }

        in.data = null;
        return out;
    }

    /**
     * A count, then 32-bit little-endian values built byte by byte.
     */
    public static int[] readIntResource(int id) {
        DataStream in = BitStream.openStream(id);
        BitStream.skipHeader(in);

        int count = (in.data[in.pos++] & 255) + ((in.data[in.pos++] & 255) << 8) + ((in.data[in.pos++] & 255) << 16) + ((in.data[in.pos++] & 255) << 24);
        int[] out = new int[count];

        for (int i = 0; i < count; i++) {
            out[i] = in.data[in.pos++] & 255;
            out[i] += ((in.data[in.pos++] & 255) << 8);
            out[i] += ((in.data[in.pos++] & 255) << 16);
            out[i] += ((in.data[in.pos++] & 255) << 24);
        }

        in.data = null;
        return out;
    }

    /**
     * Converts 16 stored RGB triples into colours for writeColor; entry 0 has its alpha cleared
     * and entries 1..15 are opaque, so index 0 is transparent.
     */
    public static byte[] readPalette(int paletteId) {
        DataStream in = BitStream.openStream(paletteId);
        BitStream.skipHeader(in);

        byte[] temp = BitStream.readBytes(in, 48);
        byte[] out = new byte[48];

        int color = 0xFF000000;
        color |= (temp[0] & 255) << 16;
        color |= (temp[1] & 255) << 8;
        color |= (temp[2] & 255);
        color &= 0xFFFFFF;
        BitStream.writeColor(out, 0, color);

        for (int i = 1; i < 16; i++) {
            color = 0xFF000000;
            color |= (temp[i * 3] & 255) << 16;
            color |= (temp[i * 3 + 1] & 255) << 8;
            color |= (temp[i * 3 + 2] & 255);
            BitStream.writeColor(out, i, color);
        }

        in.data = null;
        return out;
    }

    /**
     * Skips 7 header bytes, reads a length and returns that many bytes less 7.
     */
    public static byte[] readRawResource(int id) {
        DataStream in = BitStream.openStream(id);

        in.pos += 7;

        int dataSize = BitStream.readLength(in);
        byte[] out = BitStream.readBytes(in, dataSize - 7);
        in.data = null;

        return out;
    }

    /**
     * Turns bytes into chars 0-255, dropping byte 0. Only length-1 bytes are copied, so
     * out[length-1] and out[length] are both '\0', which splitLines takes as the end. Example
     * length 5: data[1..4] fill out[0..3].
     */
    public static char[] decodeText(byte[] data, int length) {
        int pos = 1;

        char[] out = new char[length + 1];
        for (int i = 0; i < length - 1; i++) {
            out[i] = (char)(data[pos++] & 255);
        }
        out[length] = '\0';

        return out;
    }

    /**
     * Drops page, region and collision references and sets the zone and page ids to -1, without
     * releasing sprites or tile maps as releasePages does.
     */
    public static void resetPageState() {
        pageData = null;
        tileMaps = null;
        pageImages = null;
        pageBytes = null;
        regionData = null;
        collisionMap = null;

        pageCount = 0;
        regionCount = 0;
        loadState = 0;

        entryZone = -1;
        messageZone = -1;
        warpZone = -1;
        pageToLoad = -1;
        loadedPage = -1;
    }

    public static void unloadPages() {
        releasePages();
    }

    /**
     * Releases page sprites and tile maps through BitStream and drops page, region and collision
     * data, leaving the cache and the text untouched.
     */
    public static void releasePages() {
        regionData = null;
        regionCount = 0;
        pageBytes = null;
        collisionMap = null;

        if (pageImages != null) {
            // Walks every entry, both images of each page, one at a time.
            for (int pageIndex = 0; pageIndex < pageImages.length; pageIndex++) {
                for (int s = 0; s < 1; s++) {
                    BitStream.releaseSprite(pageImages[pageIndex + s]);
                    pageImages[pageIndex + s] = null;
                }
            }

            pageImages = null;
        }

        if (tileMaps != null) {
            for (int map = 0; map < tileMaps.length; map++) {
                if (tileMaps[map] != null) {
                    BitStream.releaseTileMap(tileMaps[map]);
                }

                tileMaps[map] = null;
            }

            tileMaps = null;
        }

        pageData = null;
        pageCount = 0;
    }

    /**
     * Stores a page's visible size in slots 12-13 and its largest scroll in slots 8-9. Example: a
     * 400-pixel-wide page with width 240 gives slot 8 = 160. Without clamp, a clip wider than the
     * page makes that slot negative.
     */
    public static void setPageClip(int pageIndex, int width, int height, boolean clamp) {
        int base = 26 * pageIndex;

        if (clamp) {
            if (width > pageData[base + 4]) {
                width = pageData[base + 4];
            }
            if (height > pageData[base + 5]) {
                height = pageData[base + 5];
            }
        }

        pageData[base + 12] = width;
        pageData[base + 13] = height;
        pageData[base + 8] = pageData[base + 4] - pageData[base + 12];
        pageData[base + 9] = pageData[base + 5] - pageData[base + 13];
    }

    /**
     * Stores the view rectangle, then mirrors the view offset of each page whose anchor (slot 21)
     * is 2, 5 or 7 against the view's right or bottom edge: viewHeight 200, slot 20 = 10 and clip
     * height 50 give 140.
     */
    public static void setView(int left, int top, int width, int height) {
        scrollLeft = left;
        scrollTop = top;
        viewWidth = width;
        viewHeight = height;

        int offset = 0;
        // The change is made in place, so calling setView again reflects these offsets back.
        for (int i = 0; i < pageCount; i++) {
            int slot = pageData[offset + 21];
            if (slot == 5) {
                pageData[offset + 20] = viewHeight - pageData[offset + 20] - pageData[offset + 13];
            } else if (slot == 7) {
                pageData[offset + 20] = viewHeight - pageData[offset + 20] - pageData[offset + 13];
                pageData[offset + 19] = viewWidth - pageData[offset + 19] - pageData[offset + 12];
            } else if (slot == 2) {
                pageData[offset + 19] = viewWidth - pageData[offset + 19] - pageData[offset + 12];
            }

            offset += 26;
        }

        // The margin bits depend on the new view, so they are refreshed last.
        updateEdgeFlags();
    }

    /**
     * Sets a page's scroll in pixels. Unless absolute is set, offsetX and offsetY name the centre
     * of the visible area. With keepVisible the scroll is clamped to 0..largest scroll, and the
     * returned bits record which edge was hit: 4 left, 8 right, 1 top, 2 bottom.
     */
    public static int movePage(int pageIndex, int offsetX, int offsetY, boolean absolute, boolean keepVisible) {
        int offset = pageIndex * 26;
        int flags = 0;

        pageData[offset + 10] = offsetX;
        pageData[offset + 11] = offsetY;

        // Example: clip width 240 and centre 100 give 100-120 = -20, which keepVisible clamps to 0
        // with bit 4.
        if (!absolute) {
            pageData[offset + 10] -= pageData[offset + 12] >> 1;
            pageData[offset + 11] -= pageData[offset + 13] >> 1;
        }

        if (keepVisible) {
            if (pageData[offset + 10] < 0) {
                pageData[offset + 10] = 0;
                flags |= 4;
            } else if (pageData[offset + 10] > pageData[offset + 8]) {
                pageData[offset + 10] = pageData[offset + 8];
                flags |= 8;
            }

            if (pageData[offset + 11] < 0) {
                pageData[offset + 11] = 0;
                flags |= 1;
            } else if (pageData[offset + 11] > pageData[offset + 9]) {
                pageData[offset + 11] = pageData[offset + 9];
                flags |= 2;
            }
        }

        BitStream.setTileBounds(tileMaps[pageIndex], pageData[offset + 10], pageData[offset + 11], pageData[offset + 12], pageData[offset + 13]);
        return flags;
    }

    /**
     * Draws a page offset by the box, the view and the page's view offset. With absolute, posX and
     * posY are an area's size and the page is centred in it: posX 240 and clip width 200 give
     * (240-200)>>1 = 20.
     */
    public static void drawPage(int pageIndex, Graphics g, int posX, int posY, boolean absolute) {
        int offset = pageIndex * 26;

        if (absolute) {
            posX = (posX - pageData[offset + 12]) >> 1;
            posY = (posY - pageData[offset + 13]) >> 1;
        }

        posX += boxX + scrollLeft + pageData[offset + 19];
        posY += boxY + scrollTop + pageData[offset + 20];

        BitStream.drawTile(tileMaps[pageIndex], g, posX, posY);
    }

    /**
     * Converts a world y in pixels to a box-relative screen y for the page.
     */
    public static int screenY(int pageIndex, int worldY) {
        return scrollTop + pageData[26 * pageIndex + 20] + worldY - pageData[26 * pageIndex + 11];
    }

    /**
     * Fixed-point version: a world x in 8-bit fixed point becomes a box-relative screen x, also
     * fixed point, with the fraction dropped. Example: worldX 0x1280 (18.5 px), scrollLeft 10,
     * slot 19 = 0 and slot 10 = 5 give (10+0+18-5)<<8 = 0x1700.
     */
    public static int screenX(int pageIndex, int worldX) {
        return ((scrollLeft + pageData[26 * pageIndex + 19] + (worldX >> 8) - pageData[26 * pageIndex + 10]) << 8);
    }

    /**
     * Vertical twin of screenX.
     */
    public static int screenYFine(int pageIndex, int worldY) {
        return ((scrollTop + pageData[26 * pageIndex + 20] + (worldY >> 8) - pageData[26 * pageIndex + 11]) << 8);
    }

    /**
     * Returns bits 8-9 of the tile value under a fixed-point pixel point, using 8-pixel cells and
     * clamping to the map on both sides. Example: x=-0x100 gives (-256/8)>>8 = -1, clamped to
     * column 0.
     */
    public static int tileCollision(int pageIndex, int x, int y) {
        int offset = pageIndex * 26;
        int tileX = (x / 8) >> 8;
        int tileY = (y / 8) >> 8;

        if (tileX < 0) {
            tileX = 0;
        } else if (tileX >= pageData[offset + 1]) {
            tileX = pageData[offset + 1] - 1;
        }

        if (tileY < 0) {
            tileY = 0;
        } else if (tileY >= pageData[offset + 2]) {
            tileY = pageData[offset + 2] - 1;
        }

        return (tileMaps[pageIndex].tiles[tileY * pageData[offset + 1] + tileX] >> 8) & 3;
    }

    // Loads one block of the page resource per call; returns true while more blocks remain.
    public static boolean loadPage(int pageId, int paletteSlot, int[] fallbackIds) {
        int offset = -1;
        int pageIndex = 0;
        int stage = 0;
        int recolored = 0;

        // First call: reads the resource, checks its header and allocates the per-page arrays;
        // later calls resume from loadState.
        if (pageBytes == null) {
            pageToLoad = -1;
            loadedPage = -1;

            DataStream in = BitStream.openStream(pageId);
            if (in == null) {
                return false;
            }

            int size = BitStream.readLength(in);
            pageBytes = BitStream.readBytes(in, size);
            in.data = null;

            offset = 0;
            pageIndex = 0;
            stage = 0;
            loadState = 0;

            int magic = readInt(pageBytes, offset);
            offset += 4;
            readInt(pageBytes, offset);
            offset += 4;

            // A wrong leading tag drops the bytes and stops loading before anything is allocated.
            if (magic != 1280920903) {
                pageBytes = null;
                return false;
            }

            // Header flag bit 1 adds a 16-bit pageToLoad and bit 2 a one-byte loadedPage.
            int flags = pageBytes[offset++] & 255;
            pageCount = pageBytes[offset++] & 255;

            if ((flags & 1) != 0) {
                pageToLoad = readShort(pageBytes, offset);
                offset += 2;
            }
            if ((flags & 2) != 0) {
                loadedPage = pageBytes[offset++] & 255;
            }

            if (pageCount == 0) {
                pageBytes = null;
                return false;
            }

            tileMaps = new TileMap[pageCount];
            pageImages = new Sprite[pageCount * 2];
            pageData = new int[pageCount * 26];
        } else {
            offset = loadState & 65535;
            pageIndex = (loadState >> 16) & 255;
            stage = loadState >> 24;
        }

        // Each block starts with a 32-bit tag and a 32-bit length counted from the tag.
        int blockTag = readInt(pageBytes, offset);
        // End tag: loading is over, so the bytes and BitStream resource 2 are freed.
        if (blockTag == 1162757152) {
            pageBytes = null;
            BitStream.freeResource(2);
            return false;
        }

        // Unknown blocks are skipped whole, one per call.
        if (blockTag != 1279351122) {
            offset += readInt(pageBytes, offset + 4);
            loadState = (stage << 24) | (pageIndex << 16) | (offset & 65535);
            return true;
        }

        // Page block: its 8-byte header is followed by flags, a 16-bit tile map id and an image
        // id.
        int blockEnd = offset + readInt(pageBytes, offset + 4);
        offset += 8;

        byte[] paletteData = null;
        int blockFlags = pageBytes[offset++] & 255;
        short tileResId = readShort(pageBytes, offset);
        offset += 2;
        int imageResId = pageBytes[offset++] & 255;
        pageData[pageIndex * 26 + 23] = tileResId - 27;

        // The base image may be swapped for recoloured copies below; recolored records that, so
        // the base is released once no slot keeps it.
        Sprite image = BitStream.loadSprite(imageResId, 0);

        // Block flag 2 holds a palette list. Only a single entry recolours here; with several,
        // loadTileMap builds one image per palette from slots 24 and 25, -1 where none is given
        // (a page has two images). fallbackIds entries other than -1 override the file's ids and
        // must have at least paletteCount elements.
        pageData[pageIndex * 26 + 24] = pageData[pageIndex * 26 + 25] = -1;
        if ((blockFlags & 2) != 0) {
            int paletteCount = pageBytes[offset++] & 255;
            for (int i = 0; i < paletteCount; i++) {
                int paletteId = readShort(pageBytes, offset);
                offset += 2;
                if (fallbackIds != null && fallbackIds[i] != -1) {
                    paletteId = fallbackIds[i];
                }
                if (i < 2) {
                    pageData[pageIndex * 26 + 24 + i] = paletteId;
                }
            }

            pageImages[pageIndex * 2] = image;
            int paletteId = pageData[pageIndex * 26 + 24 + 0];
            if (paletteCount == 1 && paletteId != -1) {
                paletteData = readPalette(paletteId);
                pageImages[pageIndex * 2] = BitStream.recolorSprite(image, paletteData, -1);
                recolored = 1;
            }
        } else if ((blockFlags & 1) != 0 || (fallbackIds != null && fallbackIds[0] != -1)) {
            int paletteId;
            if (fallbackIds == null || fallbackIds[0] == -1) {
                paletteId = readShort(pageBytes, offset);
            } else {
                paletteId = fallbackIds[0];
            }

            if ((blockFlags & 1) != 0) {
                offset += 2;
            }

            paletteData = readPalette(paletteId);
            pageImages[pageIndex * 2] = BitStream.recolorSprite(image, paletteData, -1);
            recolored = 1;
        } else {
            pageImages[pageIndex * 2] = image;
        }

        // Two 16-bit view offsets and the anchor byte that setView reads.
        pageData[pageIndex * 26 + 19] = readShort(pageBytes, offset);
        offset += 2;
        pageData[pageIndex * 26 + 20] = readShort(pageBytes, offset);
        offset += 2;
        pageData[pageIndex * 26 + 21] = pageBytes[offset++] & 255;

        // A failed tile map discards every page loaded so far.
        if (!loadTileMap(pageIndex, tileResId, pageImages[pageIndex * 2])) {
            releasePages();
            pageBytes = null;
            return false;
        }

        // With several palettes, loadTileMap may have replaced the base image, which is then no
        // longer kept in a slot and must be released.
        if ((blockFlags & 2) != 0 && pageImages[pageIndex * 2] != image) {
            recolored = 1;
        }

        // Page flag 2 is set in loadTileMap from compression flag 2. It writes a second recoloured
        // image into the page's second pageImages slot, which tiles with flip flag 8 draw from.
        if ((pageData[pageIndex * 26 + 0] & 2) != 0) {
            // When no palette was read here, the bytes read for the image's resource id serve as
            // the palette source for the second image.
            if (paletteData == null) {
                paletteData = BitStream.readSpriteBytes(image.resourceId);
            }
            pageImages[pageIndex * 2 + 1] = BitStream.recolorSprite(image, paletteData, paletteSlot);
        }

        // Released only after the second image above has been built from it.
        if (recolored != 0) {
            BitStream.releaseSprite(image);
            image = null;
        }

        pageData[pageIndex * 26 + 17] = imageResId;

        // Sub-blocks run to the block's end or to an end tag; a region block goes to parseRegions,
        // which returns the offset after it, and any other block is skipped by its length.
        while (offset < blockEnd) {
            int tag = readInt(pageBytes, offset);
            if (tag == 1162757152) {
                break;
            }
            if (tag != 1515146821) {
                if (tag == 1346458696) {
                    offset += readInt(pageBytes, offset + 4);
                } else {
                    offset += readInt(pageBytes, offset + 4);
                }
            } else {
                offset = parseRegions(pageIndex, pageBytes, offset);
            }
        }

        // One page per call; stage carries over unchanged.
        pageIndex++;
        loadState = (stage << 24) | (pageIndex << 16) | (offset & 65535);

        return true;
    }

    /**
     * The header is an 8-byte magic/length, then width, height, cell bits, compression flags, tile
     * width, tile height and mirror flags. With compression bit 1 the tile sizes are log2, so 4
     * means 16.
     */
    private static boolean loadTileMap(int pageIndex, int resourceId, Sprite image) {
        int base = pageIndex * 26;

        final int TILE_MAP_MAGIC = 1347174745;

        DataStream in = BitStream.openStream(resourceId);
        byte[] data = BitStream.readBytes(in, BitStream.readLength(in));
        in.data = null;

        int offset = 0;
        // A wrong magic returns false, and loadPage then releases all pages.
        if (readInt(data, offset) != TILE_MAP_MAGIC) {
            return false;
        }
        offset += 8;

        int width = data[offset + 0] & 255;
        int height = data[offset + 1] & 255;
        byte cellBits = data[offset + 2];
        int compFlags = data[offset + 3] & 255;

        int tileW = data[offset + 4] & 255;
        int tileH = data[offset + 5] & 255;
        int mirrorFlags = data[offset + 6] & 255;

        offset += 7;

        // Mirror flags are only stored here, for other code to read.
        pageData[base + 18] = mirrorFlags;

        if ((compFlags & 1) != 0) {
            tileW = 1 << tileW;
            tileH = 1 << tileH;
        }

        pageData[base + 1] = width;
        pageData[base + 2] = height;
        pageData[base + 6] = tileW;
        pageData[base + 7] = tileH;
        // Derived sizes: a 20x15 map of 16-pixel tiles has 300 cells and measures 320x240 pixels.
        pageData[base + 3] = width * height;
        pageData[base + 4] = width * tileW;
        pageData[base + 5] = height * tileH;
        // Tiles per row of the tile image: a 128-pixel-wide image with 16-pixel tiles gives 8.
        pageData[base + 14] = image.images[0].getWidth() / tileW;
        pageData[base + 16] = 0;
        pageData[base + 10] = 0;
        pageData[base + 11] = 0;

        // The tile map gets the pageImages array and this page's base index, and the scroll starts
        // at 0.
        tileMaps[pageIndex] = new TileMap(width, height, pageImages, pageIndex * 2, tileW, tileH);

        int maskBits = 0;
        // Compression flag 0x10 adds a palette count (slot 22), a bit count for the per-cell mask,
        // then 16-bit palette ids.
        if ((compFlags & 0x10) != 0) {
            pageData[base + 22] = data[offset++] & 255;
            maskBits = data[offset++] & 255;

            for (int i = 0; i < pageData[base + 22]; i++) {
                short paletteId = readShort(data, offset);
                offset += 2;

                // A page has two images, so palettes after the second are read past.
                if (i >= 2) {
                    continue;
                }

                // Slot 24+i holds the override palette from loadPage, or -1 for the file's own.
                if (pageData[base + 24 + i] == -1) {
                    pageData[base + 24 + i] = paletteId;
                }

                // Each of the first two palettes recolours the image passed in into its own slot,
                // so palette 1 fills the page's second image.
                if (pageData[base + 24 + i] != -1) {
                    byte[] palette = readPalette(pageData[base + 24 + i]);
                    pageImages[pageIndex * 2 + i] = BitStream.recolorSprite(image, palette, -1);
                }
            }
        }

        int skipMask = 0;
        int imageMask = 0;

        // From bit 0 up, the per-cell bits are two flip bits when flag 4 is set, an image bit when
        // flag 2 is set, then the skip bit that flag 8 tests.
        if (cellBits != 0) {
            if ((compFlags & 4) != 0) {
                pageData[base + 0] |= 4;
                skipMask += 2;
                imageMask += 2;
            }
            if ((compFlags & 2) != 0) {
                pageData[base + 0] |= 2;
                skipMask++;
            }

            // skipMask and imageMask become bit masks for tileMask. Example: compression flags 4
            // and 2 both set gives skipMask = 1<<3 = 8 and imageMask = 1<<2 = 4.
            skipMask = 1 << skipMask;
            imageMask = 1 << imageMask;
        }

        // Tile indexes are one byte per cell in row order, and the per-cell bits start right after
        // them: a 20x15 map puts the bit stream at (offset+300)*8.
        BitStream.setBitSource(data);
        BitStream.setBitOffset((offset + width * height) << 3);

        int maskFlags = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The map receives the stored byte plus 1, so byte 0 becomes tile 1.
                int tileIndex = 1 + (data[offset++] & 255);
                int flipFlags = 0;

                if (cellBits != 0) {
                    // tileMask reads cellBits bits from the bit stream for each cell, so every
                    // cell must read in order, even when it is skipped.
                    int tileBits = BitStream.tileMask(cellBits);

                    // A skipped cell stays as the new TileMap holds it; its tile byte was already
                    // consumed, so the bytes stay aligned.
                    if ((compFlags & 8) != 0 && (tileBits & skipMask) != 0) {
                        continue;
                    }

                    // Flip bits follow drawTileFrame's codes: bit 0 gives transform 2 and bit 1
                    // transform 1.
                    if ((compFlags & 4) != 0) {
                        if ((tileBits & 1) != 0) { flipFlags |= 2; }
                        if ((tileBits & 2) != 0) { flipFlags |= 1; }
                    }

                    if ((compFlags & 2) != 0 && (tileBits & imageMask) != 0) {
                        // Flag 8 makes the cell draw from the page's second image.
                        flipFlags |= 8;
                    }
                }

                // A cell's mask bits are read after its flip bits, so both bit widths must match
                // the file.
                if (maskBits != 0) {
                    // Without maskBits, maskFlags stays 0 for every cell.
                    maskFlags = BitStream.tileMask(maskBits);
                }

                BitStream.setTile(tileMaps[pageIndex], x, y, tileIndex, flipFlags, maskFlags, false);
            }
        }

        // Releases the bit stream's hold on the tile data.
        BitStream.setBitSource(null);

        return true;
    }

    /**
     * Reads a region block into regionData, replacing any regions from an earlier page, and
     * returns the offset after the last region. Anything but the region tag is left unread.
     */
    public static int parseRegions(int pageIndex, byte[] data, int offset) {
        int tag = readInt(data, offset);

        if (tag != 1515146821) {
            return offset;
        }

        // Past the 8-byte tag and length; the length is not used, and the count byte decides how
        // much is read.
        offset += 8;

        regionCount = data[offset++] & 255;
        if (regionCount == 0) {
            return offset;
        }

        // Marks the page as having regions.
        pageData[pageIndex * 26 + 0] |= 1;

        regionData = new short[regionCount * 5];

        for (int i = 0, r = 0; i < regionCount; i++, r += 5) {
            // Each region is a 16-bit header, 16-bit x and y, then 8-bit width and height, all but
            // the header doubled on read. Example x=50, y=20, w=10, h=5 give left 100, top 40,
            // right 120, bottom 50.
            regionData[r] = readShort(data, offset);
            offset += 2;
            regionData[r + 1] = (short)(readShort(data, offset) << 1);
            offset += 2;
            regionData[r + 2] = (short)(readShort(data, offset) << 1);
            offset += 2;
            regionData[r + 3] = (short)(regionData[r + 1] + ((data[offset++] & 255) << 1));
            regionData[r + 4] = (short)(regionData[r + 2] + ((data[offset++] & 255) << 1));
        }

        return offset;
    }

    /**
     * Input is 8-bit fixed point. It tests regions for overlap with the box, edges inclusive, and
     * matches type 0x4000 (entry zone, only on reset and id bit 0x1000 clear), 0x6000 (message
     * zone) and 0xA000 (warp zone, only on reset). Each type records only its first hit. The entry
     * and warp zones pack the region index in the high 16 bits and the id in the low 16.
     */
    public static int countRegions(int minX, int minY, int maxX, int maxY, boolean reset) {
        // Fixed point to whole pixels, dropping the fraction.
        minX >>= 8;
        maxX >>= 8;
        minY >>= 8;
        maxY >>= 8;

        int r = 0;
        int matched = 0;

        // The message zone is recomputed on every call, while the entry and warp zones persist
        // between calls unless reset is set.
        messageZone = -1;

        if (reset) {
            entryZone = -1;
            warpZone = -1;
        }

        // r advances by 5 per region on both paths, so it always points at a header.
        for (int i = 0; i < regionCount; i++) {
            int type = regionData[r] & 0xE000;

            // Types 0x4000, 0x6000, 0xA000 and 0xC000 reach the overlap test; 0xC000 then matches
            // no case below.
            if (type == 0 || type == 0x2000 || type == 0xE000 || type == 0x8000) {
                r += 5;
                continue;
            }

            int id = regionData[r++] & 0x1FFF;
            int left = regionData[r++];
            int top = regionData[r++];
            int right = regionData[r++];
            int bottom = regionData[r++];

            // Edges are inclusive: a box spanning 10..20 touches a region spanning 20..30.
            if (maxX >= left && maxY >= top && minX <= right && minY <= bottom) {
                switch (type) {
                    case 0x4000:
                        if (reset && entryZone == -1 && (id & 0x1000) == 0) {
                            entryZone = ((i & 65535) << 16) | (id & 65535);
                            matched++;
                        }
                        break;
                    case 0x6000:
                        if (messageZone == -1) {
                            messageZone = id;
                            matched++;
                        }
                        break;
                    case 0xA000:
                        if (reset && warpZone == -1) {
                            warpZone = (i << 16) | (id & 65535);
                            matched++;
                        }
                        break;
                }
            }
        }

        // The number of new records from this call: at most 3 with reset, at most 1 without.
        return matched;
    }

    public static byte[] collisionMap;

    /**
     * Builds one byte per cell for the page, 1 by default, then paints region rectangles in four
     * passes, so later passes overwrite earlier ones: type 0 gives 0, type 0x2000 gives 1 or 3 by
     * header bit 0, type 0 with bit 0x1000 gives 4, and type 0xC000 with bit 0x1000 gives 2 plus
     * id bits 6-11 moved to bits 2-7. Returns true.
     */
    public static boolean buildCollisionMap(int pageIndex) {
        int base = 26 * pageIndex;

        collisionMap = new byte[pageData[base + 3]];

        for (int i = 0; i < collisionMap.length; i++) {
            collisionMap[i] = 1;
        }

        int fillValue = 0;
        int matchMask = 0;
        int offset = 0;

        for (int pass = 0; pass < 4; pass++) {
            switch (pass) {
                case 0:
                    matchMask = 0x0;
                    fillValue = 0;
                    break;
                case 1:
                    matchMask = 0x2000;
                    fillValue = 1;
                    break;
                case 2:
                    matchMask = 0x0;
                    fillValue = 4;
                    break;
                case 3:
                    matchMask = 0xC000;
                    fillValue = 2;
                    break;
            }

            offset = 0;

            for (int i = 0; i < regionCount; i++) {
                // The short sign-extends, but the 0xE000 mask drops the extended bits, so a
                // type-0xC000 header, negative as a short, still matches pass 3.
                if ((regionData[offset] & 0xE000) != matchMask) {
                    offset += 5;
                    continue;
                }

                // Passes 2 and 3 take only regions whose header has bit 0x1000.
                if ((pass == 2 || pass == 3) && (regionData[offset] & 0x1000) == 0) {
                    offset += 5;
                    continue;
                }

                if (pass == 1) {
                    fillValue = (regionData[offset] & 1) == 0 ? 1 : 3;
                }

                int id = regionData[offset++] & 0x1FFF;

                if (pass == 3) {
                    // Example: id 0x1C0 gives (0x1C0 & 0xFC0)>>6 = 7, which shifts to 28, and
                    // adding 2 makes 30.
                    fillValue = (fillValue & 3) | ((((id & 0xFC0) >> 6) << 2));
                }

                // Pixels to cells: the start rounds down and the end rounds to the nearest cell,
                // covering cells min..max-1. With 16-pixel tiles, left 100 and right 120 give
                // columns 6 and 7, since the end is (120+8)/16 = 8.
                int minX = regionData[offset++] / pageData[base + 6];
                int minY = regionData[offset++] / pageData[base + 7];
                int maxX = (regionData[offset++] + (pageData[base + 6] >> 1)) / pageData[base + 6];
                int maxY = (regionData[offset++] + (pageData[base + 7] >> 1)) / pageData[base + 7];

                // Both ends are capped at the map size, and the loops stop before it.
                if (minX > pageData[base + 1]) {
                    minX = pageData[base + 1];
                }
                if (maxX > pageData[base + 1]) {
                    maxX = pageData[base + 1];
                }

                if (minY > pageData[base + 2]) {
                    minY = pageData[base + 2];
                }
                if (maxY > pageData[base + 2]) {
                    maxY = pageData[base + 2];
                }

                for (int y = minY; y < maxY; y++) {
                    int row = y * pageData[base + 1];

                    for (int x = minX; x < maxX; x++) {
                        collisionMap[row + x] = (byte)fillValue;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Writes value into every cell that a fixed-point pixel rectangle touches, the start rounding
     * down and the end rounding up, clamped to the map. Example with 16-pixel tiles: minX 0x6400
     * (100 px) gives 6, and maxX 0x7800 (120 px) gives (120+15)/16 = 8. buildCollisionMap must
     * have run first.
     */
    public static void fillCollision(int pageIndex, int minX, int minY, int maxX, int maxY, byte value) {
        int base = 26 * pageIndex;
        int tileW = pageData[base + 6];
        int tileH = pageData[base + 7];

        int startX = (minX >> 8) / tileW;
        int startY = (minY >> 8) / tileH;
        int endX = ((maxX >> 8) + tileW - 1) / tileW;
        int endY = ((maxY >> 8) + tileH - 1) / tileH;

        if (startX < 0) {
            startX = 0;
        } else if (startX > pageData[base + 1]) {
            startX = pageData[base + 1];
        }

        if (endX < 0) {
            endX = 0;
        } else if (endX > pageData[base + 1]) {
            endX = pageData[base + 1];
        }

        if (startY < 0) {
            startY = 0;
        } else if (startY > pageData[base + 2]) {
            startY = pageData[base + 2];
        }

        if (endY < 0) {
            endY = 0;
        } else if (endY > pageData[base + 2]) {
            endY = pageData[base + 2];
        }

        for (int y = startY; y < endY; y++) {
            int row = y * pageData[base + 1];
            for (int x = startX; x < endX; x++) {
                collisionMap[row + x] = value;
            }
        }
    }

    /**
     * One image and one glyph table per font slot. A table holds the cell width at byte 1, the
     * cell height at byte 2 and the cells per image row at byte 3, then, from byte 4, two bytes
     * per char code: the cell number, then the advance.
     */
    public static Sprite[] fontImages;
    public static Object[] fontData;

    /**
     * The current text and its lines, each line entry packing the length into the high 16 bits and
     * the start into the low 16; the menu and drawWrapped draw from them.
     */
    public static char[] textChars;
    public static int[] lineOffsets;
    /**
     * Ten chars in which drawNumber builds digits, least significant first.
     */
    public static char[] textBuffer;
    public static Sprite decorImage;

    /**
     * Glyphs drawn since the last reset, and the cap drawChars obeys when it is non-zero;
     * truncated reports that the cap hid glyphs.
     */
    public static int charCount;
    public static int charLimit;
    public static boolean truncated;
    /**
     * Bank selector for the resource ids of loadTextResource.
     */
    public static int fontIndex;

    /**
     * Sizes the font slots; must run before any font, number or menu call.
     */
    public static void initTextBuffers(int fontCount) {
        fontImages = new Sprite[fontCount];
        fontData = new Object[fontCount];
        textBuffer = new char[10];

        charLimit = 0;
        fontIndex = 0;
    }

    /**
     * Releases every font and the decoration image and drops the text buffers.
     */
    public static void releaseText() {
        releaseFonts(-1);
        fontImages = null;
        fontData = null;
        textBuffer = null;

        if (decorImage != null) {
            BitStream.releaseSprite(decorImage);
            decorImage = null;
        }

        clearTextRefs();
    }

    /**
     * Reads the 32-bit little-endian length straight from the stream, with no skipHeader, then the
     * glyph table.
     */
    public static void loadFont(int fontSlot, int imageId, int resourceId) {
        fontImages[fontSlot] = BitStream.loadSprite(imageId, 0);

        DataStream in = BitStream.openStream(resourceId);
        int length = (in.data[in.pos++] & 255) + ((in.data[in.pos++] & 255) << 8) + ((in.data[in.pos++] & 255) << 16) + ((in.data[in.pos++] & 255) << 24);
        byte[] table = BitStream.readBytes(in, length);
        in.data = null;

        fontData[fontSlot] = table;

        // Forces the advance of glyph 0x20 and glyph 0xD7 to 6. Each table entry is 2 bytes from
        // offset 4 (cell, advance), so byte 69 is glyph 32's advance and 435 is glyph 215's. The
        // table must be at least 436 bytes.
        table[69] = 6;
        table[435] = 6;
    }

    /**
     * A fontIndex of -1 releases every slot, any other value only that slot; the shared text is
     * dropped either way.
     */
    public static void releaseFonts(int fontIndex) {
        for (int i = 0; i < fontImages.length; i++) {
            if (fontIndex != -1 && fontIndex != i) {
                continue;
            }

            if (fontImages[i] != null) {
                BitStream.releaseSprite(fontImages[i]);
                fontImages[i] = null;
            }

            if (fontData[i] != null) {
                fontData[i] = null;
            }
        }

        clearTextRefs();
    }

    public static void clearTextRefs() {
        textChars = null;
        lineOffsets = null;
    }

    /**
     * Points the shared text at a caller's buffers; the menu uses this to put its own text back on
     * each frame.
     */
    public static void setText(char[] chars, int[] lines) {
        textChars = chars;
        lineOffsets = lines;
    }

    /**
     * The resource id is fontIndex*28 + textIndex; the text is decoded and split, and the line
     * count is returned.
     */
    public static int loadTextResource(int textIndex) {
        DataStream in = BitStream.openStream((fontIndex * 28) + textIndex);

        byte[] raw = BitStream.readBytes(in, BitStream.readLength(in));
        in.data = null;

        textChars = decodeText(raw, raw.length);

        return splitLines();
    }

    /**
     * Two passes over textChars: the first counts lines and the second records each one. A '\n'
     * ends a line and '\0' ends the text. Example "AB\nC\0\0" gives two lines, entries 0x20000
     * (length 2 at 0) and 0x10003 (length 1 at 3).
     */
    public static int splitLines() {
        lineOffsets = null;

        if (textChars == null) {
            return 0;
        }

        int length = textChars.length;
        int cur = 0;
        int lines = 0;

        while (cur < length) {
            char c = textChars[cur++];
            if (c == '\0') {
                lines++;
                break;
            }
            if (cur >= length) {
                lines++;
                break;
            }
            if (c == '\n') {
                lines++;
            }
        }

        if (lines > 0) {
            lineOffsets = new int[lines];

            int line = 0;
            int start = 0;
            int i = 0;

            lineOffsets[line] = start;
            while (i < length) {
                char c = textChars[i++];
                if (c != '\n' && c != '\0' && i < length) {
                    continue;
                }

                // The length excludes the terminating '\n' or '\0'.
                lineOffsets[line] |= (i - lineOffsets[line] - 1) << 16;

                if (++line < lines) {
                    start = i;
                    lineOffsets[line] = start;
                }

                if (c == '\0') {
                    break;
                }
            }
        }

        return lines;
    }

    /**
     * Line height is the font's cell height.
     */
    public static int fontHeight(int fontSlot) {
        byte[] data = (byte[])fontData[fontSlot];
        return data[2];
    }

    /**
     * Sums the glyph advances of one line; an '@' and the char after it add nothing. Returns 0
     * when there is no text or the line is past the end.
     */
    public static int measureLine(int fontSlot, int line) {
        if (textChars == null || line >= lineOffsets.length) {
            return 0;
        }

        int count = lineOffsets[line] >> 16;
        int start = lineOffsets[line] & 65535;

        byte[] data = (byte[])fontData[fontSlot];
        int width = 0;

        for (int i = 0; i < count; i++) {
            int ch = textChars[start + i] & 255;

            if (ch == '@') {
                i++;
            } else {
                int charWidth = data[4 + (ch << 1) + 1];
                if (charWidth != 0) {
                    width += charWidth;
                }
            }
        }

        return width;
    }

    /**
     * Draws one glyph at a box-relative x and returns the x after its advance; a glyph with
     * advance 0 is skipped. An alignWidth other than -1 centres the glyph in that width, and a
     * null Graphics only measures.
     */
    public static int drawChar(Graphics g, char ch, int x, int y, int fontSlot, int alignWidth) {
        int code = ch & 255;
        byte[] data = (byte[])fontData[fontSlot];
        byte width = data[4 + (code << 1) + 1];

        if (width > 0) {
            if (alignWidth != -1) {
                x += (alignWidth - width) >> 1;
            }

            if (ch != ' ' && ch != '\u00d7' && ch != '\u00b6' && g != null) {
                byte cellW = data[1];
                byte cellH = data[2];
                int cell = data[4 + (code << 1) + 0] & 255;
                // Example: cell 21 with 8 cells per row sits at row 2, column 5.
                int row = cell / data[3];
                int col = cell - (row * data[3]);

                g.drawRegion(fontImages[fontSlot].images[0], col * cellW, row * cellH, cellW, cellH, 0, boxX + x, boxY + y, Graphics.TOP | Graphics.LEFT);
            }

            x += width;
        }

        return x;
    }

    /**
     * Draws text from line, wrapping at the low 16 bits of lines; bits 16-23 stop after that many
     * drawn rows, and bits 24+ limit how many text lines are read. The low byte of align centres
     * horizontally (11) or on both axes (15), bits 8-15 add line spacing, and non-zero bits 16-23
     * return the end x instead of y. Rows before window are counted but not drawn. A null Graphics
     * returns the wrapped row count.
     */
    public static int drawWrapped(Graphics g, int line, int x, int y, int align, int lines, int window, int fontSlot) {
        int linesToDraw = lines >> 24;
        int autoTrim = (lines >> 16) & 255;
        int wrapWidth = lines & 65535;

        if (textChars == null) {
            return 0;
        }

        byte[] fontInfo = (byte[])fontData[fontSlot];
        int lineHeight = fontInfo[2];
        int maxLines;
        // maxLines is an end index; when linesToDraw is 0 or would run past the text, it reads to
        // the last line.
        if (linesToDraw > 0 && line + linesToDraw <= lineOffsets.length) {
            maxLines = line + linesToDraw;
        } else {
            maxLines = lineOffsets.length;
        }

        byte lineSpacing = (byte)((align >> 8) & 255);

        int count = lineOffsets[line] >> 16;
        int start = lineOffsets[line] & 65535;
        int linesDone = 0;
        int endX;

        if (wrapWidth != 0) {
            while (true) {
                int segment = 0;
                endX = x;

                // An empty text line still takes a row and counts toward window and autoTrim.
                if (count == 0) {
                    if (g != null && (maxLines == 0 || (maxLines != 0 && linesDone >= window))) {
                        y += lineHeight + lineSpacing;
                        if (maxLines != 0 && autoTrim != 0 && --autoTrim <= 0) {
                            return ((align >> 16) & 255) == 0 ? y : endX;
                        }
                    }

                    linesDone++;
                }

                while (segment < count) {
                    int yCursor = y;
                    int curW = 0;
                    int lastBreakW = 0;
                    endX = 0;
                    int nextBreak = segment;
                    int i;

                    for (i = segment; i < count; i++) {
                        char c = textChars[start + i];

                        if (c != '\u00a7' && c != '~') {
                            if (c == '@') {
                                i++;
                            } else {
                                if (c == '\u00b6') {
                                    nextBreak = i - 1;
                                    lastBreakW = curW;
                                    break;
                                }

                                if (c == ' ') {
                                    lastBreakW = curW;
                                    nextBreak = i - 1;
                                }

                                curW += fontInfo[4 + ((c & 255) << 1) + 1];
                            }

                            // The scan stops once the width reaches wrapWidth, so the break falls
                            // at the last space seen before that.
                            if (curW >= wrapWidth) {
                                break;
                            }
                        }
                    }

                    if (i >= count) {
                        nextBreak = count - 1;
                        lastBreakW = curW;
                    } else if (nextBreak == segment) {
                        nextBreak = i + 1;
                        lastBreakW = curW;
                    }

                    if (g != null && (maxLines == 0 || (maxLines != 0 && linesDone >= window))) {
                        int size = nextBreak - segment + 1;

                        int drawX = x;
                        switch (align & 255) {
                            case 11:
                                drawX = x - (lastBreakW >> 1);
                                break;
                            case 15:
                                drawX = x - (lastBreakW >> 1);
                                yCursor = y - ((lineHeight + lineSpacing) >> 1);
                                break;
                        }

                        endX = drawChars(g, textChars, start + segment, size, drawX, yCursor, fontSlot);
                        y += lineHeight + lineSpacing;

                        if (maxLines != 0 && autoTrim != 0 && --autoTrim <= 0) {
                            return ((align >> 16) & 255) == 0 ? y : endX;
                        }
                    }

                    // nextBreak+2 steps over the space or break mark. Example "ab cd" breaking at
                    // the space: nextBreak 1 draws "ab", and the next segment starts at 3 with
                    // "cd".
                    segment = nextBreak + 2;
                    linesDone++;
                }

                if (++line >= maxLines) {
                    break;
                }

                count = lineOffsets[line] >> 16;
                start = lineOffsets[line] & 65535;
            }
        } else {
            // Without a wrap width, only this one line is drawn, aligned by its measured width.
            endX = x;
            int w = measureLine(fontSlot, line);

            switch (align & 255) {
                case 11:
                    x -= (w >> 1);
                    break;
                case 15:
                    x -= (w >> 1);
                    y -= lineHeight >> 1;
                    break;
            }

            if (g != null) {
                endX = drawChars(g, textChars, start, count, x, y, fontSlot);
            }

            y += lineHeight + lineSpacing;
        }

        if (g != null) {
            return ((align >> 16) & 255) == 0 ? y : endX;
        }

        return linesDone;
    }

    public static int drawChars(Graphics g, char[] chars, int start, int count, int x, int y, int fontSlot) {
        x += boxX;
        y += boxY;

        int end = start + count;
        // truncated reflects this call only.
        truncated = false;

        byte[] fontInfo = (byte[])fontData[fontSlot];
        byte cellWidth = fontInfo[1];
        byte cellHeight = fontInfo[2];

        for (int i = start; i < end; i++) {
            int ch = chars[i] & 255;

            if (ch == '@') {
                int cur = chars[++i] - 'a';
                if (decorImage != null) {
                    g.drawRegion(decorImage.images[0], (cur * 0), 0, (0), 0, 0, x, y, Graphics.TOP | Graphics.LEFT);
                    x += (0);
                }
            } else {
                boolean skip = ch == '\u00a7' || ch == '~';

                if (!skip) {
                    byte advance = fontInfo[4 + (ch << 1) + 1];
                    if (advance != 0) {
                        boolean blank = ch == ' ' || ch == '\u00d7';

                        if (!blank) {
                            int cell = fontInfo[4 + (ch << 1) + 0] & 255;
                            int row = cell / fontInfo[3];
                            int col = cell - (row * fontInfo[3]);
                            int srcX = col * cellWidth;
                            int srcY = row * cellHeight;

                            if (charLimit == 0 || charCount < charLimit) {
                                g.drawRegion(fontImages[fontSlot].images[0], srcX, srcY, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                truncated = true;
                            }

                            charCount++;
                        }

                        x += advance;
                    }
                }
            }
        }

        return x - boxX;
    }

    /**
     * Draws value in decimal at a box-relative x, y and returns the end x. width pads with leading
     * zeros. An alignWidth of -1 draws from x, -2 returns the char count without drawing, and any
     * other value centres the number in that width.
     */
    public static int drawNumber(Graphics g, int value, int x, int y, int width, boolean unused, int alignWidth, int fontSlot) {
        int neg = 0;
        int len = 0;

        x += boxX;
        y += boxY;

        if (value < 0) {
            neg = 1;
            value = -value;
        }

        if (value == 0) {
            textBuffer[len++] = '0';
        } else {
            // Digits go in least significant first and are drawn from the end of the buffer, so
            // they come out in reading order.
            while (value > 0) {
                textBuffer[len++] = (char)(48 + (value % 10));
                value /= 10;
            }

            if (neg != 0) {
                textBuffer[len++] = '-';
            }
        }

        // Padding fills the buffer up to width, but never past its 10 chars. Example: 42 with
        // width 4 builds '2','4','0','0' and draws "0042".
        if (width > 0 && width - len - neg > 0) {
            for (int i = Math.min(width - len - neg, 10 - len); i > 0; i--) {
                textBuffer[len++] = 48;
            }
        }

        if (alignWidth == -2) {
            return len;
        }

        byte[] fontInfo = (byte[])fontData[fontSlot];

        if (alignWidth != -1) {
            int w = 0;
            for (int i = len; --i >= 0;) {
                int ch = textBuffer[i];
                byte advance = fontInfo[4 + (ch << 1) + 1];
                if (advance != 0) {
                    w += advance;
                }
            }

            x += (alignWidth - w) >> 1;
        }

        while (--len >= 0) {
            char ch = textBuffer[len];
            byte advance = fontInfo[4 + (ch << 1) + 1];
            if (advance != 0) {
                if (g != null) {
                    byte cellW = fontInfo[1];
                    byte cellH = fontInfo[2];
                    int cell = fontInfo[4 + (ch << 1) + 0] & 255;
                    int row = cell / fontInfo[3];
                    int col = cell - (row * fontInfo[3]);

                    g.drawRegion(fontImages[fontSlot].images[0], col * cellW, row * cellH, cellW, cellH, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }

                x += advance;
            }
        }

        return x - boxX;
    }

    public static void replaceMarkers(int line, int markerIndex, int number, char[] value, int offset, int count) {
        int cur = 0;
        boolean replaced = false;
        boolean skipped = false;

        if (value == null) {
            // Digit count only; the digits sit reversed in textBuffer and are read back from its
            // end.
            cur = drawNumber(null, number, 0, 0, 0, true, -2, 0);
        }

        int index = 0;
        for (int i = line; i < lineOffsets.length; i++) {
            int len = lineOffsets[i] >> 16;
            int ofs = lineOffsets[i] & 65535;

            for (int c = 0; c < len; c++) {
                if (textChars[ofs + c] == '~') {
                    if (index == markerIndex) {
                        replaced = true;
                        if (value == null) {
                            if (--cur >= 0) {
                                textChars[ofs + c] = textBuffer[cur];
                            } else {
                                textChars[ofs + c] = '\u00a7';
                            }
                        } else {
                            if (cur < count) {
                                textChars[ofs + c] = value[offset + cur++];
                            } else {
                                textChars[ofs + c] = '\u00a7';
                            }
                        }
                    } else if (!skipped) {
                        // A run that is not the target is counted once it ends, at the next
                        // non-'~' char.
                        skipped = true;
                    }
                } else {
                    // The first char after the target run ends the work. Because the run's '~' are
                    // overwritten, a later call counts one run fewer before the runs after it.
                    if (replaced) {
                        break;
                    }
                    if (skipped) {
                        skipped = false;
                        index++;
                    }
                }
            }

            if (replaced) {
                break;
            }
        }
    }

    /**
     * Menu state: 30 loads text, 31 draws only the frame and is left alone by updateMenu, 32 moves
     * on to 34, 33 handles pendingAction, 34 shows text, and 35 closes.
     */
    public static int menuState;
    /**
     * menuFlags bits: 1 asks for a redraw, 16 makes the first option the default on a new page, 64
     * marks a highlight marker or change, and 128 means the option row is shown.
     */
    public static int menuFlags;
    public static int menuTextId;
    public static int menuItem;
    public static int menuLineCount;

    /**
     * cursorValue packs the page count into bits 0-7, the page into 8-15 and the chosen option
     * into 16-23, with 0x1000000 for section mode.
     */
    public static int cursorValue;
    /**
     * menuPos is the reveal group being shown, and cursorMax is the group count from a measuring
     * pass.
     */
    public static int menuPos;
    public static int cursorMax;
    /**
     * Letter index from an '@' marker, 'a' being 0; lastHighlight holds the value that
     * drawMenuLines started with.
     */
    public static int highlight;
    public static int lastHighlight;
    /**
     * When it is non-zero, only lines whose bit is set are drawn.
     */
    public static int hiddenMask;
    /**
     * Read in state 33: 1 closes, 2 goes to the next page, and 3 and 4 open section A or B.
     */
    public static int pendingAction;

    public static byte[] menuBytes;
    public static int menuWidth;
    public static int menuHeight;
    public static int itemHeight;
    public static int activeFont;
    public static int arrowFont;
    /**
     * Glyph cap for the typewriter reveal; 0 means the text shows in full.
     */
    public static int revealLimit;
    public static char[] menuText;
    public static int[] menuLines;

    /**
     * Prepares a menu that updateMenu loads on its next call; the font must already be loaded. The
     * height fits three rows of itemHeight+1 plus 8 and is rounded up to even: itemHeight 10 gives
     * 41, then 42.
     */
    public static void initMenu(int menuId, int itemId, int lineCount, int width, int fontId, int arrowFontId, int flags) {
        activeFont = fontId;
        itemHeight = fontHeight(activeFont);
        menuWidth = width;
        menuHeight = 8 + (itemHeight + 1) * 3;

        if ((menuHeight & 1) != 0) {
            menuHeight++;
        }

        menuItem = itemId;
        menuLineCount = lineCount;
        menuTextId = menuId;

        menuState = 30;
        menuFlags = flags;
        menuFlags &= ~64;

        lastHighlight = -1;
        highlight = -1;
        pendingAction = 0;
        arrowFont = arrowFontId;
        cursorValue = 0;
        revealLimit = 1;
    }

    public static void clearMenu() {
        hiddenMask = 0;
        menuText = null;
        menuLines = null;
        clearTextRefs();
    }

    /**
     * Handles input while text is showing, in state 34.
     */
    public static void updateCursor(int key) {
        if (menuState != 34) {
            return;
        }

        int pageCount = cursorValue & 255;
        int page = (cursorValue >> 8) & 255;

        // In plain text mode select advances the reveal: a group still being revealed shows in full
        // (revealLimit 0), and a whole one moves menuPos on. Key 0x15 jumps to the end and closes
        // the menu.
        if (cursorValue == 0 || cursorValue == 0x1000000 || pageCount == 0 || page <= 0) {
            if (!((keyState & 1) != 0 && (keyState & 24) == 0) && key != '\u0016') {
                if (menuPos < cursorMax - 1) {
                    if (key == '\u0015') {
                        menuPos = cursorMax;
                        menuState = 35;
                    }
                }
            } else {
                if (revealLimit != 0) {
                    revealLimit = 0;
                } else {
                    revealLimit = 1;
                    menuPos++;
                }

                menuFlags |= 1;
            }
        } else {
            // On a page, left alone picks option 0 and right alone picks option 1; the test needs
            // keyState to equal that bit, so any other held key blocks it.
            if (keyState == 8) {
                cursorValue = (cursorValue & 65535);
                menuFlags |= 1;
            } else if (keyState == 16) {
                cursorValue = 65536 | (cursorValue & 65535);
                menuFlags |= 1;
            } else {
                // Select or key 0x16 moves on one group and asks for a redraw.
                if ((keyState & 1) != 0 || key == '\u0016') {
                    menuPos++;
                    menuFlags |= 1;
                }
            }
        }
    }

    /**
     * Advances the menu one step per call and returns true once it has closed and cleared its
     * text.
     */
    public static boolean updateMenu() {
        // Other text may have taken the shared buffers since the last call, so the menu's own are
        // put back first.
        setText(menuText, menuLines);

        switch (menuState) {
            case 30: {
                loadTextResource(menuTextId);
                menuText = textChars;
                menuLines = lineOffsets;

                int item = menuItem == -1 ? 0 : menuItem;
                int ofs = lineOffsets[item] & 65535;

                // An item line that starts with '@' and a letter sets the first highlight; the
                // |0x20 folds case, so 'B' and 'b' both give 1.
                if (textChars[ofs] == '@') {
                    highlight = (textChars[ofs + 1] | 0x20) - 97;
                    menuFlags |= 64;
                }

                cursorValue = 0;
                menuPos = 0;
                // A measuring pass with a null Graphics counts the reveal groups.
                cursorMax = drawMenuBox(null, 0, 0, 0);
                menuState = 31;
                menuFlags &= ~1;
                break;
            }
            case 32: {
                menuState = 34;
                break;
            }
            case 33: {
                if (pendingAction != 0) {
                    int pageCount = cursorValue & 255;
                    int page = (cursorValue >> 8) & 255;
                    // Header letters 2 and 3 give the line counts of sections A and B: the header
                    // "@zcb" gives 2 and 1.
                    int sectionALines = (textChars[2] | 0x20) - 97;
                    int sectionBLines = (textChars[3] | 0x20) - 97;

                    if (pendingAction == 1 || (sectionALines == 0 && sectionBLines == 0)) {
                        menuState = 35;
                        break;
                    }

                    // Next page keeps the page count and resets the option to the default.
                    if (pendingAction == 2) {
                        page++;
                        cursorValue = (((menuFlags & 16) != 0 ? 0 : 1) << 16) | ((page & 255) << 8) | (pageCount & 255);
                    } else {
                        cursorValue = 0x1000000;
                        if (pendingAction == 3 && sectionALines > 0) {
                            menuItem = 3;
                        } else if (pendingAction == 4 && sectionBLines > 0) {
                            menuItem = 3 + sectionALines;
                        } else {
                            menuState = 35;
                            break;
                        }
                    }

                    cursorMax = drawMenuBox(null, 0, 0, 0);
                    menuPos = 0;
                    menuFlags |= 1;
                    menuState = 34;
                    pendingAction = 0;
                }

                break;
            }
            case 34: {
                menuFlags |= 1;

                // Past the last group: with no pages the menu closes; on page 0, the intro, it
                // moves to page 1; on a page in range it waits for an action in state 33; past the
                // last page it closes.
                if (menuPos >= cursorMax) {
                    int pageCount = cursorValue & 255;

                    if (pageCount == 0) {
                        menuState = 35;
                    } else {
                        int page = (cursorValue >> 8) & 255;

                        if (page <= pageCount) {
                            if (page == 0) {
                                page++;
                                cursorValue = (((menuFlags & 16) != 0 ? 0 : 1) << 16) | ((page & 255) << 8) | (pageCount & 255);
                                cursorMax = drawMenuBox(null, 0, 0, 0);
                                menuPos = 0;
                                menuFlags |= 1;
                            } else {
                                menuState = 33;
                            }
                        } else {
                            menuState = 35;
                        }
                    }
                }

                break;
            }
            case 35: {
                clearMenu();
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the menu's background and white border, then, in state 34, its current group; returns
     * false once the menu is closed.
     */
    public static boolean drawMenuFrame(Graphics g, int unused0, int x, int y, int textX, int bgColor) {
        if (menuState == 35) {
            return false;
        }

        // In state 34 the frame is repainted only when bit 1 asks for it.
        if (menuState == 34 && (menuFlags & 1) == 0) {
            // No redraw needed.
        } else {
            g.setColor(bgColor);
            g.fillRect(boxX + x, boxY + y, menuWidth, menuHeight);
            g.setColor(16777215);
            g.drawRect(boxX + x, boxY + y, menuWidth - 1, menuHeight - 1);
        }

        setText(menuText, menuLines);

        if (menuState != 34) {
            return true;
        }

        menuFlags &= ~1;
        int draw = menuPos;

        // Keeps the last group on screen once menuPos has moved past it.
        if (draw >= cursorMax) {
            draw = cursorMax - 1;
        }

        drawMenuBox(g, textX, y, draw);

        // Two more glyphs are shown on each frame while the reveal runs.
        if (revealLimit != 0) {
            revealLimit += 2;
        }

        return true;
    }

    /**
     * Works out which text lines make up the current menu view and draws them, plus the option row
     * on the last group of a page. With a null Graphics it returns the group count instead.
     */
    public static int drawMenuBox(Graphics g, int textX, int y, int group) {
        int sectionALines = 0;
        int sectionBLines = 0;
        int introLines = 0;
        int page = 0;
        int pageCount = 0;
        int option = 0;
        int lineHeightBase = 0;
        int lineCount = 0;
        int itemIndex = 0;

        if ((cursorValue & 0x1000000) == 0 && (lineOffsets[0] >> 16) >= 7 && textChars[0] == '@' && (textChars[1] | 0x20) == 'z') {
            sectionALines = (textChars[2] | 0x20) - 97;
            sectionBLines = (textChars[3] | 0x20) - 97;
            introLines = (textChars[4] | 0x20) - 97;
            pageCount = (textChars[5] | 0x20) - 97;

            page = (cursorValue >> 8) & 255;
            option = (cursorValue >> 16) & 255;

            // Without an intro, page 0 is passed over straight to page 1.
            if (page == 0 && introLines == 0) {
                page++;
                cursorValue = ((((menuFlags & 16) != 0 ? 0 : 1) << 16) | ((page & 255) << 8) | (pageCount & 255));
            }

            if (page == 0) {
                itemIndex = 3 + sectionALines + sectionBLines;
                lineCount = introLines;
                cursorValue = ((((menuFlags & 16) != 0 ? 0 : 1) << 16) | pageCount);
            } else if (page > pageCount) {
                return -1;
            } else {
                itemIndex = 3 + introLines + sectionALines + sectionBLines + (page - 1);

                // When the header is too short to hold this page's letter, the page gets one line.
                if (4 + page >= lineOffsets[0] >> 16) {
                    lineCount = 1;
                } else {
                    lineCount = (textChars[6 + page] | 0x20) - 97;
                }
            }
        } else {
            // Plain text: every line (-1 means to the end), or menuLineCount lines from menuItem.
            if (menuItem == -1) {
                itemIndex = 0;
                lineCount = -1;
            } else {
                itemIndex = menuItem;
                lineCount = menuLineCount;
            }
        }

        int lines = drawMenuLines(g, textX + 4, y + 4, group, menuWidth - 8, itemIndex, lineCount);

        if (g != null && pageCount != 0 && page > 0 && menuPos >= cursorMax - 1) {
            // leftWidth doubles the arrow's width to leave a gap; rightWidth is the width of the
            // right label.
            int leftWidth = drawChar(null, '\u00b1', 0, 0, arrowFont, -1);
            leftWidth += leftWidth;
            int rightWidth = measureLine(activeFont, 2);

            // lines holds the y after the text, and the option row goes halfway into the space
            // left above the bottom row. Example: y=100, menuHeight 44, itemHeight 11 and text
            // ending at 124 give (100+44-11-1-124)>>1 = 4, so the row sits at 128.
            lines += (y + menuHeight - itemHeight - 1 - lines) >> 1;

            if (option == 0) {
                // Bobs the arrow up to 3 pixels with a 16.16 sine of tickCount.
                drawChar(g, '\u00b1', textX + 6 + ((BitStream.sine(tickCount << 5) * 3) >> 16), lines, arrowFont, -1);
            }

            // The left label follows the arrow space, and the right label ends 6 pixels inside the
            // right edge.
            drawChars(g, textChars, lineOffsets[1] & 65535, lineOffsets[1] >> 16, textX - 6 + 6 + leftWidth, lines, activeFont);

            if (option == 1) {
                drawChar(g, '\u00b1', textX + menuWidth - rightWidth - leftWidth - 6 + ((BitStream.sine(tickCount << 5) * 3) >> 16), lines, arrowFont, -1);
            }

            drawChars(g, textChars, lineOffsets[2] & 65535, lineOffsets[2] >> 16, textX - 6 + menuWidth - rightWidth - 6, lines, activeFont);
            menuFlags |= 128;
        } else {
            menuFlags &= ~128;
        }

        return lines;
    }

    /**
     * Wraps lines to width in groups of up to 3 segments. Each group is one reveal step, and only
     * the given group is drawn. A null Graphics returns the number of groups, otherwise the y
     * after drawing.
     */
    public static int drawMenuLines(Graphics g, int x, int y, int group, int width, int startLine, int lineLimit) {
        int result = y;
        int lineEnded = 0;
        int wasTruncated = 0;
        int lineNumber = startLine;
        // Index of the last line to read, -1 meaning to the end.
        int maxIndex = lineLimit == -1 ? -1 : startLine + lineLimit - 1;

        if (g != null) {
            // Snapshot, so that a marker met before the drawn group can be detected.
            lastHighlight = highlight;
        }

        byte[] fontInfo = (byte[])fontData[activeFont];
        charCount = 0;
        // revealLimit acts as the visible glyph limit, and drawMenuFrame grows it by 2 each frame.
        charLimit = revealLimit;

        int drawIndex = 0;
        int stopped = 0;
        int segments = 0;

        do {
            int lineChars = lineOffsets[lineNumber] >> 16;
            int lineStart = lineOffsets[lineNumber] & 65535;
            int col = 0;
            int breakAt = 0;

            // Lines not selected by a non-zero hidden mask are skipped.
            if (hiddenMask != 0 && (hiddenMask & (1 << lineNumber)) == 0) {
                col = lineChars;
            }

            segmentLoop:
            while (col < lineChars) {
                lineEnded = 0;
                int lineWidth = 0;
                int pos = col;
                breakAt = col - 1;

                while (true) {
                    if (pos < lineChars) {
                        // An '@' costs no width. At the start of a group it sets the highlight and
                        // is skipped; later in a group it ends the group, so the marker starts the
                        // next one.
                        if (textChars[lineStart + pos] == '@') {
                            pos++;
                            int decorWidth = 0;
                            if (lineWidth + decorWidth < width) {
                                lineWidth += decorWidth;

                                if (segments == 0) {
                                    if (g != null) {
                                        highlight = (textChars[lineStart + pos] | 0x20) - 97;
                                    }
                                    pos++;
                                    continue;
                                }

                                stopped = 1;
                            }
                        } else {
                            if (textChars[lineStart + pos] == ' ') {
                                breakAt = pos - 1;
                            }

                            int charWidth = fontInfo[4 + ((textChars[lineStart + pos] & 255) << 1) + 1] & 255;
                            // Strict test: a char that would make the width equal to the limit
                            // moves to the next segment.
                            if (lineWidth + charWidth < width) {
                                lineWidth += charWidth;
                                pos++;
                                continue;
                            }
                        }
                    }

                    if (pos >= lineChars) {
                        breakAt = lineChars - 1;
                    } else if (breakAt < col) {
                        // No space in this segment: a word wider than the width breaks after the
                        // last char that fits, and after one char at least.
                        breakAt = Math.max(pos - 1, col);
                    }

                    if (stopped == 0) {
                        if (g != null && drawIndex == group) {
                            int chunk = breakAt - col + 1;

                            // The highlight changed before this group, so drawing stops, the glyph
                            // cap and the reveal are cleared and bit 64 is set.
                            if (lastHighlight != highlight) {
                                menuFlags |= 64;
                                charCount = 0;
                                charLimit = 0;
                                revealLimit = 0;
                                return result;
                            }

                            drawChars(g, textChars, lineStart + col, chunk, x, result, activeFont);

                            if (truncated) {
                                wasTruncated = 1;
                            }

                            result += itemHeight + 1;
                        }

                        // The next segment starts after the break, past the space there.
                        col = breakAt + 1;
                        if (col < lineChars && textChars[lineStart + col] == ' ') { col++; }
                    }

                    // A group holds up to 3 segments, and the count carries across lines, so a
                    // group can span lines.
                    if (++segments < 3 && stopped == 0) {
                        continue segmentLoop;
                    }

                    segments = 0;
                    stopped = 0;
                    drawIndex++;
                    lineEnded = 1;

                    // When drawing, work stops once past the requested group.
                    if (g != null && drawIndex > group) {
                        break;
                    }

                    continue segmentLoop;
                }

                break;
            }

            if (g != null && drawIndex > group) {
                break;
            }

            lineNumber++;
        } while ((maxIndex == -1 && lineNumber < lineOffsets.length) || (maxIndex != -1 && lineNumber <= maxIndex));

        // Once a group shows in full, revealLimit drops to 0 to end the reveal animation.
        if (g != null && wasTruncated == 0) {
            revealLimit = 0;
        }

        // A final group with fewer than 3 segments still counts: 5 segments make 2 groups.
        if (lineEnded == 0) {
            drawIndex++;
        }

        // Cleared so that later drawChars calls are not capped by this menu's reveal.
        charCount = 0;
        charLimit = 0;

        if (g == null) {
            return drawIndex;
        }

        return result;
    }
}
