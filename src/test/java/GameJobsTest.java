/*
 * These tests drive one running MIDlet through a player's path, in method-name order, and each
 * test starts from the stage, map, position and dialog that the one before it left. Screens are
 * checked by drawing GameController.drawFrame into an off-screen image and reading its pixels as
 * RGB. Any write to the player's position goes through place, which pauses the loop first.
 * messages gathers the emulator's reports so that the last test can find the opened link among
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The jobs as a player meets them, in order, on one running MIDlet: start, keys, a new game, the
 * map, walking, a sign, a gate, pause, music, and leaving through the exit question.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Every text that the emulator's Message reports is added here, and j10 searches it.
     */
    static final Vector<String> messages = new Vector<>();

    @BeforeClass
    public static void startMidlet() {
        // The listener is added before the MIDlet starts, so reports made during start-up are
        // caught as well.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Emulator.start(true);
    }

    /**
     * Draws one frame of the current state into a new image the size of the screen, so the pixels
     * can be read without the display. They are returned row by row.
     */
    static int[] screen() {
        Image image = Image.createImage(UiRenderer.screenWidth, UiRenderer.screenHeight);
        GameController.drawFrame(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    static int pixel(int[] pixels, int x, int y) {
        // The alpha byte is masked off, so each pixel compares against a plain 0xRRGGBB value.
        return pixels[y * UiRenderer.screenWidth + x] & 0xFFFFFF;
    }

    static void place(int x, int y) {
        Emulator.whilePaused(() -> {
            // Map pixels become 8.8 fixed point, so 40 is stored as 10240.
            GameController.playerX = x << 8;
            GameController.playerY = y << 8;
        });
    }

    @Test
    public void j01_startShowsTheTitle() {
        assertNotNull(AppHost.display);
        assertEquals(0, GameController.stage);
        Emulator.whilePaused(() -> {
            int[] pixels = screen();
            // The gradient's first colour fills the top-left corner.
            assertEquals(0x000040, pixel(pixels, 0, 0));
            // The title's first line is drawn from a third of the height in the font's colour.
            boolean text = false;
            for (int x = 0; x < UiRenderer.screenWidth; x++) {
                text |= pixel(pixels, x, UiRenderer.screenHeight / 3 + 2) == 0xFFFFFF;
            }
            assertTrue(text);
        });
    }

    @Test
    public void j02_deviceKeysReachSetKey() {
        AppHost.instance.keyPressed(Canvas.KEY_NUM1);
        // The '1' key passes through mapKey unchanged and sets keyState bit 256 while held, and
        // its release clears that bit.
        assertEquals(256, UiRenderer.keyState);
        AppHost.instance.keyReleased(Canvas.KEY_NUM1);
        assertEquals(0, UiRenderer.keyState);

        AppHost canvas = AppHost.instance;
        // -5 and -1 are not in mapKey's switch. They go through getGameAction, which on this
        // device gives FIRE (8) and UP.
        assertEquals(8, BitStream.mapKey(canvas, -5));
        assertEquals(8, BitStream.mapKey(canvas, Canvas.KEY_NUM5));
        assertEquals(Canvas.UP, BitStream.mapKey(canvas, Canvas.KEY_NUM2));
        assertEquals(Canvas.UP, BitStream.mapKey(canvas, -1));
        assertEquals(Canvas.RIGHT, BitStream.mapKey(canvas, Canvas.KEY_NUM6));
        assertEquals('\u0016', BitStream.mapKey(canvas, -6));
        assertEquals('\u0015', BitStream.mapKey(canvas, -7));
        assertEquals('0', BitStream.mapKey(canvas, Canvas.KEY_NUM0));
        assertEquals('9', BitStream.mapKey(canvas, Canvas.KEY_NUM9));
        // '#' is neither in the switch nor one of the kept game actions, so it comes back
        // unchanged.
        assertEquals(Canvas.KEY_POUND, BitStream.mapKey(canvas, Canvas.KEY_POUND));
    }

    @Test
    public void j03_selectStartsTheFirstMapAtItsEntry() {
        // Select sets stage 5, and loadRequestedMap then loads mapId. Without a saved record that
        // is 40 with playerX -1, so the player is placed at the entry zone.
        Emulator.press(-5);
        Emulator.waitFor(() -> GameController.loadedMap == 40);
        assertEquals(5, GameController.stage);
        // The entry zone is tile 2, 2.
        assertEquals(16 << 8, GameController.playerX);
        assertEquals(16 << 8, GameController.playerY);
    }

    @Test
    public void j04_theViewDrawsTheMapAndFollowsThePlayer() {
        Emulator.whilePaused(() -> {
            int[] pixels = screen();
            assertEquals(0x000000, pixel(pixels, 3, 3));
            assertEquals(0x808080, pixel(pixels, 40, 100));
            assertEquals(0xF0D040, pixel(pixels, 19, 20));
        });
        // The body's centre at 220 would put a centred view's scroll at 132, but the scroll is
        // held at 64.
        place(216, 16);
        Emulator.whilePaused(() -> {
            int[] pixels = screen();
            // The scroll stops at the map's right edge: 240 - 176.
            assertEquals(64, UiRenderer.pageData[10]);
            // The screen x is the map x less the scroll of 64, plus 3 into the sprite.
            assertEquals(0xF0D040, pixel(pixels, 216 - 64 + 3, 20));
        });
    }

    @Test
    public void j05_keysWalkThePlayerAndWallsStopIt() {
        place(40, 40);
        // On this device -4 gives RIGHT, which sets keyState bit 16 and so a dx of +SPEED each
        // step.
        AppHost.instance.keyPressed(-4);
        Set<Integer> frames = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            Emulator.steps(1);
            frames.add(GameController.player.frameIndex);
        }
        AppHost.instance.keyReleased(-4);
        assertTrue(GameController.playerX > 40 << 8);
        // More than one frame seen while walking shows that the animation advances.
        assertTrue(frames.size() > 1);
        assertEquals(0, GameController.player.mirror);

        // Once the key is released, movePlayer sets renderFlags bit 4, which holds the frame.
        Emulator.steps(2);
        int frame = GameController.player.frameIndex;
        Emulator.steps(3);
        assertEquals(frame, GameController.player.frameIndex);
        assertEquals(4, GameController.player.renderFlags & 4);

        Emulator.press(-3);
        // Moving left makes dx negative, so setFlip turns the player to mirror 2.
        assertEquals(2, GameController.player.mirror);

        // Tile 1, 1 is the room's corner: the cells left of and above it are walls.
        place(8, 8);
        // A step left tests x 6, and the corner at pixel 6 falls in cell column 0, a wall. isWall
        // is true, so x stays at 8, and a step up keeps y at 8 the same way.
        Emulator.press(-3);
        Emulator.press(-1);
        assertEquals(8 << 8, GameController.playerX);
        assertEquals(8 << 8, GameController.playerY);
    }

    @Test
    public void j06_aSignOpensItsTextAndSelectClosesIt() {
        // The sign is tiles 8-9, 2-3; one step right reaches it.
        place(56, 16);
        // A step takes x to 58, and the body's right edge at 65 reaches tile 8 (pixels 64-71), the
        // sign's zone.
        Emulator.press(-4);
        Emulator.waitFor(() -> UiRenderer.menuState == 34);
        assertTrue(GameController.dialogOpen);
        String text = new String(UiRenderer.menuText);
        // replaceMarkers has put the step count in place of the '~' marker.
        assertTrue(text.contains(" " + GameController.steps + "\u00a7"));
        assertFalse(text.contains("~"));

        int x = GameController.playerX;
        // While a dialog is open, updateGame returns before movePlayer, so the key moves nothing.
        Emulator.press(-4);
        assertEquals(x, GameController.playerX);

        int presses = 0;
        // The cap of 12 presses makes a dialog that never closes fail the assert below instead of
        // looping.
        while (GameController.dialogOpen && presses < 12) {
            Emulator.press(-5);
            presses++;
        }
        assertFalse(GameController.dialogOpen);
        assertTrue(presses > 1);
    }

    @Test
    public void j07_aGateLoadsTheOtherMap() {
        place(200, 200);
        // Walking right reaches a warp zone. checkZones sets mapId to 41 and playerX to -1, and
        // the next step loads that map at its entry.
        AppHost.instance.keyPressed(-4);
        Emulator.waitFor(() -> GameController.loadedMap == 41);
        AppHost.instance.keyReleased(-4);
        // The player arrives at the entry, tile 2, 7, and may take one more step on the held key.
        assertTrue(GameController.playerX - (16 << 8) <= GameController.SPEED);
        // 56 is tile row 7 times 8 pixels.
        assertEquals(56 << 8, GameController.playerY);
        Emulator.whilePaused(() -> {
            int[] pixels = screen();
            // Map 41 is 120 pixels high, so the box shows above and below it; its tiles take
            // palette 44's green.
            assertEquals(0x303050, pixel(pixels, 5, 10));
            assertEquals(0x40A040, pixel(pixels, 60, UiRenderer.scrollTop + 30));
        });
    }

    @Test
    public void j08_pauseUnloadsTheMapAndAKeyBringsItBack() {
        int x = GameController.playerX;
        AppHost.paused = true;
        Emulator.sleep(300);
        AppHost.instance.hideNotify();
        // With the loop paused, hideNotify unloads the map.
        assertEquals(-1, GameController.loadedMap);
        AppHost.instance.showNotify();
        Emulator.steps(3);
        assertEquals(1, AppHost.pollState());
        assertEquals(-1, GameController.loadedMap);

        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> GameController.loadedMap == 41);
        // unloadMap keeps mapId and the position, and playerX is not -1, so the reload leaves the
        // player where it was.
        assertEquals(x, GameController.playerX);
        assertEquals(0, AppHost.stateFlags & 0x200000);
    }

    @Test
    public void j09_aPlayRequestStartsTheMusicUnlessItIsBusy() {
        // Without an audio device MicroEmulator's player stays started and silent, or the failure
        // is caught and music stays null.
        Player first = BitStream.music;
        if (first != null) {
            // Closing the old player means it is no longer started, so the request below is not
            // refused as busy.
            first.close();
        }
        AppHost.requestPlay(true);
        Emulator.steps(2);
        // The play flag 0x40000 is cleared by updateGame when it calls playMusic.
        assertEquals(0, AppHost.stateFlags & 0x40000);
        if (BitStream.music != null) {
            assertNotEquals(first, BitStream.music);
            assertTrue(BitStream.isBusy());
            AppHost.requestPlay(true);
            // While the music is started, requestPlay leaves the flag clear, so no second player
            // is made.
            assertEquals(0, AppHost.stateFlags & 0x40000);
        }
    }

    @Test
    public void j10_theExitQuestionStaysOrLeavesWithTheLink() {
        // '0' opens the exit question, TEXT_EXIT.
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitFor(() -> UiRenderer.menuState == 34);
        assertEquals('z', UiRenderer.menuText[1]);
        Emulator.press(-3);
        // Bits 16-23 of cursorValue hold the option: left chooses 0 and right chooses 1.
        assertEquals(0, (UiRenderer.cursorValue >> 16) & 255);
        Emulator.press(-4);
        assertEquals(1, (UiRenderer.cursorValue >> 16) & 255);
        // "No" on page 1 closes the question and play goes on.
        Emulator.press(-5);
        Emulator.waitFor(() -> !GameController.dialogOpen);
        // A "no" sets only pendingAction 1, so flag 256 stays clear.
        assertEquals(0, AppHost.stateFlags & 256);

        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitFor(() -> UiRenderer.menuState == 34);
        Emulator.press(-3);
        Emulator.press(-5);
        // "Yes" on page 1 leads on to page 2, held in bits 8-15 of cursorValue.
        Emulator.waitFor(() -> ((UiRenderer.cursorValue >> 8) & 255) == 2 && UiRenderer.menuState == 34);
        Emulator.press(-3);
        // There is no release, since "yes" on page 2 sets 0x1000100 and the MIDlet ends. The cache
        // is cleared and the link request shows up as an emulator message.
        AppHost.instance.keyPressed(-5);
        Emulator.waitFor(() -> AppHost.instance == null);
        assertNull(UiRenderer.cacheValues);
        Emulator.waitFor(() -> messages.toString().contains("http://127.0.0.1:8080/player?name=Player"));
    }
}
