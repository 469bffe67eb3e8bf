/**
 * Runs the single inventory screen. It shows either a 36-slot bag with an 8-slot equipment page,
 * or a stats page with an equipment page, and it trades item messages with GameScreen2.engine.
 * Incoming messages reach parsePacket, which refills the ItemSlots models and calls setMode to
 * build a PagedMenu. User events come back through handleEvent, which dispatches on mode and
 * widget id to handlers that open confirmation dialogs or call engine.send. buildPacket then
 * serialises the outgoing payload from shared state: selectedSlot, targetSlot, the static
 * selectMode, pendingMode and actionState flags, the inlay fields and splitSlots. Replies are
 * applied to whatever selectedSlot and targetSlot hold when they arrive.
 */
public final class PlayerInventoryUi {
   /**
    * Reset to 3000 on each window event. showItemDetail adds 999 to it, so detail popups carry id
    * 3999, which both event handlers close on type 3.
    */
   public static int windowBase = 3000;
   /**
    * Written as the first byte of message 67110144. With 1, buildPacket shows a waiting notice and
    * sends selectedSlot; with 0 it sends waitCount. Message 67110272 is dropped after its first
    * three fields when this is 0.
    */
   public static byte actionState = 1;
   /**
    * Set to 1 by bag panel events and 0 by equipment panel events. buildPacket uses it to choose
    * between selectedSlot and targetSlot, and message 67111040 uses it to choose which ItemSlots
    * to clear.
    */
   public static byte selectMode = 1;
   /**
    * Set to 1 for requests about the player's own slots. handleEquipEvent sets 0, so message
    * 67110656 carries the target entity id and targetSlot instead of selectMode and a slot.
    */
   public static byte pendingMode = 1;
   /**
    * Sent as a short in message 67110144, and only when actionState is 0.
    */
   public static short waitCount = 0;

   /**
    * Created lazily by getInstance and dropped by resetInstance. The static parsePacket and
    * buildPacket reach all per-screen state through it.
    */
   private static PlayerInventoryUi instance;
   /**
    * 0 shows the bag/equipment window and routes events to handleWindowEvent. 1 shows the
    * stats/equipment view and routes them to handleEquipEvent. Only setMode changes it.
    */
   private byte mode;
   /**
    * A 36-slot model that messages 67109248 and 67109504 replace wholesale. Most replies index it
    * by selectedSlot.
    */
   private ItemSlots bag;
   /**
    * An 8-slot model, filled by message 67109504 or message 167772544. It stays null until one of
    * those arrives, which message 67111552 checks.
    */
   private ItemSlots equipment;
   private ListPanel bagPanel;
   private ListPanel equipPanel;
   private PagedMenu window;
   public PagedMenu popup;
   private OptionList[] tabs;
   /**
    * The bag slot, copied from bagPanel on each bag event. Message 67110528 also overwrites it
    * with the slot byte it carries.
    */
   public byte selectedSlot;
   /**
    * The equipment slot, copied from equipPanel on equipment events or computed by chooseEquipSlot
    * before message 67109888 is sent.
    */
   public byte targetSlot;
   private TextLabel[] labels;
   /**
    * These three fields drive the inlay flow. startInlay sets inlayPending and inlaySource, the
    * confirm event records inlayTarget, and message 67111680 sends source, selectMode and target
    * in that order.
    */
   private boolean inlayPending;
   private byte inlayTarget;
   private byte inlaySource;
   /**
    * Entry 0 is the bag slot of the item used in useConsumable with code 325, and entry 1 is the
    * slot picked afterwards. Message 67112704 sends both, and message 67112832 clears both.
    */
   public static byte[] splitSlots;

   /**
    * tabs[0] to tabs[5] are indexed by the bag item's kind, and tabs[6] serves the equipment
    * panel. The 18 labels hold the money label at index 0 in mode 0, or the stats lines in mode 1.
    */
   private PlayerInventoryUi() {
      this.tabs = new OptionList[7];
      this.labels = new TextLabel[18];
      this.inlayPending = false;
   }

   /**
    * After resetInstance, the next call builds a fresh object whose bag and equipment are null
    * until a message fills them.
    */
   public static PlayerInventoryUi getInstance() {
      if (instance == null) {
         instance = new PlayerInventoryUi();
      }

      return instance;
   }

   /**
    * The order matters. closePopups destroys the old window and popup before dispatchMode builds
    * the new one, so the previous PagedMenu never outlives a mode change. Any pending inlay is
    * cancelled afterwards.
    */
   private void setMode(byte newMode) {
      this.mode = newMode;
      this.closePopups();
      this.dispatchMode();
      this.inlayPending = false;
   }

   /**
    * Mode 0 always builds the full two-page window with id 3000. Mode values other than 0 and 1
    * build nothing.
    */
   private void dispatchMode() {
      switch(this.mode) {
      case 0:
         this.buildWindow(3000);
         break;
      case 1:
         this.buildPlayerWindow();
      }

   }

   /**
    * Id 3000 builds two pages: the bag with its money label and action lists on page 0, and
    * equipment on page 1. Any other id builds a single bag page with no option lists and no
    * equipPanel. bag and equipment must be non-null, which message 67109504 ensures before it
    * calls setMode(0).
    */
   private void buildWindow(int windowId) {
      if (windowId == 3000) {
         String[] titles = new String[]{"\u4eba\u7269\u80cc\u5305", "\u4eba\u7269\u88c5\u5907"};
         this.window = new PagedMenu(titles, DialogManager.screenWidth, DialogManager.screenHeight);
         this.window.targetId = windowId;
         this.window.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
         this.window.setLabels(1, "\u64cd\u4f5c", "\u8fd4\u56de");
         // labels[0] keeps this money label so that the gold branch of message 67110272 can
         // rewrite its text in place.
         this.labels[0] = new TextLabel(this.window, (short)(DialogManager.screenWidth - 16), "\u91d1\u94b1\uff1a" + Player.money);
         this.window.insertChild(0, this.labels[0]);
         // The entry order must match the kinds returned by bag.currentKind(): entry k is the
         // option list for kind k, and onSlotClick reads tabs[k].selectedIndex for the same k.
         this.tabs[0] = new OptionList(new String[]{"\u6574\u7406"});
         this.tabs[1] = new OptionList(GameData.itemActions);
         this.tabs[2] = new OptionList(GameData.consumableActions);
         this.tabs[3] = new OptionList(GameData.petActions);
         this.tabs[4] = new OptionList(GameData.gemActions);
         this.tabs[5] = new OptionList(GameData.miscItemActions);
         this.tabs[6] = new OptionList(GameData.equippedItemActions);
         this.bagPanel = this.bag.attachView(this.window);
         this.bagPanel.title = "\u80cc\u5305";
         this.bagPanel.targetId = 3001;
         // The bag panel's options follow the kind of the selected bag item. updateTabs(100)
         // re-applies this whenever the selection or the contents change.
         this.bagPanel.setScrollBar(this.tabs[this.bag.currentKind()]);
         this.window.insertChild(0, this.bagPanel);
         this.equipPanel = this.equipment.attachView(this.window);
         this.equipPanel.title = "\u88c5\u5907";
         this.equipPanel.targetId = 3002;
         this.equipPanel.setScrollBar(this.tabs[6]);
         // Sets the equipment options for slot 0 before the panel is shown, disabling the first
         // three if that slot is empty.
         this.updateTabs(0);
         this.window.insertChild(1, this.equipPanel);
      } else {
         this.window = new PagedMenu("\u4eba\u7269\u80cc\u5305", DialogManager.screenWidth, DialogManager.screenHeight);
         this.window.targetId = windowId;
         this.window.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
         this.window.insertChild(0, new TextLabel(this.window, (short)(DialogManager.screenWidth - 16), "\u91d1\u94b1\uff1a" + Player.money));
         this.bagPanel = this.bag.attachView(this.window);
         this.bagPanel.title = "\u80cc\u5305";
         this.window.insertChild(0, this.bagPanel);
      }
   }

