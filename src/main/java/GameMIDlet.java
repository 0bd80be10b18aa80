import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas and hands it the display. The canvas runs and exits the
 * game itself; destroyApp only ends its loop when the host stops the MIDlet.
 */
public class GameMIDlet extends MIDlet {
    public static Display display;
    public static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (GameCanvas.instance == null) {
            display = Display.getDisplay(this);
            new GameCanvas().startGame();
        } else {
            display.setCurrent(GameCanvas.instance);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (GameCanvas.instance != null)
            GameCanvas.instance.quitting = true;
    }
}
