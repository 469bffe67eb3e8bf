/*
 * Runs the NPC service menus: the NPC option list, shop, equipment repair, warehouse, pet
 * adoption, refining, item exchange, notices, bulletins and siege rankings. One shared instance
 * holds the current PagedMenu, its child views and the data from the last reply; openMenu records
 * menuType, destroys the old menu and builds the matching one. handleEvent routes UI events by
 * menuType, and user actions send request ids through GameScreen2.engine, whose payloads
 * buildPacket writes from this shared state. Replies come back through the static handlePacket,
 * which reads them with ByteArray, updates the state and usually opens or refreshes a menu.
 */
import java.util.Vector;

/**
 * Reached only through getInstance because the constructor is private; many fields are static, so
 * they keep their values across resetInstance.
 */
public final class GameMenuController
{
    /**
     * Written as the whole payload of several requests in buildPacket; this class only reads it.
     */
    public static int sceneId = 1;
    /**
     * Created lazily by getInstance and dropped by resetInstance, after which the next getInstance
     * starts with every instance field at its initial value while the static fields keep theirs.
     */
    private static GameMenuController instance;

    /**
     * The single menu on screen for the current menuType; openMenu destroys it through closeMenu
     * before every rebuild.
     */
    private PagedMenu currentMenu;
    /**
     * Also hosts the sub-menu that handleMenuAction opens for options 1 and 21 and that the
     * 163577984 reply fills.
     */
    private OptionList listView;             // npcOptions 的下拉包装
    private TextLabel petDescription;
    /**
     * Yes/no dialog shared by the discard and refine confirmations; each handler destroys it and
     * clears the reference whether the answer is type 2 or type 3.
     */
    private PagedMenu confirmDialog;
    /**
     * Kept apart from currentMenu, so closeMenu leaves it alone; closeRankMenu is the one place in
     * this class that destroys it.
     */
    public PagedMenu rankMenu = null;

    /**
     * Option texts for the NPC list, parallel to taskCounts and taskFlags; all three are replaced
     * together by the option packet and indexed by listView.selectedIndex.
     */
    private String[] npcOptions;
    /**
     * Holds the nonzero option ids of the NPC sub-menu, in the same order as the texts shown
     * there; buildPacket sends the one at the sub-menu's selected index.
     */
    private short[] priceTable;
    /**
     * Action id for each NPC option; task options store the received id plus 50, so any value of
     * 50 or more marks a task.
     */
    private int[] taskCounts;
    /**
     * For task options the low four bits hold the state (0, 1 or 2) and the high four bits the
     * done marker; plain options hold -1.
     */
    private byte[] taskFlags;
    /**
     * Body of the notice menu, taken from the 163578240 reply.
     */
    private String noticeMessage;
    /**
     * Title of the notice menu, captured from the sub-menu's selected text when the 163578112
     * request is written.
     */
    private String itemDescription;

    private ListPanel warehouseList;         // warehouse 的视图
    private ListPanel inventoryList;         // PlayerInventoryUi.bag 的视图
    private OptionList inventoryMenu;        // 背包物品的精炼操作
    private ListPanel repairList;            // repairFactory 的视图
    private ListPanel petList;
    private ListPanel exchangeList;
    public ListPanel noticeList = null;
    public ItemSlots warehouse;             // 仓库或商店货物
    private ItemSlots repairFactory;         // 装备栏

    private TextInputField exchangeAmount;
    private TextLabel[] infoLabels;         // 金钱、价格等信息文本
    public String[] noticeLines = null;
    private String[] exchangeItems;
    /**
     * Repair cost per equipment slot, eight entries parallel to repairFactory; a slot's entry
     * drops to 0 once that slot is repaired.
     */
    private int[] repairCosts;

    /**
     * Money held in the warehouse; the money-withdraw form is capped at it and refreshLabels(0)
     * greys out row 4 while it is 0.
     */
    private int warehouseMoney;

    /**
     * Picks both the builder and the event handler: 0 NPC, 1 shop, 2 repair, 3 warehouse, 4 pet, 5
     * refine, 6 exchange list, 7 exchange condition, 8 notice, 22 to 25 bulletin, 27 and 28
     * ranking.
     */
    private byte menuType;
    /**
     * 1 picks the stone list and 2 the material list; for 2, buildPacket adds the stone list's
     * length to the sent row.
     */
    private byte exchangeType;
    /**
     * Quantity limit from the exchange reply; 10000 and 10001 replace the amount field with a
     * message, and handleExchangeConfirm sends nothing for either.
     */
    private short exchangeCoins;
    private String exchangeNote;
    /**
     * Bag row that has a refine quote, or -1 while none does; refreshLabels(4) compares it with
     * the selected row.
     */
    private byte refineItemId = -1;

    /**
     * Sum of repairCosts, kept in step as single slots are repaired and set to 0 after a full
     * repair.
     */
    private int totalRepairCost;
    /**
     * Item id the refine quote asks for; the refine-confirm check looks for it in the bag, and it
     * is set to -1 after each refine result.
     */
    private short refineMaterial;
    private int refineCost;
    /**
     * Equipment slot sent in a repair request, 0 to 7, or 8 for repairing every slot.
     */
    private byte repairSlot;
    /**
     * 0 prices goods in money, 1 in reputation with 1000000000 added to each stored price, 2 in
     * honor.
     */
    public byte priceMode;
    /**
     * Static so buildPacket can send it; it holds the chosen shop slot's id, not a price.
     */
    public static int buyCost;
    /**
     * Static row copied from the list when a buy, sell or withdraw starts, so the reply handler
     * still knows which slot the request was about.
     */
    public static byte selectedIndex;
    /**
     * Held as a byte, so every form value is cast on the way in; the shop caps its input at 20 and
     * exchange input is capped separately.
     */
    private byte quantity = 1;
    /**
     * Amount from either money form; the deposit and withdraw replies apply it to both balances
     * only on success.
     */
    private int depositAmount = 1;

    /**
     * Set to 1 or 2 by NPC options 27 and 28 and written as the single byte of the 163643392
     * request.
     */
    private static byte pendingAction = 0;
    /**
     * One-based position of the chosen exchange row, set before the exchange requests are written.
     */
    private static byte exchangeProgress;

    /**
     * Number of bulletin lines to show; the bulletin reply may lower it when a line is null.
     */
    public static int noticeCount = 1;
    public static int reputation = 0;
    /**
     * Filled with the option id when an option with id 31, 32 or 33 arrives; this class only
     * writes it and rankEntries.
     */
    public static byte rankType = 0;
    public static String[] rankEntries = null;
    public static int honor = 0;
    /**
     * First byte of the shop packet; 1 makes the shop price its goods in honor.
     */
    private static byte hardModeFlag = 0;

    /**
     * Allocates the four info labels shared by the shop, refine, storage and repair menus; each
     * build overwrites the slots it uses.
     */
    private GameMenuController()
    {
        infoLabels = new TextLabel[4];
        rankMenu = null;
    }

    /**
     * The static packet handlers reach every piece of instance state through this method, so they
     * build the instance if no menu has made it yet.
     */
    public static GameMenuController getInstance()
    {
        if (instance == null) {
            instance = new GameMenuController();
        }

        return instance;
    }

    /**
     * Order matters: menuType must be set before buildMenu reads it, and closeMenu must destroy
     * the old menu and clear its views first so only one menu lives. For types 27 and 28 buildMenu
     * builds nothing, leaving only the separate rankMenu.
     */
    private void openMenu(byte type)
    {
        menuType = type;
        if (getInstance().listView != null) {
            getInstance();
        }
        closeMenu();
        buildMenu();
    }

    /**
     * Types with no case here, such as 27 and 28, leave currentMenu null after openMenu.
     */
    private void buildMenu()
    {
        switch (menuType) {
            case 0: {
                buildNpcMenu();
                break;
            }
            case 1: {
                buildShopMenu();
                break;
            }
            case 2: {
                buildRepairMenu();
                break;
            }
            case 3: {
                buildStorageMenu();
                break;
            }
            case 4: {
                buildPetMenu();
                break;
            }
            case 5: {
                buildRefineMenu();
                break;
            }
            case 6: {
                buildExchangeList();
                break;
            }
            case 7: {
                buildExchangeCondition();
                break;
            }
            case 8: {
                buildNotice();
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                buildBulletin();
                break;
            }
        }
    }

    /**
     * Routing follows menuType, not the event id, so events from a dialog or form opened over a
     * menu reach that menu's handler; that is why the handlers also test dialog ids such as 6990
     * and 6997.
     */
    public final void handleEvent(Event event)
    {
        switch (menuType) {
            case 0: {
                handleNpcEvent(event);
                break;
            }
            case 1: {
                handleShopEvent(event);
                break;
            }
            case 2: {
                handleRepairListEvent(event);
                break;
            }
            case 3: {
                handleStorageEvent(event);
                break;
            }
            case 4: {
                handlePetEvent(event);
                break;
            }
            case 5: {
                handleRefineEvent(event);
                break;
            }
            case 6: {
                handleTransferEvent(event);
                break;
            }
            case 7: {
                handleExchangeConfirm(event);
                break;
            }
            case 8: {
                handleNoticeEvent(event);
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                handleExchangeEvent(event);
                break;
            }
            case 27:
            case 28: {
                handleRankEvent(event);
                break;
            }
        }
    }

    /**
     * Does nothing when no menu is open. Only listView, petList, petDescription and priceTable are
     * cleared with the menu; the other views keep their references until the next build replaces
     * them.
     */
    public final void closeMenu()
    {
        if (currentMenu != null) {
            currentMenu.destroy();
            currentMenu = null;
            listView = null;
            petList = null;
            petDescription = null;
            priceTable = null;
        }
    }

    /**
     * The next getInstance then builds a fresh instance, so every instance field, including the
     * warehouse and the option arrays, must be refilled by replies.
     */
    public static void resetInstance()
    {
        instance = null;
    }

    /**
     * Needs npcOptions filled by the option packet first; the menu takes id 6000 and the list
     * 6001, the id handleNpcEvent listens for.
     */
    private void buildNpcMenu()
    {
        (currentMenu = new PagedMenu("NPC菜单")).setLabels((byte)0, "选择", "返回");
        // Id 6000 is the menu's own event id; the builders below reuse it and give each tab or
        // list its own id from 6001 to 6003.
        currentMenu.targetId = 6000;
        listView = new OptionList(currentMenu, npcOptions);
        listView.widenTo((short)(DialogManager.screenWidth - 16));
        listView.targetId = 6001;
        currentMenu.insertChild(0, listView);
    }

