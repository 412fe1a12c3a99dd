/*
 * Plays frame animations stored in a shared byte array and draws them with MIDP Graphics.
 * selectAnimation picks an animation and calls loadFrame, which finds the frame's part, point and
 * box tables and its packed timing word. advance counts ticks, moves to the next frame or stops,
 * and adds up per-tick motion; render calls it unless renderFlags bit 2 or 4 is set. updateParts
 * then refreshes coords with the link boxes, point 0 and box 0 in 8.8 fixed point, following
 * mirror. draw reads part records plus sprite and rectangle tables from UiRenderer.cacheValues,
 * and stores the drawn bounds in minX, minY, width and height.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    public byte[] data;
    public int flags;
    /**
     * Bit 2 flips horizontally and bit 1 vertically. It is XORed into each part's drawRegion
     * transform and used to negate offsets and the coordinates of points, boxes and links.
     */
    public int mirror;
    /**
     * Offset of the selected animation's record in data, or -1 when none is selected; updateParts
     * does nothing at -1.
     */
    public int frameOffset;
    private int animOffset;
    public int header;
    public int frameIndex;
    public int frameCounter;
    /**
     * Packed frame timing: bits 24-31 hold the duration in ticks, bits 16-23 the tick that isAtEnd
     * compares against, and bits 8-15 and 0-7 the signed per-tick x and y motion. The default
     * 16777216 means duration 1 and no motion.
     */
    public int timing;
    /**
     * Motion added up within the current frame, without mirroring. Parts, points and boxes add it
     * when their flag bit 4 or 8 is set.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The same motion with mirror applied; link boxes add it. It is kept across frames and cleared
     * only by loadFrame or when the last frame ends.
     */
    public int moveX;
    public int moveY;
    private int partsOffset;
    private int pointsOffset;
    private int boxesOffset;
    private int linkAOffset;
    private int linkBOffset;
    /**
     * Slots 0-3 hold link A, 4-7 link B, 8-11 point 0 (each left, top, right, bottom) and 12-13
     * the x and y of box 0, all in 8.8 fixed point.
     */
    public int[] coords;
    public int minX;
    public int minY;
    public int width;
    public int height;
    /**
     * Bit n enables the parts on layer n; -1 draws every layer.
     */
    public int layerMask;
    public int pivotX;
    public int pivotY;
    public int fracX;
    public int fracY;
    public int originX;
    public int originY;
    public int opacity;
    /**
     * render adds baseX and fracX and then shifts right by 8, so their sum is 8.8 fixed point.
     */
    public int baseX;
    public int baseY;
    public int skewX;
    public int skewY;
    public int mode;
    /**
     * Bit 1 enables drawing in render, and bits 2 and 4 each freeze advance; clearMarked clears
     * bit 4.
     */
    public int renderFlags;
    public int rotation;
    public int rotSpeed;
    public int spinX;
    public int spinY;
    public int hitW;
    public int hitX;
    public int hitY;

    /**
     * unload runs before coords exists, which is harmless because reset never touches coords. mode
     * ends as 2 because resetState overwrites it.
     */
    public Actor() {
        unload();
        coords = new int[14];
        mode = 4;
        resetState();
    }

    public void onPositions(int[] src) {
    }

    public void onFinish() {
    }

    public void onStep(boolean visible) {
    }

    /**
     * Keeps only the flag bits in mask: unload passes 0 and clears every flag, while resetState
     * passes -65536 and keeps bits 16-31. Leaves no animation selected and restores the default
     * timing.
     */
    public void reset(int mask) {
        flags &= mask;
        mirror = 0;
        frameOffset = -1;
        animOffset = 0;
        header = 0;
        frameIndex = 0;
        frameCounter = 1;
        layerMask = -1;
        timing = 16777216;
        offsetY = 0;
        offsetX = 0;
        moveY = 0;
        moveX = 0;
        pointsOffset = 0;
        boxesOffset = 0;
        partsOffset = 0;
    }

    /**
     * unload leaves frameOffset at -1, so updateParts returns before it reaches the dropped
     * coords.
     */
    public void release() {
        unload();
        coords = null;
    }

    public void unload() {
        data = null;
        reset(0);
    }

    public static boolean isLooping(Actor actor) {
        // Bit 1 of the animation's first byte marks a looping animation. This is only valid once
        // an animation is selected.
        return (actor.data[actor.frameOffset + 0] & 1) != 0;
    }

    public static boolean isAtEnd(Actor actor) {
        // With the default timing this field is 0 and frameCounter starts at 1, so the result is
        // false.
        return ((actor.timing >> 16) & 255) == actor.frameCounter;
    }

    public static int getAnimIndex(Actor actor) {
        // Reverses selectAnimation's offset formula. Animations start after 1 + 2*data[0] bytes
        // and take 4 bytes each: data[0]=3 gives base 7, and frameOffset 15 gives index 2.
        return (actor.frameOffset - (1 + (actor.data[0] << 1))) >> 2;
    }

    public static boolean isStopped(Actor actor) {
        return (actor.flags & 1) != 0;
    }

    /**
     * The animation's byte 1 holds the frame count. Each frame has a 2-byte little-endian offset
     * relative to frameOffset, starting at frameOffset+2.
     */
    public void loadFrame(int frame) {
        int frameCount = data[frameOffset + 1] & 255;
        int entry = frameOffset + 2 + (frame << 1);
        // Little-endian: the bytes 0x10, 0x01 give 272 bytes past frameOffset.
        animOffset = frameOffset + ((data[entry + 1] & 255) << 8) + (data[entry + 0] & 255);
        header = data[animOffset + 0];
        int partCount = data[animOffset + 1] & 255;
        int pointCount = data[animOffset + 2] & 255;
        int boxCount = data[animOffset + 3] & 255;
        // After the 4-byte header come 7-byte parts, 5-byte points and 3-byte boxes, then a 4-byte
        // timing word if header bit 2 is set. For example, 2 parts and 1 point put the points at
        // +18 and the boxes at +23.
        int partsStart = animOffset + 4;
        partsOffset = partsStart;
        int pointsStart = partsStart + (partCount * 7);
        pointsOffset = pointsStart;
        int boxesStart = pointsStart + (pointCount * 5);
        boxesOffset = boxesStart;
        int timingPos = boxesStart + (boxCount * 3);
        if ((header & 2) != 0) {
            // Big-endian packed timing; the layout is described at the timing field.
            timing = (data[timingPos] << 24) + (data[timingPos + 1] << 16) + ((data[timingPos + 2] & 255) << 8) + (data[timingPos + 3] & 255);
            timingPos += 4;
        } else {
            timing = 16777216;
        }
        this.frameIndex = frame;
        frameCounter = 1;
        offsetY = 0;
        offsetX = 0;
        moveY = 0;
        moveX = 0;
        // Clears the stopped bit so that a non-looping animation can play again.
        flags &= -2;
        // The slot after the last frame offset gives the link section's offset relative to that
        // slot; the section's first 2 bytes are skipped.
        int linkEntry = frameOffset + 2 + (frameCount << 1);
        int linkPos = linkEntry + (((data[linkEntry + 1] & 255) << 8) + (data[linkEntry + 0] & 255));
        linkPos += 2;
        // Animation byte bit 2 means link A follows and bit 4 means link B follows. Each link is 5
        // bytes, so B comes after A. Flags 2 and 4 record that a link is present, and 8 and 16
        // record that it tracks motion, which makes advance recompute coords on every tick.
        if ((data[frameOffset + 0] & 2) != 0) {
            linkAOffset = linkPos;
            flags |= 2;
            if ((data[linkPos + 0] & 4) != 0 || (data[linkPos + 0] & 8) != 0) {
                flags |= 8;
            }
            linkPos += 5;
        } else {
            flags &= -3;
            flags &= -9;
        }
        if ((data[frameOffset + 0] & 4) != 0) {
            linkBOffset = linkPos;
            flags |= 4;
            if ((data[linkPos + 0] & 4) != 0 || (data[linkPos + 0] & 8) != 0) {
                flags |= 16;
            }
            linkPos += 5;
        } else {
            flags &= -5;
            flags &= -17;
        }
    }

    public boolean selectAnimation(int anim) {
        // Selecting the animation that is already playing restarts it only if it does not loop; a
        // looping one keeps its frame and counter. Always refreshes coords, then returns whether
        // the current counter already matches the end marker.
        int base = 1 + (data[0] << 1);
        if (frameOffset == base + (anim << 2)) {
            if ((data[frameOffset + 0] & 1) == 0) {
                loadFrame(0);
            }
        } else {
            frameOffset = base + (anim << 2);
            loadFrame(0);
        }
        updateParts(true);
        return ((timing >> 16) & 255) == frameCounter;
    }

    /**
     * Draws each part whose layer bit is in layerMask, anchored at TOP|LEFT, and records the
     * drawn bounds. With no parts, the old bounds stay.
     */
    public void draw(Graphics g, int x, int y) {
        int partCount = data[animOffset + 1] & 255;
        if (partCount == 0) {
            return;
        }
        // width and height first hold the largest right and bottom edges and become sizes at the
        // end. For example, parts at x 10 width 20 and x 40 width 8 give minX 10, right edge 48
        // and width 38.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        width = -1;
        height = -1;
        int x0 = x + UiRenderer.boxX;
        int y0 = y + UiRenderer.boxY;
        int part = partsOffset;
        for (int p = 0; p < partCount; p++) {
            int layer = data[part + 6] & 255;
            if ((layerMask & (1 << layer)) != 0) {
                int spriteIdx = data[part + 0] & 255;
                int rectIdx = data[part + 1] & 255;
                // Part bytes 0 and 1 index the resource map at data[1..], whose values are slots
                // in UiRenderer.cacheValues.
                Sprite sprite = (Sprite) UiRenderer.cacheValues[data[1 + spriteIdx]];
                byte[] rects = (byte[]) UiRenderer.cacheValues[data[1 + rectIdx]];
                // Regions are 4 bytes each and stored at half size, so every value is doubled.
                int regionPos = (data[part + 5] & 255) << 2;
                int srcX = (rects[regionPos + 0] & 255) << 1;
                int srcY = (rects[regionPos + 1] & 255) << 1;
                int srcW = (rects[regionPos + 2] & 255) << 1;
                int srcH = (rects[regionPos + 3] & 255) << 1;
                // Part flag 16 maps to transform 2 and flag 32 to transform 1. XOR with mirror
                // combines the part's own flip with the actor's flip.
                int xform = 0;
                if ((data[part + 2] & 16) != 0) {
                    xform |= 2;
                }
                if ((data[part + 2] & 32) != 0) {
                    xform |= 1;
                }
                int transform = xform ^ mirror;
                // Flags 1 and 2 negate the unsigned offsets; flags 4 and 8 add the frame's
                // accumulated motion.
                int dx = (data[part + 2] & 1) != 0 ? -(data[part + 3] & 255) : data[part + 3] & 255;
                int dy = (data[part + 2] & 2) != 0 ? -(data[part + 4] & 255) : data[part + 4] & 255;
                if ((data[part + 2] & 4) != 0) {
                    dx += offsetX;
                }
                if ((data[part + 2] & 8) != 0) {
                    dy += offsetY;
                }
                // Mirroring reflects the part about the anchor, so its far edge lands at x0 - dx.
                int dstX = (mirror & 2) != 0 ? x0 - (dx + srcW) : x0 + dx;
                int dstY = (mirror & 1) != 0 ? y0 - (dy + srcH) : y0 + dy;
                g.drawRegion(sprite.images[0], srcX, srcY, srcW, srcH, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
                int extraX = 0;
                int extraY = 0;
                int wAll = srcW;
                int hAll = srcH;
                // Flags 64 and 128 draw a flipped copy beside or below the part and double its
                // extent; with both set, a fourth copy fills the corner. The part's own flip and
                // the mirror decide which side the copy goes on.
                if ((data[part + 2] & 64) != 0) {
                    if ((mirror & 2) != 0) {
                        extraX = (data[part + 2] & 16) != 0 ? srcW : -srcW;
                    } else {
                        extraX = (data[part + 2] & 16) != 0 ? -srcW : srcW;
                    }
                    wAll <<= 1;
                    g.drawRegion(sprite.images[0], srcX, srcY, srcW, srcH, transform ^ 2, dstX + extraX, dstY, Graphics.TOP | Graphics.LEFT);
                }
                if ((data[part + 2] & 128) != 0) {
                    if ((mirror & 1) != 0) {
                        extraY = (data[part + 2] & 32) != 0 ? srcH : -srcH;
                    } else {
                        extraY = (data[part + 2] & 32) != 0 ? -srcH : srcH;
                    }
                    hAll <<= 1;
                    g.drawRegion(sprite.images[0], srcX, srcY, srcW, srcH, transform ^ 1, dstX, dstY + extraY, Graphics.TOP | Graphics.LEFT);
                }
                if ((data[part + 2] & 192) == 192) {
                    g.drawRegion(sprite.images[0], srcX, srcY, srcW, srcH, transform ^ 3, dstX + extraX, dstY + extraY, Graphics.TOP | Graphics.LEFT);
                }
                // A copy on the left or top moves the bounding origin so that the doubled size
                // covers both copies.
                if (extraX < 0) {
                    dstX += extraX;
                }
                if (extraY < 0) {
                    dstY += extraY;
                }
                if (dstX < minX) {
                    minX = dstX;
                }
                if (dstY < minY) {
                    minY = dstY;
                }
                if (dstX + wAll > width) {
                    width = dstX + wAll;
                }
                if (dstY + hAll > height) {
                    height = dstY + hAll;
                }
            }
            part += 7;
        }
        width -= minX;
        height -= minY;
    }

    public void advance() {
        // Counts one tick. When the counter passes the duration, the next frame loads; at the last
        // frame the animation wraps to 0 if it loops, or sets stopped and holds the counter at the
        // duration if not. With duration 3 the counter goes to 2, then 3, and the next tick moves
        // on.
        int frameCount = data[frameOffset + 1] & 255;
        int duration = (timing >> 24) & 255;
        frameCounter++;
        if (frameCounter > duration) {
            if (frameIndex == frameCount - 1) {
                // Motion is reset only here and in loadFrame, so moveX and moveY add up over the
                // whole animation.
                moveX = 0;
                moveY = 0;
                if ((data[frameOffset + 0] & 1) == 0) {
                    flags |= 1;
                    // Returns without calling updateParts, so coords keep the last frame's values.
                    frameCounter = duration;
                    return;
                }
                frameIndex = 0;
                int entry = frameOffset + 2;
                animOffset = frameOffset + ((data[entry + 1] & 255) << 8) + (data[entry + 0] & 255);
                header = data[animOffset + 0];
                partsOffset = animOffset + 4;
                pointsOffset = partsOffset + ((data[animOffset + 1] & 255) * 7);
                boxesOffset = pointsOffset + ((data[animOffset + 2] & 255) * 5);
                // timing briefly holds the position of the timing word until it is replaced by the
                // word itself.
                timing = boxesOffset + ((data[animOffset + 3] & 255) * 3);
                if ((header & 2) != 0) {
                    timing = (data[timing] << 24) + (data[timing + 1] << 16) + ((data[timing + 2] & 255) << 8) + (data[timing + 3] & 255);
                } else {
                    timing = 16777216;
                }
            } else {
                frameIndex++;
                int entry = frameOffset + 2 + (frameIndex << 1);
                animOffset = frameOffset + ((data[entry + 1] & 255) << 8) + (data[entry + 0] & 255);
                header = data[animOffset + 0];
                partsOffset = animOffset + 4;
                pointsOffset = partsOffset + ((data[animOffset + 1] & 255) * 7);
                boxesOffset = pointsOffset + ((data[animOffset + 2] & 255) * 5);
                timing = boxesOffset + ((data[animOffset + 3] & 255) * 3);
                if ((header & 2) != 0) {
                    timing = (data[timing] << 24) + (data[timing + 1] << 16) + ((data[timing + 2] & 255) << 8) + (data[timing + 3] & 255);
                } else {
                    timing = 16777216;
                }
            }
            frameCounter = 1;
            offsetY = 0;
            offsetX = 0;
            updateParts(true);
        } else {
            if ((header & 2) != 0) {
                // The low two bytes of timing are signed per-tick steps; moveX gets the mirrored
                // sign and offsetX the raw one.
                byte dx = (byte) (timing >> 8);
                byte dy = (byte) timing;
                offsetX += dx;
                offsetY += dy;
                moveX += (mirror & 2) != 0 ? -dx : dx;
                moveY += (mirror & 1) != 0 ? -dy : dy;
            }
            // Between frames, only links that follow motion need recomputing.
            updateParts((flags & 24) != 0);
        }
    }

    /**
     * Fills coords 0-3 from link A and 4-7 from link B, each as left, top, right, bottom in 8.8
     * fixed point, or zero when the link is absent. These are recomputed only when recalc is true;
     * point 0 and box 0 are refreshed on every call.
     */
    public void updateParts(boolean recalc) {
        int part;
        if (frameOffset == -1) {
            return;
        }
        if (recalc) {
            boolean hasLink;
            for (int group = 0; group < 2; group++) {
                int offX = 0;
                int offY = 0;
                int pos;
                if (group == 0) {
                    hasLink = (flags & 2) != 0;
                    part = 0;
                    pos = linkAOffset;
                    if (hasLink) {
                        if ((data[pos + 0] & 4) != 0) {
                            offX = moveX;
                        }
                        if ((data[pos + 0] & 8) != 0) {
                            offY = moveY;
                        }
                    }
                } else {
                    hasLink = (flags & 4) != 0;
                    part = 4;
                    pos = linkBOffset;
                    if (hasLink) {
                        if ((data[pos + 0] & 4) != 0) {
                            offX = moveX;
                        }
                        if ((data[pos + 0] & 8) != 0) {
                            offY = moveY;
                        }
                    }
                }
                int valX;
                int valY;
                int extX;
                int extY;
                if (hasLink) {
                    // Link record: an info byte, then x and y (negated by info bits 1 and 2), then
                    // half width and half height.
                    int info = data[pos++];
                    valX = ((info & 1) != 0 ? -(data[pos++] & 255) : data[pos++] & 255) + offX;
                    valY = ((info & 2) != 0 ? -(data[pos++] & 255) : data[pos++] & 255) + offY;
                    extX = (data[pos++] & 255) << 1;
                    extY = (data[pos] & 255) << 1;
                } else {
                    extY = 0;
                    extX = 0;
                    valY = 0;
                    valX = 0;
                }
                coords[part + 0] = valX << 8;
                coords[part + 1] = valY << 8;
                coords[part + 2] = (valX + extX) << 8;
                coords[part + 3] = (valY + extY) << 8;
                // Mirroring maps the span [a,b] to [-b,-a] so that left stays at most right; for
                // example, 256..1280 becomes -1280..-256.
                if ((mirror & 2) != 0) {
                    int tmp = coords[part + 2];
                    coords[part + 2] = -coords[part + 0];
                    coords[part + 0] = -tmp;
                }
                if ((mirror & 1) != 0) {
                    int tmp = coords[part + 3];
                    coords[part + 3] = -coords[part + 1];
                    coords[part + 1] = -tmp;
                }
            }
        }
        fillPoint(0, coords, 8);
        part = getBoxPacked(0);
        // Unpacks getBoxPacked: the arithmetic shift restores the signed x and the short cast
        // restores the signed y.
        coords[12] = (part >> 16) << 8;
        coords[13] = ((short) part) << 8;
    }

    /**
     * Writes the left, top, right and bottom of point index into out in 8.8 fixed point and
     * returns true. If header bit 4 is clear or index is out of range, it zeroes the four slots
     * and returns false.
     */
    public boolean fillPoint(int index, int[] out, int outPos) {
        if ((data[animOffset + 0] & 4) == 0 || index >= (data[animOffset + 2] & 255)) {
            for (int k = outPos; k < outPos + 4; k++) {
                out[k] = 0;
            }
            return false;
        }
        int pos = pointsOffset + (index * 5);
        int info = data[pos++];
        int ox = (info & 4) != 0 ? offsetX : 0;
        int oy = (info & 8) != 0 ? offsetY : 0;
        out[outPos + 0] = ox + ((info & 1) != 0 ? -(data[pos++] & 255) : data[pos++] & 255);
        out[outPos + 1] = oy + ((info & 2) != 0 ? -(data[pos++] & 255) : data[pos++] & 255);
        // The ends are computed from the unshifted start before the start is shifted: x 5 with
        // half width 3 gives right (5+6)<<8 = 2816 and left 1280.
        out[outPos + 2] = (out[outPos] + ((data[pos++] & 255) << 1)) << 8;
        out[outPos + 3] = (out[outPos + 1] + ((data[pos++] & 255) << 1)) << 8;
        out[outPos + 0] = out[outPos + 0] << 8;
        out[outPos + 1] = out[outPos + 1] << 8;
        if ((mirror & 2) != 0) {
            int tmp = out[outPos + 2];
            out[outPos + 2] = -out[outPos + 0];
            out[outPos + 0] = -tmp;
        }
        if ((mirror & 1) != 0) {
            int tmp = out[outPos + 3];
            out[outPos + 3] = -out[outPos + 1];
            out[outPos + 1] = -tmp;
        }
        return true;
    }

    /**
     * Packs the signed x of box index into the high 16 bits and its y into the low 16. Returns 0
     * if header bit 8 is clear or index is out of range, the same value as a box at 0,0. For
     * example, x -3 and y 5 give (-3<<16) + 5.
     */
    public int getBoxPacked(int index) {
        if ((data[animOffset + 0] & 8) == 0 || index >= (data[animOffset + 3] & 255)) {
            return 0;
        }
        int pos = boxesOffset + (index * 3);
        int info = data[pos++];
        int ox = (info & 4) != 0 ? offsetX : 0;
        int oy = (info & 8) != 0 ? offsetY : 0;
        int bx = (short) (ox + ((info & 1) != 0 ? -(data[pos++] & 255) : data[pos++] & 255));
        int by = (short) (oy + ((info & 2) != 0 ? -(data[pos++] & 255) : data[pos++] & 255));
        if ((mirror & 2) != 0) {
            bx = -bx;
        }
        if ((mirror & 1) != 0) {
            by = -by;
        }
        return (bx << 16) + (by & 65535);
    }

    /**
     * Restores the render defaults, then calls reset with -65536, which keeps flag bits 16-31.
     */
    public void resetState() {
        fracY = 0;
        fracX = 0;
        originY = 0;
        originX = 0;
        opacity = 1;
        skewY = 0;
        skewX = 0;
        mode = 2;
        renderFlags = 1;
        rotation = 0;
        rotSpeed = 0;
        spinX = 0;
        spinY = 0;
        reset(-65536);
    }

    public static void clearMarked(Actor actor) {
        // Bit 4 is one of the two bits that stop render from calling advance.
        actor.renderFlags &= -5;
    }

    /**
     * Recomputes the link boxes at once, because mirror changes their sign and order.
     */
    public void setFlip(byte flipMode, byte flipMirror) {
        mode = flipMode;
        mirror = flipMirror;
        updateParts(true);
    }

    /**
     * baseX + fracX is shifted down before originX and the view offset are added; for example,
     * 2560 + 128 gives 10.
     */
    public void render(Graphics g) {
        if ((renderFlags & 1) != 0) {
            draw(g, (baseX + fracX >> 8) + originX + UiRenderer.viewOffsetX, (baseY + fracY >> 8) + originY + UiRenderer.viewOffsetY);
        }
        if ((renderFlags & 6) == 0) {
            advance();
        }
    }
}
