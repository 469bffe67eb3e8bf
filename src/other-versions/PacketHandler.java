/*
 * Turns server packets into client team, friend and group state, and builds the matching request
 * packets from that same state. handlePacket wraps the bytes in a ByteStream, picks a branch by
 * code, reads fields in a fixed order, and writes the results into GameState, GameState.session
 * and the statics here before showing a message or panel. buildPacket writes its fields from those
 * same shared values, such as pendingAction, selectedIndex, friendIds and groupIds. So a request
 * that names a list index depends on handlePacket having filled that list first. pendingId and
 * pendingRequests carry invitation and request bookkeeping between the two methods.
 */
import java.util.Vector;

public final class PacketHandler {
	/**
	 * Holds the id from the latest incoming invitation. buildPacket sends it back in code
	 * 100663552, and handlePacket restores the previous id once that reply has been triggered.
	 */
	public static int pendingId = 0;
	/**
	 * Chooses the body of code 100663808: 0 sends session.targetId as an int, and any other value
	 * sends session.messageText as a string.
	 */
	public static byte requestType = 0;

	/**
	 * Goes up each time a 100663808 request is actually written. It goes down on a failure reply
	 * or when a matching member is removed, and is reset to 0 whenever the team is cleared.
	 */
	public static byte pendingRequests = 0;

	/**
	 * handlePacket only appends to this vector, adding three elements per entry: an Integer id, a
	 * name and a class name. Readers must step through it in groups of three.
	 */
	public static Vector friendEntries = new Vector();
	/**
	 * Written as the UTF string field of request 201328384.
	 */
	public static String currentText = "";

	/**
	 * Sent as the first byte of request 201328384.
	 */
	public static byte gplusState = 0;
	/**
	 * Text sent for subModes 3 and 4 of request 201326848.
	 */
	public static String pendingText = null;

	/**
	 * Looks up a class name with a bounds check and returns "" when the index is out of range. For
	 * example, a stream byte of -1, or an index equal to Config.classNames.length, gives ""
	 * instead of throwing.
	 */
	private static String className(int index) {
		if (index < 0 || index >= Config.classNames.length) {
			return "";
		}
		return Config.classNames[index];
	}

