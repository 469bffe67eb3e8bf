/*
 * Runs the client side of the clan screens. Server replies enter handleServerData, which parses
 * each payload into the singleton's fields, sets state and calls buildScreen to create the
 * matching view. User input comes back through handleEvent for in-game menus and through
 * commandAction for the native create form. Each input either rebuilds a view or calls
 * GameScreen2.engine.send with a request id, and buildPacket serializes the fields tied to that
 * id. Those fields (inputName, targetRank, list selections, pageIndex) must therefore be set
 * before send. reset drops the singleton, so only the static fields carry over to the next
 * instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so that the commands added to the native Form built in showCreateForm
 * are delivered to commandAction.
 */
public final class ClanManager implements CommandListener
{
    /**
     * Lazily created by getInstance. Both reset and releaseInstance set it back to null, so the
     * next getInstance call returns a fresh object with default instance fields.
     */
    private static ClanManager instance = null;
    /**
     * Selects both the view buildScreen builds and the branch handleEvent takes. 0 shows the
     * GameData.clanActions menu, 1 shows the player's own info, 2 shows clanNames, 3 shows members
     * with rank names and 4 shows members with raw rank numbers.
     */
    public byte state;
    public static String clanName;
    /**
     * 0 means the player has no clan (buildScreen state 1); otherwise it indexes
     * GameData.rankNames. The promote and demote checks treat a smaller number as higher
     * authority. It is static, so it survives reset.
     */
    public static byte myRank;
    /**
     * Gates item 2 of the state 0 menu, where values below 1 disable it and 2 swaps its label. In
     * reply 251659648 the value 1 picks the first message text, and reply 251661440 overwrites it
     * with a result byte.
     */
    public byte applyStatus;
    public String inputName;
    public String inputDesc;
    public byte joinResult;
    /**
     * Filled from reply 251658880, one entry per clan. buildScreen state 2 shows an empty view
     * when it is null or has length 0.
     */
    public String[] clanNames;
    public String[] memberNames;
    /**
     * Parallel to memberNames and memberRanks, with all three allocated with the same length from
     * one count byte. clanList.selectedIndex indexes them when a member is chosen.
     */
    public int[] memberIds;
    public byte[] memberRanks;
    public int selectedIndex;
    /**
     * Set only by the promote and demote branches of handleEvent and written by buildPacket for
     * request 251660544. The other options of that request send whatever value it already holds.
     */
    public byte targetRank;
    /**
     * One-based page number sent with member-list requests. The paging events keep it between 1
     * and pageCount, and handleEvent resets it to 1 before each fresh list request.
     */
    public static int pageIndex;
    public static int memberCount;
    public static int pageCount;
    /**
     * Each of these three bytes, like applyStatus, enables one item of the state 0 menu when it is
     * at least 1: item 0, 1 and 3 respectively.
     */
    public byte permissionZero;
    public byte permissionOne;
    public byte permissionThree;
    public PagedMenu menuScreen;
    /**
     * Static alert that handleServerData opens after result replies. While it is set, any event
     * whose id equals its targetId is routed to dismissMessage before the state handling runs.
     */
    public static PagedMenu messageScreen;
    public OptionList optionMenu;
    public ListPanel clanList;
    public TextLabel pageLabel;
    /**
     * The create form and its fields and commands are dropped together by clearCreateForm once the
     * display returns to the game canvas.
     */
    public Form createForm;
    public TextField nameField;
    public TextField descField;
    public Command sendCommand;
    public Command backCommand;
    
    /**
     * Sets every instance field to its default. Static fields are set only by the static block, so
     * replacing the instance does not touch them.
     */
    private ClanManager() {
        this.state = 0;
        this.applyStatus = 0;
        this.joinResult = 0;
        this.permissionZero = 0;
        this.permissionOne = 0;
        this.permissionThree = 0;
        this.menuScreen = null;
        this.optionMenu = null;
        this.clanList = null;
        this.pageLabel = null;
        this.createForm = null;
        this.nameField = null;
        this.descField = null;
        this.sendCommand = null;
        this.backCommand = null;
    }
    
    /**
     * Returns the current singleton, creating one if reset or releaseInstance has cleared it.
     */
    public static ClanManager getInstance() {
        if (ClanManager.instance == null) {
            ClanManager.instance = new ClanManager();
        }
        return ClanManager.instance;
    }
    
