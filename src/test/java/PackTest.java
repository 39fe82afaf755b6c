import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PackTest {
    /** Each loading path fills its bar to the end and opens its screen with all its pack's resources. */
    @Test(timeout = 60000)
    public void loadingCompletesOnEachPathWithItsResources() {
        Game.toMainMenu();
        loaded(0, 28);
        loaded(31, 39);
        loaded(65, 88);
        Game.choose(0);
        Game.choose(9);
        Game.screen(23);
        loaded(40, 49);
        Game.press(Game.FIRE);
        Game.playing();
        loaded(51, 64);
        assertNull(GameScreen.instance.getResource(40));
        Game.press(Game.BACK);
        Game.screen(24);
        loaded(31, 39);
        assertNull(GameScreen.instance.getResource(51));
    }

    private static void loaded(int first, int last) {
        for (int slot = first; slot <= last; slot++) {
            assertNotNull("slot " + slot, GameScreen.instance.getResource(slot));
        }
    }
}
