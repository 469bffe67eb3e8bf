/**
 * Runs a player-to-player trade session through a chain of dialogs and server messages, with its
 * state held in one lazily created shared instance. Incoming packets enter through handlePacket,
 * which reads fields with ByteArray and then opens a request prompt, reports a status code, loads
 * the opponent's locked offer or ends the session. When the engine sends an action code,
 * buildResponse writes that message's body. Dialog events return through onMessage, keyed by
 * target ids 13001, 13002, 13003, 13005 and 13006, and go to the menu, item-selection, amount and
 * request handlers. Six-slot parallel arrays hold each side's offer, and resetState must run
 * before a session so that empty own slots read 100.
 */
public final class TradeController {
	private static TradeController instance;
	/**
	 * Becomes false once a request prompt or trade view opens, and true again after resetTrade or
	 * a refusal; while false, requestTrade refuses new requests.
	 */
	private static boolean idle = true;
	// set when an incoming trade request has to be answered automatically
	private static boolean requestPending = false;

	/**
	 * Holds either the accept/refuse prompt (target 13002) or the main trade dialog (target
	 * 13001); closeMainDialog destroys whichever one is current.
	 */
	private PagedMenu menuDialog;

	private PagedMenu itemDialog;

	private PagedMenu requestDialog;

	/**
	 * Money offered by this player; showTradeDialog rebuilds it from myMoney, and it stops being
	 * editable once locked.
	 */
	private TextInputField amountField;
	private PagedMenu amountDialog;
	/**
	 * Quantity field of the amount dialog; handleAmountResult reads it before the dialog is
	 * destroyed.
	 */
	private TextInputField amountInput;

	//active slot list in the inventory dialog
	private ItemSlots inventory;

	/**
	 * Bag view attached to itemDialog; its selectedIndex is the bag index that gets offered.
	 */
	private ListPanel selectedItem;

	private ListPanel itemList;
	/**
	 * Lists the opponent's offered items from opponentLabels; getSelectedIndex and the 218105088
	 * body read its selection.
	 */
	private ListPanel moneyField;
	private OptionList menu;

	//id of trading target
	private int opponentId = -1;
	private String opponentName;

	private boolean locked = false;
	private boolean opponentLocked = false;
	/**
	 * Copied from amountField when adding items or locking, so a rebuilt dialog keeps the typed
	 * amount.
	 */
	private int myMoney = 0;
	/**
	 * Opponent's money, read from the lock packet.
	 */
	private int money = 0;

	/**
	 * Per own slot, the bag index of the offered item, or 100 when the slot is empty; the arrays
	 * start as zeros until resetState fills in 100.
	 */
	private int[] itemIds = new int[6];
	private int[] itemCounts = new int[6];
	/**
	 * Per own slot, the inventory.idAt value of the item, or -1 when the slot is empty;
	 * setSelected ignores -1.
	 */
	private int[] itemSlots = new int[6];
	/**
	 * Item snapshots taken when an item is offered, used by retrieveItem to put the item back in
	 * the bag.
	 */
	private ItemInfo[] itemRefs = new ItemInfo[6];
	private String[] itemLabels = new String[]{"", "", "", "", "", ""};

	private int[] opponentPrices = new int[6];
	private int[] opponentCounts = new int[6];
	private int[] opponentSlots = new int[6];
	private String[] opponentLabels = new String[]{"", "", "", "", "", ""};

	private void closeMainDialog() {
		if (menuDialog != null) {
			menuDialog.destroy();
			menuDialog = null;
		}
	}

	private void closeMenu() {
		if (menu != null) {
			menu.destroy();
			menu = null;
		}
	}

	public static void clearInstance() {
		instance = null;
	}

	public static TradeController getInstance() {
		if (instance == null) {
			instance = new TradeController();
		}

		return instance;
	}

