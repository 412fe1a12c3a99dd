import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resource reads, the bit reader, the page loader's block walk and cell bits, the collision map,
 * zone matching and the view's clamp. MicroEmulator's device is started for the page images.
 */
public class MapRulesTest {
    static final int PAGE = 300;
    static final int BAD_PAGE = 301;
    static final int TILES = 302;
    static final int PALETTE_PAGE = 303;

    /**
     * Writes value low byte first in the given number of bytes; write(int) keeps only the low 8
     * bits, so le(out, 0x4003, 2) gives 0x03 then 0x40.
     */
    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /**
     * Files go in the classpath root under their decimal id, where the resource reads look them
     * up; this needs the test classes in a directory, since a jar URI cannot become a File.
     */
    static void write(int id, ByteArrayOutputStream out) throws Exception {
        File dir = new File(MapRulesTest.class.getResource("/").toURI());
        Files.write(new File(dir, String.valueOf(id)).toPath(), out.toByteArray());
    }

    @BeforeClass
    public static void writeResources() throws Exception {
        Emulator.start(false);

        // Page 300: an unknown block, then a layer of tile map 302 on image 10 whose zone block
        // follows a path block, then the end tag.
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // The page count after the tag and four zero bytes is high byte first: 0, 1 is one page,
        // unlike the little-endian block sizes.
        page.write("GMYL\0\0\0\0".getBytes("ISO-8859-1"));
        page.write(new byte[] {0, 1});
        page.write("XXXX".getBytes("ISO-8859-1"));
        // A block size counts its own tag and size field: 4 + 4 + 4 body bytes is 12.
        le(page, 12, 4);
        le(page, 0, 4);
        page.write("RYAL".getBytes("ISO-8859-1"));
        // The layer size covers its nested blocks: 8 + 9 body bytes + 10 + 17 is 44.
        le(page, 44, 4);
        page.write(0);
        le(page, TILES, 2);
        page.write(10);
        le(page, 0, 5);
        page.write("HTAP".getBytes("ISO-8859-1"));
        le(page, 10, 4);
        le(page, 0, 2);
        page.write("ENOZ".getBytes("ISO-8859-1"));
        le(page, 17, 4);
        page.write(1);
        // Type 0x4000, id 3, at 4, 2 sized 4 by 2, all halved.
        le(page, 0x4003, 2);
        le(page, 4, 2);
        le(page, 2, 2);
        page.write(new byte[] {4, 2});
        // An end block is only its tag and size, so 8.
        page.write(" DNE".getBytes("ISO-8859-1"));
        le(page, 8, 4);
        write(PAGE, page);

        ByteArrayOutputStream bad = new ByteArrayOutputStream();
        // A wrong first tag, for which loadPage must return false and drop the page bytes.
        bad.write("XXXX\0\0\0\0\0\1".getBytes("ISO-8859-1"));
        write(BAD_PAGE, bad);

        // Tile map 302: 2 by 2 cells of 3 bits (1 mirror, 2 mirror-rot180, 4 skip, per flags
        // 4 and 8) and, for cells not skipped, 2 mask bits (flag 0x10, no palettes).
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        tiles.write("YALP\0\0\0\0".getBytes("ISO-8859-1"));
        // Flags 0x1C is 0x10 | 8 | 4.
        tiles.write(new byte[] {2, 2, 3, 0x1C, 8, 8, 0, 0, 2, 0, 1, 2, 3});
        // 001 01, 010 10, 100, 000 11
        tiles.write(new byte[] {0x2A, (byte) 0xA0, (byte) 0xC0});
        write(TILES, tiles);

        // Page 303: page 0 lists palettes 44 and 44 over tile map 304, which has two alternate
        // palettes 44; page 1 has no list, and its tile map 305 one alternate palette 44 and
        // flag 2, whose one cell bit asks for the second image.
        ByteArrayOutputStream palettes = new ByteArrayOutputStream();
        palettes.write("GMYL\0\0\0\0\0\2RYAL".getBytes("ISO-8859-1"));
        le(palettes, 22, 4);
        palettes.write(2);
        le(palettes, 304, 2);
        palettes.write(new byte[] {10, 2, 44, 0, 44, 0, 0, 0, 0, 0, 0});
        palettes.write("RYAL".getBytes("ISO-8859-1"));
        le(palettes, 17, 4);
        palettes.write(0);
        le(palettes, 305, 2);
        palettes.write(new byte[] {10, 0, 0, 0, 0, 0});
        palettes.write(" DNE".getBytes("ISO-8859-1"));
        le(palettes, 8, 4);
        write(PALETTE_PAGE, palettes);
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write("YALP\0\0\0\0".getBytes("ISO-8859-1"));
        two.write(new byte[] {1, 1, 0, 0x10, 8, 8, 0, 2, 0, 44, 0, 44, 0, 0});
        write(304, two);
        ByteArrayOutputStream one = new ByteArrayOutputStream();
        one.write("YALP\0\0\0\0".getBytes("ISO-8859-1"));
        one.write(new byte[] {1, 1, 1, 0x12, 8, 8, 0, 1, 0, 44, 0, 0, (byte) 0x80});
        write(305, one);
    }

