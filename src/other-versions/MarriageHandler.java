/*
 * Handles several outcome responses, an actor pairing event, a choice-list response and a hotkey
 * reset, and drives the choice panel. dispatch turns outcome bytes into messages, shown as
 * scrolling text in the current panel or through MessageHub when no panel is open; some outcomes
 * also reset status on every loaded actor. The choice-list response stores strings in choices and
 * opens screen 62; render builds a menu from choices on its first paint, and handleOk stores the
 * picked index in counter, asks for confirmation, then sends the opcode buildRequest encodes as
 * counter + 1. choices must therefore be filled before render or handleOk run.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A lazily created singleton whose only instance state is counter; everything else is static.
 */
public final class MarriageHandler {

	/**
	 * Set after the hotkeys are cleared and saved; nothing here clears it.
	 */
	public static boolean needsReload = false;

	private static MarriageHandler instance = null;

	public static String[] choices = null;

	/**
	 * Menu index picked in handleOk; buildRequest sends it plus one, so index 0 goes out as 1.
	 */
	public byte counter = 0;

	public static void dispatch(int opcode, byte[] data) {
		ByteStream stream = new ByteStream(data);
		switch (opcode) {
		case 1073742208:
			byte outcomeCode = stream.readByte();
			String statusMessage = null;
			// Codes 0 through 15 each have their own text; any other code takes the default text.
			switch (outcomeCode) {

			case 0:
				statusMessage = "Bạn đã kết hôn năm!";
				break;
			case 1:
				statusMessage = "Đội chỉ có thể có hai người!";
				break;
			case 2:
				statusMessage = "Bạn nhận được hai người vào nhóm lập để áp dụng cho một cuộc hôn nhân!";
				break;
			case 3:
				statusMessage = "Bạn của bạn là down!";
				break;
			case 4:
				statusMessage = "Tôi không thể nhìn thấy bạn bè của bạn ah!";
				break;
			case 5:
				statusMessage = "Cả hai người bạn, như giới tính ah!";
				break;
			case 6:
				statusMessage = "Bạn không có các lớp học hôn nhân hợp pháp!";
				break;
			case 7:
				statusMessage = "Bạn của bạn đã không nhận được kết hôn với cấp độ theo luật định!";
				break;
			case 8:
				statusMessage = "Thật không may, bạn bè của bạn đã kết hôn năm!";
				break;
			case 9:
				statusMessage = "Muốn lập gia đình, thì cần phải áp dụng cho đội trưởng!";
				break;
			case 10:
				statusMessage = "Đủ tiền cho chi phí của bạn, một cách nhanh chóng suy nghĩ về thanh rut!";
				break;
			case 11:
				statusMessage = "Bạn không có đơn xin kết hôn ah!";
				break;
			case 12:
				statusMessage = "Bạn bè của bạn không có ứng dụng kết hôn ah!";
				break;
			case 13:
				statusMessage = "Bạn cần phải thêm như bạn bè của bạn nên đầu tiên bạn bè!";
				break;
			case 14:
				statusMessage = "Bạn cần phải để cho bạn bè của bạn thêm bạn như một người bạn!";
				break;

			case 15:
				statusMessage = "Xin chúc mừng, bạn đã trở thành vợ chồng đã có!";
				break;
			default:
				statusMessage = "Hôn nhân không thành công!";
				break;

			}
			// Messages go to the open panel when there is one, otherwise to MessageHub channel 7.
			if (GameMain.screen.currentPanel != null) {
				GameMain.screen.currentPanel.startScroll(statusMessage, true);
			} else {
				MessageHub.showMessage((byte) 7, statusMessage);
			}
			break;

		case 1073742464:
			outcomeCode = stream.readByte();
			statusMessage = null;
			switch (outcomeCode) {
			case 0:
				statusMessage = "Bạn không lập gia đình!";
				break;
			case 1:
				statusMessage = "Ly dị đội tuyển, bạn chỉ có thể được cặp vợ chồng!";
				break;
			case 2:
				statusMessage = "Nếu bạn ly dị, vợ chồng và đội ngũ những nhu cầu!";
				break;
			case 3:
				statusMessage = "Nửa kia của bạn không trực tuyến!";
				break;
			case 4:
				statusMessage = "Tôi không thể nhìn thấy nửa kia của bạn!";
				break;
			case 5:
				statusMessage = "Bạn hai đã không lập gia đình!";
				break;
			case 6:
				statusMessage = "Vâng! Bạn không có bất kỳ mối quan hệ giữa!";
				// Only code 6 here resets every actor's status.
				clearMarriageStatus();
				break;
			default:
				statusMessage = "Không ly hôn!";
				break;
			}
			if (GameMain.screen.currentPanel != null) {
				GameMain.screen.currentPanel.startScroll(statusMessage, true);
			} else {
				MessageHub.showMessage((byte) 7, statusMessage);
			}
			break;
		case 1073742720:
			outcomeCode = stream.readByte();
			statusMessage = null;
			switch (outcomeCode) {
			case 0:
				statusMessage = "Bạn không lập gia đình";
				break;
			case 1:
				statusMessage = "Bạn không phải đóng cửa sổ không thể ép buộc một ly dị!";
				break;
			case 2:
				statusMessage = "Buộc phải ly hôn thành công!";
				// Only code 2 here resets every actor's status.
				clearMarriageStatus();
				break;
			default:
				statusMessage = "Buộc phải ly hôn không thành công!";
				break;
			}
			if (GameMain.screen.currentPanel != null) {
				GameMain.screen.currentPanel.startScroll(statusMessage, true);
			} else {
				MessageHub.showMessage((byte) 7, statusMessage);
			}
			break;
		case 1073742976:
			System.out.println("S_MARRIAGE_RESULT");
			// Two actor ids; each found locally receives event 40. Only the other party of the
			// local player gets status 1, and when neither id is the local player no status
			// changes.
			int id = stream.readInt();
			int spouseId = stream.readInt();
			System.out.println("id1 : " + id);
			System.out.println("id2 : " + spouseId);
			Actor obj;
			obj = null;
			Actor partner = null;
			obj = ObjectManager.findById(id);
			partner = ObjectManager.findById(spouseId);

			// kiem tra id1 co null khong
			if (obj != null) {
				EventDispatcher.getInstance().trigger(obj, 40);
			}
			// kiem tra id2 co null khong
			if (partner != null) {
				EventDispatcher.getInstance().trigger(partner, 40);
			}

			if (id == Player2.getInstance().id) {
				if (partner != null) {
					partner.status = 1;
				}
			} else if (spouseId == Player2.getInstance().id) {
				if (obj != null) {
					obj.status = 1;
				}
			}
			break;
		case 1073743232:
			byte answer = 0;
			answer = stream.readByte();
			// The count is a signed byte, so 0 or a value read as negative is treated as failure.
			if (answer > 0) {
				choices = new String[answer];
				for (int i = 0; i < choices.length; i++) {
					choices[i] = stream.readUTF2();
				}
				GameMain.showScreen((byte) 62);
				GameMain.screen.refresh();
			} else {
				statusMessage = "Lệnh yêu cầu không thành công, hãy thử lại!";
				if (GameMain.screen.currentPanel != null) {
					GameMain.showPanelText(GameMain.screen.currentPanel, statusMessage);
				} else {
					MessageHub.showMessage((byte) 7, statusMessage);
				}
			}
			break;
		case 1073743488:
			byte value = stream.readByte();
			String statusMsg = stream.readUTF2();
			// Value 1 sets all 9 hotkeys to -1 and saves them under the player id plus "sc", for
			// example "42sc"; any other value just shows the server text.
			if (value == 1) {
				for (int i = 0; i < 9; i++) {
					Player2.defineKey(i, -1);
				}
				Storage.save(Player2.hotkeys,
						new StringBuffer().append(Player2.getInstance().id)
								.append("sc").toString());
				needsReload = true;

			} else {
				if (GameMain.screen.currentPanel != null) {
					GameMain.showPanelText(GameMain.screen.currentPanel, statusMsg);
				} else {
					MessageHub.showMessage((byte) 7, statusMsg);
				}
			}
			break;
		}
	}

