import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Platform layer: resources from the jar, sprites and their 16-colour palettes, the tile-map bit
 * reader and cells, key mapping, the frame tick, sine and music.
 */
public class BitStream {
    public static AppHost host;

    // Palettes and byte, short and int arrays start with a 7-byte header, which skipHeader
    // passes over.
    public static final int HEADER_SIZE = 7;

    public static byte[] bitSource;
    public static int bitOffset;
    public static Player music;

    /**
     * Readies a new run: no music and no bit source are left from an earlier one. The resources
     * are in the jar that holds this class, and the screen and tile sizes belong to UiRenderer
     * and each TileMap, so the arguments need no keeping.
     */
    public static void init(MIDlet app, int width, int height, int tileWidth, int tileHeight, int layers) {
        // Closes music left from an earlier run and drops its bit source before anything else
        // starts.
        release();
    }

    /**
     * The player is closed before it is dropped, since an open Player keeps its device resources.
     */
    public static void release() {
        if (music != null) {
            music.close();
            music = null;
        }
        bitSource = null;
    }

    public static void tick(Canvas canvas) {
        canvas.repaint();
        // serviceRepaints blocks until the pending paint has run, so each tick paints one whole
        // frame before the next step.
        canvas.serviceRepaints();
    }

    /**
     * Device keys to the codes setKey knows. Fire and '5' give 8 (select), 2/4/6/8 and the
     * direction keys give the Canvas game actions, and the left and right soft keys (-6 and -7)
     * give '\u0016' (advance) and '\u0015' (skip). '1', '3', '7', '9' and '0' pass as they are.
     */
    public static int mapKey(Canvas canvas, int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM5: return Canvas.FIRE;
            case Canvas.KEY_NUM2: return Canvas.UP;
            case Canvas.KEY_NUM8: return Canvas.DOWN;
            case Canvas.KEY_NUM4: return Canvas.LEFT;
            case Canvas.KEY_NUM6: return Canvas.RIGHT;
            case -6: return '\u0016';
            case -7: return '\u0015';
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_NUM0:
                return keyCode;
        }

