/**
 * Decodes auction server messages into the shared Game state and encodes outgoing auction
 * requests, each selected by an integer message id. handleMessage reads a PacketBuffer in the
 * fixed field order of each message and writes the results into Game.instance arrays, text fields
 * and dialogs. buildPacket reads those same arrays and widgets (the selected list index, the text
 * fields and the duration picker) to build requests. Bid and detail replies index auctionItems by
 * the list's selected index, so a page message must fill that array first. The static stage, the
 * page counts and the weights table are shared across calls, and calcTotal relies on weights that
 * the cost-weights message fills.
 */
public final class AuctionPacketHandler {
    // === Auction state ===
    public static byte stage = 2;

    // === Pagination ===
    public static int maxPage = 0;
    /**
     * Set from the current count in a page message, while maxPage is one more than the number of
     * pages needed for the max count.
     */
    public static int pageCount = 0;

    // === Duration / cost tables ===
    public static short[] weights = new short[3];
    /**
     * Indexed by the duration picker's choice: the put-up packet sends these hours, and
     * durationLabel uses them as bucket limits.
     */
    public static final byte[] durationHours = { 2, 5, 12, 16, 24 };
    /**
     * Parallel to durationHours: label i covers remaining time below durationHours[i] hours.
     */
    public static String[] durationLabels = { "非常短 ", " 短 ", " 中 ", " 长 ", "非常长" };