	/**
	 * Replaces every array with a fresh one instead of clearing it, so the list panels built
	 * afterwards show empty labels.
	 */
	private void resetState() {
		locked = false;
		opponentLocked = false;
		itemIds = new int[6];
		itemSlots = new int[6];
		// 100 marks an empty trade slot
		for (int i = 0, length = itemIds.length; i < length; i++) {
			itemIds[i] = 100;
			itemSlots[i] = -1;
		}

		itemRefs = new ItemInfo[6];
		itemCounts = new int[6];
		itemLabels = new String[]{"", "", "", "", "", ""};
		opponentPrices = new int[6];
		opponentCounts = new int[6];
		opponentSlots = new int[6];
		opponentLabels = new String[]{"", "", "", "", "", ""};
		myMoney = 0;
		money = 0;
	}

	/**
	 * A busy player sends 218104832 and gets no prompt; otherwise the answer comes back through
	 * onMessage under target 13002.
	 */
	private void requestTrade(int opponentId, String opponentName) {
		if (!idle) {
			GameScreen2.engine.send(218104832);
			return;
		}
		this.opponentName = opponentName;
		this.opponentId = opponentId;

		closeMainDialog();
		menuDialog = DialogManager.showDefaultDialog("", opponentName + "想和你交易");

		menuDialog.setLabels(0, "接受", "拒绝");
		idle = false;

		menuDialog.targetId = 13002;
	}

	/**
	 * Code 0 means the request was accepted and starts the trade. Codes 1 to 6 post chat lines:
	 * opponent already trading, offline, refused, no reply in time, out of range, busy. Any other
	 * code only dismisses the notice. It uses instance, which handlePacket creates first.
	 */
	private static void showTradeError(byte code) {
		DialogManager.dismissNotice();

		if (code == 0) {
			instance.beginTrade();
		} else if (code == 1) {
			ChatManager.addHistory((byte) 7, "对方正处于交易状态");
		} else if (code == 2) {
			ChatManager.addHistory((byte) 7, "对方不在线");
		} else if (code == 3) {
			ChatManager.addHistory((byte) 7, "对方拒绝交易");
		} else if (code == 4) {
			ChatManager.addHistory((byte) 7, "对方在规定时间内没有响应");
		} else if (code == 5) {
			ChatManager.addHistory((byte) 7, "对方超出范围");
		} else if (code == 6) {
			ChatManager.addHistory((byte) 7, "对方忙");
		}
	}

	/**
	 * Returns -1 when there is no instance or no opponent list yet, for example before the first
	 * trade view.
	 */
	private static int getSelectedIndex() {
		if (instance == null) {
			return -1;
		}
		if (instance.moneyField == null) {
			return -1;
		}
		return instance.moneyField.selectedIndex;
	}

	private void closeItemDialog() {
		if (itemDialog != null) {
			itemDialog.destroy();
			itemDialog = null;
		}
	}

	private void closeAmountDialog() {
		if (amountDialog != null) {
			amountDialog.destroy();
			amountDialog = null;
		}
	}

	private static void notifyServer() {
		GameScreen2.engine.send(67109120);
	}

	public final void onMessage(Event event) {
		int action = event.id;
		int eventType = event.type;

		// 13001 (main dialog) and 13003 (item dialog) share event types: -1979841759 runs the
		// chosen option, -1979841756 closes the option list, 2 opens options and 3 goes back. Back
		// on the main dialog cancels the whole trade.
		switch (action) {
			case 13001:
				switch (eventType) {
					case -1979841759:
						handleMenuAction();
						return;

					case -1979841756:
						closeMenu();
						return;

					case 2:
						openActionMenu(action);
						return;

					case 3:
						GameScreen2.engine.send(218104832);
						resetTrade();
						return;

				}
				return;


			// The answer to the request prompt: 2 accepts and opens the trade view, 3 refuses and
			// frees the player for new requests.
			case 13002:
				switch (eventType) {
					case 2:
						GameScreen2.engine.send(218104064);
						beginTrade();
						return;

					case 3:
						GameScreen2.engine.send(218104832);
						closeMainDialog();

						idle = true;
						return;

				}
				return;


			case 13003:
				switch (eventType) {
					case -1979841759:
						handleMenuAction();
						return;

					case -1979841756:
						closeMenu();
						return;

					case 2:
						openActionMenu(action);
						return;

					case 3:
						closeItemDialog();
						showTradeDialog();
						return;

				}
				return;


			case 13005:
				handleAmountResult(eventType);
				return;

			case 13006:
				GameScreen2.engine.send(218104832);
				closeRequestDialog();
				return;

		}
	}

