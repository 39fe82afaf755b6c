import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

/** With the score server down the retry screen appears, and retry works once it is up. */
public class RetryTest {
    @Test
    public void retryScreenThenRetryOnceTheServerIsUp() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Game.toMainMenu();
        Game.choose(3);
        pick(11, 61);
        pick(10, 47);
        Game.screen(14);

        ScoreServer.start(port);
        pick(14, 33);
        Game.screen(12);
        assertEquals("Ok", GameScreen.instance.network.getStatus());
    }

    private static void pick(int screen, int id) {
        Game.screen(screen);
        Game.choose(id);
    }
}