   /**
    * Every labels entry must be non-null, because the loop dereferences all 18. Message 167772544
    * fills them before it calls setMode(1). Page 1's item gets id 3001 so that handleEquipEvent
    * can tell its events apart from the window's own 3000 events.
    */
   private void buildPlayerWindow() {
      String[] titles = new String[]{"\u57fa\u672c\u4fe1\u606f", "\u73a9\u5bb6\u88c5\u5907"};
      this.window = new PagedMenu(titles, DialogManager.screenWidth, DialogManager.screenHeight);
      this.window.targetId = 3000;
      this.window.getItem(1).targetId = 3001;
      this.window.setLabels(0, "", "\u8fd4\u56de");
      this.window.setLabels(1, "\u67e5\u770b", "\u8fd4\u56de");
      int count = this.labels.length;

      for(int i = 0; i < count; ++i) {
         this.labels[i].enabled = true;
         this.window.insertChild(0, this.labels[i]);
      }

      this.equipPanel = this.equipment.attachView(this.window);
      this.equipPanel.title = "\u88c5\u5907";
      this.window.insertChild(1, this.equipPanel);
   }

   // Values below 10 refresh the equipment actions for that slot; any other value refreshes the bag actions.
   private void updateTabs(int slot) {
      if (slot < 10) {
         // An empty slot (id 0) disables the first three equipment options. A filled slot
         // re-enables them and moves the cursor back to the first.
         if (this.equipment.idAt(slot) == 0) {
            this.equipPanel.scrollBar.disableItem((byte)0);
            this.equipPanel.scrollBar.disableItem((byte)1);
            this.equipPanel.scrollBar.disableItem((byte)2);
         } else {
            this.equipPanel.scrollBar.enableItem(0);
            this.equipPanel.scrollBar.enableItem(1);
            this.equipPanel.scrollBar.enableItem(2);
            this.equipPanel.scrollBar.selectedIndex = 0;
         }

      } else {
         // Switches the bag panel to the option list for the selected item's kind first, so the
         // enable and disable steps below act on the right list.
         this.bagPanel.setScrollBar(this.tabs[this.bag.currentKind()]);
         // Items with code 301, 307 or 324 at level 1 get option 0 disabled; any other code or
         // level enables it. Message 67110272 with result 3 sets level 1, so through this check it
         // disables option 0 for those codes.
         if ((this.bag.currentCode() == 301 || this.bag.currentCode() == 307 || this.bag.currentCode() == 324) && this.bag.currentLevel() == 1) {
            this.bagPanel.scrollBar.disableItem((byte)0);
         } else {
            this.bagPanel.scrollBar.enableItem(0);
         }
      }
   }

   /**
    * Events arriving in modes other than 0 and 1 are ignored.
    */
   public final void handleEvent(Event event) {
      switch(this.mode) {
      case 0:
         this.handleWindowEvent(event);
         break;
      case 1:
         this.handleEquipEvent(event);
      }

   }

   /**
    * Ids 3000 to 3002 come from the window and its panels; 3500 to 3999 come from dialogs whose
    * targetId is set here or by createDialog. Ids 3000 and 3001 leave the switch by break and
    * reach the bag handling at the end, while the other cases return.
    */
   private void handleWindowEvent(Event event) {
      windowBase = 3000;
      switch(event.id) {
      case 3000:
         if (event.type == 3) {
            this.closePopups();
            resetInstance();
         } else if (event.type == 2 && Widget.isInputLocked()) {
            splitSlots[1] = (byte)this.bagPanel.selectedIndex;
            // Rejected unless the bag's current kind is 1, the chosen item's type is non-zero, and
            // the first item's type is at least the chosen item's type. For example, types 3 then
            // 2 pass, while 2 then 3 are rejected.
            if (this.bag.currentKind() != 1 || this.bag.typeAt(splitSlots[1]) == 0 || this.bag.typeAt(splitSlots[0]) < this.bag.typeAt(splitSlots[1])) {
               DialogManager.showAlert("\u6b64\u7269\u54c1\u4e0d\u80fd\u88ab\u8be5\u9053\u5177\u5206\u89e3");
               break;
            }

            // Dialog id 3701 routes the answer to the branch that sends message 67112704.
            this.popup = DialogManager.showDefaultDialog("\u63d0\u793a", "\u60a8\u786e\u5b9e\u8981\u5206\u89e3" + this.bag.nameAt(splitSlots[1]) + "\u5417\uff1f");
            this.popup.targetId = 3701;
         }
      case 3001:
         break;
      case 3002:
         // Equipment panel events mark the equipment as the selection source, so later discard,
         // interact and inlay messages use targetSlot.
         selectMode = 0;
         pendingMode = 1;
         this.targetSlot = (byte)this.equipPanel.selectedIndex;
         // Type 889036832 refreshes the options for the newly selected slot, and -1979841759 runs
         // the chosen equipment option. Type 889036833 is acted on only while an inlay is pending;
         // the slot it names becomes inlayTarget.
         if (event.type == 889036832) {
            this.updateTabs(this.equipPanel.selectedIndex);
         } else if (event.type == -1979841759) {
            this.onEquipTab();
         } else if (event.type == 889036833 && this.inlayPending) {
            this.popup = DialogManager.createDialog(3900, "\u9576\u5d4c\u63d0\u793a", "\u786e\u5b9a\u8981\u9576\u5d4c\u5417\uff1f");
            this.inlayTarget = this.targetSlot;
         }
         return;
      case 3500:
         // This answers dialog 3500 from onSlotClick. Type 2 goes on to chooseEquipSlot; type 3
         // only closes the dialog.
         if (event.type == 2) {
            this.popup.destroy();
            this.popup = null;
            this.chooseEquipSlot();
         } else if (event.type == 3) {
            this.popup.destroy();
            this.popup = null;
         }
         return;
      case 3700:
         // Type 2 closes the prompt but leaves input locked, so the next 3000 event of type 2
         // picks the item to decompose. Type 3 unlocks input, which abandons the decomposition.
         if (event.type == 2) {
            this.popup.destroy();
            this.popup = null;
         } else if (event.type == 3) {
            Widget.setInputLocked(false);
            this.popup.destroy();
            this.popup = null;
         }
         return;
      case 3701:
         if (event.type == 2) {
            GameScreen2.engine.send(67112704);
            this.popup.destroy();
            this.popup = null;
         } else if (event.type == 3) {
            this.popup.destroy();
            this.popup = null;
         }
         return;
      case 3800:
         if (event.type == 2) {
            this.popup.destroy();
            this.popup = null;
         } else if (event.type == 3) {
            // Action 3 cancels the pending inlay, while action 2 only closes the dialog.
            this.inlayPending = false;
            this.popup.destroy();
            this.popup = null;
         }
         return;
      case 3900:
         // From the bag (selectMode 1), the selected item must be of kind 1. From equipment
         // (selectMode 0), the slot must be filled. Otherwise a popup is shown and nothing is
         // sent.
         if (event.type == 2) {
            this.popup.destroy();
            this.popup = null;
            if (selectMode == 1) {
               if (this.bag.currentKind() == 1) {
                  GameScreen2.engine.send(67111680);
               } else {
                  DialogManager.showPopup("\u63d0\u793a", "\u6b64\u7269\u54c1\u4e0d\u80fd\u9576\u5d4c", "\u786e\u5b9a", (String)null);
               }
            } else if (selectMode == 0) {
               if (this.equipment.idAt(this.targetSlot) != 0) {
                  GameScreen2.engine.send(67111680);
               } else {
                  DialogManager.showPopup("\u63d0\u793a", "\u6b64\u7269\u54c1\u4e0d\u80fd\u9576\u5d4c", "\u786e\u5b9a", (String)null);
               }
            }
         } else if (event.type == 3) {
            this.popup.destroy();
            this.popup = null;
         }
         return;
      case 3990:
         // Type 2 sends message 67110912, whose payload buildPacket takes from selectMode and the
         // matching slot.
         if (event.type == 2) {
            GameScreen2.engine.send(67110912);
            this.popup.destroy();
            this.popup = null;
         } else if (event.type == 3) {
            this.popup.destroy();
            this.popup = null;
         }
         return;
      case 3999:
         // The null check covers a 3999 event that arrives when no popup is open.
         if (event.type == 3 && this.popup != null) {
            this.popup.destroy();
            this.popup = null;
         }

         return;
      default:
         return;
      }

      // This tail is shared by ids 3000 and 3001. It records the bag selection and marks the bag
      // as the source, then handles 889036832 (refresh the bag options), -1979841759 (run the
      // option) or 889036833 (pick the inlay target).
      this.selectedSlot = (byte)this.bagPanel.selectedIndex;
      selectMode = 1;
      pendingMode = 1;
      if (event.type == 889036832) {
         this.updateTabs(100);
      } else if (event.type == -1979841759) {
         this.onSlotClick();
      } else if (event.type == 889036833 && this.inlayPending) {
         this.popup = DialogManager.createDialog(3900, "\u9576\u5d4c\u63d0\u793a", "\u786e\u5b9a\u8981\u9576\u5d4c\u5417\uff1f");
         this.inlayTarget = this.selectedSlot;
      }

   }

