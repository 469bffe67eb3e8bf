// === Class Overview ===
// - Central controller for the auction system: menus, panels and auction packets.
// - Singleton pattern via getInstance().
// - Key responsibilities:
//   * enter(): reset state and send the opening requests
//   * handleMessage(Event): route UI events to handlers
//   * handlePacket(type, data): read server -> client auction packets
//   * buildPacket(type): write client -> server auction packets
//
// - Protocol mapping:
//   S->C:
//     234883200 Fee coefficients A, B, C; opens the trade menu
//     234881408 Player money and 7 auction rows
//     234881664 Bid result: status + player money
//     234881920 Sell allowed flag + player money
//     234882176 Sell result: 1=success, 0=insufficient deposit, 2=cannot sell
//     234882432 Status byte; 0 = auction item no longer exists
//   C->S:
//     234881536 Category filter: statusCode
//     234881280 Sell: slot, sellType, start price, buyout price, hours
//     234881792 Bid: selected row value, bid price
//     234882304 List request: statusCode, sellMode
//     234882560 Refresh: selected row value
//     234882816 Item info: pendingPrice

public final class AuctionController {
    // === Singleton Management ===
    // Singleton instance. Use getInstance() to access; cleared by clearInstance().
    private static AuctionController instance = null;

    // === UI Components: Menus ===
    private OptionList tradeMenu;            // Top-level options: Buy/Sell/My items
    private PagedMenu browsePanel;           // Category browser container
    private ListPanel categoryList;          // Category list widget inside browsePanel
    private OptionList equipMenu;            // Submenu for equipment categories
    private PagedMenu sellPanel;             // Sell panel for selecting item and pricing
    private TextLabel depositLabel;          // Shows current deposit/fee
    private ListPanel sellItemSelector;      // Inventory selection for sell source
    private OptionList itemActionMenu;       // Item actions (publish/recall, place/properties)
    private PagedMenu viewItemPanel;         // Container for auction item rows
    private ListPanel itemList;              // Row-based list of auctions
    private OptionList browseMenu;           // Row actions (details/bid/prev/next)
    private PagedMenu itemInfoPanel;         // Auction item details panel
    private OptionList itemDetailMenu;       // Submenu: Info/Refresh
    private TextInputField startPriceInput;  // Sell: starting price
    private TextInputField buyoutPriceInput; // Sell: buyout price
    private ChoiceField timeSelector;        // Sell: hours selector
    private PagedMenu bidPanel;              // Bidding panel
    private TextInputField bidInput;         // Bidding: bid price input
    private PagedMenu confirmDialog;         // Confirm sell fee dialog
    private int timeIndex;                   // Selected index in hourOptions
    private PagedMenu quantityPanel;         // Quantity prompt for sell source
    private TextInputField quantityInput;    // Quantity input for sell amount
    private int pendingCategory = 0;         // Category used to compose statusCode

    // === Flow State ===
    // Category filter sent to the server: 0 all, 1..5 weapons, 6..10 armour,
    // 15 materials, 16 consumables, 17 own items.
    public int statusCode;
    public int selectedSlot;                 // Inventory slot selected for sell
    public int sellType;                     // Sell subtype or stack size
    public int currentBid;                   // Bid price currently entered
    public String itemName = "";             // Description/name of selected item
    public int minPrice;                     // Current price/starting price
    public int buyoutPrice;                  // Buyout price

    // === Client-Side Auction Data (Server Sync) ===
    // Parallel arrays for 7 auction rows pushed by server.
    // itemData[i][2] = quantity, [3] = current price, [4] = buyout price, [5] = remaining time
    public String[] itemNames = new String[7];     // Display names
    public long[] itemPrices = new long[7];        // Row values sent with bid/refresh requests; 0 or less for empty rows
    public int[][] itemData = new int[7][6];       // Encoded attributes (see itemData comment above)

    // Page direction sent with list requests: 2 = previous page, 1 = next page
    public static byte sellMode = 1;

    // Fixed lookup tables & labels; indices align across arrays/methods
    private static final byte[] hourOptions = {2, 5, 12, 16, 24};          // Duration choices (hours)
    /**
     * Index-aligned with hourOptions. Both label arrays must keep the same length as hourOptions.
     */
    private static final String[] hourLabels = {"2小时", "5小时", "12小时", "16小时", "24小时"};
    private static final String[] durationLabels = {"非常短 ", " 短 ", " 中 ", " 长 ", "非常长"};

