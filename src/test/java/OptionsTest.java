/*
 * Changes options on the options screen (6) and checks both the static settings in GameScreen and
 * the labels shown. It then browses the gallery, checking pixels of the back buffer. Both tests
 * share one game in one JVM, so home() starts it only once, and each test ends on the main menu
 * for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsSwitchSoundAndHintsResetProgressOnYesAndShowAbout() {
        home();
        Game.choose(2);
        Game.screen(6);
        boolean sound = GameScreen.soundEnabled;
        for (int i = 0; i < 2; i++) {
            Game.choose(12);
            long frame = GameScreen.instance.elapsedTime;
            // This waits until elapsedTime has moved more than 500 past the choice, giving the
            // sound time to start or stop before it is checked.
            Game.waitFor("frames after the sound starts or stops", () -> GameScreen.instance.elapsedTime > frame + 500);
            // Sound flips on each of the two rounds, and its label shows string 0 when on and
            // string 1 when off.
            assertEquals(sound = !sound, GameScreen.soundEnabled);
            assertEquals(GameMenu.strings.getString(sound ? 0 : 1), item(GameScreen.menu.findItem(12)));
            Game.choose(16);
            // Hints turn off on the first round and back on in the second. The label is string 34
            // when on and 35 when off.
            assertEquals(i == 1, GameScreen.hintsOn);
            assertEquals(GameMenu.strings.getString(i == 1 ? 34 : 35), item(GameScreen.menu.findItem(16)));
        }

        for (int answer : new int[] {68, 67}) {
            // Progress is set before each round, so both answers start from the same state: 68
            // keeps it and 67 clears it.
            GameScreen.finished[0] = GameScreen.unlocked[1] = true;
            GameScreen.bestScores[0] = 50;
            Game.choose(17);
            Game.screen(37);
            Game.choose(answer);
            Game.screen(6);
            assertEquals("progress kept on no, reset on yes", answer == 68, GameScreen.finished[0] && GameScreen.unlocked[1]);
            assertEquals(answer == 68 ? 50 : 0, GameScreen.bestScores[0]);
        }

        Game.choose(15);
        Game.screen(8);
        int text = 0;
        while (!GameScreen.menu.isSelected(text)) {
            text++;
        }
        // Each wrapped line of the about text must appear in string 1 of string pack 50.
        for (String line : (String[]) item(text)) {
            assertTrue(line, GameScreen.instance.getStrings(50).getString(1).contains(line));
        }
        Game.press(Game.BACK);
        Game.screen(6);
        Game.press(Game.BACK);
        Game.screen(4);
    }

    @Test
    public void galleryShowsFinishedCampaignsAndTheirCharactersStepByStep() {
        home();
        GameScreen.finished[1] = true;
        Game.choose(7);
        Game.screen(33);
        // With only campaign 1 marked finished, firing on the first entry stays on screen 33.
        Game.press(Game.FIRE);
        assertEquals("campaign 1 is not finished", 33, GameMenu.currentScreen);
        Game.press(Game.RIGHT, Game.FIRE);
        Game.screen(32);
        // campaign 1: the picture (slot 71) fills the screen, its head part (72) sits 54 across and 20 down
        int head = 0x4888E8, body = 0x3070D0;
        // The pixel at (66,30) shows the head colour for the first three steps right and the body
        // colour on the fourth.
        Game.waitFor("the head part", () -> pixel(66, 30) == head);
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(head, pixel(66, 30));
        Game.press(Game.RIGHT);
        Game.waitFor("the body without parts", () -> pixel(66, 30) == body);
        Game.press(Game.LEFT);
        Game.waitFor("the head part again", () -> pixel(66, 30) == head);
        Game.press(Game.BACK);
        Game.screen(33);
        Game.press(Game.BACK);
        Game.screen(4);
    }

    private static void home() {
        if (GameScreen.instance == null) {
            Game.toMainMenu();
        }
    }

    /** The text an item shows. */
    private static Object item(int item) {
        return ((Object[]) GameScreen.menu.getFieldData(item))[0];
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameScreen.instance.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 24-bit RGB.
        return rgb[0] & 0xFFFFFF;
    }
}