	/**
	 * Only one opcode writes a body; any other yields an empty array.
	 */
	public static byte[] buildRequest(int opcode) {
		ByteStream stream = new ByteStream();
		switch (opcode) {
		case 1073743360:
			stream.writeByte(getInstance().counter + 1);
			break;
		}
		return stream.toByteArray();
	}

	/**
	 * Resets status to 0 on every object in ObjectManager.objects, casting each to Actor, so the
	 * list must hold only actors.
	 */
	private static void clearMarriageStatus() {
		Actor that;
		for (int i = 0; i < ObjectManager.objects.size(); i++) {
			that = (Actor) ObjectManager.objects.elementAt(i);
			that.status = 0;
		}
	}

	public static MarriageHandler getInstance() {
		if (instance == null) {
			instance = new MarriageHandler();
		}
		return instance;
	}

	/**
	 * The panel is built only while currentPanel is null; later calls just paint it. The menu is
	 * filled from choices at that moment.
	 */
	public static void render(Graphics g) {
		if (GameMain.screen.currentPanel == null) {
			GameMain.screen.currentPanel = new DialogPanel(0, 0, GameMain.screenWidth,
					GameMain.screenHeight, "");
			GameMain.screen.currentPanel.borderStyle = 0;
			GameMain.screen.frames[0] = new BorderFrame(0, 0, GameMain.screenWidth - 1,
					GameMain.screenHeight - 1, (byte) 4);
			GameMain.screen.frames[1] = new BorderFrame(5, 5, 164, 25, (byte) 2);
			GameMain.screen.labels[0] = new TextLabel(60, 12, 112, 0, "Đầu thai",
					0xf8f8a0, (byte) 1, (byte) 0);
			TextLabel choose = new TextLabel(0, 0, 0, 0, "Chọn", 0xefd99f,
					(byte) 0, (byte) 0);
			TextLabel close = new TextLabel(0, 0, 0, 0, "Quay lại", 0xefd99f,
					(byte) 0, (byte) 0);
			GameMain.screen.menus[0] = new OptionMenu(5, 32, 164, 158, null, choices);
			GameMain.screen.menus[0].style = (byte) 0;
			GameMain.screen.menus[0].align = (byte) 1;

			GameMain.screen.currentPanel.addItem(GameMain.screen.menus[0]);
			for (byte i = 0; i < 2; i++)
				GameMain.screen.currentPanel.addItem(GameMain.screen.frames[i]);
			GameMain.screen.currentPanel.addAligned(GameMain.screen.labels[0], (byte) 2);
			GameMain.screen.currentPanel.addAligned(choose, (byte) 5);
			GameMain.screen.currentPanel.addAligned(close, (byte) 6);
			GameMain.screen.currentPanel.setVisible(true);
		}
		GameMain.screen.currentPanel.paint(g);
	}

