/**
 * Drives the task dialogs. handlePacket parses server packets from a ByteArray read buffer and
 * opens or closes the task list, task detail and alert windows. handleMessage reacts to key and
 * option events according to the targetId those windows carry. Requests go out through
 * GameScreen2.engine.send, and buildResponse writes each request's payload from the current
 * selection and game state. The static taskIds, reward ids and rewardChoice link these paths:
 * packets fill them and later option and confirm handling reads them.
 */
public final class QuestManager {
    private static QuestManager instance;

    private PagedMenu taskWindow;
    private PagedMenu detailWindow;
    private ListPanel  taskMenu;
    private OptionList           optionMenu;
    private ListPanel           rewardMenu;
    private PagedMenu       confirmWindow;

    /**
     * Filled by the list packet in the same order as the list rows, so the selected row index of
     * taskMenu gives the task id.
     */
    private static int[] taskIds;

    /**
     * Reward ids from the last detail packet, read by handleOption when a reward is picked.
     */
    private static int rewardIdA = 0;
    private static int rewardIdB = 0;
    /**
     * Bit 1 is set when the first reward text was listed and bit 2 for the second; 0 means no
     * reward row, which disables the first option.
     */
    private static int rewardChoice = 0;

    private QuestManager() {}

    public static QuestManager getInstance() {
        if (instance == null) {
            instance = new QuestManager();
        }
        return instance;
    }

    public static void sendQuestRequest() {
        GameScreen2.engine.send(162530048);
    }

    /**
     * Key and menu events are routed by the targetId of the window that raised them.
     */
    public final void handleMessage(Event event) {
        // Type -1979841759 passes the event id to handleOption and -1979841756 closes the option
        // list; types 2 and 3 branch on the window id.
        switch (event.type) {
            case -1979841759:
                handleOption(event.id);
                break;
            case -1979841756:
                closeOptions();
                return;
            case 2:
                // On the 12003 detail window, task states 0 and 2 each send their own request; any
                // other state reaches the break without sending anything.
                if (event.id == 12003) {
                    if (GameMenuController.getInstance().getTaskState() == 0) {
                        GameScreen2.engine.send(162529536);
                        return;
                    } else if (GameMenuController.getInstance().getTaskState() == 2) {
                        GameScreen2.engine.send(162530816);
                        return;
                    }
                } else if (event.id == 12004) {
                    // The confirm alert is closed before sending the request whose payload is the
                    // selected task id.
                    closeConfirm();
                    GameScreen2.engine.send(162529792);
                    return;
                } else if (event.id == 12001) {
                    showOptions(event.id);
                    // With no reward row the first option is disabled; otherwise the list stays
                    // open as created.
                    if (rewardChoice == 0) {
                        optionMenu.disableItem((byte) 0);
                        return;
                    }
                } else if (event.id == 12005) {
                    if (taskMenu == null) return;
                    if (taskIds == null) return;
                    if (taskIds.length == 0) return;
                    showOptions(event.id);
                    return;
                }
                break;
            case 3:
                // Type 3 closes the window that matches its id; any id other than 12004, 12003 and
                // 12001 closes the task list and the detail window with it.
                if (event.id == 12004) {
                    closeConfirm();
                    return;
                } else if (event.id == 12003 || event.id == 12001) {
                    closeDetail();
                    return;
                } else {
                    closeTaskList();
                    return;
                }
        }
    }

    private void closeOptions() {
        if (optionMenu != null) {
            optionMenu.destroy();
            optionMenu = null;
        }
    }

    public final void closeTaskList() {
        if (taskWindow != null) {
            taskWindow.destroy();
        }
        taskWindow = null;
        closeDetail();
    }

    /**
     * The static taskIds, reward ids and rewardChoice survive, so the next instance still sees the
     * last packet's data.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * The list targetId of 12005 routes its keys back to handleMessage.
     */
    private void showTaskList(String[] entries) {
        closeTaskList();
        taskWindow = new PagedMenu("\u4efb\u52a1\u5217\u8868");
        taskWindow.targetId = 12005;
        taskMenu    = new ListPanel(taskWindow, (short)(DialogManager.screenWidth - 16), entries);
        taskWindow.addChild2(taskMenu);
        taskWindow.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
    }

    private void closeDetail() {
        if (detailWindow != null) {
            detailWindow.destroy();
            detailWindow = null;
        }
    }