	/**
	 * Each branch must read exactly the fields the server wrote, in order, because a missed read
	 * shifts every later field. Unknown codes read nothing and change nothing.
	 */
	public static void handlePacket(int code, byte[] data) {
		ByteStream stream = new ByteStream(data);
		switch (code) {
			// team request result, incoming invitation or member list
			case 100663680: {
				// The first byte overwrites teamState at once, so the old value is saved and
				// restored on a failure reply, which leaves the team state unchanged.
				byte oldState = GameState.session.teamState;
				GameState.session.teamState = stream.readByte();
				// type 0 is a failure with a reason byte, -1 is an incoming invitation, and a
				// positive value is the number of member records that follow.
				byte type = stream.readByte();
				if (type == 0) {
					byte reason = stream.readByte();
					String msg = null;
					switch (reason) {
						default:
							msg = "Hoạt động không thành công!";
							break;
						case 3:
							msg = "Của phi hành đoàn là đầy đủ!";
							break;
						case 4:
							// Only reason 4 carries an extra name string, so reading it inside
							// this case keeps the stream aligned.
							String name = stream.readUTF2();
							msg = name + "Bị từ chối và đội ngũ của bạn!";
							break;
						case 5:
							msg = "Các cầu thủ không trực tuyến";
							break;
						case 6:
							msg = "Cầu thủ trong đội bóng khác!";
							break;
						case 7:
							msg = "Bạn không phải đội trưởng!";
							break;
						case 8:
							msg = "Là khác bận rộn!";
							break;
						case 9:
							msg = "Mặt khác không phải là một đội trưởng!";
							break;
						case 10:
							msg = "Sau chiến tranh không nên được phép tham gia vào gia tộc của người chơi mới";
							break;
                        case 11:
                            msg = "Đã có trong các cấp bậc của";
                            break;
						case 12:
							msg = stream.readUTF2();
							break;
					}
					GameState.session.teamState = oldState;
					MessageHub.showMessage((byte) 7, msg);
					// A failure ends the request, so the counter drops and the method returns
					// before pendingAction is reset below.
					--pendingRequests;
					return;
				} else if (type == -1) {
					stream.readByte();
					// Kept so the earlier invitation id can be restored when this one is answered
					// automatically.
					int prevId = pendingId;
					pendingId = stream.readInt();
					String partyName = stream.readUTF2();
					// Status 1 asks the player with a dialog. Any other status is stored in
					// resultCode, and request 100663552 is issued with the new pendingId before
					// the old id is put back.
					byte state = GameState.session.getStatus();
					if (state == 1) {
						if (GameState.getMode() == 4
								&& GameState.getMode() == 2) {
							BusinessMessages.replyPending = true;
							GameState.session.pendingPlayerId = pendingId;
							GameState.navigator.navigate(218104064);
							return;
						}
						// The topConfirm dialog asks the player whether to accept the invitation
						// from partyName.
						DialogPanel dialog = DialogPanel.buildDialog("topConfirm",
								partyName + "Để nhóm của bạn, đồng ý?", "Đồng ý", "Phủ nhận", 170);
						System.out.println("nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn");
						GameState.session.showPanel(dialog);
					} else {
						GameState.session.resultCode = state;
						GameState.navigator.navigate(100663552);
						pendingId = prevId;
					}
				} else {
					// Each record has, in order: type, side, rank and role bytes, an int id, a
					// name, a status byte, then score, hp, mp, exp, y and x as ints.
					for (int i = 0; i < type; i++) {
						byte memberType = stream.readByte();
						byte side = stream.readByte();
						byte rank = stream.readByte();
						byte memberRole = stream.readByte();
						int memberId = stream.readInt();
						String memberName = stream.readUTF2();
						byte status = stream.readByte();
						int score = stream.readInt();
						int hp = stream.readInt();
						int mp = stream.readInt();
						int exp = stream.readInt();
						int mapY = stream.readInt();
						int mapX = stream.readInt();
						// A record with memberType 1 sets the leader. While no leader is known,
						// the local player is assumed. For example, a first record of type 0 with
						// leaderId 0 sets the local id, and a later type 1 record replaces it.
						if (memberType == 1) {
							GameState.session.leaderId = memberId;
						} else if (GameState.session.leaderId == 0) {
							GameState.session.leaderId = Player2.getInstance().id;
						}
						// An existing OtherPlayer with this id is reused as it is. Only a newly
						// created actor takes the packet's fields.
						Actor actor = ObjectManager.findById(memberId);
						if (actor == null
								|| !(actor instanceof OtherPlayer)) {
							actor = new OtherPlayer();
							actor.side = side;
							actor.role = memberRole;
							actor.rank = rank;
							actor.id = memberId;
							actor.name = memberName;
							actor.status = status;
							actor.score = score;
							actor.hp = hp;
							actor.mp = mp;
							actor.xp = exp;
							// Screen coordinates become tile coordinates, and the previous tile is
							// set to the same value so the new actor has no movement to replay.
							actor.tileX = MapScreen.screenToTileX(mapX, mapY);
							actor.tileY = MapScreen.screenToTileY(mapX, mapY);
							actor.prevTileX = actor.tileX;
							actor.prevTileY = actor.tileY;
							// Eight side/rank/role combinations map to slots 0 to 7; any other
							// combination keeps the actor's default slot. For example, side 2,
							// rank 3, role 2 gives slot 3.
							if (actor.side == 1 && actor.rank == 4
									&& actor.role == 1) {
								actor.slot = 0;
							}
							if (actor.side == 1 && actor.rank == 1
									&& actor.role == 2) {
								actor.slot = 1;
							}
							if (actor.side == 2 && actor.rank == 2
									&& actor.role == 1) {
								actor.slot = 2;
							}
							if (actor.side == 2 && actor.rank == 3
									&& actor.role == 2) {
								actor.slot = 3;
							}
							if (actor.side == 3 && actor.rank == 3
									&& actor.role == 1) {
								actor.slot = 4;
							}
							if (actor.side == 3 && actor.rank == 4
									&& actor.role == 2) {
								actor.slot = 5;
							}
							if (actor.side == 4 && actor.rank == 1
									&& actor.role == 1) {
								actor.slot = 6;
							}
							if (actor.side == 4 && actor.rank == 2
									&& actor.role == 2) {
								actor.slot = 7;
							}
							actor.savedSlot = actor.slot;
						}
						GameState.session.teamMembers.addElement(actor);
					}
					// The success notice appears only when the new first byte marks this client as
					// team state 1.
					if (GameState.session.teamState == 1) {
						MessageHub.showMessage((byte) 7, "Đội tuyển thành công!");
					}
				}
				// Clearing pendingAction marks the invitation or member-list exchange as handled.
				GameState.session.pendingAction = 0;
				break;

			}
			// a team member left or was removed
			case 100663936:
				// -1 and -2 are error replies, the local player's own id clears the whole team,
				// and any other id removes that one member.
				int playerId = stream.readInt();
				// A waiting panel's top child is detached first, whatever the reply.
				if (GameState.session.activePanel != null
						&& "waiting".equals(GameState.session.activePanel.getRoot().title)) {
					GameState.session.activePanel.getRoot().getTopChild().attachTo(null);
				}
				if (playerId == -1) {
					if (GameState.session.activePanel != null
							&& "waiting".equals(GameState.session.activePanel.getRoot().title)) {
						GameState.session.activePanel.attachTo(null);
						GameState.session.activePanel.showMessage("message",
								"Hoạt động không thành công!", (byte) 1, 160);
					} else {
						MessageHub.showMessage((byte) 7,
								"Để tham gia vào cuộc chiến gia tộc có thể không được ra khỏi bậc!");
						if (GameState.session.activePanel != null) {
							GameState.session.activePanel.attachTo(null);
						}
					}
				} else if (playerId == -2) {
					MessageHub.showMessage((byte) 7,
							"Arena và diện tích chuẩn bị có thể không được ra khỏi bậc!");
					if (GameState.session.activePanel != null) {
						GameState.session.activePanel.attachTo(null);
					}
				} else if (playerId == Player2.getInstance().id) {
					GameState.session.teamMembers.removeAllElements();
					GameState.session.teamState = 0;
					GameState.session.leaderId = 0;
					pendingRequests = 0;
				} else {
					// Linear search that removes the first member with this id and stops, so the
					// index shift after removal does not matter.
					for (int i = 0; i < GameState.session.teamMembers.size();
							++i) {
						if (((Actor) GameState.session.teamMembers
								.elementAt(i))
								.id == playerId) {
							GameState.session.teamMembers
									.removeElementAt(i);
							if (GameState.session.activePanel != null
									&& "waiting".equals(GameState.session.activePanel.getRoot().title)
									&& GameState.getMode() == 1
									&& GameState.session.leaderId == Player2.getInstance().id) {
								GameState.session.activePanel.attachTo(null);
								GameState.session.activePanel.showMessage("message",
										"Hoạt động thành công!", (byte) 1, 160);
							}
							--pendingRequests;
							break;
						}
					}
					// Removing the last member resets the team state just as leaving it does.
					if (GameState.session.teamMembers.size() == 0) {
						GameState.session.teamState = 0;
						GameState.session.leaderId = 0;
						pendingRequests = 0;
					}
				}
				GameState.session.pendingAction = 0;
				break;

			// team leader update
			case 100664192:
				// leaderId is replaced before the action byte is checked. With action 1 and a
				// non-zero id, teamState becomes 1 if the local player leads and 2 otherwise.
				GameState.session.leaderId = stream.readInt();
				int groupType = 0;
				byte leaderAction = stream.readByte();
				if ((GameState.session.leaderId != 0) && (leaderAction == 1)) {
					if ((GameState.session.activePanel != null) && ("waiting".equals(GameState.session.activePanel.getRoot().title)) && (GameState.getMode() == 1)) {
						GameState.session.activePanel.attachTo(null);
						GameState.session.activePanel.showMessage("message", "Hoạt động thành công!", (byte) 1, 160);
					}
					if (GameState.session.leaderId == Player2.getInstance().id) {
						GameState.session.teamState = 1;
					} else {
						GameState.session.teamState = 2;
					}
				} else if ((GameState.session.activePanel != null) && ("waiting".equals(GameState.session.activePanel.getRoot().title))) {
					// On a waiting panel, action 2 or 3 picks a specific error text, and any other
					// value picks the generic failure text.
					String errorText = null;
					if (leaderAction == 2)
						errorText = "Bạn không phải đội trưởng!";
					else if (leaderAction == 3) {
						errorText = "Người chơi không phải trên đội";
					} else {
						errorText = "Hoạt động không thành công!";
					}
					GameState.session.activePanel.attachTo(null);
					GameState.session.activePanel.showMessage("message", errorText, (byte) 1, 160);
				}

				GameState.session.pendingAction = 0;
				break;

			// group list
			case 201327744: {
				byte count = stream.readByte();
				// A negative count is clamped to 0 so the arrays are created empty. A byte count
				// allows at most 127 rows.
				if (count < 0) {
					count = 0;
				}
				GameState.groupRows = null;
				GameState.groupIds = null;
				// Each row is an int id, a name, an online byte shown as text, a class byte turned
				// into a name, and one more byte shown with a "Class" suffix.
				GameState.groupRows = new String[count][4];
				GameState.groupIds = new int[count];
				for (int i = 0; i < count; ++i) {
					GameState.groupIds[i] = stream.readInt();
					GameState.groupRows[i][0] = stream.readUTF2();
					GameState.groupRows[i][1] = stream.readByte() == 0 ? "Offline" : "Trực tuyến";
					GameState.groupRows[i][2] = className(stream.readByte());
					GameState.groupRows[i][3] = stream.readByte() + "Class";
				}
				// Switches to screen 3, tab 3, where the rebuilt group arrays are shown.
				GameState.setScreen(3);
				GameState.setTab((byte) 3);
				GameState.session.getStatus();
				break;
			}

			// add friend result
			case 201326976:
				// 1 means success and 0 failure; any other value does nothing. The reaction
				// follows GameState.subMode, the same selector used when building request
				// 201326848.
				byte joinStatus = stream.readByte();
				if (joinStatus == 1) {
					switch (GameState.subMode) {
						case 1:
							GameState.showNotice(GameState.session.activePanel, "Thêm bạn thành công!");
							break;

						case 2:
							GameState.session.activePanel.attachTo(null);
							GameState.showNotice(GameState.session.activePanel, "Thêm bạn thành công!");
							break;

						case 3:
							MessageHub.showMessage((byte) 7, "Thêm bạn bè thành công");
							break;

						case 4:
							GameState.session.activePanel.parent.attachTo(null);
							GameState.session.activePanel.parent.showMessage("addFriend",
									"Thêm bạn bè thành công",
									(byte) 1, 100);
							break;

						case 0:
							// For subMode 0, the selected row is removed and later group ids shift
							// left, zeroing the last slot while the array keeps its length. For
							// example, with ids [a,b,c,d] and selectedIndex 1, the result is
							// [a,c,d,0].
							GameState.session.lists[0].removeItem(
									GameState.selectedIndex);
							int len = GameState.groupIds.length;
							for (int i = GameState.selectedIndex; i < len - 1; ++i) {
								GameState.groupIds[i] = GameState.groupIds[i + 1];
							}
							GameState.groupIds[len - 1] = 0;
							GameState.session.activePanel.attachTo(null);
							break;

					}
				} else if (joinStatus == 0) {
					switch (GameState.subMode) {
						case 1:
						case 0:
						case 2:
							GameState.session.activePanel.attachTo(null);
							GameState.session.activePanel.showMessage("msg",
									"Thêm Friends thất bại", (byte) 1, GameState.screenWidth - 20);
							break;
						case 3:
							MessageHub.showMessage((byte) 7, "Thêm Friends thất bại");
							break;

						case 4:
							GameState.session.activePanel.parent.attachTo(null);
							GameState.session.activePanel.parent.showMessage("addFriend",
									"Thêm Friends thất bại", (byte) 1, 100);
							break;

					}
				}
				break;

			// removes the selected friend entry on success
			case 201327232: {
				byte removeStatus = stream.readByte();
				if (removeStatus == 1) {
					GameState.session.lists[0].removeItem(
							GameState.selectedIndex);
					// Shifts both the ids and the cell contents of the following rows left by one,
					// so the row data stays matched to the shifted ids.
					int len = GameState.friendIds.length;
					for (int i = GameState.selectedIndex; i < len - 1; ++i) {
						GameState.friendIds[i] = GameState.friendIds[i + 1];
						for (int j = 0; j < GameState.friendRows[i].length; ++j) {
							GameState.friendRows[i][j] = GameState.friendRows[i + 1][j];
						}
					}
					GameState.friendIds[len - 1] = 0;
					GameState.session.activePanel.attachTo(null);
				} else if (removeStatus == 0) {
					GameState.session.activePanel.attachTo(null);
					GameState.showNotice(GameState.session.activePanel, "Thêm thất bại, hãy thử lại");
				}
				break;
			}

			// friend list
			case 201327488: {
				// listMode chooses how the list is shown below, and request 201327360 sends it
				// back.
				GameState.listMode = stream.readByte();

				byte totalFriends = stream.readByte();
				if (totalFriends < 0) {
					totalFriends = 0;
				}
				GameState.session.friendTotal = 0;
				GameState.friendRows = null;
				GameState.friendIds = null;
				// Columns hold: 0 name, 1 online text, 2 class name, 3 byte with "Class", and 4
				// and 5 strings, where an empty column 5 is replaced by the no-clan text. Columns
				// 6 to 8 come from a second pass.
				GameState.friendRows = new String[totalFriends][9];
				GameState.friendIds = new int[totalFriends];
				for (int i = 0; i < totalFriends; ++i) {
					GameState.friendIds[i] = stream.readInt();
					GameState.friendRows[i][0] = stream.readUTF2();
					GameState.friendRows[i][1] = stream.readByte() == 0 ? "Offline" : "Trực tuyến";
					GameState.friendRows[i][4] = stream.readUTF2();
					GameState.friendRows[i][5] = stream.readUTF2();
					if (GameState.friendRows[i][5].length() == 0) {
						GameState.friendRows[i][5] = "Không có gia tộc";
					}
					GameState.friendRows[i][2] = className(stream.readByte());
					GameState.friendRows[i][3] = stream.readByte() + "Class";
				}
				// The second pass starts only after every first-pass record. A read error is
				// swallowed, so a shorter packet leaves columns 6 to 8 null for the remaining
				// rows.
				for (int i = 0; i < totalFriends; ++i) {
					try {
						GameState.friendRows[i][6] = stream.readUTF2();
						GameState.friendRows[i][7] = stream.readByte() == 0 ? "Mở" : "Hủy";
					    GameState.friendRows[i][8] = stream.readUTF2();
				    } catch (Exception ex) {
					}
				}
				int validCount;
				switch (GameState.listMode) {
					case 0:
						GameState.setScreen(3);
						GameState.setTab((byte) 2);
						GameState.session.getStatus();
						break;

					case 1:
					case 2: {
						if (totalFriends != 0) {
							// At most 10 rows are visible at once, and online friends are drawn in
							// a different colour from offline ones.
							byte friendCount = (byte) GameState.friendIds.length;
							GameState.session.lists[1] = new ItemList(0, 50, 100, 136,
									friendCount,
									1,
									friendCount > 10 ? 10 : friendCount,
									(byte) 0, (byte) 3);
							GameState.session.lists[1].setAutoHeight(true);
							validCount = 0;
							for (int i = 0; i < friendCount; ++i) {
								int colorValue = GameState.friendRows[i][1].equals("Trực tuyến") ? 0xA79168 : 0x7B7B7B;
								GameState.session.lists[1].addItem(new StringBuffer()
										.append(GameState.friendRows[i][0])
										.append("  ")
										.append(GameState.friendRows[i][2])
										.toString(), colorValue);
							}
							DialogPanel dialog = new DialogPanel(0, 0, GameState.screenWidth - 1,
									GameState.screenHeight - 1, "friends");
							dialog.mode = 9;
							GameState.session.lists[1].fitWidth();
							dialog.addAligned(GameState.session.lists[1], (byte) 4);
							// The root's current top child is removed before the friends dialog is
							// attached in its place.
							GameState.session.activePanel.getRoot().getTopChild().attachTo(null);
							GameState.session.activePanel.getRoot().attachTo(dialog);
						} else {
							GameState.session.activePanel.getRoot().getTopChild().showMessage("nofriends",
									"Bạn không có bạn bè:)", (byte) 1, GameState.screenWidth);
						}
						break;
					}

					case 3:
						ArenaController.getInstance().showFriendList((byte) 3);
						break;

					case 4:
						if (totalFriends == 0) {
							GameState.showNotice(GameState.session.activePanel,
									"Bạn không có bạn bè:)");
							GameState.session.listOpen = false;
						} else {
							// Counts online friends first to size the new arrays, then copies only
							// online rows and replaces friendRows and friendIds. After this,
							// selectedIndex refers to the filtered list. For example, 5 friends
							// with 2 online gives arrays of length 2.
							int count = 0;
							for (validCount = 0; validCount < totalFriends; ++validCount) {
								if ("Trực tuyến".equals(GameState.friendRows[validCount][1])) {
									++count;
								}
							}
							if (count == 0) {
								GameState.showNotice(GameState.session.activePanel, "Hiện nay không có tuyến người bạn, hãy thử lại sau");
								GameState.session.listOpen = false;
							} else {
								String[][] onlineRows = new String[count][9];
								int[] onlineIds = new int[count];
								validCount = 0;
								for (int i = 0; i < totalFriends; ++i) {
									if ("Trực tuyến".equals(
											GameState.friendRows[i][1])) {
										onlineIds[validCount] = GameState.friendIds[i];
										onlineRows[validCount][0] = GameState.friendRows[i][0];
										onlineRows[validCount][1] = GameState.friendRows[i][1];
										onlineRows[validCount][4] = GameState.friendRows[i][4];
										onlineRows[validCount][5] = GameState.friendRows[i][5];
										onlineRows[validCount][2] = GameState.friendRows[i][2];
										onlineRows[validCount][3] = GameState.friendRows[i][3];

										onlineRows[validCount][6] = GameState.friendRows[i][6];

										onlineRows[validCount][7] = GameState.friendRows[i][7];
								        onlineRows[validCount][8] = GameState.friendRows[i][8];
										++validCount;
									}
								}
								GameState.friendRows = onlineRows;
								GameState.friendIds = onlineIds;
								GameState.setScreen(3);
								GameState.setTab((byte) 2);
								GameState.session.getStatus();
							}
						}
						break;

					case 6:
					case 7:
					case 8:
						// Modes 6 to 8 open the list only when it is not empty, then fall into the
						// default break.
						if (totalFriends == 0) {
							GameState.showNotice(
									GameState.session.activePanel,
									"Bạn không có bạn bè:)");
						} else {
							GameState.setScreen(3);
							GameState.setTab((byte) 2);
							GameState.session.getStatus();
						}
					default:
						break;
				}
				break;

			}

			// delete result for the selected friend or group entry
			case 201328000:
				// On success the selected row is removed from lists[0]. listType 0 shifts friend
				// ids and row references, and any other value shifts only group ids; friendTotal
				// rises by one per success.
				byte deleteStatus = stream.readByte();
				if (deleteStatus == 1) {
					GameState.session.lists[0].removeItem(
							GameState.selectedIndex);
					if (GameState.listType == 0) {
						int len = GameState.friendIds.length;
						for (int i = GameState.selectedIndex; i < len - 1; ++i) {
							GameState.friendIds[i] = GameState.friendIds[i + 1];
							GameState.friendRows[i] = GameState.friendRows[i + 1];
						}
						GameState.friendIds[len - 1] = 0;
					} else {
						int lenGroup = GameState.groupIds.length;
						for (int i = GameState.selectedIndex; i < lenGroup - 1; ++i) {
							GameState.groupIds[i] = GameState.groupIds[i + 1];
						}
						GameState.groupIds[lenGroup - 1] = 0;
					}
					++GameState.session.friendTotal;
					GameState.session.activePanel.attachTo(null);

				} else if (deleteStatus == 0) {
					GameState.session.activePanel.attachTo(null);
					GameState.showNotice(GameState.session.activePanel, "Xoá thất bại");
				}
				break;

			case 201328256: {
				// The count is an int here, and each record appends three elements to
				// friendEntries.
				int count = stream.readInt();
				for (int i = 0; i < count; ++i) {
					friendEntries.addElement(new Integer(stream.readInt()));
					friendEntries.addElement(stream.readUTF2());
					friendEntries.addElement(className(stream.readByte()));
				}
				GameState.setScreen(3);
				GameState.setTab((byte) 0);
				GameState.session.getStatus();
				break;
			}

			case 201328512:
				GameState.session.activePanel.getRoot().getTopChild().attachTo(null);
				// memberCount is reset so the next 201328384 request falls back to the single
				// selected friend. Code 0 or 1 picks a text, and any other code leaves the message
				// empty.
				GameState.session.memberCount = 0;
				byte messageCode = stream.readByte();
				String message = "";
		        switch(messageCode) {
                    case 0: {
                        message= "Hoạt động thành công!";
                        break;
                    }

                    case 1: {
                        message= "Hoạt động không thành công!";
                        break;
                    }

                    default:
                        break;
                }
				if (GameState.session.joinMode == 2) {
					GameState.session.activePanel.getRoot().getTopChild().showMessage("remsg",
							message, (byte) 1, 140);
				} else {
					GameState.showNotice(GameState.session.activePanel, message);
				}
				break;

			// gplus status: 1 sends the request, 2 shows the notice
			case 201329536:
				// If the read fails, state keeps its earlier value. State 1 builds request
				// 201328384, state 2 shows a notice, and the state is reset to 0 afterwards.
				try {
					PricingConfig.state = stream.readByte();
				} catch (Exception ex) {
					ex.toString();
				}
				if (PricingConfig.state == 1) {
					GameState.navigator.navigate(201328384);
				} else if (PricingConfig.state == 2) {
					GameState.session.activePanel.getRoot().getTopChild().attachTo(null);
					GameState.session.activePanel.getRoot().showMessage("sendgplus", "Nếu số dư tài khoản của bạn đang ở mức thấp, hệ thống tự động sẽ làm tăng số tiền cho bạn.",
							(byte) 2, 160);
				}
				PricingConfig.state = 0;
				break;

		}
	}

