/*
 * Plays the first board past its tutorial and drives the in-game menu that BACK opens, checking
 * Board.getState() (0 for the menu, 1 for play) and the clock. At the end it quits to the main
 * menu, wipes the live board and clock, and takes Continue. The board and time that come back can
 * then only come from what quitting saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu on the left soft key: resume, sound, restart, quit with the board saved, and Continue. */
public class InGameMenuTest {
    @Test
    public void theInGameMenuResumesRestartsTogglesSoundAndQuitsToContinue() {
        Game.toMainMenu();
        Game.firstBoard();
        Game.press(Game.RIGHT, Game.FIRE);
        Game.waitFor("the board", () -> Board.getState() == 1);
        Game.pause(1000);

        // While the menu is open, timeLeft must not move.
        Game.press(Game.BACK);
        assertEquals("the menu is open", 0, Board.getState());
        int time = Board.timeLeft;
        Game.pause(300);
        assertEquals("the clock stops", time, Board.timeLeft);
        Game.press(Game.FIRE);
        assertEquals("resume", 1, Board.getState());

        Game.press(Game.BACK, Game.DOWN, Game.DOWN, Game.FIRE);
        assertTrue("sound on", GameScreen.soundEnabled);
        Game.press(Game.LEFT);
        assertTrue("sound off", !GameScreen.soundEnabled);

        Game.press(Game.UP, Game.FIRE);
        // Restart deals the board anew, with the clock back under half a second and 24 tiles on
        // the board.
        assertTrue("restart starts the clock again", Board.getState() == 1 && Board.timeLeft < 500);
        assertEquals(24, Board.tilesLeft);

        Game.pause(1000);
        Game.press(Game.BACK, Game.UP);
        // The snapshot is taken before FIRE quits, so it matches what is saved.
        byte[][][] board = copy(Board.cells);
        time = Board.timeLeft;
        Game.press(Game.FIRE);
        Game.screen(4);
        Game.waitFor("continue chosen", () -> GameScreen.menu.isSelected(GameScreen.menu.findItem(1)));
        for (byte[][] column : Board.cells) {
            for (byte[] cell : column) {
                java.util.Arrays.fill(cell, (byte) -1);
            }
        }
        Board.timeLeft = 0;
        Game.press(Game.FIRE);
        Game.playing();
        Game.waitFor("the board", () -> Board.getState() == 1);
        assertArrayEquals("the saved board is back", board, Board.cells);
        assertTrue("with its clock", Board.timeLeft >= time);
    }

    /**
     * Each of the 40 cells is cloned, so later writes to Board.cells leave the copy untouched.
     */
    private static byte[][][] copy(byte[][][] cells) {
        byte[][][] copy = new byte[8][5][];
        for (int i = 0; i < 40; i++) {
            copy[i / 5][i % 5] = cells[i / 5][i % 5].clone();
        }
        return copy;
    }
}
