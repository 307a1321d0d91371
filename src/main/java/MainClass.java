/*
 * The MIDlet. It starts the game canvas once, on a thread of its own whose run() makes the
 * canvas current, and ends the application when the game asks.
 */
import javax.microedition.midlet.MIDlet;

public final class MainClass extends MIDlet {

    /** The running MIDlet, for application properties and the Display. */
    public static MainClass instance;

    private GameCanvas canvas;

    public MainClass() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread carry on.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
