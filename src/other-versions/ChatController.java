/*
 * Runs in-game chat on the LCDUI API. handleMessage decodes incoming lines into a 15-slot history
 * (newest at index 0) and into wrapped display lines in MessageStore. A Form with a TextField and
 * 15 MessageItems lets the player read and type. commandAction stores the typed text in
 * pendingText and sends 0x5000100, and buildPacket then reads pendingText, chatMode and
 * chatTargetId, so those must be set before the send. A SelectionList menu picks the channel or a
 * private partner, and up to six recent partners are kept in two parallel vectors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatController implements CommandListener, ItemCommandListener {
	/**
	 * rememberPartner never records a sender whose name equals one of these channel names.
	 */
	public static String[] channelNames = {
		"队伍消息", "世界消息", "氏族消息",
	};
	private static ChatController instance = new ChatController();
	public SelectionList memberList = null;
	private MessageItem[] messageItems = new MessageItem[15];
	public static String chatTarget;
	public static String lastSender;
	public static String lastMessage;
	public static String welcomeText = "欢迎来到天劫世界";
	public static byte messageCategory;
	public static int[] messageIds = new int[15];
	public static String[] messages = new String[15];
	public static int[] messageTypes = new int[15];
	/**
	 * chatMode indexes lastSendTimes and cooldownMillis, both eight long, so it has to stay within
	 * 0 to 7.
	 */
	public static byte chatMode = 4;
	public static int chatTargetId = 0;
	public static long[] lastSendTimes = new long[8];

	// Minimum delay between two messages, per chat mode.
	public static final short[] cooldownMillis = {
		0, 5000, 30000, 5000, 5000, 5000, 5000, 5000,
	};

	public Form chatForm;

	public TextField inputField;

	public Command sendCommand;

	public Command backCommand;

	/**
	 * Parallel with partnerIds: the same index gives one partner's name and id.
	 */
	public static Vector partnerNames = new Vector();

	public static Vector partnerIds = new Vector();
	/**
	 * Set while handleEvent copies the partner vectors, so rememberPartner skips any change during
	 * the copy.
	 */
	public static boolean updatingPartners = false;
	/**
	 * Snapshot taken when the partner submenu opens; row i maps to id i, and the extra last row
	 * has index equal to its length.
	 */
	public static Integer[] partnerIdArray = null;
	public static String pendingText = "";

	private ChatController() {
		for (int i = 0; i < this.messageItems.length; ++i) {
			this.messageItems[i] = new MessageItem("");
		}
	}

	public static ChatController getInstance() {
		return instance;
	}

	// Keeps the most recent private chat partners first, at most six of them.
	private static void rememberPartner(String name, int id) {
		if (updatingPartners) {
			return;
		}

		if (id == LocalPlayer.current().id) {
			return;
		}

		if (name == null || name.equals("")) {
			return;
		}

		for (int j = 0; j < channelNames.length; ++j) {
			if (channelNames[j].equals(name)) {
				return;
			}
		}

		// A known id moves to the front, keeping the name it was first stored with. For example,
		// ids [5, 9, 3] with 3 remembered become [3, 5, 9].
		for (int j = 0; j < partnerIds.size(); ++j) {
			Integer integer;
			if ((integer = (Integer) partnerIds.elementAt(j)).intValue() == id) {
				if (j != 0) {
					partnerIds.removeElementAt(j);
					partnerNames.removeElementAt(j);
					partnerIds.insertElementAt(new Integer(id), 0);
					partnerNames.insertElementAt(name, 0);
				}

				return;
			}
		}

		// With six entries, the oldest (last) pair is dropped before the new one goes in front.
		if (partnerIds.size() >= 6) {
			partnerIds.removeElementAt(partnerIds.size() - 1);
			partnerNames.removeElementAt(partnerNames.size() - 1);
		}

		partnerIds.insertElementAt(new Integer(id), 0);
		partnerNames.insertElementAt(name, 0);
	}

	public static void handleMessage(int type, byte[] bytes) {
		PacketBuffer buf = new PacketBuffer(bytes);
		switch (type) {
		case 0x5000180: {
			ChatController.messageCategory = buf.readByte();
			int senderId = buf.readInt();
			String senderName = buf.readString();
			String rawText = buf.readString();
			// Each category is one bit of blockedMask; for category 2, bit 4 set drops the message
			// before anything is stored.
			if ((1 << ChatController.messageCategory & GameConstants.blockedMask) != 0) {
				return;
			}

			if (ChatController.messageCategory == 1) {
				byte code;
				// Private messages carry an extra status byte: 0 and 2 turn into a category 7
				// notice, and other values fall through as a normal message.
				if ((code = buf.readByte()) == 0) {
					ChatController.messageCategory = 7;
					ChatController.lastMessage = "对方已经离线！";
					ChatController.addChatLine(ChatController.messageCategory, ChatController.lastMessage);
					return;
				}

				if (code == 2) {
					ChatController.messageCategory = 7;
					ChatController.lastMessage = "对方已将你的发言屏蔽！";
					ChatController.addChatLine(ChatController.messageCategory, ChatController.lastMessage);
					return;
				}
			}

			if (ChatController.messageCategory != 6) {
				rememberPartner(senderName, senderId);
			}

			ChatController.lastSender = senderName;
			// Square brackets in the text become parentheses before the line is formatted as
			// prefix, sender, colon, text.
			ChatController.lastMessage = rawText.replace('[', '(').replace(']', ')');
			ChatController.welcomeText = GameConstants.channelPrefixes[ChatController.messageCategory] + ChatController.lastSender + ":" + ChatController.lastMessage;
			ChatController.addChatLine(ChatController.messageCategory, ChatController.welcomeText);
			// addChatLine has already shifted the slots, so this tags the new line in slot 0 with
			// its sender.
			ChatController.messageIds[0] = senderId;
			instance.refreshIfChatOpen();
			break;
		}
		}
	}

	public static byte[] buildPacket(int type) {
		PacketBuffer buf = new PacketBuffer();
		switch (type) {
		case 0x5000100: {
			// Team chat without a team, or text that is blank once line breaks become spaces,
			// leaves the body empty.
			if (ChatController.chatMode == 5 && TeamManager.role == 0) {
				break;
			}

			ChatController.pendingText = ChatController.pendingText.replace('\n', ' ').replace('\r', ' ');
			if (ChatController.pendingText.trim().equals("")) {
				break;
			}

			buf.writeByte(ChatController.chatMode);
			buf.writeId(ChatController.chatTargetId);
			buf.writeString(ChatController.pendingText);
			if (ChatController.chatMode == 1) {
				// The partner is remembered only when a private body is actually written.
				rememberPartner(ChatController.chatTarget, ChatController.chatTargetId);
			}
			break;
		}

		case 0x5000200: {
			buf.writeInt(GameConstants.blockedMask);
			break;
		}
		}

		return buf.toByteArray();
	}

	public static void addChatLine(byte type, String text) {
		// Slot 14 is dropped and slots shift up by one; slot 0's id is left as the previous line's
		// until a caller overwrites it.
		for (int i = ChatController.messages.length - 1; i > 0; --i) {
			ChatController.messages[i] = ChatController.messages[i - 1];
			ChatController.messageTypes[i] = ChatController.messageTypes[i - 1];
			ChatController.messageIds[i] = ChatController.messageIds[i - 1];
		}

		ChatController.messages[0] = text;
		ChatController.messageTypes[0] = GameConstants.categoryColors[type];
		// Each wrapped piece, at most screenWidth - 4 wide, is stored with the same category type
		// before the store is rebuilt.
		String[] parts = TextWrapper.wrap(text, GameContext.screenWidth - 4, GameContext.font);
		for (int i = 0; i < parts.length; ++i) {
			MessageStore.typeIds.addElement(new Byte(type));
			MessageStore.lines.addElement(parts[i]);
		}

		MessageStore.rebuild();
	}

	private void refreshIfChatOpen() {
		// Refreshes only when the form exists and carries the chat title.
		if (this.chatForm != null && ((Displayable) this.chatForm).getTitle() == "聊天") {
			this.updateMessageItems();
		}
	}

	private void updateMessageItems() {
		for (int i = 0; i < this.messageItems.length; ++i) {
			// Empty slots show a bare line break and id 0, so all 15 items always keep a row.
			if (ChatController.messages[i] == null || ChatController.messages[i].trim().equals("")) {
				((StringItem) this.messageItems[i]).setText("\n");
				this.messageItems[i].id = 0;
			} else {
				((StringItem) this.messageItems[i]).setText(ChatController.messages[i] + "\n");
				this.messageItems[i].id = ChatController.messageIds[i];
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			GameContext.mainScreen.frame.display.setCurrent(GameContext.mainScreen);
		}
	}

	public final void commandAction(Command command, Item item) {
		if (command == this.sendCommand && !"".equals(this.inputField.getString().trim())) {
			ChatController.pendingText = this.inputField.getString();
			// The cooldown is per mode. In mode 2 the wait is 30000 ms, so a send 10000 ms after
			// the last one is refused with a category 6 notice.
			if (System.currentTimeMillis() - ChatController.lastSendTimes[chatMode] < (long) cooldownMillis[chatMode]) {
				addChatLine((byte) 6, "[系]您的发言太频繁!");
				this.updateMessageItems();
				return;
			}

			GameContext.network.send(0x5000100);
			this.inputField.setString("");
			// The time is stamped only after a send, so refused attempts do not restart the
			// cooldown.
			ChatController.lastSendTimes[chatMode] = System.currentTimeMillis();
		}
	}

	public final void handleEvent(GameEvent event) {
		switch (event.code) {
		// For menu 5000, kind 3 closes the open sublist first, then the menu itself.
		case 5000: {
			if (event.kind == 3) {
				if (this.memberList.subList != null) {
					this.memberList.setItems((String[]) null);
					return;
				}

				this.closeMemberList();
				return;
			}
			break;
		}

		case 5001: {
			if (event.kind == -1979841759) {
				ChatController.chatMode = 1;
				if (this.memberList.subList == null) {
					// Top-level row 0 opens the recent-partner list with a "[好友]" row at the end;
					// the target id is set to the player's own id until a partner is chosen.
					if (this.memberList.selectedIndex + 1 == 1) {
						updatingPartners = true;
						String[] names = new String[partnerNames.size() + 1];
						if (partnerNames.size() != 0) {
							partnerNames.copyInto(names);
						}

						partnerIdArray = new Integer[partnerIds.size()];
						partnerIds.copyInto(partnerIdArray);
						updatingPartners = false;
						names[names.length - 1] = "[好友]";
						int maxWidth = 0;
						for (int j = 0; j < names.length; ++j) {
							if (GameContext.font.stringWidth(names[j]) > maxWidth) {
								maxWidth = GameContext.font.stringWidth(names[j]);
							}
						}

						this.memberList.setItems(names);
						ChatController.chatTargetId = LocalPlayer.current().id;
						return;
					}

					// Row 4 maps to mode 5, team chat, which is refused without a team.
					if (TeamManager.role == 0 && this.memberList.selectedIndex + 1 == 5) {
						Dialogs.show("您没有组队!");
						return;
					}

					this.showChatForm();
					// Any other top-level row sets the mode to its index plus one.
					ChatController.chatMode = (byte) (this.memberList.selectedIndex + 1);
					String label = "发送到" + this.memberList.selectedName() + ":";
					((Item) this.inputField).setLabel(label);
					GameContext.mainScreen.frame.display.setCurrent(this.chatForm);
					return;
				}

				if (this.memberList.subList.subList == null) {
					// The last row has no partner id; it shows a wait notice, sets GameState.state
					// to 2 and sends 0xC000300.
					if (this.memberList.subList.selectedIndex == ChatController.partnerIdArray.length) {
						Dialogs.showNotice("等待", "请稍候…");
						GameState.state = 2;
						GameContext.network.send(0xC000300);
						return;
					}

					int index = this.memberList.subList.selectedIndex;
					ChatController.chatTargetId = partnerIdArray[index];
					ChatController.chatTarget = this.memberList.subList.selectedName();
					this.showChatForm();
					((Item) this.inputField).setLabel(new StringBuffer().append("与[").append(ChatController.chatTarget).append("]聊天:").toString());
					GameContext.mainScreen.frame.display.setCurrent(this.chatForm);
					return;
				}

				// The third level takes its id and name from GameState.playerIds and playerInfo at
				// the same index.
				final int index = this.memberList.subList.subList.selectedIndex;
				ChatController.chatTargetId = GameState.playerIds[index];
				ChatController.chatTarget = GameState.playerInfo[index][0];
				showChatForm();
				((Item) this.inputField).setLabel("与[" + ChatController.chatTarget + "]聊天:");
				GameContext.mainScreen.frame.display.setCurrent(this.chatForm);
				return;
			}

			// This kind steps back one level: it closes the menu from the top, the partner list
			// from the second level and the third list from below.
			if (event.kind == -1979841756) {
				if (this.memberList.subList == null) {
					this.closeMemberList();
					return;
				}

				if (this.memberList.subList.subList == null) {
					this.memberList.setItems((String[]) null);
					return;
				}

				this.memberList.subList.setItems((String[]) null);
				return;
			}

			if (event.kind == -1979841755) {
				this.closeMemberList();
			}
			break;
		}
		}
	}

	public final void showMemberList() {
		if (this.memberList == null) {
			this.memberList = new SelectionList(GameConstants.memberListTitle);
			this.memberList.id = 5001;
			((Widget) this.memberList).visible = true;
			// Minus binds tighter than the shift, so a 120-wide list on a 240-wide screen gets x =
			// (240 - 120) >> 1 = 60.
			this.memberList.x = Dialogs.screenWidth - this.memberList.width >> 1;
			this.memberList.setY(Dialogs.screenHeight - this.memberList.height >> 1);
		}

	}

	public final void closeMemberList() {
		if (this.memberList != null) {
			this.memberList.close();
			this.memberList = null;
		}

	}

	/**
	 * Built once: the OK-type send command sits on the 30-character text field, the BACK-type
	 * command sits on the form, and the 15 message items are appended only when the form is first
	 * made.
	 */
	private void showChatForm() {
		if (this.sendCommand == null) {
			this.sendCommand = new Command("发送", 4, 2);
			this.backCommand = new Command("返回", 2, 2);
		}

		if (this.inputField == null) {
			this.inputField = new TextField("", "", 30, 0);
		}

		if (this.chatForm == null) {
			this.chatForm = new Form("聊天");
			((Item) this.inputField).addCommand(this.sendCommand);
			((Item) this.inputField).setItemCommandListener(this);
			((Displayable) this.chatForm).addCommand(this.backCommand);
			this.chatForm.append(this.inputField);
			((Displayable) this.chatForm).setCommandListener(this);

			for (int i = 0; i < this.messageItems.length; ++i) {
				this.chatForm.append(this.messageItems[i]);
			}
		}

		this.updateMessageItems();
	}

	/**
	 * Opens private chat with the given id and name, skipping the menu.
	 */
	public final void openChatWith(int targetId, String name) {
		ChatController.chatMode = 1;
		ChatController.chatTargetId = targetId;
		ChatController.chatTarget = name;
		this.showChatForm();
		((Item) this.inputField).setLabel("与[" + ChatController.chatTarget + "]聊天:");
		GameContext.mainScreen.frame.display.setCurrent(this.chatForm);
	}
}
