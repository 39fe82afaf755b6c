/*
 * Calls the host's pauseApp and startApp while a board is in play. Pausing must open the board's
 * menu, save the game and stop the clock. Starting again must leave the clock stopped until FIRE
 * resumes play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pausingTheMidletSavesAndStopsTheBoardAndItResumesFromItsMenu() throws Exception {
        Game.toMainMenu();
        Game.firstBoard();
        Game.press(Game.RIGHT, Game.FIRE);
        Game.waitFor("the board", () -> Board.getState() == 1);

        MIDletAccess host = MIDletBridge.getMIDletAccess(ContextHolder.instance);
        host.pauseApp();
        assertEquals("the board's menu", 0, Board.getState());
        assertTrue(GameScreen.saved);
        // Pausing writes the account0 record.
        assertNotNull(PackCanvas.readRecord("account0"));
        int clock = Board.timeLeft;
        Game.pause(300);
        assertEquals("the clock stands", clock, Board.timeLeft);
        host.startApp();
        Game.pause(300);
        assertEquals(clock, Board.timeLeft);
        Game.press(Game.FIRE);
        Game.waitFor("the clock", () -> Board.timeLeft > clock);
        assertEquals(1, Board.getState());
    }
}
