import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the game once per test JVM in the headless host and drives it with keys posted to its canvas. */
final class Game {
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, BACK = -1, SELECT = -4;

    static void start() {
        if (GameScreen.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--device", "device/phone.xml", "--rms", "memory", "ContextHolder"});
        }
        waitFor("the game to start", () -> GameScreen.instance != null);
    }

    static void press(int key) {
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        pause(150);
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Waits until the menu shows the given screen. */
    static void screen(int screen) {
        waitFor("screen " + screen, () -> GameMenu.currentScreen == screen && GameScreen.getState() != GameScreen.S_LOADING_RESUME
                && GameScreen.getState() != GameScreen.S_LOADING_LEVELSEL);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
