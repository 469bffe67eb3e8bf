/*
 * Static chat state plus decoding and encoding of chat packets. handlePacket decodes an incoming
 * message, fills GameState fields, queues the line with showMessage, adds it to the history arrays
 * with addHistory and inserts a ReplyItem into the chat window. buildPacket encodes an outgoing
 * message or the chat settings. rememberSender keeps a most-recent-first list of at most six
 * partners, with recentNames and recentIds kept index-aligned. Type 8 messages also start a popup
 * that tickScroll moves each frame and clears after twelve seconds.
 */
import java.util.Vector;

public final class MessageHub {
	public static byte chatMode = 0;
	public static Vector recentNames = new Vector();
	public static Vector recentIds = new Vector();
	public static boolean muted = false;
	public static Integer[] idList = null;
	public static boolean waiting = false;
	public static byte popupState = 0;
	public static String[] pageLines;
	public static String pageText;
	public static int scrollX;
	public static int scrollY;
	public static long popupStartTime = 0L;

	/**
	 * It returns early if muted, if the id is the local player, if the name is empty, the fixed
	 * system name or reserved, or if the name is already listed. A known id that is not at index 0
	 * is moved to the front under the new name. Example: ids [5,9,3] with id 3 becomes [3,5,9].
	 */
	private static void rememberSender(String sender, int id) {
		if (muted)
			return;
		if (id == Player2.getInstance().id)
			return;
		if (sender == null || sender.equals("") || sender.equals("\u7cfb\u7edf\u63d0\u793a"))
			return;
		for (int i = 0; i < Config.reservedNames.length; i++) {
			if (Config.reservedNames[i].equals(sender))
				return;
		}
		for (int i = 0; i < recentNames.size(); i++) {
			if (recentNames.elementAt(i).equals(sender))
				return;
		}
		for (int i = 0; i < recentIds.size(); i++) {
			int nid = ((Integer)recentIds.elementAt(i)).intValue();
			if (nid == id) {
				if (i != 0) {
					recentIds.removeElementAt(i);
					recentNames.removeElementAt(i);
					recentIds.insertElementAt(new Integer(id), 0);
					recentNames.insertElementAt(sender, 0);
				}
				return;
			}
		}
		// Both vectors are trimmed together so their indexes stay aligned.
		if (recentIds.size() >= 6) {
			recentIds.removeElementAt(recentIds.size() - 1);
			recentNames.removeElementAt(recentNames.size() - 1);
		}
		recentIds.insertElementAt(new Integer(id), 0);
		recentNames.insertElementAt(sender, 0);
	}

