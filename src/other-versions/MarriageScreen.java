/*
 * Handles server replies for marriage, divorce and an options list, and shows a single-menu screen
 * where the player picks one of those options and sends it. The options-list message fills the
 * static options array and switches to state 62. While Game.instance.screen is null, drawScreen
 * builds the dialog with a menu over options on its next call, and it paints that dialog on every
 * call. In onBack, OK on the main screen opens a confirmation dialog, and OK on that dialog sends
 * request 1073743360, whose body buildPacket forms from getInstance().selectedOption. Result texts
 * go to a marquee when a screen exists, otherwise to chat channel 7.
 */
import javax.microedition.lcdui.Graphics;

public final class MarriageScreen {
    // === Static singleton ===
    public static boolean active = false;
    private static MarriageScreen instance = null;

    // === Static: action option strings ===
    public static String[] options = null;

    // === Instance fields ===
    public byte selectedOption = 0;

    /**
     * buildPacket reads selectedOption through this instance, so onBack must run on the same
     * object for the player's choice to be sent.
     */
    public static MarriageScreen getInstance() {
        if (instance == null) {
            instance = new MarriageScreen();
        }
        return instance;
    }

    public static void drawScreen(Graphics g) {
        // The screen is built only while Game.instance.screen is null, so options must already
        // hold the list before the first paint.
        if (Game.instance.screen == null) {
            // Build the screen on first draw
            Game.instance.screen = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "");
            Game.instance.screen.borderStyle = 0;
            // Frame 0 outlines the whole screen and frame 1 outlines the title strip above the
            // menu, which starts at y 32.
            Game.instance.frames[0] = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte) 4);
            Game.instance.frames[1] = new FocusFrame(5, 5, 164, 25, (byte) 2);

            // The title is placed with alignment code 2, and the select and back labels with codes
            // 5 and 6.
            Game.instance.labels[0] = new LabelItem(60, 12, 112, 0, "转生", 0xf8f8a0, (byte) 1, (byte) 0);
            LabelItem selectLabel = new LabelItem(0, 0, 0, 0, "选择", 0xefd99f, (byte) 0, (byte) 0);
            LabelItem backLabel = new LabelItem(0, 0, 0, 0, "返回", 0xefd99f, (byte) 0, (byte) 0);

            Game.instance.menus[0] = new Menu(5, 32, 164, 158, null, options);
            Game.instance.menus[0].borderStyle = 0;
            Game.instance.menus[0].selectMode = 1;
            Game.instance.screen.addChild(Game.instance.menus[0]);

            for (byte i = 0; i < 2; i++) {
                Game.instance.screen.addChild(Game.instance.frames[i]);
            }

            Game.instance.screen.addAligned(Game.instance.labels[0], (byte) 2);
            Game.instance.screen.addAligned(selectLabel, (byte) 5);
            Game.instance.screen.addAligned(backLabel, (byte) 6);
            // Focus is set last, once every child has been added.
            Game.instance.screen.setFocused(true);
        }

        // Paint
        Game.instance.screen.paint(g);
    }

    // === Instance: key handling ===
    public final void onBack() {
        if (Game.instance.screen == null) {
            return;
        }

        // The focused widget is captured before key handling, so navigation uses the widget that
        // had focus on entry.
        GridCell focused = Game.instance.screen.getFocusedWidget();

        // Keys 17 and 14 both confirm. What happens depends on the active dialog: the main screen
        // is matched by identity, and overlays by their title.
        if (Game.isKeyPressed(17) || Game.isKeyPressed(14)) {
            // OK / confirm
            if (Game.instance.screen.getActiveDialog() == Game.instance.screen) {
                // Main screen: show confirmation dialog
                selectedOption = Game.instance.menus[0].selectedIndex;
                // Records the menu index and asks for confirmation with text naming the chosen
                // option and the current NPC. The dialog's title, message, routes the next OK to
                // the send branch.
                Game.instance.screen.showDialog("message",
                        "\u786e\u8ba4\u540e\u60a8\u5c06\u8fdb\u884c" + options[selectedOption] + "\uff0c\u8f6c\u751f\u76f8\u5173\u5185\u5bb9\u8bf7\u8be2\u95ee\u201c "
                                + ActorRegistry.currentNpc.name + "\u201d\u3002",
                        (byte) 2, 210);
            } else if ("message".equals(Game.instance.screen.getActiveDialog().title)) {
                // Confirmed: send action request
                Game.instance.screen.setOverlay((Dialog) null);
                // The overlay is closed first, then the request is sent and a waiting indicator is
                // shown on the screen.
                Game.network.sendRequest(1073743360);
                Game.showWaiting(Game.instance.screen);
            } else if ("msg".equals(Game.instance.screen.getActiveDialog().title)) {
                // Dialogs titled msg are simply dismissed.
                Game.instance.screen.setOverlay((Dialog) null);
            }
        } else if (Game.isKeyPressed(18)) {
            // Back / cancel
            if (Game.instance.screen.getActiveDialog() == Game.instance.screen) {
                // Back on the main screen leaves for state 0, while back on the confirmation only
                // closes it.
                Game.setState((byte) 0);
                Game.instance.refresh();
                return;
            }
            if ("message".equals(Game.instance.screen.getActiveDialog().title)) {
                Game.instance.screen.setOverlay((Dialog) null);
            }
        } else {
            // Other keys move the focus
            Game.instance.navigate(focused);
        }
    }

    // === Static: packet handler ===
    public static void handleMessage(int msgId, byte[] data) {
        PacketBuffer packet = new PacketBuffer(data);
        String msg = null;

        switch (msgId) {
            case 1073742208: // marriage request result
                // Codes 0 to 15 each map to one text, code 15 is success, and any other code gets
                // a generic failure text.
                byte result = packet.readByte();
                switch (result) {
                    case 0:
                        msg = "你已经结过婚了！";
                        break;
                    case 1:
                        msg = "队伍中只能有两个人!";
                        break;
                    case 2:
                        msg = "你们得两个人组队才能申请结婚!";
                        break;
                    case 3:
                        msg = "你的朋友下线了!";
                        break;
                    case 4:
                        msg = "我看不见你的朋友啊!";
                        break;
                    case 5:
                        msg = "你们两个性别一样啊!";
                        break;
                    case 6:
                        msg = "你没到法定结婚等级!";
                        break;
                    case 7:
                        msg = "你朋友没到法定结婚等级!";
                        break;
                    case 8:
                        msg = "很遗憾,你朋友已经结过婚了!";
                        break;
                    case 9:
                        msg = "想结婚的话需要队长来申请!";
                        break;
                    case 10:
                        msg = "你的钱不够手续费，赶快去想辙吧!";
                        break;
                    case 11:
                        msg = "你没带结婚申请书啊!";
                        break;
                    case 12:
                        msg = "你朋友没带结婚申请书啊!";
                        break;
                    case 13:
                        msg = "你需要先把你的朋友加为好友!";
                        break;
                    case 14:
                        msg = "你需要让你的朋友加你为好友!";
                        break;
                    case 15:
                        msg = "恭喜你们已经成为夫妻了!";
                        break;
                    default:
                        msg = "结婚失败!";
                        break;
                }
                // When a screen is open the feedback goes to its marquee; otherwise it is queued
                // on chat channel 7.
                if (Game.instance.screen != null) {
                    Game.instance.screen.showMarquee(msg, true);
                } else {
                    ChatHelper.queueMessage((byte) 7, msg);
                }
                return;

            case 1073742464: // divorce result
                // Only code 6 is a successful divorce, and it clears every actor's mark.
                result = packet.readByte();
                switch (result) {
                    case 0:
                        msg = "你还没结婚呢!";
                        break;
                    case 1:
                        msg = "离婚的话队伍中只能是你们夫妻俩!";
                        break;
                    case 2:
                        msg = "离婚的话需要你们夫妻组队!";
                        break;
                    case 3:
                        msg = "你的另一半不在线!";
                        break;
                    case 4:
                        msg = "我看不见你的另一半!";
                        break;
                    case 5:
                        msg = "你们两个人没有婚姻关系!";
                        break;
                    case 6:
                        msg = "好了!你们没有任何关系了!";
                        clearMarks();
                        break;
                    default:
                        msg = "离婚失败!";
                        break;
                }
                if (Game.instance.screen != null) {
                    Game.instance.screen.showMarquee(msg, true);
                } else {
                    ChatHelper.queueMessage((byte) 7, msg);
                }
                return;

            case 1073742720: // forced divorce result
                // Code 2 is success and clears all marks, as in the plain divorce.
                result = packet.readByte();
                switch (result) {
                    case 0:
                        msg = "你还没结婚呢";
                        break;
                    case 1:
                        msg = "你没有休书不能强制离婚!";
                        break;
                    case 2:
                        msg = "强制离婚成功!";
                        clearMarks();
                        break;
                    default:
                        msg = "强制离婚失败!";
                        break;
                }
                if (Game.instance.screen != null) {
                    Game.instance.screen.showMarquee(msg, true);
                } else {
                    ChatHelper.queueMessage((byte) 7, msg);
                }
                return;

            case 1073742976: // mark the two spouses
                // Both ids trigger event 40 if their actors are loaded, but only the local
                // player's partner is marked. When id1 is the player, actor2 gets mark 1; when
                // neither id is the player, no mark changes.
                int id1 = packet.readInt();
                int id2 = packet.readInt();
                Actor actor1 = ActorRegistry.findActor(id1);
                Actor actor2 = ActorRegistry.findActor(id2);
                if (actor1 != null) {
                    EventDispatcher.getInstance().trigger(actor1, 40);
                }
                if (actor2 != null) {
                    EventDispatcher.getInstance().trigger(actor2, 40);
                }
                if (id1 == Account.getPlayer().id) {
                    if (actor2 != null) {
                        actor2.marriageMark = 1;
                    }
                } else if (id2 == Account.getPlayer().id) {
                    if (actor1 != null) {
                        actor1.marriageMark = 1;
                    }
                }
                return;

            case 1073743232: // list of available actions
                // A count of zero or less means the request failed, and options is left unchanged.
                byte count = packet.readByte();
                if (count <= 0) {
                    msg = "命令请求失败，请重试！";
                    if (Game.instance.screen != null) {
                        Game.showMessage(Game.instance.screen, msg);
                    } else {
                        ChatHelper.queueMessage((byte) 7, msg);
                    }
                    return;
                }
                options = new String[count];
                // Three strings are always read so the whole body is consumed, and only the first
                // count are kept, so count 2 keeps two and drops the third.
                for (int i = 0; i < 3; i++) {
                    String option = packet.readString();
                    if (i < count) {
                        options[i] = option;
                    }
                }
                // The screen state switches only after options is filled, so the new list is in
                // place first.
                Game.setState((byte) 62);
                Game.instance.refresh();
                return;

            case 1073743488: // action result; on success the shortcuts are cleared and saved
                byte s = packet.readByte();
                msg = packet.readString();
                // Success resets all nine shortcut slots to -1, stores them in a record named by
                // the player id plus sc, and sets active.
                if (s == 1) {
                    for (int i = 0; i < 9; i++) {
                        Account.setShortcut(i, -1);
                    }
                    TextUtil.saveRecord(Account.shortcuts, Account.getPlayer().id + "sc");
                    active = true;
                    return;
                }
                // Any other status shows the server's text.
                if (Game.instance.screen != null) {
                    Game.showMessage(Game.instance.screen, msg);
                } else {
                    ChatHelper.queueMessage((byte) 7, msg);
                }
                return;

            default:
                break;
        }
    }

    // === Static: packet builder ===
    public static byte[] buildPacket(int msgId) {
        PacketBuffer packet = new PacketBuffer();
        switch (msgId) {
            case 1073743360: // chosen action, 1-based
                // For example, the second menu entry, index 1, is sent as 2.
                packet.write(getInstance().selectedOption + 1);
                break;
            default:
                break;
        }
        return packet.toByteArray();
    }

    /**
     * Resets the mark on every actor in the registry, not only the spouses, because divorce
     * replies carry no actor ids.
     */
    private static void clearMarks() {
        Actor actor;
        for (int i = 0; i < ActorRegistry.actors.size(); i++) {
            actor = (Actor) ActorRegistry.actors.elementAt(i);
            actor.marriageMark = 0;
        }
    }
}
