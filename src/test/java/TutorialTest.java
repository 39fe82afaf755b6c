import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void tutorialPlaysItsPagesFromHelpAndBeforeTheFirstBoard() throws Exception {
        Game.toMainMenu();
        Game.choose(4);
        Game.screen(7);
        Game.choose(19);
        Game.playing();
        assertEquals(3, Board.getState());
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals("no play button from help", 1, Board.menuIndex);
        pages(2);
        Game.press(Game.LEFT, Game.FIRE, Game.RIGHT);
        assertEquals(1, Board.phase);
        pages(6);
        Game.press(Game.FIRE);
        Game.screen(7);
        scriptSelectsAndRemovesMatchingFreeTiles();
        Game.press(Game.BACK);
        Game.screen(4);

        // the first board starts with the tutorial; its end starts the board
        Game.firstBoard();
        pages(6);
        Game.press(Game.FIRE);
        Game.waitFor("the board", () -> Board.getState() == 1);
        assertFalse(Board.firstRun);
    }

    /** Pages forward to the given page. */
    private static void pages(int last) {
        while (Board.phase < last) {
            int next = Board.phase + 1;
            Game.press(Game.FIRE);
            Game.waitFor("page " + next, () -> Board.phase == next);
        }
    }

    /** Plays the script of pages 1 and 5 by hand (the game is in a menu and leaves the board alone). */
    private static void scriptSelectsAndRemovesMatchingFreeTiles() throws Exception {
        Method layBoard = Board.class.getDeclaredMethod("initBoard");
        layBoard.setAccessible(true);
        synchronized (GameScreen.instance.backBuffer) {
            for (int phase : new int[] {1, 5}) {
                Board.phase = phase;
                layBoard.invoke(null);
                int[] selected = null;
                int pairs = 0;
                while (Board.stepIndex < (phase == 1 ? 18 : 4)) {
                    if (Board.stepTimer == (phase == 1 ? 5 : 6)) {
                        int kind = Board.orderBase[Board.stepIndex + 1];
                        int[] cell = Board.slotData[Board.stepIndex + 1];
                        if (kind != 0) {
                            assertEquals("step " + (Board.stepIndex + 1), kind != 3, free(cell));
                        }
                        if (kind == 1) {
                            selected = cell;
                        } else if (kind == 2) {
                            assertEquals(top(selected), top(cell));
                            pairs++;
                        }
                    }
                    Board.updateGame();
                }
                assertEquals(phase == 1 ? 4 : 1, pairs);
            }
        }
    }

    /** Free: nothing at its height on its left or on its right (the tutorial board lies in columns 2-5). */
    private static boolean free(int[] cell) {
        int height = Board.cells[cell[0]][cell[1]][0];
        return Board.cells[cell[0] - 1][cell[1]][0] < height || Board.cells[cell[0] + 1][cell[1]][0] < height;
    }

    private static int top(int[] cell) {
        byte[] stack = Board.cells[cell[0]][cell[1]];
        assertTrue(stack[0] > 0);
        return stack[stack[0]];
    }
}