    /**
     * msgType becomes the targetId (12003 or 12001), which later chooses the key handling. Empty
     * texts are skipped, not shown as blank lines.
     */
    private void showTaskDetail(int msgType, String text1, String text2, String text3,
                                String text4, String text5, int gold, int exp) {
        // stripDollars turns a null text into an empty one, so missing texts are dropped by the
        // length checks below.
        closeDetail();
        detailWindow = new PagedMenu("\u4efb\u52a1\u8be6\u60c5");
        detailWindow.targetId = msgType;

        String clean1 = stripDollars(text1);
        String clean2 = stripDollars(text2);
        String clean3 = stripDollars(text3);
        String clean4 = stripDollars(text4);
        String clean5 = stripDollars(text5);

        if (clean1 != null && clean1.length() > 0) {
            detailWindow.addBoldText(clean1);
        }
        if (clean2 != null && clean2.length() > 0) {
            detailWindow.addBoldText(clean2);
        }
        if (clean3 != null && clean3.length() > 0) {
            detailWindow.addBoldText(clean3);
        }

        detailWindow.addBlock(new TextLabel((short)(DialogManager.screenWidth - 10), "\u60a8\u5c06\u5f97\u5230\uff1a"));

        // rewardChoice is reset for each detail so rewards from an earlier detail never carry
        // over. Example: with only the second reward text present it becomes 2, and with both it
        // becomes 3. A reward id of 0 gives a null text from formatTaskName and therefore no row.
        rewardChoice = 0;
        if (rewardIdA != 0 || rewardIdB != 0) {
            rewardMenu = new ListPanel(detailWindow, (short)(DialogManager.screenWidth - 16), new String[0]);
            if (clean4 != null && clean4.length() > 0) {
                rewardMenu.appendItem(clean4);
                rewardChoice |= 1;
            }
            if (clean5 != null && clean5.length() > 0) {
                rewardMenu.appendItem(clean5);
                rewardChoice |= 2;
            }
            rewardMenu.title = "\u4efb\u52a1\u5956\u52b1\u7269\u54c1\u5217\u8868";
            detailWindow.addChild2(rewardMenu);
        }

        if (gold > 0) {
            detailWindow.addBlock(new TextLabel(
                    (short)(DialogManager.screenWidth - 20), new StringBuffer().append("\u91d1\u94b1\uff1a").append(gold).toString()));
        }
        if (exp > 0) {
            detailWindow.addBlock(new TextLabel(
                    (short)(DialogManager.screenWidth - 20), new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(exp).toString()));
        }

        // For 12003 the soft key labels follow the task state: states 0 and 2 get two labels, and
        // any other state gets only the right one.
        if (msgType == 12003) {
            switch (GameMenuController.getInstance().getTaskState()) {
                case 0:
                    detailWindow.setLabels(0, "\u63a5\u53d7", "\u62d2\u7edd");
                    return;
                case 2:
                    detailWindow.setLabels(0, "\u5b8c\u6210", "\u8fd4\u56de");
                    return;
                default:
                    detailWindow.setLabels(0, null, "\u8fd4\u56de");
                    return;
            }
        } else {
            detailWindow.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
        }
    }

    private void showOptions(int msgType) {
        // Both window kinds need a non-empty taskIds, even the detail window, whose rewards do not
        // use it.
        if (taskIds == null) return;
        if (taskIds.length == 0) return;

        if (optionMenu != null) {
            optionMenu.destroy();
            optionMenu = null;
        }

        String[] choices = new String[2];
        choices[0] = "\u67e5\u770b";
        choices[1] = "\u653e\u5f03";

        // Using the caller's window id as targetId makes the selection return to handleOption as
        // 12005 or 12001.
        optionMenu       = new OptionList(choices);
        optionMenu.targetId      = msgType;
        optionMenu.alive      = true;
    }

