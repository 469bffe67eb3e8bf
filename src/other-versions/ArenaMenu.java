/*
 * Runs the arena team and server-transfer menus as one state machine held in a singleton.
 * handleMenuAction starts a flow, either by building a list screen or by sending a request.
 * onIncomeMessage parses server replies into dialogs, lists and text prompts, and sets the state
 * byte as it does so. handleInput and paint then dispatch on that byte. Before each Game.net.send
 * call, the code stores the values to be sent in fields, and writeMessage serializes those fields
 * for the same ids. tickTimer is static and counts ticks for a queue wait, and it tears the whole
 * menu down when that wait runs out.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Every screen built here is stored in these fields or attached to Game.ui. For that reason,
 * clearInstance together with getInstance gives a fresh menu whose instance fields are back at
 * their initial values, while static fields such as renameTarget, serverListType and the timer
 * fields keep their values.
 */
public final class ArenaMenu implements CommandListener {

    // 0: rename the arena team, otherwise rename the clan
    public static byte renameTarget = 0;
    /**
     * Holds the three-slot picker built on the transfer confirmation screen in state 12.
     * writeMessage reads its selected index for id 285218560, so it must exist before that id is
     * sent.
     */
    private Spinner slotChoice;
    // current sub-state of the arena menu, -1 when idle
    private byte state = -1;
    /**
     * Set from the list shown in state 16 and written for ids 285218304 and 285218560. Because it
     * is static, it survives clearInstance.
     */
    private static byte serverListType = 0;
    /**
     * Holds the name to send, which is either typed in commandAction or picked in state 3. Before
     * a rename prompt it also holds the current name sent by the server, and showInput uses that
     * value to pre-fill the text box.
     */
    private String inputName = "";
    /**
     * Set to 1 on accept and 0 on reject in state 4, and to 2 in onIncomeMessage when the invite
     * cannot be shown. It is sent together with inviterId.
     */
    public byte inviteReply = -1;
    /**
     * Written along with arenaType when tickTimer sends id 285217280. tickTimer sets it to 1
     * before that send.
     */
    private byte queueStatus = 1;
    /**
     * In state 15 this is the index of the chosen queue list entry, and startArenaTimer also sets
     * it from a server byte.
     */
    private byte arenaType = 1;
    /**
     * These three timer fields are static so that tickTimer can run without an instance. A
     * waitLimit below zero means no wait is armed.
     */
    private static short waitTicks = 0;
    private static int waitLimit = -1;
    private static boolean waiting = false;
    /**
     * The list entry picked in states 6 and 11, sent by writeMessage for ids 285214976 and
     * 285218048.
     */
    private String selectedName;
    /**
     * Set by buildListScreen. In state 1 a confirm press is acted on only when this is true.
     */
    private boolean hasActionButton = false;
    private static ArenaMenu instance;
    /**
     * The form, text field and commands exist only while a text prompt is on screen. commandAction
     * sets all four to null again.
     */
    private Form form;
    private TextField textField;
    private Command okCommand;
    private Command backCommand;
    /**
     * listScreen is drawn full screen in states 1 and 15, and detailScreen in state 10.
     */
    private Dialog listScreen;
    private Dialog detailScreen;
    /**
     * optionList holds the list built with listId 1, and serverList the one built with listId 2
     * (see buildListScreen).
     */
    public OptionList optionList;
    public OptionList serverList;
    /**
     * Read from an incoming invite and echoed back with inviteReply.
     */
    private int inviterId = 0;

    private ArenaMenu() {
    }