    /**
     * Builds the view for the current state only when menuScreen is null, so a view is never
     * replaced in place. Callers in handleServerData call reset first, which gives a fresh
     * instance with a null menuScreen.
     */
    private void buildScreen() {
        if (this.menuScreen != null) {
            return;
        }
        switch (this.state) {
            case 0: {
                (this.menuScreen = new PagedMenu("\u6c0f\u65cf\u529f\u80fd", DialogManager.screenWidth, DialogManager.screenHeight)).setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
                this.menuScreen.targetId = 10000;
                // This is a copy of GameData.clanActions, so changing item 2 affects only this
                // build of the view.
                final String[] texts = new String[GameData.clanActions.length];
                System.arraycopy(GameData.clanActions, 0, texts, 0, texts.length);
                // The value 2 only relabels item 2 on a private copy of the texts. Whether the
                // item is enabled still depends on the check below.
                if (this.applyStatus == 2) {
                    texts[2] = "\u53d6\u6d88\u7533\u8bf7";
                }
                // The option list is created only when at least one of the four flags is positive.
                // For example, flags 0,0,2,0 sum to 2 and build a list with items 0, 1 and 3
                // disabled and only item 2 active.
                if (this.permissionZero + this.permissionOne + this.applyStatus + this.permissionThree > 0) {
                    (this.optionMenu = new OptionList(texts)).targetId = 10001;
                    if (this.permissionZero < 1) {
                        this.optionMenu.disableItem((byte)0);
                    }
                    if (this.permissionOne < 1) {
                        this.optionMenu.disableItem((byte)1);
                    }
                    if (this.applyStatus < 1) {
                        this.optionMenu.disableItem((byte)2);
                    }
                    if (this.permissionThree < 1) {
                        this.optionMenu.disableItem((byte)3);
                    }
                }
                this.menuScreen.insertChild(0, this.optionMenu);
                break;
            }
            case 1: {
                (this.menuScreen = new PagedMenu("\u6211\u7684\u6c0f\u65cf", DialogManager.screenWidth, DialogManager.screenHeight)).targetId = 10000;
                // Three info lines: the player name, the grade with a prefix, and a clan line
                // filled in below.
                final String[] texts2 = { Player.getInstance().name, new StringBuffer().append("\u7b49\u7ea7  ").append(Player.getInstance().grade).toString(), null };
                if (ClanManager.myRank == 0) {
                    texts2[2] = "\u6ca1\u6709\u52a0\u5165\u6c0f\u65cf";
                }
                else {
                    // Joins clanName and the rank name from GameData.rankNames, so myRank must be
                    // a valid index into that array.
                    texts2[2] = new StringBuffer().append(ClanManager.clanName).append(" ").append(GameData.rankNames[ClanManager.myRank]).toString();
                }
                (this.clanList = new ListPanel(DialogManager.root, 150, texts2)).targetId = 10002;
                this.clanList.title = "\u4fe1\u606f";
                this.menuScreen.insertChild(0, this.clanList);
                // Only clan members get the option list and a left label. A rank number above 2
                // disables item 1, which in handleEvent requests the pending list.
                if (ClanManager.myRank > 0) {
                    (this.optionMenu = new OptionList(GameData.myClanOptions)).targetId = 10001;
                    if (ClanManager.myRank > 2) {
                        this.optionMenu.disableItem((byte)1);
                    }
                    this.clanList.setScrollBar(this.optionMenu);
                    this.menuScreen.setLabels(0, "\u9009\u62e9", "\u8fd4\u56de");
                    break;
                }
                // Non-members get an empty left label, so only the back action is offered.
                this.menuScreen.setLabels(0, "", "\u8fd4\u56de");
                break;
            }
            case 2: {
                this.menuScreen = new PagedMenu("\u6c0f\u65cf\u5217\u8868", DialogManager.screenWidth, DialogManager.screenHeight);
                this.menuScreen.targetId = 10000;
                // An empty or missing list still shows a titled screen, with only the right label
                // active.
                if (this.clanNames == null || this.clanNames.length == 0) {
                    this.menuScreen.setLabels(0, "", "\u8fd4\u56de");
                    break;
                }
                (this.clanList = new ListPanel(DialogManager.root, 150, this.clanNames)).targetId = 10001;
                this.menuScreen.insertChild(0, this.clanList);
                this.menuScreen.setLabels(0, "\u52a0\u5165", "\u8fd4\u56de");
                break;
            }
            case 3: {
                this.menuScreen = new PagedMenu("\u6c0f\u65cf\u6210\u5458\u5217\u8868", DialogManager.screenWidth, DialogManager.screenHeight);
                this.menuScreen.targetId = 10000;
                if (this.memberNames == null || this.memberNames.length == 0) {
                    this.menuScreen.setLabels(0, "", "\u8fd4\u56de");
                    break;
                }
                final String[] texts3 = new String[this.memberNames.length];
                for (int i = 0, length = texts3.length; i < length; ++i) {
                    // Each row is the member name, a space and the name looked up by that member's
                    // rank in GameData.rankNames.
                    texts3[i] = new StringBuffer().append(this.memberNames[i]).append(" ").append(GameData.rankNames[this.memberRanks[i]]).toString();
                }
                (this.clanList = new ListPanel(DialogManager.root, 150, texts3)).targetId = 10001;
                // Shows the page position as text, for example pageIndex 2 and pageCount 3 give
                // "2/3".
                this.pageLabel = new TextLabel(new StringBuffer().append(ClanManager.pageIndex).append("/").append(ClanManager.pageCount).toString());
                this.menuScreen.insertChild(0, this.pageLabel);
                this.optionMenu = new OptionList(GameData.memberOptions);
                // Disables member options by myRank before the list is attached to the clan list
                // as its scroll bar.
                this.addPermissionOptions();
                this.clanList.setScrollBar(this.optionMenu);
                this.menuScreen.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
                this.menuScreen.insertChild(0, this.clanList);
                break;
            }
            case 4: {
                this.menuScreen = new PagedMenu("\u5f85\u6279\u51c6\u6210\u5458\u5217\u8868", DialogManager.screenWidth, DialogManager.screenHeight);
                this.menuScreen.targetId = 10000;
                if (this.memberNames == null || this.memberNames.length == 0) {
                    this.menuScreen.setLabels(0, "", "\u8fd4\u56de");
                    break;
                }
                final String[] texts4 = new String[this.memberNames.length];
                for (int j = 0, length2 = texts4.length; j < length2; ++j) {
                    // Unlike state 3, the row shows the raw rank number, for example "name 3".
                    texts4[j] = new StringBuffer().append(this.memberNames[j]).append(" ").append(this.memberRanks[j]).toString();
                }
                (this.clanList = new ListPanel(DialogManager.root, 150, texts4)).targetId = 10001;
                this.pageLabel = new TextLabel(new StringBuffer().append(ClanManager.pageIndex).append("/").append(ClanManager.pageCount).toString());
                this.menuScreen.insertChild(0, this.pageLabel);
                this.optionMenu = new OptionList(GameData.pendingOptions);
                this.addPermissionOptions();
                this.clanList.setScrollBar(this.optionMenu);
                this.menuScreen.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
                this.menuScreen.insertChild(0, this.clanList);
                break;
            }
        }
    }
    