	/**
	 * Closes all five dialogs but keeps the offer arrays; the next beginTrade clears them.
	 */
	public final void resetTrade() {
		closeMainDialog();
		closeAmountDialog();
		closeMenu();
		closeItemDialog();
		closeRequestDialog();
		idle = true;
	}

	/**
	 * State is reset before showTradeDialog because the list panels are built from the item and
	 * opponent label arrays.
	 */
	private void beginTrade() {
		notifyServer();
		resetState();

		showTradeDialog();
	}

	/**
	 * Rebuilds the dialog from scratch on each call, so after an opponent lock packet it shows the
	 * new labels and money. Page 0 holds this player's items and money field, page 1 the
	 * opponent's items.
	 */
	private void showTradeDialog() {
		closeMainDialog();
		String[] titles = new String[]{"交易界面", "交易界面"};
		menuDialog = new PagedMenu(titles, DialogManager.screenWidth, DialogManager.screenHeight);
		menuDialog.targetId = 13001;

		itemList = new ListPanel(menuDialog, (short) (DialogManager.screenWidth - 20), itemLabels);
		itemList.title = Player.getInstance().name;                                //自己背包的主题名

		moneyField = new ListPanel(menuDialog, (short) (DialogManager.screenWidth - 20), opponentLabels);
		moneyField.title = opponentName;


		menuDialog.insertChild(0, itemList);
		menuDialog.insertChild(1, moneyField);

		//金钱的文本控件
		menuDialog.insertChild(0, new TextLabel("交易的金钱："));
		menuDialog.insertChild(1, new TextLabel("金钱：" + money));


		if (myMoney < 0) {
			myMoney = 0;
		}
		amountField = new TextInputField(menuDialog, 120, (byte) 2);
		amountField.setText("" + myMoney);
		// The input cap is the player's money clamped at zero; for example, a balance of -5 gives
		// a cap of 0.
		int balance = Player.money;
		if (balance <= 0) {
			balance = 0;
		}
		amountField.setMaxValue((long) balance);

		if (locked) {
			amountField.editable = false;
		}

		menuDialog.insertChild(0, amountField);
		menuDialog.addBoldText("您的金钱：" + balance);
		menuDialog.setLabels(0, "操作", "返回");
		menuDialog.setLabels(1, "查看", "返回");
	}

	/**
	 * On page 0 the six options match handleMenuAction cases 0 to 5. On page 1 it acts only once
	 * the opponent has locked and a non-empty row is chosen; it then sends 218105088, whose body
	 * carries that row index.
	 */
	private void openActionMenu(int action) {
		closeMenu();

		if (action == 13001) {
			if (menuDialog.currentIndex == 0) {
				menu = new OptionList(new String[]{"取回物品", "添加物品", "查看物品", "取回金钱", "锁定", "交易"});
				menu.targetId = action;
				menu.alive = true;
			} else {
				int i = getSelectedIndex();
				if (i == -1) {
					return;
				}
				if (!opponentLocked) {
					return;
				}

				String s = moneyField.getSelectedText();
				if (s == null) {
					return;
				}
				if (s.length() == 0) {
					return;
				}

				GameScreen2.engine.send(218105088);
			}
		} else if (action == 13003) {
			menu = new OptionList(new String[]{"放置", "返回"});
			menu.targetId = action;
			menu.alive = true;
		}
	}

