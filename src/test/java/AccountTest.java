import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3-4, the branches beside WorldPathTest's path (one MIDlet, the methods in name order):
 * empty fields stop at the client's alert, a wrong password shows the stand-in's text, a changed
 * password logs in, a taken role name fills no slot, a deleted role empties its slot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    private static final String TAKEN = "\u8be5\u7528\u6237\u5df2\u7ecf\u5b58\u5728\uff0c\u521b\u5efa\u5931\u8d25";
    /** Key 1 nine times: '&', the ninth of its letters. */
    private static final String AMP = "111111111";
    private static StubWorld world;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        world = Emulator.server.getWorld();
    }

    /** Digits and '*' (multi-tap, delete) as they are; F D L R: FIRE and arrows; < >: soft keys; ' ': waits. */
    private static void keys(String keys) throws Exception {
        int[] codes = {Emulator.FIRE, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT};
        for (int i = 0; i < keys.length(); i++) {
            int k = "FDLR<> ".indexOf(keys.charAt(i));
            if (k == 6) {
                Thread.sleep(1100); // past the multi-tap timeout
            } else {
                Emulator.press(k < 0 ? keys.charAt(i) : codes[k]);
            }
        }
    }

    /** The title screen makes a new LoginController when it resets its panels. */
    private static LoginController login() {
        return LoginController.getInstance();
    }

    /** Waits for the alert (99001) with this text and closes it. */
    private static void alert(String text) throws Exception {
        Emulator.until("alert " + text, () -> text.equals(Emulator.dialogText(99001)));
        Emulator.press(Emulator.FIRE);
    }

    /** From the role list: the selected slot's create screen, the nickname on the Form, create. */
    private static void createRole(String name) throws Exception {
        keys("F");
        assertEquals(5, Emulator.loginState());
        keys("F");
        LoginController login = login();
        synchronized (GameScreen2.instance) { // as MicroEmulator does on the Form's OK command
            login.nickField.setString(name);
            login.commandAction(login.okCommand, login.nickForm);
        }
        keys("D<"); // to the race/class list; create (0x01000300)
    }

    @Test
    public void a_emptyNameOrPasswordShowsTheClientsAlertAndSendsNothing() throws Exception {
        keys("F"); // title entry 0: login, no saved account
        assertEquals(0, Emulator.loginState());
        keys("FF"); // OK, continue past the network notice
        alert("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a!"); // name required
        keys("2345FF");
        alert("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a!"); // password required
        keys(">RF"); // back to the title, entry 1: register
        assertEquals(1, Emulator.loginState());
        keys("2345<");
        alert("\u8bf7\u8f93\u5165\u5b8c\u6574\u4fe1\u606f"); // fill in everything
        assertEquals(0, Emulator.server.getAccountService().getRequests());
        assertNull(ResourceLoader.loadRecord("USR_PWD", 2));
    }

    @Test
    public void b_wrongPasswordShowsTheStandInsTextAndNoServerList() throws Exception {
        keys("D6789D6789<"); // register adgj / mptw
        alert("\u6ce8\u518c\u6210\u529f\uff0c\u5e10\u53f7\uff1aadgj");
        keys(">LFD****678FF"); // login, the password field cleared, "mpt"
        alert("\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef"); // the stand-in's resultmsg
        assertEquals(2, Emulator.server.getAccountService().getRequests());
        assertEquals(0, Emulator.loginState());
    }

    @Test
    public void c_changedPasswordLogsIn() throws Exception {
        keys("***6789FF");
        // the "fetching server list" notice closes with the list shown: no wait counts
        Emulator.until("server list, no notice", () -> Emulator.loginState() == 3 && !GameScreen2.timedOut);
        keys("DF"); // the server list's "change password" item
        assertEquals(2, Emulator.loginState());
        keys("6789D56" + AMP + "8D56" + AMP + "8<"); // old mptw, new jm&t twice
        Emulator.until("changed", () -> "\u5bc6\u7801\u4fee\u6539\u6210\u529f".equals(Emulator.dialogText(1900)));
        assertNotNull(world.check("adgj", "jm&t")); // as typed, not cut at the '&'
        assertNull(world.check("adgj", "mptw"));
        keys("F");
        assertEquals(2, GameScreen2.instance.gameState); // the title; log in with jm&t
        keys("FD****56" + AMP + "8FF"); // the saved mptw replaced
        Emulator.until("server list", () -> Emulator.loginState() == 3);
        keys("F");
        Emulator.until("role list", () -> Emulator.loginState() == 4);
    }

    @Test
    public void d_takenRoleNameFillsNoSlot() throws Exception {
        assertTrue(world.register("other", "x"));
        assertNotNull(world.createRole(world.check("other", "x"), 0, "rival", 1, 1, 1));
        StubWorld.Account account = world.check("adgj", "jm&t");
        createRole("rival"); // another account's role
        alert(TAKEN);
        assertFalse(login().roleExists[0]);
        assertNull(account.roles[0]);
        keys(">");
        createRole("hero");
        Emulator.until("role created", () -> login().roleExists[0] && Emulator.loginState() == 4);
        keys("D"); // slot 1: the same account's name
        createRole("hero");
        alert(TAKEN);
        assertFalse(login().roleExists[1]);
        assertNull(account.roles[1]);
        keys(">");
        assertEquals(4, Emulator.loginState());
    }

    @Test
    public void e_deletedRoleEmptiesItsSlot() throws Exception {
        StubWorld.Account account = world.check("adgj", "jm&t");
        assertEquals("hero", account.roles[0].name);
        keys("R"); // the detail tab, down to its "delete" item
        PagedMenu screen = (PagedMenu) Emulator.field(login(), "screen");
        for (int i = 0; i < 8 && screen.getChildIndex() != 1002; i++) {
            keys("D");
        }
        assertEquals(1002, screen.getChildIndex());
        keys("F3 33555"); // "del"
        assertEquals("del", LoginController.dialogInput.text);
        keys("<"); // 0x01000400
        Emulator.until("deleted", () -> !login().roleExists[0]);
        assertNull(account.roles[0]);
        assertEquals("", login().roleInfo[0][0]);
        assertNull(LoginController.dialog);
    }
}
