/*
 * Keeps the player's friend list and blacklist in static arrays, shows them in paged menus, and
 * turns menu choices into server requests. handlePacket reads server replies into
 * friends/friendIds or blacklist/blacklistIds, then builds or rebuilds the screen. buildPacket
 * writes request bodies under the same command numbers that are passed to GameScreen2.engine.send.
 * It takes its inputs from shared statics (pendingAction, selectedIndex, selectedId,
 * blacklistMode, inputText, friendMode), so callers set these before sending. One lazily created
 * instance holds the menu widgets and a state. The state picks both the layout buildScreen makes
 * and how handleMessage reads input, and an LCDUI form collects a name for adding a friend by
 * name.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FriendManager implements CommandListener {
    /**
     * 0 makes the blacklist operation act on friendIds and 1 on blacklistIds. It is written as the
     * first byte of that request and read again when the reply comes, to pick which list loses the
     * entry.
     */
    public static byte blacklistMode = 0;
    /**
     * Each row holds four strings filled by handlePacket: name, status text, job name and level
     * text. A removal shifts rows up and leaves null at the end.
     */
    public static String[][] blacklist;
    /**
     * Runs parallel to blacklist. Removals leave trailing 0 ids, and buildScreen stops counting
     * entries at the first 0.
     */
    public static int[] blacklistIds;
    /**
     * pendingAction takes one of these values. It chooses the body buildPacket writes for
     * FRIEND_REQUEST and the alert shown when that request's reply arrives.
     */
    public static final byte DELETE = 0, INVITE = 1, ADDFRIEND = 2, APPLYADDFRIEND = 3, SENDMSG = 4;
    /**
     * Trimmed text from the add-friend form. buildPacket writes it as UTF for APPLYADDFRIEND and
     * SENDMSG.
     */
    public static String inputText = null;
    
    /**
     * Root of the current screen. buildScreen does nothing while this is non-null, so a screen is
     * rebuilt only on a fresh instance after reset.
     */
    public PagedMenu menu;
    /**
     * Operations offered for the selected row. Its selectedIndex picks the operation when a
     * COMPLETE event arrives.
     */
    public OptionList actionList;
    /**
     * Name list whose selectedIndex is used directly as a row index into friends or blacklist.
     */
    public ListPanel friendList;
    /**
     * Shows the strings of the selected row.
     */
    public ListPanel detailList;
    private static FriendManager instance;
    /**
     * The state value chooses the layout in buildScreen and the event handling in handleMessage.
     */
    static final int REQUESTING_LIST = 0;
    static final int INITING_LIST = 1;
    static final int FRIEND_LIST = 2;
    static final int BLACK_LIST = 3;
    /**
     * Starts at 0. handlePacket sets FRIEND_LIST or BLACK_LIST on a new instance after removing an
     * entry.
     */
    public int state;
    
    /**
     * Private, so getInstance is the only way to create an instance.
     */
    private FriendManager() {
        this.menu = null;
        this.actionList = null;
        this.friendList = null;
        this.detailList = null;
        this.state = 0;
        this.addForm = null;
        this.nameField = null;
        this.addCommand = null;
        this.backCommand = null;
    }
    
       /**
        * Creates the instance on first use. After reset or clearInstance, the next call returns a
        * new instance with state 0 and no menu.
        */
       public static FriendManager getInstance() {
              if (FriendManager.instance == null) {
                     FriendManager.instance = new FriendManager();
              }
              return FriendManager.instance;
       }
       
       /**
        * Destroys the menu and drops the widget and form references. It also clears the static
        * instance, so the next getInstance call starts from scratch. The friend and blacklist
        * arrays are static and survive, which lets a new screen be built from the same data.
        */
       public final void reset() {
              if (this.menu != null) {
                     this.menu.destroy();
              }
              this.actionList = null;
              this.friendList = null;
              this.detailList = null;
              FriendManager.instance = null;
              this.addForm = null;
              this.nameField = null;
              this.addCommand = null;
              this.backCommand = null;
       }
       
       /**
        * Only forgets the shared instance and does not destroy its menu, unlike reset.
        */
       public static void clearInstance() {
              FriendManager.instance = null;
       }
       
       /**
        * Dispatches first on state and then on event.type. Each branch reads
        * friendList.selectedIndex as the row to act on.
        */
       public final void handleMessage(final Event event) {
              switch (this.state) {
              case REQUESTING_LIST:
                     // The friendList check covers the case where buildScreen found no friends and
                     // made no list. Otherwise the row's id goes into selectedId, and ADDFRIEND
                     // makes buildPacket write bytes 1 and 0 followed by that id.
                     if (event.type == 2) {
                            if (this.friendList == null) {
                                   return;
                            }
                            final int b = this.friendList.selectedIndex;
                            FriendManager.selectedId = friendIds[b];
                            FriendManager.pendingAction = FriendManager.ADDFRIEND;
                            GameScreen2.engine.send(FriendManager.FRIEND_REQUEST);
                            return;
                     }
                     else {
                            // Type 3 tears the screen down in every state except INITING_LIST.
                            if (event.type == 3) {
                                   this.reset();
                                   return;
                            }
                            break;
                     }
              // All events are ignored in this state.
              case INITING_LIST:
                     return;
              case FRIEND_LIST:
                     if (event.type == 3) {
                            this.reset();
                            return;
                     }
                     // Copies the selected row into the detail list one string at a time. The row
                     // length follows the packet that filled friends: 6 from the list reply, 2
                     // from the 201328256 reply.
                     if (event.type == 31) {
                            final int b2 = this.friendList.selectedIndex;
                            for (int length = FriendManager.friends[b2].length, i = 0; i < length; ++i) {
                                   this.detailList.setItemText(i, FriendManager.friends[b2][i]);
                            }
                            return;
                     }
                     if (event.type == 2) {
                            return;
                     }
                     // Id 9001 is the targetId buildScreen gives the first tab item. Switching
                     // there shows the selected friend's row and refreshes which actions are
                     // enabled.
                     if (event.type == FriendManager.CHANGE_TAB) {
                            if (event.id == 9001) {
                                   final int b3 = this.friendList.selectedIndex;
                                   this.detailList.setItemTexts(FriendManager.friends[b3]);
                                   this.showOperations(b3);
                                   return;
                            }
                            break;
                     }
                     else if (event.type == FriendManager.COMPLETE) {
                            // The action index picks the request. 0 invites the friend to the
                            // team, 1 sends the blacklist operation with mode 0, and 2 sends the
                            // delete request.
                            switch (this.actionList.selectedIndex) {
                            case 0: {
                                   String message = null;
                                   // inviteName is set before the checks run, so it keeps the name
                                   // even when the invite is refused.
                                   TeamManager.inviteName = FriendManager.friends[this.friendList.selectedIndex][0];
                                   // The checks run in order, and each failing one overwrites the
                                   // message, so the last failing check decides the alert. For
                                   // example, role 2 with 3 members ends with the team-size
                                   // message.
                                   if (TeamManager.role != 0 && TeamManager.role != 1) {
                                          message = "\u4f60\u4e0d\u662f\u961f\u957f\u4e0d\u80fd\u9080\u8bf7\uff01";
                                   }
                                   boolean b4 = false;
                                   // Linear search of TeamManager.members by name.
                                   for (int size = TeamManager.members.size(), i = 0; i < size; ++i) {
                                          if (TeamManager.inviteName.equals(((GameObj)TeamManager.members.elementAt(i)).name)) {
                                              b4 = true;
                                              break;
                                          }
                                   }
                                   if (b4) {
                                          message = "\u5df2\u5728\u961f\u4f0d\u4e2d!";
                                   }
                                   // Three members is the limit checked here.
                                   if (TeamManager.members.size() >= 3) {
                                          message = "\u961f\u4f0d\u4eba\u6570\u5df2\u6ee1!";
                                   }
                                   // Reached only when no check failed. 100663808 is one of the
                                   // command numbers that buildPacket hands to
                                   // TeamManager.buildPacket.
                                   if (message == null) {
                                          message = "\u5df2\u53d1\u51fa\u9080\u8bf7!";
                                          TeamManager.pendingAction = 1;
                                          TeamManager.inviteMode = 1;
                                          GameScreen2.engine.send(100663808);
                                   }
                                   DialogManager.showAlert(message);
                                   return;
                            }
                            case 1: {
                                   // Mode 0 makes buildPacket write friendIds[selectedIndex]. On a
                                   // result of 1, the reply removes that friend from friends and
                                   // friendIds.
                                   FriendManager.blacklistMode = 0;
                                   selectedIndex = friendList.selectedIndex;
                                   GameScreen2.engine.send(FriendManager.BLACKLIST_OPERATION_REQUEST);
                                   return;
                            }
                            case 2: {
                            	// buildPacket writes friendIds[selectedIndex] for this command.
                            	// The 201327232 reply removes the same index when its result byte
                            	// is 1.
                            	selectedIndex = friendList.selectedIndex;
                            	GameScreen2.engine.send(FriendManager.DELETE_FRIEND_REQUEST);
                                   break;
                            }
                            default:
                            	break;
                            }
                            return;
                     }
                     else {
                            break;
                     }
              // Works like FRIEND_LIST, but with no type 31 handling and no enabling or disabling
              // of actions.
              case BLACK_LIST:
                     if (event.type == 3) {
                            this.reset();
                            return;
                     }
                     if (event.type == 2) {
                            return;
                     }
                     if (event.type == FriendManager.CHANGE_TAB) {
                            // Only the detail tab is refreshed; the blacklist actions are never
                            // filtered.
                            if (event.id == 9001) {
                                   final int b5 = this.friendList.selectedIndex;
                                   this.detailList.setItemTexts(FriendManager.blacklist[b5]);
                                   return;
                            }
                            break;
                     }
                     else if (event.type == FriendManager.COMPLETE) {
                            // Action 0 sends the blacklist operation with mode 1 on blacklistIds.
                            // Action 1 sends FRIEND_REQUEST with DELETE, for which buildPacket
                            // writes byte 0 and blacklistIds[selectedIndex]. A reply of 1 then
                            // removes that entry and rebuilds the blacklist screen.
                            switch (this.actionList.selectedIndex) {
                            case 0:
                                   FriendManager.blacklistMode = 1;
                                   FriendManager.selectedIndex = this.friendList.selectedIndex;
                                   GameScreen2.engine.send(FriendManager.BLACKLIST_OPERATION_REQUEST);
                                   return;
                            case 1:
                                   FriendManager.pendingAction = FriendManager.DELETE;
                                   FriendManager.selectedIndex = this.friendList.selectedIndex;
                                   GameScreen2.engine.send(FriendManager.FRIEND_REQUEST);
                                   break;
                            default:
                            	break;
                            }
                            break;
                     }
                     else {
                            break;
                     }
              default:
            	  break;
              }
       }
       
       /**
        * Disables the first action when the row's status equals the text handlePacket stores for a
        * status byte of 0, and enables it otherwise. This is the action handleMessage treats as a
        * team invite.
        */
       private void showOperations(final int n) {
              if (FriendManager.friends[n][1].equals("\u79bb\u7ebf")) {
                     this.actionList.disableItem((byte)0);
              }
              else {
                     this.actionList.enableItem(0);
              }
       }
       
       /**
        * INVITE makes buildPacket send the target's id.
        */
       public static void requestList() {
              FriendManager.pendingAction = FriendManager.INVITE;
              // The reply, handled under 201326976, picks its alert by reading pendingAction when
              // it arrives. A later change before the reply would show a different alert.
              GameScreen2.engine.send(FriendManager.FRIEND_REQUEST);
       }
       
       /**
        * Builds a screen only when no menu exists, using the current state to choose the layout.
        */
       private void buildScreen() {
              if (this.menu != null) {
                     return;
              }
              switch (this.state) {
              case REQUESTING_LIST: {
                     // Lists the name of every friends row, without the zero-id cutoff the
                     // FRIEND_LIST layout uses.
                     this.menu = new PagedMenu("\u67e5\u8be2\u597d\u53cb", DialogManager.screenWidth, DialogManager.screenHeight);
                     this.menu.targetId = 9000;
                     String[] array = null;
                     if (FriendManager.friends != null && FriendManager.friends.length != 0) {
                            array = new String[FriendManager.friends.length];
                            for (int length = array.length, i = 0; i < length; ++i) {
                                   array[i] = FriendManager.friends[i][0];
                            }
                            this.friendList = new ListPanel(DialogManager.root, 150, array);
                            this.menu.insertChild(0, this.friendList);
                     }
                     // The left label is given text only when a name list exists; otherwise it
                     // stays empty.
                     if (array != null) {
                            this.menu.setLabels(0, "\u52a0\u4e3a\u597d\u53cb", "\u8fd4\u56de");
                     }
                     else {
                            this.menu.setLabels(0, "", "\u8fd4\u56de");
                     }
                     return;
              }
              case FRIEND_LIST: {
                     String[] array = null;
                     // Shows an empty list when the first id is 0. Example: deleting the only
                     // friend shifts nothing and sets friendIds[0] to 0, so this branch runs.
                     if (FriendManager.friendIds == null || FriendManager.friendIds.length == 0 || FriendManager.friendIds[0] == 0) {
                            this.menu = new PagedMenu("\u597d\u53cb\u5217\u8868", DialogManager.screenWidth, DialogManager.screenHeight);
                            this.menu.targetId = 9000;
                            this.menu.setLabels(0, "", "\u8fd4\u56de");
                            return;
                     }
                     // count the leading entries with a non-zero id
                     int n = 0;
                     // The loop is bounded by friends.length while it reads friendIds.
                     // handlePacket always allocates both arrays with the same length. Example:
                     // ids {5,8,0} give n = 2.
                     for (int length2 = FriendManager.friends.length, j = 0; j < length2 && FriendManager.friendIds[j] != 0; ++j, ++n) {}
                     array = new String[n];
                     for (int length3 = array.length, k = 0; k < length3; ++k) {
                            array[k] = FriendManager.friends[k][0];
                     }
                     if (array != null) {
                            final String[] array2 = { "\u597d\u53cb\u5217\u8868", "\u597d\u53cb\u8be6\u7ec6\u4fe1\u606f" };
                            // Two tabs: the name list and the detail list.
                            this.menu = new PagedMenu(array2, DialogManager.screenWidth, DialogManager.screenHeight);
                            this.menu.targetId = 9000;
                            this.friendList = new ListPanel(DialogManager.root, 150, array);
                            // The detail list starts on row 0, matching the showOperations(0) call
                            // below.
                            this.detailList = new ListPanel(DialogManager.root, 150, FriendManager.friends[0]);
                            this.menu.insertChild(0, this.friendList);
                            this.menu.insertChild(1, this.detailList);
                            // handleMessage's CHANGE_TAB branch matches the 9001 given to the
                            // first tab item.
                            this.menu.getItem(0).targetId = 9001;
                            this.menu.getItem(1).targetId = 9002;
                            this.friendList.targetId = 9003;
                            this.actionList = new OptionList(GameData.FRIEND_ACTIONS);
                            this.friendList.setScrollBar(this.actionList);
                            // Only the first tab carries the operations label; the detail tab
                            // offers only the return label.
                            this.menu.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
                            this.menu.setLabels(1, "", "\u8fd4\u56de");
                            this.showOperations(0);
                            return;
                     }
                     this.menu = new PagedMenu("\u597d\u53cb\u5217\u8868", DialogManager.screenWidth, DialogManager.screenHeight);
                     this.menu.targetId = 9000;
                     this.menu.setLabels(0, "", "\u8fd4\u56de");
                     return;
              }
              case BLACK_LIST: {
                     String[] array = null;
                     // Same layout as the friend list, but the count loop here is bounded by
                     // blacklistIds.length.
                     if (FriendManager.blacklistIds == null || FriendManager.blacklistIds.length == 0 || FriendManager.blacklistIds[0] == 0) {
                            this.menu = new PagedMenu("\u9ed1\u540d\u5355\u5217\u8868", DialogManager.screenWidth, DialogManager.screenHeight);
                            this.menu.targetId = 9000;
                            this.menu.setLabels(0, "", "\u8fd4\u56de");
                            return;
                     }
                     int n2 = 0;
                     for (int length4 = FriendManager.blacklistIds.length, l = 0; l < length4 && FriendManager.blacklistIds[l] != 0; ++l, ++n2) {}
                     array = new String[n2];
                     for (int length5 = array.length, n3 = 0; n3 < length5; ++n3) {
                            array[n3] = FriendManager.blacklist[n3][0];
                     }
                     if (array != null) {
                            final String[] array3 = { "\u9ed1\u540d\u5355\u5217\u8868", "\u9ed1\u540d\u5355\u8be6\u7ec6\u4fe1\u606f" };
                            this.menu = new PagedMenu(array3, DialogManager.screenWidth, DialogManager.screenHeight);
                            this.menu.targetId = 9000;
                            this.friendList = new ListPanel(DialogManager.root, 150, array);
                            this.detailList = new ListPanel(DialogManager.root, 150, FriendManager.blacklist[0]);
                            this.menu.insertChild(0, this.friendList);
                            this.menu.insertChild(1, this.detailList);
                            this.menu.getItem(0).targetId = 9001;
                            this.menu.getItem(1).targetId = 9002;
                            this.friendList.targetId = 9003;
                            // showOperations is not called here, so the blacklist actions keep
                            // whatever state OptionList gives them.
                            this.actionList = new OptionList(GameData.BLACKLIST_ACTIONS);
                            this.friendList.setScrollBar(this.actionList);
                            this.menu.setLabels(0, "\u64cd\u4f5c", "\u8fd4\u56de");
                            this.menu.setLabels(1, "", "\u8fd4\u56de");
                            return;
                     }
                     this.menu = new PagedMenu("\u9ed1\u540d\u5355\u5217\u8868", DialogManager.screenWidth, DialogManager.screenHeight);
                     this.menu.targetId = 9000;
                     this.menu.setLabels(0, "", "\u8fd4\u56de");
                     break;
              }
              default: {
                     break;
              }
              }
       }
       
       /**
        * The two commands and the form are created once and reused. A new TextField, empty and
        * capped at 6 characters, is made on every call so no earlier text remains.
        */
       public final void showAddFriendForm() {
              if (this.addCommand == null) {
                     this.addCommand = new Command("\u52a0\u4e3a\u597d\u53cb", 4, 2);
                     this.backCommand = new Command("\u8fd4\u56de", 2, 2);
              }
              this.nameField = new TextField("", "", 6, 0);
              if (this.addForm == null) {
                     (this.addForm = new Form("\u6dfb\u52a0\u597d\u53cb")).addCommand(this.addCommand);
                     this.addForm.addCommand(this.backCommand);
                     this.addForm.setCommandListener(this);
              }
              // The fresh, empty field takes the place of the last one.
              this.addForm.deleteAll();
              this.addForm.append(this.nameField);
              // Replaces the game screen with the form until commandAction switches back.
              GameScreen2.instance.midlet.display.setCurrent(this.addForm);
       }
       
       /**
        * Add sends FRIEND_REQUEST with APPLYADDFRIEND only when the trimmed text is non-empty.
        * Blank input just returns to the game. Back resets the friend screen. Both paths restore
        * GameScreen2.instance as the current display.
        */
       public final void commandAction(final Command command, final Displayable displayable) {
              if (command == this.addCommand) {
                     FriendManager.inputText = this.nameField.getString().trim();
                     FriendManager.pendingAction = FriendManager.APPLYADDFRIEND;
                     if (FriendManager.inputText != null && !FriendManager.inputText.trim().equals("")) {
                            GameScreen2.engine.send(FriendManager.FRIEND_REQUEST);
                     }
              }
              else if (command == this.backCommand) {
                     this.reset();
              }
              GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);
       }
       
       /**
        * Taken from the list reply and sent back by buildPacket for 201327360. 0 builds the friend
        * screen; 1 and 2 hand the names to the chat manager's submenu.
        */
       public static byte friendMode = 0;
       /**
        * List-reply rows hold six strings: name, status, job, level text and two further strings,
        * the last given a default text when empty. Rows from the 201328256 reply hold only name
        * and job.
        */
       public static String[][] friends = null;
       public static int[] friendIds = null;
       /**
        * Row index of the entry being acted on. It is set before a request and read by both
        * buildPacket and the reply handler, so it must still point at the same row when the reply
        * arrives.
        */
       public static int selectedIndex = 0;
       /**
        * Id sent with ADDFRIEND and INVITE. The DELETE case of buildPacket overwrites it with a
        * blacklist id.
        */
       public static int selectedId = 0;
       /**
        * buildPacket's cases use the same command numbers as literals.
        */
       private static final int FRIEND_REQUEST = 201326848;
       private static final int DELETE_FRIEND_REQUEST = 201327104;
       private static final int BLACKLIST_OPERATION_REQUEST = 201327872;
       public static byte pendingAction;
       /**
        * Event type values that handleMessage compares against event.type.
        */
       private static final int COMPLETE = -1979841759;
       private static final int CHANGE_TAB = 889036832;
       /**
        * Created lazily by showAddFriendForm and nulled by reset, so the next call builds a new
        * form.
        */
       private Form addForm;
       private TextField nameField;
       private Command addCommand;
       private Command backCommand;
       
       /**
        * Parses a reply by command number. Cases that break go on to the buildScreen call at the
        * end; cases that return skip it. A rebuild happens only if the current instance has no
        * menu.
        */
       public static void handlePacket(final int n, final byte[] array) {
              final PacketBuffer packetBuffer = new PacketBuffer(array);
              switch (n) {
              case 201327232: {
                     final byte result = packetBuffer.readByte();
                     if (result == 1) {
                            // Removes the entry at selectedIndex without shrinking the arrays.
                            // Example: ids {5,8,9} with selectedIndex 0 become {8,9,0}, and the
                            // last friends row becomes null.
                            final int length = FriendManager.friendIds.length;
                            // shift the following entries over the removed one
                            for (int i = FriendManager.selectedIndex; i < length - 1; ++i) {
                                   FriendManager.friendIds[i] = FriendManager.friendIds[i + 1];
                                   FriendManager.friends[i] = FriendManager.friends[i + 1];
                            }
                            FriendManager.friendIds[length - 1] = 0;
                            FriendManager.friends[length - 1] = null;
                            // reset clears the shared instance, so getInstance() creates a new
                            // one. The state is set on it, and the break leads to buildScreen on
                            // that same new instance.
                            getInstance().reset();
                            getInstance().state = FRIEND_LIST;
                            break;
                     }
                     // Result 0 shows an alert; any other value is ignored.
                     if (result == 0) {
                            DialogManager.showAlert("\u6dfb\u52a0\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                            return;
                     }
                     return;
              }
              case 201327488: {
                     // Each entry is read in this order: int id, name, status byte, two strings,
                     // job byte, level byte. The read order differs from the slot order, because
                     // slots 4 and 5 are read before slots 2 and 3.
                     FriendManager.friendMode = packetBuffer.readByte();
                     final int n3 = packetBuffer.readByte();
                     // readByte yields a signed byte, so a count of 128 or more arrives negative.
                     // Such a count is ignored and the old arrays are kept.
                     if (n3 < 0) {
                            return;
                     }
                     FriendManager.friends = (String[][])null;
                     FriendManager.friendIds = null;
                     // New arrays replace the old data completely, including any trailing zero ids
                     // left by removals.
                     FriendManager.friends = new String[n3][6];
                     FriendManager.friendIds = new int[n3];
                     for (int j = 0; j < n3; ++j) {
                            FriendManager.friendIds[j] = packetBuffer.readInt();
                            FriendManager.friends[j][0] = packetBuffer.readUTF2();
                            // A status byte of 0 maps to the first text and any other value to the
                            // second. showOperations compares against the first.
                            FriendManager.friends[j][1] = ((packetBuffer.readByte() == 0) ? "\u79bb\u7ebf" : "\u5728\u7ebf");
                            FriendManager.friends[j][4] = packetBuffer.readUTF2();
                            FriendManager.friends[j][5] = packetBuffer.readUTF2();
                            if (FriendManager.friends[j][5].length() == 0) {
                                   FriendManager.friends[j][5] = "\u65e0\u6c0f\u65cf";
                            }
                            // Job bytes outside GameData.JOB_NAMES become "" through jobName.
                            FriendManager.friends[j][2] = jobName(packetBuffer.readByte());
                            // The level number is followed by a suffix, so byte 12 becomes "12"
                            // plus that suffix.
                            FriendManager.friends[j][3] = new StringBuffer().append(packetBuffer.readByte()).append("\u7ea7").toString();
                     }
                     switch (FriendManager.friendMode) {
                     case 0: {
                            // Builds only if no menu exists yet, so an open friend screen is not
                            // refreshed by this reply.
                            getInstance().buildScreen();
                            return;
                     }
                     case 1:
                     case 2:
                     {
                            // n3 came from a non-negative byte and is at most 127, so the length
                            // always fits the byte cast below.
                            if (n3 != 0) {
                                   final byte b = (byte)FriendManager.friendIds.length;
                                   final String[] array2 = new String[b];
                                   for (int k = 0; k < b; ++k) {
                                          array2[k] = FriendManager.friends[k][0];
                                   }
                                   // The notice is dismissed before either the submenu or the
                                   // no-friends alert is shown.
                                   DialogManager.dismissNotice();
                                   ChatManager.getInstance().friendList.subMenu.showSubMenu(array2);
                                   return;
                            }
                            DialogManager.dismissNotice();
                            DialogManager.showAlert("\u4f60\u6ca1\u6709\u597d\u53cb!");
                            break;
                     }
                     default:
                    	 break;
                     }
                     return;
              }
              case 201327744: {
                     // Each entry is read in this order: int id, name, status byte, job byte,
                     // level byte. Counts that read as negative are ignored, as in the friend list
                     // reply.
                     final int count = packetBuffer.readByte();
                     if (count < 0) {
                            return;
                     }
                     FriendManager.blacklist = (String[][])null;
                     FriendManager.blacklistIds = null;
                     FriendManager.blacklist = new String[count][4];
                     FriendManager.blacklistIds = new int[count];
                     for (int l = 0; l < count; ++l) {
                            FriendManager.blacklistIds[l] = packetBuffer.readInt();
                            FriendManager.blacklist[l][0] = packetBuffer.readUTF2();
                            FriendManager.blacklist[l][1] = ((packetBuffer.readByte() == 0) ? "\u79bb\u7ebf" : "\u5728\u7ebf");
                            FriendManager.blacklist[l][2] = jobName(packetBuffer.readByte());
                            FriendManager.blacklist[l][3] = new StringBuffer().append("").append(packetBuffer.readByte()).append("\u7ea7").toString();
                     }
                     // Builds only when no menu is open, using the instance's current state.
                     getInstance().buildScreen();
                     return;
              }
              // The blacklistMode set when the request was sent decides which list drops the entry
              // at selectedIndex. That in turn decides whether the friend screen or the blacklist
              // screen is rebuilt.
              case 201328000: {
                     final byte result = packetBuffer.readByte();
                     if (result == 1) {
                            if (FriendManager.blacklistMode == 0) {
                                   final int length2 = FriendManager.friendIds.length;
                                   for (int n4 = FriendManager.selectedIndex; n4 < length2 - 1; ++n4) {
                                          FriendManager.friendIds[n4] = FriendManager.friendIds[n4 + 1];
                                          FriendManager.friends[n4] = FriendManager.friends[n4 + 1];
                                   }
                                   FriendManager.friendIds[length2 - 1] = 0;
                                   FriendManager.friends[length2 - 1] = null;
                                   getInstance().reset();
                                   getInstance().state = FRIEND_LIST;
                                   break;
                            }
                            final int length3 = FriendManager.blacklistIds.length;
                            for (int n5 = FriendManager.selectedIndex; n5 < length3 - 1; ++n5) {
                                   FriendManager.blacklistIds[n5] = FriendManager.blacklistIds[n5 + 1];
                                   FriendManager.blacklist[n5] = FriendManager.blacklist[n5 + 1];
                            }
                            FriendManager.blacklistIds[length3 - 1] = 0;
                            FriendManager.blacklist[length3 - 1] = null;
                            getInstance().reset();
                            getInstance().state = BLACK_LIST;
                            break;
                     }
                     else {
                            if (result == 0) {
                                   DialogManager.showAlert("\u5220\u9664\u5931\u8d25");
                                   return;
                            }
                            return;
                     }
              }
              // The count is a full int, so it is checked against the packet length before
              // allocating. Each entry starts with a 4-byte id, so this bounds the arrays by the
              // packet size.
              case 201328256: {
                     final int count = packetBuffer.readInt();
                     if (count < 0 || count > array.length) {
                            return;
                     }
                     // Replaces friends with two-string rows (name and job). The break then leads
                     // to buildScreen.
                     FriendManager.friends = new String[count][2];
                     FriendManager.friendIds = new int[count];
                     for (int n6 = 0; n6 < count; ++n6) {
                            FriendManager.friendIds[n6] = packetBuffer.readInt();
                            FriendManager.friends[n6][0] = packetBuffer.readUTF2();
                            FriendManager.friends[n6][1] = jobName(packetBuffer.readByte());
                     }
                     break;
              }
              // Team commands are passed to TeamManager with the buffer that is already open.
              case 100663680:
              case 100663936:
              case 100664192:
            	  TeamManager.getInstance();
            	  TeamManager.handlePacket(n, packetBuffer);
            	  return;
              // Reply to FRIEND_REQUEST. The result byte and the pendingAction still set from the
              // request choose the alert.
              case 201326976:{
            	  byte result = packetBuffer.readByte();
            	  if (result == 1){
                 		switch (pendingAction)
                 		{
                 		// Removes the entry by shifting, as the other removals do. It then
                 		// rebuilds the blacklist screen here, because this case returns and skips
                 		// the buildScreen at the end.
                 		case DELETE:{
                 			int len= FriendManager.blacklistIds.length;
                 			for (int i = FriendManager.selectedIndex; i < len - 1; i++)
                 			{
                 				FriendManager.blacklistIds[i]=FriendManager.blacklistIds[i+1];
                 				FriendManager.blacklist[i]=FriendManager.blacklist[i+1];
                 			}
                 			FriendManager.blacklistIds[len-1]=0;
                 			FriendManager.blacklist[len-1]=null;
                 			getInstance().reset();
                 			getInstance().state=BLACK_LIST;
                 			getInstance().buildScreen();
                 			break;
                 		}
                 		case INVITE:{
                 			DialogManager.showAlert("\u6dfb\u52a0\u597d\u53cb\u6210\u529f\uff01");
                 			break;
                 		}
                 		case ADDFRIEND:{
                 			DialogManager.showAlert("添加好友成功");
                 			break;
                 		}
                 		case APPLYADDFRIEND:{
                 			DialogManager.showAlert("添加好友成功");
                 			break;
                 		}
                 		case SENDMSG:{
                 			DialogManager.showAlert("添加好友成功");
                 			break;
                 		}
                 		default:
                 			break;
                 		}
                 		return;
            	  }
            	  // A result of 0 shares one message for DELETE, INVITE and ADDFRIEND. Results
            	  // other than 0 and 1 show nothing.
            	  if (result == 0){
            		  switch (pendingAction)
                      {
                      case DELETE:
                      case INVITE:
                      case ADDFRIEND:{
                    	  DialogManager.showAlert("您已经有这个好友或您的好友数量已达到上限");
                    	  break;
                      }
                      case APPLYADDFRIEND:{
                    	  DialogManager.showAlert("添加好友失败");
                    	  break;
                      }
                      case SENDMSG:{
                    	  DialogManager.showAlert("添加好友失败");
                    	  break;
                      }
                      default:
                    	  break;
                      }
            		  return;
            	  }
            	  return;
              }
              default:
                     return;
              }
              // Reached only by cases that break out of the switch.
              getInstance().buildScreen();
       }
       
       /**
        * Indexes outside the table, such as -1 or JOB_NAMES.length, give "" instead of throwing.
        */
       private static String jobName(final int index) {
              if (index < 0 || index >= GameData.JOB_NAMES.length) {
                     return "";
              }
              return GameData.JOB_NAMES[index];
       }
       
       /**
        * Writes the request body for command n from the shared statics. Commands not listed get a
        * body with nothing written to it.
        */
       public static byte[] buildPacket(final int n) {
              PacketBuffer packetBuffer = new PacketBuffer();
              switch (n) {
              case 201327360: {
                     packetBuffer.writeByte(FriendManager.friendMode);
                     break;
              }
              // Uses the same selectedIndex that the 201327232 reply later uses to remove the
              // entry.
              case 201327104: {
                     packetBuffer.writeInt(FriendManager.friendIds[FriendManager.selectedIndex]);
                     break;
              }
              // The mode byte is followed by an id taken from the list that the mode names.
              case 201327872: {
                     packetBuffer.writeByte(FriendManager.blacklistMode);
                     if (FriendManager.blacklistMode == 0) {
                            packetBuffer.writeInt(FriendManager.friendIds[FriendManager.selectedIndex]);
                            break;
                     }
                     packetBuffer.writeInt(FriendManager.blacklistIds[FriendManager.selectedIndex]);
                     break;
              }
              // DELETE writes byte 0 followed by an int id. Every other action writes byte 1, then
              // either byte 0 with an int id or byte 1 with a UTF name.
              case 201326848:{
                     switch (pendingAction){
                     case INVITE:{
                    	 packetBuffer.writeByte((byte)1);
                    	 // The target menu's player, whose id is written.
                    	 selectedId = EntityManager.target.id;
                    	 packetBuffer.writeByte((byte)0);
                    	 packetBuffer.writeInt(selectedId);
                    	 break;
                     }
                     case DELETE:{
                    	 packetBuffer.writeByte((byte)0);
                    	 // selectedId is overwritten with the blacklist entry's id before it is
                    	 // written.
                    	 selectedId = blacklistIds[selectedIndex];
                    	 packetBuffer.writeInt(selectedId);
                    	 break;
                     }
                     case APPLYADDFRIEND:{
                    	 packetBuffer.writeByte((byte)1);
                    	 packetBuffer.writeByte((byte)1);
                    	 // inputText was trimmed and checked non-empty in commandAction before
                    	 // sending.
                    	 packetBuffer.writeUTF(inputText);
                    	 break;
                     }
                     case ADDFRIEND:{
                    	 packetBuffer.writeByte((byte)1);
                    	 packetBuffer.writeByte((byte)0);
                    	 packetBuffer.writeInt(selectedId);
                    	 break;
                     }
                     case SENDMSG:{
                    	 packetBuffer.writeByte((byte)1);
                    	 packetBuffer.writeByte((byte)1);
                    	 packetBuffer.writeUTF(inputText);
                    	 break;
                     }
                     default:
                    	 break;
                     }
                     break;
              }
              // Team commands return TeamManager's bytes directly and skip the toByteArray call
              // below.
              case 100663552:
              case 100663808:
              case 100664064:
                     return TeamManager.buildPacket(n, packetBuffer);
              default:
                     break;
              }
              return packetBuffer.toByteArray();
       }

}
