/*
 * Drives one free-play session through the headless game and checks the result by reading the
 * game's static fields. The board is read as cells[col][row], an 8-by-5 grid of stacks: slot 0
 * holds the top level (-1 when empty), and slots 1 and up hold tile types, with -1 for none. The
 * helpers free, find and solve all read it that way. solve plans a full clearing order on a deep
 * copy, and take and moveTo replay that plan with cursor keys, reading the cursor through
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Free play as a player runs it: board select, the tutorial before the first board, a board played to a win and lost. */
public class FreePlayTest {
    @Test
    public void aBoardIsChosenPlayedWonAndLost() {
        Game.toMainMenu();
        Game.choose(0);
        Game.screen(5);
        Game.choose(9);
        Game.screen(23);
        assertEquals(0, GameMenu.selectedIndex);
        // The selection is capped at index 15, so the sixteenth RIGHT press leaves it at 15.
        for (int i = 1; i < 17; i++) {
            Game.press(Game.RIGHT);
            assertEquals(Math.min(i, 15), GameMenu.selectedIndex);
        }
        // Firing on the last board must not leave the board menu, because that board is still
        // locked.
        Game.press(Game.FIRE);
        Game.pause(300);
        assertEquals("a locked board does not open", GameScreen.S_LEVEL_MENU, GameScreen.getState());
        // Fifteen LEFT presses bring the selection back from 15 to the first board.
        for (int i = 0; i < 15; i++) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.FIRE);

        Game.waitFor("the tutorial", () -> GameScreen.getState() == GameScreen.S_GAME && Board.getState() == 2);
        // The tutorial has seven pages, numbered 0 to 6 in Board.phase. Each FIRE turns one page,
        // and the seventh press starts the board.
        for (int page = 0; page < 7; page++) {
            assertEquals(page, Board.phase);
            Game.press(Game.FIRE);
        }
        Game.waitFor("the board", () -> Board.getState() == 1);
        assertFalse(Board.firstRun);
        // Game.tiles(0) sums the stack heights of the first layout, so the dealt count must equal
        // it exactly.
        assertEquals("the preview's tile count is dealt", Game.tiles(0), Board.tilesLeft);

        // timeLeft counts up, so after 1.1 s it has grown by at least 1000.
        int clock = Board.timeLeft;
        Game.pause(1100);
        assertTrue("the clock runs", Board.timeLeft >= clock + 1000);
        Game.press('0');
        assertTrue("0 shows a hint", Board.hintOn && !Board.hintDone);
        assertHintIsAFreePair();
        // Moving the clock base back by 10000 makes the board see ten seconds pass at once, which
        // must bring up the automatic hint.
        Board.clockBase -= 10000;
        Game.waitFor("the hint after 10 s", () -> Board.hintOn && Board.hintDone);
        assertHintIsAFreePair();

        // Each cell's array is cloned, so solve, which removes and restores tiles in place, never
        // touches the live board. Index i maps to column i/5 and row i%5; for example, 7 gives
        // column 1, row 2.
        byte[][][] copy = new byte[8][5][];
        for (int i = 0; i < 40; i++) {
            copy[i / 5][i % 5] = Board.cells[i / 5][i % 5].clone();
        }
        List<int[]> moves = solve(copy);
        int[] first = moves.get(0);
        // Passing -1 as the type to avoid lets any occupied tile that is not free through.
        int[] blocked = find(false, -1);
        moveTo(blocked[0], blocked[1]);
        Game.press(Game.FIRE);
        assertEquals("a blocked tile is refused", 0, Board.selActive);
        // This is a free tile whose type differs from the first planned tile, so picking it and
        // then that tile tests a mismatched second pick.
        int[] other = find(true, Board.cells[first[0]][first[1]][Board.cells[first[0]][first[1]][0]]);
        moveTo(other[0], other[1]);
        Game.press(Game.FIRE);
        assertEquals(1, Board.selActive);
        moveTo(first[0], first[1]);
        Game.press(Game.FIRE);
        // Both coordinates are compared in one number, col*10+row; for example, column 3, row 2
        // gives 32.
        assertEquals("a wrong second tile is selected instead", first[0] * 10 + first[1], field("selCol") * 10 + field("selRow"));
        for (int[] move : moves) {
            // The first move's first tile is already selected from the mismatch step, so it is
            // taken only when nothing is selected.
            assertTrue(Board.selActive == 1 || take(move[0], move[1]));
            take(move[2], move[3]);
        }
        // Screen 27 follows a cleared board, and FIRE there returns to board select.
        Game.screen(27);
        Game.press(Game.FIRE);
        Game.screen(23);