    /**
     * Applies only in state 3; the state 4 call does nothing. Rank 2 keeps item 0 and loses items
     * 1 to 3, while ranks above 2 lose items 0 to 3. Item 4 is never disabled here.
     */
    private void addPermissionOptions() {
        if (this.state == 3) {
            if (ClanManager.myRank == 2) {
                this.optionMenu.disableItem((byte)1);
                this.optionMenu.disableItem((byte)2);
                this.optionMenu.disableItem((byte)3);
            }
            if (ClanManager.myRank > 2) {
                this.optionMenu.disableItem((byte)0);
                this.optionMenu.disableItem((byte)1);
                this.optionMenu.disableItem((byte)2);
                this.optionMenu.disableItem((byte)3);
            }
        }
    }
    
    /**
     * Command types 4 and 2 are the MIDP OK and BACK types, both at priority 2. The commands are
     * created once and then reused until clearCreateForm nulls them.
     */
    private void showCreateForm() {
        if (this.sendCommand == null) {
            this.sendCommand = new Command("\u53d1\u9001\u7533\u8bf7", 4, 2);
            this.backCommand = new Command("\u8fd4\u56de", 2, 2);
        }
        // Name input is limited to 10 characters and description to 70, and constraint 0 is
        // TextField.ANY.
        this.nameField = new TextField("\u6c0f\u65cf\u540d\u79f0:", "", 10, 0);
        this.descField = new TextField("\u6c0f\u65cf\u4ecb\u7ecd:", "", 70, 0);
        if (this.createForm == null) {
            (this.createForm = new Form("\u521b\u5efa\u6c0f\u65cf")).append("\u4fdd\u8bc1\u91d1 50000");
            ((Displayable)this.createForm).addCommand(this.sendCommand);
            ((Displayable)this.createForm).addCommand(this.backCommand);
            this.createForm.append(this.nameField);
            this.createForm.append(this.descField);
            ((Displayable)this.createForm).setCommandListener((CommandListener)this);
        }
        // Switches the MIDlet display from the game canvas to the native form. commandAction
        // switches it back.
        GameScreen2.instance.midlet.display.setCurrent((Displayable)this.createForm);
    }
    
    /**
     * Before closing the alert, it sends the request that reloads the data for the current state.
     * State 1 has no case, so the alert just closes.
     */
    private void dismissMessage() {
        if (ClanManager.messageScreen == null) {
            return;
        }
        switch (this.state) {
            case 0: {
                GameScreen2.engine.send(251658496);
                break;
            }
            case 2: {
                GameScreen2.engine.send(251658496);
                break;
            }
            case 3: {
                GameScreen2.engine.send(251660288);
                break;
            }
            case 4: {
                GameScreen2.engine.send(251661056);
                break;
            }
        }
        ClanManager.messageScreen.destroy();
        ClanManager.messageScreen = null;
    }
    
