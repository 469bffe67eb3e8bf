/*
 * A singleton controller runs a set of team and match dialogs as a small state machine keyed by
 * the byte field state. Menu ids in handleCommand and server replies in handleMessage set state
 * and build list or dialog panels. handleSelect reads the pressed keys for the current state,
 * updates fields and calls GameState.connection.send with a command id. buildMessage then writes
 * the payload for that same id from those fields, so each field must be set before its send. Name
 * entry switches the display to an LCDUI Form whose commands come back to commandAction, and
 * updateTimer counts down a match started by startArena.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so the OK and back commands of the name-entry Form built in
 * openNameForm are delivered to commandAction.
 */
public final class ArenaController
    implements CommandListener {

    /**
     * -1 after reset. Selects the branch in handleSelect and the panel drawn by paint. Values 2,
     * 3, 17 and 18 also tell commandAction which command to send.
     */
    private byte state;
    private String teamName;
    /**
     * Set to 1, 0 or 2 before command 285213952 is sent; buildMessage writes it as the byte after
     * pendingValue.
     */
    public byte replyCode;
    /**
     * Set from selectList in state 15 and from the round type in startArena; sent by commands
     * 285217024 and 285217280.
     */
    private byte selectedIndex;
    /**
     * Static, so it survives resetInstance; set in state 16 and sent by commands 285218304 and
     * 285218560.
     */
    private static byte selectedSlot;
    /**
     * Taken from itemLists[0] in states 6 and 11 and sent by commands 285214976 and 285218048.
     */
    private String selectedName;
    private TextField textField;
    /**
     * Counts updateTimer calls, not wall time; it is compared against timeLimit, which comes from
     * a short, so it stays in short range.
     */
    private static short elapsedTicks;
    /**
     * -1 means no timer is running; updateTimer returns at once in that case.
     */
    private static int timeLimit = -1;
    /**
     * Cleared when buildMessage builds command 285217280, which stops the counting in updateTimer.
     */
    private static boolean timerActive;
    private OptionSelector optionSelector;
    
    /**
     * Read from message 285213824 (reply type 1) and echoed back unchanged in command 285213952.
     */
    private int pendingValue;
    /**
     * Written as a side effect of buildListPanel; in state 1 the select key only sends when this
     * is true.
     */
    private boolean hasActionButton;
    /**
     * Drawn by paint in states 1 and 15; its keys are forwarded in handleSelect.
     */
    private DialogPanel listPanel;
    /**
     * Set by buildListPanel with listType 1; commands 285215232 and the state 15 and 16 branches
     * read its selected index.
     */
    private ItemList selectList;
    /**
     * Set by buildListPanel with listType 2; state 12 and command 285218560 read its selection.
     */
    private ItemList serverList;
    /**
     * Drawn by paint in state 10; cleared together with serverList when state 10 is left.
     */
    private DialogPanel detailPanel;
    private Form form;
    private Command okCommand;
    private Command backCommand;
    /**
     * Chooses name-form mode 17 (when 0) or 18 (otherwise) and is sent first in commands 285219328
     * and 285219584.
     */
    public static byte statusFlag;
    /**
     * Written first in command 285217280; the constructor and updateTimer both set it to 1.
     */
    private byte roundPhase;

    private static ArenaController instance;

    /**
     * Private, so instances come only from getInstance; roundPhase and selectedIndex start at 1
     * and state at -1.
     */
    private ArenaController() {
        state = -1;
        teamName = "";
        replyCode = -1;
        roundPhase = 1;
        selectedIndex = 1;
        pendingValue = 0;
        hasActionButton = false;
    }

    /**
     * Creates the controller on first use. After resetInstance the next call builds a new one with
     * constructor defaults, while static fields such as selectedSlot, timeLimit and statusFlag
     * keep their values.
     */
    public static ArenaController getInstance() {
        if (instance == null) {
            instance = new ArenaController();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Keys are tested in a fixed order inside each state, so the first match wins and the rest are
     * ignored for that frame. States 2, 5, 8 and any unlisted value do nothing.
     */
    public final void handleSelect() {
        switch (state) {
            case 1:
                // Keys 11 and 13 are passed to listPanel to move its selection; key 18 drops back
                // to idle through reset.
                if (GameState.isKeyPressed(11)) {
                    listPanel.handleKey(11);
                    return;
                } else if (GameState.isKeyPressed(13)) {
                    listPanel.handleKey(13);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    reset();
                    return;
                } else if (GameState.isSelectPressed() && hasActionButton) {
                    // The root panel is opened before sending 285215232, whose payload is
                    // selectList's index, so selectList must have been built with listType 1.
                    GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                    GameState.connection.send(285215232);
                    return;
                } else {
                    return;
                }

            case 4:
                // Keys 17 and 14 answer with replyCode 1 and key 18 with 0. The pending panel is
                // cleared first so the dialog disappears before the reply goes out.
                if (GameState.isKeyPressed(17) || GameState.isKeyPressed(14)) {
                    GameState.screen.pendingPanel = null;
                    replyCode = 1;
                    GameState.connection.send(285213952);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    GameState.screen.pendingPanel = null;
                    replyCode = 0;
                    GameState.connection.send(285213952);
                    return;
                } else {
                    return;
                }

            case 6:
            case 11:
                if (GameState.isKeyPressed(14) || GameState.isKeyPressed(17)) {
                    // The chosen text is stored before the send, because buildMessage reads
                    // selectedName for both 285214976 and 285218048.
                    selectedName = GameState.screen.itemLists[0].getSelectedItem();
                    GameState.screen.dialogPanel.attachTo(null);
                    if (state == 6) {
                        GameState.connection.send(285214976);
                    } else if (state == 11) {
                        GameState.connection.send(285218048);
                    }
                    reset();
                    GameState.openPanel(GameState.screen.dialogPanel);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    GameState.screen.dialogPanel.attachTo(null);
                    reset();
                    return;
                } else if (GameState.isKeyPressed(11)) {
                    // Wraps backward: with 4 items and index 0, k becomes -1 and then 3, the last
                    // entry.
                    int k = GameState.screen.itemLists[0].getSelectedIndex() - 1;
                    int l = GameState.screen.itemLists[0].getItemCount();
                    if (k < 0) {
                        k = l - 1;
                    }
                    GameState.screen.itemLists[0].setSelectedIndex(k);
                    return;
                } else if (GameState.isKeyPressed(13)) {
                    // Wraps forward: with 4 items and index 3, l becomes 4, equals the count and
                    // resets to 0.
                    int l = GameState.screen.itemLists[0].getSelectedIndex() + 1;
                    if (l == GameState.screen.itemLists[0].getItemCount()) {
                        l = 0;
                    }
                    GameState.screen.itemLists[0].setSelectedIndex(l);
                    return;
                } else {
                    return;
                }

            case 3:
                if (GameState.isKeyPressed(14) || GameState.isKeyPressed(17)) {
                    // Index 0 opens the typed-name form instead of sending; showFriendList puts
                    // its fixed entry at that index, and friend names start at 1.
                    if (GameState.screen.itemLists[0].getSelectedIndex() == 0) {
                        openNameForm((byte)3);
                        return;
                    } else {
                        // The picked name goes into teamName, because command 285213696 writes
                        // teamName as its payload.
                        teamName = GameState.screen.itemLists[0].getSelectedItem();
                        reset();
                        GameState.connection.send(285213696);
                        return;
                    }
                } else if (GameState.isKeyPressed(18)) {
                    GameState.screen.dialogPanel.attachTo(null);
                    reset();
                    return;
                } else if (GameState.isKeyPressed(11)) {
                    int k = GameState.screen.itemLists[0].getSelectedIndex() - 1;
                    int l = GameState.screen.itemLists[0].getItemCount();
                    if (k < 0) {
                        k = l - 1;
                    }
                    GameState.screen.itemLists[0].setSelectedIndex(k);
                    return;
                } else if (GameState.isKeyPressed(13)) {
                    int l = GameState.screen.itemLists[0].getSelectedIndex() + 1;
                    if (l == GameState.screen.itemLists[0].getItemCount()) {
                        l = 0;
                    }
                    GameState.screen.itemLists[0].setSelectedIndex(l);
                    return;
                } else {
                    return;
                }

            case 9:
                // Key 18 only resets; keys 17 and 14 reset, open the root panel and then send
                // 285213184.
                if (GameState.isKeyPressed(18)) {
                    reset();
                    return;
                } else if (GameState.isKeyPressed(17) || GameState.isKeyPressed(14)) {
                    reset();
                    GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                    GameState.connection.send(285213184);
                    return;
                } else {
                    return;
                }

            case 7:
                // If a dialog is still pending, the first press only clears it and a second press
                // is needed to reset.
                if (GameState.isKeyPressed(17) || GameState.isKeyPressed(14)) {
                    if (GameState.screen.pendingPanel != null) {
                        GameState.screen.pendingPanel = null;
                    } else {
                        reset();
                    }
                    return;
                } else {
                    return;
                }

            case 15:
                if (GameState.isKeyPressed(11)) {
                    listPanel.handleKey(11);
                    return;
                } else if (GameState.isKeyPressed(13)) {
                    listPanel.handleKey(13);
                    return;
                } else if (GameState.isKeyPressed(14) || GameState.isKeyPressed(17)) {
                    // The list index is stored in selectedIndex before sending 285217024, which
                    // writes that byte.
                    selectedIndex = (byte) selectList.getSelectedIndex();
                    GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                    GameState.connection.send(285217024);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    reset();
                    return;
                } else {
                    return;
                }

            case 5:
                return;

            case 10:
                if (GameState.isKeyPressed(11)) {
                    detailPanel.handleKey(11);
                    return;
                } else if (GameState.isKeyPressed(13)) {
                    detailPanel.handleKey(13);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    // Leaving the detail view goes back to state 1 with the action enabled.
                    // listPanel is kept, so the earlier list is shown again.
                    detailPanel = null;
                    serverList = null;
                    hasActionButton = true;
                    state = 1;
                    return;
                } else {
                    return;
                }

            case 12:
                // Other keys go to the top child widget through handleWidget. The select key
                // builds a second full-screen dialog and moves to state 13.
                UiWidget widget = GameState.screen.dialogPanel.getTopChild();
                if (GameState.isSelectPressed()) {
                    state = 13;
                    DialogPanel dialogPanel = new DialogPanel(0, 0, GameState.screenWidth,
                            GameState.screenHeight, "");
                    BorderFrame borderFrame = new BorderFrame(0, 0, GameState.screenWidth - 1,
                            GameState.screenHeight - 1, (byte)4);
                    BorderFrame borderFrame2 = new BorderFrame(0, 10, 163, 20, (byte)7);
                    TextLabel titleLabel = new TextLabel(0, 12, 0, 0, "转服申请", 0xefd99e, (byte)1, (byte)0);
                    BorderFrame borderFrame3 = new BorderFrame(0, 32, 163, 158, (byte)0);
                    // Uses serverList.getSelectedItem, so this state needs serverList set by
                    // message 285218432.
                    TextLabel serverLabel = new TextLabel(0, 34, 160, 0,
                            "\u60A8\u8981\u628A\u8BE5\u89D2\u8272\u8F6C\u5230" + serverList.getSelectedItem() + "\u670D\u52A1\u5668\u7684", 0xefd99e, (byte)1, (byte)0);
                    // Placed directly below serverLabel using its y plus height. Its selected byte
                    // is the second value in command 285218560.
                    optionSelector = new OptionSelector(60, serverLabel.y + serverLabel.height, 0, 0, "", (byte)2);
                    String[] items = {"第1个", "第2个", "第3个"};
                    for (int k = 0; k < items.length; k++) {
                        optionSelector.addOption(items[k]);
                    }
                    optionSelector.activate();
                    optionSelector.setHighlightColor(0xefd99e);
                    TextLabel selectorTitle = new TextLabel(0, optionSelector.y + optionSelector.height,
                            160, 0, "角色位置", 0xefd99e, (byte)1, (byte)0);
                    dialogPanel.addItem(borderFrame);
                    dialogPanel.addAligned(borderFrame2, (byte)2);
                    dialogPanel.addAligned(borderFrame3, (byte)2);
                    dialogPanel.addAligned(titleLabel, (byte)2);
                    dialogPanel.addAligned(serverLabel, (byte)2);
                    dialogPanel.addItem(optionSelector);
                    dialogPanel.addAligned(selectorTitle, (byte)2);
                    TextLabel confirmLabel = new TextLabel(0, 0, 0, 0, "确定", 0xefd99e, (byte)1, (byte)0);
                    TextLabel cancelLabel = new TextLabel(0, 0, 0, 0, "返回", 0xefd99e, (byte)1, (byte)0);
                    dialogPanel.addAligned(confirmLabel, (byte)5);
                    dialogPanel.addAligned(cancelLabel, (byte)6);
                    dialogPanel.setVisible(true);
                    GameState.screen.dialogPanel.getRoot().attachTo(dialogPanel);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    // Key 18 detaches the sub-panel and moves to state 16, the list that leads
                    // back here.
                    state = 16;
                    GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
                    return;
                } else if (GameState.screen.handleWidget(widget)) {
                    return;
                } else {
                    return;
                }

            case 13:
                UiWidget widget2 = GameState.screen.dialogPanel.getTopChild();
                // Select detaches the confirm dialog and sends 285218560. Key 18 returns to the
                // server list in state 12.
                if (GameState.isSelectPressed()) {
                    GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
                    GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                    GameState.connection.send(285218560);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
                    state = 12;
                    return;
                } else if (GameState.screen.handleWidget(widget2)) {
                    return;
                } else {
                    return;
                }

            case 14:
                // The root title holds the string "true" or "false" set by message 285218688. Only
                // "true" offers the send; otherwise select just returns to state 12.
                String label = GameState.screen.dialogPanel.getRoot().title;
                if ("true".equals(label)) {
                    if (GameState.isSelectPressed()) {
                        GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                        GameState.connection.send(285218816);
                        return;
                    } else if (GameState.isKeyPressed(18)) {
                        GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
                        state = 12;
                        return;
                    } else {
                        return;
                    }
                } else if (GameState.isSelectPressed()) {
                    GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
                    state = 12;
                    return;
                } else {
                    return;
                }

            case 16:
                UiWidget widget3 = GameState.screen.dialogPanel.getTopChild();
                if (GameState.isKeyPressed(14) || GameState.isKeyPressed(17)) {
                    // Stored in the static selectedSlot because command 285218560, sent two states
                    // later, writes it again as its third byte.
                    selectedSlot = (byte) selectList.getSelectedIndex();
                    GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                    GameState.connection.send(285218304);
                    return;
                } else if (GameState.isKeyPressed(18)) {
                    reset();
                    return;
                } else if (GameState.screen.handleWidget(widget3)) {
                    return;
                } else {
                    return;
                }

            case 2:
            case 8:
            default:
                return;
        }
    }

    /**
     * States 1 and 15 need listPanel and state 10 needs detailPanel to be non-null; every other
     * state draws the screen's dialog panel.
     */
    public final void paint(Graphics g) {
        if (state == 1 || state == 15) {
            listPanel.paint(g);
            return;
        } else if (state == 10) {
            detailPanel.paint(g);
            return;
        } else {
            GameState.screen.dialogPanel.paint(g);
            return;
        }
    }

    /**
     * state is updated even when a form is already open, but a form is only built when none
     * exists. A second call while one is showing only changes state.
     */
    private void openNameForm(byte mode) {
        state = mode;
        if (form == null) {
            String defaultName = teamName;
            // Truncated to 6 characters to match the TextField limit of 6. For example, a
            // 9-character name keeps its first 6. Only modes 17 and 18 prefill with it; modes 2
            // and 3 start empty.
            if (teamName.length() > 6) {
                defaultName = teamName.substring(0, 6);
            }
            if (mode == 2) {
                form = new Form("\u6218\u961F\u540D\u79F0");
                textField = new TextField("\u8F93\u5165\u6218\u961F\u540D\u79F0", "", 6, 0);
            } else if (mode == 3) {
                form = new Form("\u73A9\u5BB6\u540D\u5B57");
                textField = new TextField("\u8F93\u5165\u60A8\u8981\u9080\u8BF7\u52A0\u5165\u6218\u961F\u7684\u73A9\u5BB6\u7684\u540D\u5B57", "", 6, 0);
            } else if (mode == 17) {
                form = new Form("\u7ADE\u6280\u573A\u6539\u540D");
                textField = new TextField("\u8F93\u5165\u60A8\u8981\u4FEE\u6539\u540E\u7684\u6218\u961F\u540D\u5B57", defaultName, 6, 0);
            } else if (mode == 18) {
                form = new Form("\u6C0F\u65CF\u6539\u540D");
                textField = new TextField("\u8F93\u5165\u60A8\u8981\u4FEE\u6539\u540E\u7684\u6C0F\u65CF\u540D\u5B57", defaultName, 6, 0);
            }
            // Command types 4 and 2 are the MIDP Command.OK and Command.BACK constants, both with
            // priority 2.
            okCommand = new Command("\u786E\u5B9A", 4, 2);
            backCommand = new Command("\u8FD4\u56DE", 2, 2);
            form.append(textField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            // The Form replaces the game screen on the display until commandAction switches back.
            GameState.screen.midlet.display.setCurrent(form);
        }
    }

    /**
     * On OK the trimmed text must be non-empty and pass Storage.validateName with length 6;
     * otherwise showMessage replaces the state with 7. On every path the form and commands are
     * dropped and the game screen is shown again, so the next openNameForm builds a new form.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == okCommand) {
            teamName = textField.getString().trim();
            if (teamName != null && !"".equals(teamName)) {
                if (Storage.validateName(teamName, (byte)6, form, false)) {
                    if (state == 2) {
                        GameState.connection.send(285212928);
                    } else if (state == 3) {
                        GameState.connection.send(285213696);
                    } else if (state == 17) {
                        // Modes 17 and 18 both open the root panel and send 285219584, which
                        // carries statusFlag and the new name.
                        GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                        GameState.connection.send(285219584);
                    } else if (state == 18) {
                        GameState.openPanel(GameState.screen.dialogPanel.getRoot());
                        GameState.connection.send(285219584);
                    }
                } else {
                    showMessage("\u540D\u5B57\u4E0D\u5408\u6CD5");
                }
            } else {
                showMessage("\u540D\u5B57\u4E0D\u80FD\u4E3A\u7A7A");
            }
        } else if (cmd == backCommand) {
            // Back in state 3 leaves the panels and state as they are; other states close the
            // panel and reset.
            if (state != 3) {
                closeCurrentPanel();
                reset();
            }
        }
        form = null;
        textField = null;
        okCommand = null;
        backCommand = null;
        GameState.screen.midlet.display.setCurrent(GameState.screen);
    }

    /**
     * Sends 285213440, whose payload is a single 0 byte.
     */
    private static void notifyCancel() {
        GameState.connection.send(285213440);
    }

    /**
     * State 4 makes handleSelect answer this two-button dialog with replyCode 1 or 0.
     */
    private void showInvite(String message) {
        state = 4;
        showPanel(DialogPanel.buildDialog("arenaInvite", message, "接受", "拒绝",
                GameState.screenWidth - 22));
    }

    /**
     * The timer only starts when timeout is positive; otherwise any previous timeLimit is left
     * unchanged. roundType is kept in selectedIndex and returned in command 285217280. State 5
     * ignores all keys.
     */
    private void startArena(String message, byte roundType, short timeout) {
        selectedIndex = roundType;
        if (timeout > 0) {
            timeLimit = timeout;
            elapsedTicks = 0;
            timerActive = true;
        }
        state = 5;
        showPanel(DialogPanel.buildDialog("arena", message, "", "",
                GameState.screenWidth - 22));
    }

    /**
     * Closes any attached panel first, so the message replaces it; state 7 lets a key press
     * dismiss it.
     */
    private void showMessage(String message) {
        closeCurrentPanel();
        state = 7;
        showPanel(DialogPanel.buildDialog("arena", message, "确定", "",
                GameState.screenWidth - 22));
    }

    /**
     * With a dialog panel open, the new panel is attached there and the game state is set to 34.
     * Otherwise it becomes the pending panel, centred: on a 176-pixel screen a panel 154 wide (176
     * - 22) gets x = (176 - 154) >> 1 = 11.
     */
    private static void showPanel(DialogPanel panel) {
        if (GameState.screen.dialogPanel != null) {
            GameState.setGameState((byte)34);
            GameState.screen.dialogPanel.attachTo(panel);
        } else {
            if (GameState.screen.pendingPanel != null) {
                GameState.screen.pendingPanel = null;
            }
            GameState.screen.pendingPanel = panel;
            panel.moveTo(GameState.screenWidth - panel.width >> 1,
                         GameState.screenHeight - panel.height >> 1);
        }
    }

    /**
     * An empty item array still gets 1 row, and at most 7 rows are visible; for example, 10 items
     * give 10 rows with 7 shown. The action label depends on state at call time, so callers set
     * state first.
     */
    private DialogPanel buildListPanel(String title, String[] items,
                                       boolean showAction, byte listType) {
        DialogPanel dialogPanel = new DialogPanel(0, 0, GameState.screenWidth,
                GameState.screenHeight, "");
        BorderFrame borderFrame = new BorderFrame(0, 0, GameState.screenWidth - 1,
                GameState.screenHeight - 1, (byte)4);
        BorderFrame titleFrame = new BorderFrame(0, 13, 159, 20, (byte)7);
        TextLabel titleLabel = new TextLabel(0, titleFrame.y + 2, 0, 0, title, 0xefd99e, (byte)1, (byte)0);
        BorderFrame contentFrame = new BorderFrame(0, 50, 163, 128, (byte)0);
        byte visibleItems = (byte)items.length;
        byte displayRows = visibleItems;
        if (visibleItems < 1) {
            displayRows = 1;
        }
        ItemList itemList = new ItemList(0, 38, 163, 141, displayRows, 1,
                displayRows > 7 ? 7 : displayRows, (byte)0, (byte)3);
        for (int i = 0; i < items.length; i++) {
            itemList.addItem(items[i], 0xefd99e);
        }
        TextLabel backLabel = new TextLabel(0, 0, 0, 0, "\u8FD4\u56DE", 0xefd99e, (byte)1, (byte)0);
        hasActionButton = showAction;
        dialogPanel.addItem(borderFrame);
        dialogPanel.addItem(titleFrame);
        dialogPanel.addAligned(contentFrame, (byte)2);
        dialogPanel.addAligned(titleFrame, (byte)2);
        dialogPanel.addAligned(titleLabel, (byte)2);
        if (showAction) {
            String actionLabel = "查看";
            // In states 12 and 15 the action label uses the text showMessage uses for its button,
            // not the default text.
            if (state == 12 || state == 15) {
                actionLabel = "确定";
            }
            dialogPanel.addAligned(new TextLabel(0, 0, 0, 0, actionLabel, 0xefd99e, (byte)1, (byte)0), (byte)5);
        }
        dialogPanel.addAligned(backLabel, (byte)6);
        dialogPanel.addAligned(itemList, (byte)2);
        // Moves the list 1 pixel left after it is aligned.
        itemList.setPosition(itemList.x - 1, itemList.y);
        dialogPanel.setVisible(true);
        itemList.setVisible(true);
        // listType 1 stores the list as selectList and 2 as serverList; any other value keeps
        // neither.
        switch (listType) {
        default:
            break;
        case 1:
            selectList = null;
            selectList = itemList;
            break;
        case 2:
            serverList = null;
            serverList = itemList;
            break;
        }
        return dialogPanel;
    }

    // Ends the running arena round once the timer reaches its limit.
    public static void updateTimer() {
        // -1 means no timer was started by startArena, or it has already expired.
        if (timeLimit < 0) {
            return;
        }
        if (timerActive) {
            elapsedTicks++;
            // For example, with a timeout of 300 this fires on the 300th call while timerActive is
            // set.
            if (elapsedTicks >= timeLimit) {
                elapsedTicks = 0;
                for (int idx = 0; idx < SkillBar.hotkeys.length; idx++) {
                    byte skillId = SkillBar.hotkeys[idx];
                    // Hotkey ids 1 to 14 are made ready with no cooldown; ids 0 and out-of-range
                    // ids are skipped.
                    if (skillId >= 0 && skillId <= 14 && skillId != 0) {
                        SkillBar.hotkeyReady[idx] = true;
                        SkillBar.skillCooldowns[skillId] = 0L;
                    }
                }
                // roundPhase is set before the send so the payload of 285217280 carries 1.
                // Building that payload also clears timerActive.
                getInstance().roundPhase = 1;
                GameState.connection.send(285217280);
                // reset runs on the old instance before resetInstance drops it. timeLimit is set
                // to -1 last so later calls stop counting.
                getInstance().reset();
                GameState.screen.pendingPanel = null;
                resetInstance();
                GameState.screen.resetPanels();
                GameState.screen.setScreenMode((byte)0);
                timeLimit = -1;
            }
        }
    }

    /**
     * Each case reads fields from the payload in the order the server writes them. Unknown command
     * ids are ignored.
     */
    public final void handleMessage(int cmd, byte[] data) {
        ByteStream bs = new ByteStream(data);
        ArenaController instance = getInstance();
        switch (cmd) {
        case 285213056:
            instance.showMessage(bs.readUTF2());
            break;

        // Closes the current panel first; the arena flag true in sendOrShow picks the form-mode
        // range 36 to 40 or 64.
        case 285213312:
            closeCurrentPanel();
            instance.sendOrShow(bs.readUTF2(), true);
            break;

        case 285213568:
            instance.sendOrShow(bs.readUTF2(), true);
            break;

        case 285213824:
            // Reply type 0 shows a message. Type 1 stores pendingValue and shows the invite only
            // when getScreenState is 0; otherwise it answers at once with replyCode 2. Other types
            // are ignored.
            byte replyType = bs.readByte();
            switch (replyType) {
            case 0:
                instance.showMessage(bs.readUTF2());
                return;
            case 1:
                instance.pendingValue = bs.readInt();
                if (getScreenState() == 0) {
                    closeCurrentPanel();
                    instance.showInvite(bs.readUTF2());
                } else {
                    instance.replyCode = 2;
                    GameState.connection.send(285213952);
                }
                break;
            }
            break;

        case 285214080:
            instance.sendOrShow(bs.readUTF2(), true);
            break;

        case 285214592:
            closeCurrentPanel();
            // The payload holds a one-byte count followed by that many strings.
            int entryCount = bs.readByte();
            String[] entries = new String[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entries[i] = bs.readUTF2();
            }
            listPanel = null;
            // Built without an action, so in state 1 the select key does nothing for this list.
            listPanel = instance.buildListPanel("\u6218\u961F\u6210\u7EE9", entries, false, (byte)1);
            state = 1;
            break;

        case 285214848:
            closeCurrentPanel();
            entryCount = bs.readByte();
            entries = new String[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entries[i] = bs.readUTF2();
            }
            listPanel = null;
            // Built with an action, so the select key in state 1 sends 285215232 with the chosen
            // index.
            listPanel = instance.buildListPanel("\u6392\u884C\u699C", entries, true, (byte)1);
            state = 1;
            break;

        case 285215104:
        case 285218176:
            String teamMsg = bs.readUTF2();
            // If sendOrShow throws, the text goes to MessageHub with category 7 instead.
            try {
                instance.sendOrShow(teamMsg, true);
            } catch (Exception e2) {
                MessageHub.showMessage((byte)7, teamMsg);
            }
            break;

        case 285215360:
            closeCurrentPanel();
            entryCount = bs.readByte();
            entries = new String[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entries[i] = bs.readUTF2();
            }
            detailPanel = null;
            // listType 2 stores the list as serverList as well; leaving state 10 clears both.
            detailPanel = instance.buildListPanel("\u6218\u961F\u8BE6\u60C5", entries, false, (byte)2);
            state = 10;
            break;

        case 285215616:
        case 285217920:
            // Flag 0 carries a message. Otherwise each option is read on its own, and a failed
            // read stores a fixed placeholder instead, so the array has no nulls from read errors.
            byte flag = bs.readByte();
            if (flag == 0) {
                instance.showMessage(bs.readUTF2());
            } else {
                entryCount = bs.readByte();
                String[] options = new String[entryCount];
                for (byte i = 0; i < entryCount; i++) {
                    try {
                        options[i] = bs.readUTF2();
                    } catch (Exception e) {
                        options[i] = "\u6CA1\u6709\u8BFB\u5230\u6570\u636E";
                    }
                }
                instance = getInstance();
                // 285215616 leads to state 6 and 285217920 to state 11, so handleSelect later
                // sends the matching reply command.
                instance.showChoices(cmd == 285215616 ? (byte)6 : (byte)11, options);
            }
            break;

        case 285217152:
            instance.sendOrShow(bs.readUTF2(), false);
            break;

        case 285217408:
            closeCurrentPanel();
            // Java evaluates arguments left to right, so the string, byte and short are read in
            // payload order.
            instance.startArena(bs.readUTF2(), bs.readByte(), bs.readShort());
            break;

        case 285217664:
            instance.sendOrShow("\u6536\u5230\u4E86\u9000\u51FA\u6392\u961F\u7684\u56DE\u590D\u6D88\u606F", false);
            break;

        case 285218432:
            GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
            // A count of zero or less shows a message instead of a list. State is set to 12 before
            // buildListPanel so the list gets the confirm label.
            byte serverCount = bs.readByte();
            if (serverCount > 0) {
                String[] serverNames = new String[serverCount];
                for (int i = 0; i < serverCount; i++) {
                    serverNames[i] = bs.readUTF2();
                }
                state = 12;
                DialogPanel dialogPanel = instance.buildListPanel("转服申请", serverNames, true, (byte)2);
                GameState.screen.dialogPanel.getRoot().attachTo(dialogPanel);
            } else {
                instance.showMessage("服务器列表为空");
            }
            break;

        case 285218688:
            GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
            byte result = bs.readByte();
            String message = bs.readUTF2();
            // The title string carries the result into state 14: "true" adds a second button and
            // enables the send.
            String dialogTitle = "false";
            String rightButton = "";
            if (result == 1) {
                dialogTitle = "true";
                rightButton = "\u53D6\u6D88";
            }
            state = 14;
            DialogPanel confirmDialog = DialogPanel.buildDialog(dialogTitle, message, "确定",
                    rightButton, GameState.screenWidth - 22);
            GameState.screen.dialogPanel.getRoot().attachTo(confirmDialog);
            // Centred the same way as in showPanel, using the dialog's own size.
            GameState.screen.dialogPanel.getRoot().moveTo(
                    GameState.screenWidth - confirmDialog.width >> 1,
                    GameState.screenHeight - confirmDialog.height >> 1);
            break;

        case 285219456:
            GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
            result = bs.readByte();
            message = bs.readUTF2();
            // Result 0 shows the message. Otherwise the message prefills the rename form, in mode
            // 17 or 18 depending on statusFlag.
            if (result == 0) {
                instance.showMessage(message);
            } else {
                instance.teamName = message;
                if (statusFlag == 0) {
                    instance.openNameForm((byte)17);
                } else {
                    instance.openNameForm((byte)18);
                }
            }
            break;

        case 285219712:
            GameState.screen.dialogPanel.getRoot().getSubPanel().attachTo(null);
            instance.showMessage(bs.readUTF2());
            break;

        case 285220992:
            GameState.screen.pendingCount = bs.readByte();
            break;
        }
    }

    /**
     * Returns the payload for a command id, built from fields that the sending path set first.
     * Unknown ids give an empty array.
     */
    public final byte[] buildMessage(int cmd) {
        ArenaController instance = getInstance();
        ByteStream bs = new ByteStream();
        switch (cmd) {
        case 285212928:
            bs.writeUTF(instance.teamName);
            break;

        case 285213440:
            bs.writeByte(0);
            break;

        case 285213696:
            bs.writeUTF(instance.teamName);
            break;

        case 285213952:
            bs.writeInt(instance.pendingValue);
            // An int followed by a byte, echoing the invite value with the answer.
            bs.writeByte(instance.replyCode);
            break;

        case 285214976:
        case 285218048:
            bs.writeUTF(instance.selectedName);
            break;

        case 285215232:
            // Needs selectList to be non-null, that is, a list built with listType 1.
            bs.writeByte(instance.selectList.getSelectedIndex());
            break;

        case 285217024:
            bs.writeByte(instance.selectedIndex);
            break;

        case 285217280:
            bs.writeByte(instance.roundPhase);
            bs.writeByte(instance.selectedIndex);
            // Building this payload also stops the match timer.
            timerActive = false;
            break;

        case 285217536:
            bs.writeByte(0);
            break;

        case 285218304:
            bs.writeByte(selectedSlot);
            break;

        case 285218560:
            // Three bytes in order: server index, the OptionSelector's byte and the slot from
            // state 16.
            bs.writeByte(instance.serverList.getSelectedIndex());
            bs.writeByte(instance.optionSelector.getSelectedByte());
            bs.writeByte(selectedSlot);
            break;

        case 285219328:
            bs.writeByte(statusFlag);
            break;

        case 285219584:
            bs.writeByte(statusFlag);
            // Writes this controller's teamName, the value commandAction just took from the form.
            bs.writeUTF(teamName);
            break;
        }
        return bs.toByteArray();
    }

    /**
     * Handles menu ids; every path ends by setting game state 34.
     */
    public final void handleCommand(int cmd) {
        switch (cmd) {
        case 36:
            getInstance().openNameForm((byte)2);
            break;

        case 37:
            getInstance().confirmDisband();
            break;

        case 38:
            // Called only so that the singleton exists before the cancel command is sent.
            getInstance();
            notifyCancel();
            break;

        case 39:
            GameState.nextMode = 3;
            GameState.connection.send(201327360);
            break;

        case 40:
            GameState.connection.send(285215488);
            break;

        case 41:
            GameState.connection.send(285214464);
            break;

        case 42:
            GameState.connection.send(285214720);
            break;

        case 43:
            closeCurrentPanel();
            // State is set before buildListPanel so the action label uses the confirm text.
            state = 15;
            listPanel = null;
            listPanel = buildListPanel("\u7ADE\u6280\u573A\u6392\u961F", new String[] {
                "1对1竞技场", "2对2竞技场"
            }, true, (byte)1);
            break;

        case 64:
            GameState.connection.send(285217792);
            break;

        case 69:
            closeCurrentPanel();
            state = 16;
            DialogPanel dialogPanel = buildListPanel("\u8BF7\u6C42\u670D\u52A1\u5668\u5217\u8868", new String[] {
                "推荐服务器列表", "收费服务器列表"
            }, true, (byte)1);
            // The menu for id 69 is attached to the screen's dialog panel rather than stored in
            // listPanel, so paint in state 16 draws it through that panel.
            GameState.screen.dialogPanel.attachTo(dialogPanel);
            break;

        default:
            break;
        }
        GameState.setGameState((byte)34);
    }

    /**
     * Clears listPanel and selectList but not serverList or detailPanel, then returns to idle with
     * game state 0.
     */
    private void reset() {
        listPanel = null;
        selectList = null;
        state = -1;
        closeCurrentPanel();
        GameState.setGameState((byte)0);
    }

    private static void closeCurrentPanel() {
        if (GameState.screen.dialogPanel != null) {
            GameState.screen.dialogPanel.attachTo(null);
        }
    }

    /**
     * The list lives in the shared GameState.screen.itemLists[0], which states 3, 6 and 11 read in
     * handleSelect. At most 5 rows are visible.
     */
    private void showChoices(byte nextState, String[] options) {
        state = nextState;
        DialogPanel dialogPanel = new DialogPanel(0, 0, GameState.screenWidth,
                GameState.screenHeight, "invite");
        dialogPanel.panelType = 9;
        GameState.screen.itemLists[0] = new ItemList(0, 0, 110, 0, options.length, 1,
                options.length > 5 ? 5 : options.length, (byte)0, (byte)3);
        for (int i = 0; i < options.length; i++) {
            GameState.screen.itemLists[0].setItem(options[i], i, 0xff00);
        }
        GameState.screen.itemLists[0].setAutoHeight(true);
        dialogPanel.addAligned(GameState.screen.itemLists[0], (byte)4);
        GameState.screen.dialogPanel.getRoot().attachTo(dialogPanel);
    }

    /**
     * Entry 0 is a fixed item, followed by the first column of each friendList row. A null
     * friendList gives just that one entry.
     */
    public final void showFriendList(byte nextState) {
        state = nextState;
        DialogPanel dialogPanel = null;
        String[] options;
        if (GameState.friendList == null) {
            options = new String[1];
        } else {
            options = new String[GameState.friendList.length + 1];
        }
        options[0] = "[\u8F93\u5165\u73A9\u5BB6\u7684\u540D\u5B57]";
        for (int i = 1; i < options.length; i++) {
            options[i] = GameState.friendList[i - 1][0];
        }
        dialogPanel = new DialogPanel(0, 0, 0, 0, "invite");
        dialogPanel.panelType = 9;
        GameState.screen.itemLists[0] = new ItemList(0, 0, 160, 0, options.length, 1,
                options.length > 5 ? 5 : options.length, (byte)0, (byte)3);
        for (int i = 0; i < options.length; i++) {
            GameState.screen.itemLists[0].setItem(options[i], i, 0xff00);
        }
        GameState.screen.itemLists[0].setAutoHeight(true);
        dialogPanel.addAligned(GameState.screen.itemLists[0], (byte)4);
        BorderFrame titleFrame = new BorderFrame(0, GameState.screen.itemLists[0].y - 24, 160, 24,
                (byte)0);
        TextLabel titleLabel = new TextLabel(0, titleFrame.y + 2, 0, 0, "\u597D\u53CB\u5217\u8868",
                0xedd99e, (byte)1, (byte)0);
        dialogPanel.addAligned(titleFrame, (byte)2);
        dialogPanel.addAligned(titleLabel, (byte)2);
        // The old panel is detached before the new one is attached.
        GameState.screen.dialogPanel.attachTo(null);
        GameState.screen.dialogPanel.attachTo(dialogPanel);
        // The list's y is only known after the panel is attached, so the title frame and label are
        // moved again to sit 24 pixels above it.
        titleFrame.y = (short)(GameState.screen.itemLists[0].y - 24);
        titleLabel.y = (short)(titleFrame.y + 2);
    }

    /**
     * getScreenState chooses the target. In state 2, a game form whose mode matches the
     * handleCommand ids for this message kind (36 to 40 or 64 when isArenaMsg, 41 to 43 otherwise)
     * gets a dialog; any other case scrolls the text on the root panel.
     */
    private void sendOrShow(String message, boolean isArenaMsg) {
        switch (getScreenState()) {
        case 0:
            showMessage(message);
            break;
        case 1:
            MessageHub.showMessage((byte)7, message);
            break;
        case 2:
            if (GameState.gameForm != null) {
                int formId = -1;
                try {
                    formId = GameState.gameForm.getMode();
                    if (isArenaMsg) {
                        if ((formId >= 36 && formId <= 40) || formId == 64) {
                            showMessage(message);
                            return;
                        }
                    } else if (formId >= 41 && formId <= 43) {
                        showMessage(message);
                        return;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            DialogPanel dialogPanel = GameState.screen.dialogPanel.getRoot();
            GameState.screen.dialogPanel.scrolling = false;
            dialogPanel.startScroll(message, false);
        }
    }

    // 0: show as an arena dialog, 1: hand to the message hub, 2: a panel is open.
    private static byte getScreenState() {
        // A pending panel whose title is not "arena" is left alone, and the text goes to
        // MessageHub instead.
        if (GameState.getGameMode() == 0 && GameState.screen.dialogPanel == null) {
            if (GameState.screen.pendingPanel != null &&
                    !"arena".equals(GameState.screen.pendingPanel.title)) {
                return 1;
            }
            return 0;
        } else if (GameState.screen.dialogPanel != null) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * State 9 makes handleSelect send 285213184 on confirm or reset on key 18.
     */
    private void confirmDisband() {
        closeCurrentPanel();
        state = 9;
        showPanel(DialogPanel.buildDialog("arena", "\u60A8\u786E\u5B9A\u8981\u89E3\u6563\u6218\u961F\u4E48",
                "\u89E3\u6563", "\u53D6\u6D88", GameState.screenWidth - 22));
    }
}