    // === Fee Model (Progressive) ===
    // Deposit = feeFactorA * h^2 + feeFactorB * h + feeFactorC; h from hourOptions[timeIndex]
    // Updated by server via FEE packet; used for display
    private static int feeFactorA = 0;     // Coefficient A for h^2
    private static int feeFactorB = 0;     // Coefficient B for h
    private static int feeFactorC = 0;     // Constant
    private static long pendingPrice = -1; // Row value of the shown item details (cmd 234882816)

    // === Sell Eligibility ===
    // Set by server packet 234881920. 0 disallows selling and shows an alert.
    private static byte sellAllowed = 1;

    // === Singleton Accessor ===
    // Returns the singleton instance, creating it if needed.
    public static AuctionController getInstance() {
        if (instance == null) {
            instance = new AuctionController();
        }
        return instance;
    }

    // === Lifecycle ===
    // enter(): reset and send the opening requests; the trade menu opens when the fee packet arrives
    public final void enter() {
        reset();
        GameScreen2.engine.send(67109120);
        GameScreen2.engine.send(234883072);
        GameScreen2.engine.send(234882048);
    }

    // === Event Dispatch ===
    // handleMessage(Event): main entry for UI events.
    // Dispatches by Event.type within Event.id switch.
    public final void handleMessage(Event event) {
        switch (event.id) {
            case 14002: // Entry menu
                switch (event.type) {
                    case -1979841759:
                        handleTradeMenu();
                        return;
                    case -1979841756:
                        closeTradeMenu();
                        break;
                }
                return;
            case 14003: // Category browser
                handleCategoryEvent(event);
                return;
            case 14004: // Sell panel main actions
            case 14005: // Sell subaction: publish/recall
            case 14006: // Inventory subaction: place/properties
                handleSellEvent(event);
                return;
            case 14007: // Item list
                handleBrowseEvent(event);
                return;
            case 14009:
                switch (event.type) {
                    case 2:
                        currentBid = bidInput.getValue();
                        GameScreen2.engine.send(234881280);
                        GameScreen2.engine.send(234882048);
                        return;
                    case 3:
                        closeBidPanel();
                        break;
                }
                return;
            case 14010: // Item detail actions
            case 14011: // Detail submenu: info/refresh
                handleItemMenuEvent(event);
                return;
            case 14012: // Bid panel
                handleBidEvent(event);
                return;
            case 14013: // Sell confirm
                if (event.type == 2) {
                    GameScreen2.engine.send(234881280);
                    GameScreen2.engine.send(234882048);
                }
                closeConfirmDialog();
                break;
            case 14014: // Quantity input result
                handleQuantityResult(event.type);
                return;
        }
    }

    // reset(): close transient UI panels and reset selection/state.
    public final void reset() {
        closeTradeMenu();
        closeCategoryPanel();
        closeSellPanel();
        closeViewItemPanel();
        closeBrowseMenu();
        closeItemInfo();
        itemName = "";
        minPrice = 0;
        buyoutPrice = 0;
        currentBid = 0;
        sellType = 1;
        // -1 means no bag slot is chosen. sellType 1 is the single-item default.
        selectedSlot = -1;
    }

    // clearInstance(): drop singleton to force rebuild.
    public static void clearInstance() {
        instance = null;
    }

    // === Event Handlers (UI) ===
    // handleBidEvent(Event): close panel or submit bid.
    private void handleBidEvent(Event event) {
        if (event.type == 3) {
            closeBidPanel();
            return;
        }
        if (event.type == 2) {
            submitBid();
        }
    }

    // showItemPanel(): show list of 7 auctions using parallel arrays.
    private void showItemPanel() {
        closeViewItemPanel();
        viewItemPanel = new PagedMenu("查看拍卖品");
        viewItemPanel.targetId = 14007;
        // The list is bound to the arrays current at build time, so it must be rebuilt after each
        // list packet replaces them.
        itemList = new ListPanel(viewItemPanel, DialogManager.screenWidth - 10, itemNames);
        viewItemPanel.addChild2(itemList);
        viewItemPanel.setLabels(0, "操作", "返回");
    }

    // showItemInfo(): render details for selected auction item.
    private void showItemInfo() {
        closeItemInfo();
        itemInfoPanel = new PagedMenu("查看物品");
        itemInfoPanel.targetId = 14010;
        int index = itemList.selectedIndex;
        itemInfoPanel.addBoldText("物品名字：" + itemNames[index]);
        itemInfoPanel.addBoldText("物品个数：" + itemData[index][2]);
        itemInfoPanel.addBoldText("当前价格：" + itemData[index][3]);
        itemInfoPanel.addBoldText("一口价  ：" + itemData[index][4]);
        itemInfoPanel.addBoldText("剩余时间：" + getDurationLabel(itemData[index][5]));
        Player.getInstance();
        // Player.money holds the player's money here. The list, bid-result and
        // sell-allowed packets all overwrite it with the money value they carry.
        itemInfoPanel.addBoldText("玩家金钱：" + Player.money);
        itemInfoPanel.setLabels(0, "操作", "返回");
    }