    /**
     * Creates the instance lazily. After clearInstance, the next call builds a new instance with
     * default field values.
     */
    public static ArenaMenu getInstance() {
        if (instance == null) {
            instance = new ArenaMenu();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Called once per input poll. Each branch acts on the first matching key and returns. State
     * -1, as well as any state without a case, ignores input.
     */
    public final void handleInput() {
        switch (state) {
            // State 1 is a full-screen list. Confirm is honoured only when the list was built with
            // an action button, and it sends the selected index of optionList.
            case 1:
                if (Game.isKeyPressed(11)) {
                    listScreen.moveFocus(11);
                    return;
                }
                if (Game.isKeyPressed(13)) {
                    listScreen.moveFocus(13);
                    return;
                }
                if (Game.isKeyPressed(18)) {
                    resetState();
                    return;
                }
                if (Game.isConfirmPressed() && hasActionButton) {
                    Game.openScreen(Game.ui.root.getActiveDialog());
                    Game.net.send(285215232);
                    return;
                }
                break;
            // State 3 is the friend picker from showFriendList. Keys 14 and 17 choose the entry,
            // key 18 closes the picker, and keys 11 and 13 step the selection with wraparound.
            case 3:
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(17)) {
                    if (Game.isKeyPressed(18)) {
                        Game.ui.root.setOverlay((Dialog) null);
                        resetState();
                        return;
                    }
                    if (Game.isKeyPressed(11)) {
                        // Stepping back wraps around to the end. For example, with 4 items and
                        // index 0, i becomes -1 and is then set to 3.
                        int i = Game.ui.fm[0].getSelectedIndex() - 1;
                        int size = Game.ui.fm[0].getItemCount();
                        if (i < 0) {
                            i = size - 1;
                        }
                        Game.ui.fm[0].selectIndex(i);
                        return;
                    }
                    if (Game.isKeyPressed(13)) {
                        // Stepping forward wraps around to the start. For example, with 4 items
                        // and index 3, i becomes 4, which equals the count, so it is set to 0.
                        int i = Game.ui.fm[0].getSelectedIndex() + 1;
                        if (i == Game.ui.fm[0].getItemCount()) {
                            i = 0;
                        }
                        Game.ui.fm[0].selectIndex(i);
                        return;
                    }
                    break;
                }
                // Any entry other than the first is a friend's name. That name is copied into
                // inputName and sent straight away, with no prompt.
                if (Game.ui.fm[0].getSelectedIndex() != 0) {
                    inputName = Game.ui.fm[0].getSelectedText();
                    resetState();
                    Game.net.send(285213696);
                    return;
                }
                // the first entry asks for a name to be typed in
                showInput((byte) 3);
                return;
            // State 4 is the invite popup. Both answers clear the popup and send inviterId with
            // the reply byte: keys 17 or 14 accept, and key 18 rejects.
            case 4:
                if (!Game.isKeyPressed(17) && !Game.isKeyPressed(14)) {
                    if (Game.isKeyPressed(18)) {
                        Game.ui.popup = null;
                        inviteReply = 0;
                        Game.net.send(285213952);
                        return;
                    }
                    break;
                }
                Game.ui.popup = null;
                inviteReply = 1;
                Game.net.send(285213952);
                return;
            // While the queue dialog is shown, all keys are ignored. The state changes only
            // through incoming messages or through tickTimer.
            case 5:
                return;
            // States 6 and 11 share the same picker behaviour and differ only in the id sent on
            // confirm.
            case 6:
            case 11:
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(17)) {
                    if (Game.isKeyPressed(18)) {
                        Game.ui.root.setOverlay((Dialog) null);
                        resetState();
                        return;
                    }
                    if (Game.isKeyPressed(11)) {
                        int i = Game.ui.fm[0].getSelectedIndex() - 1;
                        int size = Game.ui.fm[0].getItemCount();
                        if (i < 0) {
                            i = size - 1;
                        }
                        Game.ui.fm[0].selectIndex(i);
                        return;
                    }
                    if (Game.isKeyPressed(13)) {
                        int i = Game.ui.fm[0].getSelectedIndex() + 1;
                        if (i == Game.ui.fm[0].getItemCount()) {
                            i = 0;
                        }
                        Game.ui.fm[0].selectIndex(i);
                        return;
                    }
                    break;
                }
                // The name is stored before the overlay is cleared, because writeMessage reads
                // selectedName when the id is sent.
                this.selectedName = Game.ui.fm[0].getSelectedText();
                Game.ui.root.setOverlay((Dialog) null);
                if (this.state == 6) {
                    Game.net.send(285214976);
                } else if (this.state == 11) {
                    Game.net.send(285218048);
                }
                resetState();
                Game.openScreen(Game.ui.root);
                return;
            // State 7 is a message dialog. When it was shown as a popup, the first confirm only
            // clears that popup, and the state is left as it is.
            case 7:
                if (!Game.isKeyPressed(17) && !Game.isKeyPressed(14)) {
                    break;
                }
                if (Game.ui.popup != null) {
                    Game.ui.popup = null;
                    return;
                }
                resetState();
                return;
            // State 9 is the disband confirmation. Key 18 cancels it, and keys 17 or 14 send the
            // request.
            case 9:
                if (Game.isKeyPressed(18)) {
                    resetState();
                    return;
                }
                if (!Game.isKeyPressed(17) && !Game.isKeyPressed(14)) {
                    break;
                }
                resetState();
                Game.openScreen(Game.ui.root.getActiveDialog());
                Game.net.send(285213184);
                return;
            // Key 18 leaves the detail view and goes back to the list still held in listScreen.
            // The list is put back into state 1 with its action button enabled.
            case 10:
                if (Game.isKeyPressed(11)) {
                    detailScreen.moveFocus(11);
                    return;
                }
                if (Game.isKeyPressed(13)) {
                    detailScreen.moveFocus(13);
                    return;
                }
                if (Game.isKeyPressed(18)) {
                    detailScreen = null;
                    serverList = null;
                    hasActionButton = true;
                    this.state = 1;
                    return;
                }
                break;
            // State 12 is the server list from id 285218432. Confirm stacks a transfer
            // confirmation screen on top of it and moves to state 13, key 18 returns to state 16,
            // and any other key is passed to handleTap.
            case 12: {
                UIComponent focused = Game.ui.root.getFocusedWidget();
                if (Game.isConfirmPressed()) {
                    this.state = 13;
                    Dialog screen = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "");
                    FocusFrame background = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1,
                            (byte) 4);
                    FocusFrame titleBar = new FocusFrame(0, 10, 163, 20, (byte) 7);
                    LabelItem title = new LabelItem(0, 12, 0, 0, "转服申请", 15718814, (byte) 1, (byte) 0);
                    FocusFrame body = new FocusFrame(0, 32, 163, 158, (byte) 0);
                    UIComponent prompt = new LabelItem(0, 34, 160, 0,
                            new StringBuffer().append("您要把该角色转到")
                                    .append(serverList.getSelectedText()).append("服务器的").toString(),
                            15718814, (byte) 1, (byte) 0);
                    // The picker is placed directly under the prompt. slotChoice.layout() must run
                    // before slotLabel is built, because the label's row uses the height that
                    // layout computes.
                    slotChoice = new Spinner(60, prompt.row + prompt.height, 0, 0, "", (byte) 2);
                    String[] slots = {"第1个", "第2个", "第3个"};
                    for (int i = 0; i < slots.length; i++) {
                        slotChoice.addItem(slots[i]);
                    }
                    slotChoice.layout();
                    slotChoice.setTextColor(15718814);
                    LabelItem slotLabel = new LabelItem(0, slotChoice.row + slotChoice.height, 160, 0,
                            "角色位置", 15718814, (byte) 1, (byte) 0);
                    screen.addChild(background);
                    screen.addAligned(titleBar, (byte) 2);
                    screen.addAligned(body, (byte) 2);
                    screen.addAligned(title, (byte) 2);
                    screen.addAligned(prompt, (byte) 2);
                    screen.addChild(slotChoice);
                    screen.addAligned(slotLabel, (byte) 2);
                    LabelItem okLabel = new LabelItem(0, 0, 0, 0, "确定", 15718814, (byte) 1, (byte) 0);
                    LabelItem backLabel = new LabelItem(0, 0, 0, 0, "返回", 15718814, (byte) 1, (byte) 0);
                    screen.addAligned(okLabel, (byte) 5);
                    screen.addAligned(backLabel, (byte) 6);
                    screen.setFocused(true);
                    // The confirmation screen is set as an overlay of the active dialog, so the
                    // server list stays underneath and state 13 can return to it.
                    Game.ui.root.getActiveDialog().setOverlay(screen);
                    return;
                }
                if (Game.isKeyPressed(18)) {
                    this.state = 16;
                    Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                    return;
                }
                if (Game.ui.handleTap(focused)) {
                    return;
                }
                break;
            }
            // Confirm sends three bytes in this order: the serverList index, the slotChoice index
            // and serverListType. Key 18 drops the confirmation and returns to state 12.
            case 13: {
                UIComponent focused = Game.ui.root.getFocusedWidget();
                if (Game.isConfirmPressed()) {
                    Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                    Game.openScreen(Game.ui.root.getActiveDialog());
                    Game.net.send(285218560);
                    return;
                }
                if (Game.isKeyPressed(18)) {
                    Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                    this.state = 12;
                    return;
                }
                if (Game.ui.handleTap(focused)) {
                    return;
                }
                break;
            }
            // The dialog's tag comes from id 285218688 and is "true" only for reply type 1, which
            // also has a second button. Only that dialog sends a follow-up request on confirm. Any
            // other dialog just closes and returns to state 12.
            case 14:
                if ("true".equals(Game.ui.root.getActiveDialog().tag)) {
                    if (Game.isConfirmPressed()) {
                        Game.openScreen(Game.ui.root.getActiveDialog());
                        Game.net.send(285218816);
                        return;
                    }
                    if (Game.isKeyPressed(18)) {
                        Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                        this.state = 12;
                        return;
                    }
                    break;
                }
                if (Game.isConfirmPressed()) {
                    Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                    this.state = 12;
                    return;
                }
                break;
            // State 15 is the queue type list built for menu item 43. The selected index becomes
            // arenaType, which is 0 or 1 for its two entries.
            case 15:
                if (Game.isKeyPressed(11)) {
                    listScreen.moveFocus(11);
                    return;
                }
                if (Game.isKeyPressed(13)) {
                    listScreen.moveFocus(13);
                    return;
                }
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(17)) {
                    if (Game.isKeyPressed(18)) {
                        resetState();
                        return;
                    }
                    break;
                }
                arenaType = (byte) optionList.getSelectedIndex();
                Game.openScreen(Game.ui.root.getActiveDialog());
                Game.net.send(285217024);
                return;
            // State 16 is the server list type chooser. Keys that are not handled go to handleTap,
            // and confirm stores the chosen index in serverListType before requesting the list.
            case 16: {
                UIComponent focused = Game.ui.root.getFocusedWidget();
                if (!Game.isKeyPressed(14) && !Game.isKeyPressed(17)) {
                    if (Game.isKeyPressed(18)) {
                        resetState();
                        return;
                    }
                    Game.ui.handleTap(focused);
                    break;
                }
                serverListType = (byte) optionList.getSelectedIndex();
                Game.openScreen(Game.ui.root.getActiveDialog());
                Game.net.send(285218304);
                return;
            }
            default:
                break;
        }
    }

    /**
     * States 1 and 15 draw listScreen and state 10 draws detailScreen, each directly. Every other
     * state, including 12 and 16 whose lists are overlays, draws through Game.ui.root.
     */
    public final void paint(Graphics g) {
        if (state != 1 && state != 15) {
            if (state == 10) {
                detailScreen.paint(g);
                return;
            }
            Game.ui.root.paint(g);
            return;
        }
        listScreen.paint(g);
    }

    /**
     * The state is set even when a form is already open, but a new form is built only when none
     * exists. Callers pass only 2, 3, 17 or 18. Each text box is limited to 6 characters, and only
     * the two rename prompts pre-fill it. For example, an inputName of "ABCDEFGH" is shown as
     * "ABCDEF".
     */
    private void showInput(byte slot) {
        this.state = slot;
        if (form == null) {
            String name = this.inputName;
            if (this.inputName.length() > 6) {
                name = this.inputName.substring(0, 6);
            }
            if (slot == 2) {
                form = new Form("战队名称");
                textField = new TextField("输入战队名称", "", 6, TextField.ANY);
            } else if (slot == 3) {
                form = new Form("玩家名字");
                textField = new TextField("输入您要邀请加入战队的玩家的名字", "", 6,
                        TextField.ANY);
            } else if (slot == 17) {
                form = new Form("竞技场改名");
                textField = new TextField("输入您要修改后的战队名字", name, 6,
                        TextField.ANY);
            } else if (slot == 18) {
                form = new Form("氏族改名");
                textField = new TextField("输入您要修改后的氏族名字", name, 6,
                        TextField.ANY);
            }
            okCommand = new Command("确定", Command.OK, 2);
            backCommand = new Command("返回", Command.BACK, 2);
            form.append(textField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            // This switches the display to the native form. commandAction switches it back to
            // Game.ui.
            Game.ui.host.display.setCurrent(form);
        }
    }

    /**
     * On OK, an empty name or one rejected by TextUtil.validateName (limit 6) shows a message and
     * moves the state to 7. Otherwise the request for the current state is sent. Back in state 3
     * leaves the state unchanged, so the friend picker stays active.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            inputName = textField.getString().trim();
            if (inputName != null && !"".equals(inputName)) {
                if (TextUtil.validateName(inputName, (byte) 6, form, false)) {
                    if (state == 2) {
                        Game.net.send(285212928);
                    } else if (state == 3) {
                        Game.net.send(285213696);
                    } else if (state == 17) {
                        Game.openScreen(Game.ui.root.getActiveDialog());
                        // States 17 and 18 send the same id. writeMessage tells the two apart
                        // through renameTarget.
                        Game.net.send(285219584);
                    } else if (state == 18) {
                        Game.openScreen(Game.ui.root.getActiveDialog());
                        Game.net.send(285219584);
                    }
                } else {
                    showMessage("名字不合法");
                }
            } else {
                showMessage("名字不能为空");
            }
        } else if (c == backCommand && state != 3) {
            closeCurrentScreen();
            resetState();
        }
        // This cleanup runs after every command, including a rejected name. The next showInput
        // therefore always builds a new form.
        form = null;
        textField = null;
        okCommand = null;
        backCommand = null;
        Game.ui.host.display.setCurrent(Game.ui);
    }

    private static void sendCancel() {
        Game.net.send(285213440);
    }

    /**
     * The tag "arenaInvite" is not equal to "arena". So while this popup is up with no root,
     * getDisplayMode returns 1 and other text goes to chat history instead of replacing the
     * invite.
     */
    private void showInvite(String text) {
        state = 4;
        Dialog dlg = Dialog.createDialog("arenaInvite", text, "接受", "拒绝", Game.screenWidth - 22);
        showScreen(dlg);
    }

    /**
     * Only a positive wait arms the timer and restarts the count from zero. A wait of zero or less
     * leaves any earlier timer settings as they were.
     */
    private void startArenaTimer(String title, byte type, short wait) {
        this.arenaType = type;
        if (wait > 0) {
            waitLimit = wait;
            waitTicks = 0;
            waiting = true;
        }
        state = 5;
        Dialog dlg = Dialog.createDialog("arena", title, "", "", Game.screenWidth - 22);
        showScreen(dlg);
    }

    /**
     * Closes any root overlay first, then shows a single-button dialog and enters state 7.
     */
    private void showMessage(String text) {
        closeCurrentScreen();
        state = 7;
        Dialog dlg = Dialog.createDialog("arena", text, "确定", "", Game.screenWidth - 22);
        showScreen(dlg);
    }

    /**
     * When root exists, the dialog becomes its overlay under view 34. Otherwise it becomes the
     * centered popup. For example, with screenWidth 176 and width 154, x = (176 - 154) >> 1 = 11,
     * since subtraction binds tighter than the shift.
     */
    private static void showScreen(Dialog s) {
        if (Game.ui.root != null) {
            Game.changeView((byte) 34);
            Game.ui.root.setOverlay(s);
            return;
        }
        if (Game.ui.popup != null) {
            Game.ui.popup = null;
        }
        Game.ui.popup = s;
        s.moveTo(Game.screenWidth - s.width >> 1, Game.screenHeight - s.height >> 1);
    }

    /**
     * Builds a full-screen list with a title and a back label. It also sets hasActionButton, and
     * it stores the list in optionList for listId 1 or in serverList for listId 2.
     */
    private Dialog buildListScreen(String title, String[] items, boolean showButton, byte listId) {
        Dialog scr = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "");
        FocusFrame bg = new FocusFrame(0, 0, Game.screenWidth - 1, Game.screenHeight - 1, (byte) 4);
        UIComponent ff2 = new FocusFrame(0, 13, 163, 20, (byte) 7);
        LabelItem label = new LabelItem(0, ff2.row + 8, 0, 0, title, 15718814, (byte) 1, (byte) 0);
        FocusFrame bg2 = new FocusFrame(0, 42, 163, 146, (byte) 0);
        byte count = (byte) items.length;
        byte rows = count;
        // An empty list still gets one row, and the visible rows are capped at 8. For example, 12
        // items give 8 visible rows, and 0 items give 1.
        if (count < 1) {
            rows = 1;
        }
        OptionList list = new OptionList(0, 44, 159, 128, rows, 1, rows > 8 ? 8 : (int) rows, (byte) 0,
                (byte) 3);
        list.setSize((short) -97, (byte) 18, false);
        for (int i = 0; i < items.length; i++) {
            list.addItem(items[i], 15718814);
        }
        LabelItem blBack = new LabelItem(0, 0, 0, 0, "返回", 15718814, (byte) 1, (byte) 0);
        this.hasActionButton = showButton;
        scr.addChild(bg);
        scr.addChild(ff2);
        scr.addAligned(bg2, (byte) 2);
        scr.addAligned(ff2, (byte) 2);
        scr.addAligned(label, (byte) 2);
        if (showButton) {
            String leftLabel = "查看";
            // The left label depends on the current state, so callers must set the state before
            // building the list, as handleMenuAction and the 285218432 branch do.
            if (state == 15 || state == 12) {
                leftLabel = "确定";
            }
            scr.addAligned(new LabelItem(0, 0, 0, 0, leftLabel, 15718814, (byte) 1, (byte) 0), (byte) 5);
        }
        scr.addAligned(blBack, (byte) 6);
        scr.addAligned(list, (byte) 2);
        // Moves the list one pixel left after alignment.
        list.setPosition(list.x - 1, list.row);
        scr.setFocused(true);
        list.setFocused(true);
        switch (listId) {
            case 1:
                optionList = null;
                optionList = list;
                break;
            case 2:
                serverList = null;
                serverList = list;
                break;
            default:
                break;
        }
        return scr;
    }

    /**
     * Static, so it can run without an instance, and it does nothing until a wait is armed.
     * Counting continues only while waiting is true. For example, with waitLimit 300, the 300th
     * counted call runs the timeout.
     */
    public static void tickTimer() {
        if (waitLimit < 0) {
            return;
        }
        if (waiting) {
            waitTicks++;
            if (waitTicks >= waitLimit) {
                waitTicks = 0;
                // Resets the account slots whose id is between 1 and 14. Negative ids, zero and
                // ids above 14 are skipped.
                for (int i = 0; i < Account.slotIds.length; i++) {
                    byte lid;
                    if ((lid = Account.slotIds[i]) >= 0 && lid <= 14 && lid != 0) {
                        Account.slotCleared[i] = true;
                        Account.slotValues[lid] = 0L;
                    }
                }
                // On timeout, this sends the queue status with arenaType, closes the menu and
                // popup, drops the singleton and returns the UI to view 0.
                ArenaMenu am = getInstance();
                am.queueStatus = 1;
                Game.net.send(285217280);
                am.resetState();
                Game.ui.popup = null;
                clearInstance();
                Game.ui.refresh();
                Game.ui.setView((byte) 0);
                // Disarms the timer until startArenaTimer arms it again.
                waitLimit = -1;
            }
        }
    }

    /**
     * Each id reads its payload fields in a fixed order, and a reply may rebuild a screen and
     * change the state.
     */
    public final void onIncomeMessage(int id, byte[] payload) {
        PacketBuffer dis = new PacketBuffer(payload);
        ArenaMenu am = getInstance();
        switch (id) {
            case 285213056:
                am.showMessage(dis.readString());
                return;
            case 285213312:
                closeCurrentScreen();
                am.showText(dis.readString(), true);
                return;
            case 285213568:
                am.showText(dis.readString(), true);
                return;
            // A leading 0 carries a message. A leading 1 carries the inviter id followed by the
            // invite text, and the text is read only when the invite can be shown.
            case 285213824:
                switch (dis.readByte()) {
                    case 0:
                        am.showMessage(dis.readString());
                        return;
                    case 1: {
                        am.inviterId = dis.readInt();
                        if (getDisplayMode() == 0) {
                            closeCurrentScreen();
                            am.showInvite(dis.readString());
                            return;
                        }
                        // the invite cannot be shown right now
                        am.inviteReply = 2;
                        Game.net.send(285213952);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 285214080:
                am.showText(dis.readString(), true);
                return;
            // The list payload is a count byte followed by that many strings. This one is built
            // without an action button.
            case 285214592: {
                closeCurrentScreen();
                byte cnt;
                String[] names = new String[cnt = dis.readByte()];
                for (int i = 0; i < cnt; i++) {
                    names[i] = dis.readString();
                }
                listScreen = null;
                listScreen = am.buildListScreen("战队成绩", names, false, (byte) 1);
                this.state = 1;
                return;
            }
            case 285214848: {
                closeCurrentScreen();
                byte cnt;
                String[] names = new String[cnt = dis.readByte()];
                for (int i = 0; i < cnt; i++) {
                    names[i] = dis.readString();
                }
                listScreen = null;
                listScreen = am.buildListScreen("排行榜", names, true, (byte) 1);
                this.state = 1;
                return;
            }
            // If showing the text throws, it is kept as a chat history line instead.
            case 285215104:
            case 285218176: {
                String x = dis.readString();
                try {
                    am.showText(x, true);
                    return;
                } catch (Exception e) {
                    ChatHelper.pushHistory((byte) 7, x);
                    return;
                }
            }
            case 285215360: {
                closeCurrentScreen();
                byte cnt;
                String[] names = new String[cnt = dis.readByte()];
                for (int i = 0; i < cnt; i++) {
                    names[i] = dis.readString();
                }
                detailScreen = null;
                detailScreen = am.buildListScreen("战队详情", names, false, (byte) 2);
                this.state = 10;
                return;
            }
            // A status byte of 0 carries only a message. Otherwise a name list follows, and an
            // entry that fails to read gets placeholder text so the list keeps its length. The
            // first id opens state 6 and the second opens state 11.
            case 285215616:
            case 285217920: {
                if (dis.readByte() == 0) {
                    am.showMessage(dis.readString());
                    return;
                }
                byte cnt;
                String[] names = new String[cnt = dis.readByte()];
                for (byte i = 0; i < cnt; i++) {
                    try {
                        names[i] = dis.readString();
                    } catch (Exception e) {
                        names[i] = "没有读到数据";
                    }
                }
                getInstance().showSelectionList(id == 285215616 ? (byte) 6 : (byte) 11, names);
                return;
            }
            case 285217152:
                am.showText(dis.readString(), false);
                return;
            case 285217408:
                closeCurrentScreen();
                // Java evaluates arguments left to right, so the string, byte and short are read
                // in payload order.
                am.startArenaTimer(dis.readString(), dis.readByte(), dis.readShort());
                return;
            case 285217664:
                am.showText("收到了退出排队的回复消息", false);
                return;
            // Sets state 12 before building the list, so that buildListScreen picks the state 12
            // label for the action button. An empty list shows a message instead.
            case 285218432: {
                Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                byte cnt = dis.readByte();
                if (cnt > 0) {
                    String[] names = new String[cnt];
                    for (int i = 0; i < cnt; i++) {
                        names[i] = dis.readString();
                    }
                    this.state = 12;
                    Game.ui.root.getActiveDialog().setOverlay(am.buildListScreen("转服申请", names, true, (byte) 2));
                    return;
                }
                am.showMessage("服务器列表为空");
                return;
            }
            // Reply type 1 gets the tag "true" and a second button, which state 14 checks on
            // confirm.
            case 285218688: {
                Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                byte type = dis.readByte();
                String msg = dis.readString();
                String tag = "false";
                String rightLabel = "";
                if (type == 1) {
                    tag = "true";
                    rightLabel = "取消";
                }
                this.state = 14;
                Dialog dialog = Dialog.createDialog(tag, msg, "确定", rightLabel, Game.screenWidth - 22);
                Game.ui.root.getActiveDialog().setOverlay(dialog);
                Game.ui.root.getActiveDialog().moveTo(Game.screenWidth - dialog.width >> 1,
                        Game.screenHeight - dialog.height >> 1);
                return;
            }
            // Sub-type 0 carries an error message. Otherwise the string is the current name, which
            // is used to pre-fill the rename prompt chosen by renameTarget.
            case 285219456: {
                Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                byte subType = dis.readByte();
                String msg = dis.readString();
                if (subType == 0) {
                    am.showMessage(msg);
                    return;
                }
                inputName = msg;
                if (renameTarget == 0) {
                    showInput((byte) 17);
                    return;
                }
                showInput((byte) 18);
                break;
            }
            case 285219712:
                Game.ui.root.getActiveDialog().getRootDialog().setOverlay((Dialog) null);
                am.showMessage(dis.readString());
                return;
            case 285220992:
                Game.ui.pageIndex = dis.readByte();
                return;
            default:
                break;
        }
    }

    /**
     * Builds the outgoing payload from fields set before the send. Ids without a case get an empty
     * payload.
     */
    public final byte[] writeMessage(int id) {
        ArenaMenu am = getInstance();
        PacketBuffer dos = new PacketBuffer();
        switch (id) {
            case 285212928:
                dos.writeString(am.inputName);
                break;
            case 285213440:
                dos.writeByte(0);
                break;
            case 285213696:
                dos.writeString(am.inputName);
                break;
            case 285213952:
                dos.writeInt(am.inviterId);
                dos.writeByte(am.inviteReply);
                break;
            case 285214976:
            case 285218048:
                dos.writeString(am.selectedName);
                break;
            case 285215232:
                dos.writeByte(am.optionList.getSelectedIndex());
                break;
            case 285217024:
                dos.writeByte(am.arenaType);
                break;
            // Clearing waiting here stops tickTimer from counting any further.
            case 285217280:
                dos.writeByte(am.queueStatus);
                dos.writeByte(am.arenaType);
                waiting = false;
                break;
            case 285217536:
                dos.writeByte(0);
                break;
            case 285218304:
                dos.writeByte(serverListType);
                break;
            // The byte order must match state 13: server index, slot index, then list type.
            case 285218560:
                dos.writeByte(am.serverList.getSelectedIndex());
                dos.writeByte(am.slotChoice.getSelectedIndex());
                dos.writeByte(serverListType);
                break;
            case 285219328:
                dos.writeByte(renameTarget);
                break;
            // Both rename flows send renameTarget first, so the receiver knows which name
            // inputName replaces.
            case 285219584:
                dos.writeByte(renameTarget);
                dos.writeString(inputName);
                break;
            default:
                break;
        }
        return dos.toByteArray();
    }

    /**
     * Maps menu item codes either to local screens or to plain requests. Every item ends by
     * switching to view 34, including items that only send.
     */
    public final void handleMenuAction(int item) {
        switch (item) {
            case 36:
                getInstance().showInput((byte) 2);
                break;
            case 37:
                getInstance().confirmDisband();
                break;
            case 38: {
                getInstance();
                sendCancel();
                break;
            }
            case 39:
                // requestSource is set before the send.
                Game.requestSource = 3;
                Game.net.send(201327360);
                break;
            case 40:
                Game.net.send(285215488);
                break;
            case 41:
                Game.net.send(285214464);
                break;
            case 42:
                Game.net.send(285214720);
                break;
            case 43:
                // The queue type list is drawn by paint directly from listScreen in state 15.
                closeCurrentScreen();
                state = 15;
                listScreen = null;
                listScreen = buildListScreen("竞技场排队",
                        new String[]{"1对1竞技场", "2对2竞技场"}, true, (byte) 1);
                break;
            case 64:
                Game.net.send(285217792);
                break;
            case 69:
                // The list type chooser is a root overlay, so paint draws it through root.
                closeCurrentScreen();
                state = 16;
                Game.ui.root.setOverlay(buildListScreen("请求服务器列表",
                        new String[]{"推荐服务器列表", "收费服务器列表"}, true, (byte) 1));
                break;
            default:
                break;
        }
        Game.changeView((byte) 34);
    }

    /**
     * Returns to idle and view 0. detailScreen and serverList are not cleared here.
     */
    private void resetState() {
        listScreen = null;
        optionList = null;
        state = -1;
        closeCurrentScreen();
        Game.changeView((byte) 0);
    }

    /**
     * Does nothing when root is absent, and any popup is left as it is.
     */
    private static void closeCurrentScreen() {
        if (Game.ui.root != null) {
            Game.ui.root.setOverlay((Dialog) null);
        }
    }

    /**
     * Puts the items into the shared Game.ui.fm[0] list, showing at most 5 rows. For example, 7
     * items show 5 rows. handleInput in states 6 and 11 then reads from that list.
     */
    private void showSelectionList(byte slot, String[] items) {
        this.state = slot;
        Dialog s = new Dialog(0, 0, Game.screenWidth, Game.screenHeight, "invite");
        s.type = 9;
        Game.ui.fm[0] = new OptionList(0, 0, 110, 0, items.length, 1, items.length > 5 ? 5 : items.length,
                (byte) 0, (byte) 3);
        for (int i = 0; i < items.length; i++) {
            Game.ui.fm[0].setItem(items[i], i, 65280);
        }
        Game.ui.fm[0].setAutoSize(true);
        s.addAligned(Game.ui.fm[0], (byte) 4);
        Game.ui.root.getActiveDialog().setOverlay(s);
    }

    /**
     * Entry 0 is always the prompt to type a name, followed by column 0 of each friend row. With
     * no friends, the list holds only the prompt.
     */
    public final void showFriendList(byte slot) {
        this.state = slot;
        String[] items;
        if (Game.friends == null) {
            items = new String[1];
        } else {
            items = new String[Game.friends.length + 1];
        }
        items[0] = "[输入玩家的名字]";
        for (int i = 1; i < items.length; i++) {
            items[i] = Game.friends[i - 1][0];
        }
        Dialog s = new Dialog(0, 0, 0, 0, "invite");
        s.type = 9;
        Game.ui.fm[0] = new OptionList(0, 0, 160, 0, items.length, 1, items.length > 5 ? 5 : items.length,
                (byte) 0, (byte) 3);
        for (int i = 0; i < items.length; i++) {
            Game.ui.fm[0].setItem(items[i], i, 65280);
        }
        Game.ui.fm[0].setAutoSize(true);
        s.addAligned(Game.ui.fm[0], (byte) 4);
        UIComponent ff2 = new FocusFrame(0, Game.ui.fm[0].row - 24, 160, 24, (byte) 0);
        UIComponent label = new LabelItem(0, ff2.row + 2, 0, 0, "好友列表", 15587742, (byte) 1, (byte) 0);
        s.addAligned(ff2, (byte) 2);
        s.addAligned(label, (byte) 2);
        // Clears the old overlay before setting the new one, so the picker replaces whatever was
        // shown.
        Game.ui.root.setOverlay((Dialog) null);
        Game.ui.root.setOverlay(s);
        // keep the header right above the list after it has been laid out
        ff2.row = (short) (Game.ui.fm[0].row - 24);
        label.row = (short) (ff2.row + 2);
    }

    /**
     * In display mode 0 the text becomes a dialog, and in mode 1 it goes to chat history. In mode
     * 2, certain link statuses show a dialog: 36 to 40 and 64 when field is true, or 41 to 43 when
     * it is false. These are the same values as the item codes in handleMenuAction.
     */
    private void showText(String text, boolean field) {
        switch (getDisplayMode()) {
            case 0:
                showMessage(text);
                return;
            case 1:
                ChatHelper.pushHistory((byte) 7, text);
                return;
            case 2: {
                if (Game.link != null) {
                    try {
                        int status = Game.link.getStatus();
                        if (field) {
                            if (status >= 36 && status <= 40 || status == 64) {
                                showMessage(text);
                                return;
                            }
                        } else if (status >= 41 && status <= 43) {
                            showMessage(text);
                            return;
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                // Any other case in mode 2 runs the text as a marquee on the active dialog, with
                // autoDismiss turned off.
                Dialog activeDialog = Game.ui.root.getActiveDialog();
                Game.ui.root.autoDismiss = false;
                activeDialog.showMarquee(text, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns 2 whenever root exists. With no root in mode 0, it returns 1 if a popup tagged other
     * than "arena" is showing, and 0 otherwise. With no root in any other mode, it returns 1.
     */
    private static byte getDisplayMode() {
        if (Game.getMode() == 0 && Game.ui.root == null) {
            if (Game.ui.popup != null && !"arena".equals(Game.ui.popup.tag)) {
                return 1;
            }
            return 0;
        }
        if (Game.ui.root != null) {
            return 2;
        }
        return 1;
    }

    /**
     * Opens the two-button disband confirmation and enters state 9, where handleInput sends the
     * request.
     */
    private void confirmDisband() {
        closeCurrentScreen();
        state = 9;
        Dialog dlg = Dialog.createDialog("arena", "您确定要解散战队么", "解散", "取消",
                Game.screenWidth - 22);
        showScreen(dlg);
    }
}
