import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9-12, the character screens of the world's main menu (tabs 0-3, and tab 8 entry 0): the
 * attributes and their points, the bag and the equipment, the skill tree and the shortcut keys,
 * the pet; and another player's equipment from the target menu (entry 0). The splitting tool, the
 * pet food, the herbs and the pet's crafting skill come from the merchant (NpcTest's helpers);
 * the other items are put in the role's bag in the stand-in's state (StubWorld), as a shop would.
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

    /** True once the widget is on that page of the menu (the screens are built a piece at a time). */
    static boolean placed(Object widget, Object menu, int page) {
        return widget != null && menu != null && ((PagedMenu) menu).getItem(page).children.contains(widget);
    }

    /** The text of the topmost dialog (its lines joined) when it is the client's alert (99001), else null. */
    private static String alertText() {
        java.util.Vector v = DialogManager.root.children;
        if (v.isEmpty() || ((Widget) v.lastElement()).targetId != 99001) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        for (String line : texts((PagedMenu) v.lastElement())) {
            b.append(line);
        }
        return b.toString();
    }

    /** Waits for the alert with this text and closes it. */
    private static void alert(String text) throws Exception {
        try {
            Emulator.until("alert " + text, () -> text.equals(alertText()));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + alertText());
        }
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

    /** Waits for the panel built with this defence. */
    private static void attributesShown(String defence) throws Exception {
        Emulator.until("attributes", () -> defence.equals(attributeLabel(7))
                && placed(Emulator.field(AttributePanel.getInstance(), "pointsLabel"),
                        Emulator.field(AttributePanel.getInstance(), "menu"), 1));
    }

    @Test
    public void a_attributePointsAreGivenWithinTheFreePoints() throws Exception {
        Emulator.menu(0, -1);
        attributesShown("\u9632\u5fa1\uff1a10"); // defence 5 + 5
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
        Emulator.until("given", () -> "\u9632\u5fa1\uff1a12".equals(attributeLabel(7)) && f[4].minValue == 5);
        assertEquals("\u653b\u51fb\uff1a26-31", attributeLabel(6));
        assertArrayEquals(new int[] {7, 8, 5, 5, 5}, sheet.attributes);
        assertEquals(0, sheet.freePoints);
        assertEquals(7, f[0].minValue); // what was given cannot be taken back
        assertEquals(8, f[1].minValue);
        Emulator.press('4');
        assertEquals(7, f[0].value);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(Emulator.field(AttributePanel.class, "instance"));
        Emulator.closeMenu();
    }

    @Test
    public void b_autoAllocationGivesTheNewPointsOnALevelUp() throws Exception {
        Emulator.menu(8, 1); // settings: chat and attribute points
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press('6'); // attribute points: automatic
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(GameData.autoAllocate);
        Emulator.closeMenu();
        synchronized (world) { // the server's level-up: level 2, five new points
            hero.level = 2;
            sheet.freePoints += 5;
        }
        int maxHp = StubSceneModule.maxHp(hero);
        world.player(hero.id).send(0x02000980, new StubOut().i32(hero.id).i32(0).i32(200).u8(2).i32(maxHp).i32(50));
        Emulator.until("allocated (0x08000300)", () -> sheet.freePoints == 0);
        Emulator.until("answered", () -> !GameScreen2.timedOut);
        assertArrayEquals(new int[] {8, 9, 6, 6, 6}, sheet.attributes);
        Emulator.menu(0, -1);
        attributesShown("\u9632\u5fa1\uff1a13");
        assertEquals(9, attributeFields()[1].value);
        assertEquals(0, ChoiceField.getPointsLeft());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.closeMenu();
    }

    // ---- bag and equipment (tab 1, modules 4 and 10) ----

    private static StubWorld.Item sword, potion, rag, helmet, gem, food, herbs, tool;

    /** The role's bag, filled once: the merchant's goods bought, the others put in the stand-in's. */
    private static void fillBag() throws Exception {
        if (sword != null) {
            return;
        }
        sword = new StubWorld.Item(1001, 1, 1, "\u94c1\u5251", 1, 101, 0, 1); // iron sword, weapon
        potion = new StubWorld.Item(2001, 2, 3, "\u751f\u547d\u836f\u6c34", 0, 221, 0, 1); // HP potion
        rag = new StubWorld.Item(3001, 4, 1, "\u7834\u5e03", 0, 400, 0, 1); // rag, another kind
        helmet = new StubWorld.Item(1101, 1, 1, "\u76ae\u5e3d", 0, 111, 0, 1); // leather cap
        gem = new StubWorld.Item(2111, 3, 2, StubItemModule.GEM, 0, 211, 0, 1);
        StubWorld.Item[] items = {sword, potion, rag, helmet, gem};
        synchronized (world) {
            for (int i = 0; i < items.length; i++) {
                StubWorld.put(hero.bag, items[i]);
            }
        }
        NpcTest.buy(6, 1); // the splitting hammer (code 325)
        NpcTest.buy(7, 3); // pet food (201)
        NpcTest.buy(2, 5); // herbs (231)
        tool = hero.bag[StubWorld.find(hero.bag, 3007)];
        food = hero.bag[StubWorld.find(hero.bag, 3008)];
        herbs = hero.bag[StubWorld.find(hero.bag, 3003)];
    }

    private static PlayerInventoryUi inventory() {
        return PlayerInventoryUi.getInstance();
    }

    private static ListPanel panel(String name) throws Exception {
        return (ListPanel) Emulator.field(inventory(), name);
    }

    private static ItemSlots slots(String name) throws Exception {
        return (ItemSlots) Emulator.field(inventory(), name);
    }

    /** Opens tab 1 and waits for the bag's window. */
    private static void openBag() throws Exception {
        fillBag();
        Emulator.menu(1, -1);
        Emulator.until("bag window", () -> placed(Emulator.field(inventory(), "equipPanel"), Emulator.field(inventory(), "window"), 1));
    }

    private static void closeBag() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("bag closed", () -> Emulator.field(PlayerInventoryUi.class, "instance") == null);
        Emulator.closeMenu();
    }

    /** Moves the list's cursor to the row. */
    private static void select(ListPanel p, int row) throws Exception {
        for (int i = 0; i < 40 && p.selectedIndex != row; i++) {
            Emulator.press(p.selectedIndex < row ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(row, p.selectedIndex);
    }

    /** Opens the row's action list and picks an action. */
    private static void action(ListPanel p, int row, int index) throws Exception {
        select(p, row);
        Emulator.press(Emulator.FIRE);
        assertTrue(p.scrolling);
        OptionList list = p.scrollBar;
        for (int i = 0; i < 10 && list.selectedIndex != index; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(index, list.selectedIndex);
        Emulator.press(Emulator.FIRE);
    }

    /** The texts of the popup's first page, one a label. */
    private static java.util.List<String> texts(PagedMenu m) {
        java.util.List<String> list = new java.util.ArrayList<String>();
        java.util.Vector v = m.getItem(0).children;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof TextLabel) {
                list.add(Emulator.text(v.elementAt(i)));
            }
        }
        return list;
    }

    private static int slotOf(StubWorld.Item[] box, StubWorld.Item it) {
        for (int i = 0; i < box.length; i++) {
            if (box[i] == it) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void c_bagListDetailUseAndDrop() throws Exception {
        openBag();
        ItemSlots bag = slots("bag");
        assertEquals("\u94c1\u5251", bag.nameAt(slotOf(hero.bag, sword)));
        assertEquals(3, bag.countAt(slotOf(hero.bag, potion)));
        assertEquals("\u91d1\u94b1\uff1a" + hero.money, ((TextLabel[]) Emulator.field(inventory(), "labels"))[0].getText());
        ListPanel p = panel("bagPanel");

        action(p, slotOf(hero.bag, sword), 1); // detail
        Emulator.until("detail", () -> inventory().popup != null && texts(inventory().popup).contains("\u6570\u91cf\uff1a1"));
        java.util.List<String> detail = texts(inventory().popup);
        assertEquals("\u94c1\u5251", detail.get(0));
        assertTrue(detail.toString(), detail.contains("\u4f24\u5bb3\uff1a10-14")); // damage of a type-1 weapon
        assertTrue(detail.toString(), detail.contains("\u51f9\u69fd\uff1a0/2")); // sockets
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("detail closed", () -> inventory().popup == null);

        // Hurt to 30 HP (the scene's record of it), then a potion: +50.
        final Player me = Player.getInstance();
        sheet.hp = 30;
        world.player(hero.id).send(0x02000B80, new StubOut().i32(hero.id).i32(30).i32(me.maxHp).i32(50).i32(50));
        Emulator.until("hurt", () -> me.hp == 30);
        int slot = slotOf(hero.bag, potion);
        action(p, slot, 0); // use
        alert("\u5df2\u589e\u52a0HP50 MP\u5df2\u6ee1"); // HP +50, MP full
        assertEquals(80, me.hp);
        assertEquals(80, sheet.hp);
        assertEquals(2, potion.count);
        assertEquals(2, bag.countAt(slot));
        action(p, slot, 0); // again at once: the potion cools down
        alert("\u51b7\u5374\u65f6\u95f4\uff0c\u4e0d\u80fd\u4f7f\u7528\u836f\u6c34");
        assertEquals(2, potion.count);

        final int ragSlot = slotOf(hero.bag, rag);
        action(p, ragSlot, 1); // another kind: row 1 drops
        Emulator.until("drop asked", () -> inventory().popup != null && inventory().popup.targetId == 3990);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("dropped", () -> "".equals(bag.nameAt(ragSlot)));
        assertNull(hero.bag[ragSlot]);
        closeBag();
    }

    @Test
    public void d_equipUnequipAndTheFullBag() throws Exception {
        openBag();
        ItemSlots bag = slots("bag");
        ItemSlots equipment = slots("equipment");
        ListPanel p = panel("bagPanel");
        final int slot = slotOf(hero.bag, sword);
        action(p, slot, 0); // equip: a weapon goes in slot 4
        Emulator.until("equipped", () -> equipment.idAt(4) == 1001);
        assertSame(sword, hero.equipment[4]);
        assertNull(hero.bag[slot]);
        assertEquals(0, bag.idAt(slot));

        Emulator.press(Emulator.RIGHT); // the equipment page
        ListPanel e = panel("equipPanel");
        action(e, 4, 1); // unequip
        Emulator.until("unequipped", () -> equipment.idAt(4) == 0);
        assertEquals(slot, slotOf(hero.bag, sword));
        assertEquals(1001, bag.idAt(slot));

        Emulator.press(Emulator.LEFT);
        action(p, slot, 0);
        Emulator.until("equipped again", () -> equipment.idAt(4) == 1001);
        java.util.List<Integer> filled = new java.util.ArrayList<Integer>();
        synchronized (world) { // the server's bag fills up meanwhile
            for (int i = 0; i < 36; i++) {
                if (hero.bag[i] == null) {
                    hero.bag[i] = rag;
                    filled.add(i);
                }
            }
        }
        Emulator.press(Emulator.RIGHT);
        action(e, 4, 1);
        alert("\u80cc\u5305\u5df2\u6ee1\uff0c\u6ca1\u6709\u7a7a\u4f4d"); // bag full
        assertEquals(1001, equipment.idAt(4));
        assertSame(sword, hero.equipment[4]);
        synchronized (world) {
            for (int i : filled) {
                hero.bag[i] = null;
            }
        }
        action(e, 4, 1);
        Emulator.until("unequipped", () -> equipment.idAt(4) == 0);
        assertNotNull(hero.bag[slotOf(hero.bag, sword)]);
        Emulator.press(Emulator.LEFT);
        closeBag();
    }

    @Test
    public void e_tidyInlayAndSplit() throws Exception {
        openBag();
        final ItemSlots bag = slots("bag");
        ListPanel p = panel("bagPanel");
        int g = -1;
        for (int i = 0; i < 35 && g < 0; i++) {
            g = hero.bag[i] == null && hero.bag[i + 1] != null ? i : -1;
        }
        assertTrue(g >= 0); // the rag's row, dropped in c
        final int gap = g;
        final int next = bag.idAt(gap + 1);
        action(p, gap, 0); // an empty row: tidy (0x04000A00)
        Emulator.until("tidied", () -> bag.idAt(gap) == next);
        for (int i = 1; i < 36; i++) {
            assertTrue(hero.bag[i - 1] != null || hero.bag[i] == null);
        }

        // A gem into the cap (one socket), then a second one: no empty socket left.
        for (int round = 0; round < 2; round++) {
            action(p, slotOf(hero.bag, gem), 0); // inlay
            Emulator.until("pick the item", () -> inventory().popup != null && inventory().popup.targetId == 3800);
            Emulator.press(Emulator.SOFT_LEFT);
            select(p, slotOf(hero.bag, helmet));
            Emulator.press('5');
            Emulator.until("inlay asked", () -> inventory().popup != null && inventory().popup.targetId == 3900);
            Emulator.press(Emulator.SOFT_LEFT); // 0x04000B00
            alert(round == 0 ? "\u9576\u5d4c\u6210\u529f\uff01" : "\u6b64\u7269\u54c1\u6ca1\u6709\u7a7a\u51f9\u69fd");
        }
        assertEquals(Integer.valueOf(1), world.inlaid.get(helmet));
        assertEquals(1, gem.count);
        assertEquals(1, bag.countAt(slotOf(hero.bag, gem)));

        // The hammer splits a weapon of no higher type, not the cap (type 0).
        final int toolSlot = slotOf(hero.bag, tool);
        action(p, toolSlot, 0); // use
        Emulator.until("pick the equipment", () -> inventory().popup != null && inventory().popup.targetId == 3700);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Widget.isInputLocked());
        select(p, slotOf(hero.bag, helmet));
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u6b64\u7269\u54c1\u4e0d\u80fd\u88ab\u8be5\u9053\u5177\u5206\u89e3");
        final int swordSlot = slotOf(hero.bag, sword);
        select(p, swordSlot);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("split asked", () -> inventory().popup != null && inventory().popup.targetId == 3701);
        Emulator.press(Emulator.SOFT_LEFT); // 0x04000F00
        alert("\u60a8\u5f97\u5230" + StubItemModule.GEM);
        assertFalse(Widget.isInputLocked());
        assertEquals(-1, slotOf(hero.bag, sword));
        assertEquals(-1, slotOf(hero.bag, tool));
        assertEquals(StubItemModule.GEM, bag.nameAt(toolSlot < swordSlot ? toolSlot : swordSlot));
        closeBag();
    }

    @Test
    public void f_anotherPlayersEquipmentFromTheTargetMenu() throws Exception {
        final StubSession rival = Emulator.otherPlayer("rival");
        rival.role.equipment[4] = new StubWorld.Item(1002, 1, 1, "\u9752\u94dc\u5251", 2, 102, 0, 1); // bronze sword
        Emulator.until("rival in the scene", () -> EntityManager.findById(rival.role.id) != null);
        Emulator.press('9'); // self, then # to the next near object
        for (int i = 0; i < 10 && EntityManager.target != EntityManager.findById(rival.role.id); i++) {
            Emulator.press('#');
        }
        assertSame(EntityManager.findById(rival.role.id), EntityManager.target);
        Emulator.press(Emulator.SOFT_LEFT); // the target menu
        Emulator.press(Emulator.FIRE); // entry 0: equipment (0x0A000100)
        Emulator.until("rival's window", () -> placed(Emulator.field(inventory(), "equipPanel"), Emulator.field(inventory(), "window"), 1));
        TextLabel[] labels = (TextLabel[]) Emulator.field(inventory(), "labels");
        assertEquals("\u6635\u79f0\uff1arival", labels[0].getText());
        assertEquals("\u9632\u5fa1\uff1a10", labels[7].getText());
        Emulator.press(Emulator.RIGHT); // its equipment
        ListPanel e = panel("equipPanel");
        select(e, 3);
        Emulator.press(Emulator.SOFT_LEFT); // an empty slot
        alert("\u8be5\u4f4d\u7f6e\u6ca1\u6709\u88c5\u5907");
        select(e, 4);
        Emulator.press(Emulator.SOFT_LEFT); // view (0x04000700 with the rival's id)
        Emulator.until("detail", () -> inventory().popup != null && texts(inventory().popup).contains("\u6570\u91cf\uff1a1"));
        java.util.List<String> detail = texts(inventory().popup);
        assertEquals("\u9752\u94dc\u5251", detail.get(0));
        assertTrue(detail.toString(), detail.contains("\u4f24\u5bb3\uff1a12-16"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("detail closed", () -> inventory().popup == null);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("window closed", () -> Emulator.field(inventory(), "window") == null);
        Emulator.closeMenu(); // the target menu again
    }

    // ---- skills (tab 2) and shortcut keys (tab 8 entry 0), module 7 ----

    private static SkillNode node(int i) throws Exception {
        SkillTreeScreen tree = ShortcutScreen.getInstance().skillBook;
        return (SkillNode) ((java.util.Vector) Emulator.field(tree, "nodes")).elementAt(i);
    }

    @Test
    public void g_skillTreeUpgradeSpendsPoints() throws Exception {
        Emulator.menu(2, -1);
        Emulator.until("skill tree", () -> GameScreen2.instance.gameState == 12);
        final SkillTreeScreen tree = ShortcutScreen.getInstance().skillBook;
        assertEquals(3, tree.points);
        SkillNode root = node(0);
        assertEquals(1, root.level);
        assertTrue(root.unlocked);
        assertFalse(node(2).unlocked); // needs the role at level 3
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.FIRE); // +1 each, while points last
        }
        assertEquals(4, root.level);
        assertEquals(0, tree.points);
        Emulator.press('0'); // one back
        assertEquals(3, root.level);
        assertEquals(1, tree.points);
        Emulator.press(Emulator.SOFT_LEFT); // the actions
        Emulator.press(Emulator.FIRE); // row 0: confirm (0x07000200)
        alert("\u5347\u7ea7\u6280\u80fd\u6210\u529f\uff01"); // upgraded
        assertEquals(3, sheet.skills[0]);
        assertEquals(1, sheet.skillPoints);
        assertEquals(3, Player.skillLevels[0]);
        Emulator.press('0'); // what was confirmed stays
        assertEquals(3, root.level);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("back in the world", () -> GameScreen2.instance.gameState == 3);
        Emulator.closeMenu();
    }

    @Test
    public void h_shortcutKeysAreSavedInTheRecord() throws Exception {
        Emulator.menu(8, 0);
        final ShortcutScreen sc = ShortcutScreen.getInstance();
        Emulator.until("shortcut keys", () -> placed(sc.descriptionPanel, sc.shortcutMenu, 2));
        Emulator.press(Emulator.SOFT_LEFT); // key 1: to the skill page
        assertEquals(1, sc.shortcutMenu.currentIndex);
        select(sc.skillMenu, 15); // the HP potion
        Emulator.press(Emulator.SOFT_LEFT); // set
        assertEquals(0, sc.shortcutMenu.currentIndex);
        Emulator.press(Emulator.DOWN); // key 2
        Emulator.press(Emulator.SOFT_LEFT);
        select(sc.skillMenu, 2); // skill 2: its node is at level 0, not learnt
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, sc.shortcutMenu.currentIndex); // not set
        select(sc.skillMenu, 1); // skill 1 (node 0)
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, sc.shortcutMenu.currentIndex);
        Emulator.press(Emulator.SOFT_RIGHT); // back: saved
        assertArrayEquals(new byte[] {15, 1, -1, -1, -1, -1, -1, -1},
                ResourceLoader.loadBytes(Player.getInstance().id + "SC"));
        Emulator.closeMenu();
    }

    // ---- pet (tab 3, module 3) ----

    private static Object pet(String name) throws Exception {
        return Emulator.field(PetMenu.getInstance(), name);
    }

    /** Opens tab 3 and picks an entry of the pet's list (0 info, 1 skills). */
    private static void petMenu(int entry) throws Exception {
        Emulator.menu(3, -1);
        Emulator.until("pet list", () -> pet("optionList") != null && ((Widget) pet("optionList")).alive);
        if (entry == 1) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void i_petInfoAndFoodFromTheBag() throws Exception {
        synchronized (world) {
            sheet.pet.exp = 80; // as after four feeds
        }
        openBag();
        int slot = slotOf(hero.bag, food);
        action(panel("bagPanel"), slot, 0); // pet food: row 0 feeds the pet (0x03000400)
        // soul 15, loyalty 70, exp 0 (100 reached the next level), spirit 100
        alert("\u60a8\u7684\u5ba0\u7269\u5f53\u524d\u7684\u7075\u9b44\u4e3a15,\u5fe0\u8bda\u5ea6\u4e3a70,"
                + "\u7ecf\u9a8c\u4e3a0,\u7075\u529b\u4e3a100");
        assertEquals(2, food.count);
        assertEquals(2, slots("bag").countAt(slot));
        closeBag();

        petMenu(0);
        final String bite = GameData.professionNames[1] + " \u7b49\u7ea71"; // bite, level 1
        Emulator.until("pet info", () -> pet("infoMenu") != null && texts((PagedMenu) pet("infoMenu")).contains(bite));
        java.util.List<String> info = texts((PagedMenu) pet("infoMenu"));
        assertEquals(GameData.beastNames[0], info.get(0));
        assertEquals("\u7b49\u7ea72", info.get(1)); // the pet's level 2
        assertTrue(info.toString(), info.contains("\u7ecf\u9a8c\u503c\uff1a0/200")); // exp 0 of 200
        assertTrue(info.toString(), info.contains("\u5fe0\u8bda\u5ea6\uff1a70/100")); // loyalty
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("closed", () -> pet("infoMenu") == null);
        Emulator.closeMenu();
    }

    /** The merchant's flame entry offers the crafting skill (0x09400080); the pet learns it (0x03000100). */
    private static void learnFlame() throws Exception {
        NpcTest.talk(StubWorld.MERCHANT);
        NpcTest.choose("\u706b\u7130\u6280\u80fd");
        Emulator.until("learn menu", () -> pet("learnMenu") != null);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void j_petLearnsCraftsAndForgets() throws Exception {
        int money = hero.money;
        synchronized (world) {
            hero.money = 299;
        }
        learnFlame(); // flame: a crafting skill, 300 money
        alert("\u5b66\u4e60\u6761\u4ef6\u4e0d\u8db3\u6216\u5df2\u5b66\u4e60\u3002"); // the money is short
        assertEquals(0, sheet.pet.skillIds[1]);
        assertEquals(299, hero.money);
        NpcTest.leave();
        synchronized (world) {
            hero.money = money;
        }
        learnFlame();
        alert("\u5ba0\u7269\u5b66\u4e60\u6280\u80fd\u6210\u529f\u3002");
        assertEquals(3, sheet.pet.skillIds[1]);
        assertEquals(money - 300, hero.money);
        NpcTest.leave();
        learnFlame();
        alert("\u5b66\u4e60\u6761\u4ef6\u4e0d\u8db3\u6216\u5df2\u5b66\u4e60\u3002"); // known already
        NpcTest.leave();
        assertNull(pet("learnMenu"));

        petMenu(1);
        Emulator.until("pet skills", () -> placed(pet("skillList"), pet("skillMenu"), 0));
        ListPanel skills = (ListPanel) pet("skillList");
        assertEquals(GameData.professionNames[3], ((TextLabel) skills.children.elementAt(1)).getText());
        select(skills, 1);
        Emulator.press(Emulator.SOFT_LEFT); // its actions
        Emulator.press(Emulator.FIRE); // row 0: choose a level
        Emulator.until("levels", () -> placed(pet("levelList"), pet("levelMenu"), 0));
        Emulator.press(Emulator.SOFT_LEFT); // level 1 (0x03000500)
        Emulator.until("craft list", () -> placed(pet("craftList"), pet("craftListMenu"), 0));
        ListPanel list = (ListPanel) pet("craftList");
        assertEquals(GameData.potionInfo[0][0], ((TextLabel) list.children.elementAt(0)).getText());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.FIRE); // row 0: view (0x03000C00)
        Emulator.until("detail", () -> inventory().popup != null && texts(inventory().popup).contains("HP +50  "));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.until("detail closed", () -> inventory().popup == null);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // row 1: choose (0x03000600)
        Emulator.until("craft menu", () -> placed(pet("countInput"), pet("craftMenu"), 0));
        assertEquals(StubPetModule.HERB + "*1", texts((PagedMenu) pet("craftMenu")).get(0)); // its material
        Emulator.press('9'); // more than the herbs
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u7d20\u6750\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5408\u6210"); // not enough material
        Emulator.press('*'); // deletes the digit
        Emulator.press('2');
        Emulator.press(Emulator.SOFT_LEFT); // craft two (0x03000700)
        alert("\u5408\u6210\u6210\u529f"); // crafted
        assertEquals(3, herbs.count);
        assertEquals(80, sheet.pet.spirit);
        StubWorld.Item made = null;
        for (int i = 0; i < 36; i++) {
            if (hero.bag[i] != null && hero.bag[i].price == 221 && hero.bag[i] != potion) {
                made = hero.bag[i];
            }
        }
        assertEquals(2, made.count);
        Emulator.press(Emulator.SOFT_RIGHT); // the craft list
        Emulator.press(Emulator.SOFT_RIGHT); // the levels
        Emulator.until("pet skills again", () -> pet("levelMenu") == null && pet("craftListMenu") == null);

        Emulator.press(Emulator.SOFT_LEFT); // the skill's actions
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // row 1: forget
        Emulator.until("forget", () -> placed(pet("forgetInput"), pet("forgetMenu"), 0));
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u8f93\u5165\u4e0d\u6b63\u786e"); // the word is wrong
        Emulator.press('3'); // d
        Thread.sleep(1100);
        Emulator.type("33555"); // e, l
        assertEquals("del", ((TextInputField) pet("forgetInput")).text);
        Emulator.press(Emulator.SOFT_LEFT); // 0x03000B00
        alert("\u4f60\u7684\u5ba0\u7269\u9057\u5fd8\u4e86\u8be5\u6280\u80fd");
        Emulator.until("forgotten", () -> sheet.pet.skillIds[1] == 0);
        Emulator.closeMenu();
    }

    @Test
    public void k_thePotionKeyOnTheHotbarDrinksFromTheBag() throws Exception {
        assertEquals(15, Player.skillKeys[0]); // key 1, set in h
        final Player me = Player.getInstance();
        sheet.hp = 30;
        world.player(hero.id).send(0x02000B80, new StubOut().i32(hero.id).i32(30).i32(me.maxHp).i32(50).i32(50));
        Emulator.until("hurt", () -> me.hp == 30);
        for (int i = 0; i < 400 && !Player.skillReady[0]; i++) {
            Thread.sleep(100);
        }
        int count = potion.count;
        Emulator.press('1');
        Emulator.until("drunk", () -> me.hp == 80);
        assertEquals(80, sheet.hp);
        assertEquals(count - 1, potion.count);
        assertFalse(Player.skillReady[0]); // cooling down
    }
}
