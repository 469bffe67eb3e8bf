/**
 * A lazily created singleton that shows the character sheet and the attribute point allocation in
 * a two-tab PagedMenu. The info packet in handleServerPacket fills the twenty info labels and the
 * six attribute values, then calls buildMenu, which must run only after every label is set.
 * onEvent reacts to the menu's ids 8000 to 8006. The confirm action sends packet 134218240, and
 * buildPointsPacket writes the five fields' remaining values and the free points for that id. The
 * update packet rewrites the shown stats and Player fields, then copies each field's value into
 * its minValue. Backing out of either tab destroys the menu and drops the singleton, so the next
 * packet builds a fresh panel.
 */
public final class AttributePanel {
	private static AttributePanel instance;
	private PagedMenu menu;
	/**
	 * There are twenty slots. Slot order is not wire order: HP is slot 4, attack is read next into
	 * slot 6, and MP is read after that into slot 5.
	 */
	private TextLabel[] infoLabels;
	private TextLabel pointsLabel;
	private ChoiceField[] attributes;
	/**
	 * Indexes 0 to 4 hold the starting values of the five attributes in field order, and index 5
	 * holds the unspent point total.
	 */
	private short[] attributeValues;

	private AttributePanel() {
		this.menu = null;
		this.infoLabels = new TextLabel[20];
		this.attributes = new ChoiceField[5];
		this.attributeValues = new short[6];
	}

	public static AttributePanel getInstance() {
		if (instance == null) {
			instance = new AttributePanel();
		}
		return instance;
	}

	private void buildMenu() {
		String title = "人物属性";
		String pointsTitle = "属性点数";
		String[] tabs = { title, pointsTitle };
		this.menu = new PagedMenu(tabs, DialogManager.screenWidth, DialogManager.screenHeight);
		this.menu.setLabels(0, "", "返回");
		this.menu.setLabels(1, "加点", "返回");
		this.menu.targetId = 8000;
		this.menu.getItem(1).targetId = 8001;
		// Every infoLabels slot must already be non-null, because a null slot throws on the
		// enabled assignment below.
		int i = 0;
		int j = this.infoLabels.length;
		while (i < j) {
			(this.infoLabels[i]).enabled = true;
			this.menu.insertChild(0, this.infoLabels[i]);
			i++;
		}
		this.attributes[0] = new ChoiceField(this.menu, 160, "体力", this.attributeValues[0]);
		this.attributes[1] = new ChoiceField(this.menu, 160, "力量", this.attributeValues[1]);
		this.attributes[2] = new ChoiceField(this.menu, 160, "智慧", this.attributeValues[2]);
		this.attributes[3] = new ChoiceField(this.menu, 160, "敏捷", this.attributeValues[3]);
		this.attributes[4] = new ChoiceField(this.menu, 160, "幸运", this.attributeValues[4]);
		// The point total is set through a static on ChoiceField, so it is shared by all the
		// fields rather than stored in any one of them.
		ChoiceField.setPointsTotal(this.attributeValues[5]);
		i = 0;
		j = this.attributes.length;
		while (i < j) {
			// This gives ids 8002 to 8006, the range onEvent checks before it refreshes the
			// remaining-points label.
			this.attributes[i].targetId = 8002 + i;
			this.menu.insertChild(1, this.attributes[i]);
			i++;
		}
		// The single-argument constructor sizes the label to its text width, so a later setText
		// wraps the new text at that width.
		this.pointsLabel = new TextLabel(new StringBuffer().append("剩余点数：").append(this.attributeValues[5]).toString());

		this.menu.insertChild(1, this.pointsLabel);
		this.menu.insertChild(1, new TextLabel("4，6键加减属性点"));
		System.out.println("init attForm");
	}