    private void handleOption(int id) {
        // These early returns, and the one for rewardChoice 0 below, leave the option list open,
        // because it is destroyed only at the end.
        if (taskIds == null) return;
        if (taskIds.length == 0) return;

        int rewardId;
        switch (optionMenu.selectedIndex) {
            case 0:
                // From the task list, option 0 sends the request whose payload is the selected
                // task id, a byte 1 and an int 0.
                if (id == 12005) {
                    GameScreen2.engine.send(162530304);
                } else if (id == 12001) {
                    rewardId = 0;
                    // Example: with rewardChoice 3 and row 1 selected in rewardMenu, rewardIdB is
                    // chosen, while row 0 picks rewardIdA. A reward id of -1 is never passed to
                    // TradeController.
                    if (rewardChoice == 1) {
                        rewardId = rewardIdA;
                    } else if (rewardChoice == 2) {
                        rewardId = rewardIdB;
                    } else if (rewardChoice == 3) {
                        int selected;
                        if ((selected = rewardMenu.selectedIndex) == 0) {
                            rewardId = rewardIdA;
                        } else {
                            rewardId = rewardIdB;
                        }
                    } else {
                        return;
                    }
                    if (rewardId != -1) {
                        TradeController.setSelected(rewardId);
                    }
                }
                break;
            case 1:
                showAbandonConfirm();
                break;
        }

        optionMenu.destroy();
        optionMenu = null;
    }

    private void showAbandonConfirm() {
        closeConfirm();
        confirmWindow = DialogManager.showAlert("\u4f60\u786e\u5b9a\u653e\u5f03\u4efb\u52a1\u5417\uff1f");
        // targetId 12004 makes handleMessage send the abandon request on confirm and close only
        // this alert on back.
        confirmWindow.targetId = 12004;
    }

    private void closeConfirm() {
        if (confirmWindow != null) {
            confirmWindow.destroy();
            confirmWindow = null;
        }
    }

    /**
     * Runs for packet type 162530688 and closes the list and detail windows before showing the
     * alert.
     */
    private void abandonTask() {
        closeTaskList();
        System.out.println("giveup quest");
        DialogManager.showAlert("\u653e\u5f03\u4efb\u52a1\u6210\u529f\u3002");
    }

    private static String statusSuffix(int state) {
        if (state == 1) return "(\u672a\u5b8c\u6210)";
        if (state == 2) return "(\u5df2\u5b8c\u6210)";
        return "(\u4efb\u52a1)";
    }

    /**
     * Called with a reward id as count, and id 0 gives null, which showTaskDetail skips. Names
     * longer than three characters keep their first three plus "...", so name "ABCDE" with
     * multiplier 2 gives "ABC... * 2".
     */
    private static String formatTaskName(int count, String name, byte multiplier) {
        if (count == 0) return null;

        String label;
        if (name.length() > 3) {
            label = new StringBuffer().append("").append(name.substring(0, 3)).toString() + "...";
        } else {
            label = new StringBuffer().append("").append(name).toString();
        }
        return new StringBuffer().append(label).append(" * ").append(multiplier).toString();
    }

