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

    /** Starts the game, answers the sound question with no and plays as guest up to the main menu. */
    static void toMainMenu() {
        start();
        screen(3);
        choose(25);
        screen(2);
        press(FIRE);
        screen(15);
        choose(27);
        screen(4);
    }

    /** From the main menu: free play on the first board, which opens with the tutorial. */
    static void firstBoard() {
        choose(0);
        screen(5);
        choose(9);
        screen(23);
        press(FIRE);
        waitFor("the tutorial", () -> GameScreen.getState() == GameScreen.S_GAME && Board.getState() == 2);
    }

    /** The number of tiles a board's layout holds (the sum of its stack heights). */
    static int tiles(int board) {
        int tiles = 0;
        for (byte[] column : (byte[][]) GameScreen.instance.getResource(13 + board)) {
            for (byte height : column) {
                tiles += height;
            }
        }
        return tiles;
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameScreen.instance.keyPressed(key);
            GameScreen.instance.keyReleased(key);
            pause(120);
        }
    }

    /** Moves the focus down to the menu entry with the given item id and fires it. */
    static void choose(int id) {
        waitFor("entry " + id, () -> GameScreen.menu.findItem(id) >= 0);
        int item = GameScreen.menu.findItem(id);
        for (int i = 0; i < 10 && !GameScreen.menu.isSelected(item); i++) {
            int from = focused();
            press(DOWN);
            waitFor("the focus to move", () -> focused() != from);
        }
        press(FIRE);
    }

    private static int focused() {
        int item = 0;
        while (item < 64 && !GameScreen.menu.isSelected(item)) {
            item++;
        }
        return item;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameMenu.currentScreen
                        + ", state " + GameScreen.getState() + ")");
            }
            pause(20);
        }
    }

    /**
     * Waits until the menu shows the given screen, its packs loaded, and its entries: the menu sets the
     * screen number before it adds them in the same frame, so this waits for the next frame to start.
     */
    static void screen(int screen) {
        waitFor("screen " + screen, () -> GameMenu.currentScreen == screen && menuShown());
        long frame = GameScreen.instance.elapsedTime;
        waitFor("the entries of screen " + screen, () -> GameScreen.instance.elapsedTime != frame);
    }

    static boolean menuShown() {
        return GameScreen.getState() == GameScreen.S_MAIN_MENU || GameScreen.getState() == GameScreen.S_LEVEL_MENU;
    }

    /** Waits until a board is being played. */
    static void playing() {
        waitFor("a board", () -> GameScreen.getState() == GameScreen.S_GAME);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
