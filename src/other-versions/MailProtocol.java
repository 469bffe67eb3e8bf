/**
 * Handles the mail feature's network traffic: handlePacket decodes server replies by opcode, and
 * buildPacket encodes outgoing requests from the same shared GameState fields. The mail list is
 * kept in GameState.mailList, with four string columns per mail: subject, read flag, attachment
 * flag and id. Replies update that list, the bag view, the open mail dialog and status flags.
 * Requests read the selected row's index and id back out of it, so a list reply must arrive before
 * any request that refers to a selected mail. resetState clears the draft and selection fields
 * between uses.
 */
public final class MailProtocol {
   /**
    * Set each time a mail is opened: true when the sender's trimmed name is exactly "System".
    */
   public static boolean fromSystem = false;
   public static boolean enabled = false;
   /**
    * Sender of the most recently opened mail, as read from its view reply.
    */
   public static String senderName = null;

   /**
    * Returns false only for an exact, case-sensitive match of "System" after trimming, so "system"
    * counts as not-system.
    */
   private static boolean isNotSystem(String name) {
      return "System".equals(name.trim()) ? false : true;
   }

   /**
    * Clears bag counters, attachment choice, money, selection and draft title, and drops any
    * pending dialog or panel on the game screen.
    */
   public static void resetState() {
      GameState.bagUsedSlots = 0;
      GameState.bagTotalSlots = 0;
      // -1 marks that no attachment is chosen; buildPacket writes these values as bytes unchanged.
      GameState.attachItemKind = -1;
      GameState.attachItemCount = -1;
      GameState.mailMoney = 0;
      GameState.attachSlotIndex = -1;
      GameState.selectedSlot = -1;
      // Selection resets to the first mail (0), not to -1 like the attachment slot.
      GameState.selectedMail = 0;
      GameState.draftTitle = null;
      GameState.gameScreen.pendingDialog = null;
      GameState.gameScreen.pendingPanel = null;
   }