	/**
	 * Fields come from shared state written by handlePacket and the UI. An unknown code, or a
	 * skipped request, returns an empty array.
	 */
	public static byte[] buildPacket(int code) {
		ByteStream stream = new ByteStream();
		switch (code) {
			case 100663808:
				// The payload stays empty when no action is pending, when type 0 has no target, or
				// when type 1 has blank text. The counter goes up only for a request that is
				// actually written.
				if (GameState.session.pendingAction == 0 || (requestType == 0
						&& GameState.session.targetId == 0) || (requestType == 1
						&& (GameState.session.messageText == null || GameState.session.messageText.trim().equals("")))) {
					break;
				}
				++pendingRequests;
				stream.writeByte(GameState.session.pendingAction);
				stream.writeByte(requestType);
				if (requestType == 0) {
					stream.writeInt(GameState.session.targetId);
				} else {
					stream.writeUTF(GameState.session.messageText);
				}
				break;

			case 100664064:
				stream.writeByte(GameState.session.pendingAction);
				break;

			case 100663552:
				// Answers an invitation with the stored resultCode followed by the invitation id
				// kept in pendingId.
				stream.writeByte(GameState.session.resultCode);
				stream.writeInt(pendingId);
				break;

			case 201327360:
				stream.writeByte(GameState.listMode);
				break;

			case 201326848:
				// subMode 0 writes 0 and the selected group id. Modes 1 and 2 write 1, 0 and an id
				// from the current target or the selected friend. Modes 3 and 4 write 1, 1 and
				// pendingText. Other modes write nothing.
				switch (GameState.subMode) {
					case 0: {
						stream.writeByte((byte) 0);
						stream.writeInt(GameState.groupIds[GameState.selectedIndex]);

						break;
					}

					case 1: {
						stream.writeByte((byte) 1);

						int idx = ObjectManager.currentTarget.id;
						stream.writeByte((byte) 0);
						stream.writeInt(idx);

						break;
					}
					case 2: {
						stream.writeByte((byte) 1);

						int idx = GameState.friendIds[GameState.selectedIndex];

						stream.writeByte((byte) 0);
						stream.writeInt(idx);

						break;
					}
					case 3:
						stream.writeByte((byte) 1);
						stream.writeByte((byte) 1);
						stream.writeUTF(pendingText);
						break;
					case 4:
						stream.writeByte((byte) 1);
						stream.writeByte((byte) 1);
						stream.writeUTF(pendingText);
						break;

				}
				break;

			case 201327104:
				stream.writeInt(GameState.friendIds[GameState.selectedIndex]);
				break;

			case 201327872: {
				// The listType byte tells the server which id follows: a friend id for 0,
				// otherwise a group id at selectedIndex.
				stream.writeByte(GameState.listType);
				if (GameState.listType == 0) {
					stream.writeInt(GameState.friendIds[GameState.selectedIndex]);
				} else {
					stream.writeInt(GameState.groupIds[GameState.selectedIndex]);
				}
				break;

			}

			case 201328384: {
				System.out.println(new StringBuffer().append("gplus: ").append(PacketHandler.gplusState).toString());
				stream.writeByte(PacketHandler.gplusState);
				// The second byte is 2 when joinMode is 2 and 1 otherwise.
				stream.writeByte(GameState.session.joinMode == 2 ? (byte) 2 : (byte) 1);

				stream.writeByte(GameState.session.memberCount);
				stream.writeUTF(currentText);
				// Writes memberCount ids from memberIds; for example, memberCount 3 writes three
				// ints. With 0, it writes the one selected friend id instead, so friendIds must
				// already be filled.
				if (GameState.session.memberCount > 0) {
					for (int i = 0; i < GameState.session.memberCount; ++i) {
						stream.writeInt(GameState.memberIds[i]);
					}
				} else {
					stream.writeInt(GameState.friendIds[GameState.selectedIndex]);
				}

			}
			default:
				break;

		}

		return stream.toByteArray();
	}
}
