/*
 * Runs a four-stage betting screen. Stage 0 shows a notice to accept, stage 1 lists pools, stage 2
 * shows one pool, and stage 3 takes a side and an amount. render and update both dispatch on the
 * static stage, and each build method creates its widgets into Game.ui.dialog only while that
 * dialog is null, so every stage change is paired with closeScreen to force a rebuild.
 * onServerMessage fills notice, rows and menuItems from replies and moves stage. buildRequest
 * serializes drawnMode, or the chosen pool, side and betAmount, for the two outgoing commands.
 */
import javax.microedition.lcdui.Graphics;

public final class LotteryScreen {
   /**
    * Current screen, 0 to 3; static so render, update and the server callback all read the same
    * value.
    */
   public static byte stage = 0;
   public String notice = "";
   /**
    * Created lazily by getInstance; the private constructor keeps this the only instance.
    */
   private static LotteryScreen instance = null;
   public Menu pickList = null;
   public ChoiceButton[] choiceButtons = new ChoiceButton[2];
   /**
    * Amount read from the bet field; sent by buildRequest, used in the payout line, and reset to 0
    * when the bet stage is left by key 18 or an error overlay.
    */
   public static int betAmount = 0;
   /**
    * Odds of the selected side in tenths, as produced by parseRate, so "1.5" becomes 15; falls
    * back to 10 whenever the odds text fails to parse.
    */
   public static int rate = 1;
   public String amountText = "0";
   /**
    * Side chosen on the bet screen, 0 for A and 1 for B, sent as a byte with the bet.
    */
   public byte selected = 0;
   /**
    * 0 while browsing open pools, 1 for drawn pools; picks titles and labels, enables the winner
    * line, and is sent with the pool query.
    */
   public byte drawnMode = 0;
   public InputField amountField = null;
   public int rowIndex = 0;
   /**
    * Pool records split on '|'; columns used here are 0 id, 1 menu name, 2 and 3 side texts, 4 and
    * 5 odds, 6 total prize, 7 info text, 8 winner flag.
    */
   public String[][] rows = new String[5][9];
   /**
    * One entry per pool plus a final entry that switches between open and drawn pools.
    */
   public String[] menuItems = null;
   public ScrollableText detailBox = null;

   private LotteryScreen() {
   }

   public static LotteryScreen getInstance() {
      if(instance == null) {
         instance = new LotteryScreen();
      }

      return instance;
   }

   /**
    * Only paints; the chosen build method constructs the widgets on its first call after
    * closeScreen.
    */
   public final void render(Graphics g) {
      switch(stage) {
      case 0:
         this.buildMainScreen(g);
         return;
      case 1:
         this.buildQueryScreen(g);
         return;
      case 2:
         this.buildTodayScreen(g);
         return;
      case 3:
         this.buildBetScreen(g);
      default:
      }
   }