   /**
    * The payload is read strictly in order, so each case must consume fields in the server's
    * layout. The label on the outer switch lets the nested result switches leave the whole
    * dispatch.
    */
   public static void handlePacket(int opcode, byte[] payload) {
      ByteStream packet = new ByteStream(payload);
      childLoop: switch(opcode) {
      case 184549760:
         // columns per mail: subject, read flag, attachment flag, mail id
         byte mailCount = packet.readByte();
         GameState.mailList = (String[][])null;
         GameState.mailList = new String[mailCount][4];

         int mailIndex;
         // The payload holds all per-mail records first and all ids afterwards; for two mails it
         // reads subject0, read0, attach0, subject1, read1, attach1, id0, id1.
         for(mailIndex = 0; mailIndex < mailCount; ++mailIndex) {
            GameState.mailList[mailIndex][0] = packet.readUTF2();
            // Any nonzero byte is stored as "1"; the flags are kept as strings "0"/"1".
            GameState.mailList[mailIndex][1] = packet.readByte() == 0 ? "0" : "1";
            GameState.mailList[mailIndex][2] = packet.readByte() == 0 ? "0" : "1";
         }

         for(mailIndex = 0; mailIndex < mailCount; ++mailIndex) {
            GameState.mailList[mailIndex][3] = packet.readInt() + "";
         }

         GameState.refreshList((byte)11);
         GameState.setMailMode((byte)0);
         GameState.gameScreen.refreshMail();
         break;
      // Opens one mail: reads sender, body, money and optional attachment, then builds and shows
      // the view dialog.
      case 184550016:
         GameState.gameScreen.attachFee = 0;
         senderName = packet.readUTF2();
         fromSystem = !isNotSystem(senderName);
         // The subject comes from the locally stored row at selectedMail, not from this payload,
         // so that index must already point at the opened mail.
         String roleName = GameState.mailList[GameState.selectedMail][0];
         String mailContent = packet.readUTF2();
         GameState.mailMoney = packet.readInt();
         // negative means the mail carries no attachment
         byte attachmentCode = packet.readByte();
         String attachmentName = "";
         byte attachmentColor = 0;
         byte attachmentTier = 0;
         if (attachmentCode >= 0) {
            attachmentName = packet.readUTF2();
            attachmentTier = packet.readByte();
            attachmentColor = packet.readByte();

            // If reading the fee throws, attachFee keeps the 0 assigned at the start of this case.
            try {
               GameState.gameScreen.attachFee = packet.readShort();
            } catch (Exception e) {
            }

            // Tier 0 is treated as no attachment: setting the code to -1 skips the slot setup
            // below, so the slot stays unfocusable and the name is blank.
            if (attachmentTier == 0) {
               attachmentCode = -1;
               attachmentName = "";
            }
         }

         DialogPanel viewDialog = new DialogPanel(0, 0, ((Widget)GameState.gameScreen.mainPanel).width, ((Widget)GameState.gameScreen.mainPanel).height, "view");
         BorderFrame outerBorder = new BorderFrame(0, 0, GameState.screenWidth - 1, GameState.screenHeight - 1, (byte)4);
         BorderFrame innerBorder = new BorderFrame(0, 12, 160, 130, (byte)0);
         TextLabel fromLabel = new TextLabel(0, 18, 146, 0, "Chủ đề:" + roleName, 15718814, (byte)0, (byte)0);
         fromLabel.setAlignment((byte)0);
         TextLabel senderLabel = new TextLabel(0, 40, 146, 0, "Từ:" + senderName, 15718814, (byte)0, (byte)0);
         senderLabel.setAlignment((byte)0);
         TextLabel activityLabel = new TextLabel(0, 0, 0, 0, "Hoạt động", 15718814, (byte)1, (byte)0);
         TextLabel backLabel = new TextLabel(0, 0, 0, 0, "Quay lại", 15718814, (byte)1, (byte)0);
         GameState.gameScreen.textViews[0] = new PagedText(0, 61, 152, 77, mailContent);
         TextLabel attachmentLabel = new TextLabel(8, 150, 0, 0, "Phụ kiện", 15718814, (byte)0, (byte)0);
         Widget attachmentFrame = new BorderFrame(40, 150, 17, 17, (byte)0);
         // The item slot sits one pixel inside its border frame.
         GameState.gameScreen.itemSlots[0] = new ItemSlot(attachmentFrame.x + 1, attachmentFrame.y + 1, attachmentFrame.width - 1, attachmentFrame.height - 1, GameState.font, (byte)0);
         ((Widget)GameState.gameScreen.itemSlots[0]).focusable = false;
         TextLabel coinLabel = new TextLabel(8, 172, 0, 0, "E-mail trong tiền", 15718814, (byte)0, (byte)0);
         GameState.gameScreen.amountFields[0] = new MultiTapTextField(88, 175, 70, 20, 6, (byte)3, GameState.mailMoney + "");
         // The colour byte indexes Config.colors directly. With no attachment it stays 0.
         GameState.gameScreen.labels[0] = new TextLabel(65, 150, 0, 0, attachmentName, Config.colors[attachmentColor], (byte)0, (byte)0);
         viewDialog.addItem(outerBorder);
         viewDialog.addAligned(innerBorder, (byte)2);
         viewDialog.addItem(attachmentFrame);
         viewDialog.addAligned(fromLabel, (byte)2);
         viewDialog.addAligned(senderLabel, (byte)2);
         viewDialog.addAligned(activityLabel, (byte)5);
         viewDialog.addAligned(backLabel, (byte)6);
         viewDialog.addItem(attachmentLabel);
         viewDialog.addItem(coinLabel);
         viewDialog.addAligned(GameState.gameScreen.textViews[0], (byte)2);
         viewDialog.addItem(GameState.gameScreen.amountFields[0]);
         viewDialog.addItem(GameState.gameScreen.itemSlots[0]);
         viewDialog.addItem(GameState.gameScreen.labels[0]);
         // The stored count is the code minus one, and a count above 32 locks the slot. A code of
         // 5 gives count 4, unlocked; a code of 34 gives 33, locked.
         if (attachmentCode >= 0) {
            --attachmentCode;
            GameState.gameScreen.itemSlots[0].count = attachmentCode;
            ((Widget)GameState.gameScreen.itemSlots[0]).focusable = true;
            GameState.gameScreen.itemSlots[0].tier = attachmentTier;
            if (attachmentCode > 32) {
               GameState.gameScreen.itemSlots[0].locked = true;
            } else {
               GameState.gameScreen.itemSlots[0].locked = false;
            }
         }

         // Detaches whatever dialog was showing before attaching the new one.
         GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
         GameState.gameScreen.mainPanel.attachTo(viewDialog);
         GameState.gameScreen.mailLists[0].setSelected(GameState.selectedMail, true);
         // Marks the mail read locally without waiting for a list refresh.
         GameState.mailList[GameState.selectedMail][1] = "1";
         break;
      // Send-mail result. The result byte is read before the null check. Result 0 leaves
      // everything unchanged, 1 to 5 each close the dialog with a matching message, and any other
      // value shows a generic error.
      case 184550272:
         byte result = packet.readByte();
         if (GameState.gameScreen.mainPanel == null) {
            return;
         }

         switch(result) {
         case 0:
            return;
         case 1:
            GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
            GameState.gameScreen.mainPanel.showMessage("return", "Gửi thành công!", (byte)1, 120);
            // The draft title and subject are cleared only on a successful send, so a failed send
            // keeps them for retrying.
            GameState.draftTitle = "";
            GameState.draftSubject = "";
            break childLoop;
         case 2:
            GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
            GameState.gameScreen.mainPanel.showMessage("return", "Mỗi hộp thư khác là đủ!", (byte)1, 120);
            break childLoop;
         case 3:
            GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
            GameState.gameScreen.mainPanel.showMessage("return", "Không đủ bưu!", (byte)1, 120);
            break childLoop;
         case 4:
            GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
            GameState.gameScreen.mainPanel.showMessage("return", "Người nhận không tồn tại!", (byte)1, 120);
            break childLoop;
         case 5:
            GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
            GameState.gameScreen.mainPanel.showMessage("return", "Không có trong các trại giống không thể giao tiếp!", (byte)1, 120);
            break childLoop;
         default:
            GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
            GameState.gameScreen.mainPanel.showMessage("return", "unknow error！", (byte)1, 120);
            break childLoop;
         }
      // Bag contents for attaching items: gold, bag slot counts, 36 slot records, then a list of
      // item ids and names.
      case 184550528:
         Player2.getInstance().gold = packet.readInt();
         // Gold is capped at 1999999999.
         Player2.getInstance().gold = Player2.getInstance().gold > 1999999999 ? 1999999999 : Player2.getInstance().gold;
         GameState.bagUsedSlots = packet.readShort();
         GameState.bagTotalSlots = packet.readShort();
         byte slotCount = 36;
         byte slot = 0;

         while(true) {
            if (slot >= slotCount) {
               byte itemCount;
               // Only column 0 of each itemNames row is filled here.
               GameState.itemNames = new String[itemCount = packet.readByte()][3];
               GameState.itemIds = new int[itemCount];
               byte itemIndex = 0;

               while(true) {
                  if (itemIndex >= itemCount) {
                     GameState.refreshList((byte)11);
                     GameState.setMailMode((byte)1);
                     GameState.gameScreen.mainPanel.attachTo((DialogPanel)null);
                     GameState.gameScreen.refreshMail();
                     break childLoop;
                  }

                  GameState.itemIds[itemIndex] = packet.readInt();
                  GameState.itemNames[itemIndex][0] = packet.readUTF2();
                  ++itemIndex;
               }
            }

            // The grid is created once, then reused and repositioned on later replies.
            if (GameState.skillGrid == null) {
               GameState.skillGrid = new SkillGrid(0, 113, (byte)4, (byte)9, (byte)4, GameState.font);
            }

            GameState.skillGrid.setPosition(0, 0);
            // Each slot record holds, in order, a short, two bytes, a UTF string, a byte, a short
            // and two bytes. The argument order keeps that read order.
            GameState.skillGrid.setSlot(slot, packet.readShort(), packet.readByte(), packet.readByte(), packet.readUTF2(), packet.readByte(), packet.readShort(), packet.readByte(), packet.readByte());
            ++slot;
         }
      // Attachment claim result. attachSuccess is cleared first so it is true only after a success
      // byte.
      case 184550784:
         GameState.gameScreen.attachSuccess = false;
         switch(packet.readByte()) {
         case 0:
            GameState.gameScreen.mainPanel.parent.showMessage("information", "Nhận tập tin đính kèm không thành công!", (byte)1, 100);
            break childLoop;
         case 1:
            GameState.gameScreen.attachSuccess = true;
            // The server sends back the mail's index, whose attachment flag is cleared to "0".
            GameState.mailList[packet.readByte()][2] = "0";
            GameState.gameScreen.mainPanel.parent.showMessage("information", "Sự thành công của sạc phụ kiện!", (byte)1, 100);
            ((Widget)GameState.gameScreen.itemSlots[0]).focusable = false;
            GameState.gameScreen.itemSlots[0].tier = 0;
            GameState.gameScreen.labels[0].setText(" ");
         // Success falls through to default, which only exits the dispatch.
         default:
            break childLoop;
         }
      // Money claim result. On success the amount field is reset to "0".
      case 184551040:
         switch(packet.readByte()) {
         case 0:
            GameState.gameScreen.mainPanel.parent.showMessage("information", "Nhận kiều hối lỗi!", (byte)1, 100);
            System.out.println("receive money failed!");
            break childLoop;
         case 1:
            GameState.gameScreen.mainPanel.parent.showMessage("information", "Thanh toán quốc tế đã nhận được thành công", (byte)1, 100);
            GameState.gameScreen.amountFields[0].setValidatedText("0");
            System.out.println("receive money sucess!");
            break childLoop;
         default:
            break childLoop;
         }
      // Delete result. On success the selected row is removed and the list shrinks by one.
      case 184551296:
         switch(packet.readByte()) {
         case 0:
            GameState.gameScreen.mainPanel.showMessage("return", "Xoá thất bại!", (byte)1, 120);
            break childLoop;
         case 1:
            // shift the following mails up over the deleted one
            if (GameState.selectedMail != GameState.mailList.length - 1) {
               // Shifts rows up over the deleted one. With three mails and index 0 selected, rows
               // 1 and 2 move to 0 and 1, and the now-duplicate last row is dropped by the copy
               // below. When the last mail is selected, no shift is needed.
               for(int from = GameState.selectedMail; from < GameState.mailList.length - 1; ++from) {
                  GameState.mailList[from][0] = GameState.mailList[from + 1][0];
                  GameState.mailList[from][1] = GameState.mailList[from + 1][1];
                  GameState.mailList[from][2] = GameState.mailList[from + 1][2];
                  GameState.mailList[from][3] = GameState.mailList[from + 1][3];
               }
            }

            // hasUnread is recomputed from the remaining read flags. hasAttachments is cleared and
            // not recomputed here.
            GameState.hasUnread = false;
            GameState.hasAttachments = false;
            String[][] remaining = new String[GameState.mailList.length - 1][4];

            for(int copyIndex = 0; copyIndex < GameState.mailList.length - 1; ++copyIndex) {
               remaining[copyIndex][0] = GameState.mailList[copyIndex][0];
               remaining[copyIndex][1] = GameState.mailList[copyIndex][1];
               remaining[copyIndex][2] = GameState.mailList[copyIndex][2];
               remaining[copyIndex][3] = GameState.mailList[copyIndex][3];
               if (remaining[copyIndex][1].equals("0")) {
                  GameState.hasUnread = true;
               }
            }

            GameState.mailList = (String[][])null;
            GameState.mailList = remaining;
            // The on-screen list removes the same index so it stays aligned with mailList.
            GameState.gameScreen.mailLists[0].removeAt(GameState.selectedMail);
            GameState.gameScreen.mainPanel.showMessage("return", "Đã xoá thành công!", (byte)1, 120);
         default:
            break childLoop;
         }
      // Mail status notice: 0 clears both flags, 1 sets both, and 2 shows a mailbox-full message
      // without touching the flags.
      case 184551552:
         switch(packet.readByte()) {
         case 0:
            GameState.hasUnread = false;
            GameState.hasAttachments = false;
            break;
         case 1:
            GameState.hasUnread = true;
            GameState.hasAttachments = true;
            break;
         case 2:
            MessageHub.showMessage((byte)7, "Hộp thư đầy, xin vui lòng xóa!");
         }
      default:
         break;
      }

   }

