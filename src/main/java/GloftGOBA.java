import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows Golden Balls on one GameCanvas, which runs the game in its own thread. */
public class GloftGOBA extends MIDlet {

    /** The running MIDlet. */
    static GloftGOBA instance;

    /** A library that failed to load; GameCanvas.paint shows it at the top of the screen. */
    static String errorText;

    private static GameCanvas canvas;

    public GloftGOBA() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /** Ends the game thread and the MIDlet. The game thread calls it too, once its loop has ended. */
    public void destroyApp(boolean unconditional) {
        GameCanvas.exitRequested = true;
        if (canvas != null) {
            canvas = null;
            notifyDestroyed();
        }
    }

    static void reportError(String message) {
        errorText = message;
    }
}
