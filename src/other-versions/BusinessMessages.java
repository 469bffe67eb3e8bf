/**
 * Handles trade messages between the client and the server. parseMessage reads an incoming
 * payload, chosen by its numeric code, and applies it to GameState.session, the trade panel and
 * on-screen messages. buildMessage writes the outgoing payload for a code from the same session
 * fields. Each case reads its fields in a fixed sequence, so reads must keep the payload's order.
 * The static replyPending links the two directions: parseMessage sets it when a trade request
 * arrives while a panel or pending trade already exists, and the next buildMessage for code
 * 218104064 uses it and clears it.
 */
public final class BusinessMessages {
    public static boolean replyPending = false;

    public static void parseMessage(int msgCode, byte[] data) {
        int id = 0;
        int count = 0;
        ByteStream stream = new ByteStream(data);
        switch (msgCode) {
            case 218104192: {
                // While GameState's stage is 0 the response is dropped before any byte is read, so
                // the session is left unchanged.
                if (GameState.getStage() == 0) return;
                byte flag;
                // Flag 0 puts the session in state 100 and clears the trade slots. Flags 1 to 6
                // each show their own type-7 message and return the session to state 3. Any other
                // value is only logged.
                if ((flag = stream.readByte()) == 0) {
                    GameState.session.setState(100);
                    GameState.session.resetTrade();
                    System.out.println("Sự đồng ý của các giao dịch khác, các giao dịch bắt đầu");
                    return;
                }
                if (flag == 1) {
                    MessageHub.showMessage((byte) 7, "Bên phải là một tiểu bang trong giao dịch");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 2) {
                    MessageHub.showMessage((byte) 7, "Họ không dây");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 3) {
                    MessageHub.showMessage((byte) 7, "Mỗi từ chối khác để đối phó");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 4) {
                    MessageHub.showMessage((byte) 7, "Mặt khác không trả lời trong thời gian quy định");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 5) {
                    MessageHub.showMessage((byte) 7, "Kia là ra khỏi phạm vi");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 6) {
                    MessageHub.showMessage((byte) 7, "Bên kia là bận rộn");
                    GameState.session.setState(3);
                    return;
                }
                System.out.println("message wrong in PCBusiness-parse-S_BUSINESS_RESPONSES");
                return;
            }
            case 218104448: {
                // An incoming offer is loaded only outside trade states 2 and 100; in those states
                // the client routes to code 218104832 and tears the trade down below.
                if (GameState.session.tradeState != 2 && GameState.session.tradeState != 100) {
                    GameState.session.busy = true;
                    System.out.println("Cột giao dịch khác đã bị khoá, và truy cập vào thương mại hàng hoá, ID, để hiển thị");
                    // Payload order is an int money amount, then six records of byte id, byte
                    // count and a string; the six is fixed here, not read from the stream.
                    GameState.session.money = stream.readInt();
                    System.out.println(new StringBuffer().append("money:").append(GameState.session.money).toString());
                    GameState.session.moneyLabels[1].setText(String.valueOf(GameState.session.money));
                    for (int i = 0; i < 6; i++) {
                        // Every partner slot gets amount 100 whatever it holds; code 218105216
                        // sets them back to 0.
                        GameState.session.tradeSides[1].amounts[i] = 100;
                        GameState.session.tradeSides[1].itemIds[i] = stream.readByte();
                        GameState.session.tradeSides[1].itemCounts[i] = stream.readByte();
                        // The string is read only to step past it; without this read the id and
                        // count bytes of every later slot would be misaligned.
                        stream.readUTF2();
                        System.out.println(new StringBuffer().append("id:").append(GameState.session.tradeSides[1].itemIds[i]).toString());
                        System.out.println(new StringBuffer().append("num:").append(GameState.session.tradeSides[1].itemCounts[i]).toString());
                    }
                    GameState.session.sideFlags[1].ready = 0;
                    return;
                }
                // Teardown order is: cancel route, detach panel, tradeState -1, phase 0, clear
                // slots; code 218104960 uses the same sequence.
                GameState.router.goTo(218104832);
                GameState.session.panel.attachTo((DialogPanel) null);
                GameState.session.tradeState = -1;
                GameState.session.setPhase((byte) 0);
                GameState.session.resetTrade();
                return;
            }
            case 218104704: {
                // This is the outcome byte. Flags 0 to 3 end in state 3, and 3 also drops
                // pendingTrade. Flags 4, 5 and 7 leave the state alone and show an exit dialog at
                // baseY - 30. Flag 6 acts only in stage 4 or 2.
                byte flag = stream.readByte();
                System.out.println(new StringBuffer().append("lastMsg:").append(flag).toString());
                if (flag == 1) {
                    MessageHub.showMessage((byte) 7, "Kinh doanh thành công");
                    System.out.println("Kinh doanh thành công trên các thỏa thuận");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 0) {
                    System.out.println("Kinh doanh ra khỏi thỏa thuận này không thành công");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 2) {
                    System.out.println("Đặt phòng");
                    GameState.session.setState(3);
                    return;
                }
                if (flag == 3) {
                    MessageHub.showMessage((byte) 7, "Giao dịch thất bại");
                    System.out.println("Từ chối");
                    GameState.session.setState(3);
                    GameState.session.pendingTrade = null;
                    return;
                }
                if (flag == 4) {
                    // If the panel is nested under another root, it is detached so the dialog
                    // opens on the panel as its own root.
                    if (GameState.session.panel.getRoot() != GameState.session.panel) GameState.session.panel.attachTo((DialogPanel) null);
                    GameState.session.panel.showMessage("exit", "Có đủ không gian còn lại để balô của bạn, giao dịch bị hủy", (byte) 1, GameState.baseY - 30);
                    return;
                }
                if (flag == 5) {
                    if (GameState.session.panel.getRoot() != GameState.session.panel) GameState.session.panel.attachTo((DialogPanel) null);
                    GameState.session.panel.showMessage("exit", "Mỗi ba lô khác có đủ không gian trái, giao dịch bị hủy", (byte) 1, GameState.baseY - 30);
                    return;
                }
                if (flag == 6) {
                    // For example, flag 6 in stage 3 fails this test, fails the flag 7 check and
                    // returns with no message.
                    if (GameState.getStage() == 4 || GameState.getStage() == 2) {
                        MessageHub.showMessage((byte) 7, "Giao dịch timeout");
                        GameState.session.setState(3);
                        return;
                    }
                }
                if (flag == 7) {
                    if (GameState.session.panel.getRoot() != GameState.session.panel) GameState.session.panel.attachTo((DialogPanel) null);
                    GameState.session.panel.showMessage("exit", "Xác nhận tính hợp pháp không, việc hủy bỏ giao dịch", (byte) 1, GameState.baseY - 30);
                    return;
                }
                return;
            }
            case 218104960: {
                if (GameState.session.tradeState != 2 && GameState.session.tradeState != 100) {
                    // The requester's id and name are stored even when the request is then
                    // deflected through replyPending.
                    GameState.session.partnerId = stream.readInt();
                    GameState.session.partnerName = stream.readUTF2();
                    // A request is taken up only when no panel exists and no trade is pending;
                    // otherwise the next build of code 218104064 answers with byte 3.
                    if (GameState.session.panel == null && GameState.session.pendingTrade == null) {
                        GameState.session.inviteMode = false;
                        GameState.session.setPhase((byte) 2);
                        GameState.session.resetTrade();
                        GameState.setStage(4);
                        GameState.session.setState(4);
                        GameState.session.partnerActor = ObjectManager.findById(GameState.session.partnerId).slotIndex;
                        System.out.println(new StringBuffer().append(GameState.session.partnerName).append("Để đối phó với bạn").toString());
                        return;
                    }
                    replyPending = true;
                    GameState.router.goTo(218104064);
                    return;
                }
                GameState.router.goTo(218104832);
                GameState.session.panel.attachTo((DialogPanel) null);
                GameState.session.tradeState = -1;
                GameState.session.setPhase((byte) 0);
                GameState.session.resetTrade();
                return;
            }
            // Undoes what code 218104448 loaded: busy and ready are cleared, partner money shows 0
            // and every slot amount becomes 0. Item ids and counts stay as they are.
            case 218105216:
                System.out.println("it has been proceeded!");
                GameState.session.busy = false;
                GameState.session.sideFlags[1].ready = 0;
                GameState.session.moneyLabels[1].setText(String.valueOf(0));
                count = GameState.session.tradeSides[1].amounts.length;
                for (int i = 0; i < count; i++) {
                    GameState.session.tradeSides[1].amounts[i] = 0;
                }
                System.out.println("Mở khóa phía bên kia");
                return;
            default:
                System.out.println("logic err in PCBusiness-parse");
                return;
        }
    }

