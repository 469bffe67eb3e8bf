/*
 * Runs the pre-game account and character steps as one controller with six numbered sub-states.
 * setState destroys the current widgets and builds the screen for the new state, and handleEvent
 * sends each UI event, by target id and type, to the handler for that state. Account actions build
 * a query URL with percent-encoded credentials and start a NetworkRequest, and onAuthResult and
 * onHttpResult react to its result code. Game-server traffic goes out through buildPacket, and
 * replies come in through handleServerPacket, which fills the character slots and moves the state
 * machine. Many fields are static, so credentials, the session hash, the server list and the
 * dialog outlive resetInstance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Manages the login flow: account entry, registration, server selection, and
 * character creation.
 */
public final class LoginController implements CommandListener {
    /**
     * Created lazily by getInstance and dropped by resetInstance; the static packet methods reach
     * the controller's instance fields only through it.
     */
    private static LoginController instance;

    /** Current login sub-state. */
    private byte state;

    // --- Screen widgets (replaced each state transition) ---
    private PagedMenu screen;
    /**
     * Holds the one modal dialog whose events come back through its targetId (1500, 1600, 1700,
     * 1900, 1990, 1999). It is static so that showMessageDialog, closeDialog and
     * handleServerPacket can open or close it; releaseScreens also destroys it.
     */
    public static PagedMenu dialog;
    /**
     * Text field inside the dialog built by showMessageDialog; the delete confirmation in
     * handleRoleSelect reads it, and it is nulled together with dialog.
     */
    public static TextInputField dialogInput;
    /**
     * Slots shared by every screen: login fills 0 and 1, and register and change-password fill 0
     * to 2. They are only meaningful for the screen built by the current state.
     */
    private TextInputField[] inputFields = new TextInputField[3];
    /**
     * Index 0 is the main list (servers, character slots or race/class choices); index 1 is the
     * character detail list on the role screen.
     */
    private ListPanel[] choiceLists = new ListPanel[2];
    /**
     * The builders fill only slots 0 and 1. On the create-role screen, item 1 is the nickname
     * label, whose text is a three-character prefix followed by the nickname.
     */
    private TextLabel[] items = new TextLabel[5];

    // --- HTTP requests ---
    private NetworkRequest httpRequest;
    /**
     * Request started by startAuth in local mode; onAuthResult switches on its resultCode.
     */
    private NetworkRequest authRequest;

    /**
     * Last account-server query built by a handler, kept so that onAuthResult and startAuth can
     * send the same query again as a different request type.
     */
    public static String requestUrl = "";
    /**
     * Set from the login or register field and later written into the login packet.
     * Change-password reuses it as the account name, so a login must have set it first.
     */
    public static String userName;
    /**
     * Holds the current password. Change-password overwrites it with the old password, and a
     * resultCode 2 reply in onHttpResult replaces it with inputFields[1], which on that screen is
     * the new password.
     */
    public static String password;

    /** MD5 session hash returned by the login server. */
    public static String sessionMd5 = "";

    /** Pending login action: 0=register, 1=login, 2=changepwd. */
    public int pendingAction = 0;

    public String serverAddress = "";
    /**
     * Character slot from 0 to 2. buildPacket sends it for enter-game and delete, and the delete
     * result uses it to clear that slot.
     */
    public byte selectedRole = 0;
    /**
     * Create-role payload, written in order by buildPacket: [0] is the slot, and [1] to [3] come
     * from the chosen GameData.gemCombineRecipes row. [2] and [3] are also used on success as
     * 1-based indexes into realmNames and classNames.
     */
    public byte[] selectionData = new byte[4];
    /**
     * Nickname without its label prefix; it is sent with the create-role packet and copied into
     * roleInfo when creation succeeds.
     */
    public String roleName;

    /**
     * Makes startAuth choose a type-2 request in authRequest when true and a type-3 request in
     * httpRequest when false. onAuthResult clears it on code 1, so every later attempt in the run
     * goes straight to type 3.
     */
    public static boolean useLocalServer = true;

    /** Server list entries: {name, host, port, id}. */
    public static String[][] serverList;
    /**
     * Row index into serverList. buildPacket reads column 3 of this row as the server id byte, so
     * it must point at a loaded row before the login packet is built.
     */
    public static byte selectedServer = 0;

    // --- Nickname form (createrole) ---
    public Form nickForm;
    /**
     * Native LCDUI text field, at most six characters, present only while the nickname form is
     * shown.
     */
    public TextField nickField;
    /**
     * Compared by identity in commandAction. These form fields are non-null only while the form is
     * open, and showNickForm uses nickForm == null to avoid opening it twice.
     */
    public Command okCommand;
    public Command backCommand;

    /** Character info per slot: {name, level, race, class, location}. */
    public String[][] roleInfo;
    /**
     * Marks which of the three slots hold a character. It is filled by the login result and
     * updated by the create and delete results. It decides the left soft-key label and whether
     * confirm enters the game or opens character creation.
     */
    public boolean[] roleExists = new boolean[3];

    /** Raw comma-separated server list entries. */
    public static String[] serverListRaw;
    /**
     * Number of complete four-field entries in serverListRaw. Leftover fields beyond a multiple of
     * four are dropped, and because the count is stored as a byte, values above 127 wrap to
     * negative.
     */
    public static byte serverCount = 0;
    /** Update JAR URL for "must update version". */
    public static String updateJar = "";

    /** Registration flag: 1 when the register screen was opened from the login screen. */
    public static byte registerFlag;

    /**
     * Private, so the only instance is the one getInstance hands out.
     */
    private LoginController() {
    }

    /**
     * Returns the current controller, or a new one with default instance fields after
     * resetInstance.
     */
    public static LoginController getInstance() {
        if (instance == null)
            instance = new LoginController();
        return instance;
    }

    // ========================================================
    //  State machine
    // ========================================================

    /** Transitions to a new login sub-state. */
    public final void setState(byte newState) {
        // The order matters. The state is set first so that showState builds the right screen, and
        // releaseScreens runs in between so the old screen and any dialog are destroyed rather
        // than just overwritten.
        state = newState;
        releaseScreens();
        showState();
    }

    private void showState() {
        System.out.println("init");
        // A state outside 0 to 5 builds nothing and leaves screen null.
        switch (state) {
            case 0: buildLoginScreen(); break;
            case 1: buildRegisterScreen(); break;
            case 2: buildChangePwdScreen(); break;
            case 3: buildServerSelectScreen(); break;
            case 4: buildRoleSelectScreen(); break;
            case 5: buildCreateRoleScreen(); break;
        }
    }

    /** Dispatches input events to the current state handler. */
    public final void handleEvent(Event event) {
        // Events that arrive while the state has no case are dropped.
        switch (state) {
            case 0: handleLogin(event); break;
            case 1: handleRegister(event); break;
            case 2: handleChangePwd(event); break;
            case 3: handleServerSelect(event); break;
            case 4: handleRoleSelect(event); break;
            case 5: handleCreateRole(event); break;
        }
    }

    // ========================================================
    //  Screen management
    // ========================================================

