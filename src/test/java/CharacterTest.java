import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9-12, the character screens of the world's main menu (tabs 0-3, and tab 8 entry 0): the
 * attributes and their points, the bag and the equipment, the skill tree and the shortcut keys,
 * the pet; and another player's equipment from the target menu (entry 0). The stand-in's
 * state (StubWorld) is the server's: items are put in the role's bag there, as a shop would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTest {
    private static StubWorld world;
    private static StubWorld.Role hero;
    private static StubWorld.Sheet sheet;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.enterWorld("2345", "hero");
        world = Emulator.server.getWorld();
        hero = world.check("adgj", "mptw").roles[0];
        sheet = world.sheet(hero);
    }

    /**
     * Opens the world's main menu with the right soft key and picks a tab, then an entry of its
     * submenu (-1: none), as counted in GameScreen.handleMenuSelection.
     */
    private static void menu(int tab, int entry) throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        final GameScreen screen = GameScreen.getInstance();
        Emulator.until("main menu", () -> screen.menu != null);
        while (screen.menu.selectedIndex != tab) {
            Emulator.press(tab > GameData.mainMenuTabNames.length / 2 ? Emulator.UP : Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        if (entry >= 0) {
            while (screen.menu.subMenu.selectedIndex != entry) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
        }
    }

    /** Leaves the main menu (its submenu first) with the right soft key. */
    private static void closeMenu() throws Exception {
        while (GameScreen.getInstance().menu != null) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
    }

    /** The text of the topmost dialog when it is the client's alert (99001), else null. */
    private static String alertText() {
        java.util.Vector v = DialogManager.root.children;
        if (v.isEmpty() || ((Widget) v.lastElement()).targetId != 99001) {
            return null;
        }
        return ((TextLabel) ((PagedMenu) v.lastElement()).getItem(0).children.elementAt(0)).getText();
    }

    /** Waits for the alert with this text and closes it. */
    private static void alert(String text) throws Exception {
        Emulator.until("alert " + text, () -> text.equals(alertText()));
        Emulator.press(Emulator.FIRE);
        Emulator.until("alert closed", () -> alertText() == null);
    }

    // ---- attributes (tab 0, module 8) ----

    private static String attributeLabel(int i) throws Exception {
        Object panel = Emulator.field(AttributePanel.class, "instance");
        TextLabel[] labels = panel == null ? null : (TextLabel[]) Emulator.field(panel, "infoLabels");
        return labels == null || labels[i] == null ? null : labels[i].getText();
    }

    private static ChoiceField[] attributeFields() throws Exception {
        return (ChoiceField[]) Emulator.field(AttributePanel.getInstance(), "attributes");
    }

    @Test
    public void a_attributePointsAreGivenWithinTheFreePoints() throws Exception {
        menu(0, -1);
        Emulator.until("attributes", () -> "\u9632\u5fa1\uff1a10".equals(attributeLabel(7))); // defence 5 + 5
        assertEquals("\u653b\u51fb\uff1a20-25", attributeLabel(6)); // attack 10 + 2 x 5
        assertEquals("\u7b49\u7ea7\uff1a1", attributeLabel(3));
        Emulator.press(Emulator.SOFT_LEFT); // page 0 has no action
        assertNull(alertText());
        Emulator.press(Emulator.RIGHT); // the points page
        Emulator.press(Emulator.SOFT_LEFT); // nothing given yet
        alert("\u60a8\u8fd8\u6ca1\u6709\u8fdb\u884c\u52a0\u70b9\u64cd\u4f5c");

        ChoiceField[] f = attributeFields();
        Emulator.press('6');
        Emulator.press('6'); // vitality +2
        Emulator.press(Emulator.DOWN);
        for (int i = 0; i < 4; i++) {
            Emulator.press('6'); // strength: 3 of the 4 presses, then no points are left
        }
        Emulator.press('4');
        Emulator.press('6'); // one back and again
        assertEquals(7, f[0].value);
        assertEquals(8, f[1].value);
        assertEquals(0, ChoiceField.getPointsLeft());
        Emulator.press(Emulator.SOFT_LEFT); // give (0x08000200)
        Emulator.until("given", () -> "\u9632\u5fa1\uff1a12".equals(attributeLabel(7)));
        assertEquals("\u653b\u51fb\uff1a26-31", attributeLabel(6));
        assertArrayEquals(new int[] {7, 8, 5, 5, 5}, sheet.attributes);
        assertEquals(0, sheet.freePoints);
        assertEquals(7, f[0].minValue); // what was given cannot be taken back
        Emulator.press('4');
        assertEquals(7, f[0].value);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(Emulator.field(AttributePanel.class, "instance"));
        closeMenu();
    }
}