	/**
	 * Keys 17 or 14 confirm, 18 goes back, any other key moves focus to the focused widget. What a
	 * key does depends on whether the panel is its own root or which titled message is on top.
	 */
	public final void handleOk() {
		if (GameMain.screen.currentPanel == null)
			return;
		UiWidget focused = GameMain.screen.currentPanel.getFocusedItem();
		if (GameMain.isKeyHeld(17) || GameMain.isKeyHeld(14)) // ok
		{
			if (GameMain.screen.currentPanel.getRoot() == GameMain.screen.currentPanel) {
				// counter is stored before the confirmation so the later request sends this
				// selection.
				counter = (byte) GameMain.screen.menus[0].selected2;
				GameMain.screen.currentPanel.showMessage("message",
						new StringBuffer()
								.append("Bạn sẽ được xác nhận sau khi")
								.append(choices[counter])
								.append("，转生相关内容请询问“ ")
								.append(ObjectManager.currentTarget.name)
								.append("”。").toString(), (byte) 2, 140);
			} else if ("message".equals(GameMain.screen.currentPanel.getRoot().title)) {
				// Confirming the "message" prompt detaches it, sends the request and closes the
				// panel; a "msg" popup is only dismissed.
				GameMain.screen.currentPanel.attachTo(null);
				GameMain.network.send(1073743360);
				GameMain.closePanel(GameMain.screen.currentPanel);
			} else if ("msg".equals(GameMain.screen.currentPanel.getRoot().title))
			{
				GameMain.screen.currentPanel.attachTo(null);
			}

		} else if (GameMain.isKeyHeld(18)) { // close
			// Back at the root returns to screen 0; on a "message" prompt it only dismisses the
			// prompt.
			if (GameMain.screen.currentPanel.getRoot() == GameMain.screen.currentPanel) {
				GameMain.showScreen((byte) 0);
				GameMain.screen.refresh();
			} else if ("message".equals(GameMain.screen.currentPanel.getRoot().title)) {
				GameMain.screen.currentPanel.attachTo(null);
			}
		} else {
			GameMain.screen.selectWidget(focused);
		}

	}
}
