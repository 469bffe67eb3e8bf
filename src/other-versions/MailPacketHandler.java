/**
 * Decodes mail-related server packets into shared Game and mail-screen state, and encodes outgoing
 * mail requests from that same state. handlePacket wraps the payload in a PacketBuffer and
 * switches on the packet id; each case reads fields in a fixed order that must match the sender's
 * layout, then updates the mail rows, counters, dialogs or the detail view. buildPacket writes
 * request bodies from Game.selectedRow, Game.mailRows and mailScreen fields. Row-based requests
 * parse the id kept in column 3 of the selected row, so a list packet must have filled
 * Game.mailRows first.
 */
public final class MailPacketHandler {
    /**
     * Set by the detail packet. Because it negates isUserSender, it is true only when the sender
     * name, trimmed, equals "System".
     */
    public static boolean senderNotSystem = false;
    public static boolean attachmentPending = false;
    /**
     * Raw sender string of the most recently opened mail; null until a detail packet has been
     * handled.
     */
    public static String sender = null;

    /**
     * Returns false only for an exact, case-sensitive "System" after trimming. For example, "
     * System " gives false and "system" gives true. A null name throws from trim().
     */
    private static boolean isUserSender(String name) {
        if ("System".equals(name.trim())) {
            return false;
        }
        return true;
    }

    /**
     * Puts the compose and selection fields back to their idle values: counts and money go to 0
     * and ids go to -1. Game.mailScreen must already exist.
     */
    public static void resetMailState() {
        Game.totalMails = 0;
        Game.unreadMails = 0;
        Game.targetId = -1;
        Game.subjectId = -1;
        Game.money = 0;
        Game.itemId = -1;
        Game.attachId = -1;
        Game.selectedRow = 0;
        Game.pendingBody = null;
        Game.mailScreen.senderName = null;
        Game.mailScreen.bodyText = null;
    }