    /**
     * Always returns the stream's bytes; codes with nothing to write, and unknown codes, return an
     * empty stream's output.
     */
    public static byte[] buildMessage(int msgCode) {
        ByteStream stream = new ByteStream();
        switch (msgCode) {
            case 218104064:
                // Branches are checked in this order. First, a deferred answer: partnerId and byte
                // 3, with replyPending cleared so it goes out once. Next, with inviteMode set: the
                // player's own id and byte 1, and partnerName is taken from the current target.
                // Otherwise: partnerId and byte 2.
                if (replyPending) {
                    stream.writeInt(GameState.session.partnerId);
                    stream.writeByte((byte) 3);
                    replyPending = false;
                    break;
                } else if (GameState.session.inviteMode) {
                    stream.writeInt(GameState.playerId);
                    stream.writeByte((byte) 1);
                    System.out.println("Sáng kiến để mời và các giao dịch khác");
                    GameState.session.partnerName = ObjectManager.currentTarget.name;
                    break;
                } else {
                    stream.writeInt(GameState.session.partnerId);
                    stream.writeByte((byte) 2);
                    System.out.println("Gửi yêu cầu sự chấp thuận và các giao dịch khác");
                    break;
                }
            case 218104320:
                // Writes tradeId, then a key byte and a value byte for each itemKeys entry. A key
                // of 100 first zeroes its stored value, so key 100 with value 5 goes out as 100,
                // 0.
                stream.writeInt(GameState.session.tradeId);
                for (int i = 0; i < GameState.session.itemKeys.length; i++) {
                    stream.writeByte(GameState.session.itemKeys[i]);
                    if (GameState.session.itemKeys[i] == 100) GameState.session.itemValues[i] = 0;
                    stream.writeByte(GameState.session.itemValues[i]);
                }
                GameState.session.tradeLocked = true;
                System.out.println("Khóa cửa giao dịch, cột, gửi điện lưới để phía bên kia, số");
                break;
            case 218104576:
                System.out.println("Phê duyệt của giao dịch");
                break;
            case 218104832:
                System.out.println("Hủy bỏ của ông về thỏa thuận này");
                // Building this empty payload also puts the session in state 3.
                GameState.session.setState(3);
                break;
            case 218105088:
                // tickCount is written only while a partner side exists; otherwise the payload is
                // empty.
                if (GameState.session.tradeSides[1] != null) stream.writeByte((int) GameState.tickCount);
                break;
            default:
                System.out.println("logic err in PCBusiness-compress");
                break;
        }
        return stream.toByteArray();
    }
}