    // showItemDetailMenu(): open submenu with Info and Refresh actions.
    private void showItemDetailMenu() {
        closeItemDetailMenu();
        String[] items = {"查看物品信息", "刷新"};
        itemDetailMenu = new OptionList(items);
        itemDetailMenu.targetId = 14011;
        ((Widget) itemDetailMenu).alive = true;
    }

    // handleItemMenuEvent(Event): apply selected option.
    private void handleItemMenuEvent(Event event) {
        switch (event.type) {
            case -1979841759:
                if (itemDetailMenu.selectedIndex == 0) {
                    GameScreen2.engine.send(234882816);
                } else {
                    GameScreen2.engine.send(234882560);
                }
                closeItemDetailMenu();
                break;
            case -1979841756:
                closeItemDetailMenu();
                return;
            case 2:
                showItemDetailMenu();
                return;
            case 3:
                closeItemInfo();
                // Returning from details rebuilds the list from the current arrays instead of
                // reusing the old panel.
                showItemPanel();
                return;
            case 30:
                return;
            case 31:
                return;
        }
    }

    // closeItemDetailMenu(): hide and clean submenu.
    private void closeItemDetailMenu() {
        if (itemDetailMenu != null) {
            itemDetailMenu.destroy();
            itemDetailMenu = null;
        }
    }

    // closeItemInfo(): hide and clean info panel.
    private void closeItemInfo() {
        if (itemInfoPanel != null) {
            itemInfoPanel.destroy();
            itemInfoPanel = null;
        }
    }

    // handleBrowseEvent(Event): browse actions (info/bid/prev/next/back).
    private void handleBrowseEvent(Event event) {
        switch (event.type) {
            case -1979841759:
                if (browseMenu.selectedIndex == 1) {
                    // While the own-items list (17) is shown, bidding is refused before any
                    // request is sent.
                    if (statusCode == 17) {
                        closeBrowseMenu();
                        DialogManager.showAlert("自己的物品不能出价");
                        return;
                    }
                    long price;
                    // Rows whose value is 0 or less are treated as empty, so choosing "bid" on
                    // them only closes the menu.
                    if ((price = itemPrices[itemList.selectedIndex]) > 0L) {
                        showBidPanel();
                    }
                } else if (browseMenu.selectedIndex == 0) {
                    int index = itemList.selectedIndex;
                    if (itemNames[index] == null) {
                        closeBrowseMenu();
                        return;
                    }
                    // Empty or null names mark unused rows. The info view is skipped for them.
                    if (itemNames[index].length() == 0) {
                        closeBrowseMenu();
                        return;
                    }
                    if (itemPrices[index] > 0L) {
                        closeItemInfo();
                        showItemInfo();
                        // Remembered for the item-info request (234882816) sent later from the
                        // detail submenu, so it must be set whenever the info panel is opened.
                        pendingPrice = itemPrices[index];
                    }
                } else if (browseMenu.selectedIndex == 2) {
                    // Prev page
                    sellMode = 2;
                    GameScreen2.engine.send(234882304);
                } else if (browseMenu.selectedIndex == 3) {
                    // Next page
                    sellMode = 1;
                    GameScreen2.engine.send(234882304);
                }
                closeBrowseMenu();
                break;
            case -1979841756:
                closeBrowseMenu();
                return;
            case 2:
                showBrowseMenu();
                return;
            case 3:
                closeViewItemPanel();
                return;
        }
    }

    // showBrowseMenu(): open info/bid/page navigation submenu.
    private void showBrowseMenu() {
        closeBrowseMenu();
        String[] items = {"查看信息", "出价", "上一页", "下一页"};
        browseMenu = new OptionList(items);
        browseMenu.targetId = 14007;
        ((Widget) browseMenu).alive = true;
    }

    // closeBrowseMenu(): hide and clean browse submenu.
    private void closeBrowseMenu() {
        if (browseMenu != null) {
            browseMenu.destroy();
            browseMenu = null;
        }
    }

    // closeViewItemPanel(): hide and clean view item panel.
    private void closeViewItemPanel() {
        if (viewItemPanel != null) {
            viewItemPanel.destroy();
            viewItemPanel = null;
        }
    }

