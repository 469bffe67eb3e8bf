import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 17-19 with a second player ("rival", a stand-in session) beside the game's own ("hero"):
 * mail (opened as the NPC's mail action 11 does), trade (target menu entry 4) and the auction
 * (opened as the NPC's auction action 7 does), each kept by the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommerceTest {
    private static StubWorld world;
    private static StubSession rival;
    private static StubWorld.Role hero;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.enterWorld("2345", "hero");
        world = Emulator.server.getWorld();
        hero = world.check("adgj", "mptw").roles[0];
        rival = Emulator.otherPlayer("rival");
        Emulator.until("rival in the scene", () -> EntityManager.findById(rival.role.id) != null);
    }

    /** The topmost alive overlay under DialogManager.root, or null. */
    private static Widget top() {
        java.util.Vector v = DialogManager.root.children;
        synchronized (v) {
            for (int i = v.size() - 1; i >= 0; i--) {
                Widget w = (Widget) v.elementAt(i);
                if (w.alive) {
                    return w;
                }
            }
        }
        return null;
    }

    /** Waits for the overlay with this target id on top (and for the message that made it). */
    private static void onTop(final int targetId) throws Exception {
        Emulator.until("overlay " + targetId, () -> {
            synchronized (GameScreen2.instance) {
                return top() != null && top().targetId == targetId;
            }
        });
    }

    /** Opens the topmost form's action menu (left soft key) and picks an entry. */
    private static void action(int formId, int entry) throws Exception {
        onTop(formId);
        Emulator.press(Emulator.SOFT_LEFT);
        pick(entry);
    }

    /** Picks an entry of the popup list on top. */
    private static void pick(int entry) throws Exception {
        Emulator.until("popup list", () -> top() instanceof OptionList);
        final OptionList list = (OptionList) top();
        while (list.selectedIndex != entry) { // the list wraps: the shorter way
            Emulator.press(entry > list.items.length / 2 ? Emulator.UP : Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.until("popup list closed", () -> top() != list);
    }

    /** The text of the topmost dialog when it is the client's alert (99001), else null. */
    private static String alertText() {
        return dialogText(99001);
    }

    /** The text of the topmost dialog when it has this target id, else null. */
    private static String dialogText(int targetId) {
        Widget w = top();
        if (w == null || w.targetId != targetId || w.children.isEmpty()
                || ((PagedMenu) w).getItem(0).children.isEmpty()) {
            return null; // none, or one the game thread is still building
        }
        return Emulator.text(((PagedMenu) w).getItem(0).children.elementAt(0));
    }

    /** Waits for the alert with this text and closes it. */
    private static void alert(final String text) throws Exception {
        Emulator.until("alert " + text, () -> text.equals(alertText()));
        Emulator.press(Emulator.FIRE);
        Emulator.until("alert closed", () -> !text.equals(alertText()));
    }

    /** Runs a piece of the game's own code on the game thread, as a key or an NPC action does. */
    private static void onGameThread(Runnable r) {
        synchronized (GameScreen2.instance) {
            r.run();
        }
    }

    /** The bag slot holding the item of this id, else -1. */
    private static int slotOf(StubWorld.Item[] bag, int id) {
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null && bag[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static Object mail(String name) throws Exception {
        return Emulator.field(MailManager.getInstance(), name);
    }

    /** Fills the open LCDUI form's text fields and presses its OK command, as MicroEmulator does. */
    private static void composeForm(final String... texts) throws Exception {
        final MailManager m = MailManager.getInstance();
        Emulator.until("compose form", () -> m.composeForm != null);
        onGameThread(() -> {
            if (m.composeMode == 0) {
                m.subjectField.setString(texts[0]);
                m.bodyField.setString(texts[1]);
            } else {
                m.recipientField.setString(texts[0]);
            }
            m.commandAction(new Command("OK", Command.OK, 1), m.composeForm);
        });
    }

    /** Opens the mailbox as the NPC's mail action does: the main menu (2004) and the init reply. */
    private static void openMailbox() throws Exception {
        onGameThread(() -> MailManager.getInstance().openMailbox());
        onTop(2004);
        Emulator.until("bag and money as the stand-in has them", () -> {
            ItemSlots bag = PlayerInventoryUi.getInstance().getBag();
            for (int i = 0; i < hero.bag.length; i++) {
                if (bag.idAt(i) != (hero.bag[i] == null ? 0 : hero.bag[i].id)
                        || bag.countAt(i) != (hero.bag[i] == null ? 0 : hero.bag[i].count)) {
                    return false;
                }
            }
            return Player.money == hero.money && MailManager.postageBase == StubMailModule.POSTAGE_WITH_ITEM;
        });
    }

    /** Leaves the mail screens with the right soft key until none is open. */
    private static void closeMail() throws Exception {
        while (top() != null) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
    }

    @Test
    public void a_mailFromAnotherPlayerListedReadMoneyAndItemTakenDeleted() throws Exception {
        StubWorld.Item gem = new StubWorld.Item(501, 3, 2, "\u5b9d\u77f3", 1, 0, 1, 0); // gem
        StubWorld.put(rival.role.bag, gem);
        StubOut body = new StubOut().utf("hero").utf("\u4f60\u597d").utf("\u9001\u4f60\u5b9d\u77f3") // hello, a gem
                .i32(200).u8(slotOf(rival.role.bag, 501)).u8(2).i16(501);
        Emulator.act(rival, 0x0B000100, body);
        Emulator.until("unread mail notice", () -> "\u60a8\u6709\u672a\u8bfb\u90ae\u4ef6\uff01".equals(ChatManager.recentMessages[0]));
        assertEquals(1000 - 200 - StubMailModule.POSTAGE_WITH_ITEM, rival.role.money);
        assertEquals(-1, slotOf(rival.role.bag, 501));

        openMailbox();
        pick(0); // 查看邮件: the list
        onTop(2001);
        assertArrayEquals(new String[] {"\u4f60\u597d"}, (String[]) mail("mailTitles"));
        assertTrue(((boolean[]) mail("attachmentFlags"))[0]);

        action(2001, 0); // 查看: read
        onTop(2002);
        assertEquals("rival", mail("senderName"));
        assertEquals("\u9001\u4f60\u5b9d\u77f3", MailManager.getInstance().body);
        assertEquals(200, mail("postage"));
        assertEquals("\u5b9d\u77f3", mail("attachmentName"));
        assertEquals(2, mail("attachmentCount"));

        action(2002, 1); // 接受金钱
        alert("\u6536\u53d6\u6c47\u6b3e\u6210\u529f!");
        assertEquals(1200, hero.money);
        action(2002, 1); // nothing more to take: the client's own check
        alert("\u5f53\u524d\u90ae\u4ef6\u6ca1\u6709\u6c47\u6b3e");
        action(2002, 0); // 接受物品
        alert("\u6536\u53d6\u9644\u4ef6\u6210\u529f!");
        int slot = slotOf(hero.bag, 501);
        assertEquals(2, hero.bag[slot].count);
        assertNull(world.mailbox(hero).get(0).item);

        Emulator.press(Emulator.SOFT_RIGHT); // back to the list
        action(2001, 1); // 删除
        onTop(2104);
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u5220\u9664\u90ae\u4ef6\u6210\u529f\uff01");
        assertEquals(0, ((String[]) mail("mailTitles")).length);
        assertTrue(world.mailbox(hero).isEmpty());
        closeMail();
    }

    @Test
    public void b_mailWrittenWithItemAndMoneySentAfterTheClientsChecks() throws Exception {
        StubWorld.put(hero.bag, new StubWorld.Item(201, 2, 5, "\u836f\u6c34", 0, 201, 1, 0)); // potion x5
        final int potion = slotOf(hero.bag, 201);
        int money = hero.money;
        openMailbox();
        pick(1); // 撰写邮件
        action(2003, 6); // 发送邮件: no title yet
        alert("\u8bf7\u8f93\u5165\u4fe1\u4ef6\u7684\u6807\u9898");
        action(2003, 1); // 撰写邮件: the LCDUI form
        composeForm("\u836f\u6c34", "\u7ed9\u4f60"); // potions, for you
        action(2003, 6); // no recipient
        alert("\u8bf7\u8f93\u6536\u4ef6\u4eba\u7684\u59d3\u540d");
        action(2003, 0); // 选收件人: entry 0 opens the name form
        onTop(2103);
        Emulator.press(Emulator.SOFT_LEFT);
        composeForm("hero");
        action(2003, 6); // to oneself: refused by the client
        alert("\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u4fe1\u3002");
        action(2003, 0);
        onTop(2103);
        Emulator.press(Emulator.SOFT_LEFT);
        composeForm("nobody");
        action(2003, 6); // no such player: the stand-in's answer 4
        alert("\u6536\u4ef6\u4eba\u4e0d\u5b58\u5728\uff01");
        assertEquals(money, hero.money);

        StubWorld.listOf(world.friends, hero.id).add(Integer.valueOf(rival.role.id));
        openMailbox(); // the friends come with it
        pick(1);
        action(2003, 1);
        composeForm("\u836f\u6c34", "\u7ed9\u4f60");
        action(2003, 0);
        onTop(2103);
        Emulator.press(Emulator.DOWN); // entry 1: the friend
        Emulator.press(Emulator.SOFT_LEFT);
        onTop(2003);
        assertEquals("rival", mail("recipientName"));
        action(2003, 2); // 添加附件: the bag
        onTop(2101);
        final ListPanel bag = (ListPanel) mail("bagList");
        while (bag.selectedIndex != potion) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT); // a stack: the amount form
        onTop(2105);
        // A box 92 px high in the screen's middle, its prompt inside, as the trade's.
        int[] prompt = CombatTest.paint().visible.get("\u8bf7\u8f93\u5165\u6570\u91cf");
        assertTrue(prompt[1] > (GameScreen2.screenHeight - 92) / 2 && prompt[1] < (GameScreen2.screenHeight + 92) / 2);
        Emulator.press('3');
        Emulator.press(Emulator.SOFT_LEFT);
        onTop(2003);
        assertEquals(3, mail("attachmentCount"));
        action(2003, 4); // 添加汇款
        onTop(2102);
        Emulator.type("50");
        Emulator.press(Emulator.SOFT_LEFT);
        onTop(2003);
        assertEquals(50, mail("postage"));
        action(2003, 6);
        alert("\u53d1\u9001\u6210\u529f");
        assertEquals(money - 50 - StubMailModule.POSTAGE_WITH_ITEM, hero.money);
        assertEquals(2, hero.bag[potion].count);
        List<StubWorld.Mail> box = world.mailbox(rival.role);
        StubWorld.Mail m = box.get(box.size() - 1);
        assertEquals("hero", m.from);
        assertEquals("\u836f\u6c34", m.title);
        assertEquals(50, m.money);
        assertEquals(201, m.item.id);
        assertEquals(3, m.item.count);
        closeMail();
    }

    @Test
    public void c_mailboxDeletedWhole() throws Exception {
        for (int i = 0; i < 2; i++) {
            Emulator.act(rival, 0x0B000100, new StubOut().utf("hero").utf("m" + i).utf("").i32(0).u8(-1).u8(0).i16(-1));
        }
        openMailbox();
        pick(0);
        onTop(2001);
        assertEquals(2, ((String[]) mail("mailTitles")).length);
        action(2001, 2); // 删除所有邮件
        onTop(2104);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until("empty list", () -> ((String[]) mail("mailTitles")).length == 0);
        assertTrue(world.mailbox(hero).isEmpty());
        closeMail();
    }

    private static GameObj rivalUnit() {
        return EntityManager.findById(rival.role.id);
    }

    /** The line the chat history shows last. */
    private static void history(final String text) throws Exception {
        Emulator.until("history " + text, () -> text.equals(ChatManager.recentMessages[0]));
    }

    /** Target the rival (9: self, then # to the next near object) and choose target menu entry 4. */
    private static void askRival() throws Exception {
        Emulator.press('9');
        for (int i = 0; i < 10 && EntityManager.target != rivalUnit(); i++) {
            Emulator.press('#');
        }
        assertSame(rivalUnit(), EntityManager.target);
        Emulator.press(Emulator.SOFT_LEFT); // the target menu
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // entry 4: trade (0x0D000100)
        onTop(13006); // "请求和rival交易"
        Emulator.until("trade asked", () -> world.trades.get(rival.role.id) != null);
    }

    /** The rival sends a trade request body (i32 id, u8 kind), or one with no body. */
    private static void rivalTrade(int cmd, StubOut body) throws Exception {
        Emulator.act(rival, cmd, body);
    }

    @Test
    public void d_tradeAskedAcceptedOffersLockedConfirmedByBoth() throws Exception {
        openMailbox(); // the bag as the stand-in has it (the mailbox's first record carries it)
        closeMail();
        final int potion = slotOf(hero.bag, 201);
        int heroMoney = hero.money;
        int rivalMoney = rival.role.money;
        StubWorld.put(rival.role.bag, new StubWorld.Item(101, 4, 1, "\u94c1\u5251", 2, 101, 1, 0)); // iron sword
        int sword = slotOf(rival.role.bag, 101);

        askRival();
        rivalTrade(0x0D000100, new StubOut().i32(hero.id).u8(2)); // accepted
        onTop(13001);
        final ScrollableDetailView page = ((PagedMenu) top()).getItem(0);
        final Object amount = Emulator.field(TradeController.getInstance(), "amountField");
        // Down the list of the six places; at its end a DOWN still held at the next frame moves
        // the focus on to the money field.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.keyDown(Emulator.DOWN);
        Emulator.until("money field focused", () -> page.focusedItem == amount);
        Emulator.keyUp(Emulator.DOWN);
        Emulator.type("40");
        action(13001, 1); // 添加物品: the bag
        onTop(13003);
        final ListPanel bag = (ListPanel) Emulator.field(TradeController.getInstance(), "selectedItem");
        while (bag.selectedIndex != potion) {
            Emulator.press(Emulator.DOWN);
        }
        action(13003, 0); // 放置: a stack asks the amount
        onTop(13005);
        Emulator.press('2');
        Emulator.press(Emulator.SOFT_LEFT);
        onTop(13003);
        Emulator.press(Emulator.SOFT_RIGHT); // back to the trade
        onTop(13001);
        action(13001, 4); // 锁定 (0x0D000200)
        Emulator.until("hero locked", () -> world.trades.get(hero.id) != null && world.trades.get(hero.id).locked[0]);
        action(13001, 5); // 交易: the other side has not locked yet
        alert("\u5bf9\u65b9\u8fd8\u672a\u9501\u5b9a");

        StubOut offer = new StubOut().i32(25).u8(sword).u8(1);
        for (int i = 1; i < 6; i++) {
            offer.u8(StubTradeModule.EMPTY).u8(0);
        }
        rivalTrade(0x0D000200, offer);
        alert("\u5bf9\u65b9\u9501\u5b9a\u4e86\u7269\u54c1\u548c\u91d1\u94b1");
        assertEquals("\u94c1\u5251", ((String[]) Emulator.field(TradeController.getInstance(), "opponentLabels"))[0]);
        action(13001, 5); // 交易 (0x0D000300)
        alert("\u7b49\u5f85\u5bf9\u65b9\u4ea4\u6613\u3002");
        rivalTrade(0x0D000300, new StubOut());
        history("\u4ea4\u6613\u6210\u529f");
        assertNull(top());
        assertTrue(world.trades.isEmpty());
        assertEquals(heroMoney - 40 + 25, hero.money);
        assertEquals(rivalMoney + 40 - 25, rival.role.money);
        assertEquals(-1, slotOf(hero.bag, 201)); // both potions went
        assertEquals(2, rival.role.bag[slotOf(rival.role.bag, 201)].count);
        assertEquals(1, hero.bag[slotOf(hero.bag, 101)].count);
        assertEquals(-1, slotOf(rival.role.bag, 101));
    }

    @Test
    public void e_tradeRefusedAndCancelledOnEitherSide() throws Exception {
        final String asks = "rival\u60f3\u548c\u4f60\u4ea4\u6613"; // rival wants to trade with you
        rivalTrade(0x0D000100, new StubOut().i32(hero.id).u8(1));
        Emulator.until("asked", () -> asks.equals(dialogText(13002)));
        Emulator.press(Emulator.SOFT_RIGHT); // 拒绝 (0x0D000400)
        Emulator.until("refused", () -> world.trades.isEmpty() && top() == null);

        askRival();
        rivalTrade(0x0D000400, new StubOut()); // the rival refuses
        history("\u5bf9\u65b9\u62d2\u7edd\u4ea4\u6613");
        assertTrue(world.trades.isEmpty());
        assertNull(top());

        rivalTrade(0x0D000100, new StubOut().i32(hero.id).u8(1));
        onTop(13002);
        Emulator.press(Emulator.SOFT_LEFT); // 接受 (0x0D000100, 2)
        onTop(13001);
        Emulator.until("trade begun", () -> world.trades.get(hero.id) != null && world.trades.get(hero.id).started);
        rivalTrade(0x0D000400, new StubOut()); // the rival leaves the trade
        history("\u4ea4\u6613\u5931\u8d25\uff0c\u5bf9\u65b9\u62d2\u7edd\u4ea4\u6613\u3002");
        assertNull(top());
        assertTrue(world.trades.isEmpty());

        askRival();
        rivalTrade(0x0D000100, new StubOut().i32(hero.id).u8(2));
        onTop(13001);
        Emulator.press(Emulator.SOFT_RIGHT); // the hero leaves the trade (0x0D000400)
        Emulator.until("trade left", () -> world.trades.isEmpty() && top() == null);
    }

    /** Opens the auction as the NPC's auction action does; the menu opens once the fees are known. */
    private static void openAuction() throws Exception {
        openMailbox(); // the bag as the stand-in has it
        closeMail();
        onGameThread(() -> AuctionController.getInstance().enter());
        onTop(14002);
    }

    private static ScrollableDetailView page(int index) {
        return ((PagedMenu) top()).getItem(index);
    }

    /** Line i of page 0 of the topmost form, or null while the game thread is still building it. */
    private static Widget line(int i) {
        try {
            return (Widget) page(0).children.elementAt(i);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Waits until line i of the topmost form is a label with this text. */
    private static void lineShows(final int i, final String text) throws Exception {
        Emulator.until("line " + text, () -> line(i) instanceof TextLabel && text.equals(((TextLabel) line(i)).getText()));
    }

    @Test
    public void f_auctionSellWithPriceAndDurationAfterTheFee() throws Exception {
        final int sword = slotOf(hero.bag, 101);
        int money = hero.money;
        openAuction();
        pick(1); // 我要卖
        onTop(14004);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN); // from the start price to the duration
        assertTrue(page(0).focusedItem instanceof ChoiceField);
        Emulator.press('6'); // 5 hours: the deposit shown follows
        final String deposit = "\u4fdd\u8bc1\u91d1\uff1a" + (StubAuctionModule.FEE_B * 5 + StubAuctionModule.FEE_C);
        lineShows(6, deposit);
        Emulator.press(Emulator.RIGHT); // page 1: the bag
        final ListPanel bag = (ListPanel) page(1).focusedItem;
        while (bag.selectedIndex != sword) {
            Emulator.press(Emulator.DOWN);
        }
        action(14004, 0); // 放置物品: the sell page again, the duration kept
        onTop(14004);
        assertEquals("\u94c1\u5251", AuctionController.getInstance().itemName);
        Emulator.until("the duration kept", () -> line(5) instanceof ChoiceField && ((ChoiceField) line(5)).selectedIndex == 1);
        Emulator.type("40000"); // prices past a short's range
        Emulator.press(Emulator.DOWN);
        Emulator.type("50000");
        action(14004, 0); // 发布拍卖: the fee first
        final int fee = StubAuctionModule.FEE_B * 5 + StubAuctionModule.FEE_C;
        Emulator.until("fee shown", () -> ("\u786e\u5b9a\u62cd\u5356\u8fd9\u4e2a\u7269\u54c1\u5417\uff1f\u9700\u8981\u4fdd\u8bc1\u91d1" + fee)
                .equals(dialogText(14013)));
        Emulator.press(Emulator.SOFT_LEFT);
        alert("\u62cd\u5356\u6210\u529f!");
        assertEquals(money - fee, hero.money);
        assertEquals(-1, slotOf(hero.bag, 101));
        StubWorld.Lot lot = world.lots.get(world.lots.size() - 1);
        assertSame(hero, lot.seller);
        assertEquals(40000, lot.price);
        assertEquals(50000, lot.buyout);
        long hours = (lot.end - System.currentTimeMillis() + 60000) / 3600000L;
        assertEquals(5, hours);
    }

    /** The auction list's names as the client shows them. */
    private static String[] rows() {
        return AuctionController.getInstance().itemNames;
    }

    /** Waits for a list whose first rows have these names (the rest empty). */
    private static void listShows(final String... names) throws Exception {
        Emulator.until("list " + java.util.Arrays.toString(names), () -> {
            if (top() == null || top().targetId != 14007) {
                return false;
            }
            for (int i = 0; i < 7; i++) {
                if (!(i < names.length ? names[i] : "").equals(rows()[i])) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Bids on a row of the list: the bid panel, the amount, OK. */
    private static void bid(int row, String amount) throws Exception {
        final ListPanel list = (ListPanel) Emulator.field(AuctionController.getInstance(), "itemList");
        while (list.selectedIndex != row) {
            Emulator.press(list.selectedIndex < row ? Emulator.DOWN : Emulator.UP);
        }
        action(14007, 1); // 出价
        onTop(14012);
        Emulator.type(amount);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void g_auctionListByCategoryAndPageViewedBidAndBoughtOut() throws Exception {
        final String potion = "\u836f\u6c34";
        final String sword = "\u94c1\u5251";
        StubWorld.put(rival.role.bag, new StubWorld.Item(201, 2, 8, potion, 0, 201, 1, 0));
        for (int i = 0; i < 8; i++) {
            Emulator.act(rival, 0x0E000100, new StubOut().u8(slotOf(rival.role.bag, 201)).u8(1).i32(10).i32(i == 0 ? 40000 : 100).u8(2));
        }
        assertEquals(9, world.lots.size());
        hero.money += 40000; // enough for a bid past a short's range
        openAuction();
        pick(0); // 我要买: the categories
        onTop(14003);
        Emulator.press(Emulator.SOFT_LEFT); // 所有物品
        listShows(sword, potion, potion, potion, potion, potion, potion);
        action(14007, 3); // 下一页
        listShows(potion, potion);
        action(14007, 2); // 上一页
        listShows(sword, potion, potion, potion, potion, potion, potion);
        Emulator.press(Emulator.SOFT_RIGHT); // back to the categories
        onTop(14003);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT); // 武器类: its kinds
        pick(0);
        listShows(sword);
        Emulator.press(Emulator.SOFT_RIGHT);
        onTop(14003);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT); // 消耗品
        listShows(potion, potion, potion, potion, potion, potion, potion);

        action(14007, 0); // 查看信息
        onTop(14010);
        lineShows(0, "\u7269\u54c1\u540d\u5b57\uff1a" + potion);
        lineShows(3, "\u4e00\u53e3\u4ef7  \uff1a40000");
        Emulator.press(Emulator.SOFT_RIGHT); // back to the list
        onTop(14007);

        StubWorld.Lot first = world.lot(AuctionController.getInstance().itemPrices[0]);
        int money = hero.money;
        bid(0, "50");
        alert("\u51fa\u4ef7\u88ab\u63a5\u53d7\uff01");
        assertSame(hero, first.bidder);
        assertEquals(50, first.price);
        assertEquals(money - 50, hero.money);
        assertEquals(hero.money, Player.money);
        bid(0, "60");
        alert("\u4f60\u662f\u5f53\u524d\u6700\u9ad8\u51fa\u4ef7\u8005!");
        StubSession buyer = Emulator.otherPlayer("buyer");
        Emulator.act(buyer, 0x0E000300, new StubOut().i32(0).i32((int) first.id).i32(70)); // outbid
        assertSame(buyer.role, first.bidder);
        assertEquals(money, hero.money);
        bid(0, "33000");
        alert("\u51fa\u4ef7\u88ab\u63a5\u53d7\uff01");
        assertSame(hero, first.bidder);
        assertEquals(33000, first.price);
        money -= 33000;

        StubWorld.Lot second = world.lot(AuctionController.getInstance().itemPrices[1]);
        bid(1, "100"); // the buyout
        alert("\u4e00\u53e3\u4ef7\u88ab\u63a5\u53d7\uff01");
        assertEquals(money - 100, hero.money);
        assertFalse(world.lots.contains(second));
        List<StubWorld.Mail> box = world.mailbox(hero);
        assertEquals(potion, box.get(box.size() - 1).item.name);
        box = world.mailbox(rival.role);
        assertEquals(100, box.get(box.size() - 1).money);
        action(14007, 0); // the lot bought is gone
        onTop(14010);
        action(14010, 0); // 查看物品信息
        alert("\u62cd\u5356\u7269\u54c1\u5df2\u4e0d\u5b58\u5728!");
        Emulator.press(Emulator.SOFT_RIGHT);
        onTop(14007);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT); // back to the auction's menu
        pick(2); // 我拍卖的物品
        listShows(sword);
        action(14007, 1); // 出价 on one's own lot: the client's check
        alert("\u81ea\u5df1\u7684\u7269\u54c1\u4e0d\u80fd\u51fa\u4ef7");
        closeMail();
    }
}