    @Test
    public void streamReadsFollowTheirPositionAndHeaders() {
        DataStream in = new DataStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        // readLength gives the ten bytes without moving pos; skipHeader then leaves pos at the
        // end.
        assertEquals(10, BitStream.readLength(in));
        assertEquals(0, in.pos);
        assertArrayEquals(new byte[] {1, 2, 3}, BitStream.readBytes(in, 3));
        BitStream.skipHeader(in);
        assertEquals(10, in.pos);

        assertArrayEquals(new byte[] {0, 0, 4, 6}, UiRenderer.readRawResource(83));
        byte[] palette = UiRenderer.readPalette(44);
        assertArrayEquals(new byte[] {0x40, (byte) 0xA0, 0x40}, new byte[] {palette[3], palette[4], palette[5]});
        // A missing resource gives null rather than throwing.
        assertNull(BitStream.openStream(999));

        // An animation table loaded with a palette keeps a plain sprite under the plain key.
        UiRenderer.allocCache(4);
        UiRenderer.loadCacheEntry(50, 44, 3);
        assertEquals(1, UiRenderer.findCacheSlot(9, -1));
    }

    @Test
    public void tileMaskReadsBitsMostSignificantFirst() {
        // 0xB2 0x40 is 10110010 01000000: 1, then 011 is 3, then 0010 and the next byte's top bit
        // make 00100, which is 4.
        BitStream.setBitSource(new byte[] {(byte) 0xB2, 0x40});
        BitStream.setBitOffset(0);
        assertEquals(1, BitStream.tileMask(1));
        assertEquals(3, BitStream.tileMask(3));
        assertEquals(4, BitStream.tileMask(5));
    }

    @Test
    public void loadPageSkipsUnknownBlocksAndStopsAtTheEnd() {
        UiRenderer.resetPageState();
        // Each loadPage call takes one step: the first reads the page count but sets no image, and
        // the call after the end block returns false.
        assertTrue(UiRenderer.loadPage(PAGE, 0, null));
        assertEquals(1, UiRenderer.pageCount);
        assertNull(UiRenderer.pageImages[0]);
        assertTrue(UiRenderer.loadPage(PAGE, 0, null));
        assertNotNull(UiRenderer.tileMaps[0]);
        // Zone fields are stored halved and the size becomes the far edge: (4 + 4) * 2 = 16 and (2
        // + 2) * 2 = 8.
        assertArrayEquals(new short[] {0x4003, 8, 4, 16, 8}, UiRenderer.regionData);
        assertFalse(UiRenderer.loadPage(PAGE, 0, null));
        assertNull(UiRenderer.pageBytes);

        // Cells: tile, mask in bits 8-9, flips from bit 10; the skipped cell stays empty.
        short[] cells = UiRenderer.tileMaps[0].tiles;
        assertArrayEquals(new short[] {1 | 1 << 8 | 2 << 10, 2 | 2 << 8 | 1 << 10, 0, 4 | 3 << 8}, cells);
        assertEquals(4, UiRenderer.pageData[0] & 4);
        // Positions are pixels shifted left 8, so 8 << 8 is pixel 8, cell 1, 1 of the 2 by 2 map,
        // index 3, whose mask is 3.
        assertEquals(3, UiRenderer.tileCollision(0, 8 << 8, 8 << 8));

        assertFalse(UiRenderer.loadPage(BAD_PAGE, 0, null));
        assertNull(UiRenderer.pageBytes);

        // A fallback list of -1 on a block without a palette leaves the image as it is.
        UiRenderer.resetPageState();
        // Drive loadPage until it reports the end.
        while (UiRenderer.loadPage(PAGE, 0, new int[] {-1})) {
        }
        assertNotNull(UiRenderer.tileMaps[0]);
    }

