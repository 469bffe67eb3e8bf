/*
 * Handles chat traffic: handlePacket decodes incoming messages and sequence numbers, and
 * buildPacket encodes outgoing ones. A decoded message goes through queueMessage, which wraps it
 * into ImageCache lines, then through pushHistory, which shifts the Game history arrays, and may
 * then be inserted into the open chat screen. Type 8 messages also start a banner whose position
 * updateScroll advances until it times out. All state is static and shared with Game, GameData and
 * ImageCache, and recentIds/recentNames are kept as parallel vectors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Screen;

public final class ChatHelper {

    public static byte side = 0;
    public static String[] lines;
    public static String lastMessage;
    public static int scrollX;
    public static int scrollY;
    public static long lastUpdateTime = 0L;

    public static byte pendingType = 0;

    // 最近联系人列表
    public static Vector recentNames = new Vector();
    public static Vector recentIds = new Vector();

    public static boolean recentDisabled = false;

    public static boolean chatOnly = false;

    public static Integer[] indexCache = null;

    /**
     * Keeps recentIds and recentNames index-aligned with the newest entry at 0. A name already in
     * the list returns early even if its id differs. An existing id with a new name is moved to
     * the front under that name.
     */
    private static void rememberRecent(String name, int senderSide) {
        if (recentDisabled) return;

        // 排除自己
        if (senderSide == Account.currentAccount().id) return;

        // 空值、系统提示
        if (name == null || name.equals("") || name.equals("系统提示")) return;

        // 已屏蔽
        for (int i = 0; i < GameData.blockedNames.length; ++i) {
            if (GameData.blockedNames[i].equals(name)) return;
        }

        // 已存在
        for (int i = 0; i < recentNames.size(); ++i) {
            if (recentNames.elementAt(i).equals(name)) return;
        }

        // 已存在 id
        Integer existId;
        for (int i = 0; i < recentIds.size(); ++i) {
            existId = (Integer) recentIds.elementAt(i);
            if (existId.intValue() == senderSide) {
                if (i != 0) {
                    recentIds.removeElementAt(i);
                    recentNames.removeElementAt(i);
                    recentIds.insertElementAt(new Integer(senderSide), 0);
                    recentNames.insertElementAt(name, 0);
                } else {
                    recentNames.setElementAt(name, 0);
                }
                return;
            }
        }

        // 超过 6 个 →删除最末
        if (recentIds.size() >= 6) {
            recentIds.removeElementAt(recentIds.size() - 1);
            recentNames.removeElementAt(recentNames.size() - 1);
        }

        // 插入头部
        recentIds.insertElementAt(new Integer(senderSide), 0);
        recentNames.insertElementAt(name, 0);
    }

    public static void handlePacket(int cmd, byte[] data) {

        PacketBuffer lp = new PacketBuffer(data);
        int senderSide;
        String sender;
        String msg;

        switch (cmd) {

        case 83886464:
            byte type = lp.readByte();
            // The type later indexes labels and kindNames, so an out-of-range value skips the rest
            // of the packet, including ImageCache.refresh.
            if (type < 0 || type >= GameData.labels.length || type >= GameData.kindNames.length) {
                break;
            }
            Game.state = type;

            senderSide = lp.readInt();
            sender = lp.readString();
            msg = lp.readString();

            process: {
                // State 1 packets carry an extra result byte after the text. A result of 0 or 2
                // queues a notice as state 7 and skips history and screen updates but still
                // reaches ImageCache.refresh. Any other value continues as a normal message.
                if (Game.state == 1) {
                    // 回执：0 对方离线，2 被对方屏蔽
                    byte res = lp.readByte();
                    if (res == 0) {
                        Game.state = 7;
                        Game.text = "对方已经离线！";
                        queueMessage(Game.state, Game.text);
                        break process;
                    }
                    if (res == 2) {
                        Game.state = 7;
                        Game.text = "对方已将你的发言屏蔽！";
                        queueMessage(Game.state, Game.text);
                        break process;
                    }
                }

                if (Game.state != 6 && Game.state != 8) {
                    rememberRecent(sender, senderSide);
                }

                Game.sender = sender;
                // Square brackets become parentheses in the stored text.
                Game.text = msg.replace('[', '(').replace(']', ')');

                String lbl = "";
                // A sender id of 1 gets no label prefix.
                if (senderSide != 1) {
                    lbl = GameData.labels[Game.state];
                }

                // queueMessage sets Game.message, which pushHistory reads next, so these two calls
                // must stay in this order.
                queueMessage(Game.state, lbl + Game.sender + ":" + Game.text);

                pushHistory(Game.state, Game.message);

                if (Game.state == 8) {
                    lastUpdateTime = System.currentTimeMillis();
                    lastMessage = Game.message;
                    ChatHelper.lines = TextUtil.wrap(Game.message, Game.width - 4, Game.fonts[1]);

                    // Side is 1 for the account's own message and 2 otherwise, and it picks the
                    // banner's start point. For example, a height of 320 gives bodyH 235, so side
                    // 2 starts at y 117.
                    side = (byte) (senderSide == Account.currentAccount().id ? 1 : 2);

                    int marginV = 0;
                    int bodyH = Game.height - 60 - 25; 
                    if (side == 1) {
                        ChatHelper.scrollX = 2;
                        scrollY = (bodyH - 0) - Game.fonts[1].getHeight();
                    } else {
                        ChatHelper.scrollX = 40;
                        scrollY = (bodyH - 0) >> 1;
                    }
                }

                // pushHistory shifted sides without setting slot 0, so the new entry's sender id
                // is filled in here.
                Game.sides[0] = senderSide;

                if (Game.ui.screen != null) {

                    // Only a screen titled "聊天" receives the entry, and in chatOnly mode only for
                    // state 1.
                    if (((Screen) Game.ui.screen).getTitle() == "聊天"
                            && (!chatOnly || chatOnly && Game.state == 1)) {

                        ReplyItem ri = new ReplyItem(Game.messages[0]);

                        if (Game.chatType == 8) {
                            if (Game.messages[0].startsWith(GameData.labels[8])) {
                                // Under chat type 8, only entries starting with label 8 are shown.
                                // They go at index 0 unless firstItem holds that slot, in which
                                // case they go after it.
                                if (Game.ui.screen.size() == 0 || Game.ui.screen.get(0) != Game.ui.firstItem) {
                                    Game.ui.screen.insert(0, ri);
                                } else {
                                    Game.ui.screen.insert(1, ri);
                                }
                            }
                        } else {
                            ri.attachReplyCommand(Game.sides[0], Game.messages[0]);
                            Game.ui.screen.insert(1, ri);
                        }

                        // One insert adds at most one item, so deleting index 19 keeps the screen
                        // at 19 items.
                        if (Game.ui.screen.size() > 19) {
                            Game.ui.screen.delete(19);
                        }
                    }
                }
            }

            ImageCache.refresh();
            break;

        case 83886720:
            GameData.sequence = lp.readLong();
            break;
        }
    }

    public static byte[] buildPacket(int cmd) {
        PacketBuffer lp = new PacketBuffer();

        switch (cmd) {

        case 83886336:
            // Line breaks become spaces before the blank check. Blank input breaks out before any
            // write, so an empty array is returned.
            Game.input = Game.input.replace('\n', ' ').replace('\r', ' ');
            if (Game.input.trim().equals("")) {
                break;
            }

            lp.writeByte(Game.chatType);
            lp.writeInt(Game.recipientSide);
            lp.writeString(Game.input);

            // Private chat (type 1) records the recipient as a recent contact, and type 8 appends
            // the selection id as a short.
            if (Game.chatType == 1) {
                rememberRecent(Game.recipientName, Game.recipientSide);
            } else if (Game.chatType == 8) {
                lp.writeShort((short) Game.selection.getId());
            }
            break;

        case 83886592:
            lp.writeLong(GameData.sequence);
            break;
        }

        return lp.toByteArray();
    }


    /**
     * Empty or null text leaves history unchanged. Otherwise all three arrays shift by one,
     * dropping the oldest entry, and sides[0] keeps a copy of sides[1] until the caller sets it.
     */
    public static void pushHistory(byte type, String text) {
        if (text == null || text.equals("")) return;

        for (int i = Game.messages.length - 1; i > 0; --i) {
            Game.messages[i] = Game.messages[i - 1];
            Game.kinds[i] = Game.kinds[i - 1];
            Game.sides[i] = Game.sides[i - 1];
        }

        Game.messages[0] = text;
        Game.kinds[0] = GameData.kindNames[type];
    }

    /**
     * One type byte is added per wrapped line, so ImageCache.types and ImageCache.texts stay the
     * same length.
     */
    public static void queueMessage(byte type, String text) {
        Game.message = text;
        Game.state = type;

        String[] split = TextUtil.wrap(text, Game.width - 4, Game.fonts[1]);

        for (int i = 0; i < split.length; ++i) {
            ImageCache.types.addElement(new Byte(type));
            ImageCache.texts.addElement(split[i]);
        }
    }

    /**
     * Each call moves side 1 up 2 pixels and other sides left 4 pixels. Fifteen seconds after
     * lastUpdateTime, side is reset to 0. While lastUpdateTime is 0, the check passes at once.
     */
    public static void updateScroll() {

        if (side == 1) {
            scrollY -= 2;
        } else {
            scrollX -= 4;
        }

        if (System.currentTimeMillis() - lastUpdateTime >= 15000L) {
            side = 0;
            lastUpdateTime = 0L;
        }
    }
}
