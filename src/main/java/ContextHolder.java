import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas and passes start, pause and destroy on to
 * it. The canvas's frame thread starts once the canvas is built.
 */
public final class ContextHolder extends MIDlet {
    public static ContextHolder instance;

    protected void startApp() {
        if (instance != this) {
            instance = this;
            GameScreen screen = new GameScreen();
            new Thread(screen).start();
            Display.getDisplay(this).setCurrent(screen);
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