    public static void handlePacket(int type, byte[] data) {
        QuestManager mgr = getInstance();
        // Each case reads fields from this buffer in wire order, so the reads must stay in the
        // order the sender writes them; unlisted types read nothing.
        ByteArray.setReadBuffer(data);
        switch (type) {
            case 162529664:
                GameMenuController.getInstance().markTaskIncomplete();
                mgr.closeTaskList();
                return;
            // Fields are three texts, then for each reward a short id, an ignored byte, a name and
            // a multiplier byte, then gold and experience ints. Java evaluates arguments left to
            // right, so each name is read before its multiplier and gold is read before
            // experience. A short id of -1 stays -1, which handleOption skips.
            case 162529408: {
                String title = ByteArray.readUTF2();
                String desc  = ByteArray.readUTF2();
                String tip   = ByteArray.readUTF2();
                rewardIdA = ByteArray.readShort();
                ByteArray.readByte();
                String rewardTextA = formatTaskName(rewardIdA, ByteArray.readUTF2(), ByteArray.readByte());
                rewardIdB = ByteArray.readShort();
                ByteArray.readByte();
                String rewardTextB = formatTaskName(rewardIdB, ByteArray.readUTF2(), ByteArray.readByte());
                mgr.showTaskDetail(12003, title, desc, tip, rewardTextA, rewardTextB,
                                   ByteArray.readInt(), ByteArray.readInt());
                return;
            }
            case 162529920: {
                if (ByteArray.readByte() == 0) {
                    DialogManager.showAlert("\u63a5\u53d7\u5931\u8d25\uff0c\u4efb\u52a1\u5df2\u6ee1");
                    return;
                } else {
                    DialogManager.showAlert("\u63a5\u53d7\u5931\u8d25\uff0c\u80cc\u5305\u5df2\u6ee1");
                    return;
                }
            }
            case 162530176: {
                byte count;
                // Each entry is an int id, a name, a status byte turned into a suffix and an
                // ignored byte. taskIds is replaced even for a count of 0, and an empty list is
                // still shown.
                String[] names = new String[count = ByteArray.readByte()];
                taskIds = new int[count];
                if (count != 0) {
                    for (byte index = 0; index < count; index++) {
                        taskIds[index] = ByteArray.readInt();
                        names[index] = ByteArray.readUTF2();
                        names[index] = new StringBuffer().append(names[index]).append(statusSuffix(ByteArray.readByte())).toString();
                        ByteArray.readByte();
                    }
                }
                mgr.showTaskList(names);
                return;
            }
            case 162530944:
                mgr.closeTaskList();
                GameMenuController.getInstance().closeMenu();
                return;
            // Same layout as the 12003 detail packet; only the window id differs, and that id
            // later enables the options.
            case 162530432: {
                String title = ByteArray.readUTF2();
                String desc  = ByteArray.readUTF2();
                String tip   = ByteArray.readUTF2();
                rewardIdA = ByteArray.readShort();
                ByteArray.readByte();
                String rewardTextA = formatTaskName(rewardIdA, ByteArray.readUTF2(), ByteArray.readByte());
                rewardIdB = ByteArray.readShort();
                ByteArray.readByte();
                String rewardTextB = formatTaskName(rewardIdB, ByteArray.readUTF2(), ByteArray.readByte());
                mgr.showTaskDetail(12001, title, desc, tip, rewardTextA, rewardTextB,
                                   ByteArray.readInt(), ByteArray.readInt());
                return;
            }
            case 162530688:
                mgr.abandonTask();
                return;
            case 162531200: {
                byte reason;
                // Reasons 1 and 2 have their own alerts; any other value gets a generic one.
                switch (reason = ByteArray.readByte()) {
                    case 1:
                        DialogManager.showAlert("\u80cc\u5305\u5df2\u6ee1\uff0c\u65e0\u6cd5\u5b8c\u6210\u4efb\u52a1");
                        return;
                    case 2:
                        DialogManager.showAlert("\u6bcf\u65e5\u4efb\u52a1\u5df2\u88ab\u91cd\u7f6e\uff0c\u65e0\u6cd5\u5b8c\u6210\u4efb\u52a1");
                        return;
                    default:
                        DialogManager.showAlert("\u65e0\u6cd5\u5b8c\u6210\u4efb\u52a1\uff0c\u539f\u56e0\u672a\u77e5");
                        return;
                }
            }
        }
    }

    /**
     * Requires a list shown by packet 162530176, because it indexes taskIds by the selected row of
     * instance.taskMenu.
     */
    private static int selectedTaskId() {
        int taskId;
        return taskId = taskIds[instance.taskMenu.selectedIndex];
    }

    public static byte[] buildResponse(int type) {
        // Each type writes its fields between beginWrite and finishWrite; other types write no
        // fields.
        ByteArray.beginWrite();
        switch (type) {
            // Writes the remaining task value, a zero byte and the current target's id, so
            // EntityManager.target must be set.
            case 162529280:
                ByteArray.writeInt(GameMenuController.getInstance().getTaskRemaining());
                ByteArray.writeByte((byte) 0);
                ByteArray.writeInt(EntityManager.target.id);
                break;
            // 162529536 and 162530816 send the same fields: the remaining value, the tile map
            // level as a short and the scene id.
            case 162529536:
                ByteArray.writeInt(GameMenuController.getInstance().getTaskRemaining());
                ByteArray.writeShort(TileMap.level);
                ByteArray.writeInt(GameMenuController.sceneId);
                break;
            case 162529792:
                ByteArray.writeInt(selectedTaskId());
                break;
            case 162530304:
                ByteArray.writeInt(selectedTaskId());
                ByteArray.writeByte((byte) 1);
                ByteArray.writeInt(0);
                break;
            case 162530816:
                ByteArray.writeInt(GameMenuController.getInstance().getTaskRemaining());
                ByteArray.writeShort(TileMap.level);
                ByteArray.writeInt(GameMenuController.sceneId);
                break;
        }
        return ByteArray.finishWrite();
    }

    /**
     * Example: "a$b$" becomes "ab"; a null text becomes an empty string rather than null.
     */
    private static String stripDollars(String text) {
        if (text == null) return "";
        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char current = text.charAt(i);
            if (current != '$') {
                buffer.append(current);
            }
        }
        return buffer.toString();
    }
}