    /** Releases current screen and all its widget references (nulls). */
    public final void releaseScreens() {
        // The widget slots are cleared only when a screen existed, because every builder fills
        // them as children of that screen.
        if (screen != null) {
            screen.destroy();
            screen = null;
            // null out references so GC can reclaim
            int i = inputFields.length - 1;
            int j = items.length - 1;
            int k = choiceLists.length - 1;
            while (i >= 0) { inputFields[i] = null; i--; }
            while (j >= 0) { items[j] = null; j--; }
            while (k >= 0) { choiceLists[k] = null; k--; }
        }

        // The dialog is torn down separately, since it can exist with or without a screen.
        if (dialog != null) {
            dialog.destroy();
            dialog = null;
            dialogInput = null;
        }
    }

    /** Resets the singleton (clears all state). */
    public static void resetInstance() {
        // Only the singleton reference is dropped. Statics such as userName, sessionMd5,
        // serverList and dialog keep their values, and the next getInstance starts with fresh
        // instance fields.
        instance = null;
    }

    // ========================================================
    //  Login screen
    // ========================================================

    /*
     * Builds the login screen: username field + password field + "Register"
     * item. The username/password are loaded from persistent storage.
     */
    private void buildLoginScreen() {
        // The screen's targetId 1000 is the id handleLogin switches on for the soft keys.
        // Throughout this class, handlers treat event type 2 as confirm and type 3 as back.
        screen = new PagedMenu("\u793a\u4f8b\u7f51\u6e38\u767b\u5f55", DialogManager.screenWidth, DialogManager.screenHeight);
        screen.targetId = 1000;
        screen.setLabels(0, "\u786e\u5b9a", "\u8fd4\u56de"); // "OK", "Back"
        screen.insertChild(0, new TextLabel(screen, 0, "\u8bf7\u8f93\u5165\u5e10\u53f7\u548c\u5bc6\u7801")); // "Enter account and password"

        // 65280 is 0x00FF00, pure green in RGB.
        TextLabel hint = new TextLabel(screen, 0xa0, "\u6309*\u952e\u6d88\u53bb\u5b57\u7b26"); // "Press * to clear"
        hint.color = 65280;
        screen.insertChild(0, hint);

        screen.insertChild(0, new TextLabel(screen, 0, "\u5e10\u53f7\uff1a")); // "Account:"
        // Width 100 with input type 0 for the account field; the password fields use type 1.
        inputFields[0] = new TextInputField(screen, 100, (byte) 0);
        inputFields[0].setMaxLength(16);
        screen.insertChild(0, inputFields[0]);

        screen.insertChild(0, new TextLabel(screen, 0, "\u5bc6\u7801\uff1a")); // "Password:"
        inputFields[1] = new TextInputField(screen, 100, (byte) 1); // password input
        inputFields[1].setMaxLength(16);

        // Restore cached account if available
        String[] saved = ResourceLoader.loadRecord("USR_PWD", 2);
        if (saved != null) {
            inputFields[0].setText(saved[0]);
            inputFields[1].setText(saved[1]);
        }

        screen.insertChild(0, inputFields[1]);

        // Selectable label: enabled plus targetId 1001 makes it deliver type-150 events to case
        // 1001 below.
        items[0] = new TextLabel(screen, 0, "\u7528\u6237\u6ce8\u518c"); // "User register"
        items[0].targetId = 1001;
        ((Widget) items[0]).enabled = true;
        screen.insertChild(0, items[0]);
    }

    private void handleLogin(Event event) {
        if (event == null) return;
        System.out.println(event.id);

        switch (event.id) {
            case 1000: // OK pressed
                // Confirm does not send anything yet. It opens a notice popup with targetId 1700,
                // and the login itself runs in case 1700 when that popup is confirmed.
                if (event.type == 2) {
                    // Network usage notice
                    dialog = DialogManager.showPopup("\u5b98\u65b9\u63d0\u793a",
                            "\u70b9\u51fb\u7ee7\u7eed\u4f1a\u63d0\u793a\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u5230\u8bbe\u7f6e\u4e2d\u9009\u62e9\u8fde\u63a5\u65b9\u5f0f\uff0c\u914d\u7f6e\u65b9\u6cd5\u8be6\u89c1\u5b98\u65b9\u7f51\u7ad9\uff0c\u624b\u673a\u767b\u9646game.vendor.example\u3002",
                            "\u7ee7\u7eed", "\u8fd4\u56de");
                    dialog.targetId = 1700;
                    break;
                }
                // Back -> main menu
                if (event.type == 3) {
                    System.out.println("\u8fd4\u56de\u4e3b\u83dc\u5355"); // "Return to main menu"
                    // Back releases the widgets and hands control to GameScreen2 state 2; the
                    // controller instance itself is not reset.
                    releaseScreens();
                    GameScreen2.instance.setState((byte) 2);
                }
                break;

            case 1001: // Register item
                if (event.type == 150) {
                    System.out.println("\u7528\u6237\u6ce8\u518c"); // "User register"
                    // setState builds the register screen first. The flag set right after is read
                    // when that screen gets a back event, so back returns here instead of leaving
                    // the controller.
                    setState((byte) 1);
                    registerFlag = 1;
                    return;
                }
                break;

            case 1002: // "Guest login" item
                if (event.type == 150) {
                    System.out.println("\u6e38\u5ba2\u767b\u9646"); // "Guest login"
                }
                break;

            case 1700: // network notice confirmed
                if (event.type == 2) {
                    // The popup closes before validation, so an empty field leaves only the alert,
                    // and the user must confirm again to retry.
                    dialog.destroy();
                    dialog = null;
                    pendingAction = 1;
                    System.out.println("\u7528\u6237\u767b\u9646"); // "User login"
                    // The trimmed values become the static credentials that the login packet later
                    // carries.
                    userName = inputFields[0].text.trim();
                    password = inputFields[1].text.trim();
                    if (userName.equals("")) {
                        DialogManager.showAlert("\u7528\u6237\u540d\u4e0d\u80fd\u4e3a\u7a7a!"); // "Username required!"
                        return;
                    }
                    if (password.equals("")) {
                        DialogManager.showAlert("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a!"); // "Password required!"
                        return;
                    }
                    DialogManager.showNotice("\u7cfb\u7edf\u63d0\u793a", "\u7b49\u5f85\u670d\u52a1\u5668\u9a8c\u8bc1..."); // "Verifying"
                    String[] parts = new String[2];
                    parts[0] = userName;
                    parts[1] = password;
                    // Credentials are saved locally as soon as both are non-empty, before the
                    // server has answered.
                    ResourceLoader.saveRecord(parts, "USR_PWD");

                    // When allowFriendRequests is false, the query goes out directly as a type-0
                    // request in httpRequest. Otherwise the other URL form is built and startAuth
                    // picks the request type. Login ends the query with cmd=l; register uses
                    // cmd=r, and change-password uses cmd=c plus topd for the new password.
                    if (!GameData.allowFriendRequests) {
                        // encode keeps reserved characters from splitting the query. For example,
                        // the name "a&b" goes out as usr=a%26b rather than starting a new
                        // parameter.
                        requestUrl = new StringBuffer()
                                .append("http://203.0.113.10/info/gkjava.jsp?url=203.0.113.20/judgeserver/judge?usr=")
                                .append(encode(userName)).append("&pwd=").append(encode(password)).append("&cmd=l").toString();
                        httpRequest = null;
                        httpRequest = new NetworkRequest(requestUrl, (byte) 0);
                        httpRequest.start();
                    } else {
                        requestUrl = new StringBuffer()
                                .append("http://10.0.0.172/info/gkjava.jsp?url=203.0.113.20/judgeserver/judge?usr=")
                                .append(encode(userName)).append("&pwd=").append(encode(password)).append("&cmd=l").toString();
                        startAuth(useLocalServer);
                    }
                    // The handler returns right after starting the request; its result is handled
                    // later by onHttpResult or onAuthResult.
                    return;
                }
                if (event.type == 3) {
                    dialog.destroy();
                    dialog = null;
                }
                break;
        }
    }