	public final void onEvent(Event e) {
		// Type 3 on either tab id clears the menu and drops the singleton. Type 2 on 8000 is
		// ignored, and type 2 on 8001 is the confirm action.
		switch (e.id) {
		case 8000:
			if (e.type == 2) {
				return;
			}
			if (e.type == 3) {
				clearMenu();
				instance = null;
				return;
			}
			break;
		case 8001:
			if (e.type == 2) {
				// The request is sent only when ChoiceField reports that points were spent;
				// otherwise an alert is shown and nothing is sent.
				if (ChoiceField.hasPointsSpent()) {
					GameScreen2.engine.send(134218240);
				} else {
					DialogManager.showAlert("您还没有进行加点操作");
				}
				return;
			}
			if (e.type == 3) {
				clearMenu();
				instance = null;
				return;
			}
			break;
		default:
			// Any change on one of the five attribute fields refreshes the remaining-points text
			// from ChoiceField's shared count.
			if ((e.id >= 8002) && (e.id <= 8006))
				this.pointsLabel.setText(new StringBuffer().append("剩余点数：").append(ChoiceField.getPointsLeft()).toString());
			break;
		}
	}

	public final void clearMenu() {
		if (this.menu != null) {
			this.menu.destroy();
			this.menu = null;
			// Labels and fields are dropped along with the menu, so building the panel again needs
			// a new info packet. attributeValues is left as it is.
			int i = this.infoLabels.length - 1;
			while (i >= 0) {
				this.infoLabels[i] = null;
				i--;
			}
			i = this.attributes.length - 1;
			while (i >= 0) {
				this.attributes[i] = null;
				i--;
			}
			this.pointsLabel = null;
		}
	}

	public static void reset() {
		instance = null;
	}

