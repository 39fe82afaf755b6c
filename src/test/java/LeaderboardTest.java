import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Leaderboards from the main menu: pick a board, its top scores, my rank with my row highlighted. */
public class LeaderboardTest {
    @Test
    public void topScoresAndMyRank() throws Exception {
        int port = ScoreServer.start(0).getAddress().getPort();
        for (int i = 1; i <= 12; i++) {
            ask(port, "Register?g=108&Nickname=P" + i + "&Id=0&password=x");
            ask(port, "SaveScore?g=108&leaderBoardId=10802&score=" + i * 100);
        }
        ask(port, "Register?g=108&Nickname=Ann&Id=0&password=pw");
        ask(port, "SaveScore?g=108&leaderBoardId=10802&score=550");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Game.toMainMenu();
        GameScreen.instance.saveAccount("Ann", "pw", false);
        GameServerClient server = GameScreen.instance.network;

        Game.choose(3);
        pick(11, 59);
        pick(10, 47);
        Game.screen(12);
        assertEquals(10, server.getCount());
        assertEquals("P12 1200 1", server.getPlayer(0) + " " + server.getScore(0) + " " + server.getPosition(0));
        assertEquals("Ann 550 8", server.getPlayer(7) + " " + server.getScore(7) + " " + server.getPosition(7));

        // my rank logs in and shows the rows around mine, mine highlighted
        Game.press(Game.BACK);
        pick(10, 48);
        Game.screen(12);
        assertEquals("P10 3", server.getPlayer(0) + " " + server.getPosition(0));
        assertEquals("Ann 8", server.getPlayer(5) + " " + server.getPosition(5));
        int table = 0;
        while (GameScreen.menu.getFieldType(table) != 12) {
            table++;
        }
        int annRow = GameScreen.menu.getItemY(table) + 20 * 5 + 3;
        Game.waitFor("my row highlighted", () -> highlightY() == annRow);

        // an account the server does not know gets no rank
        Game.press(Game.BACK);
        GameScreen.instance.saveAccount("Zed", "pw", false);
        pick(10, 48);
        Game.screen(9);
        Game.press(Game.FIRE);
        Game.screen(10);
    }

    /** The top of the first run of highlight colour in a column of the score table, or -1. */
    private static int highlightY() {
        Image buffer = GameScreen.instance.backBuffer;
        int[] column = new int[buffer.getHeight()];
        synchronized (buffer) {
            buffer.getRGB(column, 0, 1, 12, 0, 1, column.length);
        }
        for (int y = 0; y < column.length; y++) {
            if ((column[y] & 0xFFFFFF) == 12812287) {
                return y;
            }
        }
        return -1;
    }

    private static void pick(int screen, int id) {
        Game.screen(screen);
        Game.choose(id);
    }

    private static void ask(int port, String query) throws Exception {
        new java.net.URL("http://127.0.0.1:" + port + "/arcade2/" + query).openStream().close();
    }
}