    // showTradeMenu(): open buy/sell menu.
    private void showTradeMenu() {
        closeTradeMenu();
        String[] items = {"我要买", "我要卖", "我拍卖的物品"};
        // Each time the trade menu opens, the duration returns to the first option (2 hours).
        timeIndex = 0;
        tradeMenu = new OptionList(items);
        tradeMenu.targetId = 14002;
        ((Widget) tradeMenu).alive = true;
    }

    // handleTradeMenu(): route to category browser, sell panel, or my items.
    private void handleTradeMenu() {
        switch (tradeMenu.selectedIndex) {
            case 0:
                showCategoryPanel();
                break;
            case 1:
                showSellPanel();
                return;
            case 2:
                // Category 17 also acts as the flag that blocks bidding in handleBrowseEvent, so
                // it must stay distinct from the browse category codes.
                statusCode = 17; // Fetch own items
                GameScreen2.engine.send(234882304);
                return;
        }
    }

    // showSellPanel(): open sell panel to choose source and price/time.
    private void showSellPanel() {
        closeSellPanel();
        String[] items = {"拍卖物品", "背包"};
        sellPanel = new PagedMenu(items, DialogManager.screenWidth, DialogManager.screenHeight);
        sellPanel.targetId = 14004;
        sellPanel.setLabels(0, "操作", "返回");
        sellPanel.setLabels(1, "操作", "返回");
        sellPanel.addChild2(new TextLabel(sellPanel, DialogManager.screenWidth - 10, "物品：" + itemName));
        sellPanel.addChild2(new TextLabel("起拍价："));
        startPriceInput = new TextInputField(sellPanel, 70, (byte) 2);
        startPriceInput.setMaxValue(99999999L);
        sellPanel.addChild2(startPriceInput);
        sellPanel.addChild2(new TextLabel("一口价："));
        buyoutPriceInput = new TextInputField(sellPanel, 70, (byte) 2);
        buyoutPriceInput.setMaxValue(99999999L);
        sellPanel.addChild2(buyoutPriceInput);
        timeSelector = new ChoiceField(sellPanel, DialogManager.screenWidth - 10, "设置时间", hourLabels);
        timeSelector.targetId = 14004;
        timeSelector.selectedIndex = timeIndex;
        sellPanel.addChild2(timeSelector);
        sellPanel.addChild2(depositLabel = new TextLabel("\u4fdd\u8bc1\u91d1\uff1a" + calculateDeposit()));
        sellPanel.addBoldText("按4、6键选择时间");
        Player.getInstance();
        TextLabel moneyLabel;
        ((Widget) (moneyLabel = new TextLabel("玩家金钱：" + Player.money))).enabled = true;
        sellPanel.insertChild(0, moneyLabel);
        sellItemSelector = PlayerInventoryUi.getInstance().getBag().attachView(sellPanel);
        sellPanel.insertChild(1, sellItemSelector);
    }

    // calculateDeposit(): compute y = A*h^2 + B*h + C with server-provided coefficients.
    private int calculateDeposit() {
        if (timeSelector == null) {
            return 0;
        }
        byte hours = hourOptions[timeIndex];
        // Worked example with coefficients A=1, B=2, C=3 and timeIndex 2 (h=12): 1*144 + 2*12 + 3
        // = 171. The coefficients arrive as shorts in the fee packet, and the whole sum is
        // computed in int.
        return feeFactorA * hours * hours + feeFactorB * hours + feeFactorC;
    }

    // handleSellEvent(Event): main sell panel actions and submenu routing.
    private void handleSellEvent(Event event) {
        switch (event.type) {
            case -1979841759: // Option chosen; meaning depends on the submenu (14005/14006)
                // The same option event serves both submenus. The target id tells them apart:
                // 14005 is publish/recall, and the other is the bag actions.
                if (event.id == 14005) {
                    switch (itemActionMenu.selectedIndex) {
                        case 0:
                            validateSell();
                            break;
                        case 1:
                            resetSellForm();
                            break;
                    }
                } else {
                    switch (itemActionMenu.selectedIndex) {
                        case 0:
                            prepareSell();
                            break;
                        case 1:
                            openItemInfo();
                            break;
                    }
                }
                itemActionMenu.destroy();
                break;
            case -1979841756:
                closeItemActionMenu();
                return;
            case 2:
                // Page 0 of the sell panel opens the publish/recall menu, page 1 opens the
                // place/properties menu. Any other page opens nothing.
                showItemActionMenu(sellPanel.currentIndex);
                return;
            case 3:
                closeSellPanel();
                return;
            case 4097: // Time selection changed
                timeIndex = timeSelector.selectedIndex;
                System.out.println("set FEE " + calculateDeposit());
                depositLabel.setText("保证金：" + calculateDeposit());
                return;
        }
    }