    public static void handlePacket(int packetId, byte[] data) {
        PacketBuffer reader = new PacketBuffer(data);

        switch (packetId) {
            // ===== Mail list =====
            case 184549760: {
                // The count is a signed byte, so a wire value above 127 reads as negative and the
                // array allocation below throws.
                byte count = reader.readByte();
                Game.mailRows = (String[][]) null;
                // Each row holds the subject, a read flag, an attachment flag and the mail id as a
                // decimal string. Other cases rely on this column layout.
                Game.mailRows = new String[count][4];
                // The wire layout sends every subject with its two flag bytes first and every id
                // after, so the two loops cannot be merged. Any nonzero flag byte maps to "1".
                for (int i = 0; i < count; i++) {
                    Game.mailRows[i][0] = reader.readString();
                    Game.mailRows[i][1] = reader.readByte() == 0 ? "0" : "1";
                    Game.mailRows[i][2] = reader.readByte() == 0 ? "0" : "1";
                }
                for (int i = 0; i < count; i++) {
                    // The id is stored as text, and buildPacket turns it back into an int with
                    // Integer.parseInt.
                    Game.mailRows[i][3] = new StringBuffer().append(reader.readInt()).append("").toString();
                }
                Game.loadList((byte) 11);
                Game.setTab((byte) 0);
                Game.mailScreen.refresh();
                return;
            }

            // ===== Send mail success / response =====
            case 184550272: {
                byte status = reader.readByte();
                // The status byte is read before this check. With no dialog open the reply is
                // dropped, and status 0 also returns without showing anything.
                if (Game.mailScreen.dialog == null)
                    return;
                switch (status) {
                    case 0:
                        return;
                    case 1:
                        // Send success
                        Game.mailScreen.dialog.setOverlay(null);
                        Game.mailScreen.dialog.showDialog("return",
                                "\u53d1\u9001\u6210\u529f\uff01", (byte) 1, 120);
                        // Only a successful send clears the draft, so after any failure status the
                        // body and subject are kept.
                        Game.pendingBody = "";
                        Game.pendingSubject = "";
                        break;
                    case 2:
                        Game.mailScreen.dialog.setOverlay(null);
                        Game.mailScreen.dialog.showDialog("return",
                                "\u5bf9\u65b9\u6536\u4ef6\u7bb1\u5df2\u6ee1\uff01", (byte) 1, 120);
                        break;
                    case 3:
                        Game.mailScreen.dialog.setOverlay(null);
                        Game.mailScreen.dialog.showDialog("return",
                                "\u90ae\u8d39\u4e0d\u8db3\uff01", (byte) 1, 120);
                        break;
                    case 4:
                        Game.mailScreen.dialog.setOverlay(null);
                        Game.mailScreen.dialog.showDialog("return",
                                "\u6536\u4ef6\u4eba\u4e0d\u5b58\u5728\uff01", (byte) 1, 120);
                        break;
                    case 5:
                        Game.mailScreen.dialog.setOverlay(null);
                        Game.mailScreen.dialog.showDialog("return",
                                "\u4e0d\u5728\u540c\u4e00\u9635\u8425\u4e0d\u80fd\u901a\u4fe1\uff01",
                                (byte) 1, 120);
                        break;
                    // Any status other than 0 to 5 falls through to this generic message.
                    default:
                        Game.mailScreen.dialog.setOverlay(null);
                        Game.mailScreen.dialog.showDialog("return",
                                "unknow error\uff01", (byte) 1, 120);
                        break;
                }
                return;
            }

            // ===== Server tells us there's mail for us =====
            case 184551552: {
                byte notification = reader.readByte();
                // Status 0 clears both flags and 1 sets both. Status 2 leaves the flags alone but
                // queues a chat message and clears the image cache. Other values change nothing.
                switch (notification) {
                    case 0:
                        Game.hasUnread = false;
                        Game.hasAttachment = false;
                        break;
                    case 1:
                        Game.hasUnread = true;
                        Game.hasAttachment = true;
                        break;
                    case 2:
                        // Inbox is full
                        ChatHelper.queueMessage((byte) 7,
                                "\u90ae\u7bb1\u5df2\u6ee1\uff0c\u8bf7\u53ca\u65f6\u5220\u9664!");
                        ImageCache.clearCache();
                        break;
                }
                return;
            }

            // ===== Balance, counters and slot grid =====
            case 184550528: {
                // The balance is capped at 1999999999, while negative values pass through
                // unchanged.
                Account.current().balance = reader.readInt();
                Account.current().balance = Account.current().balance > 1999999999
                        ? 1999999999
                        : Account.current().balance;

                Game.totalMails = reader.readShort();
                Game.unreadMails = reader.readShort();

                // Fill the 36 slots of the grid
                for (byte i = 0; i < 36; i++) {
                    if (Game.mailList == null) {
                        Game.mailList = new ItemGrid(0, 113, (byte) 4, (byte) 9,
                                (byte) 4, Game.font);
                    }
                    Game.mailList.scrollTo(0, 0);
                    Game.mailList.setSlot(i,
                            reader.readShort(),
                            reader.readByte(),
                            reader.readByte(),
                            reader.readString(),
                            reader.readByte(),
                            reader.readShort(),
                            reader.readByte(),
                            reader.readByte());
                }

                byte contactCount;
                // Only column 0 of each contact row is filled. contactIds runs parallel to
                // contacts by index.
                Game.contacts = new String[contactCount = reader.readByte()][3];
                Game.contactIds = new int[contactCount];
                for (int i = 0; i < contactCount; i++) {
                    Game.contactIds[i] = reader.readInt();
                    Game.contacts[i][0] = reader.readString();
                }

                Game.loadList((byte) 11);
                Game.setTab((byte) 1);
                // Unlike the send-status case, this path does not check dialog for null before
                // using it.
                Game.mailScreen.dialog.setOverlay(null);
                Game.mailScreen.refresh();
                return;
            }

            // ===== Mail detail packet =====
            case 184550016: {
                // Read mail detail from server
                Game.mailScreen.pageOffset = 0;
                sender = reader.readString();
                senderNotSystem = !isUserSender(sender);

                // The subject comes from the local row at Game.selectedRow, not from the packet,
                // so selectedRow must still point at the mail that was opened.
                String theme = Game.mailRows[Game.selectedRow][0];
                String body = reader.readString();
                Game.money = reader.readInt();
                byte hasAttach = reader.readByte();
                byte attachStatus = 0;
                String attachName = "";
                byte colorIndex = 0;

                // A negative flag means no attachment block follows. Otherwise a name, a status
                // and a colour index come next, and an attachment status of 0 forces the flag back
                // to -1 so the icon stays disabled below.
                if (hasAttach >= 0) {
                    // This mail has an attachment
                    attachName = reader.readString();
                    attachStatus = reader.readByte();
                    colorIndex = reader.readByte();
                    // The trailing short is optional: any exception while reading it is ignored,
                    // which leaves pageOffset at 0.
                    try {
                        Game.mailScreen.pageOffset = reader.readShort();
                    } catch (Exception e) {
                    }
                    if (attachStatus == 0) {
                        hasAttach = -1;
                        attachName = "";
                    }
                }

                // Build the mail detail view
                Dialog view = new Dialog(0, 0,
                        ((GridCell) Game.mailScreen.dialog).width, ((GridCell) Game.mailScreen.dialog).height, "view");
                FocusFrame frameBig = new FocusFrame(0, 0,
                        Game.screenWidth - 1, Game.screenHeight - 1, (byte) 4);
                FocusFrame frameSmall = new FocusFrame(0, 12, 160, 130, (byte) 0);
                LabelItem label1;
                (label1 = new LabelItem(0, 18, 146, 0,
                        new StringBuffer().append("\u4e3b\u9898:").append(theme).toString(),
                        15718814, (byte) 0, (byte) 0)).showBorder((byte) 0);
                LabelItem label2;
                (label2 = new LabelItem(0, 40, 146, 0,
                        new StringBuffer().append("\u6765\u81ea:").append(sender).toString(),
                        15718814, (byte) 0, (byte) 0)).showBorder((byte) 0);
                LabelItem btnAction = new LabelItem(0, 0, 0, 0,
                        "\u64cd\u4f5c", 15718814, (byte) 1, (byte) 0);
                LabelItem btnBack = new LabelItem(0, 0, 0, 0,
                        "\u8fd4\u56de", 15718814, (byte) 1, (byte) 0);
                // Slot 0 of bodyViews, imageItems, inputFields and labelItems holds the detail
                // widgets. The gold and attachment replies later update these same slots.
                Game.mailScreen.bodyViews[0] = new ScrollableText(0, 61, 152, 77, body);
                LabelItem labelAttach = new LabelItem(8, 150, 0, 0,
                        "\u9644\u4ef6", 15718814, (byte) 0, (byte) 0);
                GridCell attachBox = new FocusFrame(40, 150, 17, 17, (byte) 0);
                // The image is placed one pixel inside the 17x17 frame at (40,150), which gives a
                // 16x16 area at (41,151). It starts disabled and is enabled only when an
                // attachment is present.
                Game.mailScreen.imageItems[0] = new ImageItem(
                        attachBox.col + 1, attachBox.row + 1,
                        attachBox.width - 1, attachBox.height - 1, Game.font, (byte) 0);
                ((GridCell) Game.mailScreen.imageItems[0]).enabled = false;
                LabelItem labelGold = new LabelItem(8, 172, 0, 0,
                        "\u90ae\u4ef6\u4e2d\u7684\u6c47\u6b3e", 15718814,
                        (byte) 0, (byte) 0);
                // Shows the mail's money. A successful receive-money reply resets this field to
                // "0".
                Game.mailScreen.inputFields[0] = new InputField(88, 175, 70, 20, 6,
                        (byte) 3, new StringBuffer().append(Game.money).append("").toString());
                // colorIndex indexes GameData.colors and stays 0 when there is no attachment.
                Game.mailScreen.labelItems[0] = new LabelItem(65, 150, 0, 0,
                        attachName, GameData.colors[colorIndex],
                        (byte) 0, (byte) 0);

                view.addChild(frameBig);
                view.addAligned(frameSmall, (byte) 2);
                view.addChild(attachBox);
                view.addAligned(label1, (byte) 2);
                view.addAligned(label2, (byte) 2);
                view.addAligned(btnAction, (byte) 5);
                view.addAligned(btnBack, (byte) 6);
                view.addChild(labelAttach);
                view.addChild(labelGold);
                view.addAligned(Game.mailScreen.bodyViews[0], (byte) 2);
                view.addChild(Game.mailScreen.inputFields[0]);
                view.addChild(Game.mailScreen.imageItems[0]);
                view.addChild(Game.mailScreen.labelItems[0]);

                if (hasAttach >= 0) {
                    // The icon frame is the flag minus one, and a badge shows only for frames
                    // above 32. For example, a flag of 40 gives frame 39 with a badge, and a flag
                    // of 10 gives frame 9 with none.
                    byte imgFrame = (byte) (hasAttach - 1);
                    Game.mailScreen.imageItems[0].frame = imgFrame;
                    ((GridCell) Game.mailScreen.imageItems[0]).enabled = true;
                    Game.mailScreen.imageItems[0].badgeIndex = attachStatus;
                    if (imgFrame > 32)
                        Game.mailScreen.imageItems[0].showBadge = true;
                    else
                        Game.mailScreen.imageItems[0].showBadge = false;
                }
                // The old overlay is cleared before the new detail view is attached.
                Game.mailScreen.dialog.setOverlay((Dialog) null);
                Game.mailScreen.dialog.setOverlay(view);
                // Highlights the opened row and marks it read locally. Game.hasUnread is not
                // recomputed here; the delete path is where it gets rebuilt.
                Game.mailScreen.listWidgets[0].selectRow(Game.selectedRow, true);
                Game.mailRows[Game.selectedRow][1] = "1"; // mark as read
                break;
            }

            // ===== Delete mail response =====
            case 184551296: {
                byte status = reader.readByte();
                switch (status) {
                    case 1:
                        // Deleted successfully - rebuild the mail list
                        if (Game.selectedRow != Game.mailRows.length - 1) {
                            for (int i = Game.selectedRow; i < Game.mailRows.length - 1; i++) {
                                Game.mailRows[i][0] = Game.mailRows[i + 1][0];
                                Game.mailRows[i][1] = Game.mailRows[i + 1][1];
                                Game.mailRows[i][2] = Game.mailRows[i + 1][2];
                                Game.mailRows[i][3] = Game.mailRows[i + 1][3];
                            }
                        }
                        // hasUnread is rebuilt from the remaining rows' read flags ("0" means
                        // unread), while hasAttachment is always left false.
                        Game.hasUnread = false;
                        Game.hasAttachment = false;
                        // At least one row must exist; with an empty list the length would be -1
                        // and the allocation would throw.
                        String[][] newRows = new String[Game.mailRows.length - 1][4];
                        for (int i = 0; i < Game.mailRows.length - 1; i++) {
                            newRows[i][0] = Game.mailRows[i][0];
                            newRows[i][1] = Game.mailRows[i][1];
                            newRows[i][2] = Game.mailRows[i][2];
                            newRows[i][3] = Game.mailRows[i][3];
                            if (newRows[i][1].equals("0"))
                                Game.hasUnread = true;
                        }
                        Game.mailRows = (String[][]) null;
                        Game.mailRows = newRows;
                        // The list widget drops the same index so its rows stay aligned with
                        // Game.mailRows.
                        Game.mailScreen.listWidgets[0].removeRow(Game.selectedRow);
                        Game.mailScreen.dialog.showDialog("return",
                                "\u5220\u9664\u6210\u529f\uff01", (byte) 1, 120);
                        break;
                    case 0:
                        Game.mailScreen.dialog.showDialog("return",
                                "\u5220\u9664\u5931\u8d25\uff01", (byte) 1, 120);
                        break;
                }
                return;
            }

            // ===== Receive gold from mail response =====
            case 184551040: {
                byte status = reader.readByte();
                switch (status) {
                    case 0:
                        // This message is shown on the open detail overlay rather than on the base
                        // dialog, so an overlay must be present.
                        Game.mailScreen.dialog.overlay.showDialog("information",
                                "\u6536\u53d6\u6c47\u6b3e\u5931\u8d25!", (byte) 1, 100);
                        System.out.println("receive money failed!");
                        break;
                    case 1:
                        Game.mailScreen.dialog.overlay.showDialog("information",
                                "\u6536\u53d6\u6c47\u6b3e\u6210\u529f!", (byte) 1, 100);
                        Game.mailScreen.inputFields[0].setValue("0");
                        System.out.println("receive money sucess!");
                        break;
                }
                return;
            }

            // ===== Receive attachment item from mail response =====
            case 184550784: {
                // Cleared before the status is read, so any non-success reply leaves it false.
                Game.mailScreen.attachOk = false;
                byte status = reader.readByte();
                switch (status) {
                    case 0:
                        Game.mailScreen.dialog.overlay.showDialog("information",
                                "\u6536\u53d6\u9644\u4ef6\u5931\u8d25!", (byte) 1, 100);
                        return;
                    case 1:
                        Game.mailScreen.attachOk = true;
                        // A successful reply carries its own row index byte. That row's attachment
                        // flag is cleared, and the index is not taken from Game.selectedRow.
                        Game.mailRows[reader.readByte()][2] = "0";
                        Game.mailScreen.dialog.overlay.showDialog("information",
                                "\u6536\u53d6\u9644\u4ef6\u6210\u529f!", (byte) 1, 100);
                        ((GridCell) Game.mailScreen.imageItems[0]).enabled = false;
                        Game.mailScreen.imageItems[0].badgeIndex = 0;
                        // The attachment label is set to a single space, and the icon is disabled
                        // with its badge index reset.
                        Game.mailScreen.labelItems[0].setText(" ");
                        return;
                }
                return;
            }

            // ===== Text reply or list of submitted entries =====
            case 184557696: {
                // A missing count byte is treated as 0, which leads to the single-string branch. A
                // negative count would make the array allocation below throw.
                byte msgCount = 0;
                try {
                    msgCount = reader.readByte();
                } catch (Exception e) {
                }
                if (msgCount == 0) {
                    // Single text message
                    Game.showText(Game.mailScreen.dialog, reader.readString());
                    return;
                }

                Game.mailScreen.errorLines = null;
                Game.mailScreen.errorLines = new String[msgCount];
                // lineIndex is reset before addLine appends each line; every line gets the same
                // fixed prefix in front of the server string.
                Game.mailScreen.lineIndex = 0;
                for (byte i = 0; i < msgCount; i++) {
                    String line = new StringBuffer()
                            .append("\u60a8\u63d0\u51fa\u7684").append(reader.readString())
                            .toString();
                    Game.mailScreen.addLine(line);
                }
                // Both this case and the compose case open panel 9, but this one uses mode 7 and
                // the compose case uses mode 8.
                Game.showPanel(9);
                Game.setMode((byte) 7);
                Game.mailScreen.refresh();
                break;
            }

            // ===== Compose panel data =====
            case 184554112: {
                // The postage stored here is later sent back unchanged by the postage request.
                Game.mailScreen.postage = reader.readInt();
                Game.mailScreen.addressee = reader.readString();
                Game.mailScreen.subjectLine = reader.readString();
                Game.showPanel(9);
                Game.setMode((byte) 8);
                Game.mailScreen.refresh();
                break;
            }
        }
    }

