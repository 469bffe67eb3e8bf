/*
 * Converts between client game state and the byte payloads of numbered packets, in both
 * directions. compress reads the fields a request needs from GameState, ObjectManager and
 * ItemTable and writes them into a ByteStream. parse wraps a received payload in a ByteStream,
 * reads its fields in one fixed order per packet id, and applies them to the inventory grid, the
 * GameState equipment arrays, the Player2 record or new dialog popups. Several reply handlers rely
 * on request state set before the matching compress call still holding its value when the reply
 * arrives, such as hoverIndex, the selected inventory index, equipSlot, sourceType, useSource and
 * selectedIds. Both methods catch every exception, log it, and keep whatever state had already
 * been changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated, so
 * callers use PCPackage.compress and PCPackage.parse directly.
 */
public final class PCPackage {
	/**
	 * Placeholder written in the use-item request when useSource is 0. Being a short, it selects
	 * the same write overload as the (short) cast in the other branch, so that field has one type
	 * whichever branch runs.
	 */
	public static short defaultValue = 0;

	private PCPackage() {
	}

	/**
	 * Builds the payload for an outgoing request. Each case writes its fields in the order the
	 * peer reads them; an id with no case writes nothing, and the bytes of the still-empty stream
	 * are returned. Returns null only when something inside throws, for example when
	 * GameState.screen or ObjectManager.currentTarget is null, after printing the stack trace.
	 */
	public static byte[] compress(int packetId) {
		try {
			System.out.println("------------------packages information send start---------");
			ByteStream stream = new ByteStream();
			switch (packetId) {
			// Sends two inventory positions, hoverIndex and then the selected index, followed by
			// splitCount. The move and split reply in parse reuses hoverIndex and the selected
			// index, so neither should change before that reply arrives.
			case 67109632:
				stream.write(GameState.inventory.hoverIndex);
				stream.write(GameState.inventory.getSelectedIndex());
				stream.write(GameState.screen.splitCount);
				break;

			// equipSlot is written before hoverIndex here; a later case that also sends both puts
			// hoverIndex first, so field order differs per id.
			case 67109888:
				stream.write(GameState.screen.equipSlot);
				stream.write(GameState.inventory.hoverIndex);
				break;

			// Use-item request. The second field is a short in both branches: defaultValue when
			// useSource is 0, otherwise the selected inventory index cast to short. parse checks
			// useSource again when the result arrives and drops it when the value is 0.
			case 67110144:
				stream.write(GameState.useSource);
				if (GameState.useSource == 0)
					stream.write(defaultValue);
				else
					stream.write((short) GameState.inventory.getSelectedIndex());
				// Path data is appended only when a path flag is set, so the payload length
				// varies. pathActive is checked first and writes just pathX; otherwise hasPath
				// writes pathY plus targetX and targetY; with neither flag the payload ends after
				// the index.
				if (GameState.screen.pathActive) {
					stream.writeId(GameState.screen.pathX);
				} else if (GameState.screen.hasPath) {
					stream.writeId(GameState.screen.pathY);
					stream.write(GameState.screen.targetX);
					stream.write(GameState.screen.targetY);
				}
				break;

			case 67110400:
				stream.write(GameState.screen.equipSlot);
				break;

			// Two-phase request keyed by GameState.pendingType, with -1 meaning no request has
			// been started. The first call sets pendingType to 1 and sends it with the type and
			// subtype ItemTable holds for the row selected in panels[1]. Later calls send the
			// current pendingType with either sourceType or the current target's id, each followed
			// by requestTime cast to int. Because compress changes pendingType, two calls for this
			// id produce different payloads.
			case 67110656:
				if (GameState.pendingType == -1) {
					GameState.pendingType = 1;
					stream.write(GameState.pendingType);
					stream.write(ItemTable.types[GameState.screen.panels[1].getSelectedIndex()]);
					stream.write(ItemTable.subtypes[GameState.screen.panels[1].getSelectedIndex()]);
				} else {
					stream.write(GameState.pendingType);
					if (GameState.pendingType == 1) {
						stream.write(GameState.screen.sourceType);
						stream.write((int) GameState.requestTime);
					} else {
						// Any pendingType other than 1 takes this branch and needs
						// ObjectManager.currentTarget; a null target throws and compress returns
						// null.
						stream.writeId(ObjectManager.currentTarget.id);
						stream.write((int) GameState.requestTime);
					}
				}
				break;

			// sourceType picks where the item comes from: 1 sends the selected inventory index,
			// any other value sends the fixed equipment index ItemSlot.SLOT_INDEX_A. The matching
			// reply handler in parse branches on the same sourceType.
			case 67110912:
				stream.write(GameState.screen.sourceType);
				if (GameState.screen.sourceType == 1) {
					stream.write(GameState.inventory.getSelectedIndex());
					// infoList can be null here, so the name is shown only when it exists.
					if (GameState.infoList != null)
						GameState.infoList.setText(GameState.inventory.getSelectedName());
				} else {
					stream.write(ItemSlot.SLOT_INDEX_A);
				}
				break;

			// Sends hoverIndex, sourceType and equipSlot in that order.
			case 67111680:
				stream.write(GameState.inventory.hoverIndex);
				stream.write(GameState.screen.sourceType);
				stream.write(GameState.screen.equipSlot);
				break;

			case 67111936:
				// taskSelectedId is also printed to the console; only the write affects the
				// payload.
				System.out.println((new StringBuffer("MainCanvas.mc.taskSelectedId:")).append(GameState.screen.taskSelectedId).toString());
				stream.write(GameState.screen.taskSelectedId);
				break;

			case 67112192:
				// Writes every entry of selectedSlots in index order, so the payload length
				// follows the array length. The counter is a byte, which keeps this correct only
				// for arrays of at most 127 entries.
				for (byte i = 0; i < GameState.selectedSlots.length; i++) {
					stream.write(GameState.selectedSlots[i]);
					System.out.println(GameState.selectedSlots[i]);
				}

				break;

			// This id and the next send the same two selectedIds entries. parse later removes or
			// decrements the inventory items at these same entries when handling two of its
			// replies.
			case 67112704:
				stream.write(GameState.screen.selectedIds[0]);
				stream.write(GameState.screen.selectedIds[1]);
				break;

			case 67112960:
				stream.write(GameState.screen.selectedIds[0]);
				stream.write(GameState.screen.selectedIds[1]);
				break;

			// Sends only the current target's id. One reply handler in parse reads currentTarget's
			// avatar and reincarnated flag, so the target needs to stay set until that reply
			// arrives.
			case 167772416:
				stream.writeId(ObjectManager.currentTarget.id);
				break;
			}
			System.out.println("------------------packages information send end---------");
			// Reached only when no exception was thrown; the catch below turns any failure into
			// the null return.
			return stream.toByteArray();
		} catch (Exception e) {
			System.err.println("error in PCPackage.compress");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Applies one received payload. data is wrapped in a single ByteStream and each read advances
	 * it, so every case must read exactly the fields the sender wrote, in the same order and with
	 * the same widths; one extra or missing read shifts all later fields. Some cases return early
	 * and skip the closing log line. Any exception, including reading past the end of data, stops
	 * processing with the changes made so far kept.
	 */
	public static void parse(int packetId, byte data[]) {
		try {
			System.out.println("--------------package receive start!-----------");
			// The player's level is captured once before the switch; each item detail popup
			// compares the item's required level with it to pick the color of the level row.
			byte locLevel = ((Player2.getInstance()).level);

			ByteStream stservice = new ByteStream(data);
			switch (packetId) {

			// Full inventory reload into a new SkillGrid. Exactly 36 slot records follow, each
			// read as short, byte, byte, string, byte, short, byte, byte in the order setItem
			// takes them, and every slot is marked usable. Money is read last and capped at
			// 1999999999, so a received 2100000000 is stored as 1999999999.
			case 67109248:
				GameState.inventory = null;
				GameState.inventory = new SkillGrid(0, 113, (byte) 4, (byte) 9, (byte) 4, GameState.iconSheet);

				for (byte b = 0; b < 36; b++) {
					GameState.inventory.setItem(b, stservice.readShort(), stservice.readByte(), stservice.readByte(), stservice.readString(), stservice.readByte(),
							stservice.readShort(), stservice.readByte(), stservice.readByte());

					GameState.inventory.setUsable(b, true);
				}
				(Player2.getInstance()).money = stservice.readInt();
				(Player2.getInstance()).money = (Player2.getInstance()).money > 1999999999 ? 1999999999 : (Player2.getInstance()).money;
				if (GameState.getState() == 2 && GameState.getState() == 4) {

					GameState.screen.resetState(0);
					GameState.screen.refresh();

					System.out.println("C\u00e1c nh\u00e0 n\u01b0\u1edbc \u0111\u00e3 \u0111\u01b0\u1ee3c thay th\u1ebf");
				}
				// pendingAction, set before the request, chooses which ids are queued on
				// effectList once the inventory is loaded: actions 1, 4 and 5 queue two ids that
				// share the same first id, 2, 3, 6 and 7 queue one, and 0 or any other value
				// queues nothing.
				switch (GameState.pendingAction) {
				case 1:
					GameState.effectList.add(67111168);
					GameState.effectList.add(152043520);
					break;

				case 2:
					GameState.effectList.add(160432128);
					break;

				case 3:
					GameState.effectList.add(161480704);
					break;

				case 4:
					GameState.effectList.add(67111168);
					GameState.effectList.add(164691968);
					break;

				case 5:
					GameState.effectList.add(67111168);
					GameState.effectList.add(251670528);
					break;

				case 6:
					GameState.effectList.add(50333184);
					break;

				case 7:
					GameState.effectList.add(234882048);
					break;

				default:
					break;
				}
				// Reset so a later reload does not queue the same follow-up ids again.
				GameState.pendingAction = 0;
				break;

			// Reload of inventory and equipment that also switches the screen: the 36 slot
			// records, then 8 equipment records, then money with the same cap. An equipment record
			// is short id, byte tier, string name, byte flag, short code, without the count byte
			// and the two trailing bytes of an inventory record.
			case 67109504:
				GameState.inventory = null;
				if (GameState.inventory == null)
					GameState.inventory = new SkillGrid(0, 113, (byte) 4, (byte) 9, (byte) 4, GameState.iconSheet);

				for (byte b = 0; b < 36; b++) {
					GameState.inventory.setItem(b, stservice.readShort(), stservice.readByte(), stservice.readByte(), stservice.readString(), stservice.readByte(),
							stservice.readShort(), stservice.readByte(), stservice.readByte());
				}

				// Debug print of slot 0's code, tier and count; no state changes.
				System.out.println((new StringBuffer(String.valueOf(GameState.inventory.itemCodes[0]))).append("  type  ").append(GameState.inventory.itemTiers[0])
						.append("  ").append(GameState.inventory.itemCounts[0]).toString());
				// Fills the GameState equipment arrays for indices 0 to 7; the equip, unequip and
				// compare handlers below read and write these arrays through equipSlot and the
				// SLOT_INDEX constants.
				for (byte index = 0; index < 8; index++) {
					GameState.itemIds[index] = stservice.readShort();
					GameState.itemTiers[index] = stservice.readByte();
					GameState.itemNames[index] = stservice.readString();
					GameState.itemFlags[index] = stservice.readByte();
					GameState.itemCodes[index] = stservice.readShort();
				}

				(Player2.getInstance()).money = stservice.readInt();
				(Player2.getInstance()).money = (Player2.getInstance()).money > 1999999999 ? 1999999999 : (Player2.getInstance()).money;

				// While Player2.hotkeyLockTimer is positive, each slot whose code is 221, 222 or
				// 223 is made unusable; other slots keep the state setItem left them in, since
				// this branch marks nothing usable.
				if (Player2.hotkeyLockTimer > 0) {
					for (byte b = 35; b >= 0; b--) {
						if (GameState.inventory.itemCodes[b] != 221 && GameState.inventory.itemCodes[b] != 222 && GameState.inventory.itemCodes[b] != 223) {
							continue;
						}

						GameState.inventory.setUsable(b, false);
					}

				}

				GameState.screen.setPage((byte) 1);

				GameState.setMode(2);
				GameState.screen.refresh();
				break;

			// Result of the move or split request. The first byte picks the outcome: 0 shows a
			// server-supplied text, 1 moves the item from hoverIndex to the selected index, 2
			// splits it with two counts from the payload; any other value is read and ignored.
			case 67109760: {
				byte moveResult = stservice.readByte();
				switch (moveResult) {
				case 0:
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, stservice.readString());
					break;

				case 1:
					// Uses the hoverIndex and selected index current when the request was built,
					// cast to short for moveItem; if either changed meanwhile, the local move no
					// longer matches what was sent.
					GameState.inventory.moveItem((short) GameState.inventory.hoverIndex, (short) GameState.inventory.getSelectedIndex());

					GameState.screen.dialog.setPopup(null);

					GameState.inventory.navigationLocked = false;
					// The item's flag doubles as an index into Config.colors for the name color,
					// as in the other handlers that refresh infoList.
					GameState.infoList.color = Config.colors[GameState.inventory.getSelectedFlag()];
					GameState.infoList.setText(GameState.inventory.getSelectedName());

					// Reapplies the lock on codes 221 to 223 after the move: while the timer runs
					// those slots become unusable and every other slot usable; when the timer is 0
					// usability is left untouched.
					if (Player2.hotkeyLockTimer > 0) {

						for (byte b2 = 35; b2 >= 0; b2--) {
							if (GameState.inventory.itemCodes[b2] != 221 && GameState.inventory.itemCodes[b2] != 222 && GameState.inventory.itemCodes[b2] != 223)
								GameState.inventory.setUsable(b2, true);
							else {
								GameState.inventory.setUsable(b2, false);
							}
						}
					}
					break;

				case 2:
					// Two signed bytes, the counts for the source and destination stacks, passed
					// to splitItems together with the same two indices a move uses.
					byte fromCount = stservice.readByte();
					byte toCount = stservice.readByte();
					System.out.println((new StringBuffer(String.valueOf(fromCount))).append("   ").append(toCount).toString());

					GameState.inventory.splitItems((short) GameState.inventory.hoverIndex, (short) GameState.inventory.getSelectedIndex(), fromCount, toCount);

					GameState.screen.dialog.setPopup(null);

					GameState.inventory.navigationLocked = false;
					// Unlike the move branch, this one allows a null infoList and writes the name
					// and color to labels[2] instead.
					if (GameState.infoList != null) {
						GameState.infoList.color = Config.colors[GameState.inventory.getSelectedFlag()];
						GameState.infoList.setText(GameState.inventory.getSelectedName());
					} else {
						GameState.screen.labels[2].color = Config.colors[GameState.inventory.getSelectedFlag()];
						GameState.screen.labels[2].setText(GameState.inventory.getSelectedName());
					}
					// Same lock rule as the move branch, written with the opposite test.
					if (Player2.hotkeyLockTimer > 0) {
						for (byte b3 = 35; b3 >= 0; b3--) {
							if (GameState.inventory.itemCodes[b3] == 221 || GameState.inventory.itemCodes[b3] == 222 || GameState.inventory.itemCodes[b3] == 223) {
								GameState.inventory.setUsable(b3, false);
							} else {
								GameState.inventory.setUsable(b3, true);
							}
						}
					}
					break;
				}
				break;
			}

			// Result of the equip request. Outcome 0 swaps items; 1, 2 and 3 show a failure text.
			// Each listed outcome closes the popup, gives focus back to the inventory and unlocks
			// its navigation; other outcomes do nothing.
			case 67110016: {
				byte equipResult = stservice.readByte();
				switch (equipResult) {
				case 0: {
					GameState.screen.dialog.setPopup(null);

					// Saves the selected inventory item's fields before they are overwritten, so
					// they can go into the equipment slot afterwards and the exchange becomes a
					// swap.
					short oldId = GameState.inventory.getSelectedId();
					byte oldTier = GameState.inventory.getSelectedTier();
					String oldName = GameState.inventory.getSelectedName();
					byte oldFlag = GameState.inventory.getSelectedFlag();
					short oldCode = GameState.inventory.getSelectedCode();

					// An equipment id of 0 marks an empty slot, in which case the inventory slot
					// is cleared. Otherwise the equipped item's fields are copied into the
					// selected inventory slot with 0 for the count and for the two trailing bytes.
					if (GameState.itemIds[GameState.screen.equipSlot] == 0) {
						GameState.inventory.clearSelected();
						GameState.infoList.setText("  ");
					} else {
						GameState.inventory.setItem(GameState.inventory.getSelectedIndex(), GameState.itemIds[GameState.screen.equipSlot], GameState.itemTiers[GameState.screen.equipSlot], (byte) 0,
								GameState.itemNames[GameState.screen.equipSlot], GameState.itemFlags[GameState.screen.equipSlot], GameState.itemCodes[GameState.screen.equipSlot], (byte) 0,
								(byte) 0);
					}

					// setItem above was given a count of 0, so a non-empty slot gets count 1 here.
					// Example: swapping an inventory item with an equipped one leaves the formerly
					// equipped item in the inventory slot with count 1 and the saved item in
					// equipSlot.
					if (GameState.inventory.getSelectedId() > 0) {
						GameState.inventory.itemCounts[GameState.inventory.getSelectedIndex()] = 1;
					}

					// Completes the swap with the values saved before the inventory slot was
					// overwritten.
					GameState.itemIds[GameState.screen.equipSlot] = oldId;
					GameState.itemTiers[GameState.screen.equipSlot] = oldTier;
					GameState.itemNames[GameState.screen.equipSlot] = oldName;
					GameState.itemFlags[GameState.screen.equipSlot] = oldFlag;
					GameState.itemCodes[GameState.screen.equipSlot] = oldCode;
					// Clears the highlight on all 8 equipment slots, then restores the links from
					// slot 6 to slot 2 and from slot 7 to slot 5 with the direction codes 3 and 4.
					for (int k = 0; k < 8; k++) {
						GameState.screen.slots[k].highlighted = false;
					}

					GameState.screen.slots[6].link(GameState.screen.slots[2], (byte) 3);
					GameState.screen.slots[7].link(GameState.screen.slots[5], (byte) 4);

					GameState.screen.dialog.setFocus(GameState.inventory);
					GameState.inventory.navigationLocked = false;
					GameState.infoList.color = Config.colors[GameState.inventory.getSelectedFlag()];
					GameState.infoList.setText(GameState.inventory.getSelectedName());
					break;
				}

				// The reason byte is read in its own try, so a payload that ends after the outcome
				// byte still shows the general failure text with reason 0; reason 1 selects the
				// second text.
				case 1: {
					byte reason = 0;
					try {
						reason = stservice.readByte();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String tempText = "Thi\u1ebft b\u1ecb Failure";
					if (reason == 1) {
						tempText = "B\u1ea1n c\u1ea7n ph\u1ea3i \u0111\u00e2\u0340u thai tr\u01b0\u1edbc khi thi\u1ebft b\u1ecb";
					}
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, tempText);
					GameState.screen.dialog.setFocus(GameState.inventory);
					GameState.inventory.navigationLocked = false;
					break;
				}

				case 2:
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, "S\u1ef1 nghi\u1ec7p c\u1ee7a b\u1ea1n kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c trang b\u1ecb c\u00e1c thi\u1ebft b\u1ecb n\u00e0y,");
					GameState.screen.dialog.setFocus(GameState.inventory);
					GameState.inventory.navigationLocked = false;
					break;

				case 3:
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, "C\u1ea5p c\u1ee7a b\u1ea1n l\u00e0 kh\u00f4ng \u0111\u1ee7");
					GameState.screen.dialog.setFocus(GameState.inventory);
					GameState.inventory.navigationLocked = false;
					break;
				}
				break;
			}

			// Result of the use-item request. The outcome byte and two ints, value and extra, are
			// always read first, even when a branch does not use them, and value's meaning depends
			// on the outcome. When useSource is 0 the result is dropped right after this header
			// and the closing log line is skipped.
			case 67110272: {
				byte useResult = stservice.readByte();
				int value = stservice.readInt();
				int extra = stservice.readInt();
				StringBuffer buffer = new StringBuffer();
				if (GameState.useSource == 0) {
					return;
				}
				switch (useResult) {
				case 0:
					GameState.screen.dialog.setPopup(null);
					break;

				case 1:
					// A non-zero value is added to hp and the sum capped at maxHp: hp 80, max 100
					// and value 50 give 130, stored as 100. A zero value adds text only when hp is
					// already full. The MP block below follows the same rule with extra and maxMp.
					if (value != 0) {
						buffer.append("HP \u0111\u00e3 t\u0103ng").append(String.valueOf(value)).append("  ");
						Player2.getInstance().hp += value;
						PlayerInfo player = Player2.getInstance();
						if (Player2.getInstance().hp > Player2.getInstance().maxHp) {
							player.hp = Player2.getInstance().maxHp;
						}
					} else if (Player2.getInstance().hp == Player2.getInstance().maxHp) {
						buffer.append("HP\u5df2\u6ee1").append("  ");
					}
					if (extra != 0) {
						buffer.append("MP \u0111\u00e3 t\u0103ng").append(String.valueOf(extra)).append("  ");
						Player2.getInstance().mp += extra;
						PlayerInfo player = Player2.getInstance();
						if (Player2.getInstance().mp > Player2.getInstance().maxMp) {
							player.mp = Player2.getInstance().maxMp;
						}
					} else if (Player2.getInstance().mp == Player2.getInstance().maxMp) {
						buffer.append("MP\u5df2\u6ee1");
					}
					GameState.screen.dialog.showHint(buffer.toString(), false);
					GameState.screen.dialog.setPopup(null);
					// One use consumes one unit: a stack of exactly 1 is cleared and the info text
					// blanked, a larger stack is reduced by one in place.
					if (GameState.inventory.getSelectedCount() == 1) {
						GameState.inventory.clearSelected();
						GameState.infoList.setText("  ");
					} else {
						GameState.inventory.itemCounts[GameState.inventory.getSelectedIndex()]--;
					}
					// Scans all 36 slots; each slot holding code 221, 222 or 223 is marked
					// unusable and sets Player2.hotkeyLockTimer to 300, so with none present the
					// timer is not touched. The inventory reload handlers read this timer to keep
					// the same slots locked.
					for (byte b = 35; b >= 0; b--) {
						if (GameState.inventory.itemCodes[b] == 221 || GameState.inventory.itemCodes[b] == 222 || GameState.inventory.itemCodes[b] == 223) {
							GameState.inventory.setUsable(b, false);
							Player2.hotkeyLockTimer = 300;
						}
					}
					break;

				// Refusal whose reason is value: reasons 1 and 2 go through showText, 3 and 4
				// through a notice, and 4 reads an extra string as its text. Other reasons show
				// nothing.
				case 2: {
					StringBuffer message = new StringBuffer();
					switch (value) {
					case 1:
						message.append("B\u1ea1n kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng n\u00e0y tr\u1edf v\u1ec1 d\u00e2n t\u1ed9c Scroll of Town Portal");
						GameState.screen.dialog.setPopup(null);
						GameState.showText(GameState.screen.dialog, message.toString());
						break;

					case 2:
						message.append("C\u1ea5p c\u1ee7a b\u1ea1n l\u00e0 kh\u00f4ng \u0111\u1ee7");
						GameState.screen.dialog.setPopup(null);
						GameState.showText(GameState.screen.dialog, message.toString());
						break;

					case 3:
						message.append("B\u1ea3n \u0111\u1ed3 c\u1ee7a b\u1ea1n kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng m\u1eb7t h\u00e0ng n\u00e0y");
						GameState.screen.dialog.setPopup(null);
						GameState.screen.dialog.showNotice("msg", message.toString(), (byte) 1, 140);
						break;

					case 4:
						message.append(stservice.readString());
						GameState.screen.dialog.setPopup(null);
						GameState.screen.dialog.showNotice("msg", message.toString(), (byte) 1, 140);
						break;
					}
					break;
				}

				// value picks the success text, with any unlisted value taking the default text.
				case 3:
					GameState.screen.dialog.setPopup(null);
					switch (value) {
					case 1:
						buffer.append("Xin ch\u00fac m\u1eebng, trang thi\u1ebft b\u1ecb c\u1ee7a b\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh reaming");
						break;

					case 2:
						buffer.append("Trang thi\u1ebft b\u1ecb c\u1ee7a b\u1ea1n, l\u1ed7 b\u1ed5 sung \u0111\u00e3 \u0111\u01b0\u1ee3c smoothed");
						break;

					case 3:
						buffer.append("B\u1ea1n \u0111\u00e3 g\u1eedi th\u00e0nh c\u00f4ng \u0110\u00e1 K\u1ebft qu\u1ea3 20 l\u1ea7n");
						break;

					default:
						buffer.append("S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng c\u1ee7a");
						break;
					}
					GameState.screen.dialog.showNotice("msg", buffer.toString(), (byte) 1, 140);
					// Decides how the used item is consumed: id 18056, codes 338 to 340, 343 to
					// 347 and code 355 clear the whole slot; any other item loses one unit through
					// decreaseSelected. Example: code 344 clears the slot, while code 341 or 348
					// is decreased by one.
					if (GameState.inventory.getSelectedId() != 18056 && (GameState.inventory.getSelectedCode() < 338 || GameState.inventory.getSelectedCode() > 340)
							&& (GameState.inventory.getSelectedCode() < 343 || GameState.inventory.getSelectedCode() > 347) && GameState.inventory.getSelectedCode() != 355) {
						GameState.inventory.decreaseSelected((byte) 1);
					} else {
						GameState.inventory.clearSelected();
						GameState.infoList.setText(" ");
					}
					break;

				case 4: {
					StringBuffer message = new StringBuffer();
					message.append("B\u1ea1n \u0111ang ch\u1ebft");
					GameState.showText(GameState.screen.dialog, message.toString());
					break;
				}

				// Outcomes 5 and 6 share this handler. Item id 18025 additionally resets all 9
				// hotkeys to -1 and saves Player2.hotkeys under a key made of the player id
				// followed by "sc". The item then loses one unit, as in outcome 1.
				case 5:
				case 6:
					if (GameState.inventory.getSelectedId() == 18025) {
						for (int k = 0; k < 9; k++) {
							Player2.setHotkey(k, -1);
						}
						Storage.save(Player2.hotkeys, (new StringBuffer()).append(Player2.getInstance().id).append("sc").toString());
					}
					GameState.showText(GameState.screen.dialog, "S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng c\u1ee7a");
					if (GameState.inventory.getSelectedCount() == 1) {
						GameState.inventory.clearSelected();
						GameState.infoList.setText(" ");
					} else {
						GameState.inventory.itemCounts[GameState.inventory.getSelectedIndex()]--;
					}
					break;

				// Reward from using an item: the slot is cleared first, then an int follows. A
				// non-zero int is money, added to the player and shown in valueLabels[0]; zero
				// means a slot byte and a full item record follow, stored into that slot. Only the
				// item path reads more fields, so the payload length differs between the two.
				case 7: {
					GameState.inventory.clearSelected();
					GameState.infoList.setText(" ");
					int moneyGain = stservice.readInt();
					byte slot = 0;
					if (moneyGain != 0) {
						Player2.getInstance().money += moneyGain;
						GameState.screen.valueLabels[0].setValue(String.valueOf(Player2.getInstance().money));
					} else {
						slot = stservice.readByte();
						GameState.inventory.setItem(slot, stservice.readShort(), stservice.readByte(), stservice.readByte(), stservice.readString(), stservice.readByte(),
								stservice.readShort(), stservice.readByte(), stservice.readByte());
						if (slot == GameState.inventory.getSelectedIndex()) {
							GameState.infoList.setText(GameState.inventory.getSelectedName());
							GameState.infoList.color = Config.colors[GameState.inventory.getSelectedFlag()];
						}
					}
					// The message names the money amount, or the item now in slot when its id is
					// non-zero; slot stays 0 on the money path but is only consulted when
					// moneyGain is 0.
					StringBuffer message = new StringBuffer();
					message.append("Xin ch\u00fac m\u1eebng b\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c");
					if (moneyGain != 0) {
						message.append((new StringBuffer("Ti\u1ec1n:")).append(moneyGain).toString());
					} else if (GameState.inventory.itemIds[slot] != 0) {
						message.append(GameState.inventory.itemNames[slot]);
					}
					GameState.showText(GameState.screen.dialog, message.toString());
					break;
				}

				// value picks a refusal text shown as a notice; unlisted values take the default
				// text.
				case 8:
					switch (value) {
					case 1:
						buffer.append("B\u1ea1n kh\u00f4ng th\u1ec3 cung c\u1ea5p cho thi\u1ebft b\u1ecb n\u00e0y m\u1ea3nh \u0111\u1ec3 ch\u1ed1ng l\u1ed7 qu\u00e1 nhi\u1ec1u, h\u00e3y th\u1eed l\u1ea1i thay th\u1ebf c\u00e1c thi\u1ebft b\u1ecb ph\u00f9 h\u1ee3p,");
						break;

					case 2:
						buffer.append("Trang thi\u1ebft b\u1ecb hi\u1ec7n t\u1ea1i c\u1ee7a b\u1ea1n, kh\u00f4ng c\u00f3 l\u1ed7 th\u00eam, xin vui l\u00f2ng th\u1eed l\u1ea1i sau khi thay th\u1ebf thi\u1ebft b\u1ecb,");
						break;

					case 3:
						buffer.append("Danh d\u1ef1 c\u1ee7a b\u1ea1n hi\u1ec7n t\u1ea1i, kh\u00f4ng \u0111\u1ee7 \u0111\u1ec3 trao \u0111\u1ed5i kinh nghi\u1ec7m");
						break;

					case 4:
						buffer.append("Danh ti\u1ebfng c\u1ee7a b\u1ea1n hi\u1ec7n t\u1ea1i, kh\u00f4ng \u0111\u1ee7 \u0111\u1ec3 trao \u0111\u1ed5i kinh nghi\u1ec7m");
						break;

					case 5:
						buffer.append("\u0110\u1ea1i l\u00fd kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng li\u00ean t\u1ee5c v\u1edbi t\u00ean c\u1ee7a");
						break;

					case 6:
						buffer.append("C\u1ed1t ch\u01b0a l\u00e0m m\u00e1t b\u1eb1ng n\u01b0\u1edbc ng\u01b0ng t\u1ee5");
						break;

					default:
						buffer.append("B\u00e0i t\u01b0\u01a1ng t\u1ef1 kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c t\u00e1i s\u1eed d\u1ee5ng");
						break;
					}
					GameState.screen.dialog.showNotice("msg", buffer.toString(), (byte) 1, 140);
					break;

				case 9:
					GameState.showText(GameState.screen.dialog, "B\u1ea1n kh\u00f4ng c\u00f3 v\u1eadt nu\u00f4i");
					break;

				// Only value 0 counts as success and clears the used item; 1 and 2 show a refusal
				// without consuming it, and other values show nothing.
				case 10:
					switch (value) {
					case 0:
						GameState.showText(GameState.screen.dialog, "S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng c\u1ee7a");
						GameState.inventory.clearSelected();
						GameState.infoList.setText(" ");
						break;

					case 1:
						GameState.showText(GameState.screen.dialog,
								"B\u1ea1n ch\u01b0a gia nh\u1eadp v\u00e0o gia t\u1ed9c, s\u1eed d\u1ee5ng kh\u00f4ng tr\u1edf l\u1ea1i th\u1ebb t\u1ed9c");
						break;

					case 2:
						GameState.showText(GameState.screen.dialog,
								"B\u1ea1n kh\u00f4ng th\u1ec3 thu h\u1ed3i t\u1eeb c\u00e1c t\u1ed9c tr\u01b0\u1edfng t\u1ed9c, s\u1eed d\u1ee5ng th\u1ebb sau th\u1ea5t b\u1ea1i trong gia \u0111\u00ecnh");
						break;
					}
					break;

				// Same pattern: only value 0 consumes the item, while 1 to 4 and any other value
				// show a refusal text.
				case 11:
					switch (value) {
					case 0:
						GameState.showText(GameState.screen.dialog, "S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng c\u1ee7a");
						GameState.inventory.clearSelected();
						GameState.infoList.setText(" ");
						break;

					case 1:
						GameState.showText(GameState.screen.dialog,
								"Kh\u00f4ng \u0111\u1ee7 kh\u00f4ng gian ba l\u00f4 c\u00f2n l\u1ea1i, l\u1edbn L\u00fd B\u1ea3o kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c m\u1edf");
						break;

					case 2:
						GameState.showText(GameState.screen.dialog,
								"B\u1ea1n \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn cap c\u1ea5p, kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng");
						break;

					case 3:
						GameState.showText(GameState.screen.dialog,
								"B\u1ea1n c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng c\u00e1c m\u1ee5c ch\u01b0a \u0111\u1ebfn m\u1ee9c \u0111\u1ed9");
						break;

					case 4:
						GameState.showText(GameState.screen.dialog,
								"Kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng \u0111\u1ea1o c\u1ee5 Reincarnation: B\u1ea1n ch\u01b0a \u0111\u1ebfn c\u01a1 h\u1ed9i hi\u1ec7n nay s\u1ebd \u0111\u01b0a \u0111\u1ebfn nh\u1eefng th\u1ebf gi\u1edbi b\u00ean kia, t\u00e1i sinh ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng \u0111\u1ea1o c\u1ee5.");
						break;

					default:
						GameState.showText(GameState.screen.dialog, "Kh\u00f4ng s\u1eed d\u1ee5ng");
						break;
					}
					break;

				// Result of a path or transfer request built from the screen's path fields. value
				// 0 clears all of them, teleportBlocked included, and returns without any text.
				// Other values show a message; 3 also sets teleportBlocked, and 4 clears only the
				// hasPath group, leaving pathActive and pathX as they were.
				case 12: {
					String text;
					switch (value) {
					case 0:
						GameState.screen.pathActive = false;
						GameState.screen.pathX = 0;
						GameState.screen.hasPath = false;
						GameState.screen.pathY = 0;
						GameState.screen.targetX = -1;
						GameState.screen.targetY = -1;
						GameState.screen.teleportBlocked = false;
						return;

					case 1:
						text = "L\u1edbp c\u1ee7a b\u1ea1n kh\u00f4ng \u0111\u1ee7, \u0111\u1ec3 v\u00e0o b\u1ea3n \u0111\u1ed3 v\u1ecb tr\u00ed ng\u01b0\u1eddi b\u1ea1n, ho\u1eb7c b\u1ea1n b\u00e8 kh\u00f4ng g\u1eedi ph\u1ea1m vi b\u1ea3n \u0111\u1ed3 \u0111\u1ecba \u0111i\u1ec3m.";
						break;

					case 2:
						text = "B\u1ea1n c\u1ee7a b\u1ea1n c\u00f3 offline \u0111\u01b0\u1ee3c, kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c truy\u1ec1n qua \u0111\u01b0\u1eddng";
						break;

					case 3:
						text = "Ch\u1ecdn nhi\u1ec7m v\u1ee5 \u0111\u00e3 kh\u00f4ng l\u00e0m b\u1ea3n \u0111\u1ed3 nhi\u1ec7m v\u1ee5, kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c truy\u1ec1n qua \u0111\u01b0\u1eddng";
						GameState.screen.teleportBlocked = true;
						break;

					case 4:
						text = "S\u1ed1 l\u01b0\u1ee3ng \u0111\u00e1 d\u00f9ng \u0111\u1ec3 g\u1eedi c\u00e1c nhi\u1ec7m v\u1ee5 h\u1ebft, h\u00e3y s\u1eed d\u1ee5ng c\u00e1c k\u1ebft qu\u1ea3 sau";
						GameState.screen.hasPath = false;
						GameState.screen.pathY = 0;
						GameState.screen.targetX = -1;
						GameState.screen.targetY = -1;
						break;

					case 5:
						text = "B\u1ea1n \u0111\u00e3 c\u00f3 m\u1ed9t ph\u1ee5 c\u01a1 h\u1ed9i chuy\u1ec3n nh\u01b0\u1ee3ng, h\u00e3y nhanh ch\u00f3ng v\u1edbi gi\u00e1 tr\u1ecb c\u1ee7a k\u1ebft qu\u1ea3";
						break;

					case 6:
						text = "B\u1ea1n kh\u00f4ng c\u00f3 \u1ee7y nhi\u1ec7m \u0111\u1ec3 g\u1eedi \u0111\u00e1, xin vui l\u00f2ng g\u1eedi Stone \u0111\u1ec3 mua";
						break;

					case 7:
						text = "M\u1ee5c ti\u00eau cho b\u1ea3n \u0111\u1ed3 \u0111\u1eb7c bi\u1ec7t, kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c truy\u1ec1n qua \u0111\u01b0\u1eddng";
						break;

					default:
						text = "Kh\u00f4ng bi\u1ebft l\u1ed7i, kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c truy\u1ec1n qua \u0111\u01b0\u1eddng";
						break;
					}
					GameState.showText(GameState.screen.dialog, text);
					break;
				}

				// value 0, 1 and 2 each show a fixed text; other values show nothing.
				case 13:
					switch (value) {
					case 0:
						GameState.showText(GameState.screen.dialog, "M\u1edf th\u00e0nh c\u00f4ng");
						break;

					case 1:
						GameState.showText(GameState.screen.dialog, "M\u1edf th\u1ea5t b\u1ea1i");
						break;

					case 2:
						GameState.showText(GameState.screen.dialog, "\u0110\u00f3ng th\u00e0nh c\u00f4ng");
						break;
					}
					break;

				// value 1 clears the used item. This case returns instead of breaking, so the
				// closing log line is not printed.
				case 14:
					if (value == 1) {
						GameState.inventory.clearSelected();
						GameState.infoList.setText(" ");
					}
					return;

				// value 0 passes extra, narrowed to a byte, to PlayerEffects.apply for the player,
				// then refreshes and shows page 0; any other value shows a refusal text.
				case 18:
					switch (value) {
					case 0:
						PlayerEffects.apply(Player2.getInstance(), (byte) extra, true);
						GameState.screen.refresh();
						GameState.screen.setPage((byte) 0);
						break;

					default:
						GameState.showText(GameState.screen.dialog, "Kh\u00f4ng s\u1eed d\u1ee5ng");
						break;
					}
					break;

				// Reads a server text after the header and shows it; value 1 also clears the whole
				// item.
				case 19:
					GameState.showText(GameState.screen.dialog, stservice.readString());
					if (value == 1) {
						GameState.inventory.clearSelected();
						GameState.infoList.setText(" ");
					}
					break;
				}
				break;
			}

			// Result of the unequip request. 38 and 39 are failure codes; any other byte is taken
			// as the inventory slot that received the item. The record at equipSlot is copied
			// there with count 1 and then zeroed with an empty name. Example: a result of 5 places
			// the equipped item in slot 5 and leaves equipSlot empty.
			case 67110528: {
				byte unequipResult = stservice.readByte();
				switch (unequipResult) {
				case 38:
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, "Ba l\u00f4 \u0111\u01b0\u1ee3c \u0111\u1ea7y \u0111\u1ee7, kh\u00f4ng c\u00f3 c\u00f4ng vi\u1ec7c");
					break;

				case 39:
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, "G\u1ee1 b\u1ecf c\u00e0i \u0111\u1eb7t kh\u00f4ng th\u00e0nh c\u00f4ng, h\u00e3y th\u1eed l\u1ea1i");
					break;

				default:
					GameState.screen.dialog.setPopup(null);
					GameState.inventory.setItem(unequipResult, GameState.itemIds[GameState.screen.equipSlot], GameState.itemTiers[GameState.screen.equipSlot], (byte) 1,
							GameState.itemNames[GameState.screen.equipSlot], GameState.itemFlags[GameState.screen.equipSlot], GameState.itemCodes[GameState.screen.equipSlot],
							(byte) 0, (byte) 0);
					GameState.itemIds[GameState.screen.equipSlot] = 0;
					GameState.itemTiers[GameState.screen.equipSlot] = 0;
					GameState.itemNames[GameState.screen.equipSlot] = "";
					GameState.itemFlags[GameState.screen.equipSlot] = 0;
					GameState.itemCodes[GameState.screen.equipSlot] = 0;
					GameState.infoList.setText(" ");
					break;
				}
				break;
			}