    @Test
    public void paletteListsAndImagesStayInTheirOwnPage() {
        UiRenderer.resetPageState();
        while (UiRenderer.loadPage(PALETTE_PAGE, 0, null)) {
        }
        // Pages take 26 ints each, so page 1's fields start at 26.
        assertEquals(44, UiRenderer.pageData[24]);
        assertEquals(44, UiRenderer.pageData[25]);
        assertEquals(2, UiRenderer.pageData[26]);
        // Page 1 has no list, yet its slot 24 holds 44, the alternate palette of tile map 305.
        assertEquals(44, UiRenderer.pageData[26 + 24]);
        // Two image slots per page: page 0 uses 0 and 1, page 1 uses 2 and 3.
        assertEquals(4, UiRenderer.pageImages.length);
        assertNotNull(UiRenderer.pageImages[1]);
        assertNotNull(UiRenderer.pageImages[3]);
        // The single cell bit 0x80 sets flag 8 << 10.
        assertEquals(8 << 10, UiRenderer.tileMaps[1].tiles[0] & (8 << 10));
    }

    /**
     * Five shorts per region; the cast turns values above 0x7FFF, such as 0xD140, negative.
     */
    static void regions(int... values) {
        UiRenderer.regionData = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            UiRenderer.regionData[i] = (short) values[i];
        }
        UiRenderer.regionCount = values.length / 5;
    }

    @Test
    public void buildCollisionMapRunsItsPassesInOrder() {
        // One page of 4 by 2 cells of 8 pixels.
        UiRenderer.pageData = new int[26];
        UiRenderer.pageData[1] = 4;
        UiRenderer.pageData[2] = 2;
        UiRenderer.pageData[3] = 8;
        UiRenderer.pageData[6] = 8;
        UiRenderer.pageData[7] = 8;
        // Cell 4 gets id (0xD140 >> 6) & 63 = 5; cell 3 lies right of the floor, which ends at x
        // 24.
        regions(0, 0, 0, 24, 16,
                0x2001, 8, 0, 16, 8,
                0x2000, 16, 0, 24, 8,
                0x1000, 24, 8, 32, 16,
                0xD140, 0, 8, 8, 16);
        UiRenderer.buildCollisionMap(0);
        // Outside the floor is 1, a 0x2000 zone 1 or 3, a marked floor 4, and a marked 0xC000
        // zone 2 with id bits 6-11 (here 5) in bits 2-7.
        assertArrayEquals(new byte[] {0, 3, 1, 1, 2 | 5 << 2, 0, 0, 4}, UiRenderer.collisionMap);
    }

    @Test
    public void countRegionsMatchesEachZoneTypeOnce() {
        regions(0x4001, 0, 0, 10, 10,
                0x6002, 0, 0, 10, 10,
                0xA029, 5, 5, 20, 20,
                0x2000, 0, 0, 100, 100,
                0x5005, 0, 0, 10, 10,
                0x6007, 0, 0, 10, 10);
        // The box is pixels 0 to 8; three matches count, and the message zone keeps id 2, not the
        // later 0x6007.
        assertEquals(3, UiRenderer.countRegions(0, 0, 8 << 8, 8 << 8, true));
        assertEquals(1, UiRenderer.entryZone);
        assertEquals(2, UiRenderer.messageZone);
        // 41 is 0x29, the low bits of 0xA029.
        assertEquals(2 << 16 | 41, UiRenderer.warpZone);

        // Without reset only the message zone is matched again; the others keep their hits.
        assertEquals(0, UiRenderer.countRegions(50 << 8, 50 << 8, 60 << 8, 60 << 8, false));
        assertEquals(-1, UiRenderer.messageZone);
        assertEquals(2 << 16 | 41, UiRenderer.warpZone);
    }

    @Test
    public void movePageClampsAndReportsTheEdges() {
        UiRenderer.pageData = new int[26];
        UiRenderer.pageData[8] = 64;
        UiRenderer.pageData[12] = 176;
        UiRenderer.pageData[13] = 120;
        UiRenderer.tileMaps = new TileMap[] {new TileMap(30, 15, null, 0, 8, 8)};
        // The map is 30 * 8 = 240 by 15 * 8 = 120 against a 176 by 120 view, so x runs 0 to 64 and
        // y stays 0: x -5 gives 4 and y 10 gives 2, then x 100 gives 8 and y -1 gives 1.
        assertEquals(4 | 2, UiRenderer.movePage(0, -5, 10, true, true));
        assertEquals(8 | 1, UiRenderer.movePage(0, 100, -1, true, true));
        assertEquals(64, UiRenderer.tileMaps[0].scrollX);
        // A centre point: 98 - 176 / 2 and 60 - 120 / 2.
        assertEquals(0, UiRenderer.movePage(0, 98, 60, false, true));
        // No edge is reached, so 0 is returned and the result lands in slots 10 and 11.
        assertEquals(10, UiRenderer.pageData[10]);
        assertEquals(0, UiRenderer.pageData[11]);
    }
}