   /**
    * Both pages' type-3 events close the popups and put GameScreen into state 1.
    */
   private void handleEquipEvent(Event event) {
      switch(event.id) {
      case 3000:
         if (event.type == 3) {
            this.closePopups();
            GameScreen.getInstance().setState((byte)1);
         }
         break;
      case 3001:
         if (event.type == 3) {
            this.closePopups();
            GameScreen.getInstance().setState((byte)1);
         } else if (event.type == 2) {
            // If the selected target is the player's own entity, the screens are reset and a chat
            // message is added instead of sending a request.
            if (EntityManager.target.id == Player.getInstance().id) {
               GameScreen2.resetAll();
               ChatManager.addHistory((byte)7, "\u60a8\u9009\u62e9\u7684\u73a9\u5bb6\u5df2\u7ecf\u79bb\u5f00\u60a8\u7684\u89c6\u91ce");
               GameScreen.restartMessageTimer();
            } else if (this.equipment.icons[this.equipPanel.selectedIndex] != 0) {
               pendingMode = 0;
               getInstance().targetSlot = (byte)this.equipPanel.selectedIndex;
               GameScreen2.engine.send(67110656);
            } else {
               DialogManager.showAlert("\u8be5\u4f4d\u7f6e\u6ca1\u6709\u88c5\u5907");
            }
         }
         break;
      case 3999:
         // Closing the detail popup in this mode also nulls every label, so buildPlayerWindow
         // cannot run again until message 167772544 refills them.
         if (event.type == 3) {
            this.popup.destroy();
            this.popup = null;
            int count = this.labels.length;

            for(int i = 0; i < count; ++i) {
               this.labels[i] = null;
            }

            return;
         }
      default:
      }
   }