        Game.press(Game.FIRE);
        // Each round loses once and takes one end-menu entry. After 53 and 55, play resumes for
        // the next round, and 56 ends on the main menu (screen 4).
        for (int end : new int[] {53, 55, 56}) {
            Game.playing();
            Game.pause(150);
            loseWithOnePairLeft();
            Game.screen(34);
            // Waiting until entry 55 sits below 53 makes sure the entries are all added before one
            // is chosen.
            Game.waitFor("retry, other board, main menu", () -> GameScreen.menu.findItem(55) > GameScreen.menu.findItem(53) && GameScreen.menu.findItem(53) >= 0);
            Game.choose(end);
            // Entry 55 returns to board select, where FIRE starts the board again.
            if (end == 55) {
                Game.screen(23);
                Game.press(Game.FIRE);
            }
        }
        Game.screen(4);
    }

    /** Leaves one pair beside each other and two equal tiles stacked in one cell, takes the pair: no pair is left. */
    private static void loseWithOnePairLeft() {
        // Every slot, the level slot included, is set to -1, so every cell reads as empty.
        for (byte[][] column : Board.cells) {
            for (byte[] cell : column) {
                java.util.Arrays.fill(cell, (byte) -1);
            }
        }
        // This leaves four tiles. A type-5 pair sits on the edge columns 0 and 7, so both are
        // free. Two type-6 tiles are stacked in cell (3,2), where only the top one is free, so
        // once the 5s are taken no pair can form.
        byte[][][] c = Board.cells;
        c[0][1][1] = c[7][1][1] = 5;
        c[3][2][1] = c[3][2][2] = 6;
        c[0][1][0] = c[7][1][0] = 1;
        c[3][2][0] = 2;
        Board.tilesLeft = 4;
        take(0, 1);
        take(7, 1);
    }

    private static void assertHintIsAFreePair() {
        byte[][][] c = Board.cells;
        // Both hinted tiles must be free, and their top tiles must be of one type.
        assertTrue(free(c, Board.hintCol, Board.hintRow) && free(c, Board.hintTargetCol, Board.hintTargetRow));
        assertEquals(c[Board.hintCol][Board.hintRow][c[Board.hintCol][Board.hintRow][0]],
                c[Board.hintTargetCol][Board.hintTargetRow][c[Board.hintTargetCol][Board.hintTargetRow][0]]);
    }

    /** Moves the cursor onto the cell and fires; true when the tile was selected. */
    private static boolean take(int col, int row) {
        moveTo(col, row);
        Game.press(Game.FIRE);
        return Board.selActive == 1;
    }

    /** The first tile that is free or not, of another type than the given one. */
    private static int[] find(boolean isFree, int notType) {
        byte[][][] c = Board.cells;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 5; row++) {
                // Cells whose top is 0 or -1 are skipped, and the type compared is that of the top
                // tile.
                if (c[col][row][0] > 0 && free(c, col, row) == isFree && c[col][row][c[col][row][0]] != notType) {
                    return new int[] {col, row};
                }
            }
        }
        throw new AssertionError("no such tile");
    }

    private static boolean free(byte[][][] c, int col, int row) {
        int top = c[col][row][0];
        // A top tile is free on the edge columns 0 and 7, or when its left or right neighbour has
        // no tile at the same level.
        return top > 0 && (col == 0 || col == 7 || c[col - 1][row][top] < 0 || c[col + 1][row][top] < 0);
    }

    /** The pairs to take, in order, that clear the board; null when there are none. */
    private static List<int[]> solve(byte[][][] c) {
        List<int[]> free = new ArrayList<>();
        boolean empty = true;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 5; row++) {
                // The flag stays true only when every top is 0 or -1, so a cleared board yields an
                // empty plan rather than null.
                empty &= c[col][row][0] <= 0;
                if (free(c, col, row)) {
                    free.add(new int[] {col, row, c[col][row][0]});
                }
            }
        }
        if (empty) {
            return new ArrayList<>();
        }
        // This is a depth-first search. Each same-typed pair of free tiles is removed, the rest is
        // solved recursively, and the pair is put back before the next try. The grid is therefore
        // unchanged whether or not a plan is found.
        for (int i = 0; i < free.size(); i++) {
            for (int j = i + 1; j < free.size(); j++) {
                int[] a = free.get(i), b = free.get(j);
                if (c[a[0]][a[1]][a[2]] == c[b[0]][b[1]][b[2]]) {
                    byte type = c[a[0]][a[1]][a[2]];
                    set(c, a, (byte) -1, a[2] - 1);
                    set(c, b, (byte) -1, b[2] - 1);
                    List<int[]> rest = solve(c);
                    set(c, a, type, a[2]);
                    set(c, b, type, b[2]);
                    if (rest != null) {
                        // The pair is prepended as {col, row, col, row}, so the plan reads in
                        // playing order.
                        rest.add(0, new int[] {a[0], a[1], b[0], b[1]});
                        return rest;
                    }
                }
            }
        }
        return null;
    }

    private static void set(byte[][][] c, int[] tile, byte type, int top) {
        c[tile[0]][tile[1]][tile[2]] = type;
        // The new top is the level below the removed tile, and level 0 is stored as -1; for
        // example, removing a tile at level 1 marks the cell empty.
        c[tile[0]][tile[1]][0] = (byte) (top > 0 ? top : -1);
    }

    /** Moves the board's cursor with the arrow and diagonal keys. */
    private static void moveTo(int col, int row) {
        // Each press steps one cell toward the target, diagonally when both coordinates differ,
        // and the walk is bounded at 30 steps.
        for (int i = 0; i < 30; i++) {
            int dc = Integer.signum(col - field("cursorCol")), dr = Integer.signum(row - field("cursorRow"));
            if (dc == 0 && dr == 0) {
                return;
            }
            int[] keys = {'1', Game.UP, '3', Game.LEFT, 0, Game.RIGHT, '7', Game.DOWN, '9'};
            // The key index is (dr+1)*3+dc+1. For example, dr -1 with dc 1 gives 2, the '3' key,
            // and dr 1 with dc -1 gives 6, the '7' key. Index 4 is never used, because equal
            // coordinates return first.
            Game.press(keys[(dr + 1) * 3 + dc + 1]);
        }
        throw new AssertionError("the cursor does not reach " + col + "," + row);
    }

    private static int field(String name) {
        try {
            // This reads a static int field of Board by name, so getInt takes null as its object.
            Field f = Board.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
