/*
 * Entry point: startApp creates the GameState screen on its first call only, starts it and shows
 * it, and exits through notifyDestroyed if that throws; destroyApp exits the same way.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public Display display = null;
    private GameState gameScreen = null;

    public final void startApp() {
        this.display = Display.getDisplay(this);
        try {
            if (this.gameScreen == null) {
                this.gameScreen = new GameState(this);
            }
            this.gameScreen.start();
            this.display.setCurrent(this.gameScreen);
        } catch (Exception e) {
            e.printStackTrace();
            exitApp();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean z) {
        exitApp();
    }

    public final void exitApp() {
        notifyDestroyed();
    }
}
