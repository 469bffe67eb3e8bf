import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 3-5: from the title a new user registers, logs in with the saved account, chooses the
 * stand-in's server, creates a role, enters the world through map loading and the notice, and
 * walks one tile with an arrow key; the stand-in keeps the reported position. Text is typed on
 * the fields' own multi-tap keypad; the nickname on the client's own lcdui Form.
 */
public class WorldPathTest {

    /** One press a letter: each letter is the first on its key, and no key comes twice in a row. */
    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Emulator.press(keys.charAt(i));
        }
    }

    /** The id of the topmost dialog (99001: the client's alert). */
    private static int topId() {
        java.util.Vector v = DialogManager.root.children;
        return v.isEmpty() ? -1 : ((Widget) v.lastElement()).targetId;
    }

    @Test
    public void registerLoginCreateRoleEnterAndWalkOneTile() throws Exception {
        Emulator.start();
        final StubWorld world = Emulator.server.getWorld();
        // Register (title entry 1): account "adgj" (keys 2345), password and confirmation "mptw".
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.loginState());
        type("2345");
        Emulator.press(Emulator.DOWN);
        type("6789");
        Emulator.press(Emulator.DOWN);
        type("6789");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("USR_PWD saved, alert shown", () -> ResourceLoader.loadRecord("USR_PWD", 2) != null && topId() == 99001);
        assertArrayEquals(new String[] {"adgj", "mptw"}, ResourceLoader.loadRecord("USR_PWD", 2));
        final StubWorld.Account account = world.check("adgj", "mptw");
        assertNotNull(account);
        Emulator.press(Emulator.FIRE); // closes the stand-in's message
        Emulator.press(Emulator.SOFT_RIGHT); // back to the title

        // Login (entry 0): the saved account is filled in; OK, then continue past the notice.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, GameScreen2.instance.gameState);
        TextInputField[] fields = (TextInputField[]) Emulator.field(LoginController.getInstance(), "inputFields");
        assertEquals("adgj", fields[0].text);
        assertEquals("mptw", fields[1].text);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.until("server list", () -> Emulator.loginState() == 3);
        Thread.sleep(300); // the HTTP thread builds the list
        assertEquals("" + Emulator.server.getGamePort(), LoginController.serverList[0][2]);

        // The server (socket login 0x01000100), the role list, a new role in slot 0.
        Emulator.press(Emulator.FIRE);
        Emulator.until("role list", () -> Emulator.loginState() == 4);
        final LoginController login = LoginController.getInstance();
        assertFalse(login.roleExists[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Emulator.loginState());
        Emulator.press(Emulator.FIRE); // the nickname item opens the Form
        synchronized (GameScreen2.instance) { // as MicroEmulator does on the Form's OK command
            login.nickField.setString("hero");
            login.commandAction(login.okCommand, login.nickForm);
        }
        Emulator.press(Emulator.DOWN); // to the race/class list
        Emulator.press(Emulator.SOFT_LEFT); // create (0x01000300)
        Emulator.until("role created", () -> login.roleExists[0] && Emulator.loginState() == 4);
        assertEquals("hero", account.roles[0].name);

        // Enter (0x01000200): map loading, the notice, FIRE into the world.
        Emulator.press(Emulator.FIRE);
        assertEquals(10, GameScreen2.instance.gameState);
        Emulator.waitForState(8, 20000);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, GameScreen2.instance.gameState);
        final Player p = Player.getInstance();
        assertEquals("hero", p.name);
        assertTrue(EntityManager.entities.contains(p));
        // The NPCs and monsters follow the player's record (the client reads one frame per 100 ms).
        final java.util.List<StubWorld.Figure> figures = world.map(account.roles[0].mapId).figures;
        Emulator.until("NPCs and monsters", () -> EntityManager.findById(figures.get(figures.size() - 1).id) != null);
        for (int i = 0; i < figures.size(); i++) {
            assertEquals(figures.get(i).name, EntityManager.findById(figures.get(i).id).name);
        }
        assertEquals(10, p.tileX);
        assertEquals(10, p.tileY);

        // One step: the player faces down; DOWN held until the tile changes.
        Emulator.keyDown(Emulator.DOWN);
        Emulator.until("a step", () -> p.tileY != 10);
        Emulator.keyUp(Emulator.DOWN);
        assertEquals(11, p.tileX);
        assertEquals(11, p.tileY);
        final StubWorld.Role role = account.roles[0];
        Emulator.until("position reported (0x02000100)",
                () -> TileMap.screenToTileX(role.y, role.x) == 11 && TileMap.screenToTileY(role.y, role.x) == 11);
    }
}
