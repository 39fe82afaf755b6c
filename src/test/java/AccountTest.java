import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Register, choose the profile and log in from the game's menus against the score server stand-in. */
public class AccountTest {
    private static final String[] KEYS = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    @Test
    public void registerChooseProfileAndLogIn() throws Exception {
        int port = ScoreServer.start(0).getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Game.start();
        pick(3, 25);
        Game.screen(2);
        Game.press(Game.FIRE);

        // first launch: log in with an unknown name is refused, a new account becomes the online profile
        pick(15, 26);
        Game.screen(9);
        Game.press(Game.BACK);
        pick(15, 29);
        form("dan", "pw", "Wrong name or password");
        Game.press(Game.FIRE);
        pick(15, 26);
        form("dan", "pw", "Your account is ready");
        Game.press(Game.FIRE);
        Game.screen(4);
        assertEquals("Dan", GameScreen.names[1]);
        assertEquals(1, GameScreen.slot);

        // the online account screen offers the saved account or the guest
        pick(4, 2);
        pick(6, 14);
        see(17, "Play as Dan");
        assertTrue(shown(), shown().contains("Player: Dan"));
        pick(17, 32);
        Game.screen(6);
        assertEquals(0, GameScreen.slot);
        pick(6, 14);
        see(17, "Player: Guest");
        pick(17, 31);
        Game.screen(6);
        assertEquals(1, GameScreen.slot);
        pick(6, 14);

        // log in: a wrong password and the name Guest are refused with their messages
        logIn("dan", "px", "Wrong name or password");
        logIn("guest", "pw", "Guest is not allowed");
        logIn("dan", "pw", "Dan, you are logged in");

        // the message returns to the options, and back from there is the main menu
        Game.press(Game.FIRE);
        Game.screen(6);
        Game.press(Game.BACK);
        Game.screen(4);

        // a guest's pending best goes to the account it registers, not to the one logged in before
        pick(4, 2);
        pick(6, 14);
        pick(17, 32);
        GameScreen.bestScores[0] = 500;
        GameScreen.scorePending[0] = true;
        pick(6, 14);
        pick(17, 30);
        form("eve", "pw", "Your account is ready and your scores are sent");
        assertEquals("Eve", GameScreen.names[1]);
        String board = ask(port, "GetLeaderBoardRecords?g=108&leaderBoardId=10801&startPos=0&count=10");
        assertTrue(board, board.contains("Player.0=Eve\nScore.0=500\n"));

        // a taken name on register logs in instead
        Game.press(Game.FIRE);
        pick(6, 14);
        pick(17, 30);
        pick(18, 62);
        form("dan", "pw", "Dan, you are logged in");
        assertEquals("Dan", GameScreen.names[1]);
    }

    /** Waits for the screen and its entry, then chooses the entry. */
    private static void pick(int screen, int id) {
        Game.screen(screen);
        Game.choose(id);
    }

    /** From the online account screen: log in, confirm replacing the saved account, and fill in the form. */
    private static void logIn(String name, String password, String message) {
        pick(17, 101);
        pick(18, 62);
        form(name, password, message);
        if (!message.startsWith("Dan,")) {
            Game.press(Game.FIRE);
        }
    }

    /** Passes the info message shown the first time, types name and password on the keypad and sends them. */
    private static void form(String name, String password, String message) {
        Game.waitFor("the form", () -> Game.menuShown() && (GameMenu.currentScreen == 9 || GameMenu.currentScreen == 16));
        if (GameMenu.currentScreen == 9) {
            Game.press(Game.FIRE);
        }
        type(name);
        Game.press(Game.DOWN);
        type(password);
        pick(16, 35);
        see(9, message);
    }

    /** Multi-tap: a letter's key pressed once per place on the key; RIGHT commits it before another on that key. */
    private static void type(String text) {
        int last = -1;
        for (char c : text.toCharArray()) {
            int key = 0;
            while (KEYS[key].indexOf(c) < 0) {
                key++;
            }
            if (key == last) {
                Game.press(Game.RIGHT);
            }
            for (int i = 0; i <= KEYS[key].indexOf(c); i++) {
                Game.press(48 + key);
            }
            last = key;
        }
    }

    private static void see(int screen, String text) {
        Game.waitFor("screen " + screen + " showing " + text, () -> GameMenu.currentScreen == screen && Game.menuShown()
                && shown().contains(text));
    }

    /** The texts of the items on the current screen. */
    private static String shown() {
        StringBuilder text = new StringBuilder();
        try {
            for (int i = 0;; i++) {
                Object item = GameScreen.menu.getFieldData(i);
                if (item instanceof Object[]) {
                    Object value = ((Object[]) item)[0];
                    text.append(value instanceof String[] ? String.join(" ", (String[]) value) : value).append(' ');
                }
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return text.toString();
        }
    }

    private static String ask(int port, String query) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:" + port + "/arcade2/" + query).openStream())) {
            return in.useDelimiter("\\A").next();
        }
    }
}
