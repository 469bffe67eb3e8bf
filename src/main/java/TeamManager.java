/*
 * Holds the player's team state in static fields (role, members, leaderId, memberCount) and keeps
 * it in step with the server. invite and handleEvent set pendingAction, inviteMode, inviteTargetId
 * or replyCode, then call GameScreen2.engine.send with a packet type. buildPacket writes the body
 * for that same type from those fields. handlePacket applies the server's replies to role, the
 * member list and leaderId. The code sets role to 1 when the player is the leader and to 2 when
 * another player leads; 0 means no team. handleEvent drives the member menu and the yes/no dialog
 * shown for an incoming invitation.
 */
import java.util.Vector;

public final class TeamManager {
	public static int teamId = 0;
	public static byte inviteMode = 0;
	public static byte memberCount = 0;
	public static byte role = 0;
	public static Vector members = new Vector();
	public static int leaderId = 0;
	public static byte replyCode = 0;
	public static byte pendingAction = 0;
	public static int inviteTargetId = 0;
	public static String inviteName = null;
	public static PagedMenu confirmDialog = null;
	/**
	 * Set when an invite body raises memberCount; a failure reply undoes that raise once and
	 * clears the flag, and a success reply only clears it.
	 */
	private static boolean countRaised = false;
	public OptionList memberList = null;
	private static TeamManager instance = null;

	/**
	 * Leaves leaderId, replyCode, pendingAction and the invite target as they are.
	 */
	public static void reset() {
		teamId = 0;
		inviteMode = 0;
		memberCount = 0;
		role = 0;
		members.removeAllElements();
	}

	private TeamManager() {
	}

	/**
	 * The instance is created lazily; disband and clearInstance drop it, so the next call returns
	 * a fresh object whose memberList is null.
	 */
	public static TeamManager getInstance() {
		if (instance == null) {
			instance = new TeamManager();
		}

		return instance;
	}

	public final void handleEvent(Event event) {
		// While the invitation dialog is open it takes every event, and events other than 2 and 3
		// are ignored.
		if (confirmDialog != null) {
			switch (event.type) {
			case 2: {
				replyCode = 1;
				// 100663552 equals 0x6000100, so buildPacket sends replyCode 1 (accept) with the
				// teamId taken from the invitation.
				GameScreen2.engine.send(100663552);
				DialogManager.dismissNotice();
				confirmDialog.destroy();
				confirmDialog = null;
				return;
			}

			case 3: {
				replyCode = 0;
				GameScreen2.engine.send(100663552);
				DialogManager.dismissNotice();
				confirmDialog.destroy();
				TeamManager.confirmDialog = null;
				return;
			}
			}

			return;
		}

		if (role == 0) {
			DialogManager.showAlert("您没有组队!");
		} else if (event.type == -1979841759) {
			// The first event builds the menu; for anyone but the leader, items 0 and 1 are
			// disabled, leaving only the items from index 2 on.
			if (memberList == null) {
				memberList = new OptionList(null, GameData.inviteTitle);
				if (role != 1) {
					memberList.disableItem((byte) 0);
					memberList.disableItem((byte) 1);
				}

				GameScreen.getInstance().menu.show(memberList);
			} else if (memberList.subMenu != null) {
				int selected = memberList.subMenu.selectedIndex;
				inviteMode = 0; // the member goes by id, whatever the last invitation used
				inviteTargetId = ((GameObj) members.elementAt(selected)).id;
				String memberName = ((GameObj) members.elementAt(selected)).name;
				String text = "";
				if (pendingAction == 2) {
					text = "将" + memberName + "踢出队伍";
				} else if (pendingAction == 3) {
					text = "换" + memberName + "为队长";
				}

				GameScreen2.engine.send(0x6000200);
				disband();
				ChatManager.addHistory((byte) 7, text);
			} else if (memberList.selectedIndex >= 2) {
				String text = "";
				if (role == 2) {
					pendingAction = 2;
					text = "退出队伍已提交";
				} else if (role == 1) {
					pendingAction = 1;
					text = "退出队伍已提交";
				}

				GameScreen2.engine.send(0x6000300);
				disband();
				ChatManager.addHistory((byte) 7, text);
			} else {
				// Items 0 and 1 open a submenu of member names in members order, so a submenu
				// index maps straight back into members.
				String[] names = new String[members.size()];

				for (int i = 0; i < names.length; ++i) {
					names[i] = ((GameObj) members.elementAt(i)).name;
				}

				memberList.showSubMenu(names);
				if (memberList.selectedIndex == 0) {
					pendingAction = 2;
				} else if (memberList.selectedIndex == 1) {
					pendingAction = 3;
				}
			}
		} else if (event.type == -1979841756) {
			if (memberList.subMenu == null) {
				disband();
			} else {
				memberList.showSubMenu((String[]) null);
			}
		}
	}

