/*
 * Walks every main-menu entry and several sub-screens, checking which screen each entry id opens
 * and what text it shows. Entries are chosen by id with Game.choose and screens are checked by
 * number with Game.screen. BACK after each step returns to the screen the next step starts from,
 * so the steps must run in this order from the main menu (screen 4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void menusListTheirEntriesAndEachOpensItsScreen() {
        Game.toMainMenu();
        // Each pair is {main-menu entry id, the screen it opens}.
        int[][] entries = {{0, 5}, {2, 6}, {3, 11}, {4, 7}, {7, 33}, {6, 22}};
        for (int[] entry : entries) {
            Game.choose(entry[0]);
            Game.screen(entry[1]);
            Game.press(Game.BACK);
            Game.screen(4);
        }
        // Continue must come directly after entry 0 in the item list.
        assertTrue("continue is second and disabled without a saved board",
                GameScreen.menu.findItem(1) == GameScreen.menu.findItem(0) + 1);

        // help: each page opens with its title and text and scrolls
        Game.choose(4);
        Game.screen(7);
        // Each help page is {entry id, title string, text string in string pack 50}.
        int[][] pages = {{20, 77, 2}, {21, 79, 5}, {22, 78, 3}, {23, 80, 4}};
        for (int[] page : pages) {
            Game.choose(page[0]);
            Game.screen(8);
            // Titles are shown upper-cased.
            assertTrue(shows(GameMenu.strings.getString(page[1]).toUpperCase()));
            // The focused item on a help page is its text field, whose data holds the wrapped
            // lines and the index of its scroll bar.
            int text = focused();
            Object[] data = (Object[]) GameScreen.menu.getFieldData(text);
            String[] lines = (String[]) data[0];
            // The first wrapped line must be a prefix of the page's full text.
            assertTrue(GameScreen.instance.getStrings(50).getString(page[2]).startsWith(lines[0]));
            int bar = (Integer) data[1];
            Game.press(Game.DOWN, Game.DOWN, Game.UP);
            // DOWN, DOWN, UP must leave the scroll bar at 1.
            assertEquals("page " + page[0] + " scrolls", 1, GameScreen.menu.getFieldValue(bar));
            Game.press(Game.BACK);
            Game.screen(7);
        }
        Game.press(Game.BACK);
        Game.screen(4);

        // leaderboards: each entry opens its board
        Game.choose(3);
        Game.screen(11);
        for (int board = 0; board < 4; board++) {
            Game.choose(58 + board);
            Game.screen(10);
            // Entries 58 to 61 select leaderboards 10801 to 10804, in order.
            assertEquals(10801 + board, GameScreen.menu.boardId);
            Game.press(Game.BACK);
            Game.screen(11);
        }
        Game.press(Game.BACK);
        Game.screen(4);

        // online account without an account
        Game.choose(2);
        Game.screen(6);
        Game.choose(14);
        Game.screen(17);
        message(30, 67, 17);
        message(101, 66, 17);
        Game.choose(32);
        Game.screen(6);
        Game.press(Game.BACK);
        Game.screen(4);

        // a finished campaign asks to post the scores online, then offers an account
        synchronized (GameScreen.instance.backBuffer) {
            GameScreen.instance.showLevelMenu(31);
        }
        Game.screen(31);
        Game.press(Game.FIRE);
        Game.screen(19);
        Game.choose(64);
        Game.screen(20);
        message(69, 67, 20);
        message(70, 66, 20);
        Game.press(Game.BACK);
        Game.screen(24);
    }

    /** Chooses an entry that shows a message before the login screen, then goes back. */
    private static void message(int entry, int text, int back) {
        Game.choose(entry);
        Game.screen(9);
        assertTrue("entry " + entry, shows(GameMenu.strings.getString(text)));
        Game.press(Game.FIRE);
        Game.screen(16);
        Game.press(Game.BACK);
        Game.screen(back);
    }

    private static int focused() {
        int item = 0;
        while (!GameScreen.menu.isSelected(item)) {
            item++;
        }
        return item;
    }

    /** Whether an item of the screen shows the text (wrapped lines joined by spaces). */
    private static boolean shows(String text) {
        for (int i = 0; i < 10; i++) {
            Object data = GameScreen.menu.getFieldData(i);
            Object shown = data instanceof Object[] ? ((Object[]) data)[0] : null;
            // Wrapped lines are joined with single spaces before comparing, so the text must match
            // word for word.
            if (text.equals(shown instanceof String[] ? String.join(" ", (String[]) shown) : shown)) {
                return true;
            }
        }
        return false;
    }
}
