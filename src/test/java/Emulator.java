import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Runs MicroEmulator's Headless in the test JVM. With --usesystemclassloader the MIDlet's classes
 * are the test's own, so tests read and drive the game's statics.
 */
final class Emulator {
    private Emulator() {
    }

    /** Starts MainApp with the manifest's properties, or only the device when midlet is false. */
    static void start(boolean midlet) {
        if (midlet) {
            Headless.main(new String[] {"--usesystemclassloader", "MainApp", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
            // Two ticks make sure a whole step has run before any test looks.
            waitFor(() -> UiRenderer.tickCount > 1);
        } else {
            Headless.main(new String[0]);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten seconds at most, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    /** Waits until the game loop has run n more steps. */
    static void steps(int n) {
        // The target is fixed before waiting, so steps run meanwhile count.
        int target = UiRenderer.tickCount + n;
        waitFor(() -> UiRenderer.tickCount >= target);
    }

    /** A key held for two steps, then released. */
    static void press(int keyCode) {
        AppHost.instance.keyPressed(keyCode);
        // Held for two steps, so at least one whole step sees it down.
        steps(2);
        AppHost.instance.keyReleased(keyCode);
        steps(1);
    }

    /** Runs action while the loop is paused, so that it sees no step half done. */
    static void whilePaused(Runnable action) {
        AppHost.paused = true;
        // 300 ms lets a running step finish before action starts.
        sleep(300);
        try {
            action.run();
        } finally {
            AppHost.paused = false;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