        // Canvas.FIRE is 8, the select code, so every action kept here is its own code.
        int action = canvas.getGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE) {
            return action;
        }
        // Any other key, '#' and '*' among them, passes unchanged.
        return keyCode;
    }

    /**
     * Resource n is the jar entry "/n". Returns null when there is none.
     */
    public static DataStream openStream(int id) {
        InputStream in = BitStream.class.getResourceAsStream("/" + id);
        if (in == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            // read(buffer) returns at least one byte, or -1 at the end, so n > 0 reads to the end.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            // A failed read is reported as null, the same as a missing resource.
            return null;
        }
        // The whole resource is held in memory, and pos starts at 0, before any header.
        return new DataStream(out.toByteArray());
    }

    /**
     * The whole resource's size, prefix and header included; the position does not move.
     */
    public static int readLength(DataStream in) {
        return in.data.length;
    }

    /**
     * Copies count bytes from the position and moves past them. A count past the data's end
     * throws.
     */
    public static byte[] readBytes(DataStream in, int count) {
        byte[] out = new byte[count];
        System.arraycopy(in.data, in.pos, out, 0, count);
        in.pos += count;
        return out;
    }

    public static void skipHeader(DataStream in) {
        in.pos += HEADER_SIZE;
    }

    /**
     * Called when a map load ends, with the number of load buffers it dropped; a collection frees
     * them before the map is played.
     */
    public static void freeResource(int count) {
        // count is not needed, since one gc request covers every dropped buffer.
        System.gc();
    }

    /**
     * A sprite resource is a PNG with a 16-colour palette. frame is the Sprite's frameIndex.
     */
    public static Sprite loadSprite(int id, int frame) {
        // The resource must exist. For a missing one openStream gives null, and this line throws
        // NullPointerException.
        byte[] png = openStream(id).data;
        // Room for one image. This layer only uses images[0].
        Sprite sprite = new Sprite(1);
        sprite.images[0] = Image.createImage(png, 0, png.length);
        sprite.frameIndex = frame;
        // resourceId lets recolorSprite read the PNG's own palette again.
        sprite.resourceId = id;
        return sprite;
    }

    public static void releaseSprite(Sprite sprite) {
        if (sprite != null) {
            // Only the image is dropped. The Sprite keeps its frameIndex and resourceId.
            sprite.images[0] = null;
        }
    }

    /**
     * The sprite's own palette: the PNG's PLTE chunk as 16 RGB triples, 48 bytes. PNG chunks
     * follow the 8-byte signature as a big-endian length, a 4-char type, the data and a CRC.
     */
    public static byte[] readSpriteBytes(int id) {
        byte[] png = openStream(id).data;
        byte[] palette = new byte[48];
        // Chunks start right after the 8-byte PNG signature.
        int pos = 8;
        // pos + 8 <= length keeps the length and type fields inside the array. With no PLTE all 48
        // bytes stay zero.
        while (pos + 8 <= png.length) {
            int length = ((png[pos] & 255) << 24) | ((png[pos + 1] & 255) << 16) | ((png[pos + 2] & 255) << 8) | (png[pos + 3] & 255);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // A palette of more than 16 colours is cut to 48 bytes. A shorter one leaves the
                // rest zero.
                System.arraycopy(png, pos + 8, palette, 0, Math.min(length, 48));
                break;
            }
            // The 12 is the length, type and CRC fields, 4 bytes each. A 13-byte IHDR moves pos
            // from 8 to 33.
            pos += 12 + length;
        }
        return palette;
    }

    /**
     * Colour i of a 48-byte palette as R, G, B; the alpha byte is dropped.
     */
    public static void writeColor(byte[] out, int index, int rgb) {
        // The byte cast keeps the low 8 bits of each shift, so 0x12345678 stores 0x34, 0x56, 0x78.
        out[index * 3] = (byte) (rgb >> 16);
        out[index * 3 + 1] = (byte) (rgb >> 8);
        out[index * 3 + 2] = (byte) rgb;
    }

    private static int readColor(byte[] palette, int index) {
        // & 255 undoes byte sign extension. Without it a byte 0x80 would set all the high bits.
        return ((palette[index * 3] & 255) << 16) | ((palette[index * 3 + 1] & 255) << 8) | (palette[index * 3 + 2] & 255);
    }

    /**
     * A new sprite whose pixels of the sprite's own colour i take the palette's colour i. Colour
     * 0, and colour slot when slot is 0 or more, become transparent.
     */
    public static Sprite recolorSprite(Sprite sprite, byte[] palette, int slot) {
        Image image = sprite.images[0];
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        byte[] own = readSpriteBytes(sprite.resourceId);
        for (int p = 0; p < pixels.length; p++) {
            // Fully transparent pixels stay as they are.
            if ((pixels[p] >>> 24) == 0) {
                continue;
            }
            // A pixel matching none of the 16 colours keeps its value. Of equal entries, the
            // lowest index wins.
            for (int i = 0; i < 16; i++) {
                if (readColor(own, i) == (pixels[p] & 0xFFFFFF)) {
                    // Replacement colours are made fully opaque. Transparency in the result comes
                    // only from the value 0.
                    pixels[p] = (i == 0 || i == slot) ? 0 : 0xFF000000 | readColor(palette, i);
                    break;
                }
            }
        }

        Sprite out = new Sprite(1);
        // true keeps the alpha channel, so the zeroed pixels draw transparent.
        out.images[0] = Image.createRGBImage(pixels, width, height, true);
        out.frameIndex = sprite.frameIndex;
        out.resourceId = sprite.resourceId;
        return out;
    }

    public static void setBitSource(byte[] data) {
        // The array is held as given. tileMask reads it until the next call.
        bitSource = data;
    }

    public static void setBitOffset(int bit) {
        // bit counts from the start of bitSource. Bit 10 is in byte 1, the third bit from the top.
        bitOffset = bit;
    }

    /**
     * Reads count bits from the bit source, most significant first within each byte.
     */
    public static int tileMask(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bitOffset++) {
            // Bytes 0xA5 0xF0 read 8 bits from offset 4 give 0x5F. count must stay under 32 to fit
            // the int.
            value = (value << 1) | ((bitSource[bitOffset >> 3] >> (7 - (bitOffset & 7))) & 1);
        }
        return value;
    }

    /**
     * A cell holds the tile index in bits 0-7, the mask in bits 8-9 (tileCollision reads it) and
     * the flips from bit 10: 2 mirror, 1 mirror-rot180, 8 the next image in tileSets.
     */
    public static void setTile(TileMap map, int x, int y, int tile, int flip, int mask, boolean unused) {
        // Flag 8 lands on bit 13. A flip below 32 keeps the cell non-negative, which drawTile's
        // cell >> 10 relies on.
        map.tiles[y * map.bounds[0] + x] = (short) ((tile & 255) | ((mask & 3) << 8) | (flip << 10));
    }

    public static int tileValue(TileMap map, int x, int y) {
        // The short comes back sign-extended, and the tile index is value & 255.
        return map.tiles[y * map.bounds[0] + x];
    }

    /**
     * The visible window in map pixels: its scroll offset and its size.
     */
    public static void setTileBounds(TileMap map, int x, int y, int width, int height) {
        map.scrollX = x;
        map.scrollY = y;
        map.viewWidth = width;
        map.viewHeight = height;
    }

    /**
     * Draws the window's tiles with its top-left at x, y. Tile n is atlas cell n - 1 and 0 is
     * empty; the atlas is tileSets[firstTileSet], or the image after it for flip flag 8.
     */
    public static void drawTile(TileMap map, Graphics g, int x, int y) {
        int tileW = map.bounds[2];
        int tileH = map.bounds[3];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect narrows the current clip, so the window never draws outside the caller's clip.
        // The old clip is restored at the end.
        g.clipRect(x, y, map.viewWidth, map.viewHeight);

        // Scroll 64, view 176 and 8-pixel tiles give last column (64 + 176 - 1) / 8 = 29, capped
        // at the map's width.
        int lastX = Math.min((map.scrollX + map.viewWidth - 1) / tileW, map.bounds[0] - 1);
        int lastY = Math.min((map.scrollY + map.viewHeight - 1) / tileH, map.bounds[1] - 1);
        // Starting at the tile that holds the scroll offset draws partly hidden edge tiles, and
        // the clip trims them.
        for (int ty = map.scrollY / tileH; ty <= lastY; ty++) {
            for (int tx = map.scrollX / tileW; tx <= lastX; tx++) {
                int cell = map.tiles[ty * map.bounds[0] + tx];
                if ((cell & 255) == 0) {
                    continue;
                }
                int flip = cell >> 10;
                Image atlas = map.tileSets[map.firstTileSet + ((flip & 8) != 0 ? 1 : 0)].images[0];
                int atlasCell = (cell & 255) - 1;
                // Atlas cells run left to right, then down. Cell 5 in a 4-column atlas is column
                // 1, row 1.
                int columns = atlas.getWidth() / tileW;
                // flip & 3 is the transform: 0 none, 1 TRANS_MIRROR_ROT180, 2 TRANS_MIRROR, 3
                // TRANS_ROT180.
                g.drawRegion(atlas, (atlasCell % columns) * tileW, (atlasCell / columns) * tileH, tileW, tileH, flip & 3,
                        x + tx * tileW - map.scrollX, y + ty * tileH - map.scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void releaseTileMap(TileMap map) {
        map.tiles = null;
        map.tileSets = null;
    }

    /**
     * 16.16 fixed-point sine of an angle in 1024ths of a turn.
     */
    public static int sine(int angle) {
        // Angle 256, a quarter turn, gives 65536, and 512 truncates to 0.
        return (int) (Math.sin(angle * Math.PI / 512) * 65536);
    }

    public static boolean isBusy() {
        // A player that has ended, or none at all, counts as idle.
        return music != null && music.getState() == Player.STARTED;
    }

    /**
     * Plays MIDI resource id with host as the player's listener. Without an audio device the
     * player fails, and the game goes on silent.
     */
    public static void playMusic(int id) {
        try {
            if (music != null) {
                // The old player is closed first, so only one MIDI player holds the device.
                music.close();
            }
            // A missing resource throws here and is caught below like a device failure.
            music = Manager.createPlayer(new ByteArrayInputStream(openStream(id).data), "audio/midi");
            music.addPlayerListener(host);
            music.start();
        } catch (Exception e) {
            // music becomes null rather than keep a closed or half-made player.
            music = null;
        }
    }
}