    private void buildShopMenu()
    {
        final String[] tabNames = new String[2];
        tabNames[0] = "商店";
        tabNames[1] = "包裹：";
        currentMenu = new PagedMenu(tabNames, DialogManager.screenWidth, DialogManager.screenHeight);
        currentMenu.setLabels((byte)0, "操作", "返回");
        currentMenu.setLabels((byte)1, "操作", "返回");
        currentMenu.targetId = 6000;
        // Tab 1 takes id 6001, so a back event from either tab (6000 or 6001) returns to the NPC
        // menu.
        currentMenu.getItem((byte)1).targetId = 6001;

        // 价格不小于 1000000000 时按声望计价
        if (isHardMode()) {
            // Hard mode comes before the price test, so it prices in honor even when slot 0
            // carries the reputation offset.
            priceMode = 2;
        } else if (warehouse.extraAt(0) >= 1000000000) {
            // Only slot 0 decides the mode for the whole shop: with extraAt(0) equal to 1000000250
            // every slot is priced in reputation and slot 0 shows 250.
            priceMode = 1;
        } else {
            priceMode = 0;
        }

        // Label 0 shows money and label 1 reputation; the buy and sell replies rewrite exactly
        // these two slots.
        infoLabels[0] = new TextLabel(
                currentMenu,
                (short) (DialogManager.screenWidth - 16),
                "玩家金钱：" + Player.money
        );

        infoLabels[1] = new TextLabel(
                currentMenu,
                (short) (DialogManager.screenWidth - 16),
                "玩家声望：" + reputation
        );

        currentMenu.insertChild(1, infoLabels[0]);
        currentMenu.insertChild(1, infoLabels[1]);

        // The bag view goes on tab 1 with id 6003; its action bar comes from
        // GameData.shopSellActions, whose rows 0 to 2 handleShopEvent reads.
        inventoryList = PlayerInventoryUi.getInstance().getBag().attachView(currentMenu);
        inventoryList.title = "人物包裹";
        inventoryList.targetId = 6003;
        inventoryList.createScrollBar(GameData.shopSellActions);
        // Runs once the view exists but before it is inserted, because it reads
        // inventoryList.selectedIndex and writes tab 1's item text.
        refreshLabels(3);
        currentMenu.insertChild(1, inventoryList);

        // The goods view takes id 6002 on tab 0, with GameData.shopBuyActions as its action bar.
        warehouseList = warehouse.attachView(currentMenu);
        warehouseList.title = "货物列表";
        warehouseList.targetId = 6002;
        warehouseList.createScrollBar(GameData.shopBuyActions);

        refreshLabels(2);
        currentMenu.insertChild(0, warehouseList);

        // Shows slot 0's price for the chosen mode; in mode 1 an empty slot (id 0) shows the raw
        // value, and mode 2 shows the player's honor instead of a price.
        if (priceMode == 0) {
            currentMenu.setItemText(0, "价格：" + warehouse.extraAt(0));
        } else if (priceMode == 1) {
            if (warehouse.idAt(0) == 0) {
                currentMenu.setItemText(0, "声望：" + warehouse.extraAt(0));
            } else {
                currentMenu.setItemText(0, "声望：" + (warehouse.extraAt(0) - 1000000000));
            }
        } else if (priceMode == 2) {
            currentMenu.setItemText(0, "荣誉：" + honor);
        }

        // Tab 1 starts with the first bag slot's stored value, the amount the sell reply credits
        // per item.
        currentMenu.setItemText(1, "价格：" + PlayerInventoryUi.getInstance().getBag().extraAt(0));
    }