    // submitBid(): validate and send bid.
    private void submitBid() {
        currentBid = bidInput.getValue();
        // A bid at or above the buyout is sent as exactly the buyout. A bid below the current
        // price shows an alert and nothing is sent. A bid equal to the current price is accepted
        // locally.
        if (currentBid >= buyoutPrice) {
            currentBid = buyoutPrice;
        } else if (currentBid < minPrice) {
            DialogManager.showAlert("出价低于当前价");
            return;
        }
        GameScreen2.engine.send(234881792);
    }

    // showBidPanel(): open bid input.
    private void showBidPanel() {
        closeBidPanel();
        bidPanel = new PagedMenu("竞标物品", DialogManager.screenWidth, 150);
        bidPanel.targetId = 14012;
        bidPanel.offsetX = 0;
        bidPanel.setY(30);
        minPrice = itemData[itemList.selectedIndex][3];
        buyoutPrice = itemData[itemList.selectedIndex][4];
        bidPanel.addChild2(new TextLabel("当前价格：" + minPrice));
        bidPanel.addChild2(new TextLabel("一口价  ：" + buyoutPrice));
        bidPanel.addChild2(new TextLabel("请输入您的出价："));
        bidInput = new TextInputField(bidPanel, 70, (byte) 2);
        // Caps the input at the lower of the buyout and the player's money. For example, with a
        // buyout of 500 and money of 320, the cap is 320.
        int maxBid = buyoutPrice;
        if (Player.money < buyoutPrice) {
            maxBid = Player.money;
        }
        bidInput.setMaxValue((long) maxBid);
        bidPanel.addChild2(bidInput);
        bidPanel.setLabels(0, "确定", "取消");
    }

    // closeBidPanel(): close bid panel.
    private void closeBidPanel() {
        if (bidPanel != null) {
            bidPanel.destroy();
            bidPanel = null;
        }
    }

    // === Sell Operations ===
    // validateSell(): local checks before sending sell request.
    private void validateSell() {
        // sellAllowed is static and holds its value from the last 234881920 packet, so this check
        // is made before any input is read.
        if (sellAllowed == 0) {
            DialogManager.showAlert("拍卖已达上限，不能再拍卖物品");
            return;
        }
        minPrice = startPriceInput.getValue();
        buyoutPrice = buyoutPriceInput.getValue();
        timeIndex = timeSelector.selectedIndex;
        if (itemName == null) {
            DialogManager.showAlert("请选择卖品！");
            return;
        }
        if (itemName.length() < 1) {
            DialogManager.showAlert("请选择卖品！");
            return;
        }
        // Only a zero start price is rejected. The buyout may equal the start price but not be
        // lower.
        if (minPrice == 0) {
            DialogManager.showAlert("请输入价格，价格不可以为0");
            return;
        }
        if (buyoutPrice < minPrice) {
            DialogManager.showAlert("一口价不能低于起拍价");
            return;
        }
        showConfirmSell();
    }

    // showConfirmSell(): show confirm dialog with calculated deposit.
    private void showConfirmSell() {
        closeConfirmDialog();
        confirmDialog = DialogManager.createDialog(14013, "手续费",
                "确定拍卖这个物品吗？需要保证金" + calculateDeposit());
    }