	public static void handleServerPacket(int pktId, byte[] data) {
		// Any exception, including a short buffer or a bad race index, is only printed, and the
		// labels filled before it stay in place.
		try {
			PacketBuffer buf = new PacketBuffer(data);
			switch (pktId) {
			case 134218112:
				getInstance().infoLabels[0] = new TextLabel(160,
						new StringBuffer().append("昵称：").append(buf.readUTF2())
								.toString());
				// The race byte indexes raceClassNames and picks the realm: for example, 2 gives
				// realmNames[0] and 5 gives realmNames[1].
				byte raceIdx = buf.readByte();
				String race = GameData.raceClassNames[raceIdx];
				getInstance().infoLabels[1] = new TextLabel(160,
						new StringBuffer().append("种族：").append(race).toString());

				String realm;
				if (raceIdx < 4) {
					realm = GameData.realmNames[0];
				} else {
					realm = GameData.realmNames[1];
				}
				getInstance().infoLabels[2] = new TextLabel(160,
						new StringBuffer().append("派别：").append(realm)
								.toString());
				getInstance().infoLabels[3] = new TextLabel(160,
						new StringBuffer().append("等级：").append(buf.readByte())
								.toString());
				getInstance().infoLabels[4] = new TextLabel(160,
						new StringBuffer().append("HP：").append(buf.readInt())
								.append("/").append(buf.readInt()).toString());
				getInstance().infoLabels[6] = new TextLabel(160,
						new StringBuffer().append("攻击：").append(buf.readShort())
								.append("-").append(buf.readShort()).toString());
				getInstance().infoLabels[5] = new TextLabel(160,
						new StringBuffer().append("MP：").append(buf.readInt())
								.append("/").append(buf.readInt()).toString());
				getInstance().infoLabels[7] = new TextLabel(160,
						new StringBuffer().append("防御：").append(buf.readShort())
								.toString());
				getInstance().infoLabels[8] = new TextLabel(160,
						new StringBuffer().append("法术攻击：").append(buf.readShort())
								.toString());
				getInstance().infoLabels[9] = new TextLabel(160,
						new StringBuffer().append("命中：").append(buf.readShort())
								.toString());
				getInstance().infoLabels[10] = new TextLabel(160,
						new StringBuffer().append("回避：").append(buf.readShort())
								.toString());
				getInstance().infoLabels[11] = new TextLabel(160,
						new StringBuffer().append("暴击：").append(buf.readShort() / 10)
								.append("%").toString());
				getInstance().infoLabels[12] = new TextLabel(160,
						new StringBuffer().append("经验：").append(buf.readInt())
								.append("/").append(buf.readInt()).toString());
				getInstance().infoLabels[13] = new TextLabel(160,
						new StringBuffer().append("风抗：").append(buf.readInt())
								.toString());
				getInstance().infoLabels[14] = new TextLabel(160,
						new StringBuffer().append("火抗：").append(buf.readInt())
								.toString());
				getInstance().infoLabels[15] = new TextLabel(160,
						new StringBuffer().append("雷抗：").append(buf.readInt())
								.toString());
				// Six shorts are read in a row: the five attribute values, then the free points.
				int j = 0;
				int k = getInstance().attributeValues.length;
				while (j < k) {
					getInstance().attributeValues[j] = buf.readShort();
					j++;
				}
				getInstance().infoLabels[16] = new TextLabel(160,
						new StringBuffer().append("金钱：").append(buf.readInt())
								.toString());
				// This int is read and discarded only to advance the buffer to the next field.
				buf.readInt();
				getInstance().infoLabels[17] = new TextLabel(160,
						new StringBuffer().append("声望：").append(buf.readInt())
								.toString());
				getInstance().infoLabels[18] = new TextLabel(160,
						new StringBuffer().append("荣誉击杀：").append(buf.readInt())
								.toString());
				getInstance().infoLabels[19] = new TextLabel(160,
						new StringBuffer().append("伴侣：").append(buf.readUTF2())
								.toString());
				// The menu is built only after all twenty labels are assigned.
				getInstance().buildMenu();
				break;
			case 134218368:
				System.out.println("开始更新");
				// The update packet writes into labels that exist only after the info packet, and
				// it also stores HP, MP and hit rate on the Player singleton.
				Player.getInstance().hp = buf.readInt();
				Player.getInstance().maxHp = buf.readInt();
				getInstance().infoLabels[4].setText(new StringBuffer().append(
						"HP:").append(Player.getInstance().hp).append("/")
						.append(Player.getInstance().maxHp).toString());
				getInstance().infoLabels[6]
						.setText(new StringBuffer().append("攻击：").append(
								buf.readShort()).append("-").append(buf.readShort())
								.toString());
				Player.getInstance().mp = buf.readInt();
				Player.getInstance().maxMp = buf.readInt();
				getInstance().infoLabels[5].setText(new StringBuffer().append(
						"MP:").append(Player.getInstance().mp).append("/")
						.append(Player.getInstance().maxMp).toString());
				getInstance().infoLabels[7].setText(new StringBuffer().append(
						"防御：").append(buf.readShort()).toString());
				getInstance().infoLabels[8].setText(new StringBuffer().append(
						"法术攻击：").append(buf.readShort()).toString());
				Player.getInstance().hitRate = buf.readShort();
				getInstance().infoLabels[9]
						.setText(new StringBuffer().append("命中：").append(
								Player.getInstance().hitRate).toString());
				getInstance().infoLabels[10].setText(new StringBuffer().append(
						"回避：").append(buf.readShort()).toString());
				getInstance().infoLabels[11].setText(new StringBuffer().append(
						"暴击：").append(buf.readShort() / 10).append("%").toString());

				int i = 0;
				// After the update, each attribute field's current value is copied into its
				// minValue.
				for (int size = getInstance().attributes.length; i < size; i++) {
					ChoiceField cf = getInstance().attributes[i];
					cf.minValue = cf.value;
				}
				System.out.println("加点已完成");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static byte[] buildPointsPacket(int pktId) {
		// Fields must exist, so this must be called while the menu is built. Id 134218240 writes
		// six shorts (12 bytes); any other id returns an empty array.
		PacketBuffer buf = new PacketBuffer();
		switch (pktId) {
		case 134218240:
			for (byte i = 0; i < 5; ++i) {
				buf.writeShort((short) getInstance().attributes[i].remaining());
			}
			buf.writeShort((short) ChoiceField.getPointsLeft());
			System.out.println("已发送加点信息");
			break;
		case 134218496:
			System.out.println("自动加点");
		}
		return buf.toByteArray();
	}
}
