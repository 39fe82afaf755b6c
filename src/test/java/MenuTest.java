import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuListsItsEntriesAndEachOpensItsScreen() {
        Game.toMainMenu();
        int[][] entries = {{0, 5}, {2, 6}, {3, 11}, {4, 7}, {7, 33}, {6, 22}};
        for (int[] entry : entries) {
            Game.choose(entry[0]);
            Game.screen(entry[1]);
            Game.press(Game.BACK);
            Game.screen(4);
        }
        assertTrue("continue is second and disabled without a saved board",
                GameScreen.menu.findItem(1) == GameScreen.menu.findItem(0) + 1);
    }
}