	/**
	 * menu.targetId tells the trade options (13001) apart from the bag options (13003). The option
	 * list is always closed at the end, so no case may use menu afterwards.
	 */
	private void handleMenuAction() {
		if (menu.targetId == 13001) {
			switch (menu.selectedIndex) {
				case 0:
					retrieveItem();
					break;

				case 1:
					// Saved before opening the bag, because returning from the bag rebuilds
					// amountField from myMoney.
					myMoney = amountField.getValue();

					openItemSelection();
					break;

				case 2:
					// An empty slot passes -1, which setSelected ignores.
					setSelected(itemSlots[itemList.selectedIndex]);
					break;

				case 3:
					if (locked) {
						DialogManager.showAlert("交易已锁定，无法取回金钱");
					} else {
						amountField.setText("0");
					}
					break;

				case 4:
					if (!locked) {
						myMoney = amountField.getValue();

						// The body of 218104320 is built from myMoney and the item arrays in
						// buildResponse.
						GameScreen2.engine.send(218104320);
						locked = true;
						amountField.editable = false;

						DialogManager.dismissNotice();
					}
					break;

				case 5:
					confirmTrade();
					break;

			}
		} else {
			switch (menu.selectedIndex) {
				case 0:
					// An empty bag slot is ignored and a bound, unflagged item is refused. A stack
					// larger than 1 asks for a quantity; otherwise one item is offered.
					int id = selectedItem.selectedIndex;

					if (inventory.idAt(id) == 0) {
						break;
					}

					if (inventory.isFlagged(id) == false) {
						if (inventory.isSingleLevel(id)) {
							DialogManager.showAlert("此物品已绑定,不能交易");

							break;
						}
					}

					byte count = inventory.countAt(id);

					if (count > 1) {
						askAmount(count);
					} else {
						offerItem(1);
					}
					break;

				case 1:
					closeItemDialog();
					showTradeDialog();
					break;

			}
		}
		closeMenu();
	}

	/**
	 * Both sides must be locked before the final confirmation is sent.
	 */
	private void confirmTrade() {
		if (!locked) {
			DialogManager.showAlert("你还未锁定");
			return;
		}
		if (!opponentLocked) {
			DialogManager.showAlert("对方还未锁定");
			return;
		}
		GameScreen2.engine.send(218104576);

		DialogManager.dismissNotice();
		DialogManager.showAlert("等待对方交易。");
	}

	/**
	 * error stays 0 when nothing is placed, becomes 1 when a free slot takes the item, and 2 when
	 * all six slots are full. Example: offering 2 from a stack of 5 at bag index 3 fills the first
	 * slot whose id is 100. It stores 3 and count 2, labels the slot with the name followed by
	 * "2", and calls reduceCount with 2.
	 */
	private void offerItem(int count) {
		int error = 0;
		int id = selectedItem.selectedIndex;
		if (inventory.idAt(id) != 0) {
			if (inventory.isSingleLevel(id)) {
				DialogManager.showAlert("此物品已绑定，不能交易");
				return;
			} else {
				if (inventory.isFlagged(id)) {
					for (int i = 0, length = itemIds.length; i < length; i++) {
						if (itemIds[i] == 100) {
							itemIds[i] = id;
							itemSlots[i] = inventory.idAt(id);
							itemCounts[i] = count;
							byte num = inventory.countAt(id);

							String name = inventory.nameAt(id);
							itemLabels[i] = name + count;
							itemRefs[i] = inventory.snapshot(id);

							if (num == 1 && count == 1) {
								inventory.clearSlot(id);
							} else {
								inventory.reduceCount(id, (byte) count);
							}
							error = 1;
							break;
						}
					}
					if (error == 0) {
						error = 2;
					}
				}
			}
		}

		// Reopening the bag view refreshes it after any outcome.
		openItemSelection();

		if (error == 0) {
			DialogManager.showAlert("此物品已绑定，不能交易");
		} else if (error == 2) {
			DialogManager.showAlert("最多可以交易6个物品");
		}
	}

