/*
 * Runs an in-game shop screen as a small state machine. menuState picks which builder lays out the
 * current PagedMenu and which handler receives its events, and setState tears down the old form
 * and dialog before it builds the next one. From the main menu the player either opens SMS
 * recharge or asks the server for item categories. In SMS recharge a confirmed number of messages
 * is sent on a background thread through a cached MessageConnection. Server replies arrive in
 * onServerData, which fills categoryNames or itemTable and switches state, while encodeRequest
 * reads the current selections to build outgoing packets. updateStatus turns the shared send
 * counters into progress and result dialogs, so it has to be called repeatedly while a send is
 * running.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsRechargeMenu {
  // 静态字段
  public static final String[] shopTips = {"短信充值，一次最多发送10条。", "您可以在这买到不错的装备和道具", "查询消费明细"};
  /**
   * Set in buildRechargeMenu from the per-message price string. It keeps its previous value when
   * the price is not "1", "1.5" or "2". It is both the coins per message and, for formatPrice, the
   * price in tenths of a yuan.
   */
  public static int coinsPerSms = 0;

  // UI 表单
  private PagedMenu currentForm;

  /**
   * Static, so updateStatus can see it from outside any instance. It is shared by the recharge
   * confirmation, the progress and result dialogs, and the category list's parent.
   */
  private static PagedMenu currentDialog;
  private OptionList menuList;
  private ListPanel categoryList;
  private TextInputField amountInput;
  private ListPanel itemChooser;
  private TextLabel coinLabel;
  private TextLabel tipLabel;

  // 数据字段
  private static byte pendingQuantity;
  private ItemSlots itemTable;
  private String[] categoryNames;
  /**
   * Title of the item chooser. It is captured from the category list when the item list reply
   * arrives.
   */
  private static String selectedCategory;

  // 状态字段
  private static byte menuState;

  // 单例
  private static SmsRechargeMenu instance;

  // 短信字段
  public static int smsCount;
  /**
   * 0 means idle, 1 sending, and 2 finished but waiting for the result dialog. The confirm handler
   * sets 1, updateStatus sets 2, and dismissing the result dialog sets 0 again.
   */
  public static byte sendState;
  public static String smsNumber = "5550100";
  /**
   * Counts only successful sends, so it drives the coin total shown in the result.
   */
  public static int sentCount;
  /**
   * Counts every attempt, failed ones included, so isSendComplete can finish even when sends
   * throw.
   */
  public static int deliveredCount;

  public static String smsUrl;
  public static MessageConnection smsConnection;
  public static TextMessage smsMessage;

  /**
   * Only reachable through getInstance. Leaving the main menu sets instance to null, so the next
   * getInstance starts with empty item and category data.
   */
  private SmsRechargeMenu() {}

  public static SmsRechargeMenu getInstance() {
    if (instance == null){
      instance = new SmsRechargeMenu();
    }
    return instance;
  }

  // ==================== 菜单路由 ====================

  private void setState(byte state) {
    // menuState is set before buildMenu runs, because buildMenu switches on it.
    menuState = state;
    resetScreen();
    buildMenu();
  }

  private void buildMenu() {
    switch (menuState) {
      case -1:
        buildMainMenu();
        break;
      case 0:
        buildRechargeMenu();
        break;
      case 1:
        buildItemMenu();
        break;
      case 3:
        buildCategoryMenu();
        break;
    }
  }

  /**
   * Routes events by the same menuState values that buildMenu uses, so every screen's events go to
   * its own handler.
   */
  public final void handleEvent(Event event) {
    switch (menuState) {
      case -1:
        handleMainEvent(event);
        break;
      case 0:
        handleRechargeEvent(event);
        break;
      case 1:
        handleItemEvent(event);
        break;
      case 3:
        handleCategoryEvent(event);
        break;
    }
  }

  // 销毁当前界面和对话框
  private void resetScreen() {
    if (currentForm != null) {
      currentForm.destroy();
      currentForm = null;
    }
    // The static dialog is also closed, so no dialog from the previous screen survives a state
    // change.
    closeDialog();
    System.out.println("-------------------------------------");
  }

  // ==================== 主菜单 ====================

  private void buildMainMenu() {
    String[] menuItems = {"充值", "购买道具", "查询明细"};
    currentForm = new PagedMenu("NPC菜单", DialogManager.screenWidth, DialogManager.screenHeight);
    currentForm.setLabels(0, "选择", "返回");
    currentForm.targetId = 19000;
    menuList = new OptionList(currentForm, menuItems);
    menuList.widenTo((short) (DialogManager.screenWidth - 16));
    menuList.targetId = 19001;
    currentForm.insertChild(0, menuList);
    tipLabel = new TextLabel(currentForm, (short) (DialogManager.screenWidth - 16), shopTips[menuList.selectedIndex]);
    currentForm.insertChild(0, tipLabel);
  }

  // 主菜单事件
  private void handleMainEvent(Event event) {
    switch (event.id) {
      case 19001:
        if (event.type == -1979841759) {
          switch (menuList.selectedIndex) {
            case 0:  // 充值
              // NetworkRequest.values holds strings. A value of "1" in slot 2 or slot 1 stops
              // recharge with an alert before any state change or connection.
              if (NetworkRequest.values[2].equals("1")) {
                DialogManager.showAlert("不能得到您的手机号，请改用cmwap连接网络");
                return;
              }
              if (NetworkRequest.values[1].equals("1")) {
                DialogManager.showAlert("您的号码所属省份为未开通短信收费状态");
                return;
              }
              // Builds the recharge form first. prepareConnection then opens the connection only
              // once and refreshes the payload with the current user name.
              setState((byte) 0);
              GameScreen2.instance.setState((byte) 17);
              prepareConnection();
              break;

            case 1:  // 购买道具
              if (menuList.selectedIndex == 1) {
                // The category screen is not built here. It appears only when the category-list
                // reply reaches onServerData, which calls setState(3).
                GameScreen2.engine.send(1342178304);
                GameScreen2.engine.send(1342177536);
              } else {
                setState((byte) menuList.selectedIndex);
              }
              break;

            case 2:  // 查询明细
              Launcher.open(GameScreen2.instance.midlet, (byte) 2);
              break;
            default:
              break;
          }
        } else if (event.type == -1979841756) {
          // Leaving the shop destroys the form, drops the singleton and hands control back to
          // GameScreen.
          resetScreen();
          instance = null;
          GameScreen.getInstance().setState((byte) 0);
        } else if (event.type == -1979841758 || event.type == -1979841757) {
          // Other event types on the list refresh the tip, so it follows the highlighted option.
          tipLabel.setText(shopTips[menuList.selectedIndex]);
        }
        break;
    }
  }

  // ==================== 充值界面 ====================

  private void buildRechargeMenu() {
    currentForm = new PagedMenu("充值", DialogManager.screenWidth, DialogManager.screenHeight);
    currentForm.setLabels(0, "发送", "返回");
    currentForm.insertChild(0, new TextLabel(currentForm, (short) (DialogManager.screenWidth - 16), "请输入发送短信的条数："));
    currentForm.targetId = 19000;
    amountInput = new TextInputField(currentForm, 100, (byte) 2);
    amountInput.targetId = 19001;
    // A cap of 10 matches the first shop tip's limit on messages per recharge.
    amountInput.setMaxValue(10L);
    currentForm.insertChild(0, amountInput);

    // 按每条短信的资费计算可换取的猛犸币
    if (NetworkRequest.values[0].equals("1")) {
      coinsPerSms = 10;
    } else if (NetworkRequest.values[0].equals("1.5")) {
      coinsPerSms = 15;
    } else if (NetworkRequest.values[0].equals("2")) {
      coinsPerSms = 20;
    }

    String message =
        new StringBuffer()
            .append("您所在的地区每条短信")
            .append(NetworkRequest.values[0])
            .append("元，一条短信换取")
            .append(String.valueOf(coinsPerSms))
            .append("猛犸币。")
            .toString();
    currentForm.addBoldText(message);
  }

  // 充值界面事件
  private void handleRechargeEvent(Event event) {
    switch (event.id) {
      case 19000:
        if (event.type == 2) {
          // A count of zero is rejected before any dialog opens.
          smsCount = amountInput.getValue();
          if (smsCount == 0) {
            DialogManager.showAlert("请输入要发送的短信条数");
            return;
          }
          // Dialog id 19900 sends the answer back to this handler. Example: coinsPerSms 15 and 3
          // messages show 4.5 yuan for 45 coins.
          currentDialog = DialogManager.createDialog(19900, "系统提示",
              new StringBuffer()
                  .append("您确实要消费")
                  .append(formatPrice(coinsPerSms, smsCount))
                  .append("元购买")
                  .append(coinsPerSms * smsCount)
                  .append("猛犸币吗？")
                  .toString(), "确定", "返回");
          return;
        }
        if (event.type == 3) {
          // Back returns both GameScreen2 and this menu to their previous states.
          GameScreen2.instance.setState((byte) 3);
          setState((byte) -1);
          return;
        }
        break;

      case 19001:
        return;

      case 19900:  // 确认充值
        if (event.type == 2) {
          closeDialog();
          // The state and counters are reset before the thread starts. With deliveredCount at 0
          // and smsCount above 0, updateStatus cannot see a stale completion.
          sendState = 1;
          resetCounters();
          // 在后台线程中发送短信
          new Thread() {
            public final void run() {
              SmsRechargeMenu.sendSms(SmsRechargeMenu.smsCount);
            }
          }.start();
          return;
        }
        if (event.type == 3) {
          closeDialog();
        }
        break;

      case 19990:  // 充值结果
        if (event.type == 2) {
          closeDialog();
          // Returning to 0 makes updateStatus stop creating dialogs.
          sendState = 0;
          return;
        }
        break;
    }
  }

  // ==================== 道具购买 ====================

  private void buildItemMenu() {
    currentForm = new PagedMenu("购买特殊道具", DialogManager.screenWidth, DialogManager.screenHeight);
    currentForm.setLabels(0, "操作", "返回");
    currentForm.targetId = 19000;
    // Shows the coin balance when the screen is built. onServerData updates this label later.
    coinLabel = new TextLabel(currentForm, (short) (DialogManager.screenWidth - 16), new StringBuffer().append("玩家猛犸币：").append(Player.coins).toString());
    currentForm.addChild2(coinLabel);
    // itemTable is filled by the item-list reply, which is the only place that calls setState(1).
    itemChooser = itemTable.attachView(currentForm);
    itemChooser.title = selectedCategory;
    String[] choices = {"查看", "购买", "取消"};
    itemChooser.createScrollBar(choices);
    itemChooser.targetId = 19001;
    currentForm.insertChild(0, itemChooser);
    // The price line shows the selected item's extra value. It is refreshed whenever the selection
    // changes.
    currentForm.setItemText(0, new StringBuffer().append("价格：").append(itemTable.extraAt(itemChooser.selectedIndex)).toString());
  }

  private void buildCategoryMenu() {
    currentForm = new PagedMenu("增值道具分类", DialogManager.screenWidth, DialogManager.screenHeight);
    currentForm.setLabels(0, "选择", "返回");
    currentForm.targetId = 19000;
    // Stored on the singleton because encodeRequest and onServerData read categoryList later.
    getInstance().categoryList = new ListPanel(currentDialog, (short) (DialogManager.screenWidth - 16), categoryNames);
    currentForm.insertChild(0, getInstance().categoryList);
  }

  // 道具分类界面事件
  private void handleCategoryEvent(Event event) {
    switch (event.id) {
      case 19000:
        if (event.type == 2) {
          // The outgoing packet carries the selected category index, and its reply builds the item
          // screen.
          GameScreen2.engine.send(1342177792);
        } else if (event.type == 3) {
          setState((byte) -1);
        }
        break;
    }
  }

  // 道具购买界面事件
  private void handleItemEvent(Event event) {
    switch (event.id) {
      case 19000:
        if (event.type == 2) {
          return;
        }

        if (event.type == 3) {
          setState((byte) 3);
        }
        break;

      case 19001:
        if (event.type == 889036832) {
          // An item id of 0 disables the view and buy options. Any other id enables them again.
          if (itemTable.idAt(itemChooser.selectedIndex) == 0) {
            itemChooser.scrollBar.disableItem((byte) 0);
            itemChooser.scrollBar.disableItem((byte) 1);
          } else {
            itemChooser.scrollBar.enableItem(0);
            itemChooser.scrollBar.enableItem(1);
          }

          currentForm.setItemText(0, new StringBuffer().append("价格：").append(itemTable.extraAt(itemChooser.selectedIndex)).toString());
        } else if (event.type == -1979841759) {
          switch (itemChooser.scrollBar.selectedIndex) {
            case 0:  // 查看
              // Stores the highlighted item's id in GameMenuController.buyCost before sending the
              // view command.
              GameMenuController.buyCost = itemTable.idAt(itemChooser.selectedIndex);
              GameScreen2.engine.send(67111936);
              break;

            case 1:  // 购买
            {
              Player.getInstance();
              // The balance is checked against the unit price only, before any quantity is chosen.
              if (Player.coins < itemTable.extraAt(itemChooser.selectedIndex)) {
                DialogManager.showAlert("余额不足");
                return;
              }

              // Usable items ask for a quantity of up to 20 through the shared LoginController
              // dialog, and its answer comes back as event 19900. Other items are bought one at a
              // time right away.
              if (itemTable.isCurrentUsable()) {
                LoginController.showMessageDialog("系统提示", "请输入购买数量：", 19900, (byte) 2);
                LoginController.dialogInput.setMaxValue(20L);
              } else {
                pendingQuantity = 1;
                GameScreen2.engine.send(1342178048);
              }
            }
          }
        }
        break;

      case 19900:
        if (event.type == 2) {
          // The dialog value is cast to a byte. A quantity of 0 sends no purchase request.
          pendingQuantity = (byte) LoginController.dialogInput.getValue();
          if (pendingQuantity != 0) {
            GameScreen2.engine.send(1342178048);
          }

          Player.getInstance();
          // Example: a price of 30 with quantity 4 needs at least 120 coins. On a shortfall the
          // quantity dialog stays open.
          if (Player.coins < itemTable.extraAt(itemChooser.selectedIndex) * pendingQuantity) {
            DialogManager.showAlert("余额不足");
            return;
          }

          LoginController.dialog.destroy();
          LoginController.dialog = null;
        } else if (event.type == 3) {
          LoginController.dialog.destroy();
          LoginController.dialog = null;
        }
        break;
    }
  }

  // ==================== 对话框 ====================

  private static void closeDialog() {
    if (currentDialog != null) {
      currentDialog.destroy();
      currentDialog = null;
    }
  }

  // ==================== 短信发送 ====================

  // 根据发送状态显示进度或结果对话框
  public static void updateStatus() {
    // Each call moves the state at most one step.
    switch (sendState) {
      case 0:
        return;

      case 1:
        // While sending, a button-less progress dialog is created once. On completion it is closed
        // so that the next call finds no dialog and shows the result.
        if (isSendComplete()) {
          sendState = 2;
          closeDialog();
        } else if (currentDialog == null) {
          currentDialog = DialogManager.createDialog(19999, "系统提示", "正在充值，请稍候…", null, null);
        }
        break;

      case 2:
        // The result dialog is created once. Its id 19990 is handled by handleRechargeEvent, which
        // resets sendState. Example: 3 sent messages at 15 coins each report 45 coins.
        if (currentDialog == null) {
          String message;
          if (sentCount == 0) {
            message = "充值失败";
          } else {
            message =
                new StringBuffer()
                    .append("您已成功发送")
                    .append(sentCount)
                    .append("条短信，得到猛犸币")
                    .append(coinsPerSms * sentCount)
                    .append("个")
                    .toString();
          }
          currentDialog = DialogManager.createDialog(19990, "系统提示", message, "确定", null);
          return;
        }
        break;
    }
  }

  // 生成短信内容
  private static String buildSmsPayload() {
    // The payload is "A" followed by the user name and a fixed suffix, with surrounding whitespace
    // trimmed.
    StringBuffer sb = new StringBuffer(4);
    sb.append("A").append(LoginController.userName).append("@studio");
    return sb.toString().trim();
  }

  // 发送单条短信
  private static void sendOneSms() {
    try {
      // sentCount is raised before the send and lowered again if it throws. deliveredCount rises
      // in finally, so every attempt counts toward completion.
      sentCount++;
      smsConnection.send(smsMessage);
    } catch (Exception e) {
      sentCount--;
      e.printStackTrace();
    } finally {
      deliveredCount++;
    }
  }

  // 发送多条短信
  public static void sendSms(int count) {
    // Sends one message after another with the same message object. A failed send does not stop
    // the loop.
    for (int i = 0; i < count; i++){
      sendOneSms();
    }
  }

  // 重置计数器
  private static void resetCounters() {
    sentCount = 0;
    deliveredCount = 0;
  }

  // 准备连接
  private static void prepareConnection() {
    try {
      // The connection and message are created once and kept in statics. The payload below is
      // reset on every call.
      if (smsConnection == null) {
        smsUrl = new StringBuffer().append("sms://").append(smsNumber).toString();
        smsConnection = (MessageConnection) Connector.open(smsUrl);
        smsMessage = (TextMessage) smsConnection.newMessage("text");
      }
      smsMessage.setPayloadText(buildSmsPayload());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 检查发送是否完成
  private static boolean isSendComplete() {
    // Example: smsCount 3 completes after the third attempt, whether it succeeded or not.
    return deliveredCount >= smsCount;
  }

  // 将以角为单位的金额格式化为元
  private static String formatPrice(int unitPrice, int quantity) {
    // Example: 15 × 3 = 45 gives "4.5", and 20 × 3 = 60 gives "6".
    int totalPrice = unitPrice * quantity;
    if (totalPrice % 10 == 0) {
      return String.valueOf(totalPrice / 10);
    }
    return new StringBuffer()
        .append(String.valueOf(totalPrice / 10))
        .append(".")
        .append(String.valueOf(totalPrice % 10))
        .toString();
  }

  // ==================== 网络数据包处理 ====================

  public static void onServerData(int cmdId, byte[] data) {
    // Each case reads the fields in the exact order the reply lays them out.
    PacketBuffer reader = new PacketBuffer(data);

    switch (cmdId) {
      case 1342177664:  // 道具分类列表
      {
        // The count is a signed byte, so a list holds at most 127 entries.
        byte count = reader.readByte();
        getInstance().categoryNames = null;
        getInstance().categoryNames = new String[count];
        for (int i = 0; i < count; i++){
          // Each name gets a category suffix before it is shown in the list.
          getInstance().categoryNames[i] = new StringBuffer().append(reader.readUTF2()).append("类").toString();
        }
        getInstance().setState((byte) 3);
      }
      break;

      case 1342177920:  // 道具列表
      {
        byte count = reader.readByte();
        getInstance().itemTable = null;
        getInstance().itemTable = new ItemSlots(count);
        for (int i = 0; i < count; i++) {
          // Arguments are evaluated left to right, so the reads consume a short, a byte, a UTF
          // string, a byte and a short in that order. The int that follows becomes the slot's
          // extra value, which is used as the price.
          getInstance()
              .itemTable
              .setSlot(
                  (byte) i, reader.readShort(), reader.readByte(), (byte) 0, reader.readUTF2(), reader.readByte(), reader.readShort(), (byte) 1,
                  (byte) 0);
          getInstance().itemTable.setExtra(i, reader.readInt());
        }
        // The category name is read before setState destroys the current form.
        selectedCategory = getInstance().categoryList.getSelectedText();
        getInstance().setState((byte) 1);
      }
      break;

      case 1342178176:  // 购买结果
      {
        byte status = reader.readByte();

        // For item code 303 with status 3, the balance is read and discarded to keep the reader
        // aligned. Otherwise the balance replaces Player.coins and the label shows it.
        if (getInstance().itemTable.currentCode() == 303 && status == 3) {
          reader.readInt();  // 跳过余额
        } else {
          Player.getInstance();
          Player.coins = reader.readInt();
          TextLabel coinLabel = getInstance().coinLabel;
          StringBuffer buffer = new StringBuffer().append("玩家猛犸币：");
          Player.getInstance();
          coinLabel.setText(buffer.append(String.valueOf(Player.coins)).toString());
        }

        String resultMessage = "";
        switch (status) {
          case 0:  // 失败
            resultMessage = "购买失败，余额不足";
            break;

          case 1:  // 成功但背包满
            resultMessage = "购买成功，您的背包已没有空间，我们将以邮件的形式发给您，请注意查收";
            break;

          case 2:  // 成功
            resultMessage = "购买成功，请到背包中查看";
            break;

          case 3:  // 售完
            resultMessage = "很抱歉，彩票已售完";
            break;
          default:
            break;
        }
        // An unknown status shows an empty alert.
        DialogManager.showAlert(resultMessage);
      }
      break;

      case 1342178432:  // 余额更新
      {
        Player.getInstance();
        Player.coins = reader.readInt();

        // With no form open, the balance update opens the main menu. Otherwise it refreshes the
        // coin label when the item screen has built one.
        if (getInstance().currentForm == null) {
          getInstance().setState((byte) -1);
        } else if (getInstance().coinLabel != null) {
          TextLabel coinLabel = getInstance().coinLabel;
          StringBuffer buffer = new StringBuffer().append("玩家猛犸币：");
          Player.getInstance();
          coinLabel.setText(buffer.append(String.valueOf(Player.coins)).toString());
        }
      }
      break;
    }
  }

  // ==================== 网络请求编码 ====================

  public static byte[] encodeRequest(int cmdId) {
    // Commands not listed here produce an empty packet.
    PacketBuffer writer = new PacketBuffer();

    switch (cmdId) {
      case 1342177792:  // 查询所选分类的道具
        writer.writeInt(getInstance().categoryList.selectedIndex);
        break;

      case 1342178048:  // 购买道具
        // Sends the highlighted item's id followed by pendingQuantity, so pendingQuantity must be
        // set before this command is sent.
        writer.writeInt(getInstance().itemTable.idAt(getInstance().itemChooser.selectedIndex));
        writer.writeByte(pendingQuantity);
        break;

      default:
        break;
    }

    return writer.toByteArray();
  }
}