    // ========================================================
    //  Register screen
    // ========================================================

    /** Builds register screen: account + password + confirm password fields. */
    private void buildRegisterScreen() {
        screen = new PagedMenu("\u793a\u4f8b\u7f51\u6e38\u6ce8\u518c", DialogManager.screenWidth, DialogManager.screenHeight); // "Register"
        screen.targetId = 1000;
        screen.setLabels(0, "\u6ce8\u518c", "\u8fd4\u56de"); // "Register", "Back"
        screen.insertChild(0, new TextLabel(screen, 0xa0, "\u8bf7\u8f93\u5165\u4f60\u6240\u5e0c\u671b\u7684\u5e10\u53f7\u548c\u5bc6\u7801")); // "Enter desired account/password"

        TextLabel hint = new TextLabel(screen, 0xa0, "\u6309*\u952e\u6d88\u53bb\u5b57\u7b26");
        hint.color = 65280;
        screen.insertChild(0, hint);

        screen.insertChild(0, new TextLabel(screen, 0, "\u5e10\u53f7\uff1a")); // "Account:"
        inputFields[0] = new TextInputField(screen, 100, (byte) 0);
        inputFields[0].setMaxLength(16);
        screen.insertChild(0, inputFields[0]);

        screen.insertChild(0, new TextLabel(screen, 0, "\u5bc6\u7801\uff1a")); // "Password:"
        inputFields[1] = new TextInputField(screen, 100, (byte) 1);
        inputFields[1].setMaxLength(16);
        screen.insertChild(0, inputFields[1]);

        screen.insertChild(0, new TextLabel(screen, 0, "\u5bc6\u7801\u786e\u8ba4\uff1a")); // "Confirm:"
        inputFields[2] = new TextInputField(screen, 100, (byte) 1);
        inputFields[2].setMaxLength(16);
        screen.insertChild(0, inputFields[2]);
    }

    private void handleRegister(Event event) {
        if (event == null) return;
        System.out.println(event.id);
        switch (event.id) {
            case 1000:
                if (event.type == 2) {
                    // Checks that all three trimmed fields are non-empty, then compares password
                    // and confirmation after trimming, so "abc " and "abc" count as equal.
                    if (inputFields[0].text.trim().equals("") || inputFields[1].text.trim().equals("") ||
                            inputFields[2].text.trim().equals("")) {
                        DialogManager.showAlert("\u8bf7\u8f93\u5165\u5b8c\u6574\u4fe1\u606f"); // "Input full info"
                        return;
                    }
                    if (!inputFields[1].text.trim().equals(inputFields[2].text.trim())) {
                        DialogManager.showAlert("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4"); // "Passwords differ"
                        return;
                    }
                    DialogManager.showNotice("\u7cfb\u7edf\u63d0\u793a", "\u7b49\u5f85\u670d\u52a1\u5668\u9a8c\u8bc1\u2026"); // "Verifying..."
                    pendingAction = 0;
                    System.out.println("\u53d1\u9001\u6ce8\u518c\u6d88\u606f"); // "Send register message"
                    // Unlike login, nothing is saved to the "USR_PWD" record here.
                    userName = inputFields[0].text.trim();
                    password = inputFields[1].text.trim();

                    if (!GameData.allowFriendRequests) {
                        requestUrl = new StringBuffer()
                                .append("http://203.0.113.10/info/gkjava.jsp?url=203.0.113.20/judgeserver/judge?usr=")
                                .append(encode(userName)).append("&pwd=").append(encode(password)).append("&cmd=r").toString();
                        httpRequest = null;
                        httpRequest = new NetworkRequest(requestUrl, (byte) 0);
                        httpRequest.start();
                    } else {
                        requestUrl = new StringBuffer()
                                .append("http://10.0.0.172/info/gkjava.jsp?url=203.0.113.20/judgeserver/judge?usr=")
                                .append(encode(userName)).append("&pwd=").append(encode(password)).append("&cmd=r").toString();
                        startAuth(useLocalServer);
                    }
                }
                else if (event.type == 3) {
                    // When registerFlag is 1 (register was opened from the login screen), back
                    // returns to login state 0. Any other value leaves the controller entirely: it
                    // resets the singleton and switches GameScreen2 to state 2.
                    if (registerFlag == 1) {
                        setState((byte) 0);
                    } else {
                        releaseScreens();
                        resetInstance();
                        GameScreen2.instance.setState((byte) 2);
                    }
                }
                break;
        }
    }

    // ========================================================
    //  Change password screen
    // ========================================================

    /** Builds change password screen: old pwd + new pwd + confirm pwd. */
    private void buildChangePwdScreen() {
        screen = new PagedMenu("\u4fee\u6539\u5bc6\u7801", DialogManager.screenWidth, DialogManager.screenHeight); // "Change password"
        screen.targetId = 1000;
        screen.setLabels(0, "\u786e\u5b9a", "\u8fd4\u56de"); // "OK", "Back"
        screen.insertChild(0, new TextLabel(screen, 0, "\u8bf7\u8f93\u5165\u60a8\u7684\u5bc6\u7801")); // "Enter your password"

        screen.insertChild(0, new TextLabel(screen, 0, "\u65e7\u5bc6\u7801\uff1a")); // "Old password:"
        // These fields are sized to the screen width minus 76 rather than a fixed 100, and all
        // three use password input type 1.
        inputFields[0] = new TextInputField(screen, DialogManager.screenWidth - 76, (byte) 1);
        inputFields[0].setMaxLength(16);
        screen.insertChild(0, inputFields[0]);

        screen.insertChild(0, new TextLabel(screen, 0, "\u65b0\u5bc6\u7801\uff1a")); // "New password:"
        inputFields[1] = new TextInputField(screen, DialogManager.screenWidth - 76, (byte) 1);
        inputFields[1].setMaxLength(16);
        screen.insertChild(0, inputFields[1]);

        screen.insertChild(0, new TextLabel(screen, 0, "\u5bc6\u7801\u786e\u8ba4\uff1a")); // "Confirm:"
        inputFields[2] = new TextInputField(screen, DialogManager.screenWidth - 76, (byte) 1);
        inputFields[2].setMaxLength(16);
        screen.insertChild(0, inputFields[2]);
    }