	/**
	 * The quantity is capped at the stack size. The dialog is 92 high and centred as (screenHeight
	 * - 92) >> 1; for example, a height of 320 gives y 114.
	 */
	private void askAmount(int amount) {
		closeAmountDialog();
		amountDialog = new PagedMenu();
		amountDialog.targetId = 13005;
		amountDialog.addChild2(new TextLabel("请输入数量"));
		amountInput = new TextInputField(amountDialog, 100, (byte) 2);
		amountInput.setMaxValue((long) amount);
		amountDialog.addChild2(amountInput);
		amountDialog.setHeight(92);
		amountDialog.setY((short) (DialogManager.screenHeight - amountDialog.height >> 1));
		amountDialog.setLabels(0, "确定", "返回");
	}

	private void handleAmountResult(int action) {
		if (action == 3) {
			closeAmountDialog();
		} else if (action == 2) {
			int i = amountInput.getValue();
			closeAmountDialog();

			// Zero or a blank entry offers nothing.
			if (i > 0) {
				offerItem(i);
			}
		}
	}

	/**
	 * Clears the selected slot in every parallel array, then puts the snapshot back at its stored
	 * bag index.
	 */
	private void retrieveItem() {
		if (locked) {
			DialogManager.showAlert("已经锁定，不能再取回物品。");
			return;
		}
		int id = itemList.selectedIndex;
		if (itemIds[id] == 100) {
			return;
		}

		byte srcSlot = (byte) itemIds[id];
		itemIds[id] = 100;
		itemSlots[id] = -1;
		itemCounts[id] = 0;

		itemLabels[id] = "";
		itemList.setItemText(id, "");


		inventory.restore(srcSlot, itemRefs[id]);
		itemRefs[id] = null;
	}

	/**
	 * Fetches the bag on every call, so inventory and selectedItem always refer to the current
	 * view.
	 */
	private void openItemSelection() {
		if (locked) {
			DialogManager.showAlert("已经锁定，不能再添加物品。");
			return;
		}
		closeItemDialog();

		itemDialog = new PagedMenu();
		itemDialog.targetId = 13003;
		PlayerInventoryUi inventoryUi = PlayerInventoryUi.getInstance();

		inventory = inventoryUi.getBag();
		selectedItem = inventory.attachView(itemDialog);
		itemDialog.addChild2(selectedItem);
		itemDialog.setLabels(0, "操作", "返回");
	}

	public static void handlePacket(int type, byte[] data) {
		// Creating the instance here lets the static helpers such as showTradeError use it.
		TradeController instance = TradeController.getInstance();
		DialogManager.dismissNotice();
		DialogManager.dismissPopup();

		ByteArray.setReadBuffer(data);

		switch (type) {
			case 218104960:
				// While DialogManager.drawn is set, the request is answered automatically. Only
				// the id is read, and requestPending makes buildResponse reply with code 3.
				if (DialogManager.drawn) {
					requestPending = true;
					instance.opponentId = ByteArray.readInt();
					GameScreen2.engine.send(218104064);
					DialogManager.dismissNotice();
				} else {
					requestPending = false;
					instance.requestTrade(ByteArray.readInt(), ByteArray.readUTF2());
					notifyServer();
				}
				break;

			case 218104192:
				showTradeError(ByteArray.readByte());
				break;

			case 218104448:
				instance.opponentLocked = true;
				instance.money = ByteArray.readInt();
				// Layout: an int for money, then six entries of a byte slot, a byte count and a
				// UTF string. A count above 1 is appended to the name.
				for (int i = 0; i < 6; i++) {
					instance.opponentPrices[i] = 100;
					instance.opponentSlots[i] = ByteArray.readByte();
					instance.opponentCounts[i] = ByteArray.readByte();
					instance.opponentLabels[i] = ByteArray.readUTF2();

					if (instance.opponentCounts[i] > 1) {
						instance.opponentLabels[i] = new StringBuffer().append(instance.opponentLabels[i]).append(instance.opponentCounts[i]).toString();
					}
				}

				instance.showTradeDialog();
				DialogManager.showAlert("对方锁定了物品和金钱");
				break;


			case 218104704:
				// Code 1 posts success to chat, codes 0 and 2 say nothing, 3 posts a refusal, and
				// 4 to 7 show alerts. Every code ends the session with resetTrade.
				byte code = ByteArray.readByte();
				if (code == 1) {
					ChatManager.addHistory((byte) 7, "交易成功");
				} else if (code != 0 && code != 2) {
					if (code == 3) {
						ChatManager.addHistory((byte) 7, "交易失败，对方拒绝交易。");
					} else if (code == 4) {
						DialogManager.showAlert("你的背包剩余空间不足，交易被取消");
					} else if (code == 5) {
						DialogManager.showAlert("对方背包剩余空间不足，交易被取消");
					} else if (code == 6) {
						DialogManager.showAlert("交易超时。");
					} else if (code == 7) {
						DialogManager.showAlert("交易失败。");
					}
				}
				instance.resetTrade();
				break;

			case 218105216:
				break;
		}
	}