   /**
    * Runs the option chosen in tabs[k] for the selected item's kind k. Kinds 1 to 4 share
    * positions 1 to 3 (sendInteract, confirmDiscard, sendCommand) and differ only in option 0.
    * Kind 5 has no option 0, so its entries shift down by one. Kind 0 acts only on option 0.
    */
   private void onSlotClick() {
      if (this.bag.currentKind() == 0) {
         switch(this.tabs[0].selectedIndex) {
         case 0:
            sendCommand();
         default:
            break;
         }
      } else if (this.bag.currentKind() == 1) {
         switch(this.tabs[1].selectedIndex) {
         case 0:
            // Level 2 items first get dialog 3500, whose type 2 answer calls chooseEquipSlot.
            // Items at other levels are equipped at once.
            if (this.bag.currentLevel() == 2) {
               this.popup = DialogManager.createDialog(3500, "\u7cfb\u7edf\u63d0\u793a", "\u88c5\u5907\u5b8c\u540e\uff0c\u6b64\u88c5\u5907\u5c06\u88ab\u7ed1\u5b9a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "\u786e\u5b9a", "\u8fd4\u56de");
            } else {
               this.chooseEquipSlot();
            }
            break;
         case 1:
            sendInteract();
            break;
         case 2:
            this.confirmDiscard();
            break;
         case 3:
            sendCommand();
         }
      } else if (this.bag.currentKind() == 2) {
         switch(this.tabs[2].selectedIndex) {
         case 0:
            this.useConsumable();
            break;
         case 1:
            sendInteract();
            break;
         case 2:
            this.confirmDiscard();
            break;
         case 3:
            sendCommand();
         }
      } else if (this.bag.currentKind() == 3) {
         switch(this.tabs[3].selectedIndex) {
         case 0:
            openPet();
            break;
         case 1:
            sendInteract();
            break;
         case 2:
            this.confirmDiscard();
            break;
         case 3:
            sendCommand();
         }
      } else if (this.bag.currentKind() == 4) {
         switch(this.tabs[4].selectedIndex) {
         case 0:
            this.startInlay();
            break;
         case 1:
            sendInteract();
            break;
         case 2:
            this.confirmDiscard();
            break;
         case 3:
            sendCommand();
         }
      } else if (this.bag.currentKind() == 5) {
         switch(this.tabs[5].selectedIndex) {
         case 0:
            sendInteract();
            break;
         case 1:
            this.confirmDiscard();
            break;
         case 2:
            sendCommand();
         }
      }

   }

   /**
    * In tabs[6], option 0 sends message 67110656, option 1 sends 67110400 with targetSlot, and
    * option 2 asks to discard.
    */
   private void onEquipTab() {
      switch(this.tabs[6].selectedIndex) {
      case 0:
         sendInteract();
         break;
      case 1:
         GameScreen2.engine.send(67110400);
         break;
      case 2:
         this.confirmDiscard();
      }

   }

   // Picks the equipment slot that matches the selected item's type code.
   private void chooseEquipSlot() {
      // For example, code 313 falls in the first range and selects slot 4. Code 122 selects slot
      // 6, or 7 when slot 6 already holds an item. A code that matches no rule keeps the previous
      // targetSlot.
      short itemCode = this.bag.currentCode();
      if ((itemCode < 101 || itemCode > 105) && (itemCode < 311 || itemCode > 315)) {
         if (itemCode != 111 && itemCode != 316) {
            if (itemCode != 112 && itemCode != 317) {
               if (itemCode != 113 && itemCode != 318) {
                  if (itemCode != 114 && itemCode != 319) {
                     if (itemCode != 121 && itemCode != 320) {
                        if (itemCode == 122 || itemCode == 321) {
                           this.targetSlot = 6;
                           if (this.equipment.idAt(this.targetSlot) != 0) {
                              ++this.targetSlot;
                           }
                        }
                     } else {
                        this.targetSlot = 3;
                     }
                  } else {
                     this.targetSlot = 5;
                  }
               } else {
                  this.targetSlot = 2;
               }
            } else {
               this.targetSlot = 1;
            }
         } else {
            this.targetSlot = 0;
         }
      } else {
         this.targetSlot = 4;
      }

      // Message 67109888 sends targetSlot, then selectedSlot. Message 67110016 with result 0 swaps
      // these same two slots.
      GameScreen2.engine.send(67109888);
   }

   /**
    * This only arms the inlay: nothing is sent until a target is picked and dialog 3900 is
    * confirmed. A type-3 answer to dialog 3800 disarms it.
    */
   private void startInlay() {
      this.inlayPending = true;
      this.popup = DialogManager.showDefaultDialog("\u63d0\u793a", "\u8bf7\u5728\u80cc\u5305\u548c\u88c5\u5907\u4e2d\u9009\u62e9\u88ab\u9576\u5d4c\u7684\u7269\u54c1\uff0c\u7136\u540e\u63095\u952e\u786e\u8ba4,\u8fd4\u56de\u53d6\u6d88\u9576\u5d4c");
      this.popup.targetId = 3800;
      // The source's bag slot is kept separately, because selectedSlot changes when another bag
      // item is selected as the target.
      this.inlaySource = this.selectedSlot;
   }

   /**
    * Branches on item code. Code 303 needs a free bag slot, 325 starts the decomposition, and 221
    * to 223 are subject to Player.unlockTimer. Every other code is used at once through message
    * 67110144.
    */
   private void useConsumable() {
      if (this.bag.currentCode() == 303) {
         if (this.bag.allSlotsSet()) {
            DialogManager.showAlert("\u80cc\u5305\u5df2\u6ee1\uff0c\u4e0d\u80fd\u4f7f\u7528");
            return;
         }

         actionState = 1;
         GameScreen2.engine.send(67110144);
      } else if (this.bag.currentCode() == 325) {
         Widget.setInputLocked(true);
         // Input is locked so that the next window event of type 2 is taken as the second step of
         // the decomposition in handleWindowEvent.
         splitSlots[0] = (byte)this.bagPanel.selectedIndex;
         this.popup = DialogManager.showDefaultDialog("\u63d0\u793a", "\u8bf7\u9009\u62e9\u8981\u5206\u89e3\u7684\u88c5\u5907");
         this.popup.targetId = 3700;
      } else if (this.bag.currentCode() != 221 && this.bag.currentCode() != 222 && this.bag.currentCode() != 223) {
         actionState = 1;
         GameScreen2.engine.send(67110144);
      } else {
         if (Player.unlockTimer > 0) {
            DialogManager.showAlert("\u51b7\u5374\u65f6\u95f4\uff0c\u4e0d\u80fd\u4f7f\u7528\u836f\u6c34");
            return;
         }

         actionState = 1;
         GameScreen2.engine.send(67110144);
         // Starts a cooldown of 300 on Player.unlockTimer. Further uses of codes 221 to 223 are
         // refused while it stays above 0.
         Player.unlockTimer = 300;
      }

   }

   /**
    * Needs PetMenu.pet to be set; otherwise only a popup is shown.
    */
   private static void openPet() {
      if (PetMenu.pet == null) {
         DialogManager.showPopup("\u7cfb\u7edf\u63d0\u793a", "\u60a8\u8fd8\u6ca1\u6709\u5ba0\u7269", "\u786e\u5b9a", " ");
      } else {
         GameScreen2.engine.send(50332672);
      }

   }

   private static void sendInteract() {
      GameScreen2.engine.send(67110656);
   }

   private void confirmDiscard() {
      this.popup = DialogManager.createDialog(3990, "\u4e22\u5f03", "\u786e\u5b9a\u8981\u4e22\u5f03\u8be5\u7269\u54c1\u5417\uff1f");
   }

   private static void sendCommand() {
      GameScreen2.engine.send(67111424);
   }

   /**
    * Exchanges id, count, name, type and code between two slots, reading every field of the source
    * before it is overwritten. The remaining setSlot arguments are fixed at 10, 1 and 0 for both
    * slots rather than copied.
    */
   private static void swapItems(ItemSlots from, byte fromSlot, ItemSlots to, byte toSlot) {
      short id = from.idAt(fromSlot);
      String name = from.nameAt(fromSlot);
      byte type = from.typeAt(fromSlot);
      short code = from.codeAt(fromSlot);
      byte count = from.countAt(fromSlot);
      from.setSlot(fromSlot, to.idAt(toSlot), (byte)10, to.countAt(toSlot), to.nameAt(toSlot), to.typeAt(toSlot), to.codeAt(toSlot), (byte)1, (byte)0);
      to.setSlot(toSlot, id, (byte)10, count, name, type, code, (byte)1, (byte)0);
   }

   /**
    * Both references are nulled after destroy, so a second call does nothing.
    */
   public final void closePopups() {
      if (this.window != null) {
         this.window.destroy();
         this.window = null;
      }

      if (this.popup != null) {
         this.popup.destroy();
         this.popup = null;
      }

   }

   /**
    * Closes nothing itself; callers close popups first, as the 3000 back handler does.
    */
   public static void resetInstance() {
      instance = null;
   }

   public final ItemSlots getBag() {
      if (this.bag == null) {
         this.bag = new ItemSlots(36);
      }

      return this.bag;
   }

   /**
    * Takes one unit from the bag's selectedSlot and refreshes the bag options when the stack
    * reaches 0. Does nothing while the bag is null.
    */
   public final void refreshBag() {
      if (this.bag != null) {
         this.bag.reduceCount(getInstance().selectedSlot, (byte)1);
         if (this.bag.countAt(getInstance().selectedSlot) == 0) {
            this.updateTabs(100);
         }

      }
   }

   /**
    * Reads each message in the field order its case expects. Any exception is caught and printed,
    * and changes applied before it stay in place.
    */
   public static void parsePacket(int packetId, byte[] data) {
      try {
         PacketBuffer reader = new PacketBuffer(data);
         switch(packetId) {
         case 67109248:
            getInstance().bag = null;
            getInstance().bag = new ItemSlots(36);

            for(byte slot = 0; slot < 36; ++slot) {
               // Arguments are evaluated left to right, so each slot reads, in order, a short, two
               // bytes, a UTF string, a byte, a short and two bytes.
               getInstance().bag.setSlot(slot, reader.readShort(), reader.readByte(), reader.readByte(), reader.readUTF2(), reader.readByte(), reader.readShort(), reader.readByte(), reader.readByte());
            }

            Player.getInstance();
            Player.money = reader.readInt();
            Player.getInstance();
            Player.getInstance();
            // Money is capped at 1999999999; for example, 2000000005 read from the stream becomes
            // 1999999999.
            Player.money = Player.money > 1999999999 ? 1999999999 : Player.money;
            break;
         // Replaces both models and then calls setMode(0), so this message is what builds the
         // inventory window.
         case 67109504:
            getInstance().bag = null;
            getInstance().equipment = null;
            getInstance().bag = new ItemSlots(36);
            getInstance().equipment = new ItemSlots(8);

            byte slot;
            for(slot = 0; slot < 36; ++slot) {
               getInstance().bag.setSlot(slot, reader.readShort(), reader.readByte(), reader.readByte(), reader.readUTF2(), reader.readByte(), reader.readShort(), reader.readByte(), reader.readByte());
            }

            for(slot = 0; slot < 8; ++slot) {
               // Equipment records carry fewer fields: count is fixed at 1 and the last two
               // arguments at 1 and 0 instead of being read.
               getInstance().equipment.setSlot(slot, reader.readShort(), reader.readByte(), (byte)1, reader.readUTF2(), reader.readByte(), reader.readShort(), (byte)1, (byte)0);
            }

            Player.getInstance();
            Player.money = reader.readInt();
            Player.getInstance();
            Player.getInstance();
            Player.money = Player.money > 1999999999 ? 1999999999 : Player.money;
            getInstance().setMode((byte)0);
            break;
         default:
            break;
         case 67110016:
            // Result 0 swaps the bag's selectedSlot with the equipment's targetSlot. Results 1 to
            // 3 show different alerts, and other values do nothing.
            switch(reader.readByte()) {
            case 0:
               getInstance();
               swapItems(getInstance().bag, getInstance().selectedSlot, getInstance().equipment, getInstance().targetSlot);
               getInstance().bagPanel.setScrollBar(getInstance().tabs[getInstance().bag.currentKind()]);
               getInstance().updateTabs(getInstance().targetSlot);
               getInstance().updateTabs(100);
               break;
            case 1:
               DialogManager.showAlert("\u88c5\u5907\u5931\u8d25");
               break;
            case 2:
               DialogManager.showAlert("\u60a8\u7684\u804c\u4e1a\u65e0\u6cd5\u88c5\u5907\u6b64\u88c5\u5907");
               break;
            case 3:
               DialogManager.showAlert("\u60a8\u7684\u7b49\u7ea7\u8fd8\u4e0d\u591f");
            }
            break;
         // The three leading fields are always read, even when actionState is 0 and the rest is
         // skipped.
         case 67110272:
            byte useResult = reader.readByte();
            int hpGain = reader.readInt();
            int mpGain = reader.readInt();
            if (actionState == 0) {
               return;
            }

            StringBuffer message = new StringBuffer();
            switch(useResult) {
            case 1:
               if (hpGain != 0) {
                  message.append("\u5df2\u589e\u52a0HP").append(String.valueOf(hpGain)).append(" ");
                  // HP is added and then clamped to maxHp. For example, 90 + 30 with maxHp
                  // 100 ends at 100. MP is clamped to maxMp the same way.
                  Player.getInstance().hp += hpGain;
                  GameObj hpOwner = Player.getInstance();
                  int clampedHp;
                  if (Player.getInstance().hp > Player.getInstance().maxHp) {
                     clampedHp = Player.getInstance().maxHp;
                  } else {
                     clampedHp = Player.getInstance().hp;
                  }

                  hpOwner.hp = clampedHp;
               } else if (Player.getInstance().hp == Player.getInstance().maxHp) {
                  message.append("HP\u5df2\u6ee1").append("  ");
               }

               if (mpGain != 0) {
                  message.append("\u5df2\u589e\u52a0MP").append(String.valueOf(mpGain)).append(" ");
                  Player.getInstance().mp += mpGain;
                  GameObj mpOwner = Player.getInstance();
                  int clampedMp;
                  if (Player.getInstance().mp > Player.getInstance().maxMp) {
                     clampedMp = Player.getInstance().maxMp;
                  } else {
                     clampedMp = Player.getInstance().mp;
                  }

                  mpOwner.mp = clampedMp;
               } else if (Player.getInstance().mp == Player.getInstance().maxMp) {
                  message.append("MP\u5df2\u6ee1");
               }

               // A unit is consumed only for result 1, at the selectedSlot recorded when the item
               // was chosen.
               getInstance().bag.reduceCount(getInstance().selectedSlot, (byte)1);
               if (getInstance().bag.countAt(getInstance().selectedSlot) == 0) {
                  getInstance().updateTabs(100);
               }
               break;
            case 2:
               // For result 2 the hpGain field is reused as a sub-code. 0 closes the screen and
               // the menu, 1 and 2 show specific alerts, and any other value shows an empty alert.
               switch(hpGain) {
               case 0:
                  getInstance().closePopups();
                  resetInstance();
                  GameScreen.getInstance().closeMenu();
                  return;
               case 1:
                  message.append("\u60a8\u7684\u79cd\u65cf\u4e0d\u80fd\u4f7f\u7528\u6b64\u56de\u57ce\u5377\u8f74");
                  getInstance().updateTabs(100);
                  DialogManager.showAlert(message.toString());
                  return;
               case 2:
                  message.append("\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f");
                  getInstance().updateTabs(100);
                  DialogManager.showAlert(message.toString());
                  return;
               default:
                  getInstance().updateTabs(100);
                  DialogManager.showAlert(message.toString());
                  return;
               }
            case 3:
               message.append("\u4f7f\u7528\u6210\u529f");
               // Setting level 1 makes updateTabs disable option 0 for codes 301, 307 and 324.
               getInstance().bag.setCurrentLevel((byte)1);
               getInstance().updateTabs(100);
               break;
            case 4:
               message.append("\u60a8\u5df2\u7ecf\u6b7b\u4ea1");
               break;
            case 5:
            case 6:
               // Only item id 18025 clears the eight key bindings and saves them under the id
               // followed by "SC".
               if (getInstance().bag.idAt(getInstance().bagPanel.selectedIndex) == 18025) {
                  for(int key = 0; key < 8; ++key) {
                     Player.defineKey2(key, -1);
                  }

                  String keyFile = Player.getInstance().id + "SC";
                  ResourceLoader.saveBytes(Player.skillKeys, keyFile);
               }

               message.append("\u4f7f\u7528\u6210\u529f");
               getInstance().bag.reduceCount(getInstance().selectedSlot, (byte)1);
               break;
            case 7:
               getInstance().bag.reduceCount(getInstance().selectedSlot, (byte)1);
               // Result 7 carries either a gold amount or, when the amount is 0, a bag slot
               // followed by a full slot record.
               int gold = reader.readInt();
               byte newSlot = 0;
               if (gold != 0) {
                  Player.getInstance();
                  Player.money += gold;
                  // labels[0] is the money label in mode 0, and updating it keeps the shown total
                  // in step with Player.money.
                  TextLabel moneyLabel = getInstance().labels[0];
                  StringBuffer moneyText = new StringBuffer("\u91d1\u94b1\uff1a");
                  Player.getInstance();
                  moneyLabel.setText(moneyText.append(Player.money).toString());
               } else {
                  newSlot = reader.readByte();
                  getInstance().bag.setSlot(newSlot, reader.readShort(), reader.readByte(), reader.readByte(), reader.readUTF2(), reader.readByte(), reader.readShort(), reader.readByte(), reader.readByte());
               }

               message.append("\u606d\u559c\u60a8\u5f97\u5230");
               if (gold != 0) {
                  message.append(new StringBuffer("\u91d1\u94b1\uff1a").append(gold).toString());
               } else if (getInstance().bag.idAt(newSlot) != 0) {
                  message.append(getInstance().bag.nameAt(newSlot));
               }

               DialogManager.showAlert(message.toString());
               break;
            case 8:
               message.append("\u540c\u7c7b\u7269\u54c1\u4e0d\u80fd\u91cd\u590d\u4f7f\u7528");
               break;
            case 9:
               message.append("\u60a8\u8fd8\u6ca1\u6709\u5ba0\u7269");
            }

            getInstance().updateTabs(100);
            DialogManager.showAlert(message.toString());
            break;
         case 67110528:
            // The byte is stored as selectedSlot and used as the bag slot for the swap. 38 and 39
            // are handled as errors, as they lie outside the bag's slots 0 to 35.
            getInstance().selectedSlot = reader.readByte();
            switch(getInstance().selectedSlot) {
            case 38:
               DialogManager.showAlert("\u80cc\u5305\u5df2\u6ee1\uff0c\u6ca1\u6709\u7a7a\u4f4d");
               break;
            case 39:
               DialogManager.showAlert("\u5378\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
               break;
            default:
               getInstance();
               // The equipment item in targetSlot moves into that bag slot, and whatever the bag
               // slot held moves into the equipment.
               swapItems(getInstance().bag, getInstance().selectedSlot, getInstance().equipment, getInstance().targetSlot);
               getInstance().updateTabs(getInstance().targetSlot);
               getInstance().updateTabs(100);
            }
            break;
         case 67110672:
            // Messages 67110672 to 67110736 differ only in the kind passed to showItemDetail,
            // which decides which fields follow in the stream.
            getInstance().showItemDetail((byte)0, reader);
            break;
         case 67110688:
            getInstance().showItemDetail((byte)1, reader);
            break;
         case 67110704:
            getInstance().showItemDetail((byte)2, reader);
            break;
         case 67110720:
            getInstance().showItemDetail((byte)3, reader);
            break;
         case 67110736:
            getInstance().showItemDetail((byte)4, reader);
            break;
         case 67111040:
            // Follows the same selectMode rule as buildPacket's payload for 67110912: bag slot for
            // 1, equipment slot for 0.
            if (selectMode == 1) {
               getInstance().bag.clearSlot(getInstance().selectedSlot);
            } else if (selectMode == 0) {
               getInstance().equipment.clearSlot(getInstance().targetSlot);
            }

            getInstance().updateTabs(getInstance().targetSlot);
            getInstance().updateTabs(100);
            break;
         case 67111296:
            for(int index = 0; index < 36; ++index) {
               // Stores one int per bag slot, 36 in all, in slot order.
               getInstance().bag.setExtra(index, reader.readInt());
            }
            break;
         case 67111552:
            for(byte bagSlot = 0; bagSlot < 36; ++bagSlot) {
               getInstance().bag.setSlot(bagSlot, reader.readShort(), reader.readByte(), reader.readByte(), reader.readUTF2(), reader.readByte(), reader.readShort(), reader.readByte(), reader.readByte());
            }

            // While no equipment model exists, GameMenuController's labels are refreshed instead
            // of this screen's option lists.
            if (getInstance().equipment != null) {
               getInstance().updateTabs(getInstance().targetSlot);
               getInstance().updateTabs(100);
            } else {
               GameMenuController.getInstance().refreshLabels(1);
            }
            break;
         case 67111808:
            byte inlayResult;
            // Result 1 consumes one unit of the source item and ends the inlay. Results 3, 4 and 5
            // show popups but leave inlayPending set.
            if ((inlayResult = reader.readByte()) == 1) {
               DialogManager.showPopup("\u63d0\u793a", "\u9576\u5d4c\u6210\u529f\uff01", "\u786e\u5b9a", (String)null);
               getInstance().bag.reduceCount(getInstance().inlaySource, (byte)1);
               getInstance().inlayPending = false;
            } else if (inlayResult == 3) {
               DialogManager.showPopup("\u63d0\u793a", "\u6b64\u7269\u54c1\u65e0\u51f9\u69fd\uff01", "\u786e\u5b9a", (String)null);
            } else if (inlayResult == 4) {
               DialogManager.showPopup("\u63d0\u793a", "\u6b64\u7269\u54c1\u6ca1\u6709\u7a7a\u51f9\u69fd", "\u786e\u5b9a", (String)null);
            } else if (inlayResult == 5) {
               DialogManager.showPopup("\u63d0\u793a", "\u88c5\u5907\u7b49\u7ea7\u592a\u4f4e", "\u786e\u5b9a", (String)null);
            }
            break;
         case 67112320:
            break;
         case 67112576:
            byte flags = reader.readByte();
            // Each flag bit enables one extra slot: bit value 4 the first, 2 the second, 1 the
            // third. For example, flags 6 enables the first two and disables the third.
            ShortcutScreen.extraSlotOne = (flags & 4) != 0;
            ShortcutScreen.extraSlotTwo = (flags & 2) != 0;
            ShortcutScreen.extraSlotThree = (flags & 1) != 0;
            int keyCount = Player.skillKeys.length;

            for(int key = 0; key < keyCount; ++key) {
               // Keys bound to 15, 16 or 17 follow the matching slot: they are disabled when it is
               // off, and marked ready only if Player.unlockTimer is 0. Other bindings are left
               // untouched.
               switch(Player.skillKeys[key]) {
               case 15:
                  if (!ShortcutScreen.extraSlotOne) {
                     Player.skillReady[key] = false;
                     break;
                  }

                  if (Player.unlockTimer == 0) {
                     Player.skillReady[key] = true;
                  }
                  break;
               case 16:
                  if (!ShortcutScreen.extraSlotTwo) {
                     Player.skillReady[key] = false;
                     break;
                  }

                  if (Player.unlockTimer == 0) {
                     Player.skillReady[key] = true;
                  }
                  break;
               case 17:
                  if (!ShortcutScreen.extraSlotThree) {
                     Player.skillReady[key] = false;
                     break;
                  }

                  if (Player.unlockTimer == 0) {
                     Player.skillReady[key] = true;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 67112832:
            byte resultCount = reader.readByte();
            // A count of 0 means failure. Otherwise both source slots are cleared before the
            // results are written, so a result can land in one of the freed slots.
            if (resultCount == 0) {
               DialogManager.showAlert("\u5206\u89e3\u5931\u8d25");
            } else {
               getInstance().bag.clearSlot(splitSlots[0]);
               getInstance().bag.clearSlot(splitSlots[1]);
               byte[] resultSlots = new byte[resultCount];

               for(int i = 0; i < resultCount; ++i) {
                  resultSlots[i] = reader.readByte();
                  // Result records carry fewer fields: count is fixed at 1 and the last two
                  // arguments at 0.
                  getInstance().bag.setSlot(resultSlots[i], reader.readShort(), reader.readByte(), (byte)1, reader.readUTF2(), reader.readByte(), reader.readShort(), (byte)0, (byte)0);
               }

               getInstance().updateTabs(100);
               StringBuffer resultText;
               // A single result, or two results with the same id, is announced by the first name
               // alone. Otherwise the first two names are joined.
               if (resultCount == 1 || resultCount == 2 && getInstance().bag.idAt(resultSlots[0]) == getInstance().bag.idAt(resultSlots[1])) {
                  resultText = new StringBuffer("\u60a8\u5f97\u5230");
                  getInstance();
                  DialogManager.showAlert(resultText.append(getInstance().bag.nameAt(resultSlots[0])).toString());
               } else {
                  resultText = new StringBuffer("\u60a8\u5f97\u5230\u60a8\u5f97\u5230");
                  getInstance();
                  StringBuffer firstPart = resultText.append(getInstance().bag.nameAt(resultSlots[0])).append("\u548c");
                  getInstance();
                  DialogManager.showAlert(firstPart.append(getInstance().bag.nameAt(resultSlots[1])).toString());
               }
            }

            getInstance();
            // Input is unlocked on success and failure alike, which ends the decomposition flow
            // that useConsumable started.
            Widget.setInputLocked(false);
            break;
         case 167772544:
            // Byte 0 means no data follows, and only a chat message is added. Otherwise the stats
            // lines are read into labels in display order.
            if (reader.readByte() == 0) {
               ChatManager._msgType = 7;
               ChatManager._currentMsg = "\u60a8\u9009\u62e9\u7684\u73a9\u5bb6\u5df2\u7ecf\u79bb\u5f00\u60a8\u7684\u89c6\u91ce";
               ChatManager.addHistory(ChatManager._msgType, ChatManager._currentMsg);
               GameScreen.restartMessageTimer();
            } else {
               String[] titles = new String[]{"\u57fa\u672c\u4fe1\u606f", "\u4eba\u7269\u88c5\u5907"};
               // setMode(1) destroys this window again through closePopups; only the labels and
               // equipment read here carry over to buildPlayerWindow.
               getInstance().window = new PagedMenu(titles, DialogManager.screenWidth, DialogManager.screenHeight);
               getInstance().window.targetId = 3000;
               getInstance().labels[0] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u6635\u79f0\uff1a" + reader.readUTF2());
               getInstance().labels[1] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u7b49\u7ea7\uff1a" + reader.readByte());
               byte race = reader.readByte();
               getInstance().labels[2] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u79cd\u65cf\uff1a" + GameData.raceClassNames[race]);
               // Race values below 4 map to the first realm name and the rest to the second.
               String realm = race < 4 ? GameData.realmNames[0] : GameData.realmNames[1];
               getInstance().labels[3] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u6d3e\u522b\uff1a" + realm);
               getInstance().labels[4] = new TextLabel((short)(DialogManager.screenWidth - 16), "HP\uff1a" + reader.readInt() + "/" + reader.readInt());
               getInstance().labels[5] = new TextLabel((short)(DialogManager.screenWidth - 16), "MP\uff1a" + reader.readInt() + "/" + reader.readInt());
               getInstance().labels[6] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u56de\u907f\uff1a" + reader.readShort());
               getInstance().labels[7] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u9632\u5fa1\uff1a" + reader.readShort());
               getInstance().labels[8] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u98ce\u6297\uff1a" + reader.readInt());
               getInstance().labels[9] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u706b\u6297\uff1a" + reader.readInt());
               getInstance().labels[10] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u96f7\u6297\uff1a" + reader.readInt());
               getInstance().labels[11] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u653b\u51fb\uff1a" + reader.readShort() + "-" + reader.readShort());
               getInstance().labels[12] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u6cd5\u672f\uff1a" + reader.readShort());
               getInstance().labels[13] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u547d\u4e2d\uff1a" + reader.readShort());
               // Divided by ten with integer division; for example, 155 shows as 15 followed by
               // the percent sign.
               getInstance().labels[14] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u66b4\u51fb\uff1a" + reader.readShort() / 10 + "%");
               String clan = reader.readUTF2();
               // A null or empty clan string is replaced by fixed placeholder text.
               if (clan == null || clan.length() == 0) {
                  clan = "\u65e0";
               }

               getInstance().labels[15] = new TextLabel((short)(DialogManager.screenWidth - 16), "\u6c0f\u65cf\uff1a" + clan);
               getInstance().labels[16] = new TextLabel(160, "\u8363\u8a89\u51fb\u6740\uff1a" + reader.readInt());
               getInstance().labels[17] = new TextLabel(160, "\u4f34\u4fa3\uff1a" + reader.readUTF2());
               if (getInstance().equipment == null) {
                  getInstance().equipment = new ItemSlots(8);
               }

               for(byte equipSlot = 0; equipSlot < 8; ++equipSlot) {
                  // Each slot gets a fixed id of 10 and code 102. Only the second byte, the name
                  // and the type come from the stream.
                  getInstance().equipment.setSlot(equipSlot, (short)10, reader.readByte(), (byte)1, reader.readUTF2(), reader.readByte(), (short)102, (byte)1, (byte)0);
               }

               GameScreen.getInstance().closeMenu();
               getInstance().setMode((byte)1);
            }
         }
      } catch (Exception e) {
         System.err.println("error in PCPackage.parse");
         e.printStackTrace();
      }

   }

   /**
    * Builds the payload for packetId from the shared fields. Ids with no case produce an empty
    * payload, and any exception yields null.
    */
   public static byte[] buildPacket(int packetId) {
      try {
         PacketBuffer writer = new PacketBuffer();
         switch(packetId) {
         case 67109888:
            writer.writeByte(getInstance().targetSlot);
            writer.writeByte(getInstance().selectedSlot);
            break;
         case 67110144:
            writer.writeByte(actionState);
            // With actionState 1, a waiting notice is also shown, and the slot is written as a
            // short.
            if (actionState == 0) {
               writer.writeShort(waitCount);
            } else {
               DialogManager.showNotice("\u7b49\u5f85", "\u8bf7\u7a0d\u5019\u2026");
               writer.writeShort((short)getInstance().selectedSlot);
            }
            break;
         case 67110400:
            writer.writeByte(getInstance().targetSlot);
            break;
         case 67110656:
            writer.writeByte(pendingMode);
            // With pendingMode 1, it writes selectMode and the slot that mode names (bag for 1 or
            // 2, equipment otherwise). With pendingMode 0, it writes the target entity id and
            // targetSlot.
            if (pendingMode == 1) {
               writer.writeByte(selectMode);
               if (selectMode == 1 || selectMode == 2) {
                  writer.writeByte(getInstance().selectedSlot);
               } else {
                  writer.writeByte(getInstance().targetSlot);
               }
            } else {
               writer.writeInt(EntityManager.target.id);
               writer.writeByte(getInstance().targetSlot);
            }
            break;
         case 67110912:
            writer.writeByte(selectMode);
            if (selectMode == 1) {
               writer.writeByte(getInstance().selectedSlot);
            } else {
               writer.writeByte(getInstance().targetSlot);
            }
            break;
         // Written in order: source slot, selectMode to say which panel holds the target, then
         // target slot.
         case 67111680:
            writer.writeByte(getInstance().inlaySource);
            getInstance();
            writer.writeByte(selectMode);
            writer.writeByte(getInstance().inlayTarget);
            break;
         case 67111936:
            GameMenuController.getInstance();
            writer.writeShort(GameMenuController.buyCost);
            break;
         case 67112704:
            writer.writeByte(splitSlots[0]);
            writer.writeByte(splitSlots[1]);
            break;
         case 167772416:
            writer.writeInt(EntityManager.target.id);
         }

         return writer.toByteArray();
      } catch (Exception e) {
         System.err.println("error in PCPackage.compress");
         e.printStackTrace();
         return null;
      }
   }

   /**
    * popup must be the open detail PagedMenu; each label goes on its first page.
    */
   private void addLabel(TextLabel label) {
      label.enabled = true;
      this.popup.insertChild(0, label);
   }

   // kind: 0 weapon, 1 armour, 2-4 other item categories as sent by the server.
   private void showItemDetail(byte kind, PacketBuffer reader) {
      // For kind 3, a leading byte is read first. If it is 0, an alert is shown and the selected
      // bag slot is cleared without reading further.
      if (kind == 3 && reader.readByte() == 0) {
         DialogManager.showAlert("\u6b64\u7269\u54c1\u5df2\u4e0d\u5b58\u5728");
         this.bag.clearSlot(this.bagPanel.selectedIndex);
      } else {
         this.popup = new PagedMenu("\u7269\u54c1\u8be6\u60c5", DialogManager.screenWidth, DialogManager.screenHeight);
         this.popup.targetId = windowBase + 999;
         this.popup.setLabels(0, "", "\u8fd4\u56de");
         TextLabel nameLabel = new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), reader.readUTF2());
         this.popup.insertChild(0, nameLabel);
         byte colorIndex;
         // Color indices at or beyond the table length fall back to colors[0].
         if ((colorIndex = reader.readByte()) >= ItemSlots.colors.length) {
            colorIndex = 0;
         }

         nameLabel.color = ItemSlots.colors[colorIndex];
         // This byte is read only to keep the stream aligned; its value is not used.
         reader.readByte();
         if (kind == 0) {
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u4f24\u5bb3\uff1a" + reader.readShort() + "-" + reader.readShort()));
         } else if (kind == 1) {
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u9632\u5fa1\uff1a" + reader.readShort()));
         }

         if (kind == 1 || kind == 0) {
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u51f9\u69fd\uff1a" + reader.readByte() + "/" + reader.readByte()));
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u8010\u4e45\u5ea6\uff1a" + reader.readInt() + "/" + reader.readInt()));
         }

         if (kind == 0) {
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u653b\u901f\uff1a" + reader.readShort()));
         }

         // Every kind reads this level byte. The sections around it read only for their kinds, so
         // the stream's field order must match the kind exactly.
         this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u9700\u8981\u7b49\u7ea7\uff1a" + reader.readByte()));
         if (kind == 3) {
            if (reader.readByte() == 0) {
               this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u4e0d\u53ef\u4ea4\u6613\u7269\u54c1"));
            }
         } else if (kind == 4) {
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u4e0d\u53ef\u4ea4\u6613\u7269\u54c1"));
         }

         // Only kinds 0 and 1 carry a class mask. With all four low bits set, one combined label
         // is shown; otherwise each bit adds a name: 1 gives classNames[0], 2 gives [3], 4 gives
         // [1], 8 gives [2]. For example, mask 5 lists classNames[0], then classNames[1].
         if (kind == 1 || kind == 0) {
            byte classMask = reader.readByte();
            String classText = "";
            if ((classMask & 15) == 15) {
               classText = "\u5168\u804c\u4e1a";
            } else {
               if ((classMask & 1) != 0) {
                  classText = classText + GameData.classNames[0] + " ";
               }

               if ((classMask & 2) != 0) {
                  classText = classText + GameData.classNames[3] + " ";
               }

               if ((classMask & 4) != 0) {
                  classText = classText + GameData.classNames[1] + " ";
               }

               if ((classMask & 8) != 0) {
                  classText = classText + GameData.classNames[2] + " ";
               }
            }

            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u804c\u4e1a\uff1a" + classText));
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), "\u7cbe\u70bc\u7b49\u7ea7 " + reader.readByte()));
         }

         if (kind == 0 || kind == 1 || kind == 2) {
            byte[] binding;
            (binding = new byte[2])[0] = reader.readByte();
            binding[1] = reader.readByte();
            // A second byte of 0 shows nothing. Otherwise a non-zero first byte wins, and failing
            // that, second-byte values 1 and 2 each pick their own text.
            if (binding[1] != 0) {
               if (binding[0] != 0) {
                  this.popup.addBoldText("\u5df2\u7ed1\u5b9a");
               } else if (binding[1] == 1) {
                  this.popup.addBoldText("\u62fe\u53d6\u7ed1\u5b9a");
               } else if (binding[1] == 2) {
                  this.popup.addBoldText("\u88c5\u5907\u7ed1\u5b9a");
               }
            }

            String[] statNames;
            // Kind 0 reads all 11 stat shorts. Kinds 1 and 2 start at index 3 and read 8, with
            // entries 3 and 4 relabelled. Each short is read even when it is not shown, which
            // keeps the stream aligned; only positive values get a label.
            int statCount = (statNames = new String[]{"\u70c8\u98ce ", "\u7075\u706b ", "\u795e\u96f7 ", "\u98ce\u6297 ", "\u706b\u6297 ", "\u96f7\u6297 ", "\u529b\u91cf ", "\u667a\u529b ", "\u4f53\u529b ", "\u654f\u6377", "\u5e78\u8fd0 "}).length;
            int firstStat = 0;
            if (kind == 0) {
               firstStat = 0;
            } else if (kind == 1 || kind == 2) {
               statNames[3] = "\u706b\u6297";
               statNames[4] = "\u98ce\u6297";
               firstStat = 3;
            }

            for(int stat = firstStat; stat < statCount; ++stat) {
               short value;
               if ((value = reader.readShort()) > 0) {
                  this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), statNames[stat] + value));
               }
            }
         }

         if (kind == 3) {
            // HP and MP appear on one line, and only when positive. The short that follows is
            // skipped, then a non-empty description is added.
            StringBuffer effects = new StringBuffer(3);
            short hp;
            if ((hp = reader.readShort()) > 0) {
               effects.append("HP +").append(hp).append("  ");
            }

            short mp;
            if ((mp = reader.readShort()) > 0) {
               effects.append("MP +").append(mp);
            }

            if (effects.length() > 0) {
               this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), effects.toString()));
            }

            reader.readShort();
            String description;
            if ((description = reader.readUTF2()).length() > 0) {
               this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), description));
            }
         }

         // Kinds 0, 2, 3 and 4 end with one more string, shown as the last line; kind 1 reads
         // none.
         if (kind == 0 || kind == 2 || kind == 3 || kind == 4) {
            this.addLabel(new TextLabel(this.popup, (short)(DialogManager.screenWidth - 16), reader.readUTF2()));
         }

      }
   }

   static {
      // Two entries: the decomposition's source slot and the slot chosen afterwards.
      splitSlots = new byte[2];
   }
}