    // === Packet handler ===
    public static void handleMessage(int msgId, byte[] data) {
        // Every read below consumes fields in the exact order the server sends them, so reordering
        // any read misaligns all later fields.
        PacketBuffer packet = new PacketBuffer(data);
        byte result;
        int price;
        short duration;
        String msg;

        switch (msgId) {
        case 234881408: // page of auction entries
            Game.auctionValue = packet.readInt();
            int currentCount = packet.readInt();
            int maxCount = packet.readInt();

            // The arrays are created on the first page and reused after that, and each page
            // overwrites all seven rows.
            if (Game.instance.sellerNames == null) {
                Game.instance.sellerNames = new String[7];
            }
            if (Game.instance.auctionItems == null) {
                Game.instance.auctionItems = new int[7][6];
            }
            if (Game.instance.auctionIds == null) {
                Game.instance.auctionIds = new long[7];
            }

            String sellerName = null;
            // Each page carries exactly seven entries. The wire order is byte [0], byte [5], byte
            // [1], then the current price [2], int [3] and minutes remaining [4], so slot 5 is
            // read before slot 1.
            for (int i = 0; i < 7; i++) {
                Game.instance.auctionIds[i] = packet.readLong();
                sellerName = packet.readString();
                // Seller names longer than five characters are cut to their first five plus an
                // ellipsis, so a seven-character name keeps five.
                if (sellerName.length() > 5) {
                    sellerName = sellerName.substring(0, 5) + "...";
                }
                Game.instance.sellerNames[i] = sellerName;
                Game.instance.auctionItems[i][0] = packet.readByte();
                Game.instance.auctionItems[i][5] = packet.readByte();
                Game.instance.auctionItems[i][1] = packet.readByte();
                Game.instance.auctionItems[i][2] = packet.readInt(); // current price
                Game.instance.auctionItems[i][3] = packet.readInt();
                Game.instance.auctionItems[i][4] = packet.readShort(); // minutes remaining
            }

            // Tab 17 passes view code -2 and every other tab passes 1.
            if (Game.instance.auctionTab == 17) {
                Game.instance.updateAuctionView((byte) -2);
            } else {
                Game.instance.updateAuctionView((byte) 1);
            }

            // Example: maxCount 15 gives pagesFor 3, so maxPage is 4, and currentCount 14 gives
            // pageCount 2.
            maxPage = pagesFor(maxCount) + 1;
            pageCount = pagesFor(currentCount);
            Game.instance.refresh();
            break;

        case 234881664: // bid result
            result = packet.readByte();
            // Every bid result carries the updated gold, which is shown in field 3 whatever the
            // outcome.
            Account.getPlayer().gold = packet.readInt();
            Game.instance.fields[3].setText(Account.getPlayer().gold + "");

            msg = null;
            if (result == 1) {
                msg = "出价被接受！";
                // On acceptance the bid typed in field 4 becomes the row's current price, so the
                // list selection must still point at the row that was bid on.
                int selectedItem = Game.instance.auctionList.getSelectedIndex();
                Game.instance.auctionItems[selectedItem][2] = Game.instance.fields[4].getIntValue();
                Game.instance.fields[0].setValue(Game.instance.auctionItems[selectedItem][2] + "");
                // Prices above 99999 are drawn in orange, and anything lower restores the default
                // color.
                if (Game.instance.auctionItems[selectedItem][2] > 99999) {
                    Game.instance.fields[0].textColor = 0xff6c00; // orange highlight
                } else {
                    Game.instance.fields[0].resetColor();
                }
            } else if (result == 2) {
                msg = "一口价被接受！";
            } else if (result == 3) {
                msg = "该物品已卖出！";
            } else if (result == 4) {
                msg = "出价不够高！";
            } else if (result == 5) {
                msg = "该物品是你拍卖的!";
            } else if (result == 6) {
                msg = "你是当前最高出价者!";
            }

            Game.instance.screen.showDialog("message", msg, (byte) 1, 140);
            break;

        case 234881920: // enter result
            Game.auctionEnterResult = packet.readByte();
            Game.auctionValue = packet.readInt();
            // Result 1 or any non-zero mode keeps the auction open, refreshing the view only when
            // the mode is non-zero. Otherwise the overlay, the gold field and the menu are cleared
            // and state 0 is entered.
            if (Game.auctionEnterResult == 1 || Game.auctionMode != 0) {
                if (Game.auctionMode != 0) {
                    Game.instance.updateAuctionView((byte) -1);
                }
            } else {
                Game.instance.screen.setOverlay((Dialog) null);
                Game.instance.goldField = null;
                Game.setState((byte) 0);
                Game.menuHost.setMenu((Menu) null);
                Game.instance.refresh();
            }
            break;

        case 234882176: // put-up-for-auction result
            result = packet.readByte();
            msg = "";

            if (result == 1) {
                msg = "拍卖成功!";
                // On success the deposit is charged locally and the listed quantity leaves the
                // chosen slot. The whole slot is removed when the quantity equals its count;
                // otherwise the count drops, so holding 10 and listing 3 leaves 7.
                Account.getPlayer().gold -= Game.auctionDeposit;
                Game.instance.goldField.setValue(Account.getPlayer().gold + "");
                if (Game.inventory.counts[Game.selectedSlot] == Game.instance.itemSlots[0].quantity) {
                    Game.inventory.removeItem((int) Game.selectedSlot);
                } else {
                    Game.inventory.counts[Game.selectedSlot] -= Game.instance.itemSlots[0].quantity;
                }
            } else if (result == 0) {
                msg = "保证金不足！";
            } else if (result == 2) {
                msg = "物品不可以拍卖！";
            }

            // The overlay is cleared on the root of the active dialog before the result is shown
            // on the active dialog.
            Game.instance.screen.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
            Game.instance.screen.getActiveDialog().showDialog("result", msg, (byte) 1, 140);
            break;

        case 234882432: // entry details
            result = packet.readByte();
            price = packet.readInt();
            duration = packet.readShort();

            // Result 0 means the entry no longer exists, and returning here leaves the row and the
            // overlay untouched.
            if (result == 0) {
                Game.instance.screen.showDialog("message", "拍卖物品已不存在!", (byte) 1, 160);
                return;
            }

            int selectedItem = Game.instance.auctionList.getSelectedIndex();
            Game.instance.auctionItems[selectedItem][2] = price;
            Game.instance.auctionItems[selectedItem][4] = duration;
            Game.instance.fields[0].setValue(Game.instance.auctionItems[selectedItem][2] + "");
            Game.instance.fields[1].setValue(Game.instance.auctionItems[selectedItem][3] + "");
            if (Game.instance.auctionItems[selectedItem][2] > 99999) {
                Game.instance.fields[0].textColor = 0xff6c00;
            } else {
                Game.instance.fields[0].resetColor();
            }
            // Remaining minutes map to a bucket label, so 300 minutes is not below the 5-hour
            // limit and takes the third label.
            Game.instance.fields[2].setText(durationLabel(Game.instance.auctionItems[selectedItem][4]));
            Game.instance.screen.setOverlay((Dialog) null);
            break;

        case 234883200: // cost weights
            // Three shorts arrive in the order a, b, c used by calcTotal.
            weights[0] = packet.readShort();
            weights[1] = packet.readShort();
            weights[2] = packet.readShort();
            Game.instance.screen.setOverlay((Dialog) null);
            break;

        default:
            System.out.println("logic err in PCAuction-compress");
        }
    }

