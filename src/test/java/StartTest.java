import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostStartsTheMidletAndItsFrameLoopRunsToTheSoundQuestion() {
        Game.start();
        long first = GameScreen.instance.elapsedTime;
        Game.screen(3);
        Game.waitFor("frames", () -> GameScreen.instance.elapsedTime > first + 200);
        assertTrue(GameScreen.instance.isShown());
    }
}