   /**
    * Encodes a request for the given opcode. Unmatched opcodes return an empty payload.
    */
   public static byte[] buildPacket(int opcode) {
      ByteStream packet = new ByteStream();
      switch(opcode) {
      case 184549632:
         String labelText = "gm";
         // The first string is labels[0]'s trimmed text, or "gm" when that label does not exist.
         if (GameState.gameScreen.labels[0] != null) {
            labelText = GameState.gameScreen.labels[0].getText().trim();
         }

         packet.writeUTF(labelText);
         // The second string comes either from draftTitle or from Config.playerNames at
         // playerIndex, depending on useCustomName.
         if (!GameState.gameScreen.useCustomName) {
            packet.writeUTF(GameState.draftTitle);
         } else {
            packet.writeUTF(Config.playerNames[GameState.gameScreen.playerIndex]);
         }

         packet.writeUTF(GameState.draftSubject);
         packet.writeInt(GameState.mailMoney);
         // The attachment fields are written as single bytes, so -1 from resetState goes out as
         // the "no attachment" value.
         packet.writeByte(GameState.attachSlotIndex);
         packet.writeByte(GameState.attachItemKind);
         packet.writeByte(GameState.attachItemCount);
         break;
      // These opcodes share one layout: the selected index as a byte, then that mail's id.
      case 184550144:
      case 184550400:
      case 184550656:
      case 184550912:
         packet.writeByte(GameState.selectedMail);
         // Column 3 holds the id as decimal text written by the list reply, so parseInt recovers
         // the original int.
         packet.writeInt(Integer.parseInt(GameState.mailList[GameState.selectedMail][3]));
         break;
      case 184551936:
         packet.writeByte(GameState.selectedMail);
         packet.writeInt(Integer.parseInt(GameState.mailList[GameState.selectedMail][3]));
         break;
      default:
         break;
      }

      return packet.toByteArray();
   }
}