    // === Packet builder ===
    public static byte[] buildPacket(int msgId) {
        // Fields are written in the order the server expects for each request id, and ids without
        // a body produce an empty payload.
        PacketBuffer packet = new PacketBuffer();
        byte selectedDuration;
        int selectedItem;

        switch (msgId) {
        case 234881280: // put an item up for auction
            // Slot and quantity are written as bytes, then two ints from fields 0 and 1, then the
            // chosen duration in hours rather than the picker index.
            packet.write(Game.selectedSlot);
            packet.write(Game.instance.itemSlots[0].quantity);
            packet.writeInt(Game.instance.fields[0].getIntValue());
            packet.writeInt(Game.instance.fields[1].getIntValue());
            selectedDuration = Game.instance.durationPickers[0].getChoice();
            packet.write(durationHours[selectedDuration]);
            break;

        case 234881536: // enter
            packet.write(Game.instance.auctionTab);
            break;

        case 234881792: // bid
            selectedItem = Game.instance.auctionList.getSelectedIndex();
            // Entries are addressed by the server id from the last page, taken at the list's
            // selected index.
            packet.write(Game.instance.auctionIds[selectedItem]);
            packet.writeInt(Game.instance.fields[4].getIntValue());
            break;

        // These requests carry no body.
        case 234882048:
        case 234883072:
            break;

        case 234882304: // change stage
            packet.write(Game.instance.auctionTab);
            // Sends the tab followed by the current stage value, which starts at 2.
            packet.write(stage);
            break;

        case 234882560: // entry details
            selectedItem = Game.instance.auctionList.getSelectedIndex();
            packet.write(Game.instance.auctionIds[selectedItem]);
            break;

        case 234882816:
            packet.write(Game.instance.auctionIds[Game.instance.auctionList.getSelectedIndex()]);
            break;

        default:
            System.out.println("logic err in PCAuction-parse");
        }
        return packet.toByteArray();
    }

    // === Page calculation helper ===
    private static int pagesFor(int items) {
        // Ceiling division by the page size of seven: 0 gives 0, 7 gives 1 and 8 gives 2.
        int pages = items / 7;
        if (items % 7 != 0) {
            pages++;
        }
        return pages;
    }

    // === Duration helpers ===
    public static String durationLabel(int minutes) {
        String label = null;
        int max;
        // Picks the first bucket whose hour limit exceeds the remaining minutes: 90 minutes is
        // under 2 hours and takes the first label, while 400 minutes is not below 300 but is below
        // 720 and takes the third.
        for (max = 0; max < durationHours.length; max++) {
            if (minutes < durationHours[max] * 60) {
                label = durationLabels[max];
                break;
            }
        }
        // Times of 24 hours or more match no bucket and take the last label.
        if (label == null) {
            label = durationLabels[durationLabels.length - 1];
        }
        return label;
    }

    public static int calcTotal() {
        // Cost is a*h*h + b*h + c, where h is the picked duration in hours; weights 1, 2, 3 with 5
        // hours give 25 + 10 + 3 = 38. The byte and short operands are promoted to int before
        // multiplying.
        byte hours = durationHours[Game.instance.durationPickers[0].getChoice()];
        int result = 0;
        result += weights[0] * hours * hours;
        result += weights[1] * hours;
        result += weights[2];
        return result;
    }
}
