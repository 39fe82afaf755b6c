/*
 * Plays the first campaign through the Game helper from the main menu to its end. It first checks
 * that the second campaign will not open, then checks the time limit, the hint cost and the pair
 * bonus on the first board. One board is restarted and then timed out, and each board is brought
 * to its last pair by writing Board's static fields. At the end it checks that the best score is
 * the four boards' total and that the campaign that was locked now opens. Private cursor and menu
 * fields are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A campaign played from its choice to its end: story, timed boards, results, character screens, the next campaign unlocked. */
public class CampaignTest {
    @Test
    public void aCampaignIsPlayedToItsEndAndUnlocksTheNext() {
        Game.toMainMenu();
        Game.choose(0);
        Game.screen(5);
        Game.choose(10);
        Game.screen(24);
        // RIGHT selects campaign index 1, which is still locked, so FIRE leaves the game at the
        // main menu state even after the pause.
        Game.press(Game.RIGHT);
        assertEquals(1, GameScreen.currentLevel);
        Game.press(Game.FIRE);
        Game.pause(300);
        assertEquals("a locked campaign does not open", GameScreen.S_MAIN_MENU, GameScreen.getState());
        Game.press(Game.LEFT, Game.FIRE);
        Game.screen(25);
        Game.press(Game.FIRE);
        Game.screen(26);
        Game.press(Game.FIRE);
        Game.waitFor("the tutorial", () -> GameScreen.getState() == GameScreen.S_GAME && Board.getState() == 2);
        Game.press(Game.RIGHT, Game.FIRE);
        Game.waitFor("the first board", () -> Board.getState() == 1);

        // 1500 ms per tile, doubled. A board of 72 tiles, for example, gets 216000 ms.
        assertEquals("a second and a half a tile, twice that full", Board.tilesLeft * 3000, Board.getLimit());
        int time = Board.timeLeft;
        Game.press('0');
        // The range allows for the clock running while the key is handled.
        assertTrue("a hint costs 10 s", Board.timeLeft < time - 9000 && Board.timeLeft > time - 10500);
        // The hinted pair is copied before the cursor moves: the first tile, then its match.
        int[] pair = {Board.hintCol, Board.hintRow, Board.hintTargetCol, Board.hintTargetRow};
        moveTo(pair[0], pair[1]);
        Game.press(Game.FIRE);
        moveTo(pair[2], pair[3]);
        time = Board.timeLeft;
        Game.press(Game.FIRE);
        assertTrue("a pair gives 4 s", Board.timeLeft > time + 3500);

        for (int step = 0; step < 4; step++) {
            if (step > 0) {
                Game.press(Game.FIRE);
                Game.playing();
                Game.pause(150);
            }
            // On the second board the test restarts, which must deal the same tile count, and then
            // sets 1.5 s left to force the time-out screen with string 5 of bank 2. Entry 53 then
            // leads back to the board start.
            if (step == 1) {
                int tiles = Board.tilesLeft;
                Game.press(Game.BACK, Game.DOWN, Game.FIRE);
                assertEquals("restart deals the same board", tiles, Board.tilesLeft);
                Board.timeLeft = 1500;
                Game.screen(34);
                Game.waitFor("the time-out text", () -> shows(GameScreen.instance.getStrings(2).getString(5)));
                Game.choose(53);
                Game.screen(26);
                Game.press(Game.FIRE);
                Game.playing();
                Game.pause(150);
            }
            // With only two tiles counted as left, matching the hinted pair ends the board and
            // leads to the results screen.
            Board.tilesLeft = 2;
            Game.press('0');
            moveTo(Board.hintCol, Board.hintRow);
            Game.press(Game.FIRE);
            moveTo(Board.hintTargetCol, Board.hintTargetRow);
            Game.press(Game.FIRE);
            Game.screen(27);
            assertEquals(step + 1, GameScreen.getCount());
            assertEquals(step + 1, GameScreen.maxIndex);
            // Every board's label, string 16 + board, must show its score after ": ", including
            // the boards not yet played.
            Game.waitFor("the four boards' scores", () -> {
                for (int board = 0; board < 4; board++) {
                    if (!shows(GameScreen.instance.getStrings(2).getString(16 + board) + ": " + GameScreen.scores[board])) {
                        return false;
                    }
                }
                return true;
            });
            assertTrue(GameScreen.scores[step] > 0);
            Game.press(Game.FIRE);
            Game.screen(28);
            Game.press(Game.FIRE);
            Game.screen(29);
            Game.press(Game.FIRE);
            Game.screen(30);
            Game.press(Game.FIRE);
            // The first three boards lead back to the next board's screen; the fourth leads to the
            // campaign's closing screen.
            Game.screen(step < 3 ? 26 : 31);
        }
        int total = GameScreen.scores[0] + GameScreen.scores[1] + GameScreen.scores[2] + GameScreen.scores[3];
        assertEquals("the best is the four boards' total", total, GameScreen.bestScores[0]);
        Game.press(Game.FIRE);
        Game.screen(19);
        Game.press(Game.BACK);
        Game.screen(24);
        // Back at the campaign choice, index 1 is still selected with the count cleared, and FIRE
        // now opens it.
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(0, GameScreen.getCount());
        Game.press(Game.FIRE);
        Game.screen(25);
    }

    private static boolean shows(String text) {
        // Scans the menu up to its private itemLimit for an item whose first element equals the
        // text.
        for (int i = 0; i < field(GameScreen.menu, "itemLimit"); i++) {
            Object data = GameScreen.menu.getFieldData(i);
            if (data instanceof Object[] && text.equals(((Object[]) data)[0])) {
                return true;
            }
        }
        return false;
    }

    /** Moves the board's cursor with the arrow and diagonal keys. */
    private static void moveTo(int col, int row) {
        // Each press moves at most one cell toward the target, diagonally when both differ, with
        // the keypad index (dr + 1)·3 + dc + 1. Up and right, for example, give index 2, which is
        // '3'. Index 4 is never pressed because reaching the target returns first.
        for (int i = 0; i < 30; i++) {
            int dc = Integer.signum(col - field(Board.class, "cursorCol")), dr = Integer.signum(row - field(Board.class, "cursorRow"));
            if (dc == 0 && dr == 0) {
                return;
            }
            int[] keys = {'1', Game.UP, '3', Game.LEFT, 0, Game.RIGHT, '7', Game.DOWN, '9'};
            Game.press(keys[(dr + 1) * 3 + dc + 1]);
        }
        throw new AssertionError("the cursor does not reach " + col + "," + row);
    }

    /**
     * When owner is a Class, a static field is read; getInt ignores the object for static fields.
     */
    private static int field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
