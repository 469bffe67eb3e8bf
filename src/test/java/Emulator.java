import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the stand-in server (stubs/) on free loopback ports and the game
 * (GameMidlet) in MicroEmulator's headless mode, once per test JVM, as the start script does:
 * the account requests go to the stand-in through the HTTP proxy setting, and the JAD's
 * LocalServer names its game socket. Keys reach the game's canvas as the device sends them.
 */
public final class Emulator {
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, CLEAR = -8;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static StubServer server;

    /** Starts the stand-in and the MIDlet, and waits for the title menu (state 2). */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = StubServer.start(0, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getHttpPort());
        final String jad = "target/test-game.jad";
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("target/game.jad"), "UTF-8"));
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.startsWith("LocalServer:")) {
                line = "LocalServer: Local,127.0.0.1," + server.getGamePort() + ",1";
            }
            out.write(line + "\n");
        }
        in.close();
        out.close();
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", jad, "GameMidlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitForState(2, 60000);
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

    /** Presses a key as the device does: through the display's event queue. */
    public static void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void press(int keyCode) throws InterruptedException {
        keyDown(keyCode);
        keyUp(keyCode);
        Thread.sleep(250);
    }

    /** Waits until the condition holds; fails after 20 s. */
    public static void until(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not reached");
            }
            Thread.sleep(20);
        }
    }

    /** LoginController's screen state (0 login, 1 register, 3 server list, 4 roles, 5 create). */
    public static byte loginState() throws Exception {
        return ((Byte) field(LoginController.getInstance(), "state")).byteValue();
    }

    /** Reads a field the game keeps private (the tests look, they do not change it). */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Emulator() {
    }
}
