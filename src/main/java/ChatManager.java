/*
 * Holds the game's shared chat state and runs the chat screen. receiveMessage parses incoming chat
 * packets, drops blocked or invalid channels, and records each line through addHistory, which
 * keeps a 20-entry history and also feeds GameScreen's message lines. When the chat form is
 * showing, appendItem adds the line there too. Outgoing text passes from the send command through
 * a per-mode cooldown to the engine's send with code 83886336, and buildPacket with that same code
 * serializes pendingText, chatMode and chatTargetId. handleEvent drives the option list built by
 * openContactList, choosing a channel, a recent sender or a friend before prepareChatForm builds
 * the form.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 聊天管理器
 */
public final class ChatManager
    implements CommandListener, ItemCommandListener
{
    /**
     * Single instance, created at the end of the static initializer, after every static field it
     * relies on is set.
     */
    private static ChatManager instance;

    /**
     * Names that are refused as contacts in rememberContact and as reply targets in the item
     * commandAction.
     */
    public static String[] channelNames = { "\u961f\u4f0d\u6d88\u606f", "\u4e16\u754c\u6d88\u606f", "\u6c0f\u65cf\u6d88\u606f" };

    public OptionList friendList;

    /**
     * Maps each StringItem on the chat form to the sender id it came with, so a reply can find its
     * target. Entries are removed when appendItem trims the form and cleared by resetChatForm.
     */
    private Hashtable itemIds;

    /**
     * Name of the private-chat partner, used in the input label and passed to rememberContact when
     * sending in mode 1.
     */
    public static String chatTarget;

    public static String _msgSender;
    public static String _msgText;

    public static String _currentMsg;
    /**
     * Channel of the latest message: an index into GameData.channelPrefixes and channelColors and
     * a bit of GameData.channelMask. It is set to 7 for local status notices.
     */
    public static byte _msgType;

    /**
     * Parallel to recentMessages and recentChannels: slot 0 is the newest, and addHistory shifts
     * all three together.
     */
    public static int[] messageIds;

    public static String[] recentMessages;

    public static int[] recentChannels;

    /**
     * Mode byte written first in each outgoing packet and used as the index into lastSendTimes and
     * sendCooldowns, so it must stay between 0 and 7. Mode 1 sends to chatTargetId, and mode 5 is
     * refused when TeamManager.memberCount is 0.
     */
    public static byte chatMode;
    public static int chatTargetId;

    /**
     * System time in milliseconds of the last accepted send per mode. It starts at zero, so the
     * first send in any mode passes the cooldown.
     */
    public static long[] lastSendTimes;

    /**
     * Minimum milliseconds between sends, indexed by chatMode: for example, mode 2 must wait 30000
     * ms and mode 0 has no wait.
     */
    public static final short[] sendCooldowns =
    {
        0, 5000, 30000, 5000, 5000, 5000, 5000, 5000
    };

    /**
     * When true, the form lists only history lines that start with channel prefix 1, and new
     * incoming lines are appended only when their type is 1.
     */
    public static boolean privateChat;

    public Form chatForm;

    public TextField inputField;

    public Command sendCommand;
    public Command backCommand;

    public static Command replyCommand = null;

    /**
     * Recent sender names, parallel to senderIds, newest first, at most six entries.
     */
    public static Vector messageTexts = new Vector();

    public static Vector senderIds = new Vector();

    /**
     * Set while handleEvent copies messageTexts and senderIds, so rememberContact changes neither
     * vector between the two copies and they stay aligned.
     */
    public static boolean listLocked = false;

    /**
     * Snapshot of senderIds matching the recent-sender submenu, where index i picks
     * senderIdArray[i] and index length selects the friends entry.
     */
    public static Integer[] senderIdArray = null;

    public static String pendingText = "";

    static
    {
        _currentMsg = "\u6b22\u8fce\u6765\u5230\u5929\u52ab\u4e16\u754c";
        // The char literal is octal 24, which is 20, so the history holds 20 lines.
        messageIds = new int['\024'];
        recentMessages = new String['\024'];
        recentChannels = new int['\024'];
        chatMode = 4;
        chatTargetId = 0;
        lastSendTimes = new long[8];
        privateChat = false;
        instance = new ChatManager();
    }

    private ChatManager()
    {
        friendList = null;
        itemIds = new Hashtable();
    }

    public static ChatManager getInstance()
    {
        return instance;
    }

    /**
     * Records a sender at the front of the recent-contact list. Nothing changes while the list is
     * locked, and the caller's own id, empty names and channel names are ignored.
     */
    private static void rememberContact(String senderName, int senderId)
    {
        if (listLocked)
        {
            return;
        }
        if (senderId == Player.getInstance().id)
        {
            return;
        }
        if (senderName == null || senderName.equals(""))
        {
            return;
        }
        int channelCount = channelNames.length;

        for (int j = 0; j < channelCount; j++)
        {
            if (channelNames[j].equals(senderName))
            {
                return;
            }
        }

        int contactCount = senderIds.size();

        for (int i = 0; i < contactCount; i++)
        {
            Integer existingId = (Integer) senderIds.elementAt(i);

            // A sender already known is moved to the front, under the name it now sends with,
            // rather than added twice, so the list never holds a duplicate id.
            if (existingId.intValue() == senderId)
            {
                if (i != 0)
                {
                    senderIds.removeElementAt(i);
                    messageTexts.removeElementAt(i);
                    senderIds.insertElementAt(new Integer(senderId), 0);
                    messageTexts.insertElementAt(senderName, 0);
                }
                else
                {
                    messageTexts.setElementAt(senderName, 0);
                }
                return;
            }
        }

        // At six contacts the oldest, last entry is dropped first: a seventh new id pushes out
        // index 5, keeping the two vectors at six.
        if (senderIds.size() >= 6)
        {
            senderIds.removeElementAt(senderIds.size() - 1);
            messageTexts.removeElementAt(messageTexts.size() - 1);
        }

        senderIds.insertElementAt(new Integer(senderId), 0);
        messageTexts.insertElementAt(senderName, 0);
    }

    /**
     * Only command 83886464 is handled. Its payload is a type byte, an int sender id, the sender
     * name and the text, and for type 1 a status byte as well.
     */
    public static void receiveMessage(int cmd, byte[] data)
    {
        String text = null;

        PacketBuffer stream = new PacketBuffer(data);

        switch (cmd)
        {
        case 83886464:
            _msgType = stream.readByte();

            int senderId = stream.readInt();

            String senderName = stream.readUTF2();
            text = stream.readUTF2();

            // Rejects a type that cannot index both prefix and color arrays before either is read
            // here or in addHistory.
            if (_msgType < 0 || _msgType >= GameData.channelPrefixes.length || _msgType >= GameData.channelColors.length)
            {
                return;
            }

            // 该频道已被屏蔽
            if ((1 << _msgType & GameData.channelMask) != 0)
            {
                return;
            }

            // For private messages, status 0 or 2 is turned into a local type-7 notice that goes
            // to history only: the sender is not remembered and the form gets nothing.
            if (_msgType == 1)
            {
                byte statusCode = stream.readByte();

                if (statusCode == 0)
                {
                    _msgType = 7;
                    _currentMsg = "\u5bf9\u65b9\u5df2\u7ecf\u79bb\u7ebf\uff01";
                    addHistory(_msgType, _currentMsg);
                    return;
                }

                if (statusCode == 2)
                {
                    _msgType = 7;
                    _currentMsg = "\u5bf9\u65b9\u5df2\u5c06\u4f60\u7684\u53d1\u8a00\u5c4f\u853d\uff01";
                    addHistory(_msgType, _currentMsg);
                    return;
                }
            }

            if (_msgType != 6)
            {
                rememberContact(senderName, senderId);
            }

            _msgSender = senderName;
            _msgText = text.replace('[', '(').replace(']', ')');
            // The line is laid out as prefix, name, colon, text. Reply recovers the name from
            // character 3 up to the first colon, so this layout relies on a three-character
            // prefix.
            _currentMsg = GameData.channelPrefixes[_msgType] + _msgSender + ":" + _msgText;

            addHistory(_msgType, _currentMsg);
            // Set after addHistory, because addHistory shifts messageIds too; this pairs the id
            // with the text just stored in slot 0.
            messageIds[0] = senderId;

            // In private chat only type-1 lines reach the form; otherwise every accepted line
            // does, and appendItem still returns unless the form is open.
            if (privateChat)
            {
                if (!privateChat || _msgType != 1)
                {
                    break;
                }
            }
            instance.appendItem(recentMessages[0], messageIds[0]);
            break;
        }
    }

    /**
     * Serializes an outgoing packet for the given command code. Any skipped case or unknown code
     * returns the bytes of an empty buffer.
     */
    public static byte[] buildPacket(int type)
    {
        PacketBuffer out = new PacketBuffer();

        switch (type)
        {
        case 83886336:
            // Team mode 5 with no team members sends nothing.
            if (chatMode == 5 && TeamManager.memberCount == 0)
            {
                break;
            }

            // Line breaks become spaces, so "hi\nthere" is sent as "hi there". Text that is blank
            // after trimming produces an empty packet.
            pendingText = pendingText.replace('\n', ' ').replace('\r', ' ');

            if (pendingText.trim().equals(""))
            {
                break;
            }

            // The layout is a mode byte, the target id as an int, then the UTF text.
            out.writeByte(chatMode);
            out.writeInt(chatTargetId);
            out.writeUTF(pendingText);

            // A private send also records its target, so people written to appear in the recent
            // contacts as well as people heard from.
            if (chatMode == 1)
            {
                rememberContact(chatTarget, chatTargetId);
            }

            break;

        // Sends the channel-block mask alone as a single byte.
        case 83886592:
            out.writeByte(GameData.channelMask);
            break;
        }

        return out.toByteArray();
    }

    /**
     * Shifts the three history arrays down one slot, losing the 20th entry, then stores the new
     * line in slot 0. type must be a valid index into GameData.channelColors.
     */
    public static void addHistory(byte type, String text)
    {
        int j = recentMessages.length - 1;

        for (int i = j; i > 0; i--)
        {
            recentMessages[i] = recentMessages[i - 1];
            recentChannels[i] = recentChannels[i - 1];
            messageIds[i] = messageIds[i - 1];
        }

        recentMessages[0] = text;
        recentChannels[0] = GameData.channelColors[type];

        // The line is wrapped to the screen width minus 4. Each wrapped piece is queued with its
        // type for the game screen, and the message timer is restarted.
        String[] wrapped = TextLabel.wrapText(text, GameScreen2.screenWidth - 4, GameScreen2.defaultFont);
        int lineCount = wrapped.length;

        for (int i = 0; i < lineCount; i++)
        {
            GameScreen.messageTypes.addElement(new Byte(type));
            GameScreen.messages.addElement(wrapped[i]);
        }

        GameScreen.resetMessageTimer();
    }

    /**
     * Adds one line to an open chat form, newest first. It returns when the form is absent, its
     * title does not match the one prepareChatForm sets, or the text is blank.
     */
    private void appendItem(String text, int messageId)
    {
        if (chatForm == null || ((Screen) chatForm).getTitle() != "\u804a\u5929")
        {
            return;
        }
        if (text == null || text.trim().equals(""))
        {
            return;
        }

        Item item = new StringItem("", text + "\n");

        if (replyCommand == null)
        {
            replyCommand = new Command("\u56de\u590d", 8, 2);
        }

        item.addCommand(replyCommand);
        chatForm.addCommand(replyCommand);
        item.setItemCommandListener(instance);
        itemIds.put(item, new Integer(messageId));
        // Inserting at index 1 keeps the input field at index 0 and the newest line directly under
        // it.
        chatForm.insert(1, item);

        // After the insert the size can be 21: deleting index 20 leaves the field plus 19 lines
        // and drops that item's id from the map.
        if (chatForm.size() > 20)
        {
            Item oldItem = chatForm.get(20);

            itemIds.remove(oldItem);
            chatForm.delete(20);
        }
    }

    /**
     * Fills a new form from the history, newest first. It stops at the first null or empty slot,
     * since history fills from slot 0.
     */
    private void refreshItems()
    {
        int count = recentMessages.length;

        for (int i = 0; i < count; i++)
        {
            if (recentMessages[i] == null)
            {
                return;
            }
            if (recentMessages[i].equals(""))
            {
                return;
            }

            // In private chat only lines of three or more characters starting with channel prefix
            // 1 are shown; otherwise all lines are.
            if (!privateChat || recentMessages[i].length() >= 3 && recentMessages[i].startsWith(GameData.channelPrefixes[1]))
            {
                Item item = new StringItem("", recentMessages[i] + "\n");

                if (replyCommand == null)
                {
                    replyCommand = new Command("\u56de\u590d", 8, 2);
                }

                item.addCommand(replyCommand);
                chatForm.addCommand(replyCommand);
                item.setItemCommandListener(this);
                itemIds.put(item, new Integer(messageIds[i]));
                chatForm.append(item);
            }
        }
    }

    /**
     * Back returns to the game screen and discards the form, so the next opening rebuilds it from
     * history.
     */
    public final void commandAction(Command cmd, Displayable screen)
    {
        if (cmd == backCommand)
        {
            GameScreen2.instance.midlet.display.setCurrent(GameScreen2.instance);
            resetChatForm();
        }
        // The form carries the items' commands too, for a phone whose soft keys show only the
        // form's (MicroEmulator's): send is the field's, reply the newest line's.
        else if (cmd == sendCommand)
        {
            commandAction(cmd, inputField);
        }
        else if (cmd == replyCommand)
        {
            commandAction(cmd, chatForm.get(1));
        }
    }

    /**
     * Reply switches the field to a private chat with the line's sender. It does nothing if no
     * form exists, the item has no recorded id, the id is the player's own, the id is 10 or below,
     * or the name is a channel name.
     */
    public final void commandAction(Command cmd, Item item)
    {
        if (cmd == replyCommand)
        {
            if (inputField == null)
            {
                return;
            }

            Object idObj = itemIds.get(item);

            if (idObj == null)
            {
                return;
            }

            int senderId = ((Integer) idObj).intValue();

            if (senderId == Player.getInstance().id)
            {
                return;
            }

            if (senderId > 10)
            {
                String itemText = ((StringItem) item).getText();
                // With the text "abcBob:hi", the name is taken from index 3 to the first colon,
                // giving "Bob".
                String senderName = itemText.substring(3, itemText.indexOf(":"));
                int channelCount = channelNames.length;

                for (int i = 0; i < channelCount; i++)
                {
                    if (channelNames[i].equals(senderName))
                    {
                        return;
                    }
                }

                ((Item) inputField).setLabel("\u4e0e[" + senderName + "]\u804a\u5929:");
                chatMode = 1;
                chatTargetId = senderId;
                chatTarget = senderName;
            }
        }
        else if (cmd == sendCommand)
        {
            // Blank input is ignored. pendingText is set before the engine is called, because
            // buildPacket reads it.
            if ("".equals(inputField.getString().trim()))
            {
                return;
            }

            pendingText = inputField.getString();

            long elapsed = System.currentTimeMillis() - lastSendTimes[chatMode];

            // For example, in mode 2 a send made 10000 ms after the last one is under 30000, so
            // only a local notice is appended with id 6 and the field keeps its text.
            if (elapsed < sendCooldowns[chatMode])
            {
                appendItem("[\u7cfb]\u60a8\u7684\u53d1\u8a00\u592a\u9891\u7e41!", 6);
            }
            else
            {
                GameScreen2.engine.send(83886336);
                inputField.setString("");
                lastSendTimes[chatMode] = System.currentTimeMillis();
            }
        }
    }

    /**
     * Handles events for the option list. Event 5000 type 3 backs out of a submenu or closes the
     * list; event 5001 matches the list's targetId and handles selection, back and close.
     */
    public final void handleEvent(Event e)
    {
        switch (e.id)
        {
        case 5000:
            if (e.type == 3)
            {
                if (friendList.subMenu != null)
                {
                    friendList.showSubMenu((String[]) null);
                }
                else
                {
                    closeContactList();
                }
            }
            break;

        case 5001:
            if (e.type == -1979841759)
            {
                // Every selection first sets mode 1; opening a channel form then overwrites it
                // with that channel's mode.
                chatMode = 1;

                if (friendList.subMenu == null)
                {
                    // The first entry opens the recent-sender submenu, whose last row is the
                    // friends entry. Both vectors are copied while locked so names and ids line
                    // up, and chatTargetId is set to the player's own id until a target is picked.
                    if (friendList.selectedIndex + 1 == 1)
                    {
                        listLocked = true;

                        String[] contactList = new String[messageTexts.size() + 1];

                        if (messageTexts.size() != 0)
                        {
                            messageTexts.copyInto(contactList);
                        }

                        senderIdArray = new Integer[senderIds.size()];
                        senderIds.copyInto(senderIdArray);
                        listLocked = false;

                        contactList[contactList.length - 1] = "[\u597d\u53cb]";

                        int maxWidth = 0;

                        int count = contactList.length;

                        for (int i = 0; i < count; i++)
                        {
                            if (GameScreen2.defaultFont.stringWidth(contactList[i]) > maxWidth)
                            {
                                maxWidth = GameScreen2.defaultFont.stringWidth(contactList[i]);
                            }
                        }

                        friendList.showSubMenu(contactList);
                        chatTargetId = Player.getInstance().id;
                    }
                    else if (TeamManager.memberCount == 0 && friendList.selectedIndex + 1 == 5)
                    {
                        DialogManager.showAlert("\u60a8\u6ca1\u6709\u7ec4\u961f!");
                    }
                    else
                    {
                        privateChat = false;
                        prepareChatForm();
                        // The channel mode is the menu position plus one, so the first entry would
                        // be mode 1.
                        chatMode = (byte) (friendList.selectedIndex + 1);

                        String itemName = friendList.getSelectedItem();

                        ((Item) inputField).setLabel("\u53d1\u9001\u5230" + itemName + ":");
                        GameScreen2.instance.midlet.display.setCurrent(chatForm);
                    }
                }
                else if (friendList.subMenu.subMenu == null)
                {
                    // 最后一项为好友列表
                    if (friendList.subMenu.selectedIndex == senderIdArray.length)
                    {
                        // The friend list is requested with code 201327360 and friendMode 2; this
                        // branch does not open the form.
                        DialogManager.showNotice("\u7b49\u5f85", "\u8bf7\u7a0d\u5019\u2026");

                        FriendManager.friendMode = 2;
                        GameScreen2.engine.send(201327360);
                    }
                    else
                    {
                        int targetIdx = friendList.subMenu.selectedIndex;

                        chatTargetId = senderIdArray[targetIdx];
                        chatTarget = friendList.subMenu.getSelectedItem();

                        privateChat = true;
                        prepareChatForm();
                        ((Item) inputField).setLabel("\u4e0e[" + chatTarget + "]\u804a\u5929:");
                        GameScreen2.instance.midlet.display.setCurrent(chatForm);
                    }
                }
                else
                {
                    // A pick in the third level indexes FriendManager's parallel friendIds and
                    // friends arrays.
                    int friendIdx = friendList.subMenu.subMenu.selectedIndex;

                    chatTargetId = FriendManager.friendIds[friendIdx];
                    chatTarget = FriendManager.friends[friendIdx][0];

                    privateChat = true;
                    prepareChatForm();
                    ((Item) inputField).setLabel("\u4e0e[" + chatTarget + "]\u804a\u5929:");
                    GameScreen2.instance.midlet.display.setCurrent(chatForm);
                }
            }
            else if (e.type == -1979841756)
            {
                // Back closes one level: the list itself, the submenu, or the friend submenu.
                if (friendList.subMenu == null)
                {
                    closeContactList();
                }
                else if (friendList.subMenu.subMenu == null)
                {
                    friendList.showSubMenu((String[]) null);
                }
                else
                {
                    friendList.subMenu.showSubMenu((String[]) null);
                }
            }
            else if (e.type == -1979841755)
            {
                closeContactList();
            }

        default:
        }
    }

    /**
     * Builds the list only once. Its targetId 5001 routes its events to the 5001 case of
     * handleEvent. Centering halves the free space: with a screen width of 240 and a list width of
     * 100, offsetX is 70.
     */
    public final void openContactList()
    {
        if (friendList == null)
        {
            friendList = new OptionList(GameData.chatMenuItems);
            friendList.targetId = 5001;
            ((Widget) friendList).alive = true;
            friendList.offsetX = DialogManager.screenWidth - friendList.width >> 1;
            friendList.setY(DialogManager.screenHeight - friendList.height >> 1);
        }
    }

    /**
     * Destroys and forgets the list, so the next openContactList builds a new one.
     */
    public final void closeContactList()
    {
        if (friendList != null)
        {
            friendList.destroy();
            friendList = null;
        }
    }

    /**
     * Commands are created once and reused until resetChatForm clears them. A new form gets the
     * field at index 0, the send and back commands, then the history.
     */
    private void prepareChatForm()
    {
        if (sendCommand == null)
        {
            sendCommand = new Command("\u53d1\u9001", 4, 2);
            backCommand = new Command("\u8fd4\u56de", 2, 2);
        }

        // The field, its command and the history are made with the form; a form still open keeps
        // them, and appendItem keeps its history current.
        if (chatForm == null)
        {
            inputField = new TextField("", "", 30, 0);
            chatForm = new Form("\u804a\u5929");
            ((Item) inputField).addCommand(sendCommand);
            ((Item) inputField).setItemCommandListener(this);
            ((Displayable) chatForm).addCommand(backCommand);
            ((Displayable) chatForm).addCommand(sendCommand);
            chatForm.append(inputField);
            ((Displayable) chatForm).setCommandListener(this);

            refreshItems();
        }
    }

    /**
     * Drops the form, field and commands and clears the item-to-id map, so the next
     * prepareChatForm starts fresh.
     */
    private void resetChatForm()
    {
        chatForm = null;
        inputField = null;
        replyCommand = null;
        backCommand = null;
        sendCommand = null;
        itemIds.clear();
    }

    /**
     * Opens a private chat with the given id and name directly, without the option list; an
     * already-built form is reused as it is.
     */
    public final void startPrivateChat(int targetId, String targetName)
    {
        chatMode = 1;
        chatTargetId = targetId;
        chatTarget = targetName;
        privateChat = true;
        prepareChatForm();
        ((Item) inputField).setLabel("\u4e0e[" + chatTarget + "]\u804a\u5929:");
        GameScreen2.instance.midlet.display.setCurrent(chatForm);
    }
}