	private void closeRequestDialog() {
		if (requestDialog != null) {
			requestDialog.destroy();
			requestDialog = null;
		}
	}

	private void showTradeRequest() {
		closeRequestDialog();

		requestDialog = DialogManager.showAlert("请求和" + opponentName + "交易");
		requestDialog.targetId = 13006;
		requestDialog.setLabels(0, null, "取消");
	}

	public static byte[] buildResponse(int action) {
		TradeController instance = TradeController.getInstance();
		ByteArray.beginWrite();

		switch (action) {
			// Pending auto-answer writes the opponent id and 3. While idle, the request goes to
			// the current target with 1 and the waiting dialog opens. Otherwise a shown prompt is
			// accepted with 2 and the trade view opens.
			case 218104064:
				if (requestPending) {
					ByteArray.writeInt(instance.opponentId);
					ByteArray.writeByteInt(3);

					requestPending = false;
				} else {
					if (idle) {
						ByteArray.writeInt(EntityManager.target.id);
						ByteArray.writeByte((byte) 1);

						instance.opponentName = EntityManager.target.name;

						DialogManager.dismissNotice();
						instance.showTradeRequest();
						notifyServer();
					} else {
						ByteArray.writeInt(instance.opponentId);
						ByteArray.writeByte((byte) 2);

						instance.beginTrade();
					}
				}
				break;

			case 218104320:
				// Body: an int for money, then a byte bag index and a byte count per slot; empty
				// slots send 100 and 0.
				ByteArray.writeInt(instance.myMoney);

				for (int i = 0; i < 6; i++) {
					ByteArray.writeByteInt(instance.itemIds[i]);
					ByteArray.writeByteInt(instance.itemCounts[i]);
				}
				instance.locked = true;
				break;

			case 218104832:
				DialogManager.dismissNotice();
				break;

			case 218105088:
				// Writes -1 when there is no opponent list.
				int id = getSelectedIndex();
				ByteArray.writeByteInt(id);
				break;
		}
		return ByteArray.finishWrite();
	}

	/**
	 * Sets the inventory UI modes and slot before checking the text; an exception thrown while
	 * reading the text is swallowed.
	 */
	public static void handleTextInput(ListPanel panel) {
		PlayerInventoryUi.pendingMode = 1;
		PlayerInventoryUi.selectMode = 1;
		PlayerInventoryUi.getInstance().selectedSlot = (byte) panel.selectedIndex;

		try {
			String name = panel.getSelectedText();

			if (name == null) {
				return;
			}
			if (name.length() <= 0) {
				return;
			}
			GameScreen2.engine.send(67110656);
		} catch (Exception ex) {

		}
	}

	/**
	 * -1 marks an empty slot and sends nothing.
	 */
	public static void setSelected(int index) {
		if (index == -1) {
			return;
		}

		GameMenuController.buyCost = index;
		GameScreen2.engine.send(67111936);
	}

}