	public static void handlePacket(int cmd, byte[] data) {
		ByteStream in = new ByteStream(data);
		switch (cmd) {
			// Incoming chat is read as a type byte, sender id, sender name and text, plus an extra
			// status byte for type 1.
			case 83886464: {
				GameState.chatType = in.readByte();
				int fromId = in.readInt();
				String nm = in.readUTF2();
				String content = in.readUTF2();
				if (GameState.chatType == 1) {
					byte ext = in.readByte();
					// Status 0 or 2 replaces the message with a fixed notice of type 7, and
					// nothing reaches history or the window.
					if (ext == 0) {
						GameState.chatType = 7;
						GameState.chatText = "\u5bf9\u65b9\u5df2\u7ecf\u79bb\u7ebf\uff01";
						showMessage(GameState.chatType, GameState.chatText);
						break;
					}
					if (ext == 2) {
						GameState.chatType = 7;
						GameState.chatText = "\u5bf9\u65b9\u5df2\u5c06\u4f60\u7684\u53d1\u8a00\u5c4f\u853d\uff01";
						showMessage(GameState.chatType, GameState.chatText);
						break;
					}
				}
				// Types 6 and 8 never enter the recent-partner list.
				if (GameState.chatType != 6 && GameState.chatType != 8)
					rememberSender(nm, fromId);
				GameState.senderName = nm;
				// Square brackets in the stored text become parentheses.
				GameState.chatText = content.replace('[', '(').replace(']', ')');
				String nameLabel = "";
				// Sender id 1 gets no prefix, and every other sender gets its type's label.
				// chatType must therefore index Config.channelPrefixes.
				if (fromId != 1)
					nameLabel = Config.channelPrefixes[GameState.chatType];
				showMessage(GameState.chatType, new StringBuffer().append(nameLabel).append(GameState.senderName).append(":").append(GameState.chatText).toString());
				// showMessage has just set chatLine to the full prefixed line, so that prefixed
				// line is what history stores.
				addHistory(GameState.chatType, GameState.chatLine);
				if (GameState.chatType == 8) {
					popupStartTime = System.currentTimeMillis();
					pageText = GameState.chatLine;
					pageLines = Storage.wrapText(GameState.chatLine, GameState.screenWidth - 4, GameState.fonts[1]);
					// State 1 means the local player sent the page, and state 2 means someone else
					// did. Example: with screenHeight 320, rightEdge is 295, so another sender's
					// page starts at (40, 147).
					popupState = (byte)(fromId == Player2.getInstance().id ? 1 : 2);
					int rightEdge = GameState.screenHeight - 25;
					if (popupState == 1) {
						scrollX = 2;
						scrollY = rightEdge - GameState.fonts[1].getHeight();
					} else {
						scrollX = 40;
						scrollY = rightEdge >> 1;
					}
				}
				// addHistory has already shifted the ids, so slot 0 is set here to pair with the
				// new line.
				GameState.historyIds[0] = fromId;
				// While waiting, only type 1 messages reach the window.
				if (!waiting || (waiting && GameState.chatType == 1)) {
					ReplyItem ri = new ReplyItem(GameState.historyLines[0]);
					// In send type 8, only lines carrying the type 8 prefix are inserted, and
					// without reply data. Otherwise every line is inserted at index 1 with its
					// sender id for replying.
					if (GameState.sendType == 8) {
						if (GameState.historyLines[0].startsWith(Config.channelPrefixes[8])) {
							if (GameState.chatWindow.channelList != null) {
								GameState.chatWindow.channelList.insert(0, ri);
							} else {
								GameState.chatWindow.messageList.insert(1, ri);
							}
						}
					} else {
						ri.enableReply(GameState.historyIds[0], GameState.historyLines[0]);
						GameState.chatWindow.messageList.insert(1, ri);
					}
					// After each insert the list is cut back to 14 entries.
					if (GameState.chatWindow.messageList.size() > 14) {
						GameState.chatWindow.messageList.delete(14);
					}
				}
				break;
			}
			case 83886720:
				Config.chatSettings = in.readShort();
				break;
		}
	}

	public static byte[] buildPacket(int cmd) {
		ByteStream out = new ByteStream();
		switch (cmd) {
			// Line breaks become spaces. Blank text writes nothing, so an empty array is returned.
			case 83886336:
				GameState.inputText = GameState.inputText.replace('\n', ' ').replace('\r', ' ');
				if (GameState.inputText.trim().equals(""))
					break;
				out.writeByte(GameState.sendType);
				out.writeInt(GameState.targetId);
				out.writeUTF(GameState.inputText);
				// Private sends record the target as a recent partner. Type 8 sends append the
				// selected channel index as a short.
				if (GameState.sendType == 1) {
					rememberSender(GameState.targetName, GameState.targetId);
				} else if (GameState.sendType == 8) {
					out.writeShort((short)GameState.channelMenu.getSelected());
				}
				break;
			case 83886592:
				out.writeShort(Config.chatSettings);
				break;
		}
		return out.toByteArray();
	}

	/**
	 * Every slot shifts down one and the last is dropped; the message and its channel colour then
	 * go into index 0. Slot 0 keeps its old id until the caller overwrites it.
	 */
	public static void addHistory(byte chatType, String msg) {
		if (msg == null || msg.equals(""))
			return;
		for (int i = GameState.historyLines.length - 1; i > 0; i--) {
			GameState.historyLines[i] = GameState.historyLines[i - 1];
			GameState.historyColors[i] = GameState.historyColors[i - 1];
			GameState.historyIds[i] = GameState.historyIds[i - 1];
		}
		GameState.historyLines[0] = msg;
		GameState.historyColors[0] = Config.channelColors[chatType];
	}

	/**
	 * The two FrameTimer queues grow in step, with one line and one type per call.
	 */
	public static void showMessage(byte chatType, String line) {
		GameState.chatLine = line;
		GameState.chatType = chatType;
		FrameTimer.messageQueue.addElement(line);
		FrameTimer.typeQueue.addElement(new Byte(chatType));
	}

	/**
	 * Each call moves the player's own page up 2 pixels or another sender's page left 4. Once
	 * 12000 ms have passed since popupStartTime, the popup is cleared.
	 */
	public static void tickScroll() {
		if (popupState == 1) {
			scrollY -= 2;
		} else {
			scrollX -= 4;
		}
		if (System.currentTimeMillis() - popupStartTime < 12000L)
			return;
		popupState = 0;
		popupStartTime = 0L;
	}
}
