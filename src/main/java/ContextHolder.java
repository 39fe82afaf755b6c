import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas and passes start, pause and destroy on to
 * it. The canvas starts its own frame thread.
 */
public final class ContextHolder extends MIDlet {
    public static ContextHolder instance;

    protected void startApp() {
        if (instance != this) {
            instance = this;
            Display.getDisplay(this).setCurrent(new GameScreen());
        } else {
            GameScreen.instance.resume();
        }
    }

    protected void pauseApp() {
        GameScreen.instance.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.instance.saveGameState();
    }

    public void release() {
        notifyDestroyed();
    }
}