    private void buildRefineMenu()
    {
        // Clears any earlier quote so the bag action bar starts by offering a quote rather than a
        // refine.
        refineItemId = -1;
        (currentMenu = new PagedMenu("精炼装备")).setLabels((byte)0, "", "返回");
        currentMenu.targetId = 6000;
        // Label 0 holds a prompt and is reworded by the quote and result replies; labels 1 and 2
        // hold cost and material, label 3 the player's money.
        infoLabels[0] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "请在背包中选择您想要精炼的装备");
        infoLabels[0].enabled = true;
        infoLabels[1] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "需要金钱：");
        infoLabels[2] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "需要素材：");
        infoLabels[3] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "玩家金钱：" + Player.money);

        for (int i = 0; i < infoLabels.length; ++i) {
            currentMenu.insertChild(0, infoLabels[i]);
        }

        // Unlike the shop and storage bag views, this one takes id 6001, which handleRefineEvent
        // and the left-label test both use.
        inventoryList = PlayerInventoryUi.getInstance().getBag().attachView(currentMenu);
        inventoryList.title = "背包";
        inventoryList.targetId = 6001;
        currentMenu.insertChild(0, inventoryList);

        // Row 0 hands the slot to PlayerInventoryUi, row 1 asks for a quote, row 2 confirms a
        // refine and row 3 ends scrolling, as handleRefineEvent reads them.
        inventoryMenu = new OptionList(GameData.equipMenuActions);

        // Needs inventoryMenu built and refineItemId already -1, since it enables rows from both.
        refreshLabels(4);

        inventoryList.setScrollBar(inventoryMenu);
    }

    /**
     * Tab 0 shows the warehouse (id 6002) with the warehouse money in label 1; tab 1 the bag (id
     * 6003) with the player's money in label 0, the two labels the money replies rewrite.
     */
    private void buildStorageMenu()
    {
        final String[] tabNames = new String[2];
        tabNames[0] = "取出";
        tabNames[1] = "存入";
        currentMenu = new PagedMenu(tabNames, DialogManager.screenWidth, DialogManager.screenHeight);
        currentMenu.setLabels((byte)0, "操作", "返回");
        currentMenu.setLabels((byte)1, "操作", "返回");
        currentMenu.targetId = 6000;
        currentMenu.getItem((byte)1).targetId = 6001;

        infoLabels[0] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "玩家金钱：" + Player.money);
        currentMenu.insertChild(1, infoLabels[0]);
        inventoryList = PlayerInventoryUi.getInstance().getBag().attachView(currentMenu);
        inventoryList.title = "人物包裹";
        inventoryList.targetId = 6003;
        // GameData.bankActions supplies rows 0 to 4 that handleTransferDeposit switches on.
        inventoryList.createScrollBar(GameData.bankActions);
        refreshLabels(1);
        currentMenu.insertChild(1, inventoryList);

        infoLabels[1] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "仓库金钱：" + warehouseMoney);
        currentMenu.insertChild(0, infoLabels[1]);
        warehouseList = warehouse.attachView(currentMenu);
        warehouseList.title = "仓库";
        warehouseList.targetId = 6002;
        // GameData.bankWithdrawActions supplies rows 0 to 4 that handleTransferWithdraw switches
        // on.
        warehouseList.createScrollBar(GameData.bankWithdrawActions);
        refreshLabels(0);
        currentMenu.insertChild(0, warehouseList);
    }

    private void buildPetMenu()
    {
        final String[] tabNames = new String[2];
        tabNames[0] = "领养宠物";
        tabNames[1] = "宠物详情";
        currentMenu = new PagedMenu(tabNames, DialogManager.screenWidth, DialogManager.screenHeight);
        currentMenu.setLabels((byte)0, "领养", "返回");
        currentMenu.setLabels((byte)1, "", "返回");
        currentMenu.targetId = 6000;
        currentMenu.getItem((byte)1).targetId = 6001;
        // Rows come from GameData.beastNames; buildPacket sends the selected row plus one together
        // with its name.
        petList = new ListPanel(currentMenu, (short)(DialogManager.screenWidth - 16), GameData.beastNames);
        petList.title = "宠物列表";
        petList.targetId = 6002;
        currentMenu.insertChild(0, petList);
        // Matches the first text that handlePetEvent shows, so the detail tab is right before the
        // list moves.
        petDescription = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "百鸟之王，其形如凤凰，炼狱中生，生性高洁，饮必择食，栖必择枝，是高贵之兽。");
        currentMenu.insertChild(1, petDescription);
    }

    /**
     * The list has no id of its own, so confirm and back arrive as menu events with id 6000 and
     * handleTransferEvent reads exchangeList.selectedIndex.
     */
    private void buildExchangeList()
    {
        (currentMenu = new PagedMenu("兑换列表")).setLabels((byte)0, "选择", "返回");
        currentMenu.targetId = 6000;

        if (exchangeType == 1) {
            exchangeList = new ListPanel(currentMenu, (short)(DialogManager.screenWidth - 16), GameData.exchangeStoneItems);
        } else {
            exchangeList = new ListPanel(currentMenu, (short)(DialogManager.screenWidth - 16), GameData.exchangeMaterialItems);
        }

        exchangeList.title = "物品列表";
        currentMenu.insertChild(0, exchangeList);
    }

    /**
     * Reads exchangeItems, exchangeNote and exchangeCoins set by the exchange replies. For example
     * exchangeCoins 35 caps the amount at 20 and 7 caps it at 7, while 10000 or 10001 shows only a
     * message and no input field.
     */
    private void buildExchangeCondition()
    {
        (currentMenu = new PagedMenu("兑换条件")).setLabels((byte)0, "兑换", "返回");
        currentMenu.targetId = 6000;
        // Fixed width of 160 here, unlike the other lists, which use the screen width minus a
        // margin.
        exchangeList = new ListPanel(currentMenu, 160, exchangeItems);
        exchangeList.title = exchangeNote + "需要：";
        currentMenu.insertChild(0, exchangeList);

        if (exchangeCoins == 10000) {
            currentMenu.insertChild(0, new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "您的背包已满，没有空位"));
        } else if (exchangeCoins == 10001) {
            currentMenu.insertChild(0, new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "素材不够，不能兑换"));
        } else {
            currentMenu.insertChild(0, new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "输入兑换数量"));
            exchangeAmount = new TextInputField(currentMenu, 100, (byte)2);
            exchangeAmount.setMaxValue((exchangeCoins > 20) ? 20L : exchangeCoins);
            currentMenu.insertChild(0, exchangeAmount);
        }
    }

    /**
     * The title is the sub-menu text saved when the request was written and the body the reply's
     * message; the left label is blank, so only back works.
     */
    private void buildNotice()
    {
        (currentMenu = new PagedMenu(itemDescription)).setLabels((byte)0, "", "返回");
        currentMenu.targetId = 6000;
        currentMenu.addBoldText(noticeMessage);
    }

    /**
     * Label 0 starts with slot 0's cost and is rewritten as the list moves; labels 1 and 2 hold
     * the full-repair total and the player's money.
     */
    private void buildRepairMenu()
    {
        final String[] tabNames = new String[2];
        tabNames[0] = "待修理装备";
        tabNames[1] = "修理费用";
        currentMenu = new PagedMenu(tabNames, DialogManager.screenWidth, DialogManager.screenHeight);
        currentMenu.setLabels((byte)0, "修理", "返回");
        currentMenu.setLabels((byte)1, "", "返回");
        currentMenu.targetId = 6000;
        currentMenu.getItem((byte)1).targetId = 6001;

        currentMenu.insertChild(0, new TextLabel("分页查看修理费用"));


        repairList = repairFactory.attachView(currentMenu);
        repairList.targetId = 6002;
        repairList.title = "人物装备";
        // Row 0 repairs the selected slot and row 1 every slot, as handleRepairListEvent reads
        // them.
        repairList.createScrollBar(new String[] {"修理单个", "全部修理"});
        currentMenu.insertChild(0, repairList);

        infoLabels[0] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "修理费用：" + repairCosts[0]);
        infoLabels[1] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "全部修理：" + totalRepairCost);
        infoLabels[2] = new TextLabel(currentMenu, (short)(DialogManager.screenWidth - 16), "玩家金钱：" + Player.money);

        for (int i = 0; i < 3; ++i) {
            currentMenu.insertChild(1, infoLabels[i]);
        }
    }

    /**
     * Copies the first noticeCount lines; with no lines the menu holds only its title. For example
     * a count of 3 whose second line came back null leaves noticeCount 1, so one line is copied.
     */
    private void buildBulletin()
    {
        currentMenu = new PagedMenu(GameScreen2.lastMessage);
        currentMenu.targetId = 6000;

        String[] items = null;
        if (noticeLines != null && noticeLines.length != 0) {
            items = new String[noticeCount];
            for (int i = 0; i < items.length; ++i) {
                items[i] = noticeLines[i];
            }
            // The list is parented to DialogManager.root rather than to the menu, and is kept in
            // the public noticeList field.
            noticeList = new ListPanel(DialogManager.root, (short)(DialogManager.screenWidth - 26), items);
            currentMenu.insertChild(0, noticeList);
        }

        currentMenu.setLabels((byte)0, "", "返回");
    }

    /**
     * Each row reads round, then the two counts: round 3 with 12 and 9 gives '最近第3次： 12：9'. Empty
     * input shows one placeholder row. openMenu(27) then destroys currentMenu, builds nothing, and
     * sends later events to handleRankEvent.
     */
    private void showRankMenu(final short[] rounds, final int[] wins, final int[] losses)
    {
        closeRankMenu();
        (rankMenu = new PagedMenu("攻城排行榜")).targetId = 6001;

        String[] lines;
        if (rounds.length == 0) {
            (lines = new String[1])[0] = "当前无数据";
        } else {
            lines = new String[rounds.length];

            for (int i = 0; i < lines.length; ++i) {
                lines[i] = "最近第" + rounds[i] + "次： " + wins[i] + "：" + losses[i];
            }
        }

        final ListPanel rankList = new ListPanel(rankMenu, (short)(DialogManager.screenWidth - 20), lines);
        rankList.title = "人仙：妖魔";
        rankMenu.addChild2(rankList);
        rankMenu.alive = true;
        rankMenu.setLabels((byte)0, "", "返回");
        openMenu((byte)27);
    }

    /**
     * Closes any older ranking menu first, then shows the two counts as bold lines; openMenu(28)
     * routes its events to handleRankEvent.
     */
    private void showWinRateMenu(final int humanWins, final int demonWins)
    {
        closeRankMenu();
        (rankMenu = new PagedMenu("攻城胜率查询")).targetId = 6001;
        rankMenu.addBoldText("人仙场次：" + humanWins + "次");
        rankMenu.addBoldText("妖魔场次：" + demonWins + "次");
        rankMenu.alive = true;
        rankMenu.setLabels((byte)0, "", "返回");
        openMenu((byte)28);
    }

    /**
     * Only events from the option list (id 6001) matter: type -1979841759 acts on the selected
     * option, while type -1979841756 first closes an open sub-menu and closes the whole menu only
     * when none is open.
     */
    private void handleNpcEvent(final Event event)
    {
        switch (event.id) {
            case 6001: {
                if (event.type == -1979841759) {
                    handleMenuAction();
                    break;
                }
                if (event.type == -1979841756) {
                    if (listView.subMenu != null) {
                        listView.showSubMenu((String[])null);
                        break;
                    }
                    closeMenu();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Dispatches on the option's action id through getMaxTaskCount, so every task option lands in
     * case 50. Most cases just send a request whose reply later opens a menu; case 5 opens the pet
     * menu directly and case 12 does nothing.
     */
    private void handleMenuAction()
    {
        switch (getMaxTaskCount()) {
            // Two steps: without a sub-menu the first request asks for its entries; once the
            // 163577984 reply has shown them, the next confirm sends the chosen entry's id.
            case 1: {
                if (listView.subMenu == null) {
                    GameScreen2.engine.send(163577856);
                    break;
                }
                GameScreen2.engine.send(163578112);
                break;
            }
            case 2: {
                GameScreen2.engine.send(67109120);
                GameScreen2.engine.send(67111168);
                GameScreen2.engine.send(152043520);
                break;
            }
            case 3: {
                GameScreen2.engine.send(154140672);
                break;
            }
            case 4:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                GameScreen2.engine.send(155189248);
                break;
            }
            case 5: {
                // The pet menu is built locally, without a request.
                openMenu((byte)4);
                break;
            }
            case 6: {
                GameScreen2.engine.send(251658496);
                break;
            }
            case 7: {
                AuctionController.getInstance().enter();
                break;
            }
            case 8: {
                GameScreen2.engine.send(67109120);
                GameScreen2.engine.send(160432128);
                break;
            }
            case 9: {
                GameScreen2.engine.send(67109120);
                GameScreen2.engine.send(161480704);
                break;
            }
            case 10: {
                GameScreen2.engine.send(157286400);
                break;
            }
            case 11: {
                MailManager.getInstance().openMailbox();
                break;
            }
            case 12: {
                return;
            }
            case 20: {
                GameScreen2.engine.send(1073742080);
                break;
            }
            case 21: {
                // Same two-step pattern as case 1, except the sub-menu texts come from
                // GameData.divorceOptions and the chosen row picks between two requests.
                if (listView.subMenu == null) {
                    listView.showSubMenu(GameData.divorceOptions);
                    break;
                }
                switch (listView.subMenu.selectedIndex) {
                    case 0: {
                        GameScreen2.engine.send(1073742336);
                        break;
                    }
                    case 1: {
                        GameScreen2.engine.send(1073742592);
                        break;
                    }
                }
                break;
            }
            // The bulletin reply opens menu type 22 whichever of these cases sent the request;
            // buildMenu treats 22 to 25 alike.
            case 22:
            case 23:
            case 24:
            case 25: {
                GameScreen2.engine.send(1610612992);
                break;
            }
            case 26: {
                ServiceScreen.getInstance().mode = 2;
                ServiceScreen.getInstance().showScreen();
                break;
            }
            case 27: {
                // The value picks what the ranking request asks for; the reply's status byte then
                // chooses between the list and the win-rate view.
                pendingAction = 1;
                GameScreen2.engine.send(163643392);
                break;
            }
            case 28: {
                pendingAction = 2;
                GameScreen2.engine.send(163643392);
                break;
            }
            case 31: {
                ServiceScreen.getInstance().mode = 3;
                ServiceScreen.getInstance().showScreen();
                break;
            }
            case 32: {
                ServiceScreen.getInstance().mode = 4;
                ServiceScreen.getInstance().showScreen();
                break;
            }
            case 33: {
                ServiceScreen.getInstance().mode = 5;
                ServiceScreen.getInstance().showScreen();
                break;
            }
            // Every task option arrives here, since getMaxTaskCount maps each stored id of 50 or
            // more to 50.
            case 50: {
                GameScreen2.engine.send(162529280);
                break;
            }
            // Ids from 1 to 49 with no case of their own send 1610612992, whose payload is that
            // id.
            default: {
                GameScreen2.engine.send(1610612992);
                break;
            }
        }
    }


    /**
     * Handles the shop menu: ids 6000 and 6001 go back, 6002 is the goods list, 6003 the bag list,
     * 6990 the discard dialog, 6997 and 6998 the buy and sell forms, 6999 a PlayerInventoryUi
     * popup.
     */
    private void handleShopEvent(final Event event)
    {
        switch (event.id) {
            case 6000: {
                if (event.type != 3) {
                    break;
                }

                openMenu((byte)0);
                break;
            }
            case 6001: {
                if (event.type != 3) {
                    break;
                }

                openMenu((byte)0);
                break;
            }
            case 6002: {
                if (event.type == 889036832) {
                    refreshLabels(2);
                    break;
                }

                if (event.type == -1979841759) {
                    switch (warehouseList.scrollBar.selectedIndex) {
                        case 0: {
                            // buyCost takes the slot's id here too, as the buy request does.
                            buyCost = warehouse.idAt(warehouseList.selectedIndex);
                            GameScreen2.engine.send(67111936);
                            break;
                        }
                        case 1: {
                            // Stored in the static field so the buy reply can merge and charge for
                            // the same slot.
                            selectedIndex = (byte)warehouseList.selectedIndex;
                            int count = 0;

                            // Counts how many the player can afford: money 950 at price 100 gives
                            // 9; in mode 1 reputation 500 at stored 1000000250 gives 2.
                            if (priceMode == 0) {
                                count = Player.money / warehouse.extraAt(selectedIndex);
                            } else if (priceMode == 1) {
                                count = reputation / (warehouse.extraAt(selectedIndex) - 1000000000);
                            } else if (priceMode == 2) {
                                count = honor / warehouse.extraAt(selectedIndex);
                            }

                            // With zero affordable, the alert names the currency of the current
                            // mode and nothing is sent.
                            if (count == 0) {
                                if (priceMode == 0) {
                                    DialogManager.showAlert("金钱不够");
                                    break;
                                }

                                if (priceMode == 1) {
                                    DialogManager.showAlert("声望不够");
                                    break;
                                }

                                if (priceMode == 2) {
                                    DialogManager.showAlert("荣誉不够");
                                    break;
                                }

                                break;
                            }

                            // The items that skip the form are bought one at a time, so quantity
                            // is reset before the test.
                            quantity = 1;

                            if (!warehouse.isCurrentUsable()) {
                                buyCost = warehouse.idAt(selectedIndex);
                                GameScreen2.engine.send(152047616);
                                break;
                            }

                            DialogManager.showFormDialog("买东西", "请输入数量：", 6997, (byte)2);
                            // The form allows at most 20: with 35 affordable the cap is 20, with 9
                            // it is 9.
                            DialogManager.formControl.setMaxValue((count > 20) ? 20L : count);
                            break;
                        }
                    }
                    break;
                }

                break;
            }
            case 6003: {
                if (event.type == 889036832) {
                    refreshLabels(3);
                    break;
                }

                if (event.type == -1979841759) {
                    // Stored before any row is acted on, so PlayerInventoryUi sees the slot the
                    // list points at.
                    PlayerInventoryUi.getInstance().selectedSlot = (byte)inventoryList.selectedIndex;

                    switch (inventoryList.scrollBar.selectedIndex) {
                        case 0: {
                            PlayerInventoryUi.pendingMode = 1;
                            PlayerInventoryUi.selectMode = 1;
                            PlayerInventoryUi.windowBase = 6000;
                            GameScreen2.engine.send(67110656);
                            break;
                        }
                        case 1: {
                            selectedIndex = (byte)inventoryList.selectedIndex;

                            // A slot that isFlagged reports false for cannot be sold and gets the
                            // '此物品不可交易' alert.
                            if (!PlayerInventoryUi.getInstance().getBag().isFlagged(selectedIndex)) {
                                DialogManager.showAlert("此物品不可交易");
                                break;
                            }

                            // A single item is sold without a form; larger stacks ask for a count
                            // capped at the stack size.
                            if (PlayerInventoryUi.getInstance().getBag().countAt(selectedIndex) == 1) {
                                quantity = 1;
                                GameScreen2.engine.send(152051712);
                            } else {
                                DialogManager.showFormDialog("卖出：", "输入卖出个数：", 6998, (byte)2);
                                DialogManager.formControl.setMaxValue(PlayerInventoryUi.getInstance().getBag().countAt(selectedIndex));
                            }
                            break;
                        }
                        case 2: {
                            PlayerInventoryUi.selectMode = 1;
                            // The dialog id 6990 brings the answer back into this handler, which
                            // sends the discard only on type 2.
                            confirmDialog = DialogManager.createDialog(6990, "丢弃", "确定要丢弃该物品吗？");
                            break;
                        }
                    }
                    break;
                }

                break;
            }
            case 6990: {
                if (event.type == 2) {
                    GameScreen2.engine.send(67110912);
                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                }

                if (event.type == 3) {
                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                }

                break;
            }
            case 6997: {
                if (event.type == 2) {
                    // A quantity of 0 keeps the form open with an alert; any other value sends the
                    // buy and dismisses it.
                    quantity = (byte)DialogManager.formControl.getValue();

                    if (quantity == 0) {
                        DialogManager.showAlert("请输入购买数量");
                        break;
                    }

                    // Reads the list's current row again rather than the static selectedIndex;
                    // both name the row chosen before the form opened.
                    buyCost = warehouse.idAt(warehouseList.selectedIndex);
                    GameScreen2.engine.send(152047616);
                    DialogManager.dismissFormDialog();
                    break;
                }

                if (event.type == 3) {
                    DialogManager.dismissFormDialog();
                    break;
                }

                break;
            }
            case 6998: {
                if (event.type == 2) {
                    // The sell reply credits the bag slot at the static selectedIndex, set when
                    // the sell row was chosen.
                    quantity = (byte)DialogManager.formControl.getValue();

                    if (quantity == 0) {
                        DialogManager.showAlert("请输入出售数量");
                        break;
                    }

                    GameScreen2.engine.send(152051712);
                    DialogManager.dismissFormDialog();
                    break;
                }

                if (event.type == 3) {
                    DialogManager.dismissFormDialog();
                    break;
                }

                break;
            }
            case 6999: {
                if (event.type == 3) {
                    // Type 3 from id 6999 destroys the PlayerInventoryUi popup and clears its
                    // field.
                    PlayerInventoryUi.getInstance().popup.destroy();
                    PlayerInventoryUi.getInstance().popup = null;
                    break;
                }

                break;
            }
        }
    }

    /**
     * Handles the refine menu: 6000 carries back and focus changes, 6001 the bag's action bar and
     * label refreshes, 6800 the refine confirmation, 6999 the popup.
     */
    private void handleRefineEvent(final Event event)
    {
        switch (event.id) {
            case 6000: {
                if (event.type == 3) {
                    openMenu((byte)0);
                    break;
                }

                if (event.type == 1 || event.type == 0) {
                    // When getChildIndex equals 6001, the bag list's id, the left label reads
                    // '操作'; otherwise it is blank, since no action applies.
                    if (currentMenu.getChildIndex() == 6001) {
                        currentMenu.setLabels((byte)0, "操作", "返回");
                        break;
                    }

                    currentMenu.setLabels((byte)0, "", "返回");
                    break;
                }

                break;
            }
            case 6001: {
                if (event.type == -1979841759) {
                    switch (inventoryMenu.selectedIndex) {
                        case 0: {
                            PlayerInventoryUi.pendingMode = 1;
                            PlayerInventoryUi.selectMode = 1;
                            PlayerInventoryUi.getInstance().selectedSlot = (byte)inventoryList.selectedIndex;
                            PlayerInventoryUi.windowBase = 6000;
                            GameScreen2.engine.send(67110656);
                            break;
                        }
                        case 1: {
                            // The range test uses currentCode from the bag, while the quote
                            // request sends the list row stored in refineItemId.
                            final short itemId = PlayerInventoryUi.getInstance().getBag().currentCode();

                            // Only values from currentCode in the ranges 101 to 114 or 311 to 319
                            // can be refined.
                            if ((itemId < 101 || itemId > 114) && (itemId < 311 || itemId > 319)) {
                                DialogManager.showAlert("此物品不能被精炼");
                                break;
                            }

                            // Stored so the quote reply and refreshLabels(4) know which row has a
                            // quote; the confirm request sends the same row.
                            refineItemId = (byte)inventoryList.selectedIndex;
                            GameScreen2.engine.send(160432384);
                            break;
                        }
                        case 2: {
                            // allowed ends true only if one of the 36 bag slots holds
                            // refineMaterial; the money check can still veto it, so money 900
                            // against refineCost 1000 fails even with the material.
                            boolean allowed = true;
                            int i = 0;

                            while (i < 36) {
                                if ((refineMaterial) == PlayerInventoryUi.getInstance().getBag().idAt(i)) {
                                    allowed = true;
                                    break;
                                }

                                allowed = false;
                                ++i;
                            }

                            if (Player.money < refineCost) {
                                allowed = false;
                            }

                            if (allowed) {
                                confirmDialog = DialogManager.createDialog(6800, "精炼提示", "这个我不敢保证一定成功,如果打坏了你可不要怪我.是否继续?");
                                break;
                            }

                            DialogManager.showAlert("金钱或素材不够，不能被精炼");
                            break;
                        }
                        case 3: {
                            // Row 3 only stops the bag list scrolling; nothing is sent.
                            inventoryList.scrolling = false;
                            break;
                        }
                    }
                    break;
                }

                if (event.type == 889036832) {
                    refreshLabels(4);
                    break;
                }

                break;
            }
            // Type 2 sends the refine request for refineItemId and type 3 cancels; both destroy
            // the dialog.
            case 6800: {
                if (event.type != 2) {
                    if (event.type != 3) {
                        break;
                    }

                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                } else {
                    GameScreen2.engine.send(160432640);
                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                }
            }
            case 6999: {
                if (event.type == 3) {
                    PlayerInventoryUi.getInstance().popup.destroy();
                    PlayerInventoryUi.getInstance().popup = null;
                    break;
                }

                break;
            }
        }
    }

    /**
     * Handles the warehouse menu: ids 6002 and 6003 route list actions to handleTransferWithdraw
     * and handleTransferDeposit, and the form and dialog ids carry the amounts and confirmations
     * those open.
     */
    private void handleStorageEvent(final Event event)
    {
        switch (event.id) {
            case 6000: {
                if (event.type != 3) {
                    break;
                }

                openMenu((byte)0);
                break;
            }
            case 6001: {
                if (event.type != 3) {
                    break;
                }

                openMenu((byte)0);
                break;
            }
            case 6002: {
                if (event.type == 889036832) {
                    refreshLabels(0);
                    break;
                }

                if (event.type == -1979841759) {
                    handleTransferWithdraw();
                    break;
                }

                break;
            }
            case 6003: {
                if (event.type == 889036832) {
                    refreshLabels(1);
                    break;
                }

                if (event.type == -1979841759) {
                    handleTransferDeposit();

                    break;
                }

                break;
            }
            case 6500: {
                if (event.type == 2) {
                    // Form 6500 is the money-withdraw form opened by warehouse row 4; an amount of
                    // 0 sends nothing but still closes the form.
                    depositAmount = DialogManager.formControl.getValue();

                    if (depositAmount != 0) {
                        GameScreen2.engine.send(161509376);
                    }

                    DialogManager.dismissFormDialog();
                    break;
                }

                if (event.type == 3) {
                    DialogManager.dismissFormDialog();

                    break;
                }

                break;
            }
            case 6550: {
                if (event.type == 2) {
                    // Form 6550 is the money-deposit form opened by bag row 4; like 6500 it sends
                    // only for a nonzero amount.
                    depositAmount = DialogManager.formControl.getValue();

                    if (depositAmount != 0) {
                        GameScreen2.engine.send(161505280);
                    }

                    DialogManager.dismissFormDialog();
                    break;
                }

                if (event.type == 3) {
                    DialogManager.dismissFormDialog();

                    break;
                }

                break;
            }
            case 6900: {
                if (event.type == 2) {
                    // Dialog 6900 confirms discarding a warehouse slot; the request sends the
                    // warehouse list's row.
                    GameScreen2.engine.send(161497088);
                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                }

                if (event.type == 3) {
                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                }

                break;
            }
            case 6990: {
                if (event.type == 2) {
                    // Dialog 6990 confirms discarding a bag slot, with the same request the shop
                    // uses.
                    GameScreen2.engine.send(67110912);
                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                }

                if (event.type == 3) {
                    confirmDialog.destroy();
                    confirmDialog = null;
                    break;
                }

                break;
            }
            case 6997: {
                if (event.type == 2) {
                    // Form 6997 sets how many bag items to store; its cap was the stack size.
                    quantity = (byte)DialogManager.formControl.getValue();

                    if (quantity != 0) {
                        GameScreen2.engine.send(161488896);
                    }

                    DialogManager.dismissFormDialog();
                    break;
                }

                if (event.type == 3) {
                    DialogManager.dismissFormDialog();

                    break;
                }

                break;
            }
            case 6998: {
                if (event.type == 2) {
                    // Form 6998 sets how many warehouse items to take; its cap was the stack size.
                    quantity = (byte)DialogManager.formControl.getValue();

                    if (quantity != 0) {
                        GameScreen2.engine.send(161492992);
                    }

                    DialogManager.dismissFormDialog();
                    break;
                }

                if (event.type == 3) {
                    DialogManager.dismissFormDialog();

                    break;
                }

                break;
            }
            case 6999: {
                if (event.type == 3) {
                    PlayerInventoryUi.getInstance().popup.destroy();
                    PlayerInventoryUi.getInstance().popup = null;

                    break;
                }

                break;
            }
        }
    }

    /**
     * Used for the bulletin types 22 to 25: a type-3 event from any id returns to the NPC menu.
     */
    private void handleExchangeEvent(final Event event)
    {
        if (event.type == 3) {
            openMenu((byte)0);
        }
    }

    /**
     * closeRankMenu must run here because openMenu only destroys currentMenu, so the ranking menu
     * would otherwise stay open.
     */
    private void handleRankEvent(final Event event)
    {
        if (event.type == 3) {
            closeRankMenu();
            openMenu((byte)0);
        }
    }

    private void closeRankMenu()
    {
        if (rankMenu != null) {
            rankMenu.destroy();
            rankMenu = null;
        }
    }

    private void handlePetEvent(final Event event)
    {
        switch (event.id) {
            case 6000: {
                if (event.type == 2) {
                    // Confirming on the pet tab sends the adoption request, built from petList's
                    // row and name.
                    GameScreen2.engine.send(156237824);
                    break;
                }

                if (event.type == 3) {
                    openMenu((byte)0);
                    break;
                }

                break;
            }
            case 6001: {
                if (event.type == 3) {
                    openMenu((byte)0);
                    break;
                }

                break;
            }
            case 6002: {
                if (event.type == 889036832) {
                    // Four texts indexed by petList.selectedIndex, so the list's rows must stay
                    // within 0 to 3; the first equals the text set in buildPetMenu.
                    final String[] descriptions = {
                            "百鸟之王，其形如凤凰，炼狱中生，生性高洁，饮必择食，栖必择枝，是高贵之兽。",
                            "麒麟是灵兽之首，其品性仁慈、口能吐火，声音如雷是济世瑞祥之物。只有法力无边之人方能驾驭。",
                            "天地之兽，以世间灵气幻化而成。其五彩之尾夜如皓，晨如霞。",
                            "蝠虎又称战神，是百兽之王，其形如虎，翅如蝠，生性好战是威武的象征。"
                    };
                    petDescription.setText(descriptions[petList.selectedIndex]);
                }

                break;
            }
        }
    }

    /**
     * Confirm saves the one-based row and its text, then shows a waiting notice that handlePacket
     * dismisses when the next reply arrives.
     */
    private void handleTransferEvent(final Event event)
    {
        if (event.id == 6000) {
            if (event.type == 2) {
                exchangeProgress = (byte)(exchangeList.selectedIndex + 1);
                GameScreen2.engine.send(157286656);
                exchangeNote = exchangeList.getSelectedText();
                DialogManager.showNotice("", "网络传输中，请稍候");
                return;
            }

            if (event.type == 3) {
                openMenu((byte)0);
            }
        }
    }

    /**
     * Nothing is sent for the 10000 and 10001 markers or for an amount of 0; back returns to the
     * exchange list rather than to the NPC menu.
     */
    private void handleExchangeConfirm(final Event event)
    {
        if (event.id == 6000) {
            if (event.type == 2) {
                if (exchangeCoins < 10000) {
                    if (exchangeAmount.getValue() == 0) {
                        DialogManager.showAlert("请先输入兑换数量");
                        return;
                    }

                    GameScreen2.engine.send(157286912);
                }
            } else if (event.type == 3) {
                openMenu((byte)6);
            }
        }
    }

    private void handleNoticeEvent(final Event event)
    {
        if (event.id == 6000 && event.type == 3) {
            openMenu((byte)0);
        }
    }

    /**
     * Enables or greys out rows of a tab's action bar to match the selected slot, and refreshes
     * prices. Tabs: 0 warehouse, 1 storage bag, 2 shop goods, 3 shop bag, 4 refine bag; each case
     * needs its view built, since it uses it directly.
     */
    public final void refreshLabels(final int tabIndex)
    {
        switch (tabIndex) {
            case 0: {
                // Rows 0 to 2 need an item in the slot; row 3 is left as it is, and row 4, the
                // money-withdraw action, needs warehouse money.
                if (warehouse.idAt(warehouseList.selectedIndex) == 0) {
                    warehouseList.scrollBar.disableItem((byte)0);
                    warehouseList.scrollBar.disableItem((byte)1);
                    warehouseList.scrollBar.disableItem((byte)2);
                } else {
                    warehouseList.scrollBar.enableItem(0);
                    warehouseList.scrollBar.enableItem(1);
                    warehouseList.scrollBar.enableItem(2);
                }

                if (warehouseMoney == 0) {
                    warehouseList.scrollBar.disableItem((byte)4);
                } else {
                    warehouseList.scrollBar.enableItem(4);
                }

                break;
            }
            case 1: {
                if (PlayerInventoryUi.getInstance().getBag().idAt(inventoryList.selectedIndex) == 0) {
                    inventoryList.scrollBar.disableItem((byte)0);
                    inventoryList.scrollBar.disableItem((byte)1);
                    inventoryList.scrollBar.disableItem((byte)2);
                } else {
                    inventoryList.scrollBar.enableItem(0);
                    inventoryList.scrollBar.enableItem(1);
                    inventoryList.scrollBar.enableItem(2);
                }

                // Row 4 here opens the deposit form, greyed out while the player has no money.
                if (Player.money == 0) {
                    inventoryList.scrollBar.disableItem((byte)4);
                } else {
                    inventoryList.scrollBar.enableItem(4);
                }

                break;
            }
            case 2: {
                // The shop goods bar has only rows 0 and 1 to switch.
                if (warehouse.idAt(warehouseList.selectedIndex) == 0) {
                    warehouseList.scrollBar.disableItem((byte)0);
                    warehouseList.scrollBar.disableItem((byte)1);
                } else {
                    warehouseList.scrollBar.enableItem(0);
                    warehouseList.scrollBar.enableItem(1);
                }

                String s = null;

                if (priceMode == 1) {
                    s = "声望：";

                    // In mode 1 a stored 1000000250 shows as '声望：250', while an empty slot shows
                    // its raw stored value.
                    if (warehouse.idAt(warehouseList.selectedIndex) == 0) {
                        currentMenu.setItemText(0, s + warehouse.extraAt(warehouseList.selectedIndex));
                        break;
                    }

                    currentMenu.setItemText(0, s + (warehouse.extraAt(warehouseList.selectedIndex) - 1000000000));
                    break;
                } else {
                    if (priceMode == 0) {
                        s = "价格：";

                        currentMenu.setItemText(0, s + warehouse.extraAt(warehouseList.selectedIndex));
                        break;
                    }

                    if (priceMode == 2) {
                        s = "荣誉：";

                        currentMenu.setItemText(0, s + warehouse.extraAt(warehouseList.selectedIndex));
                        break;
                    }
                }

                break;
            }
            case 3: {
                if (PlayerInventoryUi.getInstance().getBag().idAt(inventoryList.selectedIndex) == 0) {
                    inventoryList.scrollBar.disableItem((byte)0);
                    inventoryList.scrollBar.disableItem((byte)1);
                    inventoryList.scrollBar.disableItem((byte)2);
                } else {
                    inventoryList.scrollBar.enableItem(0);
                    inventoryList.scrollBar.enableItem(1);
                    inventoryList.scrollBar.enableItem(2);
                }

                // Tab 1's text shows the selected bag slot's stored value, the amount the sell
                // reply credits per item.
                currentMenu.setItemText(1, "价格：" + PlayerInventoryUi.getInstance().getBag().extraAt(inventoryList.selectedIndex));
                break;
            }
            case 4: {
                // An empty slot disables all three refine rows and skips the quote test.
                if (PlayerInventoryUi.getInstance().getBag().idAt(inventoryList.selectedIndex) == 0) {
                    inventoryMenu.disableItem((byte)0);
                    inventoryMenu.disableItem((byte)1);
                    inventoryMenu.disableItem((byte)2);
                    break;
                }

                inventoryMenu.enableItem(0);
                inventoryMenu.enableItem(1);
                inventoryMenu.enableItem(2);

                // Once the selected row has a quote, row 2 (refine) is offered instead of row 1
                // (quote); any other row offers the quote again.
                if (refineItemId == inventoryList.selectedIndex) {
                    inventoryMenu.enableItem(2);
                    inventoryMenu.disableItem((byte)1);

                    break;
                }

                inventoryMenu.enableItem(1);
                inventoryMenu.disableItem((byte)2);
            }
        }
    }

    /**
     * Acts on a warehouse row; the static selectedIndex is set first so the withdraw reply merges
     * from the same slot.
     */
    private void handleTransferWithdraw()
    {
        selectedIndex = (byte)warehouseList.selectedIndex;

        switch (warehouseList.scrollBar.selectedIndex) {
            case 0: {
                PlayerInventoryUi.pendingMode = 1;
                PlayerInventoryUi.selectMode = 2;
                // The same hand-off as the bag's row 0, but with selectMode 2 where the bag uses
                // 1.
                PlayerInventoryUi.getInstance().selectedSlot = (byte)warehouseList.selectedIndex;
                PlayerInventoryUi.windowBase = 6000;
                GameScreen2.engine.send(67110656);
                break;
            }
            case 1: {
                // quantity takes the slot's count, so a single item is taken at once and a stack
                // gets a form capped at its size.
                quantity = warehouse.countAt(selectedIndex);

                if (quantity == 1) {
                    GameScreen2.engine.send(161492992);

                    break;
                }

                DialogManager.showFormDialog("取东西", "请输入数量：", 6998, (byte)2);
                DialogManager.formControl.setMaxValue(quantity);
                break;
            }
            case 2: {
                // Dialog 6900 brings the answer back to handleStorageEvent, which sends the
                // discard only on type 2.
                confirmDialog = DialogManager.createDialog(6900, "丢弃", "确定要丢弃该物品吗？");
                break;
            }
            case 3: {
                GameScreen2.engine.send(161501184);
                break;
            }
            case 4: {
                DialogManager.showFormDialog("取钱", "请输入金额：", 6500, (byte)2);
                // The withdraw form is capped at the warehouse money.
                DialogManager.formControl.setMaxValue(warehouseMoney);
                break;
            }
        }
    }

    /**
     * Acts on a bag row; the static selectedIndex is set first, though the deposit reply reads
     * inventoryList.selectedIndex.
     */
    private void handleTransferDeposit()
    {
        selectedIndex = (byte)inventoryList.selectedIndex;

        switch (inventoryList.scrollBar.selectedIndex) {
            case 0: {
                PlayerInventoryUi.pendingMode = 1;
                PlayerInventoryUi.selectMode = 1;
                PlayerInventoryUi.getInstance().selectedSlot = (byte)inventoryList.selectedIndex;
                PlayerInventoryUi.windowBase = 6000;
                GameScreen2.engine.send(67110656);
                break;
            }
            case 1: {
                // quantity is set to 1 only for a single item; for a stack, form 6997 sets it.
                if (PlayerInventoryUi.getInstance().getBag().countAt(selectedIndex) == 1) {
                    quantity = 1;
                    GameScreen2.engine.send(161488896);
                } else {
                    DialogManager.showFormDialog("放东西", "请输入数量：", 6997, (byte)2);
                    DialogManager.formControl.setMaxValue(PlayerInventoryUi.getInstance().getBag().countAt(selectedIndex));
                }
                break;
            }
            case 2: {
                PlayerInventoryUi.selectMode = 1;
                PlayerInventoryUi.getInstance().selectedSlot = (byte)inventoryList.selectedIndex;
                confirmDialog = DialogManager.createDialog(6990, "丢弃", "确定要丢弃该物品吗？");

                break;
            }
            case 3: {
                GameScreen2.engine.send(67111424);
                break;
            }
            case 4: {
                DialogManager.showFormDialog("存钱", "请输入金额：", 6550, (byte)2);
                // The deposit form is capped at the player's money.
                DialogManager.formControl.setMaxValue(Player.money);
                break;
            }
        }
    }

    /**
     * Handles the repair menu: ids 6000 and 6001 go back, and 6002 carries the equipment list's
     * action bar and row changes.
     */
    private void handleRepairListEvent(final Event event)
    {
        switch (event.id) {
            case 6000:
            case 6001: {
                if (event.type == 3) {
                    openMenu((byte)0);

                    break;
                }

                break;
            }
            case 6002: {
                if (event.type == -1979841759) {
                    switch (repairList.scrollBar.selectedIndex) {
                        case 0: {
                            // A slot with no cost gets an alert and no request.
                            if (repairCosts[repairList.selectedIndex] == 0) {
                                DialogManager.showAlert("不需要修理");

                                break;
                            }

                            repairSlot = (byte)repairList.selectedIndex;
                            GameScreen2.engine.send(154140928);
                            break;
                        }
                        case 1: {
                            if (totalRepairCost == 0) {
                                DialogManager.showAlert("不需要修理");

                                break;
                            }

                            // 8 marks a full repair; the reply tests repairSlot below 8 to tell a
                            // single slot from all of them.
                            repairSlot = 8;
                            GameScreen2.engine.send(154140928);
                            break;
                        }
                    }
                    break;
                }

                if (event.type == 889036832) {
                    // As the list moves, label 0 shows the newly selected slot's cost.
                    getInstance().infoLabels[0].setText("修理费用：" + repairCosts[repairList.selectedIndex]);

                    return;
                }

                break;
            }
        }
    }

    /**
     * Returns the stored id when it lies from 1 to 49, else 50: a plain option 7 gives 7, a task
     * stored as 57 gives 50, and 0 also gives 50.
     */
    private int getMaxTaskCount()
    {
        final int taskCount = taskCounts[listView.selectedIndex];

        if (taskCount > 0 && taskCount < 50) {
            return taskCount;
        }

        return 50;
    }

    /**
     * Undoes the task offset: a task option stored as 57 gives 7, the id it arrived with; a plain
     * option gives a negative value.
     */
    public final int getTaskRemaining()
    {
        return taskCounts[listView.selectedIndex] - 50;
    }

    /**
     * The raw stored id, written by the 155189248 request, so task options send their id plus 50.
     */
    private int getTaskCount()
    {
        return taskCounts[listView.selectedIndex];
    }

    /**
     * Returns -1 with no NPC list. For a flags byte of 0x12 the state is 2 and the done nibble is
     * 1, so 2 comes back; for 0x02 the same state gives -1.
     */
    public final byte getTaskState()
    {
        if (listView == null) {
            return -1;
        }

        final byte taskState = (byte)(taskFlags[listView.selectedIndex] & 0xF);

        if (taskState == 2 && !isTaskDone()) {
            return -1;
        }

        return taskState;
    }

    /**
     * The byte is widened to an int before the shift, and only a high nibble of exactly 1 counts
     * as done.
     */
    private boolean isTaskDone()
    {
        if (taskFlags[listView.selectedIndex] >>> 4 == 1) {
            return true;
        }

        return false;
    }

    /**
     * Drops the last four characters of the row, such as the four-character '(任务)', appends
     * '(未完成)', and sets the flags to 1, which is state 1 with the done nibble cleared.
     */
    public final void markTaskIncomplete()
    {
        final StringBuffer text;
        (text = new StringBuffer(listView.getSelectedItem())).delete(text.length() - 4, text.length());
        listView.setItem(listView.selectedIndex, text.toString() + "(未完成)");
        taskFlags[listView.selectedIndex] = 1;
    }

    /**
     * Static entry for replies. Each reply first closes any waiting notice, then is read from the
     * start of data, so each case must read the fields in exactly the order the packet carries
     * them. Ids with no case only dismiss the notice and set the buffer.
     */
    public static void handlePacket(final int packetId, final byte[] data)
    {
        DialogManager.dismissNotice();
        ByteArray.setReadBuffer(data);

        switch (packetId) {
            case 150995072: {
                int i = 0;
                int j = 0;
                // Two counts lead the option packet: plain options first, then task options.
                final byte totalCount = ByteArray.readByte();
                final byte normalCount = ByteArray.readByte();

                // With both counts zero the packet holds only a message, shown as an alert, and
                // the NPC menu does not open.
                if (totalCount == 0 && normalCount == 0) {
                    DialogManager.showAlert(ByteArray.readUTF2());

                    break;
                }

                final String[] optionNames = new String[totalCount + normalCount];

                final int[] actionIds = new int[totalCount + normalCount];

                final byte[] flags = new byte[totalCount + normalCount];

                // Plain options arrive as id then name; their flags are set to -1 below.
                for (i = 0; i < totalCount; ++i) {
                    actionIds[i] = ByteArray.readInt();
                    optionNames[i] = ByteArray.readUTF2();

                    System.out.println(optionNames[i]);
                    // Options with ids 31 to 33 carry one extra string, split on '~' into
                    // rankEntries.
                    switch (actionIds[i]) {
                        case 31:
                        case 32:
                        case 33: {
                            rankEntries = ResourceLoader.split(ByteArray.readUTF2(), '~');
                            rankType = (byte)actionIds[i];
                            break;
                        }
                    }

                    flags[i] = -1;
                }

                for (i = totalCount; i < totalCount + normalCount; ++i) {
                    // 任务选项的编号偏移 50
                    actionIds[i] = ByteArray.readInt() + 50;
                    optionNames[i] = ByteArray.readUTF2();
                    flags[i] = (byte)(ByteArray.readByte() & 0xF);
                    // The two bytes are packed into one: state 2 and done byte 1 give 0x12.
                    flags[i] |= (byte)((ByteArray.readByte() << 4) & 0xF0);

                    // The state nibble picks the suffix: 0 '(任务)', 1 '(未完成)', 2 '(已完成)'.
                    if ((flags[i] & 0xF) == 0) {
                        optionNames[i] += "(任务)";
                        continue;
                    }

                    if ((flags[i] & 0xF) == 1) {
                        optionNames[i] += "(未完成)";
                        continue;
                    }

                    if ((flags[i] & 0xF) == 2) {
                        optionNames[i] += "(已完成)";
                    }
                }

                // All three parallel arrays are swapped before openMenu builds the list from
                // npcOptions.
                getInstance().npcOptions = null;
                getInstance().npcOptions = optionNames;
                getInstance().taskCounts = null;
                getInstance().taskCounts = actionIds;
                getInstance().taskFlags = null;
                getInstance().taskFlags = flags;
                getInstance().openMenu((byte)0);
                break;
            }
            case 152043648: {
                // The hard-mode byte comes first, ahead of the 18 goods slots, and decides the
                // price mode when the shop menu is built.
                hardModeFlag = ByteArray.readByte();
                getInstance().warehouse = new ItemSlots(18);

                for (byte b = 0; b < 18; ++b) {
                    // Each goods slot carries six fields in the packet; the last two setSlot
                    // arguments are fixed at 1 and 0.
                    getInstance().warehouse.setSlot(b, ByteArray.readShort(), (ByteArray.readByte()), ByteArray.readByte(), ByteArray.readUTF2(), ByteArray.readByte(), ByteArray.readShort(), (byte)1, (byte)0);
                    // The per-slot int becomes the slot's extra value, the price that priceMode
                    // reads.
                    getInstance().warehouse.setExtra(b, ByteArray.readInt());
                }

                // Player.money is used as the player's money throughout this class, as
                // every "玩家金钱" label shows.
                Player.money = ByteArray.readInt();
                // Money is clamped at 1999999999, so a reply of 2100000000 is stored as
                // 1999999999.
                Player.money = ((Player.money > 1999999999) ? 1999999999 : Player.money);
                reputation = ByteArray.readInt();
                honor = ByteArray.readInt();
                getInstance().openMenu((byte)1);

                break;
            }
            case 152048000: {
                // The reply names the bag slot that got the goods; quantity items are merged into
                // it from the static selectedIndex slot.
                final byte slot = ByteArray.readByte();
                PlayerInventoryUi.getInstance().getBag().mergeFrom(getInstance().warehouse, selectedIndex, slot, getInstance().quantity);

                if (getInstance().priceMode == 0) {
                    // Money mode charges price times quantity: 120 times 3 takes 360.
                    Player.money -= getInstance().warehouse.extraAt(selectedIndex) * getInstance().quantity;
                    getInstance().infoLabels[0].setText("玩家金钱：" + Player.money);
                } else if (getInstance().priceMode == 1) {
                    // Reputation mode strips the offset first: stored 1000000250 bought twice
                    // costs 500.
                    reputation -= (getInstance().warehouse.extraAt(selectedIndex) - 1000000000) * getInstance().quantity;
                    getInstance().infoLabels[1].setText("玩家声望：" + reputation);
                } else if (getInstance().priceMode == 2) {
                    // In honor mode only the label is rewritten; honor itself is not changed here.
                    getInstance().infoLabels[1].setText("玩家荣誉：" + honor);
                }

                // A trailing int sets the new bag slot's extra value, the per-item sell credit.
                PlayerInventoryUi.getInstance().getBag().setExtra(slot, ByteArray.readInt());
                break;
            }
            case 152048256: {
                DialogManager.showAlert("购买不成功，资金不足或包裹已满");

                break;
            }
            case 152052096: {
                // The credit is the slot's stored value times quantity: 40 times 5 adds 200.
                Player.money += PlayerInventoryUi.getInstance().getBag().extraAt(selectedIndex) * getInstance().quantity;
                PlayerInventoryUi.getInstance().getBag().reduceCount(selectedIndex, getInstance().quantity);
                getInstance().infoLabels[0].setText("玩家金钱：" + Player.money);
                getInstance().refreshLabels(3);

                break;
            }
            case 152052352: {
                // Result 0 and 1 pick the alert; other values show nothing.
                switch (ByteArray.readByte()) {
                    case 0: {
                        DialogManager.showAlert("出售失败");

                        break;
                    }
                    case 1: {
                        DialogManager.showAlert("该物品不能出售");

                        break;
                    }
                }

                break;
            }
            case 154140800: {
                // Rebuilds the equipment slots and costs from scratch, so the total starts at 0
                // and sums the eight costs as they are read.
                getInstance().repairFactory = new ItemSlots(8);
                getInstance().totalRepairCost = 0;
                getInstance().repairCosts = new int[8];

                for (byte b = 0; b < 8; ++b) {
                    final short itemId = ByteArray.readShort();
                    final byte itemKind = ByteArray.readByte();
                    String itemName = ByteArray.readUTF2();
                    getInstance().repairCosts[b] = ByteArray.readInt();
                    getInstance().totalRepairCost += getInstance().repairCosts[b];
                    // Each name is prefixed with its equipment slot name, giving 'slot：item'.
                    itemName = GameData.equipSlotNames[b] + "：" + itemName;
                    final byte itemFlag = ByteArray.readByte();

                    // Each equipment slot is stored with a count of 1 and the fixed values shown.
                    getInstance().repairFactory.setSlot(b, itemId, itemKind, (byte) 1, itemName, itemFlag, (short) 111, (byte) 1, (byte) 0);
                }

                Player.money = ByteArray.readInt();
                Player.money = ((Player.money > 1999999999) ? 1999999999 : Player.money);
                getInstance().openMenu((byte)2);

                break;
            }
            case 154141056: {
                // The result byte comes before the new money value, and the money label is updated
                // whatever the result.
                final byte result = ByteArray.readByte();
                Player.money = ByteArray.readInt();
                Player.money = ((Player.money > 1999999999) ? 1999999999 : Player.money);
                getInstance().infoLabels[2].setText("玩家金钱：" + Player.money);

                if (result == 0) {
                    if (getInstance().repairSlot < 8) {
                        // For a single repair, the total drops by the cost of the slot that was
                        // sent in the request before that cost is cleared.
                        getInstance().totalRepairCost -= getInstance().repairCosts[getInstance().repairSlot];
                        getInstance().repairCosts[getInstance().repairSlot] = 0;
                        getInstance().infoLabels[0].setText("修理费用：0");
                        getInstance().infoLabels[1].setText("全部修理：" + getInstance().totalRepairCost);
                        getInstance().infoLabels[2].setText("玩家金钱：" + Player.money);
                        getInstance().repairFactory.clearSlot(getInstance().repairSlot);
                        // The repaired slot is cleared and its row reduced to the slot name.
                        getInstance().repairList.setItemText(getInstance().repairSlot, GameData.equipSlotNames[getInstance().repairSlot] + ":");
                    } else {
                        // After a full repair every cost is 0 and each row shows only its slot
                        // name.
                        getInstance().totalRepairCost = 0;

                        for (int l = 0; l < 8; ++l) {
                            getInstance().repairCosts[l] = 0;
                            getInstance().repairList.setItemText(l, GameData.equipSlotNames[l]);
                        }

                        getInstance().infoLabels[0].setText("修理费用：0");
                        getInstance().infoLabels[1].setText("全部修理：" + getInstance().totalRepairCost);
                        getInstance().infoLabels[2].setText("玩家金钱：" + Player.money);
                    }
                } else {
                    DialogManager.showAlert("金钱不足，修理失败");
                }

                break;
            }
            case 155189376: {
                PetMenu.handleResponse(packetId, data);
                break;
            }
            case 156237952: {
                PetMenu.pet = new SkillInfo();
                DialogManager.showAlert("恭喜您，领养成功！");

                break;
            }
            case 156238208: {
                if (ByteArray.readByte() == 0) {
                    DialogManager.showAlert("您的等级不够！");

                    break;
                }

                DialogManager.showAlert("您已经有一只宠物了！");

                break;
            }
            case 157286528: {
                // Picks the stone or the material list before the exchange list is opened.
                getInstance().exchangeType = ByteArray.readByte();
                getInstance().openMenu((byte)6);

                break;
            }
            case 157286784: {
                // Up to three required items follow, each after a flag byte; a zero flag ends the
                // list early.
                getInstance().exchangeCoins = (ByteArray.readShort());
                final Vector v = new Vector(3);

                for (int i5 = 0; i5 < 3; ++i5) {
                    if (ByteArray.readByte() == 0) {
                        break;
                    }

                    v.addElement(ByteArray.readUTF2() + "× 1");
                }

                getInstance().exchangeItems = null;
                getInstance().exchangeItems = new String[v.size()];
                for (int size = v.size(), b2 = 0; b2 < size; ++b2) {
                    getInstance().exchangeItems[b2] = (String)v.elementAt(b2);
                }

                getInstance().openMenu((byte)7);

                break;
            }
            case 157287040: {
                // After a successful exchange the exchange list is shown again, then the alert.
                getInstance().openMenu((byte)6);
                DialogManager.showAlert("您兑换的东西已经放入包裹中，快去看看吧");

                break;
            }
            case 160432256: {
                Player.money = ByteArray.readInt();
                Player.money = ((Player.money > 1999999999) ? 1999999999 : Player.money);
                // The refine menu opens only after this reply, once money is known.
                getInstance().openMenu((byte)5);

                break;
            }
            case 160432512: {
                final byte result;
                // Result 0 is a quote: the bag bar switches to offering the refine, and the cost
                // and material fields follow; any other result shows the limit alert.
                if ((result = ByteArray.readByte()) == 0) {
                    getInstance().inventoryMenu.enableItem(2);
                    getInstance().inventoryMenu.disableItem((byte)1);
                    getInstance().refineCost = (ByteArray.readInt());
                    getInstance().infoLabels[0].setText("精炼" + getInstance().inventoryList.getSelectedText() + "需要");
                    getInstance().infoLabels[1].setText("金钱：" + getInstance().refineCost);
                    getInstance().refineMaterial = ByteArray.readShort();
                    // A positive material id is followed by one skipped byte and the material's
                    // name.
                    if (getInstance().refineMaterial > 0) {
                        ByteArray.readByte();
                        getInstance().infoLabels[2].setText("素材：" + ByteArray.readUTF2() + "×1");
                    }
                } else {
                    DialogManager.showAlert("此物品已经达到最大精炼上限");
                }
                break;
            }
            case 160432768: {
                // Result 0 is a success, 1 a failure with a durability loss, 2 broken equipment;
                // each reads its own trailing fields.
                final byte result = ByteArray.readByte();
                final byte slot = ByteArray.readByte();

                if (result == 0) {
                    String s3 = null;
                    if (ByteArray.readByte() == 0) {
                        s3 = "看起来这宝贝变的更厉害了，快去试试它的威力吧！";
                    } else {
                        s3 = "真是意外的惊喜，您的宝贝被我弄出几个洞来，这样就能镶嵌宝石了。";
                    }

                    DialogManager.showAlert(s3);
                } else if (result == 1) {
                    ByteArray.readByte();
                    final int durabilityLoss;

                    if ((durabilityLoss = ByteArray.readInt()) == 0) {
                        DialogManager.showAlert("这怎么可能，天下第一的铁匠居然会失败，相信我，朋友，下次我一定能成功的");
                    } else {
                        DialogManager.showAlert("很遗憾，失败了，耐久减少" + durabilityLoss);
                    }
                } else if (result == 2) {
                    DialogManager.showAlert("您的装备已经损坏，不能再精炼了");
                }

                // Whatever the result, the quote is cleared: the bar offers a quote again and the
                // labels go back to their prompts.
                getInstance().inventoryMenu.enableItem(1);
                getInstance().inventoryMenu.disableItem((byte)2);
                getInstance().infoLabels[0].setText("请选择想要精炼的装备");
                getInstance().infoLabels[2].setText("需要素材：");
                getInstance().infoLabels[1].setText("需要金钱：");
                getInstance().refineMaterial = -1;
                getInstance().refineItemId = -1;

                if (result != 2) {
                    // The quoted cost is charged unless the result is 2, clamped at 0: money 300
                    // against cost 500 leaves 0.
                    Player.money -= getInstance().refineCost;
                    Player.money = ((Player.money < 0) ? 0 : Player.money);
                }

                // A slot of 0 or more, with a result other than 2, loses one item and its row text
                // is blanked.
                if (slot >= 0 && result != 2) {
                    getInstance().inventoryList.setItemText(slot, "");
                    PlayerInventoryUi.getInstance().getBag().reduceCount(slot, (byte) 1);
                }

                getInstance().infoLabels[3].setText("玩家金钱：" + Player.money);

                break;
            }
            case 161480832: {
                // The warehouse has 36 slots, and all eight setSlot fields come from the packet.
                getInstance().warehouse = new ItemSlots(36);

                for (byte b2 = 0; b2 < 36; ++b2) {
                    getInstance().warehouse.setSlot(b2, ByteArray.readShort(), ByteArray.readByte(), ByteArray.readByte(), ByteArray.readUTF2(), ByteArray.readByte(), ByteArray.readShort(), ByteArray.readByte(), ByteArray.readByte());
                }

                Player.money = ByteArray.readInt();
                Player.money = ((Player.money > 1999999999) ? 1999999999 : Player.money);
                // Warehouse money follows the player's money and feeds the withdraw cap and
                // refreshLabels(0).
                getInstance().warehouseMoney = ByteArray.readInt();
                getInstance().openMenu((byte)3);

                break;
            }
            case 161489024: {
                byte itemSlot;
                // A slot below 36 is the warehouse slot that received the items; a value of 36 or
                // more means the warehouse is full.
                if ((itemSlot = ByteArray.readByte()) < 36) {
                    byte index = (byte)getInstance().inventoryList.selectedIndex;
                    // The source row is the bag list's current row, and both tabs' action bars are
                    // refreshed afterwards.
                    getInstance().warehouse.mergeFrom(PlayerInventoryUi.getInstance().getBag(), index, itemSlot, getInstance().quantity);
                    PlayerInventoryUi.getInstance().getBag().reduceCount(getInstance().inventoryList.selectedIndex, getInstance().quantity);
                    getInstance().refreshLabels(0);
                    getInstance().refreshLabels(1);
                } else {
                    DialogManager.showAlert("仓库已没有空位，请清理");
                }

                break;
            }
            case 161493120: {
                byte itemSlot;
                if ((itemSlot = ByteArray.readByte()) < 36) {
                    // The mirror of the deposit reply: the static selectedIndex names the
                    // warehouse source and the byte the bag slot that received the items.
                    PlayerInventoryUi.getInstance().getBag().mergeFrom(getInstance().warehouse, selectedIndex, itemSlot, getInstance().quantity);
                    getInstance().warehouse.reduceCount(selectedIndex, getInstance().quantity);
                    getInstance().refreshLabels(0);
                    getInstance().refreshLabels(1);
                } else {
                    DialogManager.showAlert("背包已没有空位，请清理");
                }

                break;
            }
            case 161497216: {
                if (ByteArray.readByte() == 0) {
                    // On success the warehouse slot at the static selectedIndex is emptied;
                    // otherwise an alert says it cannot be discarded.
                    getInstance().warehouse.clearSlot(selectedIndex);
                } else {
                    DialogManager.showAlert("该物品不能丢弃");
                }

                break;
            }
            case 161501312: {
                // Rewrites all 36 warehouse slots in place without reopening the menu.
                for (byte b2 = 0; b2 < 36; ++b2) {
                    getInstance().warehouse.setSlot(b2, ByteArray.readShort(), ByteArray.readByte(), ByteArray.readByte(), ByteArray.readUTF2(), ByteArray.readByte(), ByteArray.readShort(), ByteArray.readByte(), ByteArray.readByte());
                }

                break;
            }
            case 161505408: {
                final byte result;
                if ((result = ByteArray.readByte()) == 0) {
                    // On success the deposit moves depositAmount from the player to the warehouse:
                    // 500 turns 1200 and 0 into 700 and 500.
                    getInstance().warehouseMoney += getInstance().depositAmount;
                    Player.money -= getInstance().depositAmount;
                    getInstance().infoLabels[0].setText("玩家金钱：" + Player.money);
                    getInstance().infoLabels[1].setText("仓库金钱：" + getInstance().warehouseMoney);
                } else {
                    DialogManager.showAlert("没有钱啦！");
                }

                // Both bars are refreshed even on failure, so the money rows match the balances.
                getInstance().refreshLabels(0);
                getInstance().refreshLabels(1);

                break;
            }
            case 161509504: {
                final byte result;
                if ((result = ByteArray.readByte()) == 0) {
                    // On success the withdraw moves depositAmount from the warehouse back to the
                    // player.
                    Player.money += getInstance().depositAmount;
                    getInstance().warehouseMoney -= getInstance().depositAmount;
                    getInstance().infoLabels[0].setText("玩家金钱：" + Player.money);
                    getInstance().infoLabels[1].setText("仓库金钱：" + getInstance().warehouseMoney);
                } else {
                    DialogManager.showAlert("没有钱啦！");
                }

                getInstance().refreshLabels(0);
                getInstance().refreshLabels(1);

                break;
            }
            case 162529408: {
                // These replies go to QuestManager unchanged, together with their id.
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 162529664: {
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 162529920: {
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 162530176: {
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 162530432: {
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 162530688: {
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 162530944: {
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 162531200: {
                QuestManager.handlePacket(packetId, data);
                break;
            }
            case 163577984: {
                byte b2 = 0;
                // Six option ids arrive first; the count keeps the nonzero ones and the first that
                // many are copied, so ids 12, 40, 0, 0, 0, 0 give a two-entry table and two texts
                // to read.
                final short[] optionIds = new short[6];
                for (byte b3 = 0; b3 < 6; ++b3) {
                    optionIds[b3] = ByteArray.readShort();
                    ++b2;
                    if (optionIds[b3] == 0) {
                        --b2;
                    }
                }

                getInstance().priceTable = new short[b2];
                final String[] optionTexts = new String[b2];
                for (byte b4 = 0; b4 < b2; ++b4) {
                    getInstance().priceTable[b4] = optionIds[b4];
                    optionTexts[b4] = ByteArray.readUTF2();
                }

                // Shows the texts as the NPC list's sub-menu; the next confirm in case 1 sends the
                // id at the chosen row.
                getInstance().listView.showSubMenu(optionTexts);

                break;
            }
            case 163578240: {
                // The notice body arrives here; its title was saved when the request was written.
                getInstance().noticeMessage = ByteArray.readUTF2();
                getInstance().openMenu((byte)8);

                break;
            }
            case 163643520: {
                // Status 1 carries a count and three fields per round for the list; status 2
                // carries the two win counts.
                final byte status = ByteArray.readByte();
                if (status == 1) {
                    byte count;
                    final short[] actionIds = new short[count = ByteArray.readByte()];
                    final int[] winCounts = new int[count];
                    final int[] totalCounts = new int[count];

                    for (byte b2 = 0; b2 < count; ++b2) {
                        actionIds[b2] = ByteArray.readShort();
                        winCounts[b2] = ByteArray.readInt();
                        totalCounts[b2] = ByteArray.readInt();
                    }

                    getInstance().showRankMenu(actionIds, winCounts, totalCounts);
                } else if (status == 2) {
                    final int humanWins = ByteArray.readInt();
                    final int demonWins = ByteArray.readInt();
                    getInstance().showWinRateMenu(humanWins, demonWins);
                }

                break;
            }
            case 164626560: {
                byte count;
                // Fills the static NPC name list, closes the game screen's menu and builds the
                // position panel from the names.
                NpcPositionPanel.npcNames = new String[count = ByteArray.readByte()];

                for (byte b2 = 0; b2 < count; ++b2) {
                    NpcPositionPanel.npcNames[b2] = ByteArray.readUTF2();
                }

                GameScreen.getInstance().closeMenu();
                NpcPositionPanel.getInstance().buildMenu();
                break;
            }
            case 1610613120: {
                // The bulletin title goes to GameScreen2.lastMessage, followed by the line count
                // and the lines.
                GameScreen2.lastMessage = (ByteArray.readUTF2());
                noticeCount = ByteArray.readByte();
                getInstance().noticeLines = new String[noticeCount];

                for (int n = 0; n < noticeCount; ++n) {
                    final String utf2;
                    // A null line ends the list early. noticeCount then becomes n, so
                    // buildBulletin copies only the lines before index n.
                    if ((utf2 = ByteArray.readUTF2()) == null) {
                        noticeCount = n;

                        break;
                    }

                    // Lines are numbered from 1 with surrounding spaces: the first line 'abc'
                    // becomes ' 1 abc'.
                    getInstance().noticeLines[n] = " " + (n + 1) + " " + utf2;
                }

                // Always opens type 22, whichever bulletin option was chosen.
                getInstance().openMenu((byte)22);

                break;
            }
        }
    }

    /**
     * Writes the payload for a request id into ByteArray and returns the finished bytes; ids with
     * no case give an empty payload. The quest ids return QuestManager.buildResponse straight
     * away, without the finishWrite below.
     */
    public static byte[] buildPacket(final int packetId)
    {
        ByteArray.beginWrite();

        switch (packetId) {
            case 150994944: {
                ByteArray.writeInt(sceneId);

                break;
            }
            case 152043520: {
                ByteArray.writeInt(sceneId);

                break;
            }
            case 152047616: {
                // Sends the chosen slot's id and the quantity that was set before the request.
                ByteArray.writeShortInt(buyCost);
                ByteArray.writeByte(getInstance().quantity);

                break;
            }
            case 152051712: {
                // Names the bag row from the list's current row, not from the static
                // selectedIndex.
                ByteArray.writeByteInt(getInstance().inventoryList.selectedIndex);
                ByteArray.writeByte(getInstance().quantity);

                break;
            }
            case 154140928: {
                ByteArray.writeByte(getInstance().repairSlot);

                break;
            }
            case 155189248: {
                ByteArray.writeInt(sceneId);
                // Sends the scene id and the raw stored id, so a task option sends its id plus 50.
                ByteArray.writeByteInt(getInstance().getTaskCount());

                break;
            }
            case 156237824: {
                // Pet choice is sent one-based, with the pet's name from GameData.beastNames.
                ByteArray.writeByteInt(getInstance().petList.selectedIndex + 1);
                ByteArray.writeUTF(GameData.beastNames[getInstance().petList.selectedIndex]);
                break;
            }
            case 157286400: {
                ByteArray.writeInt(sceneId);

                break;
            }
            case 157286656: {
                // Material rows are numbered after the stone rows: with five stone items, the
                // second material row sends 7.
                if (getInstance().exchangeType == 1) {
                    ByteArray.writeByte(exchangeProgress);

                    break;
                }

                if (getInstance().exchangeType == 2) {
                    ByteArray.writeByteInt(exchangeProgress + GameData.exchangeStoneItems.length);

                    break;
                }

                break;
            }
            case 157286912: {
                if (getInstance().exchangeType == 1) {
                    ByteArray.writeByte(exchangeProgress);
                } else if (getInstance().exchangeType == 2) {
                    ByteArray.writeByteInt(exchangeProgress + GameData.exchangeStoneItems.length);
                }

                // The amount field's cap of 20 keeps its text within the range Byte.parseByte
                // accepts.
                ByteArray.writeByte(Byte.parseByte(getInstance().exchangeAmount.text));

                break;
            }
            case 160432384: {
                // The same stored row serves both the quote request and the confirm request below.
                ByteArray.writeByte(getInstance().refineItemId);

                break;
            }
            case 160432640: {
                ByteArray.writeByte(getInstance().refineItemId);

                break;
            }
            case 161488896: {
                ByteArray.writeByteInt(getInstance().inventoryList.selectedIndex);
                ByteArray.writeByte(getInstance().quantity);

                break;
            }
            case 161492992: {
                ByteArray.writeByteInt(getInstance().warehouseList.selectedIndex);
                ByteArray.writeByte(getInstance().quantity);

                break;
            }
            case 161497088: {
                // A leading 1 precedes the warehouse row in the discard request.
                ByteArray.writeByteInt(1);
                ByteArray.writeByteInt(getInstance().warehouseList.selectedIndex);

                break;
            }
            case 161505280: {
                ByteArray.writeInt(getInstance().depositAmount);

                break;
            }
            case 161509376: {
                ByteArray.writeInt(getInstance().depositAmount);

                break;
            }
            case 162529280:
            case 162529536:
            case 162529792:
            case 162530048:
            case 162530304:
            case 162530816: {
                return QuestManager.buildResponse(packetId);
            }
            case 163577856: {
                ByteArray.writeInt(sceneId);

                break;
            }
            case 163578112: {
                // Sends the sub-menu entry's id and saves the entry's text as the title for the
                // notice that the reply opens.
                ByteArray.writeShort(getInstance().priceTable[getInstance().listView.subMenu.selectedIndex]);

                getInstance().itemDescription = getInstance().listView.subMenu.getSelectedItem();

                break;
            }
            case 163643392: {
                ByteArray.writeByte(pendingAction);
                break;
            }
            case 1610612992: {
                // Sends the option id from 1 to 49, or 50 for any task or out-of-range option.
                ByteArray.writeByteInt(getInstance().getMaxTaskCount());

                break;
            }
        }

        return ByteArray.finishWrite();
    }

    private static boolean isHardMode()
    {
        if (hardModeFlag == 1) {
            return true;
        }

        return false;
    }
}
