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

    /** The mall's open screen (SmsRechargeMenu.currentForm), or null. */
    private static PagedMenu mallForm() throws Exception {
        return (PagedMenu) Emulator.field(SmsRechargeMenu.getInstance(), "currentForm");
    }

    static String mallTitle() throws Exception {
        PagedMenu f = mallForm();
        return f == null || f.children == null ? null : f.getItem(0).title; // null while destroyed
    }

    /** The mall's item list (the category's items), or null. */
    private static ListPanel items() throws Exception {
        return (ListPanel) Emulator.field(SmsRechargeMenu.getInstance(), "itemChooser");
    }

    private static String coinLabel() throws Exception {
        return ((TextLabel) Emulator.field(SmsRechargeMenu.getInstance(), "coinLabel")).getText();
    }

    /** From the mall's menu to the items of a category (the category list's soft-left choice). */
    static void openCategory(int index) throws Exception {
        Emulator.until("categories", () -> "\u589e\u503c\u9053\u5177\u5206\u7c7b".equals(mallTitle()));
        ListPanel list = (ListPanel) Emulator.field(SmsRechargeMenu.getInstance(), "categoryList");
        while (list.selectedIndex != index) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("items", () -> "\u8d2d\u4e70\u7279\u6b8a\u9053\u5177".equals(mallTitle()));
    }

    /** Chooses an entry of the selected item's option list: 0 view, 1 buy. */
    private static void option(int entry) throws Exception {
        Emulator.press(Emulator.FIRE); // the options: view, buy, cancel
        while (items().scrollBar.selectedIndex != entry) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    static void buy() throws Exception {
        option(1);
    }

    /** Back from the items to the categories, the mall's menu and the world. */
    static void leaveMall() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("categories", () -> "\u589e\u503c\u9053\u5177\u5206\u7c7b".equals(mallTitle()));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("mall menu", () -> "NPC\u83dc\u5355".equals(mallTitle()));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("mall closed", () -> Emulator.field(SmsRechargeMenu.class, "instance") == null);
        assertNotNull(GameScreen.getInstance().menu); // back in the world's main menu
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("main menu closed", () -> GameScreen.getInstance().menu == null);
    }

    @Test
    public void a_mallShowsBalanceCategoriesAndItemsAndBuys() throws Exception {
        Emulator.menu(9, 0); // 0x50000400: the balance opens the mall's menu
        Emulator.until("mall menu", () -> "NPC\u83dc\u5355".equals(mallTitle()));
        assertEquals(StubWorld.START_COINS, Player.coins);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // entry 1: buy items (0x50000100, the categories)
        openCategory(1); // 0x50000200
        ListPanel list = items();
        assertEquals(2, Emulator.field(list, "itemCount"));
        assertEquals(world.mallItems[1][0].item.name, list.getSelectedText());
        assertEquals("\u73a9\u5bb6\u731b\u72b8\u5e01\uff1a50", coinLabel()); // player's coins: 50
        option(0); // its details (0x04000C00)
        final PlayerInventoryUi ui = PlayerInventoryUi.getInstance();
        Emulator.until("the details", () -> ui.popup != null
                && ((TextLabel) ui.popup.getItem(0).children.elementAt(0)).getText().equals(list.getSelectedText()));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the details closed", () -> ui.popup == null);
        buy(); // 0x50000300: one card (its kind is bought one at a time)
        Emulator.alert("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u5230\u80cc\u5305\u4e2d\u67e5\u770b"); // bought: see the bag
        assertEquals("\u73a9\u5bb6\u731b\u72b8\u5e01\uff1a20", coinLabel());
        assertEquals(20, Player.coins);
        assertEquals(20, world.coins(hero));
        assertEquals(82, hero.bag[0].id);
        assertEquals(1, hero.bag[0].count);
    }

    @Test
    public void b_notEnoughCoins() throws Exception {
        buy(); // a second card costs 30 of the 20 left: the client's own check, nothing is sent
        Emulator.alert("\u4f59\u989d\u4e0d\u8db3"); // not enough
        assertEquals(20, world.coins(hero));
        assertNull(hero.bag[1]);

        Emulator.press(Emulator.SOFT_RIGHT); // back to the categories
        openCategory(0);
        buy(); // pills go by the stack: the quantity dialog
        Emulator.until("quantity", () -> LoginController.dialogInput != null);
        Emulator.press('3');
        Emulator.press(Emulator.SOFT_LEFT); // 3 x 10 of the 20 left: sent, and refused
        Emulator.alert("\u8d2d\u4e70\u5931\u8d25\uff0c\u4f59\u989d\u4e0d\u8db3"); // failed, not enough
        assertEquals(20, world.coins(hero));
        assertEquals(20, Player.coins);
        assertNull(hero.bag[1]);
        Emulator.press(Emulator.SOFT_RIGHT); // the quantity dialog stays open until closed
        Emulator.until("quantity closed", () -> LoginController.dialog == null);
        leaveMall();
    }

    /**
     * The NPC's menu, as the stand-in's NPC module (not this job's) would send it to the player on
     * talking (0x09000080): service options, each an action id and a name, and for actions 31-33
     * the activity text with its field labels ("text~label~label").
     */
    private static void npcMenu(int action, String name, String activity) throws Exception {
        StubOut body = new StubOut().u8(1).u8(0).i32(action).utf(name);
        if (activity != null) {
            body.utf(activity);
        }
        world.player(Player.getInstance().id).send(0x09000080, body);
        Emulator.until("NPC menu", () -> Emulator.field(GameMenuController.getInstance(), "currentMenu") != null);
    }

    private static void closeNpcMenu() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("NPC menu closed", () -> Emulator.field(GameMenuController.getInstance(), "currentMenu") == null);
    }

    /** The service screen's form while it is the one shown, else null. */
    private static javax.microedition.lcdui.Form serviceForm() throws Exception {
        Object form = Emulator.field(ServiceScreen.getInstance(), "form");
        return form != null && form == GameScreen2.instance.midlet.display.getCurrent()
                ? (javax.microedition.lcdui.Form) form : null;
    }

    /** Waits until the display shows the game's canvas again. */
    private static void backInTheGame() throws Exception {
        Emulator.until("back in the game", () -> GameScreen2.instance.midlet.display.getCurrent() == GameScreen2.instance);
    }

    /** Chooses the NPC menu's option (FIRE) and waits for the service screen's form. */
    private static javax.microedition.lcdui.Form openService() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.until("service form", () -> serviceForm() != null);
        return serviceForm();
    }

    /** Fills the form's account and password fields (null: none) and gives its command. */
    private static void submit(String account, String password, String command) throws Exception {
        final ServiceScreen screen = ServiceScreen.getInstance();
        javax.microedition.lcdui.Form form = serviceForm();
        synchronized (GameScreen2.instance) { // as MicroEmulator does on the form's command
            if (account != null) {
                ((javax.microedition.lcdui.TextField) Emulator.field(ServiceScreen.class, "accountField")).setString(account);
            }
            if (password != null) {
                ((javax.microedition.lcdui.TextField) Emulator.field(ServiceScreen.class, "passwordField")).setString(password);
            }
            screen.commandAction((javax.microedition.lcdui.Command) Emulator.field(screen, command), form);
        }
    }

    @Test
    public void c_prizeRedeemedWithTheRightCodeOnly() throws Exception {
        // action 33: an activity whose form has two fields
        npcMenu(33, "\u9886\u5956", "\u8f93\u5165\u5361\u53f7\u548c\u5bc6\u7801~\u5361\u53f7:~\u5bc6\u7801:");
        javax.microedition.lcdui.Form form = openService();
        assertEquals("\u6d3b\u52a8\u8d44\u8baf", form.getTitle()); // activity news
        assertEquals(3, form.size());
        assertEquals("\u5361\u53f7:", form.get(1).getLabel()); // card number
        assertEquals("\u5bc6\u7801:", form.get(2).getLabel()); // password
        submit("beta01", "1111", "okCommand"); // 0x70000100 with a wrong password
        Emulator.alert("\u8f93\u5165\u4fe1\u606f\u4e0d\u5339\u914d"); // does not match
        backInTheGame();
        assertTrue(world.prizesTaken.isEmpty());

        int money = hero.money;
        openService();
        submit("beta01", "8888", "okCommand");
        Emulator.alert("\u606d\u559c\u60a8\uff0c\u60a8\u83b7\u5f97\u4e86\u76f8\u5e94\u7684\u6e38\u620f\u5956\u52b1!"); // rewarded
        assertEquals(money + StubWorld.PRIZE_MONEY, hero.money);

        openService();
        submit("beta01", "8888", "okCommand");
        Emulator.alert("\u5df2\u7ecf\u9886\u53d6\u8fc7\u5956\u54c1!"); // taken before
        assertEquals(money + StubWorld.PRIZE_MONEY, hero.money);
        closeNpcMenu();
    }

    @Test
    public void d_smsRechargeCreditsNothing() throws Exception {
        final int coins = world.coins(hero);
        Emulator.menu(9, 0);
        Emulator.until("mall menu", () -> "NPC\u83dc\u5355".equals(mallTitle()));
        Emulator.press(Emulator.FIRE); // entry 0: recharge (state 17, sms://5550100 opened)
        Emulator.until("recharge", () -> "\u5145\u503c".equals(mallTitle()));
        assertEquals(17, GameScreen2.instance.gameState);
        assertEquals("sms://5550100", SmsRechargeMenu.smsUrl);
        Emulator.press(Emulator.SOFT_LEFT); // no count yet
        Emulator.alert("\u8bf7\u8f93\u5165\u8981\u53d1\u9001\u7684\u77ed\u4fe1\u6761\u6570"); // enter the count
        Emulator.press('2');
        Emulator.press(Emulator.SOFT_LEFT);
        // spend 2 yuan for 20 coins? (SMSPRICE 1 from the account service: 10 coins a text)
        Emulator.until("confirm", () -> "\u60a8\u786e\u5b9e\u8981\u6d88\u8d392\u5143\u8d2d\u4e7020\u731b\u72b8\u5e01\u5417\uff1f"
                .equals(Emulator.dialogText(19900)));
        Emulator.press(Emulator.SOFT_LEFT); // the texts go out on a thread
        // MicroEmulator's SMS connection (jsr-120) opens as null: no text leaves, none is paid
        Emulator.until("result", () -> "\u5145\u503c\u5931\u8d25".equals(Emulator.dialogText(19990))); // recharge failed
        assertEquals(0, SmsRechargeMenu.sentCount);
        assertEquals(2, SmsRechargeMenu.deliveredCount);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("result closed", () -> SmsRechargeMenu.sendState == 0 && Emulator.dialogText(19990) == null);
        Emulator.press(Emulator.SOFT_RIGHT); // back: the mall's menu, the world
        Emulator.until("mall menu", () -> "NPC\u83dc\u5355".equals(mallTitle()));
        assertEquals(3, GameScreen2.instance.gameState);
        assertEquals(coins, world.coins(hero));
        assertEquals(coins, Player.coins);

        // entry 2: the spending details go to Launcher.open(midlet, 2), which has no URL to open
        OptionList entries = (OptionList) Emulator.field(SmsRechargeMenu.getInstance(), "menuList");
        while (entries.selectedIndex != 2) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("NPC\u83dc\u5355", mallTitle());
        assertEquals(3, GameScreen2.instance.gameState);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("mall closed", () -> Emulator.field(SmsRechargeMenu.class, "instance") == null);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("main menu closed", () -> GameScreen.getInstance().menu == null);
    }

    @Test
    public void e_otherServiceModes() throws Exception {
        final int money = hero.money;
        // action 26: the beta account's prize, account and password (kept open while one is blank)
        npcMenu(26, "\u5185\u6d4b\u5956\u54c1", null);
        javax.microedition.lcdui.Form form = openService();
        assertEquals("\u5185\u6d4b\u5e10\u53f7\u9886\u53d6\u5956\u54c1", form.getTitle());
        submit("beta01", "", "okCommand");
        assertSame(form, serviceForm());
        submit(null, null, "backCommand");
        backInTheGame();
        closeNpcMenu();

        // action 31: an activity with no field; the stand-in runs none
        npcMenu(31, "\u6d3b\u52a8", "\u6d3b\u52a8\u8bf4\u660e");
        form = openService();
        assertEquals(1, form.size());
        submit(null, null, "okCommand"); // 0x70000100 with both strings empty
        Emulator.alert("\u4e0d\u6ee1\u8db3\u6d3b\u52a8\u6761\u4ef6"); // conditions not met
        closeNpcMenu();

        // action 32: one field, a card number: blank sends nothing, a right one is rewarded
        npcMenu(32, "\u5361\u53f7\u9886\u5956", "\u8f93\u5165\u5361\u53f7~\u5361\u53f7:");
        form = openService();
        assertEquals(2, form.size());
        submit(" ", null, "okCommand"); // closes the form
        backInTheGame();
        openService();
        submit("card5550", null, "okCommand");
        Emulator.alert("\u606d\u559c\u60a8\uff0c\u60a8\u83b7\u5f97\u4e86\u76f8\u5e94\u7684\u6e38\u620f\u5956\u52b1!");
        assertEquals(money + StubWorld.PRIZE_MONEY, hero.money);
        closeNpcMenu();

        // main menu tab 9 entry 1: the customer service form, sent as a mail to "gm" (0x0B000100)
        Emulator.menu(9, 1);
        Emulator.until("service form", () -> serviceForm() != null);
        form = serviceForm();
        assertEquals("\u5ba2\u670d\u4e2d\u5fc3", form.getTitle()); // customer service centre
        javax.microedition.lcdui.TextField content = (javax.microedition.lcdui.TextField) form.get(1);
        submit(null, null, "okCommand"); // no content: stays
        assertSame(form, serviceForm());
        synchronized (GameScreen2.instance) {
            ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
            content.setString("help");
        }
        submit(null, null, "okCommand");
        backInTheGame();
        MailManager mail = MailManager.getInstance();
        assertEquals(GameData.reportCategories[2], mail.subject);
        assertEquals("[8][1.0.0.0]help", mail.body);
        assertEquals("gm", Emulator.field(mail, "recipientName"));
        assertFalse(mail.sendAsGm); // the request was built
    }
}