    public static byte[] buildPacket(int packetId) {
        PacketBuffer writer = new PacketBuffer();
        switch (packetId) {

            // ===== Send mail to server =====
            case 184549632: {
                // Falls back to "gm" when labelItems[0] is null; otherwise the label's trimmed
                // text is the recipient.
                String recipient = "gm";
                if (Game.mailScreen.labelItems[0] != null)
                    recipient = Game.mailScreen.labelItems[0].getText().trim();
                writer.writeString(recipient);
                // When useGameList is set, the body slot carries a GameData.names entry chosen by
                // selectedIndex instead of the typed body.
                if (!Game.mailScreen.useGameList)
                    writer.writeString(Game.pendingBody);
                else
                    writer.writeString(GameData.names[Game.mailScreen.selectedIndex]);
                writer.writeString(Game.pendingSubject);
                // The rest of the layout is the money int, then item, target and subject ids as
                // bytes; resetMailState leaves these ids at -1.
                writer.writeInt(Game.money);
                writer.writeByte(Game.itemId);
                writer.writeByte(Game.targetId);
                writer.writeByte(Game.subjectId);
                break;
            }

            // ===== Mail actions (use the same sub-packets) =====
            case 184550144:
            case 184550400:
            case 184550656:
            case 184550912: {
                writer.writeByte(Game.selectedRow);
                writer.writeInt(Integer.parseInt(Game.mailRows[Game.selectedRow][3]));
                break;
            }

            // Uses the same row-and-id layout as the action cases above.
            case 184551936: {
                writer.writeByte(Game.selectedRow);
                writer.writeInt(Integer.parseInt(Game.mailRows[Game.selectedRow][3]));
                break;
            }

            // ===== Compose mail panel open =====
            case 184553984: {
                writer.writeByte(Game.mailScreen.selectedIndex);
                break;
            }

            // ===== Postage and selected attachment =====
            case 184554240: {
                // Sends the postage value, then the frame of the first attachment item;
                // attachItems[0] must be set.
                writer.writeInt(Game.mailScreen.postage);
                writer.writeByte(Game.mailScreen.attachItems[0].frame);
                break;
            }
        }
        // Ids not listed in the switch write nothing before toBytes is called.
        return writer.toBytes();
    }
}
