import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** A campaign finished on the online profile posts the pending best scores and shows my rank. */
public class CampaignPostTest {
    @Test
    public void finishedCampaignPostsBestScoresAndShowsRank() throws Exception {
        HttpServer stub = ScoreServer.start(0);
        int port = stub.getAddress().getPort();
        ask(port, "Register?g=108&Nickname=Ann&Id=0&password=pw");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Game.toMainMenu();

        // the online profile has finished campaign 2 with new bests there and in campaign 4
        GameScreen.instance.saveAccount("Ann", "pw", false);
        GameScreen.bestScores[1] = 777;
        GameScreen.scorePending[1] = true;
        GameScreen.bestScores[3] = 999;
        GameScreen.scorePending[3] = true;
        GameScreen.setLevel(1);
        GameScreen.instance.showLevelMenu(31);

        // the first score sent gets a server error: the retry screen, then retry sends it again
        stub.createContext("/arcade2/SaveScore", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        Game.screen(31);
        Game.press(Game.FIRE);
        Game.screen(14);
        stub.removeContext("/arcade2/SaveScore");
        pick(14, 33);

        Game.screen(12);
        GameServerClient server = GameScreen.instance.network;
        assertEquals("Ann 777 1", server.getPlayer(0) + " " + server.getScore(0) + " " + server.getPosition(0));
        assertFalse(GameScreen.hasPendingScores());
        assertTrue(ask(port, "GetLeaderBoardRecords?g=108&leaderBoardId=10804&startPos=0&count=10")
                .contains("Player.0=Ann\nScore.0=999\n"));
    }

    private static void pick(int screen, int id) {
        Game.screen(screen);
        Game.choose(id);
    }

    private static String ask(int port, String query) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:" + port + "/arcade2/" + query).openStream())) {
            return in.useDelimiter("\\A").next();
        }
    }
}
