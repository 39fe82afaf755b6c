/*
 * Deals each of the 16 boards 200 times and checks that every deal places exactly the board's tile
 * count, with each face appearing an even number of times. The 60-second timeout fails a deal that
 * never ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DealTest {
    /** Every board deals without hanging, with each face on an even number of tiles. */
    @Test(timeout = 60000)
    public void everyBoardDealsAllItsTilesInPairs() {
        Game.toMainMenu();
        Board.firstRun = false;
        for (int board = 0; board < 16; board++) {
            int tiles = Game.tiles(board);
            assertEquals("board " + board + " has an even tile count", 0, tiles % 2);
            for (int deal = 0; deal < 200; deal++) {
                Board.startLevel(board);
                assertEquals(tiles, Board.tilesLeft);
                int[] faces = new int[42];
                int dealt = 0;
                for (int col = 0; col < 8; col++) {
                    for (int row = 0; row < 5; row++) {
                        // Entry 0 of a cell is its stack height, and entries 1 to that height hold
                        // the face of each layer.
                        for (int layer = 1; layer <= Board.cells[col][row][0]; layer++) {
                            faces[Board.cells[col][row][layer]]++;
                            dealt++;
                        }
                    }
                }
                assertEquals(tiles, dealt);
                for (int count : faces) {
                    assertTrue("board " + board + " pairs every face", count % 2 == 0);
                }
            }
        }
    }
}
