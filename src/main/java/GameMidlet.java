/*
 * Runs the app's lifecycle. Each start binds the Display, creates the GameScreen2 only once so it
 * survives pause and resume, then starts it and makes it current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public Display display = null;

    private GameScreen2 screen = null;

    public final void startApp() {
        this.display = Display.getDisplay(this);
        try {
            if (this.screen == null) {
                this.screen = new GameScreen2(this);
            }
            this.screen.start();
            this.display.setCurrent(this.screen);
        } catch (Exception e) {
            // If creating or starting the screen throws, the app ends instead of running without a
            // screen.
            e.printStackTrace();
            exit();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean z) {
        exit();
    }

    public final void exit() {
        notifyDestroyed();
    }
}
