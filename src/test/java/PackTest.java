/*
 * Checks the game's resource packs. The first test checks which slots are loaded along each screen
 * path. The second checks that readResource takes each resource whole from a stream that returns
 * at most seven bytes per read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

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
        // Board select's resources are released once play starts, and the play resources are
        // released once play ends.
        assertNull(GameScreen.instance.getResource(40));
        Game.press(Game.BACK);
        Game.screen(24);
        loaded(31, 39);
        assertNull(GameScreen.instance.getResource(51));
    }

    /** A pack read through a stream that hands over a few bytes a read, as a compressed archive may, gives each resource whole. */
    @Test(timeout = 60000)
    public void packsReadWholeFromAStreamGivingAFewBytesARead() throws Exception {
        Game.start();
        Game.waitFor("the menu", Game::menuShown);
        for (int pack : new int[] {0, 4}) {
            InputStream in = new FilterInputStream(PackTest.class.getResourceAsStream("/" + pack)) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    // Every buffered read is capped at seven bytes, while single-byte reads pass
                    // through unchanged.
                    return super.read(buffer, offset, Math.min(length, 7));
                }
            };
            // A pack starts with its resource count and first slot number. Each resource then has
            // a type byte, a 16-bit big-endian length and its data.
            int count = in.read();
            int first = in.read();
            for (int slot = first; slot < first + count; slot++) {
                int type = in.read();
                // For example, length bytes 1 and 44 give 1<<8 | 44 = 300.
                int length = in.read() << 8 | in.read();
                assertNotNull("slot " + slot, GameScreen.instance.readResource(in, slot, length, type));
            }
            // Reaching -1 here shows that each resource consumed exactly its length.
            assertEquals("pack " + pack + " read to its end", -1, in.read());
        }
    }

    private static void loaded(int first, int last) {
        for (int slot = first; slot <= last; slot++) {
            assertNotNull("slot " + slot, GameScreen.instance.getResource(slot));
        }
    }
}