    /**
     * An event for the open alert is always consumed first. Otherwise the event type is matched
     * within the current state, and types that no branch handles are ignored.
     */
    public final void handleEvent(final Event event) {
        if (ClanManager.messageScreen != null && event.id == ClanManager.messageScreen.targetId) {
            this.dismissMessage();
            return;
        }
        switch (this.state) {
            case 0: {
                // The selected item of the state 0 option list decides the action. Item 1 opens
                // the native form instead of sending a request.
                if (event.type == -1979841759) {
                    switch (this.optionMenu.selectedIndex) {
                        case 0: {
                            GameScreen2.engine.send(251658752);
                            break;
                        }
                        case 1: {
                            this.showCreateForm();
                            break;
                        }
                        case 2: {
                            GameScreen2.engine.send(251659520);
                            break;
                        }
                        case 3: {
                            // Opens a text dialog with id 10011. Its confirm and cancel events
                            // come back to this method as types 2 and 3 with that id.
                            LoginController.showMessageDialog("", "\u8bf7\u8f93\u5165del\u89e3\u6563\u6c0f\u65cf", 10011, (byte)0);
                            break;
                        }
                    }
                    return;
                }
                if (event.type == -1979841756) {
                    this.reset();
                    return;
                }
                if (event.type == 2) {
                    if (event.id == 10011) {
                        final TextInputField dialogInput = LoginController.dialogInput;
                        // Blank input does nothing and leaves the dialog open. Any other text
                        // except exactly "del" shows an alert and also leaves it open, so " del "
                        // fails the equality check. Only "del" closes the dialog and sends the
                        // request.
                        if (!dialogInput.text.trim().equals("")) {
                            if (!dialogInput.text.equals("del")) {
                                DialogManager.showAlert("\u5220\u9664\u7801\u9519\u8bef");
                                break;
                            }
                            LoginController.closeDialog();
                            GameScreen2.engine.send(251659776);
                        }
                        return;
                    }
                    break;
                }
                if (event.type == 3 && event.id == 10011) {
                    LoginController.closeDialog();
                    return;
                }
                break;
            }
            case 1: {
                if (event.type == -1979841759) {
                    switch (this.optionMenu.selectedIndex) {
                        case 0: {
                            // pageIndex is reset to 1 before sending, because buildPacket writes
                            // pageIndex for both list requests.
                            ClanManager.pageIndex = 1;
                            GameScreen2.engine.send(251660288);
                            break;
                        }
                        case 1: {
                            ClanManager.pageIndex = 1;
                            GameScreen2.engine.send(251661056);
                            break;
                        }
                    }
                    return;
                }
                // Type 3 and the other cancel type both tear the view down. Any other type is
                // ignored.
                if (event.type != 3 && event.type != -1979841756) {
                    break;
                }
                this.reset();
                return;
            }
            case 2: {
                if (event.type == 2) {
                    // A join needs clanList, because buildPacket reads its selected text. With an
                    // empty clan list no request is sent.
                    if (this.clanList != null) {
                        GameScreen2.engine.send(251659008);
                        return;
                    }
                    break;
                }
                else {
                    if (event.type == 3) {
                        this.reset();
                        return;
                    }
                    break;
                }
            }
            case 3: {
                if (event.type == -1979841759) {
                    final int selectedIndex = this.clanList.selectedIndex;
                    switch (this.optionMenu.selectedIndex) {
                        case 0: {
                            // Promotion lowers the rank number by one and must stay below the
                            // caller's rank. For example, myRank 1 and a member at 3 give target
                            // 2, while a member at 2 fails because 1 < 1 is false.
                            if (ClanManager.myRank < this.memberRanks[selectedIndex] - 1) {
                                // targetRank must be set before engine.send, because buildPacket
                                // reads it when writing the rank-change packet.
                                this.targetRank = (byte)(this.memberRanks[selectedIndex] - 1);
                                GameScreen2.engine.send(251660544);
                                break;
                            }
                            DialogManager.showAlert("\u65e0\u6cd5\u63d0\u5347\u6b64\u4eba!");
                            break;
                        }
                        case 1: {
                            // Demotion raises the rank number by one and caps it at 3. For
                            // example, myRank 1 and a member at 2 give target 3, while a member at
                            // 3 fails because 4 > 3.
                            if (ClanManager.myRank < this.memberRanks[selectedIndex] && this.memberRanks[selectedIndex] + 1 <= 3) {
                                this.targetRank = (byte)(this.memberRanks[selectedIndex] + 1);
                                GameScreen2.engine.send(251660544);
                                break;
                            }
                            DialogManager.showAlert("\u65e0\u6cd5\u964d\u4f4e\u6b64\u4eba!");
                            break;
                        }
                        case 2: {
                            // Removal is allowed only for members whose rank number is larger than
                            // the caller's.
                            if (ClanManager.myRank < this.memberRanks[selectedIndex]) {
                                GameScreen2.engine.send(251660544);
                                break;
                            }
                            DialogManager.showAlert("\u65e0\u6cd5\u5f00\u9664\u6b64\u4eba!");
                            break;
                        }
                        case 3: {
                            // The transfer option is sent only when the selected member's rank
                            // number is exactly 2; any other rank shows an alert.
                            final byte b = this.memberRanks[this.clanList.selectedIndex];
                            if (b == 2) {
                                GameScreen2.engine.send(251660544);
                                break;
                            }
                            DialogManager.showAlert("\u65e0\u6cd5\u4f20\u4f4d\u6b64\u4eba!");
                            break;
                        }
                        case 4: {
                            // Passes the selected member's name and a pending action code to
                            // FriendManager and then sends a request outside this class's ids.
                            FriendManager.inputText = this.memberNames[selectedIndex];
                            FriendManager.pendingAction = 4;
                            GameScreen2.engine.send(201326848);
                            break;
                        }
                    }
                    return;
                }
                // Going back resets, which drops the singleton, and then builds state 1 on a fresh
                // instance. That view uses only the static clanName and myRank.
                if (event.type == 3) {
                    this.reset();
                    getInstance().state = 1;
                    getInstance().buildScreen();
                    return;
                }
                // Types 30 and 31 page backward and forward within 1..pageCount. Each step reloads
                // the page through the same request that buildPacket fills with pageIndex.
                if (event.type == 30) {
                    if (ClanManager.pageIndex > 1) {
                        --ClanManager.pageIndex;
                        GameScreen2.engine.send(251660288);
                        return;
                    }
                    break;
                }
                else {
                    if (event.type == 31 && ClanManager.pageIndex < ClanManager.pageCount) {
                        ++ClanManager.pageIndex;
                        GameScreen2.engine.send(251660288);
                        return;
                    }
                    break;
                }
            }
            case 4: {
                if (event.type == -1979841759) {
                    // Any selection in the pending list sends a request. buildPacket takes the
                    // chosen member id and the option index from the current clanList and
                    // optionMenu.
                    GameScreen2.engine.send(251661312);
                    return;
                }
                if (event.type == 3) {
                    this.reset();
                    getInstance().state = 1;
                    getInstance().buildScreen();
                    return;
                }
                if (event.type == 30) {
                    if (ClanManager.pageIndex > 1) {
                        --ClanManager.pageIndex;
                        GameScreen2.engine.send(251661056);
                        return;
                    }
                    break;
                }
                else {
                    if (event.type == 31 && ClanManager.pageIndex < ClanManager.pageCount) {
                        ++ClanManager.pageIndex;
                        GameScreen2.engine.send(251661056);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Destroys the open views, nulls the view references and the form, and clears the singleton.
     * Callers that keep working must call getInstance again to get a fresh object.
     */
    public final void reset() {
        if (this.menuScreen != null) {
            this.menuScreen.destroy();
        }
        if (ClanManager.messageScreen != null) {
            ClanManager.messageScreen.destroy();
        }
        ClanManager.messageScreen = null;
        this.menuScreen = null;
        this.optionMenu = null;
        this.clanList = null;
        this.clearCreateForm();
        ClanManager.instance = null;
        this.pageLabel = null;
    }
    
    /**
     * Drops the singleton without destroying its screens.
     */
    public static void releaseInstance() {
        ClanManager.instance = null;
    }
    
    /**
     * Only drops references; the form is not removed from the display here, so callers switch the
     * display first.
     */
    private void clearCreateForm() {
        this.createForm = null;
        this.nameField = null;
        this.descField = null;
        this.sendCommand = null;
        this.backCommand = null;
    }
    
    /**
     * Nothing happens when no form exists. The form title decides which of two flows handles the
     * command.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (this.createForm == null) {
            return;
        }
        if (((Screen)this.createForm).getTitle().equals("\u521b\u5efa\u6c0f\u65cf")) {
            if (command == this.sendCommand) {
                this.inputName = this.nameField.getString();
                // Every '$' in the description is replaced by the full-width dollar sign U+FF04
                // before it is stored for the packet.
                this.inputDesc = this.descField.getString().replace('$', '\uff04');
                String s = null;
                // Checks run in order and the first failure sets the message: empty name, then a
                // name rejected by ResourceLoader.validateName, then an empty description.
                if (this.inputName == null || this.inputName.trim().equals("")) {
                    s = "\u8bf7\u586b\u5199\u6c0f\u65cf\u540d\u79f0!";
                }
                else if (!ResourceLoader.validateName(this.inputName, (byte)6, null)) {
                    s = "\u6c0f\u65cf\u540d\u79f0\u4e2d\u6709\u975e\u6cd5\u5b57\u7b26!";
                }
                else if (this.inputDesc == null || this.inputDesc.trim().equals("")) {
                    s = "\u8bf7\u586b\u5199\u6c0f\u65cf\u4ecb\u7ecd!";
                }
                // Fields are read before engine.send because buildPacket writes inputName and
                // inputDesc. The form is cleared only after the display has switched back to the
                // game canvas.
                if (s == null) {
                    GameScreen2.engine.send(251659264);
                    GameScreen2.instance.midlet.display.setCurrent((Displayable)GameScreen2.instance);
                    getInstance().clearCreateForm();
                    return;
                }
                // Index 3 holds the previous error text. It is deleted before the new one is
                // appended, so at most one message is shown under the two fields.
                if (this.createForm.size() > 3) {
                    this.createForm.delete(3);
                }
                this.createForm.append(s);
                return;
            }
            else {
                if (command == this.backCommand) {
                    GameScreen2.instance.midlet.display.setCurrent((Displayable)GameScreen2.instance);
                    getInstance().clearCreateForm();
                    return;
                }
                return;
            }
        }
        else {
            // A form with the other title only needs a name. A blank name is ignored silently, and
            // any other name is sent and the form closed.
            if (((Screen)this.createForm).getTitle().equals("\u6c0f\u65cf\u9080\u8bf7")) {
                if (command == this.sendCommand) {
                    this.inputName = this.nameField.getString();
                    if (this.inputName == null || this.inputName.trim().equals("")) {
                        return;
                    }
                    GameScreen2.engine.send(251660800);
                    GameScreen2.instance.midlet.display.setCurrent((Displayable)GameScreen2.instance);
                    getInstance().clearCreateForm();
                    return;
                }
                else if (command == this.backCommand) {
                    GameScreen2.instance.midlet.display.setCurrent((Displayable)GameScreen2.instance);
                    getInstance().clearCreateForm();
                    return;
                }
                return;
            }
            return;
        }
    }
    
    /**
     * Each case reads the payload fields in a fixed order that must match the reply layout.
     * Replies that open views reset first and then rebuild, while result replies only open an
     * alert.
     */
    public static void handleServerData(final int n, final byte[] array) {
        final PacketBuffer packetBuffer = new PacketBuffer(array);
        switch (n) {
            case 251658624: {
                // Closes the game menu and resets, then reads four flag bytes, one int that is
                // discarded, and clanName before building state 0.
                GameMenuController.getInstance().closeMenu();
                getInstance().reset();
                getInstance().permissionZero = packetBuffer.readByte();
                getInstance().permissionOne = packetBuffer.readByte();
                getInstance().applyStatus = packetBuffer.readByte();
                getInstance().permissionThree = packetBuffer.readByte();
                getInstance();
                packetBuffer.readInt();
                getInstance();
                ClanManager.clanName = packetBuffer.readUTF2();
                getInstance().state = 0;
                getInstance().buildScreen();
                return;
            }
            case 251658880: {
                getInstance().reset();
                final short n2;
                // A short count is followed by that many strings. The array is sized to the count,
                // so a count of 0 gives the empty view in buildScreen.
                getInstance().clanNames = new String[n2 = packetBuffer.readShort()];
                for (int i = 0; i < n2; ++i) {
                    getInstance().clanNames[i] = packetBuffer.readUTF2();
                }
                getInstance().state = 2;
                getInstance().buildScreen();
                return;
            }
            case 251659392: {
                String s = null;
                switch (packetBuffer.readByte()) {
                    case 1: {
                        s = "\u7533\u8bf7\u521b\u5efa\u6210\u529f!";
                        break;
                    }
                    case 2: {
                        s = "\u8be5\u6c0f\u65cf\u540d\u5df2\u7ecf\u5b58\u5728!";
                        break;
                    }
                    case 3: {
                        s = "\u6c0f\u65cf\u4fdd\u8bc1\u91d1\u4e0d\u8db3!";
                        break;
                    }
                    case 4: {
                        s = "\u4f60\u5df2\u6709\u6c0f\u65cf!";
                        break;
                    }
                    default: {
                        s = "\u672a\u77e5\u9519\u8bef!";
                        break;
                    }
                }
                // Every result alert gets targetId 10999, so the next event with that id is routed
                // to dismissMessage, which can reload the list for the current state.
                ClanManager.messageScreen = DialogManager.showAlert(s);
                ClanManager.messageScreen.targetId = 10999;
                return;
            }
            case 251659136: {
                getInstance().joinResult = packetBuffer.readByte();
                String s2;
                if (getInstance().joinResult == 1) {
                    // Builds the message from the clan list's current selection, so it needs the
                    // clanList of the state 2 view that sent the join request.
                    s2 = new StringBuffer().append("\u7533\u8bf7\u52a0\u5165").append(getInstance().clanList.getSelectedText()).append("\u6c0f\u65cf\u6210\u529f\uff01").toString();
                }
                else {
                    s2 = new StringBuffer().append(getInstance().clanList.getSelectedText()).append("\u6c0f\u65cf\u4eba\u6570\u5df2\u6ee1\uff01").toString();
                }
                ClanManager.messageScreen = DialogManager.showAlert(s2);
                ClanManager.messageScreen.targetId = 10999;
                return;
            }
            case 251659648: {
                final byte b = packetBuffer.readByte();
                String s3;
                // applyStatus picks between the two message prefixes, and the result byte 0 picks
                // the failure suffix while any other value picks success.
                if (getInstance().applyStatus == 1) {
                    final StringBuffer sb = new StringBuffer().append("\u9000\u51fa");
                    getInstance();
                    s3 = sb.append(ClanManager.clanName).append("\u6c0f\u65cf").toString();
                }
                else {
                    final StringBuffer sb2 = new StringBuffer().append("\u53d6\u6d88\u7533\u8bf7\u52a0\u5165");
                    getInstance();
                    s3 = sb2.append(ClanManager.clanName).append("\u6c0f\u65cf").toString();
                }
                String s4;
                if (b == 0) {
                    s4 = new StringBuffer().append(s3).append("\u5931\u8d25\uff01").toString();
                }
                else {
                    s4 = new StringBuffer().append(s3).append("\u6210\u529f\uff01").toString();
                }
                ClanManager.messageScreen = DialogManager.showAlert(s4);
                ClanManager.messageScreen.targetId = 10999;
                return;
            }
            case 251659904: {
                String s5;
                if (packetBuffer.readByte() == 1) {
                    s5 = "\u89e3\u6563\u6c0f\u65cf\u6210\u529f\uff01";
                }
                else {
                    s5 = "\u89e3\u6563\u6c0f\u65cf\u5931\u8d25\uff01";
                }
                ClanManager.messageScreen = DialogManager.showAlert(s5);
                ClanManager.messageScreen.targetId = 10999;
                return;
            }
            case 251660160: {
                getInstance();
                // Updates only the static clanName and myRank and then builds for whatever state
                // the instance holds. buildScreen does nothing if a view already exists.
                ClanManager.clanName = packetBuffer.readUTF2();
                getInstance();
                ClanManager.myRank = packetBuffer.readByte();
                getInstance().buildScreen();
                return;
            }
            case 251660416: {
                getInstance().reset();
                getInstance();
                // Layout: rank byte, member total as int, page as short, entry count as byte, then
                // per entry an int id, a string name and a rank byte.
                ClanManager.myRank = packetBuffer.readByte();
                ClanManager.memberCount = packetBuffer.readInt();
                ClanManager.pageIndex = packetBuffer.readShort();
                final byte n3 = packetBuffer.readByte();
                // seven members per page
                ClanManager.pageCount = ClanManager.memberCount / 7;
                // Rounds up. For example, 15 members give 15/7 = 2 plus 1 for the remainder, so 3
                // pages; 14 give exactly 2, and 0 give 0.
                if (ClanManager.memberCount % 7 != 0) {
                    ++ClanManager.pageCount;
                }
                getInstance().memberNames = new String[n3];
                getInstance().memberIds = new int[n3];
                getInstance().memberRanks = new byte[n3];
                for (int j = 0; j < n3; ++j) {
                    getInstance().memberIds[j] = packetBuffer.readInt();
                    getInstance().memberNames[j] = packetBuffer.readUTF2();
                    // Each parsed name is also printed to standard output.
                    System.out.println(getInstance().memberNames[j]);
                    getInstance().memberRanks[j] = packetBuffer.readByte();
                }
                getInstance().state = 3;
                getInstance().buildScreen();
                return;
            }
            case 251661184: {
                getInstance().reset();
                // Same layout as the member list, except there is no leading rank byte, so myRank
                // is left unchanged.
                ClanManager.memberCount = packetBuffer.readInt();
                ClanManager.pageIndex = packetBuffer.readShort();
                final byte n5 = packetBuffer.readByte();
                ClanManager.pageCount = ClanManager.memberCount / 7;
                if (ClanManager.memberCount % 7 != 0) {
                    ++ClanManager.pageCount;
                }
                getInstance().memberNames = null;
                getInstance().memberIds = null;
                getInstance().memberRanks = null;
                getInstance().memberNames = new String[n5];
                getInstance().memberIds = new int[n5];
                getInstance().memberRanks = new byte[n5];
                for (int k = 0; k < n5; ++k) {
                    getInstance().memberIds[k] = packetBuffer.readInt();
                    getInstance().memberNames[k] = packetBuffer.readUTF2();
                    getInstance().memberRanks[k] = packetBuffer.readByte();
                }
                getInstance().state = 4;
                getInstance().buildScreen();
                return;
            }
            case 251661440: {
                // The result byte replaces applyStatus, which also changes how the state 0 menu
                // treats item 2 the next time it is built.
                getInstance().applyStatus = packetBuffer.readByte();
                String s7;
                if (getInstance().applyStatus == 1) {
                    s7 = "\u64cd\u4f5c\u6210\u529f\uff01";
                }
                else {
                    s7 = "\u64cd\u4f5c\u5931\u8d25\uff01";
                }
                ClanManager.messageScreen = DialogManager.showAlert(s7);
                ClanManager.messageScreen.targetId = 10999;
                return;
            }
            case 251661696: {
                // This reply is accepted and ignored without reading its payload.
                return;
            }
            case 251660672: {
                // Known result codes pick specific texts, and any other code falls to the generic
                // failure text.
                final byte b2 = packetBuffer.readByte();
                String s8 = null;
                switch (b2) {
                    case 1: {
                        s8 = "\u64cd\u4f5c\u6210\u529f\uff01";
                        break;
                    }
                    case 8: {
                        s8 = "\u4f60\u4e0d\u662f\u65cf\u957f\u4e0d\u80fd\u4f20\u4f4d!";
                        break;
                    }
                    case 9: {
                        s8 = "\u4f20\u4f4d\u5931\u8d25!";
                        break;
                    }
                    case 10: {
                        s8 = "\u4f20\u4f4d\u6210\u529f!";
                        break;
                    }
                    case 11: {
                        s8 = "\u53ea\u80fd\u4f20\u4f4d\u7ed9\u957f\u8001!";
                        break;
                    }
                    case 5: {
                        s8 = "\u804c\u4f4d\u4eba\u6570\u5df2\u6ee1\uff01";
                        break;
                    }
                    default: {
                        s8 = "\u64cd\u4f5c\u5931\u8d25\uff01";
                        break;
                    }
                }
                ClanManager.messageScreen = DialogManager.showAlert(s8);
                ClanManager.messageScreen.targetId = 10999;
                return;
            }
            case 251660928: {
                final byte b3 = packetBuffer.readByte();
                String s9 = "";
                // Codes 0 to 6 each have a text, and other codes keep the initial value of s9.
                switch (b3) {
                    case 0: {
                        s9 = "\u5931\u8d25!";
                        break;
                    }
                    case 1: {
                        s9 = "\u9080\u8bf7\u5df2\u53d1\u9001!";
                        break;
                    }
                    case 2: {
                        s9 = "\u73a9\u5bb6\u5df2\u52a0\u5165\u6c0f\u65cf!";
                        break;
                    }
                    case 3: {
                        s9 = "\u73a9\u5bb6\u4e0d\u5728\u7ebf!";
                        break;
                    }
                    case 4: {
                        s9 = "\u6c0f\u65cf\u4eba\u6570\u5df2\u6ee1!";
                        break;
                    }
                    case 5: {
                        s9 = "\u73a9\u5bb6\u4e0d\u7b26\u5408\u6761\u4ef6!";
                        break;
                    }
                    case 6: {
                        s9 = "\u73a9\u5bb6\u5df2\u7533\u8bf7\u52a0\u5165\u6c0f\u65cf!";
                        break;
                    }
                }
                ClanManager.messageScreen = DialogManager.showAlert(s9);
                ClanManager.messageScreen.targetId = 10999;
                break;
            }
        }
    }
    
    /**
     * Serializes the request body for the given id from the singleton's current fields, so they
     * must be set before the id is sent. Ids without a case produce an empty body.
     */
    public static byte[] buildPacket(final int n) {
        final PacketBuffer packetBuffer = new PacketBuffer();
        switch (n) {
            case 251659264: {
                packetBuffer.writeUTF(getInstance().inputName);
                packetBuffer.writeUTF(getInstance().inputDesc);
                break;
            }
            case 251659008: {
                // Sends the selected clan's display text from the list.
                packetBuffer.writeUTF(getInstance().clanList.getSelectedText());
                break;
            }
            case 251660288: {
                packetBuffer.writeShort(ClanManager.pageIndex);
                break;
            }
            case 251661056: {
                packetBuffer.writeShort(ClanManager.pageIndex);
                break;
            }
            case 251661312: {
                final int selectedIndex = getInstance().clanList.selectedIndex;
                final int selectedIndex2 = getInstance().optionMenu.selectedIndex;
                // The member id comes from the list selection and the option index is sent
                // one-based, so option 0 becomes byte 1.
                packetBuffer.writeInt(getInstance().memberIds[selectedIndex]);
                packetBuffer.writeByte((byte)(selectedIndex2 + 1));
                break;
            }
            case 251660544: {
                final int selectedIndex3 = getInstance().optionMenu.selectedIndex;
                final int selectedIndex4 = getInstance().clanList.selectedIndex;
                // Field order is the one-based option index, the member id, then targetRank.
                packetBuffer.writeByte(selectedIndex3 + 1);
                packetBuffer.writeInt(getInstance().memberIds[selectedIndex4]);
                packetBuffer.writeByte(getInstance().targetRank);
                break;
            }
            case 251660800: {
                packetBuffer.writeUTF(getInstance().inputName);
                break;
            }
        }
        return packetBuffer.toByteArray();
    }
    
    static {
        // These statics outlive every reset, so rank and paging state persist across singleton
        // instances.
        ClanManager.myRank = 0;
        ClanManager.pageIndex = 1;
        ClanManager.memberCount = 0;
        ClanManager.pageCount = 0;
        ClanManager.messageScreen = null;
    }
}
