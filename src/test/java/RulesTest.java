import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the jobs rest on. The board's own update and key handling are run from the test while the game
 * shows a menu, so the frame thread leaves the board alone.
 */
public class RulesTest {
    @Test
    public void freeTilesHintsAndHintCosts() {
        mainMenu();
        Board.firstRun = false;
        Board.setMode(0);
        clear();
        place(0, 0, 1, 1);
        place(1, 0, 1, 2);
        place(2, 0, 1, 1);
        place(5, 1, 1, 2);
        place(3, 3, 1, 4);
        place(4, 3, 1, 4);
        place(4, 3, 2, 3);
        place(5, 3, 1, 3);
        place(5, 4, 1, 5);
        place(6, 4, 1, 6);
        place(7, 4, 1, 5);
        Set<String> hinted = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            key('0');
            int a = Board.hintCol * 10 + Board.hintRow, b = Board.hintTargetCol * 10 + Board.hintTargetRow;
            hinted.add(Math.min(a, b) + "-" + Math.max(a, b));
        }
        assertEquals("hints show exactly the free pairs: an edge tile, a tile with one free side, a tile on top",
                new HashSet<>(Arrays.asList("0-20", "43-53", "54-74")), hinted);

        Board.setMode(1);
        Board.startLevel(0);
        assertEquals(36000, Board.timeLeft);
        key('0');
        assertTrue("a hint costs 10 s", Board.timeLeft <= 26000 && Board.timeLeft > 25500);
        GameScreen.hintsOn = false;
        int time = Board.timeLeft;
        Board.hintOn = false;
        key('0');
        Board.clockBase -= 10000;
        key(0);
        assertFalse("hints off: none on 0 or after 10 s", Board.hintOn);
        assertTrue("and no cost", Board.timeLeft > time - 500);
        GameScreen.hintsOn = true;
        Board.timeLeft = 5000;
        key('0');
        assertEquals("a hint never takes the clock below 0", 0, Board.timeLeft);
        Board.setMode(0);
    }

    @Test
    public void aSlotKeepsTheBoardAndTheProgress() throws Exception {
        mainMenu();
        Board.firstRun = false;
        Board.setMode(1);
        Board.startLevel(5);
        byte[][][] cells = new byte[8][5][];
        for (int i = 0; i < 40; i++) {
            cells[i / 5][i % 5] = Board.cells[i / 5][i % 5].clone();
        }
        int[] counts = (int[]) field("counts");
        for (int i = 0; i < 16; i++) {
            GameScreen.scores[i] = i + 1;
        }
        counts[1] = 2;
        counts[2] = 4;
        GameScreen.bestScores[0] = 77;
        GameScreen.scorePending[0] = true;
        GameScreen.unlocked[2] = true;
        GameScreen.finished[1] = true;
        GameScreen.maxIndex = 10;
        GameScreen.cursor = 9;
        GameScreen.currentLevel = 2;
        GameScreen.saved = true;
        Board.timeLeft = 12345;
        GameScreen.saveSlot(0);

        GameScreen.resetSlot(1);
        Board.setMode(0);
        Board.timeLeft = 0;
        clear();
        GameScreen.instance.loadSlot(0);
        assertArrayEquals(cells, Board.cells);
        assertEquals(12345, Board.timeLeft);
        assertEquals(1, Board.getMode());
        assertFalse(Board.firstRun);
        assertTrue(GameScreen.saved && GameScreen.scorePending[0] && GameScreen.unlocked[2] && GameScreen.finished[1]);
        assertEquals(77, GameScreen.bestScores[0]);
        assertEquals(10, GameScreen.maxIndex);
        assertEquals(9, GameScreen.cursor);
        assertEquals(2, GameScreen.currentLevel);
        assertArrayEquals("a campaign with all four boards played starts again", new int[] {0, 2, 0, 0}, counts);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 13, 14, 15, 16}, GameScreen.scores);

        PackCanvas.writeRecord("account0", new byte[] {0, 0, 0, 1, 1});
        GameScreen.instance.loadSlot(0);
        assertFalse("a record of another version is not read", GameScreen.saved);
        assertEquals(10, GameScreen.maxIndex);
        GameScreen.resetSlot(0);
    }

    @Test
    public void theLastBoardOfTheLastCampaignKeepsAHigherBestAndWrapsToTheFirst() throws Exception {
        mainMenu();
        Game.choose(0);
        Game.screen(5);
        Game.choose(10);
        Game.screen(24);
        Board.firstRun = false;
        GameScreen.unlocked[3] = true;
        ((int[]) field("counts"))[3] = 3;
        GameScreen.bestScores[3] = 1000;
        GameScreen.maxIndex = 15;
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE);
        Game.screen(26);
        Game.press(Game.FIRE);
        Game.playing();
        Game.pause(150);
        assertEquals("board 16", Game.tiles(15), Board.tilesLeft);
        clear();
        place(0, 0, 1, 7);
        place(0, 1, 1, 7);
        Board.tilesLeft = 2;
        Game.press(Game.LEFT, Game.FIRE, Game.DOWN, Game.FIRE);
        Game.screen(27);
        assertEquals(15, GameScreen.cursor);
        assertTrue(GameScreen.scores[15] > 0);
        assertEquals(4, GameScreen.getCount());
        assertEquals("a lower total keeps the best", 1000, GameScreen.bestScores[3]);
        assertFalse(GameScreen.scorePending[3]);
        assertTrue(GameScreen.finished[3] && GameScreen.unlocked[0]);
        assertEquals(15, GameScreen.maxIndex);
        Game.press(Game.FIRE);
        Game.screen(28);
        Game.press(Game.FIRE);
        Game.screen(29);
        Game.press(Game.FIRE);
        Game.screen(31);
        Game.press(Game.FIRE);
        Game.waitFor("the first campaign", () -> Game.menuShown() && (GameMenu.currentScreen == 19 || GameMenu.currentScreen == 24));
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(0, ((int[]) field("counts"))[3]);
    }

    private static void mainMenu() {
        if (GameScreen.instance == null) {
            Game.toMainMenu();
        }
    }

    private static void key(int key) {
        Board.setPendingKey(key);
        Board.updateGame();
    }

    private static void clear() {
        for (byte[][] column : Board.cells) {
            for (byte[] cell : column) {
                Arrays.fill(cell, (byte) -1);
            }
        }
    }

    private static void place(int col, int row, int layer, int type) {
        Board.cells[col][row][layer] = (byte) type;
        Board.cells[col][row][0] = (byte) layer;
    }

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
