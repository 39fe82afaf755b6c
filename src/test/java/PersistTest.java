/*
 * Runs the game with file-backed records in a fresh home directory, changes settings and progress,
 * and exits through the exit question. It then starts a second instance and checks that everything
 * is read back. The static fields are overwritten between the two runs, so only what was written
 * to the files can restore them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class PersistTest {
    @Test
    public void exitWithItsQuestionEndsTheGameAndARestartReadsSettingsAndProgressBack() throws Exception {
        // A new temporary home under target means no records from earlier runs exist.
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        start(null);
        // With no records, yes is focused on the sound question, and choosing no turns sound off.
        assertTrue("yes is chosen", GameScreen.menu.isSelected(GameScreen.menu.findItem(24)));
        Game.choose(25);
        assertFalse(GameScreen.soundEnabled);
        Game.screen(2);
        Game.press(Game.FIRE);
        Game.screen(15);
        Game.choose(27);
        Game.screen(4);
        Game.choose(2);
        Game.screen(6);
        // This turns hints off.
        Game.choose(16);
        GameScreen.finished[0] = GameScreen.unlocked[1] = true;
        GameScreen.bestScores[0] = 77;
        Game.choose(17);
        Game.screen(37);
        // Answer 68 keeps the progress just set, so that progress is saved.
        Game.choose(68);
        Game.screen(6);
        Game.press(Game.BACK);
        Game.screen(4);

        Game.choose(6);
        Game.screen(22);
        // Entry 42 on the exit question returns to the main menu, and entry 41 exits.
        Game.choose(42);
        Game.screen(4);
        Game.choose(6);
        Game.screen(22);
        Game.choose(41);
        Game.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(ContextHolder.instance) == null);
        long frames = GameScreen.instance.elapsedTime;
        Game.pause(300);
        assertEquals("the frame loop stopped", frames, GameScreen.instance.elapsedTime);

        GameScreen.soundEnabled = GameScreen.hintsOn = GameScreen.firstLaunch = true;
        GameScreen.finished[0] = GameScreen.unlocked[1] = false;
        GameScreen.bestScores[0] = 0;
        start(GameScreen.instance);
        // The saved sound setting now puts the focus on no.
        Game.waitFor("no chosen", () -> GameScreen.menu.isSelected(GameScreen.menu.findItem(25)));
        assertFalse(GameScreen.soundEnabled || GameScreen.hintsOn || GameScreen.firstLaunch);
        assertArrayEquals(new boolean[] {true, false, false, false}, GameScreen.finished);
        assertArrayEquals(new boolean[] {true, true, false, false}, GameScreen.unlocked);
        assertEquals(77, GameScreen.bestScores[0]);
        Game.choose(25);
        Game.screen(2);
        // With firstLaunch false, FIRE goes straight to the main menu and skips screen 15.
        Game.press(Game.FIRE);
        Game.screen(4);
    }

    /** Starts the game in the host with its records kept in files, up to the sound question. */
    private static void start(GameScreen before) {
        Headless.main(new String[] {"--appclassloader", "system", "--device", "device/phone.xml", "--rms", "file", "ContextHolder"});
        Game.waitFor("the game to start", () -> GameScreen.instance != before);
        Game.screen(3);
    }
}
