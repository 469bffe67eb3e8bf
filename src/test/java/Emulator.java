import static org.junit.Assert.*;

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
        final String jad = "target/test-game-" + server.getGamePort() + ".jad"; // one a test JVM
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

    /**
     * Runs a Form's command as a player does: with the device's soft key that shows it, or from
     * the device's Menu (the other soft key, when there are more commands than soft keys).
     */
    public static void softKey(javax.microedition.lcdui.Command c) throws Exception {
        if (!softKey(c.getLabel())) {
            assertTrue(c.getLabel() + " is on no soft key", softKey("Menu"));
            until("the device's menu", () -> display().getCurrent() instanceof javax.microedition.lcdui.List);
            javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) display().getCurrent();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getString(i).equals(c.getLabel())) {
                    menu.setSelectedIndex(i, true);
                }
            }
            assertEquals(c.getLabel(), menu.getString(menu.getSelectedIndex()));
            softKey("Select");
            until("back from the device's menu", () -> display().getCurrent() != menu);
        }
    }

    /**
     * Presses the soft key that shows a command with this label; false when none does. The press
     * runs on the display's event thread, as its key events do: the device menu's Select reads the
     * chosen entry before the list is rebuilt for the screen it goes back to.
     */
    private static boolean softKey(String label) throws InterruptedException {
        for (Object b : org.microemu.device.DeviceFactory.getDevice().getSoftButtons()) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.impl.SoftButton) b).getCommand();
            if (c != null && c.getLabel().equals(label)) {
                final org.microemu.device.j2se.J2SEButton button = (org.microemu.device.j2se.J2SEButton) b;
                final org.microemu.device.j2se.J2SEInputMethod keys = (org.microemu.device.j2se.J2SEInputMethod)
                        org.microemu.device.DeviceFactory.getDevice().getInputMethod();
                final java.util.concurrent.CountDownLatch pressed = new java.util.concurrent.CountDownLatch(1);
                display().callSerially(() -> {
                    keys.buttonPressed(button, '\0');
                    keys.buttonReleased(button, '\0');
                    pressed.countDown();
                });
                assertTrue("soft key " + label + " not pressed", pressed.await(20, java.util.concurrent.TimeUnit.SECONDS));
                return true;
            }
        }
        return false;
    }

    private static javax.microedition.lcdui.Display display() {
        return GameScreen2.instance.midlet.display;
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

    /** Types on the keypad: each character is a key code ('2'..'9' give a letter's key). */
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /**
     * From the title into the world as a new user does (WorldPathTest checks each step): registers
     * and logs in as the account typed with these keys (password "mptw"), picks the stand-in's
     * server, creates the role in slot 0, loads the map and passes the notice. Returns in state 3
     * with the scene's NPCs and monsters present.
     */
    public static void enterWorld(String userKeys, final String roleName) throws Exception {
        press(RIGHT);
        press(FIRE); // title entry 1: register
        type(userKeys);
        press(DOWN);
        type("6789");
        press(DOWN);
        type("6789");
        press(SOFT_LEFT);
        until("registered", () -> ResourceLoader.loadRecord("USR_PWD", 2) != null);
        press(FIRE); // the stand-in's message
        press(SOFT_RIGHT); // to the title
        press(LEFT);
        press(FIRE); // entry 0: login with the saved account
        press(FIRE);
        press(FIRE);
        until("server list", () -> loginState() == 3 && !GameScreen2.timedOut);
        press(FIRE);
        until("role list", () -> loginState() == 4);
        press(FIRE);
        press(FIRE); // the nickname item opens the Form
        final LoginController login = LoginController.getInstance();
        synchronized (GameScreen2.instance) { // as MicroEmulator does on the Form's OK command
            login.nickField.setString(roleName);
            login.commandAction(login.okCommand, login.nickForm);
        }
        press(DOWN);
        press(SOFT_LEFT); // create
        until("role created", () -> login.roleExists[0] && loginState() == 4);
        press(FIRE); // enter
        waitForState(8, 20000);
        press(FIRE);
        waitForState(3, 5000);
        final java.util.List<StubWorld.Figure> figures = server.getWorld().map(StubWorld.START_MAP).figures;
        until("NPCs and monsters", () -> EntityManager.findById(figures.get(figures.size() - 1).id) != null);
    }

    /**
     * A second player in the world beside the game's own, on its spawn tile: a stand-in session
     * with no connection (what the stand-in sends it is dropped); it acts through act().
     */
    public static StubSession otherPlayer(String name) throws Exception {
        StubWorld world = server.getWorld();
        world.register(name, "x");
        StubSession s = new StubSession(world, server.getGame(), null);
        s.account = world.check(name, "x");
        s.role = world.createRole(s.account, 0, name, 1, 1, 1);
        world.addSession(s);
        StubSceneModule.enterWorld(s);
        return s;
    }

    /** The second player sends a request, as its client would; the stand-in answers it. */
    public static void act(StubSession s, int cmd, StubOut body) throws Exception {
        server.getGame().module(cmd >>> 24).answer(s, cmd, new StubIn(body.toBytes()));
    }

    /**
     * Opens the world's main menu (right soft key) and chooses the tab and, when entry >= 0, its
     * entry, counted from 0 as GameScreen.handleMenuSelection does.
     */
    public static void menu(int tab, int entry) throws Exception {
        press(SOFT_RIGHT);
        final GameScreen screen = GameScreen.getInstance();
        // Until the menu is painted, a key reaches the world too (and would turn the player).
        until("main menu", () -> screen.menu != null && DialogManager.drawn);
        for (int i = 0; screen.menu.selectedIndex != tab; i++) { // the list wraps: the shorter way
            assertTrue("main menu tab " + tab + " not reached", i < GameData.mainMenuTabNames.length);
            press(tab > GameData.mainMenuTabNames.length / 2 ? UP : DOWN);
        }
        press(FIRE);
        if (entry >= 0) {
            for (int i = 0; screen.menu.subMenu.selectedIndex != entry; i++) {
                assertTrue("menu entry " + entry + " not reached", i < screen.menu.subMenu.items.length);
                press(DOWN);
            }
            press(FIRE);
        }
    }

    /** Leaves the world's main or target menu (its submenu first) with the right soft key. */
    public static void closeMenu() throws Exception {
        for (int i = 0; i < 5 && GameScreen.getInstance().menu != null; i++) {
            press(SOFT_RIGHT);
        }
        assertNull("menu still open", GameScreen.getInstance().menu);
    }

    /**
     * The text of the topmost dialog when it has this id (99001: the client's alert), its first
     * label's lines joined; null when there is none, or while the game thread still builds it.
     */
    public static String dialogText(int id) {
        java.util.Vector v = DialogManager.root.children;
        if (v.isEmpty() || ((Widget) v.lastElement()).targetId != id) {
            return null;
        }
        java.util.Vector item = ((PagedMenu) v.lastElement()).getItem(0).children;
        return item.isEmpty() ? null : text(item.elementAt(0));
    }

    /** A label's whole text: its wrapped lines joined (getText gives the first line only). */
    public static String text(Object label) {
        return String.join("", ((TextLabel) label).lines);
    }

    public static String alertText() {
        return dialogText(99001);
    }

    /** Waits for the client's alert with this text and closes it. */
    public static void alert(String text) throws Exception {
        until("alert " + text, () -> text.equals(alertText()));
        press(FIRE);
        until("alert closed", () -> alertText() == null);
    }

    /** LoginController's screen state (0 login, 1 register, 3 server list, 4 roles, 5 create). */
    public static byte loginState() throws Exception {
        return ((Byte) field(LoginController.getInstance(), "state")).byteValue();
    }

    /** Reads a field the game keeps private (the tests look, they do not change it). */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); // a class: its static field
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Emulator() {
    }
}