   /**
    * The two action labels are placed with alignment codes 5 and 6, matching keys 17 (accept) and
    * 18 (back) in handleMainInput.
    */
   private void buildMainScreen(Graphics g) {
      if(Game.ui.dialog == null) {
         Game.ui.dialog = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "");
         FocusFrame bg = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte)4);
         FocusFrame shadow = new FocusFrame(0, 29, 166, 160, (byte)0);
         GridCell titleBar = new FocusFrame(0, 12, 166, 17, (byte)7);
         LabelItem titleLabel = new LabelItem(0, titleBar.row + 2, 0, 0, "竞猜声明", 15718814, (byte)1, (byte)0);
         LabelItem confirmLabel = new LabelItem(0, 0, 0, 0, "阅读并同意", 15718814, (byte)0, (byte)0);
         LabelItem backLabel = new LabelItem(0, 0, 0, 0, "返回", 15718814, (byte)0, (byte)0);
         ScrollableText noticeText;
         (noticeText = new ScrollableText(5, 32, 164, 155, this.notice)).lineColor = 16764533;
         Game.ui.dialog.addChild(bg);
         Game.ui.dialog.addAligned(shadow, (byte)2);
         Game.ui.dialog.addAligned(titleBar, (byte)2);
         Game.ui.dialog.addAligned(titleLabel, (byte)2);
         Game.ui.dialog.addAligned(noticeText, (byte)2);
         Game.ui.dialog.addAligned(confirmLabel, (byte)5);
         Game.ui.dialog.addAligned(backLabel, (byte)6);
         Game.ui.dialog.setFocused(true);
      }

      Game.ui.dialog.paint(g);
   }

   private void buildQueryScreen(Graphics g) {
      if(Game.ui.dialog == null) {
         Game.ui.dialog = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "");
         FocusFrame bg = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte)4);
         FocusFrame shadow = new FocusFrame(0, 29, 166, 160, (byte)0);
         GridCell titleBar = new FocusFrame(0, 12, 166, 17, (byte)7);
         LabelItem titleLabel = new LabelItem(0, titleBar.row + 2, 0, 0, this.drawnMode == 0?"竞猜查询":"已开奖查询", 15718814, (byte)1, (byte)0);
         LabelItem selectLabel = new LabelItem(0, 0, 0, 0, "选择", 15718814, (byte)0, (byte)0);
         LabelItem backLabel = new LabelItem(0, 0, 0, 0, "返回", 15718814, (byte)0, (byte)0);
         ScrollableText hintText;
         (hintText = new ScrollableText(5, 158, 162, 29, "请选择您所关注的选项")).lineColor = 15849885;
         // menuItems must already be filled by the pool reply, which sets stage 1 only after
         // building it.
         this.pickList = new Menu(8, 32, 161, 124, null, this.menuItems);
         this.pickList.firstVisible = 0;
         this.pickList.style = 1;
         Game.ui.dialog.addChild(this.pickList);
         Game.ui.dialog.addChild(bg);
         Game.ui.dialog.addAligned(shadow, (byte)2);
         Game.ui.dialog.addAligned(titleBar, (byte)2);
         Game.ui.dialog.addAligned(titleLabel, (byte)2);
         Game.ui.dialog.addAligned(hintText, (byte)2);
         Game.ui.dialog.addAligned(selectLabel, (byte)5);
         Game.ui.dialog.addAligned(backLabel, (byte)6);
         Game.ui.dialog.setFocused(true);
      }

      Game.ui.dialog.paint(g);
   }

   private void buildTodayScreen(Graphics g) {
      if(Game.ui.dialog == null) {
         Game.ui.dialog = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "");
         FocusFrame bg = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte)4);
         GridCell titleBar = new FocusFrame(0, 12, 166, 17, (byte)7);
         // Both titles and the action label switch on drawnMode, because drawn pools can only be
         // viewed, not bet on.
         LabelItem titleLabel = new LabelItem(0, titleBar.row + 2, 0, 0, this.drawnMode == 0?"今日竞猜":"竞猜信息", 15718814, (byte)1, (byte)0);
         LabelItem actionLabel = new LabelItem(0, 0, 0, 0, this.drawnMode == 0?"竞猜":"退出", 15718814, (byte)0, (byte)0);
         LabelItem backLabel = new LabelItem(0, 0, 0, 0, "返回", 15718814, (byte)0, (byte)0);
         // Column 7 of the chosen pool, plus a winner line that winnerMessage adds only for drawn
         // pools.
         ScrollableText infoText = new ScrollableText(5, 30, 164, 158, this.rows[this.rowIndex][7] + this.winnerMessage());
         Game.ui.dialog.addChild(bg);
         Game.ui.dialog.addAligned(titleBar, (byte)2);
         Game.ui.dialog.addAligned(titleLabel, (byte)2);
         Game.ui.dialog.addAligned(actionLabel, (byte)5);
         Game.ui.dialog.addAligned(backLabel, (byte)6);
         Game.ui.dialog.addAligned(infoText, (byte)2);
         Game.ui.dialog.setFocused(true);
         // Focusing the text lets navigation scroll it.
         Game.ui.dialog.setFocusedChild(infoText);
      }

      Game.ui.dialog.paint(g);
   }

   /**
    * Winner flag "0" names side A's text (column 2) and "1" names side B's (column 3). Any other
    * flag, and every open pool, adds nothing.
    */
   private String winnerMessage() {
      if(this.drawnMode == 1) {
         String winner = this.rows[this.rowIndex][8];
         return winner.equals("0")?"\n投注“" + this.rows[this.rowIndex][2] + "”的玩家获胜！":(winner.equals("1")?"\n投注“" + this.rows[this.rowIndex][3] + "”的玩家获胜！":"");
      } else {
         return "";
      }
   }

   private void buildBetScreen(Graphics g) {
      if(Game.ui.dialog == null) {
         // Each rebuild starts on side A, so rate is loaded from side A's odds in column 4 to
         // match.
         this.selected = 0;

         try {
            // Example: odds "2.5" become "25" in parseRate, so rate is 25.
            rate = Integer.parseInt(parseRate(this.rows[this.rowIndex][4].trim()));
         } catch (Exception e) {
            rate = 10;
         }

         Game.ui.dialog = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "");
         FocusFrame bg = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte)4);
         LabelItem okLabel = new LabelItem(0, 0, 0, 0, "确定", 15718814, (byte)0, (byte)0);
         LabelItem backLabel = new LabelItem(0, 0, 0, 0, "返回", 15718814, (byte)0, (byte)0);
         Game.ui.dialog.addChild(bg);
         Game.ui.dialog.addAligned(okLabel, (byte)5);
         Game.ui.dialog.addAligned(backLabel, (byte)6);
         // Shows both sides, the total prize from column 6, and the raw odds texts from columns 4
         // and 5.
         this.detailBox = new ScrollableText(5, 30, 164, 96, "A:" + this.rows[this.rowIndex][2] + "?\nB:" + this.rows[this.rowIndex][3] + "?\n本次竞猜总奖金为:" + this.rows[this.rowIndex][6] + "猛犸币\nA:  赔率  1：" + this.rows[this.rowIndex][4] + "\nB:  赔率  1：" + this.rows[this.rowIndex][5]);
         Game.ui.dialog.addAligned(this.detailBox, (byte)2);
         Game.ui.frames[0] = new FocusFrame(5, 152, 162, 38, (byte)0);
         Game.ui.dialog.addAligned(Game.ui.frames[0], (byte)2);
         this.choiceButtons[0] = new ChoiceButton(15, 154, 0, 0, "选择A", (byte)1);
         this.choiceButtons[1] = new ChoiceButton((Game.screenWidth >> 1) + 5, 154, 0, 0, "选择B", (byte)0);
         this.choiceButtons[1].linkTo(this.choiceButtons[0], (byte)3);

         for(int i = 0; i < this.choiceButtons.length; ++i) {
            Game.ui.dialog.addChild(this.choiceButtons[i]);
         }

         LabelItem amountLabel = new LabelItem(10, 174, 60, 17, "博彩金额：", 15718815, (byte)0, (byte)0);
         // Starts from amountText, accepts up to 6 characters and caps the value at 999999.
         this.amountField = new InputField(80, 174, 80, 0, 6, (byte)3, this.amountText);
         this.amountField.setMaxValue(999999L);
         Game.ui.dialog.addChild(amountLabel);
         Game.ui.dialog.addChild(this.amountField);
         Game.ui.dialog.setFocused(true);
         Game.ui.dialog.setFocusedChild(this.choiceButtons[0]);
      }

      Game.ui.dialog.paint(g);
      g.setColor(15849885);
      g.drawString("比赛信息", Game.screenWidth >> 1, 10, 17);
      g.setColor(16764533);
      // Projected payout is betAmount * rate / 10 with integer division; 25 coins at rate 15 gives
      // 375 / 10 = 37.
      g.drawString("预计您可获得" + betAmount * rate / 10 + "猛犸币", Game.screenWidth >> 1, 206, 17);
   }

   /**
    * Input dispatch mirrors render's stage switch.
    */
   public final void update() {
      switch(stage) {
      case 0:
         this.handleMainInput();
         return;
      case 1:
         this.handleQueryInput();
         return;
      case 2:
         this.handleTodayInput();
         return;
      case 3:
         this.handleBetInput();
      default:
      }
   }

   /**
    * Key 17 on the bare screen sets drawnMode to 0, sends the pool query and shows a waiting box
    * until onServerMessage replaces the screen. Key 18 leaves to game state 0.
    */
   private void handleMainInput() {
      if(Game.ui.dialog == null) {
         return;
      }

      GridCell focused = Game.ui.dialog.getFocusedWidget();
      if(Game.isPressed(17)) {
         // Comparing the active dialog with the screen dialog separates presses on the screen
         // itself from presses on an overlay such as the waiting or error box.
         if(Game.ui.dialog.getActiveDialog() == Game.ui.dialog) {
            this.drawnMode = 0;
            Game.network.send(318770176);
            Game.ui.dialog.showDialog("waiting", "请稍候…", (byte)0, Game.screenWidth - 30);
         } else if("error".equals(Game.ui.dialog.getActiveDialog().title)) {
            Game.ui.dialog.setOverlay((Dialog)null);
            return;
         }
      } else if(Game.isPressed(18)) {
         if(Game.ui.dialog.getActiveDialog() == Game.ui.dialog) {
            Game.setState((byte)0);
            closeScreen();
         }
      } else {
         Game.ui.navigate(focused);
      }
   }

   /**
    * Keys 17 and 14 both pick the highlighted entry, and key 18 returns to the notice stage
    * without any network request.
    */
   private void handleQueryInput() {
      if(Game.ui.dialog == null) {
         return;
      }

      GridCell focused = Game.ui.dialog.getFocusedWidget();
      if(!Game.isPressed(17) && !Game.isPressed(14)) {
         if(Game.isPressed(18)) {
            stage = 0;
            closeScreen();
         } else {
            Game.ui.navigate(focused);
         }
      } else if(Game.ui.dialog.getActiveDialog() == Game.ui.dialog) {
         // rowIndex is taken from the menu position, which matches the rows index because
         // menuItems were built in pool order.
         this.rowIndex = this.pickList.selectedIndex;
         // The last menu entry toggles between open and drawn pools
         if(this.rowIndex == this.menuItems.length - 1) {
            // Flipping drawnMode before sending makes buildRequest ask for the other kind of pool;
            // the reply rebuilds rows and the menu.
            this.drawnMode = (byte)(this.drawnMode == 0?1:0);
            Game.network.send(318770176);
            Game.ui.dialog.showDialog("waiting", "请稍候…", (byte)0, Game.screenWidth - 30);
         } else {
            stage = 2;
            closeScreen();
         }
      } else if("error".equals(Game.ui.dialog.getActiveDialog().title)) {
         Game.ui.dialog.setOverlay((Dialog)null);
         return;
      }

   }

   /**
    * Key 18 goes back to the list, reusing the rows and menuItems already held, so no new query is
    * sent.
    */
   private void handleTodayInput() {
      if(Game.ui.dialog == null) {
         return;
      }

      GridCell focused = Game.ui.dialog.getFocusedWidget();
      if(Game.isPressed(17)) {
         // Open pools go on to betting; drawn pools exit to game state 0 and reset stage so the
         // next visit starts at the notice.
         if(this.drawnMode == 0) {
            stage = 3;
         } else {
            Game.setState((byte)0);
            stage = 0;
         }

         closeScreen();
      } else if(Game.isPressed(18)) {
         stage = 1;
         closeScreen();
      } else {
         Game.ui.navigate(focused);
      }

   }

   /**
    * Confirmation flow: the first key 17 shows an "infor" box, and key 17 on that box checks the
    * amount and balance before sending the bet. The server's answer always arrives as an
    * "error"-titled box, and key 17 on it leaves the screen.
    */
   private void handleBetInput() {
      if(Game.ui.dialog == null) {
         return;
      }

      GridCell focused = Game.ui.dialog.getFocusedWidget();
      String prompt;
      if(Game.isPressed(17)) {
         if(Game.ui.dialog.getActiveDialog() == Game.ui.dialog) {
            prompt = "您确定要投注" + betAmount + "猛犸币吗？";
            Game.ui.dialog.setOverlay(Dialog.createDialog("infor", prompt, "继续", "返回", 228));
         } else if("infor".equals(Game.ui.dialog.getActiveDialog().title)) {
            Game.ui.dialog.setOverlay((Dialog)null);
            // The minimum and balance checks run before sending; a bet of 1 fails the minimum, and
            // a bet of 50 with a balance of 40 fails the balance check.
            if(betAmount < 2) {
               Game.ui.dialog.setOverlay(Dialog.createDialog("alert", "投注猛犸币不得小于2猛犸币", "确定", "", 228));
               return;
            }

            if(Account.balance < betAmount) {
               Game.ui.dialog.setOverlay(Dialog.createDialog("alert", "余额不足", "确定", "", 228));
               return;
            }

            Game.network.send(318770688);
            Game.ui.dialog.showDialog("waiting", "请稍候…", (byte)0, Game.screenWidth - 30);
         } else if("error".equals(Game.ui.dialog.getActiveDialog().title)) {
            // Reached for every bet result, including success, because onServerMessage titles all
            // of them "error".
            Game.setState((byte)0);
            closeScreen();
            betAmount = 0;
            stage = 0;
            return;
         } else if("alert".equals(Game.ui.dialog.getActiveDialog().title)) {
            Game.ui.dialog.setOverlay((Dialog)null);
            return;
         }
      } else if(Game.isPressed(18)) {
         if(Game.ui.dialog.getActiveDialog() == Game.ui.dialog) {
            stage = 2;
            betAmount = 0;
            closeScreen();
         } else if("infor".equals(Game.ui.dialog.getActiveDialog().title)) {
            Game.ui.dialog.setOverlay((Dialog)null);
         }
      } else if(Game.ui.navigate(focused)) {
         if(Game.ui.dialog.focusedChild == this.detailBox) {
            // Key 13 leaves the details only after they are scrolled to the end, and it returns to
            // the button of the current side.
            if(this.detailBox.atEnd() && Game.isPressed(13)) {
               Game.ui.dialog.setFocusedChild(this.choiceButtons[this.selected]);
            }
         } else if(Game.ui.dialog.focusedChild == this.choiceButtons[0]) {
            // Focusing a side button also selects it and reloads rate from that side's odds
            // column, so the payout line follows the focus.
            this.selected = 0;

            try {
               rate = Integer.parseInt(parseRate(this.rows[this.rowIndex][4].trim()));
            } catch (Exception e) {
               rate = 10;
            }

            if(Game.isPressed(11)) {
               Game.ui.dialog.setFocusedChild(this.detailBox);
            } else if(Game.isPressed(13)) {
               Game.ui.dialog.setFocusedChild(this.amountField);
            }
         } else if(Game.ui.dialog.focusedChild == this.choiceButtons[1]) {
            this.selected = 1;

            try {
               rate = Integer.parseInt(parseRate(this.rows[this.rowIndex][5].trim()));
            } catch (Exception e) {
               rate = 10;
            }

            if(Game.isPressed(11)) {
               Game.ui.dialog.setFocusedChild(this.detailBox);
            } else if(Game.isPressed(13)) {
               Game.ui.dialog.setFocusedChild(this.amountField);
            }
         } else if(Game.ui.dialog.focusedChild == this.amountField) {
            // betAmount is re-read from the field on each handled input while the field has focus.
            betAmount = this.amountField.parseValue();
            if(Game.isPressed(11)) {
               Game.ui.dialog.setFocusedChild(this.choiceButtons[this.selected]);
            }
         }

         // Both button highlights are recomputed from selected, so exactly one side shows as
         // chosen.
         this.choiceButtons[0].selected = this.selected == 0?(byte)1:(byte)0;
         this.choiceButtons[1].selected = this.selected == 1?(byte)1:(byte)0;
      }

   }

   /**
    * The notice reply resets stage to 0 and switches the game to state 60. The pool reply rebuilds
    * the list and moves to stage 1, and the bet reply only posts a result box.
    */
   public final void onServerMessage(int cmd, byte[] data) {
      PacketBuffer packet = new PacketBuffer(data);
      byte status;
      switch(cmd) {
      case 318767488:
         this.notice = packet.readString();
         stage = 0;
         Game.setState((byte)60);
         closeScreen();
         break;
      case 318770304:
         // Status 0 carries a '^'-separated list of pool records. Statuses 1, 2 and others show an
         // "error" box that the input handlers dismiss with key 17.
         if((status = packet.readByte()) == 0) {
            String[] pools = TextUtil.split(packet.readString(), '^');
            this.menuItems = new String[pools.length + 1];

            for(int i = 0; i < pools.length; ++i) {
               this.rows[i] = TextUtil.split(pools[i], '|');
               // Menu labels are 1-based, so a first pool named X shows as "1 X".
               this.menuItems[i] = (i + 1) + " " + this.rows[i][1];
            }

            if(this.drawnMode == 0) {
               // The switch entry is numbered after the pools; with 3 pools it becomes entry 4 and
               // offers the other kind of pool.
               this.menuItems[pools.length] = (pools.length + 1) + " 查询已开奖的奖池";
            } else {
               this.menuItems[pools.length] = (pools.length + 1) + " 查询未开奖的奖池";
            }

            stage = 1;
            closeScreen();
         } else if(status == 1) {
            Game.ui.dialog.setOverlay(Dialog.createDialog("error", "请求发生错误", "确定", "", 228));
         } else if(status == 2) {
            Game.ui.dialog.setOverlay(Dialog.createDialog("error", "奖池不存在", "确定", "", 228));
         } else {
            Game.ui.dialog.setOverlay(Dialog.createDialog("error", "未知错误", "确定", "", 228));
         }
         break;
      case 318770816:
         String message;
         // Status 1 is a request error. Status 0 is followed by a result byte, where 1 means
         // success and the other listed codes are failure reasons.
         if((status = packet.readByte()) == 1) {
            message = "请求发生错误";
         } else {
            String reason;
            if(status == 0) {
               switch(packet.readByte()) {
               case -1:
                  reason = "连接失败";
                  break;
               case 0:
                  reason = "您投注的奖池不存在";
                  break;
               case 1:
                  reason = "投注成功";
                  break;
               case 2:
                  reason = "您的帐号错误";
                  break;
               case 3:
                  reason = "您的余额不足";
                  break;
               case 4:
                  reason = "你没有达到投注的下限";
                  break;
               case 5:
                  reason = "您超过了投注的上限";
                  break;
               case 6:
                  reason = "此次投注还没有开始活动";
                  break;
               case 7:
                  reason = "您投注的奖池已经开奖或是封闭了";
                  break;
               case 8:
                  reason = "投注失败";
                  break;
               default:
                  reason = "未知错误";
               }
            } else {
               reason = "未知错误";
            }

            message = reason;
         }

         // Every outcome gets the same closing text appended and the "error" title that
         // handleBetInput uses to exit.
         Game.ui.dialog.setOverlay(Dialog.createDialog("error", message + ",感谢您的参与，谢谢！再见！", "确定", "", 228));
      }

   }

   /**
    * Command 318770176 carries only drawnMode. Command 318770688 carries the pool id from column
    * 0, the side byte and betAmount as an int, and any other command writes nothing.
    */
   public final byte[] buildRequest(int cmd) {
      PacketBuffer packet = new PacketBuffer();
      switch(cmd) {
      case 318770176:
         packet.writeByte(this.drawnMode);
         break;
      case 318770688:
         packet.writeString(this.rows[this.rowIndex][0]);
         packet.writeByte(this.selected);
         packet.writeInt(betAmount);
      }

      return packet.toByteArray();
   }

   // Turns odds text into tenths, keeping one decimal digit ("1.5" -> "15", "2" -> "20")
   private static String parseRate(String rate) {
      int dotIndex;
      if((dotIndex = rate.indexOf(".")) != -1) {
         String whole = rate.substring(0, dotIndex);
         // Only one fractional digit is kept, so "1.25" becomes "12". Text ending in the dot
         // throws here, and every caller catches that and uses rate 10.
         String fraction = rate.substring(dotIndex + 1, dotIndex + 2);
         return whole + fraction;
      } else {
         return rate + "0";
      }
   }

   // Dropping the dialog makes the next render rebuild the screen for the current stage
   private static void closeScreen() {
      Game.ui.dialog = null;
   }
}
