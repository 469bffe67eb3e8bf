import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.FileInputStream;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game (GameMidlet) once per test JVM in MicroEmulator's headless mode,
 * with the properties of the built JAD, and sends keys to its canvas as the device would.
 */
public final class Emulator {
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /** Starts the MIDlet; the JAD gets the extra line given (e.g. "LocalServer: ..."), or none. */
    public static synchronized void start(String extraJadLine) throws Exception {
        if (started) {
            return;
        }
        started = true;
        final String jad = "target/test-game.jad";
        InputStream in = new FileInputStream("target/game.jad");
        byte[] b = new byte[in.available()];
        in.read(b);
        in.close();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(b);
        if (extraJadLine != null) {
            out.write((extraJadLine + "\n").getBytes("UTF-8"));
        }
        out.close();
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", jad, "GameMidlet"});
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Waits until the canvas is in the given state; fails after the timeout. */
    public static void waitForState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameScreen2.instance == null || GameScreen2.instance.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; state is "
                        + (GameScreen2.instance == null ? "none" : "" + GameScreen2.instance.gameState));
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void press(int keyCode) throws InterruptedException {
        GameScreen2.instance.keyPressed(keyCode);
        GameScreen2.instance.keyReleased(keyCode);
        Thread.sleep(250);
    }

    private Emulator() {
    }
}