    // closeConfirmDialog(): hide and clean confirm dialog.
    private void closeConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.destroy();
            confirmDialog = null;
        }
    }

    // resetSellForm(): clear the chosen item and reopen the sell panel.
    private void resetSellForm() {
        itemName = "";
        selectedSlot = -1;
        // Unlike reset(), which sets 1, this leaves sellType at 0 until a new item is chosen
        // through startSell.
        sellType = 0;
        showSellPanel();
    }

    // prepareSell(): select bag slot (may prompt quantity if stackable).
    private void prepareSell() {
        int index = sellItemSelector.selectedIndex;
        byte count = PlayerInventoryUi.getInstance().getBag().countAt(index);
        String name;
        if ((name = PlayerInventoryUi.getInstance().getBag().nameAt(index)) == null) {
            DialogManager.showAlert("拍卖品不可以为空");
            return;
        }
        if (name.length() == 0) {
            DialogManager.showAlert("拍卖品不可以为空");
            return;
        }
        if (PlayerInventoryUi.getInstance().getBag().isSingleLevel(index)) {
            // Two separate bag checks with different alerts. isSingleLevel blocks trading in
            // general, and a false isFlagged blocks auctioning.
            DialogManager.showAlert("此物品已绑定，不能交易");
            return;
        }
        boolean sellable;
        if (!(sellable = PlayerInventoryUi.getInstance().getBag().isFlagged(index))) {
            DialogManager.showAlert("此物品已绑定，不能拍卖");
            return;
        }
        // A single item skips the quantity prompt. Stacks prompt with the maximum set to the stack
        // count.
        if (count == 1) {
            startSell(1, name);
            return;
        }
        showQuantityPanel(count);
    }

    // 开始拍卖
    private void startSell(int sellType, String itemName) {
        // The bag slot is taken from the selector at confirmation time, not when the menu opened.
        selectedSlot = sellItemSelector.selectedIndex;
        this.sellType = sellType;
        if (sellType == 1) {
            this.itemName = itemName;
        } else {
            // For a quantity above 1, the count is appended to the shown name. For example,
            // selling 5 gives the name followed by "5".
            this.itemName = itemName + sellType;
        }
        showSellPanel();
    }

    // 显示数量输入对话框
    private void showQuantityPanel(int quantity) {
        closeQuantityPanel();
        quantityPanel = new PagedMenu();
        quantityPanel.targetId = 14014;
        quantityPanel.addChild2(new TextLabel("请输入数量"));
        quantityInput = new TextInputField(quantityPanel, 100, (byte) 2);
        quantityInput.setMaxValue((long) quantity);
        quantityPanel.addChild2(quantityInput);
        quantityPanel.setHeight(92);
        // Centres the prompt vertically. For example, a screen height of 320 with a height of 92
        // gives y = 114.
        quantityPanel.setY((DialogManager.screenHeight - quantityPanel.height) / 2);
        quantityPanel.setLabels(0, "确定", "返回");
    }

// 处理数量输入结果
    private void handleQuantityResult(int result) {
        if (result == 3) {
            closeQuantityPanel();
            return;
        }
        if (result == 2) {
            int count = quantityInput.getValue();
            closeQuantityPanel();
            // A quantity of 0 is ignored and the item stays unselected.
            if (count > 0) {
                startSell(count, PlayerInventoryUi.getInstance().getBag().nameAt(sellItemSelector.selectedIndex));
            }
        }
    }

// 关闭数量对话框
    private void closeQuantityPanel() {
        if (quantityPanel != null) {
            quantityPanel.destroy();
            quantityPanel = null;
        }
    }

    // openItemInfo(): show item info for selected bag item.
    private void openItemInfo() {
        TradeController.handleTextInput(sellItemSelector);
    }

// showItemActionMenu(int): 显示物品操作菜单
    private void showItemActionMenu(int kind) {
        closeItemActionMenu();
        if (kind == 0) {
            String[] items = {"发布拍卖", "取回物品"};
            itemActionMenu = new OptionList(items);
            itemActionMenu.targetId = 14005;
        } else if (kind == 1) {
            String[] items = {"放置物品", "查看属性"};
            itemActionMenu = new OptionList(items);
            itemActionMenu.targetId = 14006;
        }
        if (itemActionMenu != null) {
            ((Widget) itemActionMenu).alive = true;
        }
    }

// closeSellPanel(): 关闭卖出面板
    private void closeSellPanel() {
        if (sellPanel != null) {
            sellPanel.destroy();
            sellPanel = null;
        }
    }

// closeItemActionMenu(): 关闭物品操作菜单
    private void closeItemActionMenu() {
        if (itemActionMenu != null) {
            itemActionMenu.destroy();
            itemActionMenu = null;
        }
    }

    // showCategoryPanel(): 显示分类浏览面板
    private void showCategoryPanel() {
        closeCategoryPanel();
        browsePanel = new PagedMenu("");
        browsePanel.addChild2(new TextLabel("请选择要查看的物品"));
        browsePanel.targetId = 14003;
        String[] items = {"所有物品", "武器类", "防具类", "素材类", "消耗品"};
        categoryList = null;
        categoryList = new ListPanel(browsePanel, DialogManager.screenWidth - 10, items);
        browsePanel.addChild2(categoryList);
        browsePanel.setLabels(0, "选择", "返回");
    }

    // showCategoryItems(int): 显示装备子类菜单
    private void showCategoryItems(int category) {
        if (equipMenu != null) {
            equipMenu.destroy();
            equipMenu = null;
        }
        if (category == 1) {
            String[] items = {"刀", "剑", "斧", "杖", "珠"};
            equipMenu = new OptionList(items);
        } else if (category == 6) {
            String[] items = {"头盔", "铠甲", "护腿", "鞋子", "饰品"};
            equipMenu = new OptionList(items);
        }
        if (equipMenu != null) {
            equipMenu.targetId = 14003;
            ((Widget) equipMenu).alive = true;
            // The base category is recorded only when a submenu was actually created (1 or 6).
            pendingCategory = category;
        }
    }