    private void handleChangePwd(Event event) {
        if (event == null) return;
        System.out.println(event.id);
        switch (event.id) {
            case 1000:
                if (event.type == 2) {
                    if (inputFields[0].text.trim().equals("") || inputFields[1].text.trim().equals("") ||
                            inputFields[2].text.trim().equals("")) {
                        DialogManager.showAlert("\u8bf7\u8f93\u5165\u5b8c\u6574\u4fe1\u606f"); // "Input full info"
                        return;
                    }
                    if (!inputFields[1].text.trim().equals(inputFields[2].text.trim())) {
                        DialogManager.showAlert("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4"); // "Passwords differ"
                        return;
                    }
                    DialogManager.showNotice("\u7cfb\u7edf\u63d0\u793a", "\u7b49\u5f85\u670d\u52a1\u5668\u9a8c\u8bc1\u2026"); // "Verifying..."
                    System.out.println("\u53d1\u9001\u4fee\u6539\u5bc6\u7801\u6d88\u606f\u6d88\u606f"); // "Send change pwd"
                    pendingAction = 2;
                    // The old password replaces password before the request. userName is not taken
                    // from this screen; it comes from the earlier login.
                    password = inputFields[0].text.trim();
                    String newPwd = inputFields[1].text.trim();

                    if (!GameData.allowFriendRequests) {
                        requestUrl = new StringBuffer()
                                .append("http://203.0.113.10/info/gkjava.jsp?url=203.0.113.20/judgeserver/judge?usr=")
                                .append(encode(userName)).append("&pwd=").append(encode(password)).append("&topd=").append(encode(newPwd)).append("&cmd=c").toString();
                        httpRequest = null;
                        httpRequest = new NetworkRequest(requestUrl, (byte) 0);
                        httpRequest.start();
                    } else {
                        requestUrl = new StringBuffer()
                                .append("http://10.0.0.172/info/gkjava.jsp?url=203.0.113.20/judgeserver/judge?usr=")
                                .append(encode(userName)).append("&pwd=").append(encode(password)).append("&topd=").append(encode(newPwd)).append("&cmd=c").toString();
                        startAuth(useLocalServer);
                    }
                }
                else if (event.type == 3) {
                    // Back returns to server selection, the state whose menu item opens this
                    // screen.
                    setState((byte) 3);
                }
                break;

            // 1900 is the targetId of the dialog that onHttpResult opens for resultCode 2.
            // setState(3) builds the server screen, then releaseScreens destroys it and the dialog
            // before GameScreen2 moves to state 2.
            case 1900: // success dialog confirmed
                if (event.type == 2) {
                    setState((byte) 3);
                    releaseScreens();
                    GameScreen2.instance.setState((byte) 2);
                }
                break;
        }
    }

    // ========================================================
    //  Server select screen
    // ========================================================

    /** Builds server selection list. */
    private void buildServerSelectScreen() {
        screen = new PagedMenu("\u8bf7\u9009\u62e9\u670d\u52a1\u5668", DialogManager.screenWidth, DialogManager.screenHeight); // "Select server"
        screen.targetId = 1000;
        screen.setLabels(0, "\u9009\u62e9", "\u8fd4\u56de");

        // One row per server, named from column 0. serverList must already be filled by
        // loadServerList before state 3 is entered.
        String[] names = new String[serverList.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = serverList[i][0];
        }
        choiceLists[0] = new ListPanel(screen, 160, names);
        choiceLists[0].title = "\u670d\u52a1\u5668\u5217\u8868"; // "Server list"
        choiceLists[0].targetId = 1005;
        screen.insertChild(0, choiceLists[0]);

        // Change-password entry: targetId 1001 delivers type-150 events to handleServerSelect.
        items[0] = new TextLabel(screen, 0, "\u4fee\u6539\u5bc6\u7801"); // "Change password"
        items[0].targetId = 1001;
        ((Widget) items[0]).enabled = true;
        screen.insertChild(0, items[0]);
    }

    private void handleServerSelect(Event event) {
        if (event == null) return;
        switch (event.id) {
            case 1000:
                if (event.type == 2) {
                    int sel = choiceLists[0].selectedIndex;
                    // store selected server index
                    selectedServer = (byte) choiceLists[0].selectedIndex;
                    serverAddress = new StringBuffer()
                            .append("socket://").append(serverList[sel][1])
                            .append(":").append(serverList[sel][2]).toString();
                    // Uses the same constant as buildPacket's first case, which writes the server
                    // id, version, session hash and credentials.
                    GameScreen2.engine.send(16777472); // login game
                }
                else if (event.type == 3) {
                    setState((byte) 0); // return to login
                }
                break;

            case 1001: // Change password
                if (event.type == 150) {
                    setState((byte) 2);
                }
                break;

            // 1500 is the targetId of the version popup opened by handleServerPacket for login
            // result 3. Both buttons close the engine connection and the dialog and reset the
            // controller: back destroys the MIDlet, and confirm opens Launcher with mode 0.
            case 1500:
                if (event.type == 3) {
                    GameScreen2.engine.close2();
                    dialog.destroy();
                    dialog = null;
                    releaseScreens();
                    resetInstance();
                    GameScreen2.instance.midlet.destroyApp(true);
                }
                else if (event.type == 2) {
                    // Download updated version
                    GameScreen2.engine.close2();
                    dialog.destroy();
                    dialog = null;
                    releaseScreens();
                    resetInstance();
                    Launcher.open(GameScreen2.instance.midlet, (byte) 0);
                }
                break;

            // 1600 is the popup from login result 6, handled the same way as 1500 except that
            // confirm opens Launcher with mode 1.
            case 1600:
                if (event.type == 3) {
                    GameScreen2.engine.close2();
                    dialog.destroy();
                    dialog = null;
                    releaseScreens();
                    resetInstance();
                    GameScreen2.instance.midlet.destroyApp(true);
                }
                else if (event.type == 2) {
                    GameScreen2.engine.close2();
                    dialog.destroy();
                    dialog = null;
                    releaseScreens();
                    resetInstance();
                    Launcher.open(GameScreen2.instance.midlet, (byte) 1);
                }
                break;
        }
    }

    // ========================================================
    //  Role select screen
    // ========================================================

    /**
     * Builds the character selection screen: a tab with the three character
     * slots and a tab with the selected slot's details and a delete item.
     */
    private void buildRoleSelectScreen() {
        // Two-page menu: page 0 reports under id 1000 and lists the slots, and page 1 reports
        // under id 1010 and shows details.
        String[] titles = { "\u8bf7\u9009\u62e9\u4eba\u7269", "\u4eba\u7269\u8be6\u60c5" }; // tab1 pick, tab2 detail
        screen = new PagedMenu(titles, DialogManager.screenWidth, DialogManager.screenHeight);
        screen.targetId = 1000;
        screen.getItem(1).targetId = 1010;

        // Slots with no name get an empty string, so the list never receives a null row. roleInfo
        // must already exist (the login result creates it) before this screen is built.
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            if (roleInfo[i][0] != null) {
                names[i] = roleInfo[i][0];
            } else {
                names[i] = "";
            }
        }

        choiceLists[0] = new ListPanel(screen, 160, names);
        choiceLists[0].title = "\u4eba\u7269\u5217\u8868"; // "Character list"
        choiceLists[0].targetId = 1001;
        screen.insertChild(0, choiceLists[0]);

        // The detail page starts with slot 0's rows; case 1001 of the handler rebuilds them when
        // the highlighted slot changes.
        choiceLists[1] = new ListPanel(screen, 160, buildRoleInfo((byte) 0));
        choiceLists[1].title = "\u4eba\u7269\u8be6\u60c5"; // "Character detail"
        screen.insertChild(1, choiceLists[1]);

        items[0] = new TextLabel(screen, 0, "\u5220\u9664\u4eba\u7269"); // "Delete character"
        items[0].targetId = 1002;
        ((Widget) items[0]).enabled = true;
        screen.insertChild(1, items[0]);
        screen.insertChild(0, new TextLabel(screen, 0xa0, "\u5206\u9875\u67e5\u770b\u4eba\u7269\u8be6\u60c5"));