			// Read order: name, quality, tier, used and total holes, two attack shorts, two groove
			// bytes, two durability ints, one more short, required level, job mask, refine level,
			// two binding bytes, 11 attribute shorts and the description. Wrap type, rebirth type,
			// the cost block and the star count each sit in their own try, so if one is missing
			// and its read throws it is treated as 0 or skipped and the popup is still built.
			case 67110672: {
				// weapon details
				DialogPanel popup = new DialogPanel(0, 0, GameState.width, GameState.height, "detail");
				popup.style = 0;
				popup.type = 9;
				BorderFrame bFrame = new BorderFrame(0, 0, GameState.width - 1, GameState.height - 1, (byte) 4);
				ItemSlot icon = new ItemSlot(22, 18, 17, 17, GameState.iconSheet, (byte) 0);
				icon.selected = true;
				icon.enabled = false;
				// The label starts 8 pixels right of the 17-wide icon at x 22, so at x 47 and y
				// 20. By operator precedence the width is GameState.width - 22 + 17, that is
				// GameState.width - 5.
				TextLabel nameLabel = new TextLabel(((UiWidget) icon).x + ((UiWidget) icon).width + 8, ((UiWidget) icon).y + 2,
						GameState.width - ((UiWidget) icon).x + ((UiWidget) icon).width, 0, stservice.readString(), 47103, (byte) 0, (byte) 0);
				byte quality = stservice.readByte();
				// The quality byte indexes Config.colors, so any value at or above its length
				// falls back to index 0.
				if (quality >= Config.colors.length) {
					quality = 0;
				}
				nameLabel.color = Config.colors[quality];
				// The tier arrives one higher than the icon's count field, so tier 1 shows as
				// count 0; the other popups built below apply the same minus one.
				icon.count = (byte) (stservice.readByte() - 1);
				TextLabel backBtn = new TextLabel(0, 0, 0, 0, "Quay l\u1ea1i", 15718814, (byte) 0, (byte) 0);
				ItemList info = new ItemList(5, 40, 180, 40, 4, 2, 4, (byte) 0, (byte) 0);
				info.setLayout((short) 80, (byte) 14, false);
				info.selectable = false;
				StringBuffer buffer = new StringBuffer();
				// When the item has holes, row 4 shows used/total and extraRows becomes 1.
				// extraRows later moves the text area down and shrinks it by one 14-pixel row per
				// extra row.
				byte usedHoles = stservice.readByte();
				byte totalHoles = stservice.readByte();
				int extraRows = 0;
				if (totalHoles != 0) {
					info.setRow((new StringBuffer("Reaming Card")).append(usedHoles).append("/").append(totalHoles).toString(), 4, 16777215);
					extraRows = 1;
				}
				buffer.append((new StringBuffer("\u0110au")).append(stservice.readShort()).append("-").append(stservice.readShort()).append("\n").toString());
				buffer.append((new StringBuffer("Groove")).append(stservice.readByte()).append("/").append(stservice.readByte()).append("\n").toString());
				buffer.append((new StringBuffer("\u0110\u1ed9 b\u1ec1n")).append(stservice.readInt()).append("/").append(stservice.readInt()).append("\n").toString());
				buffer.append((new StringBuffer("Gongsu")).append(stservice.readShort()).append("\n").toString());
				byte requiredLevel = stservice.readByte();
				// The level row uses the second color constant when the requirement is above
				// locLevel, the player's level captured at the start of parse.
				info.setRow((new StringBuffer("Y\u00eau c\u1ea7u c\u1ea5p")).append(requiredLevel).toString(), 0, requiredLevel > locLevel ? 16711680 : 16777215);
				byte jobMask = stservice.readByte();
				String jobs = "";
				// Job mask: when all four low bits are set, one combined text is used; otherwise
				// each set bit appends one name and a space, with bits 0x1, 0x2, 0x4, 0x8 mapping
				// to jobNames 0, 3, 1, 2. Example: mask 5 gives jobNames[0] then jobNames[1]. Bits
				// above 0xF are ignored.
				if ((jobMask & 0xF) == 15)
					jobs = "H\u1ecd v\u00e0 vi\u1ec7c l\u00e0m";
				else {
					if ((jobMask & 0x1) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[0]).append(" ").toString();
					if ((jobMask & 0x2) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[3]).append(" ").toString();
					if ((jobMask & 0x4) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[1]).append(" ").toString();
					if ((jobMask & 0x8) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[2]).append(" ").toString();
				}
				info.setRow((new StringBuffer("Chuy\u00ean nghi\u1ec7p")).append(jobs).toString(), 1, 16777215);
				info.setRow((new StringBuffer("Tinh ch\u1ec9nh c\u00e1c c\u1ea5p")).append(stservice.readByte()).toString(), 2, 16777215);
				byte[] bindSign = new byte[2];
				bindSign[0] = stservice.readByte();
				System.out.println((new StringBuffer("bindSign[0]")).append(bindSign[0]).toString());
				bindSign[1] = stservice.readByte();
				System.out.println((new StringBuffer("bindSign[1]")).append(bindSign[1]).toString());
				// bindSign[1] chooses binding rule 1 or 2 and bindSign[0] chooses between two
				// texts, one for 0 and one for any other value; any other rule leaves row 3 empty.
				switch (bindSign[1]) {
				case 1:
					info.setRow(bindSign[0] == 0 ? "G\u1eafn khi nh\u1eb7t" : "L\u00e0 r\u00e0ng bu\u1ed9c", 3, 16777215);
					break;

				case 2:
					info.setRow(bindSign[0] == 0 ? "Thi\u1ebft b\u1ecb r\u00e0ng bu\u1ed9c" : "L\u00e0 r\u00e0ng bu\u1ed9c", 3, 16777215);
					break;
				}
				// attrNames and the read loop share one count, so adding a name also adds one
				// expected short to the payload; names must follow the sender's order.
				String[] attrNames = { "Gale", "Tinh th\u1ea7n ch\u1eefa ch\u00e1y", "Thi\u00ean Ch\u00faa Lei", "Gi\u00f3 kh\u00e1ng", "Fire Resistance", "Anti-Ray",
						"S\u1ee9c m\u1ea1nh", "Intelligence", "V\u1eadt l\u00fd", "Nhanh nh\u1eb9n", "May m\u1eafn" };
				byte attrCount = (byte) attrNames.length;
				short[] attrValues = new short[attrCount];
				for (byte k = 0; k < attrCount; k++) {
					attrValues[k] = stservice.readShort();
				}
				// Zero attributes are left out; positive ones get a plus sign and negative ones
				// print with their own minus, so 12 shows as +12 and -3 as -3.
				for (byte k = 0; k < attrCount; k++) {
					if (attrValues[k] != 0) {
						if (attrValues[k] > 0) {
							buffer.append((new StringBuffer(attrNames[k])).append("+").append(attrValues[k]).append("\n").toString());
						} else {
							buffer.append((new StringBuffer(attrNames[k])).append(attrValues[k]).append("\n").toString());
						}
					}
				}
				// The description is read here but appended only after the optional cost lines, at
				// the end of the text.
				String description = stservice.readString();
				byte wrapType = 0;
				try {
					wrapType = stservice.readByte();
				} catch (Exception e) {
				}
				// Wrap type 1 or 2 fills row 5 and sets extraRows to 1, overwriting rather than
				// adding to the count from the hole row.
				switch (wrapType) {
				case 1:
					info.setRow("\u0110\u00e3 \u0111\u01b0\u1ee3c qu\u1ea5n quanh v\u00e0ng", 5, 16777215);
					extraRows = 1;
					break;

				case 2:
					info.setRow("B\u1ea1c \u0111\u00e3 \u0111\u01b0\u1ee3c qu\u1ea5n quanh", 5, 16777215);
					extraRows = 1;
					break;
				}
				byte rebirthType = 0;
				try {
					rebirthType = stservice.readByte();
				} catch (Exception e) {
				}
				// Places the rebirth row below what is already shown. With extraRows 0 it takes
				// row 4. With extraRows 1 and holes present it goes to row 6; with extraRows 1 but
				// no holes the row came from the wrap text, so row 4 is used and the decrement
				// plus the increment below keep extraRows at 1. Example: holes present, no wrap,
				// rebirth 1 put the row at 6 and leave extraRows at 2.
				switch (rebirthType) {
				case 1:
					if (extraRows == 0) {
						info.setRow("\u0110\u1ea7u thai V\u0169 kh\u00ed", 4, 16777215);
					} else if (extraRows == 1) {
						if (totalHoles != 0) {
							info.setRow("\u0110\u1ea7u thai V\u0169 kh\u00ed", 6, 16777215);
						} else {
							info.setRow("\u0110\u1ea7u thai V\u0169 kh\u00ed", 4, 16777215);
							extraRows--;
						}
					}
					extraRows++;
					break;

				case 2:
					if (extraRows == 0) {
						info.setRow("C\u1ea7n Reincarnation", 4, 16711680);
					} else if (extraRows == 1) {
						if (totalHoles != 0) {
							info.setRow("C\u1ea7n Reincarnation", 6, 16711680);
						} else {
							info.setRow("C\u1ea7n Reincarnation", 4, 16711680);
							extraRows--;
						}
					}
					extraRows++;
					break;
				}
				// Cost type 1 adds three lines built from an int, a short and an int; any other
				// value, or a missing byte, adds nothing.
				try {
					byte costType = stservice.readByte();
					if (costType == 1) {
						buffer.append((new StringBuffer("C\u00f3 \u0111\u01b0\u1ee3c tr\u00ecnh \u0111\u1ed9 th\u00f4ng th\u1ea1o")).append(stservice.readInt()).append("\n").toString());
						buffer.append((new StringBuffer("N\u0103ng l\u01b0\u1ee3ng ti\u00eau th\u1ee5")).append(stservice.readShort()).append("\n").toString());
						buffer.append((new StringBuffer("M\u1ee9c ti\u00eau th\u1ee5 ti\u1ec1n")).append(stservice.readInt()).append("\n").toString());
					}
				} catch (Exception e) {
				}
				buffer.append((new StringBuffer("\n")).append(description).toString());
				System.out.println(buffer.toString());
				// Text area geometry follows extraRows in 14-pixel rows: with extraRows 2 it
				// starts (2 + 2) * 14 + 5 = 61 below info.y and is 115 - 28 = 87 tall.
				TextArea textArea = new TextArea(0, info.y + (extraRows + 2) * 14 + 5, 160, 115 - extraRows * 14, buffer.toString());
				textArea.textColor = 16316576;
				popup.addWidget(bFrame);
				popup.addWidget(icon);
				popup.addWidget(nameLabel);
				popup.addAnchored(textArea, (byte) 2);
				popup.addWidget(info);
				popup.addAnchored(backBtn, (byte) 6);
				// An optional star count adds five small slots 10 pixels apart starting 35 pixels
				// left of the screen centre; the first stars of them get count 1 and the rest 0,
				// so 3 stars fill slots 0 to 2. A count of 0 adds no slots, and a failed read
				// prints an error while the popup is still shown.
				try {
					byte stars = stservice.readByte();
					if (stars != 0) {
						ItemSlot[] starSlots = new ItemSlot[5];
						for (int k = 0; k < 5; k++) {
							starSlots[k] = new ItemSlot(GameState.width / 2 - 35 + k * 10, ((UiWidget) icon).y + 13, 9, 9, GameState.icons[14], (byte) 0);
							if (k < stars) {
								starSlots[k].count = 1;
							} else {
								starSlots[k].count = 0;
							}
							popup.addWidget(starSlots[k]);
						}
					}
				} catch (Exception e) {
					System.out.println("****error");
				}
				// The popup goes to the main dialog, cleared first, only when the mode is not 4
				// and the sub-state is not 11; if either matches it goes to the dialog's subPanel
				// instead. Every detail popup below uses the same rule.
				if (GameState.getMode() != 4 && GameState.getSubState() != 11) {
					GameState.screen.dialog.setPopup(null);
					GameState.screen.dialog.setPopup(popup);
				} else {
					GameState.screen.dialog.subPanel.setPopup(popup);
				}
				break;
			}

