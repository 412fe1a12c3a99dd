/*
 * Hosts the game on a full-screen MIDP Canvas. initGame sizes the screen, loads saved data, text
 * and font, starts the game and runs the loop on its own thread. run ticks about every 100 ms,
 * checking the pause screen, updating GameController and ticking BitStream, until running becomes
 * false or stateFlags bit 256 asks to exit. paint draws either the pause text or the game frame.
 * stateFlags is shared by the loop, paint, key handlers and visibility callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AppHost extends Canvas implements Runnable, PlayerListener {
    public static Graphics graphics = null;
    public static MainApp app;
    public static AppHost instance = null;
    public static Display display = null;
    public static boolean stopped = false;
    public static boolean paused = false;
    public static long frameStart = 0;
    public static long stepTime = 0;
    public static boolean running = false;
    public static boolean needsRestart = false;
    public static char[] pauseChars;
    public static int[] pauseLines;
    public static int hideLevel;
    public static int stateFlags;
    public boolean gameOver;
    public boolean skipFrame;
    public boolean hasChanged;
    public long elapsedMs;
    public long loopResult;
    public long lastTickMs = 0;

    public AppHost(MainApp app) {
        setFullScreenMode(true);
        AppHost.app = app;
        stateFlags = 0;
    }

    /**
     * The screen is never smaller than 176x205, even if the canvas is. running must be true before
     * the thread starts, or run exits at once.
     */
    public static void initGame() {
        System.gc();
        UiRenderer.screenWidth = Math.max(176, instance.getWidth());
        UiRenderer.screenHeight = Math.max(205, instance.getHeight());
        UiRenderer.setBoxSize(UiRenderer.screenWidth, UiRenderer.screenHeight, true);
        BitStream.init(app, UiRenderer.screenWidth, UiRenderer.screenHeight, 8, 8, 1);
        BitStream.host = instance;
        GameController.loadSaveData();
        UiRenderer.initTextBuffers(1);
        UiRenderer.loadFont(0, 14, 93);
        loadBuffers();
        GameController.startGame();
        running = true;
        new Thread(instance).start();
    }

    public static void shutdown() {
        stateFlags |= 8;
        // -6291457 clears bits 2097152 and 4194304, so no pause state survives; bit 8 blocks key
        // input from here on.
        stateFlags &= -6291457;
        GameController.unloadMap();
        GameController.saveRecord();
        GameController.exitGame();
        clearBuffers();
        BitStream.release();
        graphics = null;
        paused = true;
        instance = null;
        display = null;
    }

    public static void stopGame() {
        running = false;
        // Checks every 500 ms until run has left its loop, so shutdown never overlaps a tick.
        while (!stopped) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
        }
        shutdown();
    }

    @Override
    public void run() {
        stopped = false;
        while (running) {
            if (paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
            } else {
                // Bit 1 marks a frame in progress; paint clears it.
                stateFlags |= 1;
                UiRenderer.tickCount++;
                // Bit 256 asks to exit, and bit 0x1000000 also opens a link for playerName first.
                // Returning here skips the short wait at the end of the loop.
                if ((stateFlags & 256) != 0) {
                    if ((stateFlags & 0x1000000) != 0) {
                        stateFlags &= -16777217;
                        GameController.launchUrl(app, GameController.playerName);
                    }
                    running = false;
                    shutdown();
                    stopped = true;
                    app.notifyDestroyed();
                    return;
                }
                stateFlags &= -33554433;
                lastTickMs = System.currentTimeMillis();
                skipFrame = false;
                hasChanged = (stateFlags & 131072) != 0;
                if ((skipFrame && hasChanged) || !skipFrame) {
                    // pollState returns 1 while the pause screen waits for a key, so only
                    // BitStream ticks. It returns 2 when a key dismisses the screen, and the pause
                    // bit is then cleared after this update.
                    loopResult = pollState();
                    if (loopResult != 1) {
                        needsRestart = false;
                        gameOver = GameController.updateGame();
                        if (loopResult == 2) {
                            stateFlags &= -2097153;
                        }
                        collectGarbageIfNeeded();
                        // If updateGame reports game over, no tick is requested unless
                        // needsRestart was set during the update; bit 1 is cleared instead.
                        if (!gameOver || needsRestart) {
                            BitStream.tick(instance);
                        } else {
                            stateFlags &= -2;
                        }
                    } else {
                        BitStream.tick(instance);
                    }
                }
                // Sleeps for the rest of a 100 ms budget, so 30 ms of work leads to a 70 ms sleep.
                // An overrun sets bit 33554432, which the next tick clears.
                elapsedMs = System.currentTimeMillis() - lastTickMs;
                try {
                    if (elapsedMs < 100) {
                        Thread.sleep(100 - elapsedMs);
                    } else if (elapsedMs > 100) {
                        stateFlags |= 33554432;
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }
        try {
            Thread.sleep(10);
        } catch (Exception ignored) {
        }
        stopped = true;
        app.notifyDestroyed();
    }

    /**
     * Loads any requested map first. Garbage is collected only when bit 1048576 asked for it and
     * loadRequestedMap returned false; the request is cleared either way.
     */
    private void collectGarbageIfNeeded() {
        boolean loaded = GameController.loadRequestedMap();
        if ((stateFlags & 1048576) != 0 && !loaded) {
            System.gc();
        }
        stateFlags &= -1048577;
    }

    /**
     * If renderFrame drew the pause screen, the game frame is skipped; otherwise bit 4194304 is
     * cleared after drawing.
     */
    public void paint(Graphics screen) {
        if (paused) {
            return;
        }
        screen.setClip(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
        int rendered = renderFrame(screen);
        if (rendered == 0) {
            GameController.drawFrame(screen);
            stateFlags &= -4194305;
        }
        stateFlags &= -2;
    }

    public void keyPressed(int keyCode) {
        // Ignored once shutdown has set bit 8.
        if ((stateFlags & 8) != 0) {
            return;
        }
        UiRenderer.setKey(BitStream.mapKey(instance, keyCode), true);
    }

    public void keyReleased(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        UiRenderer.setKey(BitStream.mapKey(instance, keyCode), false);
    }

    @Override
    public void showNotify() {
        if (GameController.stage <= 4) {
            return;
        }
        paused = false;
    }

    @Override
    public void hideNotify() {
        // Acts only after stage 4. It pauses the loop, then sets bit 4194304 if hideLevel is at
        // most 5 and headerByte1 bit 1 is set, and bit 2097152 otherwise, which shows the pause
        // screen until a key is pressed. The map is unloaded unless the loop has already stopped.
        if (GameController.stage <= 4) {
            return;
        }
        paused = true;
        if (hideLevel <= 5 && (GameController.headerByte1 & 1) != 0) {
            stateFlags |= 4194304;
        } else {
            stateFlags |= 2097152;
        }
        if (!stopped) {
            GameController.unloadMap();
        }
    }

    @Override
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }
        requestPlay(false);
    }

    /**
     * Sets bit 262144 only when play is true and BitStream is not busy; false changes nothing.
     */
    public static void requestPlay(boolean play) {
        if (BitStream.isBusy()) {
            return;
        }
        if (GameController.stage < 23 && play) {
            stateFlags |= 262144;
        } else if (play) {
            stateFlags |= 262144;
        }
    }

    /**
     * Loads text resource 123 through UiRenderer's shared buffers and keeps them as the pause
     * text, which renderFrame swaps in.
     */
    public static void loadBuffers() {
        UiRenderer.fontIndex = GameController.headerByte2 - 5;
        UiRenderer.loadTextResource(123);
        pauseChars = UiRenderer.textChars;
        pauseLines = UiRenderer.lineOffsets;
    }

    public static void clearBuffers() {
        pauseChars = null;
        pauseLines = null;
    }

    public static int pollState() {
        if ((stateFlags & 2097152) != 0) {
            if (UiRenderer.keyChanged) {
                UiRenderer.keyChanged = false;
                if (UiRenderer.keyState != 0 || UiRenderer.lastKey != 0) {
                    // 4456448 sets bits 4194304 and 262144 when a key dismisses the pause screen.
                    stateFlags |= 4456448;
                    UiRenderer.clearKeys();
                    return 2;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Saves and restores UiRenderer's text buffers around the pause message so the game's text is
     * left as it was; the message is drawn at the box midpoint.
     */
    public static int renderFrame(Graphics graphics) {
        if ((stateFlags & 2097152) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
            char[] savedChars = UiRenderer.textChars;
            int[] savedOffsets = UiRenderer.lineOffsets;
            UiRenderer.setText(pauseChars, pauseLines);
            UiRenderer.drawWrapped(graphics, 0, UiRenderer.boxWidth >> 1, UiRenderer.boxHeight >> 1, 15, 0, 0, 0);
            UiRenderer.setText(savedChars, savedOffsets);
            return 1;
        }
        return 0;
    }
}
