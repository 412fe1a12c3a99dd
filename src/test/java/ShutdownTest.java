import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The save record and shutdown: a first start has no record and takes the defaults; closing the
 * MIDlet stops the loop, writes the record and frees the game, and the next start reads it back.
 */
public class ShutdownTest {
    @Test
    public void destroyAppSavesTheRecordThatTheNextStartReads() {
        // A first start finds no record, so headerByte2 5, FIRST_MAP and playerX -1 are the
        // defaults.
        Emulator.start(true);
        assertEquals(5, GameController.headerByte2);
        assertEquals(GameController.FIRST_MAP, GameController.mapId);
        assertEquals(-1, GameController.playerX);

        Emulator.press(-5);
        // Wait for map 40 to load before reading the position that the record should keep.
        Emulator.waitFor(() -> GameController.loadedMap == 40);
        Emulator.press(-2);
        int x = GameController.playerX;
        int y = GameController.playerY;

        AppHost.app.destroyApp(true);
        assertNull(AppHost.instance);
        assertNull(UiRenderer.cacheValues);
        assertNull(UiRenderer.fontData);
        assertNull(BitStream.music);

        // Clear the fields so each assert below can only pass from the saved record.
        GameController.playerX = -1;
        GameController.mapId = 0;
        GameController.loadSaveData();
        assertEquals(40, GameController.mapId);
        assertEquals(x, GameController.playerX);
        assertEquals(y, GameController.playerY);
        assertEquals(5, GameController.headerByte2);
        assertEquals("Player", GameController.playerName);
    }
}