// closeEquipMenu(): 关闭装备菜单
    private void closeEquipMenu() {
        if (equipMenu != null) {
            equipMenu.destroy();
            equipMenu = null;
        }
    }

// handleCategoryEvent(Event): 处理分类事件
    private void handleCategoryEvent(Event event) {
        switch (event.type) {
            case -1979841759: // 选择子类，组合类别编号
                // Composes the filter from the submenu base plus the picked entry. Weapons use
                // base 1, so they map to 1..5. Armour uses base 6, so its second entry sends
                // 6+1=7. Relies on equipMenu still being open when its option event arrives.
                statusCode = pendingCategory + equipMenu.selectedIndex;
                GameScreen2.engine.send(234881536);
                closeEquipMenu();
                break;
            case -1979841756:
                closeEquipMenu();
                return;
            case 2:
                switch (categoryList.selectedIndex) {
                    case 0:
                        statusCode = 0;
                        GameScreen2.engine.send(234881536);
                        return;
                    case 1:
                        showCategoryItems(1);
                        return;
                    case 2:
                        showCategoryItems(6);
                        break;
                    case 3:
                        statusCode = 15;
                        GameScreen2.engine.send(234881536);
                        return;
                    case 4:
                        statusCode = 16;
                        GameScreen2.engine.send(234881536);
                        return;
                }
                return;
            case 3:
                closeCategoryPanel();
                return;
        }
    }

// closeCategoryPanel(): 关闭分类浏览面板
    private void closeCategoryPanel() {
        if (browsePanel != null) {
            browsePanel.destroy();
            browsePanel = null;
        }
    }

// closeTradeMenu(): 关闭交易菜单
    private void closeTradeMenu() {
        if (tradeMenu != null) {
            tradeMenu.destroy();
            tradeMenu = null;
        }
    }

