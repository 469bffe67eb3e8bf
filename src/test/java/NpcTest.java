import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7 and 8: talking to the stand-in's NPCs (the village chief and the merchant) with the left
 * soft key, and each service their menus offer, run through the menus as a player does: the
 * shop, quests (from the NPC and from the main menu's quest tab), the warehouse, repair, NPC
 * positions, notices, siege ranking and win rate, the activity page, exchange, refine, pets, the
 * entries that open other screens, and the chief's bounty for the bandit. The other tests get
 * their goods from the merchant with talk, choose, buy and leave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {
    private static StubWorld world;
    private static StubWorld.Role hero;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.enterWorld("2345", "hero");
        world = Emulator.server.getWorld();
        hero = world.check("adgj", "mptw").roles[0];
    }

    // ---- helpers ----

    private static Object field(String name) throws Exception {
        // Read under the canvas's lock, as the game thread builds a menu from a reply under it
        // (a menu is never seen half built); closing the main menu makes a new controller.
        synchronized (GameScreen2.instance) {
            return Emulator.field(GameMenuController.getInstance(), name);
        }
    }

    private static PagedMenu menu() throws Exception {
        return (PagedMenu) field("currentMenu");
    }

    private static byte menuType() throws Exception {
        return ((Byte) field("menuType")).byteValue();
    }

    private static String[] options() throws Exception {
        return (String[]) field("npcOptions");
    }

    /** Targets the NPC (9: self, then # to the next near object) and talks to it with the left soft key. */
    static void talk(int id) throws Exception {
        Emulator.press('9');
        for (int i = 0; i < 12 && (EntityManager.target == null || EntityManager.target.id != id); i++) {
            Emulator.press('#');
        }
        assertEquals(id, EntityManager.target.id);
        final Object before = field("npcOptions");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("the NPC menu", () -> menu() != null && menuType() == 0 && field("npcOptions") != before);
    }

    /** Picks the NPC menu's entry that starts with this text. */
    static void choose(String text) throws Exception {
        String[] o = ((OptionList) field("listView")).items;
        int index = -1;
        for (int i = 0; i < o.length && index < 0; i++) {
            index = o[i].startsWith(text) ? i : -1;
        }
        assertTrue(text, index >= 0);
        OptionList list = (OptionList) field("listView");
        for (int i = 0; i < 40 && list.selectedIndex != index; i++) {
            Emulator.press(index > list.selectedIndex ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(index, list.selectedIndex);
        Emulator.press(Emulator.FIRE);
    }

    /** True while some screen is open over the world. */
    private static boolean screenOpen() {
        java.util.Vector v = DialogManager.root.children;
        for (int i = 0; i < v.size(); i++) {
            if (((Widget) v.elementAt(i)).alive) {
                return true;
            }
        }
        return false;
    }

    /** Leaves every NPC screen with the right soft key. */
    static void leave() throws Exception {
        for (int i = 0; i < 6 && screenOpen(); i++) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.until("back in the world", () -> !screenOpen());
    }

    private static Object quests(String name) throws Exception {
        synchronized (GameScreen2.instance) {
            return Emulator.field(QuestManager.getInstance(), name);
        }
    }

    /** The open quest detail (12003 from an NPC, 12001 from the quest tab), else null. */
    private static PagedMenu detail() throws Exception {
        return (PagedMenu) quests("detailWindow");
    }

    /** The texts of a window's first page. */
    private static String texts(PagedMenu m) {
        StringBuffer b = new StringBuffer();
        java.util.Vector v = m.getItem(0).children;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof TextLabel) {
                b.append(Emulator.text(v.elementAt(i))).append('|');
            }
        }
        return b.toString();
    }

    /** Index of the NPC menu's entry with this text as the menu shows it, else -1. */
    private static int option(String text) throws Exception {
        OptionList list = (OptionList) field("listView");
        return list == null ? -1 : java.util.Arrays.asList(list.items).indexOf(text);
    }

    /** Talks to the merchant and buys the ware in the shop row (n of it when the shop asks). */
    static void buy(int row, int n) throws Exception {
        talk(StubWorld.MERCHANT);
        choose("\u5546\u5e97");
        Emulator.until("the shop", () -> menuType() == 1 && menu() != null);
        final int money = Player.money; // the shop's money label
        action((ListPanel) field("warehouseList"), row, 1);
        if (DialogManager.formDialog != null) {
            amount("" + n);
        }
        Emulator.until("bought", () -> Player.money < money);
        leave();
    }

    /** Moves a list's selection to the row. */
    private static void row(ListPanel list, int row) throws Exception {
        for (int i = 0; i < 40 && list.selectedIndex != row; i++) {
            Emulator.press(row > list.selectedIndex ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals("row of " + list.title + " under " + DialogManager.root.children, row, list.selectedIndex);
    }

    /**
     * Opens the action list of the row and runs the action. The cursor first leaves the row and
     * comes back, as the menus enable a row's actions when the cursor reaches it.
     */
    private static void action(ListPanel list, int row, int action) throws Exception {
        row(list, row == 0 ? 1 : row - 1);
        row(list, row);
        Emulator.press(Emulator.FIRE);
        assertTrue(list.scrolling);
        for (int i = 0; i < 10 && list.scrollBar.selectedIndex != action; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(action, list.scrollBar.selectedIndex);
        Emulator.press(Emulator.FIRE);
    }

    /** The text of the topmost dialog when it is the client's alert (99001), else null. */
    private static String alertText() {
        java.util.Vector v = DialogManager.root.children;
        if (v.isEmpty() || !(v.lastElement() instanceof PagedMenu) || ((Widget) v.lastElement()).targetId != 99001) {
            return null;
        }
        return Emulator.text(((PagedMenu) v.lastElement()).getItem(0).children.elementAt(0));
    }

    /** Waits for the alert with this text and closes it. */
    private static void alert(String text) throws Exception {
        try {
            Emulator.until("alert " + text, () -> text.equals(alertText()));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + alertText() + " under " + DialogManager.root.children);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.until("alert closed", () -> alertText() == null);
    }

    /** Types an amount into the open form and confirms it. */
    private static void amount(String digits) throws Exception {
        Emulator.until("the amount form", () -> DialogManager.formControl != null);
        Emulator.type(digits);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("the form closed", () -> DialogManager.formDialog == null);
    }

    private static String label(int i) throws Exception {
        return ((TextLabel[]) field("infoLabels"))[i].getText();
    }

    private static ItemSlots bag() {
        return PlayerInventoryUi.getInstance().getBag();
    }

    // ---- tests ----

    @Test
    public void a_talkShowsEachNpcsActionsAndTasks() throws Exception {
        talk(StubWorld.CHIEF);
        String[] o = options();
        assertEquals("\u544a\u793a", o[0]); // notices
        assertEquals("\u91c7\u836f(\u4efb\u52a1)", o[o.length - 3]); // "gather herbs (task)"
        assertEquals("\u62dc\u8bbf\u5546\u4eba(\u4efb\u52a1)", o[o.length - 2]);
        assertEquals("\u527f\u706d\u5c71\u8d3c(\u4efb\u52a1)", o[o.length - 1]); // defeat the bandit
        assertFalse(CombatTest.paint().visible.containsKey(o[o.length - 1])); // below the page
        Emulator.press(Emulator.UP); // from the first entry to the last: the page follows it
        assertTrue(CombatTest.paint().visible.containsKey(o[o.length - 1]));
        leave();
        assertNull(menu());

        talk(StubWorld.MERCHANT);
        o = options();
        assertEquals(8, o.length); // actions only: the merchant gives no quest
        assertEquals("\u5546\u5e97", o[0]); // shop
        leave();
    }

    @Test
    public void b_shopBuysSellsAndRefusesWhatTheMoneyOrBagCannotTake() throws Exception {
        final int money = hero.money;
        talk(StubWorld.MERCHANT);
        choose("\u5546\u5e97");
        Emulator.until("the shop", () -> menuType() == 1 && menu() != null);
        assertEquals("\u73a9\u5bb6\u91d1\u94b1\uff1a" + money, label(0)); // player money
        // The ware's price is drawn in the line kept under the list, not over the page's title.
        assertEquals(GameScreen2.screenHeight - 44, CombatTest.paint().visible.get("\u4ef7\u683c\uff1a20")[1]);
        ListPanel goods = (ListPanel) field("warehouseList");
        assertEquals("\u94c1\u5251", ((ItemSlots) field("warehouse")).nameAt(1)); // iron sword

        action(goods, 1, 0); // its details (0x04000C00)
        final PlayerInventoryUi ui = PlayerInventoryUi.getInstance();
        Emulator.until("the details", () -> ui.popup != null && texts(ui.popup).startsWith("\u94c1\u5251|\u4f24\u5bb3\uff1a10-14|"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the details closed", () -> ui.popup == null);

        action(goods, 1, 1); // the sword: bought at once (equipment), 300
        Emulator.until("the sword in the bag", () -> StubWorld.find(hero.bag, 3002) >= 0);
        final int sword = StubWorld.find(hero.bag, 3002);
        Emulator.until("the sword in the client's bag", () -> bag().idAt(sword) == 3002);
        assertEquals(money - 300, Player.money);
        assertEquals(money - 300, hero.money);

        action(goods, 0, 1); // life potions, 20 each: the amount is asked
        amount("3");
        Emulator.until("three potions", () -> StubWorld.find(hero.bag, 3001) >= 0);
        final int potions = StubWorld.find(hero.bag, 3001);
        Emulator.until("three potions in the client's bag", () -> bag().countAt(potions) == 3);
        assertEquals(3, hero.bag[potions].count);
        assertEquals(money - 360, hero.money);

        action(goods, 5, 1); // the dragon armour costs 5000
        alert("\u91d1\u94b1\u4e0d\u591f"); // not enough money
        assertEquals(money - 360, hero.money);

        // The stand-in's bag is full: the buy fails there.
        synchronized (world) {
            for (int i = 0; i < hero.bag.length; i++) {
                if (hero.bag[i] == null) {
                    hero.bag[i] = new StubWorld.Item(9999, 0, 1, "x", 0, 5, 1, 0);
                }
            }
        }
        action(goods, 3, 1);
        alert("\u8d2d\u4e70\u4e0d\u6210\u529f\uff0c\u8d44\u91d1\u4e0d\u8db3\u6216\u5305\u88f9\u5df2\u6ee1"); // bag full
        synchronized (world) {
            for (int i = 0; i < hero.bag.length; i++) {
                if (hero.bag[i] != null && hero.bag[i].id == 9999) {
                    hero.bag[i] = null;
                }
            }
        }
        assertEquals(money - 360, hero.money);

        Emulator.press(Emulator.RIGHT); // the bag tab
        ListPanel bagList = (ListPanel) field("inventoryList");
        action(bagList, sword, 1); // sell the sword: half its price
        Emulator.until("the sword sold", () -> bag().idAt(sword) == 0);
        assertEquals(money - 210, Player.money);
        assertEquals(money - 210, hero.money);
        assertNull(hero.bag[sword]);
        assertEquals("\u73a9\u5bb6\u91d1\u94b1\uff1a" + (money - 210), label(0));

        action(bagList, potions, 1); // two of the three potions, 10 each
        amount("2");
        Emulator.until("one potion left", () -> bag().countAt(potions) == 1);
        action(bagList, potions, 1); // the last one is sold at once, as one
        Emulator.until("the potions sold", () -> bag().idAt(potions) == 0);
        assertEquals(money - 180, hero.money);
        assertEquals(money - 180, Player.money);
        leave();
    }

    @Test
    public void c_questsAcceptedFromTheNpcViewedAndAbandonedFromTheQuestTab() throws Exception {
        talk(StubWorld.CHIEF);
        choose("\u62dc\u8bbf\u5546\u4eba"); // "visit the merchant"
        Emulator.until("the quest's detail", () -> detail() != null);
        assertEquals(12003, detail().targetId);
        assertEquals("\u63a5\u53d7", detail().getItem(0).actionLabel); // accept
        assertTrue(texts(detail()), texts(detail()).contains("\u91d1\u94b1\uff1a50|")); // gold: 50
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("accepted", () -> option("\u62dc\u8bbf\u5546\u4eba(\u672a\u5b8c\u6210)") >= 0 && detail() == null);
        assertEquals(Integer.valueOf(StubWorld.QUEST_ACCEPTED), world.questsOf(hero).get(2));

        choose("\u91c7\u836f"); // a second quest: one at a time
        Emulator.until("the quest's detail", () -> detail() != null);
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u63a5\u53d7\u5931\u8d25\uff0c\u4efb\u52a1\u5df2\u6ee1"); // refused: the list is full
        assertNull(world.questsOf(hero).get(1));
        leave();

        Emulator.menu(5, -1); // the quest tab lists the accepted quest
        Emulator.until("the quest list", () -> quests("taskWindow") != null);
        ListPanel list = (ListPanel) quests("taskMenu");
        assertEquals("\u62dc\u8bbf\u5546\u4eba(\u672a\u5b8c\u6210)", list.getSelectedText());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("its options", () -> quests("optionMenu") != null);
        Emulator.press(Emulator.FIRE); // view
        Emulator.until("the quest's detail", () -> detail() != null);
        assertEquals(12001, detail().targetId);
        assertTrue(texts(detail()).startsWith("\u62dc\u8bbf\u5546\u4eba|")); // its title
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the detail closed", () -> detail() == null);

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("its options", () -> quests("optionMenu") != null);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // abandon: asks first
        Emulator.until("the question", () -> quests("confirmWindow") != null);
        Emulator.press(Emulator.FIRE);
        alert("\u653e\u5f03\u4efb\u52a1\u6210\u529f\u3002"); // abandoned
        assertNull(quests("taskWindow"));
        assertNull(world.questsOf(hero).get(2));
        leave();

        talk(StubWorld.CHIEF); // the chief offers it again
        assertTrue(option("\u62dc\u8bbf\u5546\u4eba(\u4efb\u52a1)") >= 0);
        leave();
    }

    @Test
    public void d_questHandedInOnceTheItItAsksForIsInTheBag() throws Exception {
        talk(StubWorld.CHIEF);
        choose("\u91c7\u836f"); // gather herbs: a herb to the chief
        Emulator.until("the quest's detail", () -> detail() != null);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("accepted", () -> option("\u91c7\u836f(\u672a\u5b8c\u6210)") >= 0);
        leave();
        talk(StubWorld.CHIEF); // no herb yet: not done
        assertTrue(option("\u91c7\u836f(\u672a\u5b8c\u6210)") >= 0);
        choose("\u91c7\u836f");
        Emulator.until("the quest's detail", () -> detail() != null);
        assertNull(detail().getItem(0).actionLabel); // nothing to do but go back
        leave();

        buy(2, 1); // a herb
        final int money = hero.money;
        int potions = StubWorld.find(hero.bag, 3001);
        final int before = potions < 0 ? 0 : hero.bag[potions].count;
        talk(StubWorld.CHIEF);
        choose("\u91c7\u836f(\u5df2\u5b8c\u6210)"); // done
        Emulator.until("the quest's detail", () -> detail() != null);
        assertEquals("\u5b8c\u6210", detail().getItem(0).actionLabel); // hand in
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("handed in", () -> menu() == null && detail() == null);
        assertEquals(Integer.valueOf(StubWorld.QUEST_DONE), world.questsOf(hero).get(1));
        assertEquals(money + 200, hero.money);
        assertEquals(-1, StubWorld.find(hero.bag, 3003)); // the herb is taken
        assertEquals(before + 2, hero.bag[StubWorld.find(hero.bag, 3001)].count); // two potions given
        talk(StubWorld.CHIEF);
        assertEquals(-1, option("\u91c7\u836f(\u4efb\u52a1)"));
        leave();
    }

    @Test
    public void e_warehouseTakesAndGivesBackItemsAndMoney() throws Exception {
        buy(0, 3); // potions, so the bag has a stack
        final int potions = StubWorld.find(hero.bag, 3001);
        final int count = hero.bag[potions].count;
        final int money = hero.money;
        final StubWorld.Store store = world.store(hero);
        talk(StubWorld.CHIEF);
        choose("\u4ed3\u5e93"); // warehouse
        Emulator.until("the warehouse", () -> menuType() == 3 && menu() != null);
        assertEquals("\u4ed3\u5e93\u91d1\u94b1\uff1a0", label(1)); // warehouse money: 0

        Emulator.press(Emulator.RIGHT); // put in
        ListPanel bagList = (ListPanel) field("inventoryList");
        action(bagList, potions, 1);
        amount("2");
        Emulator.until("two potions stored", () -> ((ItemSlots) field("warehouse")).countAt(0) == 2);
        assertEquals(3001, store.items[0].id);
        assertEquals(2, store.items[0].count);
        assertEquals(count - 2, hero.bag[potions].count);
        assertEquals(count - 2, bag().countAt(potions));

        action(bagList, potions, 4); // money in
        amount("100");
        Emulator.until("money stored", () -> store.money == 100);
        assertEquals(money - 100, hero.money);
        assertEquals("\u4ed3\u5e93\u91d1\u94b1\uff1a100", label(1));
        assertEquals("\u73a9\u5bb6\u91d1\u94b1\uff1a" + (money - 100), label(0));

        Emulator.press(Emulator.LEFT); // take out
        ListPanel stored = (ListPanel) field("warehouseList");
        action(stored, 0, 1);
        amount("1");
        Emulator.until("a potion taken", () -> store.items[0].count == 1);
        assertEquals(count - 1, hero.bag[potions].count);
        assertEquals(count - 1, bag().countAt(potions));

        action(stored, 0, 4); // money out
        amount("40");
        Emulator.until("money taken", () -> store.money == 60);
        assertEquals(money - 60, hero.money);
        assertEquals("\u4ed3\u5e93\u91d1\u94b1\uff1a60", label(1));

        action(stored, 0, 2); // discard the stored potion: asks first
        Emulator.press(Emulator.FIRE);
        Emulator.until("discarded", () -> store.items[0] == null);
        assertEquals("", ((ItemSlots) field("warehouse")).nameAt(0));

        // A full warehouse takes nothing.
        synchronized (world) {
            for (int i = 0; i < 36; i++) {
                store.items[i] = new StubWorld.Item(9999, 0, 1, "x", 0, 5, 1, 0);
            }
        }
        Emulator.press(Emulator.RIGHT);
        action(bagList, potions, 1);
        amount("1");
        alert("\u4ed3\u5e93\u5df2\u6ca1\u6709\u7a7a\u4f4d\uff0c\u8bf7\u6e05\u7406"); // no room
        assertEquals(count - 1, hero.bag[potions].count);
        synchronized (world) {
            java.util.Arrays.fill(store.items, null);
        }
        leave();
    }

    /**
     * Walks to x and down to y (steps of 5 px across, 4 down), faces down and strikes the
     * monster ahead (the first FIRE picks it) until it falls.
     */
    private static void kill(int id, int x, int y) throws Exception {
        final Player p = Player.getInstance();
        for (int i = 0; i < 20 && p.x != x; i++) {
            Emulator.press(p.x < x ? Emulator.RIGHT : Emulator.LEFT);
        }
        for (int i = 0; i < 10 && (p.y != y || p.direction != 2); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(x, p.x);
        assertEquals(y, p.y);
        for (int i = 0; i < 6 && EntityManager.findById(id) != null; i++) {
            Emulator.until("the attack timer", () -> Player.attackTimer == 30);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.until("fallen", () -> EntityManager.findById(id) == null);
    }

    /** Puts money into the chief's warehouse, or takes it out. */
    private static void store(boolean in, final int amount) throws Exception {
        final int money = hero.money;
        talk(StubWorld.CHIEF);
        choose("\u4ed3\u5e93");
        Emulator.until("the warehouse", () -> menuType() == 3 && menu() != null);
        if (in) {
            Emulator.press(Emulator.RIGHT); // the bag's page
        }
        action((ListPanel) field(in ? "inventoryList" : "warehouseList"), 1, 4);
        amount("" + amount);
        Emulator.until("money moved", () -> hero.money == money + (in ? -amount : amount));
        leave();
    }

    /** Opens the merchant's repair list. */
    private static ListPanel repairs() throws Exception {
        talk(StubWorld.MERCHANT);
        choose("\u4fee\u7406"); // repair
        Emulator.until("the repair list", () -> menuType() == 2 && menu() != null);
        return (ListPanel) field("repairList");
    }

    @Test
    public void f_repairMendsWhatFightsWoreForMoney() throws Exception {
        buy(1, 1); // an iron sword, equipped from the bag
        final int slot = StubWorld.find(hero.bag, 3002);
        Emulator.menu(1, -1);
        final PlayerInventoryUi ui = PlayerInventoryUi.getInstance();
        Emulator.until("the bag", () -> ((PagedMenu) Emulator.field(ui, "window")).getItem(1).children
                .contains(Emulator.field(ui, "equipPanel")));
        action((ListPanel) Emulator.field(ui, "bagPanel"), slot, 0);
        Emulator.until("equipped", () -> hero.equipment[4] != null);
        leave();
        final StubWorld.Item sword = hero.equipment[4];
        kill(60001, 220, 105); // the wolf below: two blows, each wears the sword by the wolf's level
        assertEquals(Integer.valueOf(4), world.wear.get(sword));

        final int money = hero.money;
        store(true, money); // nothing left to pay with
        ListPanel list = repairs();
        assertEquals("\u5168\u90e8\u4fee\u7406\uff1a4", label(1)); // all: 4
        action(list, 4, 0); // the sword
        alert("\u91d1\u94b1\u4e0d\u8db3\uff0c\u4fee\u7406\u5931\u8d25"); // money short
        assertEquals(Integer.valueOf(4), world.wear.get(sword));
        leave();
        store(false, money);
        list = repairs();
        action(list, 1, 1); // all
        Emulator.until("mended", () -> hero.money == money - 4);
        assertEquals("\u5168\u90e8\u4fee\u7406\uff1a0", label(1));
        assertEquals(money - 4, Player.money);
        assertNull(world.wear.get(sword));
        action(list, 4, 0); // nothing left to mend on it
        alert("\u4e0d\u9700\u8981\u4fee\u7406");
        leave();
    }

    @Test
    public void g_npcPositionsListTheMapsNpcs() throws Exception {
        Emulator.menu(6, 1);
        Emulator.until("the NPC positions", () -> NpcPositionPanel.getInstance().menu != null);
        ListPanel list = NpcPositionPanel.getInstance().npcList;
        StubWorld.GameMap map = world.map(StubWorld.START_MAP);
        StubWorld.Figure chief = map.figure(StubWorld.CHIEF);
        StubWorld.Figure merchant = map.figure(StubWorld.MERCHANT);
        assertEquals(2, list.children.size());
        assertEquals("\u6751\u957f (" + chief.tileA + "," + chief.tileB + ")", list.getSelectedText());
        assertArrayEquals(new String[] {list.getSelectedText(), "\u5546\u4eba (" + merchant.tileA + "," + merchant.tileB + ")"},
                NpcPositionPanel.npcNames);
        Emulator.press(Emulator.SOFT_RIGHT); // back to the main menu, on the map tab
        Emulator.until("the main menu", () -> GameScreen.getInstance().menu != null);
        assertNull(NpcPositionPanel.getInstance().menu);
        assertEquals(6, GameScreen.getInstance().menu.selectedIndex);
        leave();
    }

    /** The rows of a list. */
    private static String[] rows(ListPanel list) {
        String[] r = new String[list.children.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ((TextLabel) list.children.elementAt(i)).getText();
        }
        return r;
    }

    @Test
    public void h_noticesRankingWinRateAndActivity() throws Exception {
        talk(StubWorld.CHIEF);
        choose("\u544a\u793a"); // notices: their titles open beside the entry
        final OptionList list = (OptionList) field("listView");
        Emulator.until("the notice titles", () -> list.subMenu != null);
        assertArrayEquals(new String[] {"\u65b0\u624b\u987b\u77e5", "\u653b\u57ce\u516c\u544a"}, list.subMenu.items);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.until("the notice", () -> menuType() == 8 && menu() != null);
        assertEquals("\u653b\u57ce\u516c\u544a", menu().getItem(0).title);
        assertEquals("\u6bcf\u5468\u516d\u665a\u653b\u57ce\u3002|", texts(menu())); // sieges on Saturday nights
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the NPC menu again", () -> menuType() == 0 && menu() != null);

        choose("\u653b\u57ce\u6392\u884c"); // siege ranking
        Emulator.until("the ranking", () -> GameMenuController.getInstance().rankMenu != null && menuType() == 27);
        ListPanel ranks = (ListPanel) GameMenuController.getInstance().rankMenu.getItem(0).children.elementAt(0);
        assertEquals("\u6700\u8fd1\u7b2c3\u6b21\uff1a 5\uff1a2", rows(ranks)[0]); // latest 3rd: 5:2
        assertEquals(3, rows(ranks).length);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the NPC menu again", () -> menuType() == 0 && menu() != null);
        assertNull(GameMenuController.getInstance().rankMenu);

        choose("\u653b\u57ce\u80dc\u7387"); // win rate: one round each side won, one even
        Emulator.until("the win rate", () -> GameMenuController.getInstance().rankMenu != null && menuType() == 28);
        assertEquals("\u4eba\u4ed9\u573a\u6b21\uff1a1\u6b21|\u5996\u9b54\u573a\u6b21\uff1a1\u6b21|",
                texts(GameMenuController.getInstance().rankMenu));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the NPC menu again", () -> menuType() == 0 && menu() != null);

        choose("\u6d3b\u52a8"); // the activity page (module 96)
        Emulator.until("the activity page", () -> menuType() == 22 && menu() != null);
        assertEquals("\u672c\u5468\u6d3b\u52a8", menu().getItem(0).title);
        assertArrayEquals(new String[] {" 1 \u53cc\u500d\u7ecf\u9a8c", " 2 \u6751\u957f\u9001\u836f"},
                rows(GameMenuController.getInstance().noticeList));
        leave();
    }

    @Test
    public void i_exchangeAndRefine() throws Exception {
        buy(4, 1); // gravel, for a first-grade gem
        buy(1, 1); // a sword and a refining stone
        buy(3, 1);
        talk(StubWorld.MERCHANT);
        choose("\u5151\u6362"); // exchange
        Emulator.until("the exchange list", () -> menuType() == 6 && menu() != null);
        ListPanel gems = (ListPanel) field("exchangeList");
        row(gems, 2); // a third-grade gem takes a herb too: none in the bag
        Emulator.press(Emulator.FIRE);
        Emulator.until("its recipe", () -> menuType() == 7 && menu() != null);
        assertTrue(texts(menu()), texts(menu()).contains("\u7d20\u6750\u4e0d\u591f\uff0c\u4e0d\u80fd\u5151\u6362|")); // short
        assertArrayEquals(new String[] {"\u788e\u77f3\u00d7 1", "\u7cbe\u70bc\u77f3\u00d7 1", "\u8349\u836f\u00d7 1"},
                rows((ListPanel) field("exchangeList")));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the exchange list", () -> menuType() == 6 && menu() != null);
        Emulator.press(Emulator.FIRE); // a first-grade gem: gravel
        Emulator.until("its recipe", () -> menuType() == 7 && menu() != null);
        Emulator.press(Emulator.DOWN); // to the amount
        Emulator.press(Emulator.DOWN);
        Emulator.type("1");
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u60a8\u5151\u6362\u7684\u4e1c\u897f\u5df2\u7ecf\u653e\u5165\u5305\u88f9\u4e2d\uff0c\u5feb\u53bb\u770b\u770b\u5427");
        assertTrue(StubWorld.find(hero.bag, 3101) >= 0);
        assertEquals(-1, StubWorld.find(hero.bag, 3005));
        leave();

        final int sword = StubWorld.find(hero.bag, 3002);
        final int stone = StubWorld.find(hero.bag, 3004);
        final int potions = StubWorld.find(hero.bag, 3001);
        final int money = hero.money;
        talk(StubWorld.MERCHANT);
        choose("\u7cbe\u70bc"); // refine
        Emulator.until("the refine menu", () -> menuType() == 5 && menu() != null);
        ListPanel bagList = (ListPanel) field("inventoryList");
        action(bagList, potions, 1); // a potion is no equipment
        alert("\u6b64\u7269\u54c1\u4e0d\u80fd\u88ab\u7cbe\u70bc");
        action(bagList, sword, 1); // the price of refining the sword
        Emulator.until("the price", () -> label(1).equals("\u91d1\u94b1\uff1a100"));
        assertEquals("\u7d20\u6750\uff1a\u7cbe\u70bc\u77f3\u00d71", label(2)); // material: a refining stone
        action(bagList, sword, 2); // refine: asks first
        Emulator.press(Emulator.FIRE);
        alert("\u770b\u8d77\u6765\u8fd9\u5b9d\u8d1d\u53d8\u7684\u66f4\u5389\u5bb3\u4e86\uff0c\u5feb\u53bb\u8bd5\u8bd5\u5b83\u7684\u5a01\u529b\u5427\uff01");
        assertEquals(money - 100, hero.money);
        assertEquals(money - 100, Player.money);
        assertEquals(0x10, hero.bag[sword].level); // refined once
        assertEquals(-1, StubWorld.find(hero.bag, 3004)); // the stone is used
        assertEquals(0, bag().idAt(stone));
        leave();
    }

    @Test
    public void j_petAdoptedOnceAndItsSkillShown() throws Exception {
        talk(StubWorld.MERCHANT);
        choose("\u9886\u517b\u5ba0\u7269"); // adopt a pet
        Emulator.until("the pets", () -> menuType() == 4 && menu() != null);
        Emulator.press(Emulator.DOWN); // the second pet
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u606d\u559c\u60a8\uff0c\u9886\u517b\u6210\u529f\uff01"); // adopted
        assertEquals(Integer.valueOf(2), world.pets.get(hero.id));
        assertNotNull(PetMenu.pet);
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u60a8\u5df2\u7ecf\u6709\u4e00\u53ea\u5ba0\u7269\u4e86\uff01"); // already has one
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("the NPC menu again", () -> menuType() == 0 && menu() != null);

        choose("\u5ba0\u7269\u6280\u80fd"); // pet skill: PetMenu shows what learning it takes
        Emulator.until("the skill", () -> Emulator.field(PetMenu.getInstance(), "learnMenu") != null);
        assertTrue(texts((PagedMenu) Emulator.field(PetMenu.getInstance(), "learnMenu"))
                .endsWith("\u5b66\u4e60\u6761\u4ef6\uff1a\u91d1\u94b1100\u3002|")); // takes: money 100
        leave();
    }

    /** The codes of the requests the stand-in gets for a module, from now on (its answers stay). */
    private static java.util.List<Integer> requests(final int module) throws Exception {
        @SuppressWarnings("unchecked")
        final java.util.Map<Integer, StubModule> modules =
                (java.util.Map<Integer, StubModule>) Emulator.field(Emulator.server.getGame(), "modules");
        final StubModule answers = modules.get(Integer.valueOf(module));
        final java.util.List<Integer> codes = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        modules.put(Integer.valueOf(module), new StubModule() {
            public boolean answer(StubSession s, int cmd, StubIn in) throws java.io.IOException {
                codes.add(Integer.valueOf(cmd));
                return answers != null && answers.answer(s, cmd, in);
            }
        });
        return codes;
    }

    private static javax.microedition.lcdui.Displayable shown() {
        return GameScreen2.instance.midlet.display.getCurrent();
    }

    @Test
    public void k_mailAuctionClanMarriageAndServiceOpenFromTheMenus() throws Exception {
        final java.util.List<Integer> mail = requests(11);
        final java.util.List<Integer> auction = requests(14);
        final java.util.List<Integer> clan = requests(15);
        talk(StubWorld.CHIEF);
        choose("\u4fe1\u7bb1"); // mail box
        Emulator.until("the mail box asked for", () -> mail.contains(Integer.valueOf(0x0B000700)));
        leave();
        talk(StubWorld.CHIEF);
        choose("\u6c0f\u65cf"); // clan
        Emulator.until("the clan asked for", () -> clan.contains(Integer.valueOf(0x0F000100)));
        leave();
        talk(StubWorld.MERCHANT);
        choose("\u62cd\u5356"); // auction
        Emulator.until("the auction asked for", () -> auction.contains(Integer.valueOf(0x0E000400)));
        leave();

        talk(StubWorld.CHIEF);
        choose("\u7ed3\u5a5a"); // marriage: nobody else here
        alert("\u4f60\u4eec\u5f97\u4e24\u4e2a\u4eba\u7ec4\u961f\u624d\u80fd\u7533\u8bf7\u7ed3\u5a5a!");
        choose("\u79bb\u5a5a"); // divorce: which kind
        final OptionList list = (OptionList) field("listView");
        Emulator.until("the kinds of divorce", () -> list.subMenu != null);
        Emulator.press(Emulator.FIRE);
        alert("\u4f60\u8fd8\u6ca1\u7ed3\u5a5a\u5462!"); // not married
        Emulator.press(Emulator.SOFT_RIGHT); // the kinds close
        assertNull(list.subMenu);

        choose("\u6d3b\u52a8\u8d44\u8baf"); // activity news: a form with the texts the menu entry brought
        Emulator.until("the form", () -> shown() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) shown();
        assertEquals(3, form.size());
        assertEquals("\u8d26\u53f7", form.get(1).getLabel()); // account
        assertEquals("\u5bc6\u7801", form.get(2).getLabel()); // password
        ServiceScreen service = ServiceScreen.getInstance();
        synchronized (GameScreen2.instance) { // as MicroEmulator does on the form's Back command
            service.commandAction((javax.microedition.lcdui.Command) Emulator.field(service, "backCommand"), form);
        }
        Emulator.until("the game again", () -> shown() == GameScreen2.instance);

        choose("\u5ba2\u670d"); // service: the prize form
        Emulator.until("the form", () -> shown() instanceof javax.microedition.lcdui.Form);
        form = (javax.microedition.lcdui.Form) shown();
        synchronized (GameScreen2.instance) {
            service.commandAction((javax.microedition.lcdui.Command) Emulator.field(service, "backCommand"), form);
        }
        Emulator.until("the game again", () -> shown() == GameScreen2.instance);
        leave();
    }

    @Test
    public void l_theBanditsTokenEarnsTheBountyAClanTakes() throws Exception {
        kill(60002, 180, 105); // the other wolf: level 2
        Emulator.until("level 2", () -> Player.getInstance().grade == 2);
        kill(60003, 200, 121); // the bandit leaves its token
        Emulator.until("the reward", () -> ("\u60a8\u83b7\u5f97\u4e86" + StubWorld.TOKEN.name + " \u7ecf\u9a8c90 \u91d1\u94b130 ")
                .equals(ChatManager.recentMessages[0]));
        final int money = hero.money;
        talk(StubWorld.CHIEF);
        choose("\u527f\u706d\u5c71\u8d3c"); // defeat the bandit
        Emulator.until("the quest's detail", () -> detail() != null);
        Emulator.press(Emulator.SOFT_LEFT); // accept
        Emulator.until("accepted", () -> option("\u527f\u706d\u5c71\u8d3c(\u672a\u5b8c\u6210)") >= 0 && detail() == null);
        leave();
        talk(StubWorld.CHIEF); // the token is in the bag: done
        choose("\u527f\u706d\u5c71\u8d3c(\u5df2\u5b8c\u6210)");
        Emulator.until("the quest's detail", () -> detail() != null);
        assertTrue(texts(detail()), texts(detail()).contains("\u91d1\u94b1\uff1a" + StubWorld.CLAN_DEPOSIT + "|"));
        Emulator.press(Emulator.SOFT_LEFT); // hand in
        Emulator.until("handed in", () -> menu() == null && detail() == null);
        assertEquals(money + StubWorld.CLAN_DEPOSIT, hero.money);
        assertEquals(-1, StubWorld.find(hero.bag, StubWorld.TOKEN.id));
    }
}