	private void disband() {
		memberList = null;
		GameScreen.getInstance().menu.showSubMenu((String[]) null);
		instance = null;
		GameScreen.getInstance().closeMenu();
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Applies server replies: 0x6000180 answers an invite or delivers an invitation or member
	 * list, 0x6000280 removes a member, and 0x6000380 sets the leader. Each case clears
	 * pendingAction at its end.
	 */
	public static void handlePacket(int type, PacketBuffer buf) {
		switch (type) {
		case 0x6000180: {
			byte previousRole = role;
			role = buf.readByte();
			byte status;
			// Status 0 is a failure with a reason code, -1 is an invitation, and a positive status
			// is the number of member records that follow.
			if ((status = buf.readByte()) == 0) {
				byte reason = buf.readByte();
				String text;
				switch (reason) {
				case 3: {
					text = "队伍人数已满!";
					break;
				}

				case 4: {
					String name = buf.readUTF2();
					text = name + "拒绝和你组队!";
					break;
				}

				case 5: {
					text = "玩家不在线!";
					break;
				}

				case 6: {
					text = "玩家在其它队伍中!";
					break;
				}

				case 7: {
					text = "邀请人已加入其他队伍!";
					break;
				}

				case 8: {
					text = "对方正在忙!";
					break;
				}

				case 9: {
					text = "对方不是队长！";
					break;
				}

				default: {
					text = "操作失败!";
					break;
				}
				}

				// The role byte from a failed reply is thrown away, and the raise of memberCount
				// made when the invite was built is undone.
				role = previousRole;
				ChatManager.addHistory((byte) 7, text);
				GameScreen.restartMessageTimer();
				if (countRaised) {
					--memberCount;
					countRaised = false;
				}
				break;
			}

			if (status == -1) {
				// An invitation from another player.
				buf.readByte();
				int previousTeamId = teamId;
				teamId = buf.readInt();
				String name = buf.readUTF2();
				byte mode;
				// Mode 2 replies at once with replyCode 2; teamId is restored only after send, so
				// the reply still carries the inviting team's id.
				if ((mode = pickDialogMode()) == 1) {
					confirmDialog = DialogManager.showAlert(new StringBuffer().append(name).append("要和你组队,同意吗?").toString());
					confirmDialog.targetId = 18001;
					confirmDialog.setLabels(0, "同意", "拒绝");
				} else {
					replyCode = mode;
					GameScreen2.engine.send(0x6000100);
					DialogManager.dismissNotice();
					teamId = previousTeamId;
				}
			} else {
				// A negative status other than -1 runs no iterations; records are appended to
				// members without clearing earlier entries.
				for (int j = 0; j < status; ++j) {
					Object entity = null;
					byte memberRole = buf.readByte();
					byte kind = buf.readByte();
					byte tier = buf.readByte();
					byte side = buf.readByte();
					int id = buf.readInt();
					String name = buf.readUTF2();
					byte flags = buf.readByte();
					int level = buf.readInt();
					int hp = buf.readInt();
					int pixelX = buf.readInt();
					int pixelY = buf.readInt();
					int cellY = buf.readInt();
					int cellX = buf.readInt();
					// A record with role 1 names the leader; if no record has named one and
					// leaderId is still 0, the player's own id is used.
					if (memberRole == 1) {
						leaderId = id;
					} else if (leaderId == 0) {
						leaderId = Player.getInstance().id;
					}

					// A known object is reused only when it is a Unit; otherwise a new Unit is
					// filled from the record and placed on the tile computed from cellX and cellY,
					// with its goal set to that same tile.
					if ((entity = EntityManager.findById(id)) == null || !(entity instanceof Unit)) {
						entity = new Unit();
						((GameObj) entity).kind = kind;
						((Unit) entity).side = side;
						((GameObj) entity).tier = tier;
						((GameObj) entity).id = id;
						((GameObj) entity).name = name;
						((Unit) entity).flags = flags;
						((GameObj) entity).maxHp = level;
						((GameObj) entity).hp = hp;
						((GameObj) entity).maxMp = pixelX;
						((GameObj) entity).mp = pixelY;
						((GameObj) entity).tileX = TileMap.screenToTileX(cellX, cellY);
						((GameObj) entity).tileY = TileMap.screenToTileY(cellX, cellY);
						((Unit) entity).goalTileX = ((GameObj) entity).tileX;
						((Unit) entity).goalTileY = ((GameObj) entity).tileY;
						// Eight kind/tier/side combinations map to subtypes 0 to 7; any other
						// combination leaves subtype unset. For example, kind 2, tier 3, side 2
						// gives subtype 3.
						if (((GameObj) entity).kind == 1 && ((GameObj) entity).tier == 4 && ((Unit) entity).side == 1) {
							((Unit) entity).subtype = 0;
						}

						if (((GameObj) entity).kind == 1 && ((GameObj) entity).tier == 1 && ((Unit) entity).side == 2) {
							((Unit) entity).subtype = 1;
						}

						if (((GameObj) entity).kind == 2 && ((GameObj) entity).tier == 2 && ((Unit) entity).side == 1) {
							((Unit) entity).subtype = 2;
						}

						if (((GameObj) entity).kind == 2 && ((GameObj) entity).tier == 3 && ((Unit) entity).side == 2) {
							((Unit) entity).subtype = 3;
						}

						if (((GameObj) entity).kind == 3 && ((GameObj) entity).tier == 3 && ((Unit) entity).side == 1) {
							((Unit) entity).subtype = 4;
						}

						if (((GameObj) entity).kind == 3 && ((GameObj) entity).tier == 4 && ((Unit) entity).side == 2) {
							((Unit) entity).subtype = 5;
						}

						if (((GameObj) entity).kind == 4 && ((GameObj) entity).tier == 1 && ((Unit) entity).side == 1) {
							((Unit) entity).subtype = 6;
						}

						if (((GameObj) entity).kind == 4 && ((GameObj) entity).tier == 2 && ((Unit) entity).side == 2) {
							((Unit) entity).subtype = 7;
						}
					}

					members.addElement(entity);
				}

				if (role == 1) {
					ChatManager._msgType = 7;
					ChatManager._currentMsg = "组队成功!";
					GameScreen.restartMessageTimer();
				}

				countRaised = false;
			}

			pendingAction = 0;
			break;
		}

		case 0x6000280: {
			int memberId;
			// When another member leaves, only the first matching entry is removed; when the
			// removed id is the player's own, the whole team is cleared.
			if ((memberId = buf.readInt()) != Player.getInstance().id) {
				for (int j = 0; j < members.size(); ++j) {
					if (((GameObj) members.elementAt(j)).id == memberId) {
						members.removeElementAt(j);
						--memberCount;
						break;
					}
				}

				if (members.size() == 0) {
					role = 0;
					leaderId = 0;
				}
			} else {
				members.removeAllElements();
				role = 0;
				leaderId = 0;
				memberCount = 0;
			}

			pendingAction = 0;
			break;
		}

		case 0x6000380: {
			// leaderId is taken even when the accepted flag is not 1; the role changes only for a
			// nonzero id with the flag set.
			leaderId = buf.readInt();
			byte accepted = buf.readByte();
			if (leaderId != 0 && accepted == 1) {
				if (leaderId == Player.getInstance().id) {
					role = 1;
				} else {
					role = 2;
				}
			}

			pendingAction = 0;
			break;
		}
		}

	}

	public static byte[] buildPacket(int type, PacketBuffer buf) {
		switch (type) {
		case 0x6000100: {
			buf.writeByte(replyCode);
			buf.writeInt(teamId);
			DialogManager.dismissNotice();
			break;
		}

		case 0x6000200: {
			// With nothing pending, or no id in mode 0, or a blank name in mode 1, no body is
			// written and an empty array is returned.
			if (pendingAction == 0 || inviteMode == 0 && inviteTargetId == 0 || inviteMode == 1 && (inviteName == null || inviteName.trim().equals(""))) {
				break;
			}

			// Counted before the server answers; countRaised lets a failure reply reverse it.
			++memberCount;
			countRaised = true;
			buf.writeByte(pendingAction);
			buf.writeByte(inviteMode);
			if (inviteMode == 0) {
				buf.writeInt(inviteTargetId);
			} else {
				buf.writeUTF(inviteName);
			}

			DialogManager.dismissNotice();
			break;
		}

		case 0x6000300: {
			buf.writeByte(pendingAction);
			break;
		}
		}

		return buf.toByteArray();
	}

	public static void invite() {
		ChatManager._msgType = 7;
		// Only a player with no team or the leader may invite.
		if (role != 0 && role != 1) {
			ChatManager._currentMsg = "你不是队长不能邀请！";
		} else {
			int i = 0;

			for (int j = 0; j < members.size(); ++j) {
				if (EntityManager.target.id == ((GameObj) members.elementAt(j)).id) {
					i = 1;
				}
			}

			// Three members is the limit, so with two listed members and a target not among them,
			// the invite goes out.
			if (members.size() >= 3) {
				ChatManager._currentMsg = "队伍人数已满!";
			} else if (i != 0) {
				ChatManager._currentMsg = "已是队伍成员!";
			} else {
				inviteMode = 0;
				pendingAction = 1;
				inviteTargetId = EntityManager.target.id;
				// The fields are set before the self check, so this branch resets them to leave
				// nothing pending.
				if (Player.getInstance().id == inviteTargetId) {
					ChatManager._currentMsg = "不能和自己组队!";
					pendingAction = 0;
					inviteTargetId = 0;
					return;
				}

				GameScreen2.engine.send(0x6000200);
				ChatManager._currentMsg = "已发送邀请!";
				GameScreen.restartMessageTimer();
			}
		}
	}

	// 1 shows a confirmation dialog, 2 declines the invitation right away.
	private static byte pickDialogMode() {
		// Game states 8 and 10 always decline; in other states the invitation is declined when
		// DialogManager.drawn is set.
		if (GameScreen2.instance.gameState != 8 && GameScreen2.instance.gameState != 10) {
			return DialogManager.drawn ? (byte) 2 : (byte) 1;
		} else {
			return 2;
		}
	}
}