// getSelectedPrice(): 获取选中行的值
    private long getSelectedPrice() {
        // Returns -1 when no list has been built yet. That value is what gets sent as the row
        // value.
        if (itemPrices == null) {
            return -1L;
        }
        if (itemList == null) {
            return -1L;
        }
        return itemPrices[itemList.selectedIndex];
    }

    // handlePacket(type, data): deserialize known packets and update UI state.
    // 处理来自服务器的数据包。其功能是：读取服务器发来的拍卖物品列表、状态、价格等信息，并将其存储在拍卖控制器实例中，以便后续显示给用户。
    public static void handlePacket(int packetType, byte[] data) {
        PacketBuffer reader = new PacketBuffer(data);
        // Makes sure the singleton exists, because this static handler reads and writes through
        // the instance field directly.
        getInstance();
        switch (packetType) {
            case 234881408:  // 物品列表返回
                int index = 0;
                Player.getInstance();
                Player.money = reader.readInt();
                // Two ints after the player money are read and discarded to keep the reader
                // aligned.
                reader.readInt();
                reader.readInt();
                // Each list packet replaces all three arrays rather than overwriting them. Any
                // reference taken to the old arrays keeps showing the old rows, which is why
                // showItemPanel rebuilds the list afterwards.
                instance.itemNames = null;
                instance.itemPrices = null;
                instance.itemData = null;
                instance.itemNames = new String[7];
                instance.itemPrices = new long[7];
                instance.itemData = new int[7][6];
                index = 0;
                // Reads exactly 7 rows, each in this order: long row value, string name, three
                // bytes, two ints (current price, buyout), then a short (remaining time). This
                // order must match the server layout field for field.
                while (index < 7) {
                    instance.itemPrices[index] = reader.readLong();
                    instance.itemNames[index] = reader.readUTF2();
                    instance.itemData[index][0] = reader.readByte();
                    instance.itemData[index][1] = reader.readByte();
                    instance.itemData[index][2] = reader.readByte();
                    instance.itemData[index][3] = reader.readInt();
                    instance.itemData[index][4] = reader.readInt();
                    instance.itemData[index][5] = reader.readShort();
                    index++;
                }
                instance.showItemPanel();
                return;
            case 234881664:  // 出价结果
                index = 0;
                byte bidStatus = reader.readByte();
                Player.getInstance();
                Player.money = reader.readInt();
                String statusMessage = null;
                if (bidStatus == 1) {
                    statusMessage = "出价被接受！";
                    instance.minPrice = instance.currentBid;
                    // On an accepted bid, the local row's current price becomes the bid. This
                    // keeps later views consistent without re-fetching the list.
                    index = instance.itemList.selectedIndex;
                    instance.itemData[index][3] = instance.minPrice;
                    instance.showBidPanel();
                } else if (bidStatus == 2) {
                    statusMessage = "一口价被接受！";
                } else if (bidStatus == 3) {
                    statusMessage = "该物品已卖出！";
                } else if (bidStatus == 4) {
                    statusMessage = "出价不够高！";
                } else if (bidStatus == 5) {
                    statusMessage = "该物品是你拍卖的!";
                } else if (bidStatus == 6) {
                    statusMessage = "你是当前最高出价者!";
                }
                instance.closeBidPanel();
                DialogManager.showAlert(statusMessage);
                return;
            case 234881920:  // 拍卖可用性检查
                sellAllowed = reader.readByte();
                Player.getInstance();
                Player.money = reader.readInt();
                return;
            case 234882176:  // 拍卖操作结果
                index = 0;
                byte resultCode = reader.readByte();
                String resultMessage = "";
                if (resultCode == 1) {
                    resultMessage = "拍卖成功!";
                } else if (resultCode == 0) {
                    resultMessage = "保证金不足！";
                } else if (resultCode == 2) {
                    resultMessage = "物品不可以拍卖！";
                }
                // Every sell result, including failures, clears the chosen item, prices and slot.
                instance.reset();
                DialogManager.showAlert(resultMessage);
                return;
            case 234882432:  // 拍卖物品状态
                byte cancelReason = reader.readByte();
                // The int and short after the status byte are skipped. Only the status byte is
                // used.
                reader.readInt();
                reader.readShort();
                if (cancelReason == 0) {
                    DialogManager.showAlert("拍卖物品已不存在!");
                    return;
                }
                return;
            case 234883200:  // 拍卖手续费信息
                feeFactorA = reader.readShort();
                feeFactorB = reader.readShort();
                feeFactorC = reader.readShort();
                // The trade menu opens only here, once the fee coefficients are known. enter()
                // never opens it itself, so deposits shown afterwards use the fresh values.
                DialogManager.dismissNotice();
                instance.showTradeMenu();
                return;
        }
    }

    // buildPacket(type): serialize client->server commands from instance state.
    // 构建发送给服务器的拍卖数据包。其功能是：根据不同的操作类型（如出售物品、查询价格、更新拍卖信息等），将当前状态的数据封装成特定格式的数据包。
    public static byte[] buildPacket(int packetType) {
        // Same reason as in handlePacket: the static writer reads fields through the instance.
        getInstance();
        PacketBuffer writer = new PacketBuffer();
        switch (packetType) {
            case 234881280: // 发布拍卖
                // Sell layout: byte slot, byte sellType, int start price, int buyout, and byte
                // hours. The hours byte is the actual hour value, not the index, so timeIndex 3
                // sends 16.
                writer.writeByte(instance.selectedSlot);
                writer.writeByte(instance.sellType);
                writer.writeInt(instance.minPrice);
                writer.writeInt(instance.buyoutPrice);
                writer.writeByte(getHourValue());
                System.out.println("TIMEINDEX = " + instance.timeIndex);
                break;
            case 234881536: // 设置拍卖类别过滤
                writer.writeByte(instance.statusCode);
                break;
            case 234881792:  // 出价
                // Bid layout: the selected row's long value, then the bid as an int. The row
                // value is -1 when no list is shown.
                writer.writeLong(instance.getSelectedPrice());
                writer.writeInt(instance.currentBid);
                break;
            case 234882304:  // 请求拍卖品列表
                writer.writeByte(instance.statusCode);
                // List request: category byte first, then the page direction byte (1 next, 2
                // previous).
                writer.writeByte(sellMode);
                break;
            case 234882560:  // 刷新
                writer.writeLong(instance.getSelectedPrice());
                break;
            case 234882816:  // 查看物品信息
                writer.writeLong(pendingPrice);
                break;
        }
        return writer.toByteArray();
    }

    // 获取小时数的值
    private static int getHourValue() {
        // Converts the stored index into hours, for example index 0 becomes 2.
        return hourOptions[instance.timeIndex];
    }

    // 获取时长标签
    private static String getDurationLabel(int minutes) {
        String label = null;
        int length = hourOptions.length;
        int index = 0;
        while (index < length) {
            // The remaining time is compared in minutes against hourOptions*60, giving limits of
            // 120, 300, 720, 960 and 1440. For example, 200 minutes is not below 120 but is below
            // 300, so it gets " 短 ". The first limit that is greater wins.
            if (minutes < hourOptions[index] * 60) {
                label = durationLabels[index];
                break;
            }
            index++;
        }
        // Values of 1440 minutes or more match no limit, so they fall back to the last label, the
        // same one used for the 960..1439 band.
        if (label == null) {
            label = durationLabels[durationLabels.length - 1];
        }
        return label;
    }
}
