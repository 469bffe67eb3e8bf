import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 22 and 23: the mall (main menu tab 9 entry 0: SmsRechargeMenu, module 80) with the
 * balance, the categories, a category's items and buying, paid with the coins the stand-in
 * keeps; SMS recharge, which credits nothing; prize redemption and the other service screen
 * modes (ServiceScreen, module 112).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallServiceTest {
    private static StubWorld world;
    private static StubWorld.Role hero;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.enterWorld("2345", "hero");
        world = Emulator.server.getWorld();
        hero = world.check("adgj", "mptw").roles[0];
    }

    /**
     * Opens the world's main menu with the right soft key and picks a tab, then an entry of its
     * submenu, as counted in GameScreen.handleMenuSelection.
     */
    private static void menu(int tab, int entry) throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        final GameScreen screen = GameScreen.getInstance();
        Emulator.until("main menu", () -> screen.menu != null);
        while (screen.menu.selectedIndex != tab) { // the list wraps: the shorter way
            Emulator.press(tab > GameData.mainMenuTabNames.length / 2 ? Emulator.UP : Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        while (screen.menu.subMenu.selectedIndex != entry) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** The mall's open screen (SmsRechargeMenu.currentForm), or null. */
    private static PagedMenu mallForm() throws Exception {
        return (PagedMenu) Emulator.field(SmsRechargeMenu.getInstance(), "currentForm");
    }

    private static String mallTitle() throws Exception {
        PagedMenu f = mallForm();
        return f == null ? null : f.getItem(0).title;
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

    /** The mall's item list (the category's items), or null. */
    private static ListPanel items() throws Exception {
        return (ListPanel) Emulator.field(SmsRechargeMenu.getInstance(), "itemChooser");
    }

    private static String coinLabel() throws Exception {
        return ((TextLabel) Emulator.field(SmsRechargeMenu.getInstance(), "coinLabel")).getText();
    }

    /** From the mall's menu to the items of a category (the category list's soft-left choice). */
    private static void openCategory(int index) throws Exception {
        Emulator.until("categories", () -> "\u589e\u503c\u9053\u5177\u5206\u7c7b".equals(mallTitle()));
        ListPanel list = (ListPanel) Emulator.field(SmsRechargeMenu.getInstance(), "categoryList");
        while (list.selectedIndex != index) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("items", () -> "\u8d2d\u4e70\u7279\u6b8a\u9053\u5177".equals(mallTitle()));
    }

    /** Chooses "buy" in the selected item's option list. */
    private static void buy() throws Exception {
        Emulator.press(Emulator.FIRE); // the options: view, buy, cancel
        while (items().scrollBar.selectedIndex != 1) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Back from the items to the categories, the mall's menu and the world. */
    private static void leaveMall() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("categories", () -> "\u589e\u503c\u9053\u5177\u5206\u7c7b".equals(mallTitle()));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("mall menu", () -> "NPC\u83dc\u5355".equals(mallTitle()));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("mall closed", () -> Emulator.field(SmsRechargeMenu.class, "instance") == null);
    }

    @Test
    public void a_mallShowsBalanceCategoriesAndItemsAndBuys() throws Exception {
        menu(9, 0); // 0x50000400: the balance opens the mall's menu
        Emulator.until("mall menu", () -> "NPC\u83dc\u5355".equals(mallTitle()));
        assertEquals(StubWorld.START_COINS, Player.lastEventCount);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // entry 1: buy items (0x50000100, the categories)
        openCategory(1); // 0x50000200
        ListPanel list = items();
        assertEquals(1, Emulator.field(list, "itemCount"));
        assertEquals(world.mallItems[1][0].item.name, list.getSelectedText());
        assertEquals("\u73a9\u5bb6\u731b\u72b8\u5e01\uff1a50", coinLabel()); // player's coins: 50
        buy(); // 0x50000300: one card (its kind is bought one at a time)
        alert("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u5230\u80cc\u5305\u4e2d\u67e5\u770b"); // bought: see the bag
        assertEquals("\u73a9\u5bb6\u731b\u72b8\u5e01\uff1a20", coinLabel());
        assertEquals(20, Player.lastEventCount);
        assertEquals(20, world.coins(hero));
        assertEquals(82, hero.bag[0].id);
        assertEquals(1, hero.bag[0].count);
    }

    @Test
    public void b_notEnoughCoins() throws Exception {
        buy(); // a second card costs 30 of the 20 left: the client's own check, nothing is sent
        alert("\u4f59\u989d\u4e0d\u8db3"); // not enough
        assertEquals(20, world.coins(hero));
        assertNull(hero.bag[1]);

        Emulator.press(Emulator.SOFT_RIGHT); // back to the categories
        openCategory(0);
        buy(); // pills go by the stack: the quantity dialog
        Emulator.until("quantity", () -> LoginController.dialogInput != null);
        Emulator.press('3');
        Emulator.press(Emulator.SOFT_LEFT); // 3 x 10 of the 20 left: sent, and refused
        alert("\u8d2d\u4e70\u5931\u8d25\uff0c\u4f59\u989d\u4e0d\u8db3"); // failed, not enough
        assertEquals(20, world.coins(hero));
        assertEquals(20, Player.lastEventCount);
        assertNull(hero.bag[1]);
        Emulator.press(Emulator.SOFT_RIGHT); // the quantity dialog stays open until closed
        assertNull(LoginController.dialog);
        leaveMall();
    }
}