        // Page 0's left label follows whether the highlighted slot holds a character.
        if (roleExists[choiceLists[0].selectedIndex]) {
            screen.setLabels(0, "\u8fdb\u5165\u6e38\u620f", "\u8fd4\u56de"); // "Enter game", "Back"
        } else {
            screen.setLabels(0, "\u521b\u5efa\u4eba\u7269", "\u8fd4\u56de"); // "Create character", "Back"
        }

        // Page 1 shows no left label until case 1010 of the handler sees the delete item focused.
        screen.setLabels(1, "", "\u8fd4\u56de"); // back on tab2
    }

    private void handleRoleSelect(Event event) {
        // selectedRole is refreshed from the list before every dispatch, so the enter, delete and
        // result paths all use the current highlight.
        selectedRole = (byte) choiceLists[0].selectedIndex;

        switch (event.id) {
            case 1000: // character list
                if (event.type == 2) {
                    // Enter game
                    if (roleExists[choiceLists[0].selectedIndex]) {
                        System.out.println("\u53d1\u9001\u8fdb\u5165\u6e38\u620f\u7684\u6d88\u606f"); // "Send enter-game"
                        // Clears the 20 recent-message slots and both chat vectors, so the game
                        // session starts with empty chat history.
                        for (int i = 0; i < 20; i++) {
                            ChatManager.recentMessages[i] = "";
                        }
                        ChatManager.senderIds.removeAllElements();
                        ChatManager.messageTexts.removeAllElements();
                        selectedRole = (byte) choiceLists[0].selectedIndex;
                        // After the enter-game send, GameScreen2 switches to state 10 with loading
                        // progress 0. This controller's widgets are then released and the
                        // singleton dropped, and the last two lines only clear fields of the old
                        // instance.
                        GameScreen2.engine.send(16777728); // enter game
                        GameScreen2.instance.setState((byte) 10);
                        GameScreen2.loadingProgress = 0;
                        releaseScreens();
                        resetInstance();
                        httpRequest = null;
                        authRequest = null;
                    } else {
                        // Create character
                        selectionData[0] = (byte) choiceLists[0].selectedIndex;
                        setState((byte) 5);
                    }
                }
                else if (event.type == 3) {
                    // Confirm returning to the main menu
                    dialog = DialogManager.createDialog(1990, "\u63d0\u793a", "\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f");
                }
                break;

            case 1001: // list selection changed -> detail update
                // With this event type, the list's target 1001 refreshes the detail rows and page
                // 0's left label for the newly highlighted slot.
                if (event.type == 889036832) {
                    choiceLists[1].setItemTexts(buildRoleInfo((byte) choiceLists[0].selectedIndex));
                    if (roleExists[choiceLists[0].selectedIndex]) {
                        screen.setLabels(0, "\u8fdb\u5165\u6e38\u620f", "\u8fd4\u56de");
                    } else {
                        screen.setLabels(0, "\u521b\u5efa\u4eba\u7269", "\u8fd4\u56de");
                    }
                }
                break;

            case 1002: // del character
                if (event.type == 150) {
                    // Only an occupied slot can be deleted. The dialog with target 1999 asks the
                    // user to type a confirmation word into dialogInput.
                    if (roleExists[selectedRole]) {
                        showMessageDialog("\u5220\u9664\u4eba\u7269",  // "Delete character"
                                "\u8bf7\u8f93\u5165\u5b57\u6bcddel\u786e\u8ba4", 1999, (byte) 0); // "Confirm with 'del'"
                    } else {
                        DialogManager.showAlert("\u8bf7\u5148\u521b\u5efa\u4eba\u7269"); // "Create character first"
                    }
                }
                break;

            case 1990: // back confirm dialog
                if (event.type == 2) {
                    // Confirm also closes the game-server connection before GameScreen2 returns to
                    // state 2. The controller instance is not reset on this path.
                    dialog.destroy();
                    dialog = null;
                    releaseScreens();
                    GameScreen2.engine.close2();
                    GameScreen2.instance.setState((byte) 2);
                } else if (event.type == 3) {
                    dialog.destroy();
                    dialog = null;
                }
                break;

            case 1010: // detail tab soft keys
                if (event.type == 2) {
                    break;
                }
                if (event.type == 3) {
                    dialog = DialogManager.createDialog(1990, "\u63d0\u793a",  // "Hint"
                            "\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f"); // "Return to main menu?"
                    break;
                }
                // For event types 0 and 1, page 1's left label appears only while getChildIndex
                // returns 1002, the delete item's targetId.
                if (event.type == 0 || event.type == 1) {
                    if (screen.getChildIndex() == 1002) {
                        screen.setLabels(1, "\u786e\u5b9a", "\u8fd4\u56de");
                    } else {
                        screen.setLabels(1, "", "\u8fd4\u56de");
                    }
                    break;
                }
                break;

            case 1999: // del confirm dialog
                if (event.type == 2) {
                    // Deletion is sent only if the trimmed input is exactly "del". On any other
                    // input an alert shows, and the dialog closes either way. The delete result
                    // arrives later in handleServerPacket.
                    if ("del".equals(dialogInput.text.trim())) {
                        GameScreen2.engine.send(16778240); // delete character
                    } else {
                        DialogManager.showAlert("\u5220\u9664\u7801\u9519\u8bef"); // "Wrong delete code"
                    }
                    closeDialog();
                }
                if (event.type == 3) {
                    closeDialog();
                }
                break;
        }
    }

    // ========================================================
    //  Create role screen
    // ========================================================

    /** Builds create-character screen: nickname + race/class combo. */
    private void buildCreateRoleScreen() {
        screen = new PagedMenu("\u521b\u5efa\u4eba\u7269", DialogManager.screenWidth, DialogManager.screenHeight); // "Create character"
        screen.targetId = 1000;
        screen.setLabels(0, "\u521b\u5efa", "\u8fd4\u56de"); // "Create", "Back"

        // Enabled with targetId 1001, this label sends type-150 events that open the nickname
        // form.
        items[0] = new TextLabel(screen, 0xa0, "\u8f93\u5165\u6635\u79f0"); // "Enter nickname"
        ((Widget) items[0]).enabled = true;
        items[0].targetId = 1001;
        screen.insertChild(0, items[0]);

        items[1] = new TextLabel(screen, 0xa0, "\u6635\u79f0\uff1a"); // "Nickname:"
        screen.insertChild(0, items[1]);

        // Row order must match GameData.gemCombineRecipes, since the handler uses this list's
        // selectedIndex as the recipe row.
        choiceLists[0] = new ListPanel(screen, 160, GameData.raceClassNames);
        choiceLists[0].title = "\u9009\u62e9\u4eba\u7269"; // "Select character"
        screen.insertChild(0, choiceLists[0]);
    }

    private void handleCreateRole(Event event) {
        switch (event.id) {
            case 1000: // create button
                if (event.type == 2) {
                    // The label text is its three-character prefix plus the nickname, so a length
                    // of 3 or less means no nickname yet, and the form opens instead of sending.
                    // For example, the prefix plus "Ann" has length 6, and roleName becomes "Ann".
                    if (items[1].getText().length() <= 3) {
                        showNickForm();
                    } else {
                        // Columns 2, 0 and 1 of the chosen row go into selectionData[1], [2] and
                        // [3]. The create result later uses [2] and [3] as 1-based realm and class
                        // indexes.
                        selectionData[1] = GameData.gemCombineRecipes[choiceLists[0].selectedIndex][2];
                        selectionData[2] = GameData.gemCombineRecipes[choiceLists[0].selectedIndex][0];
                        selectionData[3] = GameData.gemCombineRecipes[choiceLists[0].selectedIndex][1];
                        String nick = items[1].getText();
                        roleName = nick.substring(3, nick.length());
                        GameScreen2.engine.send(16777984); // create role
                    }
                }
                else if (event.type == 3) {
                    // Back rebuilds the character screen from the current roleInfo.
                    setState((byte) 4);
                }
                break;

            case 1001: // nickname item
                if (event.type == 150) {
                    showNickForm();
                }
                break;
        }
    }

    // ========================================================
    //  HTTP result handlers
    // ========================================================

    /** Called when the first authentication request completes. */
    public final void onAuthResult() {
        // Any open notice is dismissed first, and each branch shows its own message. On code 1,
        // useLocalServer is cleared and the stored query is resent as type 3 in httpRequest, whose
        // result onHttpResult reads.
        DialogManager.dismissNotice();

        switch (authRequest.resultCode) {
            case 0:
                DialogManager.showNotice("\u7cfb\u7edf\u63d0\u793a", "\u7b49\u5f85\u670d\u52a1\u5668\u8ba4\u8bc1..."); // "Authenticating..."
                break;
            case 1:
                DialogManager.showNotice("\u7cfb\u7edf\u63d0\u793a", "\u7b49\u5f85\u670d\u52a1\u5668\u8ba4\u8bc1..."); // "Authenticating..."
                useLocalServer = false;
                httpRequest = null;
                httpRequest = new NetworkRequest(requestUrl, (byte) 3);
                httpRequest.start();
                break;
            case 2: // error
                DialogManager.showAlert("\u8fde\u63a5\u767b\u9646\u670d\u52a1\u5668\u5931\u8d25,\u8bf7\u91cd\u8bd5"); // "Login server failed, retry"
                break;
        }
    }

    /** Called when the account server request completes. */
    public final void onHttpResult(int resultCode) {
        // The outer switch uses httpRequest.resultCode, and the resultCode argument only picks the
        // follow-up inside a reply. Within code 1, only NetworkRequest.extraByte 1 counts as
        // accepted; any other value just shows the server's message.
        DialogManager.dismissNotice();

        switch (httpRequest.resultCode) {
            case 0:
                DialogManager.showNotice("\u7cfb\u7edf\u63d0\u793a", "\u7b49\u5f85\u670d\u52a1\u5668\u8ba4\u8bc1..."); // "Authenticating..."
                break;
            case 1: // request got result
                {
                    switch (NetworkRequest.extraByte) {
                        case 1:
                            System.out.println("\u8fde\u63a5\u793a\u4f8b\u670d\u52a1\u5668\u6210\u529f");
                            // The session hash is stored before acting on resultCode; buildPacket
                            // writes it into the login packet.
                            sessionMd5 = NetworkRequest.payloadHeader;
                            // resultCode 0 saves the credentials and shows the server's message.
                            // Code 1 shows a notice, then enters server selection (state 3). Code
                            // 2 opens dialog 1900 and takes the password from inputFields[1] of
                            // the change screen.
                            if (resultCode == 0) {
                                String[] parts = new String[2];
                                parts[0] = userName;
                                parts[1] = password;
                                ResourceLoader.saveRecord(parts, "USR_PWD");
                                DialogManager.showAlert(NetworkRequest.resultMessage);
                            }
                            else if (resultCode == 1) {
                                DialogManager.showNotice("\u7cfb\u7edf\u63d0\u793a", "\u83b7\u53d6\u670d\u52a1\u5668\u5217\u8868\u2026"); // "Fetching server list..."
                                ((Canvas) GameScreen2.instance).repaint();
                                ((Canvas) GameScreen2.instance).serviceRepaints();
                                serverAddress = GameData.lastLoginName;
                                setState((byte) 3);
                                DialogManager.dismissNotice();
                            }
                            else if (resultCode == 2) {
                                dialog = DialogManager.createDialog(1900, "\u7cfb\u7edf\u63d0\u793a",
                                        NetworkRequest.resultMessage, "\u786e\u5b9a", "");
                                password = inputFields[1].text.trim();
                            }
                            System.out.println("vendor.example login OK.");
                            break;
                        default:
                            DialogManager.showAlert(NetworkRequest.resultMessage);
                            break;
                    }
                }
                break;
            case 2: // error
                DialogManager.showAlert("\u8fde\u63a5\u767b\u9646\u670d\u52a1\u5668\u5931\u8d25,\u8bf7\u91cd\u8bd5"); // "Login server failed, retry"
                break;
            default:
                DialogManager.showAlert("\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5"); // "Connection error"
                break;
        }
    }

    // ========================================================
    //  Server list parsing
    // ========================================================
    /** Parses the raw server info string into serverList[][] array. */
    public static void loadServerList(String url) {
        // Splits on commas into a flat array of four fields per server: name, host, port and id.
        // For example, "S1,h,5000,1,S2,k,5001,2" gives 8 parts, serverCount 2 and serverList[1] =
        // {"S2","k","5001","2"}. A ninth part would be ignored, since 9 / 4 = 2.
        serverListRaw = ResourceLoader.split(url, url.length(), ',');
        System.out.println(new StringBuffer()
                .append("PCLogin.serverListArr.length:").append(serverListRaw.length).toString());
        serverCount = (byte) (serverListRaw.length / 4);
        serverList = new String[serverCount][4];
        for (int i = 0; i < serverCount; i++) {
            serverList[i][0] = serverListRaw[i * 4];
            System.out.println(new StringBuffer()
                    .append("serverListUrl[i][0]:").append(serverList[i][0]).toString());
            serverList[i][1] = serverListRaw[i * 4 + 1];
            serverList[i][2] = serverListRaw[i * 4 + 2];
            serverList[i][3] = serverListRaw[i * 4 + 3];
        }
        // Dismisses the notice shown while the list was being fetched.
        DialogManager.dismissNotice();
    }

    // ========================================================
    //  Helpers
    // ========================================================
    /** Builds the character detail info strings for a given slot. */
    private String[] buildRoleInfo(byte slot) {
        // Five label prefixes in roleInfo column order: name, level, race, class and location. An
        // occupied slot appends its column value (level "12" gives the level prefix followed by
        // "12"), while an empty slot appends one fixed placeholder character.
        String[] info = { "\u59d3\u540d\uff1a", "\u7b49\u7ea7\uff1a", "\u79cd\u65cf\uff1a", "\u804c\u4e1a\uff1a", "\u573a\u666f:" }; // nick, lvl, race, class, map
        for (int i = 0; i < 5; i++) {
            if (roleExists[slot]) {
                info[i] = new StringBuffer().append(info[i]).append(roleInfo[slot][i]).toString();
            } else {
                info[i] = new StringBuffer().append(info[i]).append("\u65e0").toString();
            }
        }
        return info;
    }

    // ----- CommandListener (nickname form) -----

    public final void commandAction(Command cmd, Displayable screen) {
        System.out.println("can use command");
        if (cmd == okCommand) {
            // validateName gets a limit of 6 and the form. On success, the label is rewritten with
            // the same three-character prefix that handleCreateRole strips, and the form closes;
            // on failure the form stays on screen.
            String nick = nickField.getString().trim();
            if (ResourceLoader.validateName(nick, (byte) 6, nickForm)) {
                items[1].setText(new StringBuffer().append("\u6635\u79f0\uff1a").append(nick).toString());
                closeNickForm();
            }
        }
        else if (cmd == backCommand) {
            closeNickForm();
        }
    }

    /** Shows the nickname entry form. */
    private void showNickForm() {
        // Guards against opening a second form. The field is prefilled with the nickname after the
        // three-character prefix, holds up to 6 characters with constraint 0 (TextField.ANY), and
        // command types 4 and 2 are Command.OK and Command.BACK.
        if (nickForm == null) {
            nickForm = new Form("\u89d2\u8272\u6635\u79f0"); // "Character name"
            String nick = items[1].getText();
            nickField = new TextField("\u8f93\u5165\u6635\u79f0,\u6700\u591a\u8f93\u5165\u516d\u4e2a\u6c49\u5b57\u6216\u5b57\u6bcd(\u5305\u62ec\u6570\u5b57)\uff1a", // "Input nickname (up to 6)"
                    nick.substring(3, nick.length()), 6, 0);
            okCommand = new Command("\u786e\u5b9a", 4, 2); // "OK"
            backCommand = new Command("\u8fd4\u56de", 2, 2); // "Back"
            nickForm.append(nickField);
            nickForm.addCommand(okCommand);
            nickForm.addCommand(backCommand);
            nickForm.setCommandListener(this);
            GameScreen2.instance.midlet.display.setCurrent(nickForm);
        }
    }
    /** Closes the nickname entry form. */
    private void closeNickForm() {
        // Clearing all four fields lets showNickForm build a new form next time; the display then
        // returns to the game canvas.
        okCommand = null;
        backCommand = null;
        nickField = null;
        nickForm = null;
        GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);
    }
    /** Shows a confirmation dialog with a text field. */
    public static void showMessageDialog(String title, String hint, int tag, byte inputType) {
        // Full-width dialog, 100 pixels tall, placed at y 60. Its tag becomes the targetId that
        // the current state's handler receives for its soft keys.
        dialog = new PagedMenu(title, DialogManager.screenWidth, 100);
        dialog.offsetX = 0;
        dialog.setY(60);
        dialog.targetId = tag;
        dialog.insertChild(0, new TextLabel(dialog, 0xa0, hint));
        dialogInput = new TextInputField(dialog, 100, inputType);
        dialog.insertChild(0, dialogInput);
        ((Widget) dialog).alive = true;
        dialog.setLabels(0, "\u786e\u5b9a", "\u8fd4\u56de");
    }
    /**
     * Percent-encodes a query value as UTF-8 bytes, keeping letters and digits, so a name or
     * password holding '&', '=', '#', '%' or '+' reaches the account server as it was typed.
     */
    private static String encode(String value) {
        // UTF-8 bytes, falling back to the platform default encoding if UTF-8 is not supported.
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask maps a signed byte to 0..255. 0x100 | b always gives three hex digits, so
            // substring(1) keeps two, with any leading zero. For example, a space 0x20 gives
            // "120", then "%20", and é (bytes C3 A9) gives "%C3%A9"; characters like '-' and '.'
            // are also encoded.
            int b = bytes[i] & 0xFF;
            if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
                sb.append((char) b);
            } else {
                sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return sb.toString();
    }
    /** Closes the active dialog. */
    public static void closeDialog() {
        // Does nothing when no dialog is open, and it also clears dialogInput.
        if (dialog != null) {
            dialog.destroy();
            dialog = null;
            dialogInput = null;
        }
    }

    // ========================================================
    //  Server packet handler
    // ========================================================
    /** Decodes server response packets and updates login state. */
    public static void handleServerPacket(int cmd, byte[] data) {
        // Fields are read in the order the server wrote them, so each case must read exactly that
        // sequence.
        PacketBuffer buf = new PacketBuffer(data);
        switch (cmd) {
            case 16777600: // login result
                // Result values 1 to 6 are handled; any other value does nothing.
                byte result = buf.readByte();
                switch (result) {
                    case 1: // success
                        // Three existence flags come first. Then, for each occupied slot, the
                        // packet holds a level byte, a location string, race and class bytes, and
                        // the nickname. Race and class are 1-based, so byte 1 maps to
                        // realmNames[0]. Empty slots keep null entries in the new roleInfo.
                        for (int i = 0; i < 3; i++) {
                            getInstance().roleExists[i] = buf.readBoolean();
                        }
                        getInstance().roleInfo = (String[][]) null;
                        getInstance().roleInfo = new String[3][5];
                        for (int i = 0; i < 3; i++) {
                            if (getInstance().roleExists[i]) {
                                getInstance().roleInfo[i][1] = Integer.toString(buf.readByte()); // level
                                getInstance().roleInfo[i][4] = buf.readUTF2(); // location
                                getInstance().roleInfo[i][2] = GameData.realmNames[buf.readByte() - 1]; // race
                                getInstance().roleInfo[i][3] = GameData.classNames[buf.readByte() - 1]; // class
                                getInstance().roleInfo[i][0] = buf.readUTF2(); // nickname
                            }
                        }
                        // The notice text follows the character data and is wrapped to the screen
                        // width minus 10.
                        GameScreen2.noticeLines = null;
                        GameScreen2.noticeLines = TextLabel.wrapText(buf.readUTF2(), DialogManager.screenWidth - 10, DialogManager.font);
                        GameScreen.getInstance().closeMenu();
                        GameScreen.getInstance();
                        GameScreen.clearMessages();
                        // Builds the character selection screen, which needs the roleInfo filled
                        // above.
                        getInstance().setState((byte) 4); // role select
                        GameScreen.resetMessageTimer();
                        ChatManager.addHistory((byte) 7, "\u6b22\u8fce\u6765\u5230\u5929\u52ab\u4e16\u754c"); // "Welcome to Tianjie"
                        GameScreen.restartMessageTimer();
                        break;

                    case 2: // player already online
                        System.out.println("Player is already online now !!");
                        DialogManager.showAlert("\u7528\u6237\u5df2\u7ecf\u5728\u7ebf\uff0c\u8bf730\u79d2\u540e\u91cd\u8bd5"); // "Already online"
                        break;

                    case 3: // version mismatch -> download update
                        // The packet gives a location string, and a fixed jar file name is
                        // appended to it. The popup's targetId 1500 is handled in
                        // handleServerSelect.
                        updateJar = buf.readUTF2();
                        updateJar = new StringBuffer().append(updateJar).append("TJ_L7.jar").toString();
                        System.out.println("\u7248\u672c\u53f7\u9519\u8bef\uff01\uff01\uff01"); // "Version mismatch"
                        dialog = DialogManager.showPopup("\u7248\u672c\u9519\u8bef",
                                "\u7248\u672c\u53f7\u9519\u8bef\uff0c\u8bf7\u4e0b\u8f7d\u6700\u65b0\u5ba2\u6237\u7aef\uff0c\u8c22\u8c22\u652f\u6301",
                                "\u4e0b\u8f7d", "\u9000\u51fa"); // "Download", "Exit"
                        dialog.targetId = 1500;
                        break;

                    case 4: // emulator login rejected
                        System.out.println("Login failed : login with emulator.");
                        DialogManager.showAlert("\u4e0d\u80fd\u7528\u6a21\u62df\u5668\u767b\u9646"); // "Cannot login with emulator"
                        break;

                    case 5: // MD5 mismatch
                        System.out.println("Login failed : wrong MD5.");
                        DialogManager.showAlert("md5\u9a8c\u8bc1\u5931\u8d25"); // "MD5 verification failed"
                        break;

                    case 6: // not a beta tester -> register
                        System.out.println("Login failed : neice error");
                        dialog = DialogManager.showPopup("\u975e\u5185\u6d4b\u7528\u6237",
                                "\u975e\u5185\u6d4b\u7528\u6237\uff0c\u8bf7\u60a8\u5230\u79fb\u52a8\u68a6\u7f51\u7533\u8bf7\u5185\u6d4b\u5e10\u53f7",
                                "\u6ce8\u518c", "\u9000\u51fa"); // "Non-beta user", "Register", "Exit"
                        dialog.targetId = 1600;
                        break;
                }
                break;

            case 16778112: // create role result
                System.out.println("login add player");
                result = buf.readByte();
                // On success, the slot recorded in selectionData[0] is marked occupied with level
                // "1", the location from the packet, race and class from selectionData[2] and [3]
                // (1-based), and roleName. The screen then returns to character selection. Result
                // 0 shows an alert, and other values do nothing.
                if (result == 1) {
                    getInstance().roleExists[getInstance().selectionData[0]] = true;
                    getInstance().roleInfo[getInstance().selectionData[0]][1] = "1";
                    getInstance().roleInfo[getInstance().selectionData[0]][4] = buf.readUTF2();
                    getInstance().roleInfo[getInstance().selectionData[0]][2] = GameData.realmNames[getInstance().selectionData[2] - 1];
                    getInstance().roleInfo[getInstance().selectionData[0]][3] = GameData.classNames[getInstance().selectionData[3] - 1];
                    getInstance().roleInfo[getInstance().selectionData[0]][0] = getInstance().roleName;
                    GameScreen2.unlockedFlags[getInstance().selectionData[0]] = true;
                    getInstance().setState((byte) 4); // back to role select
                    System.out.println("add player successful!");
                } else if (result == 0) {
                    DialogManager.showAlert("\u8be5\u7528\u6237\u5df2\u7ecf\u5b58\u5728\uff0c\u521b\u5efa\u5931\u8d25"); // "User exists, create failed"
                }
                break;

            case 16778368: // delete role result
                System.out.println("login del payer");
                // A flag byte is followed by an int that is read only to consume it. On success,
                // the slot's row becomes three spaces, the details are rebuilt, the dialog closes,
                // and page 0's left label switches to creation.
                byte flag = buf.readByte();
                buf.readInt(); // ignored
                if (flag == 1) {
                    getInstance().roleExists[getInstance().selectedRole] = false;
                    getInstance().choiceLists[0].setItemText(getInstance().selectedRole, "   ");
                    getInstance().choiceLists[1].setItemTexts(getInstance().buildRoleInfo(getInstance().selectedRole));
                    closeDialog();
                    getInstance().screen.setLabels(0, "\u521b\u5efa\u4eba\u7269", "\u8fd4\u56de");
                    getInstance().roleInfo[getInstance().selectedRole][0] = "";
                    Player.getInstance().deleteRecords();
                    System.out.println("del player success!");
                } else if (flag == 0) {
                    DialogManager.showAlert("\u5220\u9664\u4eba\u7269\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"); // "Delete failed, retry"
                    System.out.println("del player failed!");
                }
                break;

            case 16778624:
                // Two ints go to Player's exp setters, then a type byte; 0 leaves PetMenu.pet as
                // it was, and any other value installs a new SkillInfo of that type.
                Player.setExp(buf.readInt());
                Player.setNextExp(buf.readInt());
                byte petType = buf.readByte();
                if (petType != 0) {
                    PetMenu.pet = new SkillInfo();
                    PetMenu.pet.type = petType;
                }
                break;

            case 16779392:
                // Reads a version byte, a count byte, then that many key bytes. An existing key
                // array moves to oldHeaderKeys, and headerKeyIndex resets only when no keys
                // existed before.
                GameScreen2.headerKeyVersion = buf.readByte();
                byte keyCount = buf.readByte();
                if (GameScreen2.headerKeys != null) {
                    GameScreen2.oldHeaderKeys = GameScreen2.headerKeys;
                    GameScreen2.headerKeys = null;
                } else {
                    GameScreen2.headerKeyIndex = 0;
                }
                GameScreen2.headerKeys = new byte[keyCount];
                for (int i = 0; i < keyCount; i++) {
                    GameScreen2.headerKeys[i] = buf.readByte();
                }
                break;
        }
    }

    // ========================================================
    //  Packet builder (outgoing messages)
    // ========================================================
    /** Builds outgoing packet; fields depend on {@code cmd} constant. */
    public static byte[] buildPacket(int cmd) {
        // Each case writes fields in the order the server reads them; an unknown cmd yields an
        // empty payload.
        PacketBuffer buf = new PacketBuffer();
        switch (cmd) {
            case 16777472: // login
                // Column 3 of the selected row is parsed as the server id, so "2" becomes 2; a
                // non-numeric id throws NumberFormatException.
                buf.writeByte(Byte.parseByte(serverList[selectedServer][3])); // server id
                buf.writeInt(GameData.version);
                buf.writeInt(1);

                // session MD5
                getInstance();
                // Order after the version and constant 1: session hash, userName and password,
                // then the constant 7, the platform, jmn and JarSrc strings.
                buf.writeUTF(sessionMd5);

                getInstance();
                buf.writeUTF(userName);

                getInstance();
                buf.writeUTF(password);

                String platform = "";
                String jmn = "";
                // Each property is read in its own try. A missing property returns null and trim
                // throws, so that value stays as the empty default.
                try {
                    jmn = ((MIDlet) GameScreen2.instance.midlet).getAppProperty("jmn").trim();
                } catch (Exception e) {
                }
                try {
                    platform = System.getProperty("microedition.platform").trim();
                } catch (Exception e) {
                }
                buf.writeInt(7);
                buf.writeUTF(platform);
                buf.writeUTF(jmn);

                String jarSrc = "";
                try {
                    jarSrc = ((MIDlet) GameScreen2.instance.midlet).getAppProperty("JarSrc").trim();
                } catch (Exception e) {
                }
                buf.writeUTF(jarSrc);

                break;

            case 16777728: // enter game
                buf.writeByte(getInstance().selectedRole);
                break;

            case 16777984: // create role
                // Four selection bytes (slot plus the three recipe bytes), then the nickname.
                for (int i = 0; i < 4; i++) {
                    buf.writeByte(getInstance().selectionData[i]);
                }
                buf.writeUTF(getInstance().roleName);
                break;

            case 16778240: // delete role
                buf.writeByte(getInstance().selectedRole);
                break;

            case 16779264:
                buf.writeByte(GameScreen2.headerKeyVersion);
                break;
        }
        return buf.toByteArray();
    }

    /** Starts the authentication request: type 2 when {@code local}, otherwise type 3. */
    private void startAuth(boolean local) {
        // Both branches send the shared requestUrl. Local mode keeps the type-2 request in
        // authRequest, which onAuthResult reads; otherwise the type-3 request goes in httpRequest,
        // which onHttpResult reads.
        if (local) {
            authRequest = null;
            authRequest = new NetworkRequest(requestUrl, (byte) 2);
            authRequest.start();
        } else {
            httpRequest = null;
            httpRequest = new NetworkRequest(requestUrl, (byte) 3);
            httpRequest.start();
        }
    }
}