			// Built like the weapon popup but read differently: after the holes comes a single
			// short where the weapon reads two, then the groove and durability pairs with no short
			// after them; 8 attribute shorts follow the binding bytes and no description string is
			// read. The optional wrap, rebirth, cost and star fields are the same.
			case 67110688: {
				// armor details
				DialogPanel popup = new DialogPanel(0, 0, GameState.width, GameState.height, "detail");
				popup.style = 0;
				popup.type = 9;
				BorderFrame bFrame = new BorderFrame(0, 0, GameState.width - 1, GameState.height - 1, (byte) 4);
				ItemSlot icon = new ItemSlot(22, 18, 17, 17, GameState.iconSheet, (byte) 0);
				icon.selected = true;
				icon.enabled = false;
				TextLabel nameLabel = new TextLabel(((UiWidget) icon).x + ((UiWidget) icon).width + 8, ((UiWidget) icon).y + 2,
						GameState.width - ((UiWidget) icon).x + ((UiWidget) icon).width, 0, stservice.readString(), 47103, (byte) 0, (byte) 0);
				nameLabel.color = Config.colors[stservice.readByte()];
				icon.count = (byte) (stservice.readByte() - 1);
				TextLabel backBtn = new TextLabel(0, 0, 0, 0, "Quay l\u1ea1i", 15718814, (byte) 0, (byte) 0);
				ItemList info = new ItemList(5, 40, 166, 40, 4, 2, 4, (byte) 0, (byte) 0);
				info.setLayout((short) 80, (byte) 14, false);
				info.selectable = false;
				StringBuffer buffer = new StringBuffer();
				byte usedHoles = stservice.readByte();
				byte totalHoles = stservice.readByte();
				int extraRows = 0;
				if (totalHoles != 0) {
					info.setRow((new StringBuffer("Reaming Card")).append(usedHoles).append("/").append(totalHoles).toString(), 4, 16777215);
					extraRows = 1;
				}
				buffer.append((new StringBuffer("Ph\u00f2ng th\u1ee7")).append(stservice.readShort()).append("\n").toString());
				buffer.append((new StringBuffer("Groove")).append(stservice.readByte()).append("/").append(stservice.readByte()).append("\n").toString());
				buffer.append((new StringBuffer("\u0110\u1ed9 b\u1ec1n")).append(stservice.readInt()).append("/").append(stservice.readInt()).append("\n").toString());
				byte requiredLevel = stservice.readByte();
				info.setRow((new StringBuffer("Y\u00eau c\u1ea7u c\u1ea5p")).append(requiredLevel).toString(), 0, requiredLevel > locLevel ? 16711680 : 16777215);
				byte jobMask = stservice.readByte();
				String jobs = "";
				if ((jobMask & 0xF) == 15)
					jobs = "H\u1ecd v\u00e0 vi\u1ec7c l\u00e0m";
				else {
					if ((jobMask & 0x1) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[0]).append(" ").toString();
					if ((jobMask & 0x2) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[3]).append(" ").toString();
					if ((jobMask & 0x4) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[1]).append(" ").toString();
					if ((jobMask & 0x8) != 0)
						jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[2]).append(" ").toString();
				}
				info.setRow((new StringBuffer("Chuy\u00ean nghi\u1ec7p")).append(jobs).toString(), 1, 16777215);
				info.setRow((new StringBuffer("Tinh ch\u1ec9nh c\u00e1c c\u1ea5p")).append(stservice.readByte()).toString(), 2, 16777215);
				byte[] bindSign = new byte[2];
				bindSign[0] = stservice.readByte();
				bindSign[1] = stservice.readByte();
				switch (bindSign[1]) {
				case 1:
					info.setRow(bindSign[0] == 0 ? "G\u1eafn khi nh\u1eb7t" : "L\u00e0 r\u00e0ng bu\u1ed9c", 3, 16777215);
					break;

				case 2:
					info.setRow(bindSign[0] == 0 ? "Thi\u1ebft b\u1ecb r\u00e0ng bu\u1ed9c" : "L\u00e0 r\u00e0ng bu\u1ed9c", 3, 16777215);
					break;
				}
				// Eight attributes here, in a different name order from the weapon list; the read
				// loop count must match attrNames.
				short[] attrValues = new short[8];
				String[] attrNames = { "Fire Resistance", "Gi\u00f3 kh\u00e1ng", "Anti-Ray", "S\u1ee9c m\u1ea1nh", "Intelligence", "V\u1eadt l\u00fd", "Nhanh nh\u1eb9n",
						"May m\u1eafn" };
				for (byte k = 0; k < 8; k++) {
					attrValues[k] = stservice.readShort();
				}
				for (byte k = 0; k < 8; k++) {
					if (attrValues[k] != 0) {
						if (attrValues[k] > 0) {
							buffer.append((new StringBuffer(attrNames[k])).append("+").append(attrValues[k]).append("\n").toString());
						} else {
							buffer.append((new StringBuffer(attrNames[k])).append(attrValues[k]).append("\n").toString());
						}
					}
				}
				byte wrapType = 0;
				try {
					wrapType = stservice.readByte();
				} catch (Exception e) {
				}
				switch (wrapType) {
				case 1:
					info.setRow("\u0110\u00e3 \u0111\u01b0\u1ee3c qu\u1ea5n quanh v\u00e0ng", 5, 16777215);
					extraRows = 1;
					break;

				case 2:
					info.setRow("B\u1ea1c \u0111\u00e3 \u0111\u01b0\u1ee3c qu\u1ea5n quanh", 5, 16777215);
					extraRows = 1;
					break;
				}
				byte rebirthType = 0;
				try {
					rebirthType = stservice.readByte();
				} catch (Exception e) {
				}
				switch (rebirthType) {
				case 1:
					if (extraRows == 0) {
						info.setRow("\u0110\u1ea7u thai \u00c1o gi\u00e1p", 4, 16777215);
					} else if (extraRows == 1) {
						if (totalHoles != 0) {
							info.setRow("\u0110\u1ea7u thai \u00c1o gi\u00e1p", 6, 16777215);
						} else {
							info.setRow("\u0110\u1ea7u thai \u00c1o gi\u00e1p", 4, 16777215);
							extraRows--;
						}
					}
					extraRows++;
					break;

				case 2:
					if (extraRows == 0) {
						info.setRow("C\u1ea7n Reincarnation", 4, 16711680);
					} else if (extraRows == 1) {
						if (totalHoles != 0) {
							info.setRow("C\u1ea7n Reincarnation", 6, 16711680);
						} else {
							info.setRow("C\u1ea7n Reincarnation", 4, 16711680);
							extraRows--;
						}
					}
					extraRows++;
					break;
				}
				try {
					byte costType = stservice.readByte();
					if (costType == 1) {
						buffer.append((new StringBuffer("C\u00f3 \u0111\u01b0\u1ee3c tr\u00ecnh \u0111\u1ed9 th\u00f4ng th\u1ea1o")).append(stservice.readInt()).append("\n").toString());
						buffer.append((new StringBuffer("N\u0103ng l\u01b0\u1ee3ng ti\u00eau th\u1ee5")).append(stservice.readShort()).append("\n").toString());
						buffer.append((new StringBuffer("M\u1ee9c ti\u00eau th\u1ee5 ti\u1ec1n")).append(stservice.readInt()).append("\n").toString());
					}
				} catch (Exception e) {
				}
				// Same geometry as the weapon popup, with x taken from info.x.
				TextArea textArea = new TextArea(info.x, info.y + (extraRows + 2) * 14 + 5, 160, 115 - extraRows * 14, buffer.toString());
				textArea.textColor = 16316576;
				popup.addWidget(bFrame);
				popup.addWidget(icon);
				popup.addAnchored(textArea, (byte) 2);
				popup.addWidget(info);
				popup.addWidget(nameLabel);
				popup.addAnchored(backBtn, (byte) 6);
				try {
					byte stars = stservice.readByte();
					if (stars != 0) {
						ItemSlot[] starSlots = new ItemSlot[5];
						for (int k = 0; k < 5; k++) {
							starSlots[k] = new ItemSlot(GameState.width / 2 - 35 + k * 10, ((UiWidget) icon).y + 13, 9, 9, GameState.icons[14], (byte) 0);
							if (k < stars) {
								starSlots[k].count = 1;
							} else {
								starSlots[k].count = 0;
							}
							popup.addWidget(starSlots[k]);
						}
					}
				} catch (Exception e) {
					System.out.println("****error");
				}
				if (GameState.getMode() != 4 && GameState.getSubState() != 11) {
					GameState.screen.dialog.setPopup(null);
					GameState.screen.dialog.setPopup(popup);
				} else {
					GameState.screen.dialog.subPanel.setPopup(popup);
				}
				break;
			}

			// After name, quality and tier this payload holds the required level, the two binding
			// bytes, 8 attribute shorts and the description, then the optional rebirth type, cost
			// block and star count. No holes, groove, durability, job mask or refine level are
			// read, so the binding row moves up to row 1.
			case 67110704: {
				// jewelry details
				DialogPanel popup = new DialogPanel(0, 0, GameState.width, GameState.height, "detail");
				popup.style = 0;
				popup.type = 9;
				BorderFrame bFrame = new BorderFrame(0, 0, GameState.width - 1, GameState.height - 1, (byte) 4);
				ItemSlot icon = new ItemSlot(22, 18, 17, 17, GameState.iconSheet, (byte) 0);
				icon.selected = true;
				icon.enabled = false;
				TextLabel nameLabel = new TextLabel(((UiWidget) icon).x + ((UiWidget) icon).width + 8, ((UiWidget) icon).y + 2,
						GameState.width - ((UiWidget) icon).x + ((UiWidget) icon).width, 0, stservice.readString(), 47103, (byte) 0, (byte) 0);
				nameLabel.color = Config.colors[stservice.readByte()];
				icon.count = (byte) (stservice.readByte() - 1);
				TextLabel backBtn = new TextLabel(0, 0, 0, 0, "Quay l\u1ea1i", 15718814, (byte) 0, (byte) 0);
				ItemList info = new ItemList(5, 40, 166, 14, 2, 2, 2, (byte) 0, (byte) 0);
				info.setLayout((short) 80, (byte) 14, false);
				info.selectable = false;
				byte requiredLevel = stservice.readByte();
				info.setRow((new StringBuffer("Y\u00eau c\u1ea7u c\u1ea5p")).append(requiredLevel).toString(), 0, requiredLevel > locLevel ? 16711680 : 16777215);
				byte[] bindSign = new byte[2];
				bindSign[0] = stservice.readByte();
				bindSign[1] = stservice.readByte();
				switch (bindSign[1]) {
				case 1:
					info.setRow(bindSign[0] == 0 ? "G\u1eafn khi nh\u1eb7t" : "L\u00e0 r\u00e0ng bu\u1ed9c", 1, 16777215);
					break;

				case 2:
					info.setRow(bindSign[0] == 0 ? "Thi\u1ebft b\u1ecb r\u00e0ng bu\u1ed9c" : "L\u00e0 r\u00e0ng bu\u1ed9c", 1, 16777215);
					break;
				}
				StringBuffer buffer = new StringBuffer();
				short[] attrValues = new short[8];
				String[] attrNames = { "Fire Resistance", "Gi\u00f3 kh\u00e1ng", "Anti-Ray", "S\u1ee9c m\u1ea1nh", "Intelligence", "V\u1eadt l\u00fd", "Nhanh nh\u1eb9n",
						"May m\u1eafn" };
				for (byte k = 0; k < 8; k++) {
					attrValues[k] = stservice.readShort();
				}
				for (byte k = 0; k < 8; k++) {
					if (attrValues[k] != 0) {
						if (attrValues[k] > 0) {
							buffer.append((new StringBuffer(attrNames[k])).append("+").append(attrValues[k]).append("\n").toString());
						} else {
							buffer.append((new StringBuffer(attrNames[k])).append(attrValues[k]).append("\n").toString());
						}
					}
				}
				String description = stservice.readString();
				int extraRows = 0;
				byte rebirthType = 0;
				try {
					rebirthType = stservice.readByte();
				} catch (Exception e) {
				}
				// Rebirth type 1, 2 or 3 fills row 2 and sets extraRows to 1; type 3 has its own
				// text.
				switch (rebirthType) {
				case 1:
					info.setRow("\u0110\u1ea7u thai Trang s\u1ee9c", 2, 16777215);
					extraRows++;
					break;

				case 2:
					info.setRow("C\u1ea7n Reincarnation", 2, 16711680);
					extraRows++;
					break;

				case 3:
					info.setRow("\u0110\u1ea7u thai Gem", 2, 16777215);
					extraRows++;
					break;
				}
				try {
					byte costType = stservice.readByte();
					if (costType == 1) {
						buffer.append((new StringBuffer("C\u00f3 \u0111\u01b0\u1ee3c tr\u00ecnh \u0111\u1ed9 th\u00f4ng th\u1ea1o")).append(stservice.readInt()).append("\n").toString());
						buffer.append((new StringBuffer("N\u0103ng l\u01b0\u1ee3ng ti\u00eau th\u1ee5")).append(stservice.readShort()).append("\n").toString());
						buffer.append((new StringBuffer("M\u1ee9c ti\u00eau th\u1ee5 ti\u1ec1n")).append(stservice.readInt()).append("\n").toString());
					}
				} catch (Exception e) {
				}
				buffer.append((new StringBuffer("\n")).append(description).toString());
				// The area starts below 1 + extraRows rows and, because the list is shorter, gains
				// a row of height when there is no rebirth row: extraRows 0 gives offset 19 and
				// height 129, extraRows 1 gives offset 33 and height 115.
				TextArea textArea = new TextArea(info.x, info.y + (1 + extraRows) * 14 + 5, 160, 115 + (1 - extraRows) * 14, buffer.toString());
				textArea.textColor = 16316576;
				popup.addWidget(bFrame);
				popup.addWidget(icon);
				popup.addAnchored(textArea, (byte) 2);
				popup.addWidget(info);
				popup.addWidget(nameLabel);
				popup.addAnchored(backBtn, (byte) 6);
				try {
					byte stars = stservice.readByte();
					if (stars != 0) {
						ItemSlot[] starSlots = new ItemSlot[5];
						for (int k = 0; k < 5; k++) {
							starSlots[k] = new ItemSlot(GameState.width / 2 - 35 + k * 10, ((UiWidget) icon).y + 13, 9, 9, GameState.icons[14], (byte) 0);
							if (k < stars) {
								starSlots[k].count = 1;
							} else {
								starSlots[k].count = 0;
							}
							popup.addWidget(starSlots[k]);
						}
					}
				} catch (Exception e) {
					System.out.println("****error");
				}
				if (GameState.getMode() != 4 && GameState.getSubState() != 11) {
					GameState.screen.dialog.setPopup(null);
					GameState.screen.dialog.setPopup(popup);
				} else {
					GameState.screen.dialog.subPanel.setPopup(popup);
				}
				break;
			}

			case 67110720: {
				// consumable details
				if (stservice.readByte() == 0) {
					GameState.showText(GameState.screen.dialog, "Tin n\u00e0y kh\u00f4ng c\u00f2n t\u1ed3n t\u1ea1i");
					GameState.inventory.clearSelected();
					GameState.infoList.setText("  ");
					return;
				}
				DialogPanel popup = new DialogPanel(0, 0, GameState.width, GameState.height, "detail");
				popup.style = 0;
				popup.type = 9;
				BorderFrame bFrame = new BorderFrame(0, 0, GameState.width, GameState.height, (byte) 4);
				// Consumable and card popups use a full-screen border and an 18-pixel icon placed
				// through addAnchored, unlike the equipment popups.
				ItemSlot icon = new ItemSlot(0, 12, 18, 18, GameState.iconSheet, (byte) 0);
				icon.selected = true;
				icon.enabled = false;
				TextLabel nameLabel = new TextLabel(65, 39, GameState.width, 0, stservice.readString(), 16777215, (byte) 1, (byte) 0);
				UiWidget nameWidget = nameLabel;
				nameLabel.color = Config.colors[stservice.readByte()];
				icon.count = (byte) (stservice.readByte() - 1);
				// info's top is computed from the name label's height, so a taller label pushes
				// the list down.
				ItemList info = new ItemList(5, 39 + nameWidget.height, 166, 42, 3, 2, 3, (byte) 0, (byte) 0);
				info.setLayout((short) 80, (byte) 14, false);
				info.selectable = false;
				byte requiredLevel = stservice.readByte();
				byte tradable = stservice.readByte();
				StringBuffer buffer = new StringBuffer(3);
				short hpBonus = stservice.readShort();
				int bonusRows = 0;
				// Only positive bonuses are listed; if either is, both share row 0 and bonusRows
				// becomes 1, pushing the level row down.
				if (hpBonus > 0) {
					buffer.append("HP +").append(hpBonus).append("  ");
				}
				short mpBonus = stservice.readShort();
				if (mpBonus > 0) {
					buffer.append("MP +").append(mpBonus);
				}
				if (buffer.length() > 0) {
					info.setRow(buffer.toString(), 0, 65280);
					bonusRows = 1;
				}
				// Row indices are doubled: logical row r uses index 2r for the level text and 2r +
				// 1 for the untradable note when tradable is 0. Example: with a bonus row, the
				// level uses index 2 and the note index 3.
				info.setRow((new StringBuffer("Y\u00eau c\u1ea7u c\u1ea5p")).append(requiredLevel).toString(), bonusRows << 1, requiredLevel > locLevel ? 16711680 : 16777215);
				if (tradable == 0) {
					info.setRow("\u4e0d\u53ef\u4ea4\u6613\u7269\u54c1 ", (bonusRows << 1) + 1, 16777215);
				}
				// row counts the logical rows used so far, bonus plus level; each row added below
				// is placed at row << 1 and then increments it.
				byte row = (byte) (bonusRows + 1);
				// This short is read and discarded so the following fields stay aligned.
				stservice.readShort();
				String effect = stservice.readString();
				// An empty effect string adds no row.
				if (!"".equals(effect)) {
					info.setRow(effect, row << 1, 16777215);
					row++;
				}
				TextLabel backBtn = new TextLabel(0, 0, 0, 0, "Quay l\u1ea1i", 15718814, (byte) 0, (byte) 0);
				StringBuffer details = new StringBuffer();
				String description = stservice.readString();
				byte rebirthType = 0;
				try {
					rebirthType = stservice.readByte();
				} catch (Exception e) {
				}
				switch (rebirthType) {
				case 1:
					info.setRow("\u0110\u1ea7u thai \u0111\u1ea1o c\u1ee5", row << 1, 16777215);
					row++;
					break;

				case 2:
					info.setRow("C\u1ea7n Reincarnation", row << 1, 16711680);
					row++;
					break;
				}
				try {
					// Cost types here differ from the equipment popups: 1 adds a single int line,
					// 2 adds lines for an int, a short and an int.
					byte costType = stservice.readByte();
					if (costType == 1) {
						details.append((new StringBuffer("M\u1ee9c ti\u00eau th\u1ee5 ti\u1ec1n")).append(stservice.readInt()).append("\n").toString());
					} else if (costType == 2) {
						details.append((new StringBuffer("C\u00f3 \u0111\u01b0\u1ee3c tr\u00ecnh \u0111\u1ed9 th\u00f4ng th\u1ea1o")).append(stservice.readInt()).append("\n").toString());
						details.append((new StringBuffer("N\u0103ng l\u01b0\u1ee3ng ti\u00eau th\u1ee5")).append(stservice.readShort()).append("\n").toString());
						details.append((new StringBuffer("M\u1ee9c ti\u00eau th\u1ee5 ti\u1ec1n")).append(stservice.readInt()).append("\n").toString());
					}
				} catch (Exception e) {
				}
				details.append(description);
				// The text area moves down 14 pixels per logical row and shrinks by the same: with
				// row 2 it starts 33 below info.y and is 130 - 28 = 102 tall.
				TextArea textArea = new TextArea(9, info.y + 14 * row + 5, 160, 130 - 14 * row, details.toString());
				textArea.textColor = 16316576;
				popup.addWidget(bFrame);
				popup.addAnchored(icon, (byte) 2);
				popup.addAnchored(textArea, (byte) 2);
				popup.addWidget(info);
				popup.addAnchored(nameWidget, (byte) 2);
				popup.addAnchored(backBtn, (byte) 6);
				try {
					byte stars = stservice.readByte();
					if (stars != 0) {
						ItemSlot[] starSlots = new ItemSlot[5];
						for (int k = 0; k < 5; k++) {
							starSlots[k] = new ItemSlot(GameState.width / 2 - 35 + k * 10, ((UiWidget) icon).y + 13, 9, 9, GameState.icons[14], (byte) 0);
							if (k < stars) {
								starSlots[k].count = 1;
							} else {
								starSlots[k].count = 0;
							}
							popup.addWidget(starSlots[k]);
						}
					}
				} catch (Exception e) {
					System.out.println("****error");
				}
				if (GameState.getMode() != 4 && GameState.getSubState() != 11) {
					GameState.screen.dialog.setPopup(null);
					GameState.screen.dialog.setPopup(popup);
				} else {
					GameState.screen.dialog.subPanel.setPopup(popup);
				}
				break;
			}

			case 67110736: {
				// card details
				DialogPanel popup = new DialogPanel(0, 0, GameState.width, GameState.height, "detail");
				popup.style = 0;
				popup.type = 9;
				BorderFrame bFrame = new BorderFrame(0, 0, GameState.width, GameState.height, (byte) 4);
				ItemSlot icon = new ItemSlot(0, 12, 18, 18, GameState.iconSheet, (byte) 0);
				icon.selected = true;
				icon.enabled = false;
				TextLabel nameLabel = new TextLabel(65, 39, GameState.width, 0, stservice.readString(), 16777215, (byte) 1, (byte) 0);
				UiWidget nameWidget = nameLabel;
				nameLabel.color = Config.colors[stservice.readByte()];
				icon.count = (byte) (stservice.readByte() - 1);
				ItemList info = new ItemList(5, 39 + nameWidget.height, 166, 14, 2, 2, 2, (byte) 0, (byte) 0);
				info.setLayout((short) 80, (byte) 14, false);
				info.selectable = false;
				byte requiredLevel = stservice.readByte();
				info.setRow((new StringBuffer("Y\u00eau c\u1ea7u c\u1ea5p")).append(requiredLevel).toString(), 0, requiredLevel > locLevel ? 16711680 : 16777215);
				info.setRow("\u4e0d\u53ef\u4ea4\u6613\u7269\u54c1 ", 1, 16777215);
				TextLabel backBtn = new TextLabel(0, 0, 0, 0, "Quay l\u1ea1i", 15718814, (byte) 0, (byte) 0);
				StringBuffer buffer = new StringBuffer();
				buffer.append(stservice.readString());
				int extraRows = 0;
				byte rebirthType = 0;
				try {
					rebirthType = stservice.readByte();
				} catch (Exception e) {
				}
				switch (rebirthType) {
				case 1:
					info.setRow("\u0110\u1ea7u thai b\u00e0i", 2, 16777215);
					extraRows = 1;
					break;

				case 2:
					info.setRow("C\u1ea7n Reincarnation", 2, 16711680);
					extraRows = 1;
					break;
				}
				// extraRows is 0 or 1 here: 0 gives offset 19 and height 115, 1 gives offset 33
				// and height 101.
				TextArea textArea = new TextArea(9, info.y + (1 + extraRows) * 14 + 5, 160, 115 - extraRows * 14, buffer.toString());
				textArea.textColor = 16316576;
				popup.addWidget(bFrame);
				popup.addAnchored(icon, (byte) 2);
				popup.addAnchored(textArea, (byte) 2);
				popup.addWidget(info);
				popup.addAnchored(nameWidget, (byte) 2);
				popup.addAnchored(backBtn, (byte) 6);
				if (GameState.getMode() != 4 && GameState.getSubState() != 11) {
					GameState.screen.dialog.setPopup(null);
					GameState.screen.dialog.setPopup(popup);
				} else {
					GameState.screen.dialog.subPanel.setPopup(popup);
				}
				break;
			}

			// Closes the popup and empties the item the request named. With sourceType 1 the
			// selected inventory slot is cleared, and when labels[0] trimmed equals the one fixed
			// text, that slot's price and valueLabels[0] are reset to 0. With sourceType 0 the
			// equipment record at SLOT_INDEX_A is emptied; other values change nothing.
			case 67111040:
				GameState.screen.dialog.setPopup(null);
				if (GameState.screen.sourceType == 1) {
					GameState.inventory.clearSelected();
					if (GameState.screen.labels[0] != null) {
						if ("C\u1eeda h\u00e0ng:".equals(GameState.screen.labels[0].text.trim())) {
							GameState.screen.prices[GameState.inventory.getSelectedIndex()] = 0;

							GameState.screen.valueLabels[0].setValue("0");
						}
					}
					if (GameState.infoList != null)
						GameState.infoList.setText(" ");
				} else if (GameState.screen.sourceType == 0) {
					GameState.itemIds[ItemSlot.SLOT_INDEX_A] = 0;
					GameState.itemTiers[ItemSlot.SLOT_INDEX_A] = 0;
					GameState.itemNames[ItemSlot.SLOT_INDEX_A] = "";
					GameState.itemFlags[ItemSlot.SLOT_INDEX_A] = 0;
					if (GameState.infoList != null)
						GameState.infoList.setText("");
				}
				break;

			// Reads 36 int prices into screen.prices, one per inventory slot index, printing each.
			case 67111296:
				for (int k = 0; k < 36; k++) {
					GameState.screen.prices[k] = 0;
					GameState.screen.prices[k] = stservice.readInt();
					System.out.println((new StringBuffer("price")).append(k).append(":").append(GameState.screen.prices[k]).toString());
				}
				break;

			// Refreshes the 36 slot records into the existing grid, without a new grid or a money
			// field, then reapplies the lock on codes 221 to 223 while the timer runs.
			case 67111552:
				for (byte b = 0; b < 36; b++) {
					GameState.inventory.setItem(b, stservice.readShort(), stservice.readByte(), stservice.readByte(), stservice.readString(), stservice.readByte(),
							stservice.readShort(), stservice.readByte(), stservice.readByte());
				}

				if (Player2.hotkeyLockTimer > 0) {

					for (byte b = 35; b >= 0; b--) {
						if (GameState.inventory.itemCodes[b] != 221 && GameState.inventory.itemCodes[b] != 222 && GameState.inventory.itemCodes[b] != 223)
							GameState.inventory.setUsable(b, true);
						else {
							GameState.inventory.setUsable(b, false);
						}
					}
				}
				GameState.screen.dialog.setPopup(null);
				// The info list is updated only when the inventory holds the dialog's focus.
				if (GameState.screen.dialog.focused == GameState.inventory) {
					GameState.infoList.setText(GameState.inventory.getSelectedName());
					GameState.infoList.color = Config.colors[GameState.inventory.getSelectedFlag()];
				}
				break;

			// Result of the request that consumes the item at hoverIndex. 1 closes the popup,
			// shows a success notice and removes one unit at hoverIndex; 3, 4 and 5 close the
			// popup and show a failure text, with 3 and 4 sharing one text; 6 shows its text over
			// the current popup; other values do nothing.
			case 67111808: {
				byte mosaicResult = stservice.readByte();
				if (mosaicResult == 1) {
					GameState.screen.dialog.setPopup(null);
					GameState.screen.dialog.showNotice("succeed", "Mosaic th\u00e0nh c\u00f4ng!", (byte) 1, GameState.width - 30);
					byte hover = GameState.inventory.hoverIndex;
					// The byte count is decremented with a cast; a count of 1 becomes 0, and the
					// slot's id, tier, name, flag and code are then blanked.
					GameState.inventory.itemCounts[hover] = (byte) (GameState.inventory.itemCounts[hover] - 1);
					if (GameState.inventory.itemCounts[hover] == 0) {
						GameState.inventory.itemIds[hover] = 0;
						GameState.inventory.itemTiers[hover] = 0;
						GameState.inventory.itemNames[hover] = "";
						GameState.inventory.itemFlags[hover] = 0;
						GameState.inventory.itemCodes[hover] = 0;
					}
				} else if (mosaicResult == 3) {
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, "Mosaic th\u1ea5t b\u1ea1i, m\u1eb7t h\u00e0ng n\u00e0y kh\u00f4ng c\u00f3 r\u00e3nh!");
				} else if (mosaicResult == 4) {
					GameState.screen.dialog.setPopup(null);
					GameState.showText(GameState.screen.dialog, "Mosaic th\u1ea5t b\u1ea1i, m\u1eb7t h\u00e0ng n\u00e0y kh\u00f4ng c\u00f3 r\u00e3nh!");
				} else if (mosaicResult == 5) {
					GameState.screen.dialog.setPopup(null);

					GameState.showText(GameState.screen.dialog, "C\u1ea5p trang thi\u1ebft b\u1ecb c\u1ee7a b\u1ea1n qu\u00e1 th\u1ea5p, kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c g\u1eafn k\u1ebft!");
				} else if (mosaicResult == 6) {
					GameState.showText(GameState.screen.dialog, "\u0110\u00e1 qu\u00fd c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c ch\u00e8n v\u00e0o m\u00e0 kh\u00f4ng c\u1ea7n \u0111\u1ea7u thai t\u00e1i sinh c\u1ee7a thi\u1ebft b\u1ecb: hi\u1ec7n t\u1ea1i v\u00e0 t\u01b0\u01a1ng lai c\u1ee7a trang s\u1ee9c kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c thi\u1ebft l\u1eadp trong cu\u1ed9c s\u1ed1ng k\u1ebf ti\u1ebfp \u0111\u1ec3 c\u00f3 thi\u1ebft b\u1ecb tr\u00ean!");
				}
				break;
			}

			// A leading 0 just closes the popup. Otherwise three columns are built: row labels
			// from Config.entries, the item chosen by selectedSlots[0] and [1], and the one chosen
			// by selectedSlots[2]. Each item block is read in the same order for rows 1 to 19: two
			// attack shorts, a short, a durability int pair, a holes byte pair, five shorts, a
			// byte, a short, a job mask, a byte and six shorts.
			case 67112320: {
				byte compareResult = stservice.readByte();
				if (compareResult == 0) {
					GameState.screen.dialog.setPopup(null);
				} else {
					DialogPanel popup = new DialogPanel(0, 0, GameState.width, GameState.height, "compare");
					popup.type = 9;

					BorderFrame bFrame = new BorderFrame(2, 2, GameState.width - 2, GameState.height - 2, (byte) 1);
					popup.addWidget(bFrame);

					// The (short)(byte) cast on each width keeps values up to 127 unchanged, so
					// 35, 65 and 66 pass through as they are.
					GameState.screen.panels[0] = new ItemList(3, 30, 35, GameState.height - 35, Config.entries.length, 1, 11, (byte) 1, (byte) 6);
					GameState.screen.panels[0].setLayout((short) (byte) ((UiWidget) GameState.screen.panels[0]).width, GameState.screen.panels[0].rowHeight, false);
					GameState.screen.panels[0].enabled = false;

					GameState.screen.panels[1] = new ItemList(42, 30, 65, GameState.height - 35, Config.entries.length, 1, 11, (byte) 1, (byte) 6);
					GameState.screen.panels[1].centered = true;
					GameState.screen.panels[1].setLayout((short) (byte) ((UiWidget) GameState.screen.panels[1]).width, GameState.screen.panels[1].rowHeight, false);
					GameState.screen.panels[1].enabled = false;

					GameState.screen.panels[2] = new ItemList(108, 30, 66, GameState.height - 35, Config.entries.length, 1, 11, (byte) 1, (byte) 6);
					GameState.screen.panels[2].centered = true;
					GameState.screen.panels[2].setLayout((short) (byte) ((UiWidget) GameState.screen.panels[2]).width, GameState.screen.panels[2].rowHeight, false);
					GameState.screen.panels[2].enabled = false;

					ItemSlot[] itemSlot = new ItemSlot[2];
					// Icons are centred over their columns: subtraction binds tighter than the
					// shift, so (width - 19) >> 1 is taken first and the first icon sits at 42 +
					// 23 = 65.
					itemSlot[0] = new ItemSlot(((UiWidget) GameState.screen.panels[1]).x + (((UiWidget) GameState.screen.panels[1]).width - 19 >> 1), 7, 19, 19,
							GameState.iconSheet, (byte) 0);
					itemSlot[0].enabled = false;
					itemSlot[0].selected = true;
					itemSlot[1] = new ItemSlot(((UiWidget) GameState.screen.panels[2]).x + (((UiWidget) GameState.screen.panels[2]).width - 19 >> 1), 7, 19, 19,
							GameState.iconSheet, (byte) 0);
					itemSlot[1].enabled = false;
					itemSlot[1].count = 0;
					itemSlot[1].selected = true;

					TextLabel backBtn = new TextLabel(0, 0, 0, 0, "Quay l\u1ea1i", 14333046, (byte) 0, (byte) 0);

					popup.addWidget(GameState.screen.panels[0]);
					popup.addWidget(GameState.screen.panels[1]);
					popup.addWidget(GameState.screen.panels[2]);

					popup.addWidget(itemSlot[0]);
					popup.addWidget(itemSlot[1]);
					popup.addAnchored(backBtn, (byte) 6);

					for (byte index = 0; index < Config.entries.length; index++) {
						GameState.screen.panels[0].setRow(Config.entries[index], index, 14333046);
					}

					StringBuffer buffer = new StringBuffer();
					int entryColor;
					byte availableRank;
					// selectedSlots[0] of 0 means the left item is the equipment record at
					// SLOT_INDEX_B; otherwise selectedSlots[1] is its inventory index.
					if (GameState.selectedSlots[0] == 0) {
						buffer.append(GameState.itemNames[ItemSlot.SLOT_INDEX_B]);
						entryColor = Config.colors[GameState.itemFlags[ItemSlot.SLOT_INDEX_B]];
						availableRank = GameState.itemTiers[ItemSlot.SLOT_INDEX_B];
					} else {
						buffer.append(GameState.inventory.itemNames[GameState.selectedSlots[1]]);
						entryColor = Config.colors[GameState.inventory.itemFlags[GameState.selectedSlots[1]]];
						availableRank = GameState.inventory.itemTiers[GameState.selectedSlots[1]];
					}
					// Names longer than 5 characters are cut to their first 4 plus an ellipsis;
					// names of 5 or fewer stay whole.
					if (buffer.length() > 5) {
						buffer.delete(4, buffer.length()).append("\u2026");
					}
					itemSlot[0].count = (byte) (availableRank - 1);
					GameState.screen.panels[1].setRow(buffer.toString(), 0, entryColor);

					short attackMin = stservice.readShort();
					short attackMax = stservice.readShort();
					// A zero in most rows shows an empty cell instead of 0; for the attack row
					// only the high value is tested.
					GameState.screen.panels[1].setRow(attackMax == 0 ? "" : (new StringBuffer(String.valueOf(attackMin))).append("-").append(attackMax).toString(), 1, 16777215);
					short magicAttack = stservice.readShort();
					GameState.screen.panels[1].setRow(magicAttack == 0 ? "" : (new StringBuffer(String.valueOf(magicAttack))).append("").toString(), 2, 16777215);

					int durability = stservice.readInt();
					int maxDurability = stservice.readInt();
					GameState.screen.panels[1].setRow((new StringBuffer(String.valueOf(durability))).append("/").append(maxDurability).toString(), 3, 16777215);

					byte usedHoles = stservice.readByte();
					byte totalHoles = stservice.readByte();
					GameState.screen.panels[1].setRow((new StringBuffer(String.valueOf(usedHoles))).append("/").append(totalHoles).toString(), 4, 16777215);

					short bonus1 = stservice.readShort();
					GameState.screen.panels[1].setRow(bonus1 == 0 ? "" : (new StringBuffer("+")).append(bonus1).toString(), 5, 16777215);
					short bonus2 = stservice.readShort();
					GameState.screen.panels[1].setRow(bonus2 == 0 ? "" : (new StringBuffer("+")).append(bonus2).toString(), 6, 16777215);
					short bonus3 = stservice.readShort();
					GameState.screen.panels[1].setRow(bonus3 == 0 ? "" : (new StringBuffer("+")).append(bonus3).toString(), 7, 16777215);
					short bonus4 = stservice.readShort();
					GameState.screen.panels[1].setRow(bonus4 == 0 ? "" : (new StringBuffer("+")).append(bonus4).toString(), 8, 16777215);
					short bonus5 = stservice.readShort();
					GameState.screen.panels[1].setRow(bonus5 == 0 ? "" : (new StringBuffer("+")).append(bonus5).toString(), 9, 16777215);

					GameState.screen.panels[1].setRow((new StringBuffer(String.valueOf(stservice.readByte()))).append("Class").toString(), 10, 16777215);
					short extraValue = stservice.readShort();
					GameState.screen.panels[1].setRow(extraValue == 0 ? "" : (new StringBuffer("")).append(extraValue).toString(), 11, 16777215);
					byte jobMask = stservice.readByte();
					String jobs = "";
					if ((jobMask & 0xF) == 15)
						jobs = "H\u1ecd v\u00e0 vi\u1ec7c l\u00e0m";
					else {
						if ((jobMask & 0x1) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[0]).append(" ").toString();
						if ((jobMask & 0x2) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[3]).append(" ").toString();
						if ((jobMask & 0x4) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[1]).append(" ").toString();
						if ((jobMask & 0x8) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[2]).append(" ").toString();
					}
					GameState.screen.panels[1].setRow(jobs, 12, 16777215);
					GameState.screen.panels[1].setRow((new StringBuffer(String.valueOf(stservice.readByte()))).append("Class").toString(), 13, 16777215);
					short resist1 = stservice.readShort();
					GameState.screen.panels[1].setRow(resist1 == 0 ? "" : (new StringBuffer("+")).append(resist1).toString(), 14, 16777215);
					short resist2 = stservice.readShort();
					GameState.screen.panels[1].setRow(resist2 == 0 ? "" : (new StringBuffer("+")).append(resist2).toString(), 15, 16777215);
					short resist3 = stservice.readShort();
					GameState.screen.panels[1].setRow(resist3 == 0 ? "" : (new StringBuffer("+")).append(resist3).toString(), 16, 16777215);
					short resist4 = stservice.readShort();
					GameState.screen.panels[1].setRow(resist4 == 0 ? "" : (new StringBuffer("+")).append(resist4).toString(), 17, 16777215);
					short resist5 = stservice.readShort();
					GameState.screen.panels[1].setRow(resist5 == 0 ? "" : (new StringBuffer("+")).append(resist5).toString(), 18, 16777215);
					short resist6 = stservice.readShort();
					GameState.screen.panels[1].setRow(resist6 == 0 ? "" : (new StringBuffer("+")).append(resist6).toString(), 19, 16777215);

					// Same reading for the right column, whose item is the equipment record at
					// SLOT_INDEX_A when selectedSlots[2] is 0 and the selected inventory item
					// otherwise.
					buffer = new StringBuffer();
					if (GameState.selectedSlots[2] == 0) {
						buffer.append(GameState.itemNames[ItemSlot.SLOT_INDEX_A]);
						entryColor = Config.colors[GameState.itemFlags[ItemSlot.SLOT_INDEX_A]];
						availableRank = GameState.itemTiers[ItemSlot.SLOT_INDEX_A];
					} else {
						buffer.append(GameState.inventory.getSelectedName());
						entryColor = Config.colors[GameState.inventory.getSelectedFlag()];
						availableRank = GameState.inventory.getSelectedTier();
					}
					if (buffer.length() > 5) {
						buffer.delete(4, buffer.length()).append("\u2026");
					}
					itemSlot[1].count = (byte) (availableRank - 1);
					GameState.screen.panels[2].setRow(buffer.toString(), 0, entryColor);
					attackMin = stservice.readShort();
					attackMax = stservice.readShort();
					GameState.screen.panels[2].setRow(attackMax == 0 ? ""
							: (new StringBuffer(String.valueOf(attackMin))).append("-").append(attackMax).toString(), 1, 16777215);

					magicAttack = stservice.readShort();
					GameState.screen.panels[2].setRow(magicAttack == 0 ? "" : (new StringBuffer(String.valueOf(magicAttack))).append("").toString(), 2, 16777215);

					durability = stservice.readInt();
					maxDurability = stservice.readInt();
					GameState.screen.panels[2].setRow(maxDurability == 0 ? "" : (new StringBuffer(String.valueOf(durability))).append("/").append(maxDurability).toString(), 3, 16777215);

					usedHoles = stservice.readByte();
					totalHoles = stservice.readByte();
					GameState.screen.panels[2].setRow((new StringBuffer(String.valueOf(usedHoles))).append("/").append(totalHoles).toString(), 4, 16777215);

					bonus1 = stservice.readShort();
					GameState.screen.panels[2].setRow(bonus1 == 0 ? "" : (new StringBuffer("+")).append(bonus1).toString(), 5, 16777215);
					bonus2 = stservice.readShort();
					GameState.screen.panels[2].setRow(bonus2 == 0 ? "" : (new StringBuffer("+")).append(bonus2).toString(), 6, 16777215);
					bonus3 = stservice.readShort();
					GameState.screen.panels[2].setRow(bonus3 == 0 ? "" : (new StringBuffer("+")).append(bonus3).toString(), 7, 16777215);
					bonus4 = stservice.readShort();
					GameState.screen.panels[2].setRow(bonus4 == 0 ? "" : (new StringBuffer("+")).append(bonus4).toString(), 8, 16777215);
					bonus5 = stservice.readShort();
					GameState.screen.panels[2].setRow(bonus5 == 0 ? "" : (new StringBuffer("+")).append(bonus5).toString(), 9, 16777215);

					GameState.screen.panels[2].setRow((new StringBuffer(String.valueOf(stservice.readByte()))).append("Class").toString(), 10, 16777215);
					extraValue = stservice.readShort();
					GameState.screen.panels[2].setRow(extraValue == 0 ? "" : (new StringBuffer("")).append(extraValue).toString(), 11, 16777215);
					jobMask = stservice.readByte();
					jobs = "";
					if ((jobMask & 0xF) == 15)
						jobs = "H\u1ecd v\u00e0 vi\u1ec7c l\u00e0m";
					else {
						if ((jobMask & 0x1) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[0]).append(" ").toString();
						if ((jobMask & 0x2) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[3]).append(" ").toString();
						if ((jobMask & 0x4) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[1]).append(" ").toString();
						if ((jobMask & 0x8) != 0)
							jobs = (new StringBuffer(String.valueOf(jobs))).append(Config.jobNames[2]).append(" ").toString();
					}
					GameState.screen.panels[2].setRow(jobs, 12, 16777215);
					GameState.screen.panels[2].setRow((new StringBuffer(String.valueOf(stservice.readByte()))).append("Class").toString(), 13, 16777215);
					resist1 = stservice.readShort();
					GameState.screen.panels[2].setRow(resist1 == 0 ? "" : (new StringBuffer("+")).append(resist1).toString(), 14, 16777215);
					resist2 = stservice.readShort();
					GameState.screen.panels[2].setRow(resist2 == 0 ? "" : (new StringBuffer("+")).append(resist2).toString(), 15, 16777215);
					resist3 = stservice.readShort();
					GameState.screen.panels[2].setRow(resist3 == 0 ? "" : (new StringBuffer("+")).append(resist3).toString(), 16, 16777215);
					resist4 = stservice.readShort();
					GameState.screen.panels[2].setRow(resist4 == 0 ? "" : (new StringBuffer("+")).append(resist4).toString(), 17, 16777215);
					resist5 = stservice.readShort();
					GameState.screen.panels[2].setRow(resist5 == 0 ? "" : (new StringBuffer("+")).append(resist5).toString(), 18, 16777215);
					resist6 = stservice.readShort();
					GameState.screen.panels[2].setRow(resist6 == 0 ? "" : (new StringBuffer("+")).append(resist6).toString(), 19, 16777215);
					// The old popup is closed before the new one is set, as on the detail popups'
					// main-dialog path.
					GameState.screen.dialog.setPopup(null);

					GameState.screen.dialog.setPopup(popup);
				}
				break;
			}

			// Three bits of one byte set three flags: 4 the first, 2 the second, 1 the third.
			// Hotkeys bound to 15, 16 or 17 are marked not ready when their flag is off; when it
			// is on they become ready only if hotkeyLockTimer is 0, and otherwise keep their
			// state. Example: 6 enables the first two and disables the third.
			case 67112576: {
				byte abilityFlags = stservice.readByte();
				AbilityFlags.firstEnabled = (abilityFlags & 4) != 0;
				AbilityFlags.secondEnabled = (abilityFlags & 2) != 0;
				AbilityFlags.thirdEnabled = (abilityFlags & 1) != 0;

				for (int k = 0; k < (Player2.hotkeys).length; k++) {
					switch (Player2.hotkeys[k]) {
					case 15:
						if (!AbilityFlags.firstEnabled) {
							Player2.hotkeyReady[k] = false;
							break;
						}
						if (Player2.hotkeyLockTimer == 0) {
							Player2.hotkeyReady[k] = true;
						}
						break;

					case 16:
						if (!AbilityFlags.secondEnabled) {
							Player2.hotkeyReady[k] = false;
							break;
						}
						if (Player2.hotkeyLockTimer == 0) {
							Player2.hotkeyReady[k] = true;
						}
						break;

					case 17:
						if (!AbilityFlags.thirdEnabled) {
							Player2.hotkeyReady[k] = false;
							break;
						}
						if (Player2.hotkeyLockTimer == 0) {
							Player2.hotkeyReady[k] = true;
						}
						break;
					}
				}

				break;
			}

			// Result of the two-item request that names its items by selectedIds. 0 shows a notice
			// and changes nothing; otherwise both source items are removed and that many records
			// follow, each a slot byte then short, byte, string, byte, short, stored with count 1
			// and zero trailing bytes. Either way navigation is unlocked and markedMode cleared.
			case 67112832: {
				byte slotCount = stservice.readByte();
				if (slotCount == 0) {
					GameState.screen.dialog.showNotice("msg", "Kh\u00f4ng ph\u00e2n h\u1ee7y", (byte) 1, 150);
				} else {
					GameState.inventory.removeItem((int) GameState.screen.selectedIds[0]);
					GameState.inventory.removeItem((int) GameState.screen.selectedIds[1]);
					byte slotIds[] = new byte[slotCount];
					for (int k = 0; k < slotCount; k++) {
						slotIds[k] = stservice.readByte();
						GameState.inventory.setItem(slotIds[k], stservice.readShort(), stservice.readByte(), (byte) 1, stservice.readString(), stservice.readByte(),
								stservice.readShort(), (byte) 0, (byte) 0);
					}

					GameState.infoList.setText(GameState.inventory.getSelectedName());
					GameState.infoList.color = Config.colors[GameState.inventory.getSelectedFlag()];
					// The notice names one item when there is one result or two results with the
					// same id; otherwise it names the first two. A count above 2 still stores
					// every record but names only the first two.
					if (slotCount == 1 || slotCount == 2 && GameState.inventory.itemIds[slotIds[0]] == GameState.inventory.itemIds[slotIds[1]]) {
						GameState.screen.dialog.showNotice("msg", (new StringBuffer("B\u1ea1n l\u00e0")).append(GameState.inventory.itemNames[slotIds[0]]).toString(), (byte) 1, 150);
					} else {
						GameState.screen.dialog.showNotice("msg",
								(new StringBuffer("B\u1ea1n l\u00e0")).append(GameState.inventory.itemNames[slotIds[0]]).append("V\u00e0")
										.append(GameState.inventory.itemNames[slotIds[1]]).toString(),
								(byte) 1, 150);
					}
				}
				GameState.inventory.navigationLocked = false;
				GameState.inventory.markedMode = false;
				break;
			}

			// Result of consuming a pair of items, led by an int. -1 means failure: a reason byte
			// picks one of four notices, any other reason gets a generic one, and each failure
			// path unlocks navigation, clears markedMode and returns before touching the
			// inventory.
			case 67113088: {
				StringBuffer message = new StringBuffer();
				message.append("Xin ch\u00fac m\u1eebng b\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c");
				int moneyGain = stservice.readInt();
				if (moneyGain == -1) {
					byte failReason = stservice.readByte();
					switch (failReason) {
					case 0:
						GameState.screen.dialog.showNotice("msg", "Xin vui l\u00f2ng t\u1ed5 ch\u1ee9c ba l\u00f4 c\u1ee7a b\u1ea1n, b\u1ea1n \u0111ang s\u1eed d\u1ee5ng kh\u00f4ng ghi t\u1ed3n t\u1ea1i", (byte) 1,
								150);
						GameState.inventory.navigationLocked = false;
						GameState.inventory.markedMode = false;
						return;

					case 1:
						GameState.screen.dialog.showNotice("msg", "Key l\u00e0m m\u00e1t th\u1eddi gian kh\u00f4ng \u0111\u1ebfn, b\u1ea1n kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng", (byte) 1, 150);
						GameState.inventory.navigationLocked = false;
						GameState.inventory.markedMode = false;
						return;

					case 2:
						GameState.screen.dialog.showNotice("msg", "Lo\u1ea1i kh\u00f3a kh\u00f4ng th\u1ec3 m\u1edf c\u00e1c lo\u1ea1i m\u1eb7t h\u00e0ng", (byte) 1, 150);
						GameState.inventory.navigationLocked = false;
						GameState.inventory.markedMode = false;
						return;

					case 3:
						GameState.screen.dialog.showNotice("msg", "N\u0103ng l\u1ef1c l\u00e0 kh\u00f4ng \u0111\u1ee7 cho ba l\u00f4 c\u1ee7a b\u1ea1n, h\u00e3y t\u1ed5 ch\u1ee9c ba l\u00f4 c\u1ee7a b\u1ea1n", (byte) 1, 150);
						GameState.inventory.navigationLocked = false;
						GameState.inventory.markedMode = false;
						return;
					}
					GameState.screen.dialog.showNotice("msg", "Kh\u00f4ng s\u1eed d\u1ee5ng", (byte) 1, 150);
					GameState.inventory.navigationLocked = false;
					GameState.inventory.markedMode = false;
					return;
				}
				byte remaining;
				// The first item loses one unit and is removed when that leaves 0: a count of 3
				// becomes 2, a count of 1 removes it. The second item is removed whatever its
				// count.
				if ((remaining = (byte) (GameState.inventory.getCount(GameState.screen.selectedIds[0]) - 1)) == 0) {
					GameState.inventory.removeItem((int) GameState.screen.selectedIds[0]);
				} else {
					GameState.inventory.setCount(GameState.screen.selectedIds[0], remaining);
				}
				GameState.inventory.removeItem((int) GameState.screen.selectedIds[1]);
				if (moneyGain != 0) {
					Player2.getInstance().money += moneyGain;
					GameState.screen.valueLabels[0].setValue((new StringBuffer()).append(Player2.getInstance().money).toString());

					message.append((new StringBuffer("Ti\u1ec1n:")).append(moneyGain).toString());
				}
				// A slot byte of -1 means no item reward; otherwise a full item record follows, is
				// stored in that slot, and its name and count join the message.
				byte rewardSlot = stservice.readByte();
				if (rewardSlot != -1) {
					GameState.inventory.setItem(rewardSlot, stservice.readShort(), stservice.readByte(), stservice.readByte(), stservice.readString(), stservice.readByte(),
							stservice.readShort(), stservice.readByte(), stservice.readByte());
					if (moneyGain != 0)
						message.append(" \u548c ");
					message.append((new StringBuffer(String.valueOf(GameState.inventory.itemNames[rewardSlot]))).append(GameState.inventory.itemCounts[rewardSlot]).append("\u4e2a")
							.toString());
				}

				// With neither money nor item, the congratulation text is replaced by a fixed one.
				if (moneyGain == 0 && rewardSlot == -1) {
					message.delete(0, message.length());
					message.append("Th\u1eadt kh\u00f4ng may m\u1eb7t h\u00e0ng n\u00e0y l\u00e0 tr\u1ed1ng r\u1ed7ng");
				}
				GameState.infoList.color = Config.colors[GameState.inventory.getSelectedFlag()];
				GameState.infoList.setText(GameState.inventory.getSelectedName());
				GameState.screen.dialog.showNotice("msg", message.toString(), (byte) 1, 150);
				GameState.inventory.navigationLocked = false;
				GameState.inventory.markedMode = false;
				break;
			}

			// A leading 0 returns to page 0 with a message. Otherwise screen.dialog itself is
			// replaced by a panel built from the payload: name, a rating byte, role byte, hp and
			// mp int pairs, two shorts, three ints, five stat shorts, the gang name, an int, a
			// string and 8 equipment records. The handler ends by setting GameState state 0.
			case 167772544: {
				if (stservice.readByte() == 0) {
					GameState.screen.setPage((byte) 0);
					GameState.screen.refresh();
					MessageHub.showMessage((byte) 7, "C\u00e1c c\u1ea7u th\u1ee7 b\u1ea1n ch\u1ecdn tr\u01b0\u1eddng c\u1ee7a b\u1ea1n c\u00f3 t\u1ea7m nh\u00ecn tr\u00e1i");
					return;
				}
				GameState.screen.refresh();
				// The target's avatar is drawn once into an 18 by 30 image filled with black,
				// anchored at (9, 30), and that image becomes the sprite sheet of slot 8.
				Image image = Image.createImage(18, 30);
				Graphics graphics = image.getGraphics();
				graphics.setColor(0);
				graphics.fillRect(0, 0, 18, 30);
				FrameTimer.update();
				FrameTimer.draw(graphics, 9, 30, ObjectManager.currentTarget.avatar);
				GameState.screen.slots[8] = new ItemSlot((GameState.width >> 1) - 10, 120, 0, 0, new SpriteSheet(image), (byte) 0);

				GameState.screen.dialog = new DialogPanel(0, 0, GameState.width, GameState.height, "");
				GameState.screen.dialog.style = 0;
				BorderFrame bFrame = new BorderFrame(0, 0, GameState.width, GameState.height, (byte) 4);

				BorderFrame bFrame1 = new BorderFrame(9, 6, 160, 103, (byte) 4);

				BorderFrame bFrame2 = new BorderFrame(9, 115, 160, 78, (byte) 4);

				GameState.screen.panels[0] = new ItemList(9, 6, 160, 103, 6, 4, 6, (byte) 4, (byte) 0);
				GameState.screen.panels[0].setLayout(GameState.screen.panels[0].columnWidth, GameState.screen.panels[0].rowHeight, false);

				GameState.screen.dialog.addWidget(bFrame);
				GameState.screen.dialog.addWidget(bFrame1);
				GameState.screen.dialog.addWidget(bFrame2);

				TextLabel value[] = new TextLabel[19];

				// The name color depends on currentTarget.reincarnated, read from local state
				// rather than the payload.
				value[0] = new TextLabel(17, 9, 0, 0, stservice.readString(),
						(ObjectManager.currentTarget.reincarnated == 1 ? 1745905 : 15718814), (byte) 0, (byte) 0);
				value[1] = new TextLabel(100, 9, 0, 0, "\u0110\u00e1nh gi\u00e1", 10321225, (byte) 0, (byte) 0);
				value[2] = new TextLabel(130, 9, 0, 0, (new StringBuffer(String.valueOf(stservice.readByte()))).append("").toString(), 15132098, (byte) 0,
						(byte) 0);

				byte role = stservice.readByte();
				value[3] = new TextLabel(17, 23, 0, 0, Config.roleNames[role], 10321225, (byte) 0, (byte) 0);
				String s;
				// Roles below 4 use groupNames[0] and all others groupNames[1]; role also indexes
				// Config.roleNames directly.
				if (role < 4) {
					s = Config.groupNames[0];
				} else {
					s = Config.groupNames[1];
				}
				short[] stats = new short[7];
				value[4] = new TextLabel(100, 23, 0, 0, s, 10321225, (byte) 0, (byte) 0);
				value[5] = new TextLabel(17, 53, 0, 0, "HP", 10321225, (byte) 0, (byte) 0);
				value[6] = new TextLabel(33, 53, 0, 0,
						(new StringBuffer(String.valueOf(stservice.readInt()))).append("/").append(stservice.readInt()).toString(), 15132098,
						(byte) 0, (byte) 0);
				value[7] = new TextLabel(17, 68, 0, 0, "MP", 10321225, (byte) 0, (byte) 0);
				value[8] = new TextLabel(33, 68, 0, 0,
						(new StringBuffer(String.valueOf(stservice.readInt()))).append("/").append(stservice.readInt()).toString(), 15132098,
						(byte) 0, (byte) 0);
				// stats is filled out of order: these two shorts go to indices 5 and 6, and the
				// five read after the three ints go to 0 to 4. The panel shows stats[3],
				// stats[0]-stats[1], stats[4] / 10 with a percent sign, stats[2], stats[6] and
				// stats[5].
				stats[5] = stservice.readShort();
				stats[6] = stservice.readShort();
				value[9] = new TextLabel(17, 86, 0, 0, "Kh\u00e1ng c\u1ef1:", 10321225, (byte) 0, (byte) 0);
				value[10] = new TextLabel(67, 86, 0, 0, (new StringBuffer(String.valueOf(stservice.readInt()))).append("").toString(), 15132098, (byte) 0,
						(byte) 0);
				value[11] = new TextLabel(108, 86, 0, 0, (new StringBuffer(String.valueOf(stservice.readInt()))).append("").toString(), 15718814, (byte) 0,
						(byte) 0);
				value[12] = new TextLabel(149, 86, 0, 0, (new StringBuffer(String.valueOf(stservice.readInt()))).append("").toString(), 15132098, (byte) 0,
						(byte) 0);

				for (int k = 0; k < 5; k++) {
					stats[k] = stservice.readShort();
				}

				GameState.screen.panels[0].addRow("\u0110\u00e1nh", 10321225);
				GameState.screen.panels[0].addRow((new StringBuffer(String.valueOf(stats[3]))).append("").toString(), 15132098);
				GameState.screen.panels[0].addRow("T\u1ea5n c\u00f4ng", 10321225);
				GameState.screen.panels[0].addRow((new StringBuffer(String.valueOf(stats[0]))).append("-").append(stats[1]).toString(), 15132098);
				GameState.screen.panels[0].addRow("Crit", 10321225);
				// Integer division: a raw 157 shows as 15%.
				GameState.screen.panels[0].addRow((new StringBuffer(String.valueOf(stats[4] / 10))).append("%").toString(), 15132098);
				GameState.screen.panels[0].addRow("Magic", 10321225);
				GameState.screen.panels[0].addRow((new StringBuffer(String.valueOf(stats[2]))).append("").toString(), 15132098);
				GameState.screen.panels[0].addRow("Ph\u00f2ng th\u1ee7", 10321225);
				GameState.screen.panels[0].addRow((new StringBuffer(String.valueOf(stats[6]))).append("").toString(), 15132098);
				GameState.screen.panels[0].addRow("Tr\u00e1nh", 10321225);
				GameState.screen.panels[0].addRow((new StringBuffer(String.valueOf(stats[5]))).append("").toString(), 15132098);

				((UiWidget) GameState.screen.panels[0]).focusable = false;

				String gangName;
				// A null or empty gang name is replaced by a fixed placeholder text.
				if ((gangName = stservice.readString()) == null || gangName.length() == 0) {
					gangName = "Kh\u00f4ng c\u00f3";
				}

				value[13] = new TextLabel(17, 38, 0, 0, (new StringBuffer("Gia t\u1ed9c:")).append(gangName).toString(), 10321225, (byte) 0, (byte) 0);
				GameState.screen.panels[0].addRow("Vinh d\u1ef1 ch\u1ebft", 10321225);
				GameState.screen.panels[0].addRow("", 10321225);
				GameState.screen.panels[0].addRow((new StringBuffer("")).append(stservice.readInt()).toString(), 15132098);
				GameState.screen.panels[0].addRow("", 15132098);
				GameState.screen.panels[0].addRow("\u0110\u1ed1i t\u00e1c", 10321225);
				GameState.screen.panels[0].addRow(stservice.readString(), 15132098);
				GameState.screen.panels[0].addRow("", 10321225);
				GameState.screen.panels[0].addRow("", 10321225);
				GameState.screen.panels[0].addRow("\u0110\u1ea7u thai", 10321225);
				GameState.screen.panels[0].addRow((ObjectManager.currentTarget.reincarnated == 1 ? "L\u00e0" : "Kh\u00f4ng"), 15132098);
				// Only value[0] to value[13] are added here; value[18] is added anchored further
				// down.
				for (int k = 0; k < 14; k++) {
					GameState.screen.dialog.addWidget(value[k]);
				}
				// Allocated on demand so the loop below can store 8 tiers.
				if (GameState.itemTiers == null) {
					GameState.itemTiers = new byte[8];
				}
				// Each equipment record here is a tier byte, a string and a byte, and only the
				// tier is kept. itemIds gets the marker 1111 for a non-zero tier and 0 otherwise,
				// so the slots record only whether something is equipped.
				for (int k = 0; k < 8; k++) {
					GameState.itemTiers[k] = stservice.readByte();
					stservice.readString();
					stservice.readByte();
					if (GameState.itemTiers[k] == 0)
						GameState.itemIds[k] = 0;
					else {
						GameState.itemIds[k] = 1111;
					}
					System.out.println((new StringBuffer(String.valueOf(k))).append("   ").append(GameState.itemTiers[k]).toString());
				}

				GameState.screen.labels[9] = new TextLabel(0, 0, 0, 0, "Ti\u1ebfp theo", 15718814, (byte) 0, (byte) 0);

				value[18] = new TextLabel(0, 0, 0, 0, "Xem", 15718814, (byte) 0, (byte) 0);

				GameState.screen.dialog.addAnchored(GameState.screen.labels[9], (byte) 6);
				GameState.screen.dialog.addAnchored(value[18], (byte) 5);

				// Coordinates and background frames for the 8 slots by index; slots 6 and 7 share
				// frame 6.
				int slotPositions[][] = { { 33, 120 }, { 33, 142 }, { 33, 164 }, { 123, 120 }, { 123, 142 }, { 123, 164 }, { 63, 164 }, { 93, 164 } };

				byte backgroundFrames[] = { 0, 1, 2, 3, 4, 5, 6, 6 };

				for (byte index = 0; index < 8; index++) {
					GameState.screen.slots[index] = new ItemSlot(slotPositions[index][0], slotPositions[index][1], 18, 18, GameState.iconSheet, (byte) 0);

					GameState.screen.slots[index].selected = true;

					GameState.screen.slots[index].setBackground(GameState.icons[26], backgroundFrames[index]);
					GameState.screen.slots[index].slotIndex = index;
					GameState.screen.slots[index].count = GameState.itemTiers[index];
					GameState.screen.dialog.addWidget(GameState.screen.slots[index]);
				}

				// Navigation links between the 8 slots, given as source, target and direction
				// code.
				GameState.screen.slots[0].link(GameState.screen.slots[3], (byte) 4);
				GameState.screen.slots[0].link(GameState.screen.slots[1], (byte) 2);
				GameState.screen.slots[3].link(GameState.screen.slots[4], (byte) 2);
				GameState.screen.slots[1].link(GameState.screen.slots[2], (byte) 2);
				GameState.screen.slots[4].link(GameState.screen.slots[5], (byte) 2);
				GameState.screen.slots[1].link(GameState.screen.slots[4], (byte) 4);
				GameState.screen.slots[2].link(GameState.screen.slots[6], (byte) 4);
				GameState.screen.slots[6].link(GameState.screen.slots[7], (byte) 4);
				GameState.screen.slots[7].link(GameState.screen.slots[5], (byte) 4);

				GameState.screen.dialog.addAnchored(GameState.screen.slots[8], (byte) 2);

				GameState.screen.dialog.addWidget(GameState.screen.panels[0]);
				// The new dialog is activated and slot 0 focused before the state switch.
				GameState.screen.dialog.setActive(true);
				GameState.screen.dialog.setFocus(GameState.screen.slots[0]);

				GameState.setState(0);
				break;
			}
			}

			// Reached only when no case returned early; several cases return and skip this line.
			System.out.println("--------------package receive end!-----------");
		} catch (Exception e) {
			System.err.println("error in PCPackage.parse");
			e.printStackTrace();
		}
	}
}
