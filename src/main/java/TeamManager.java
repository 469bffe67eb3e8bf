import java.util.Vector;

/**
 * Team state is static; the instance holds only the member menu and is dropped by disband.
 */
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
	public static ConfirmDialog confirmDialog = null;
	public SelectionList memberList = null;
	private static TeamManager instance = null;

	/**
	 * leaderId, pendingAction and the invite fields are left as they are.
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

	public static TeamManager getInstance() {
		if (instance == null) {
			instance = new TeamManager();
		}

		return instance;
	}

	public final void handleEvent(GameEvent event) {
		// While an invitation dialog is open, only kinds 2 and 3 are handled, sending replyCode 1
		// or 0. Other events are swallowed.
		if (confirmDialog != null) {
			switch (event.kind) {
			case 2: {
				replyCode = 1;
				GameContext.network.send(100663552);
				Dialogs.dismiss();
				confirmDialog.dismiss();
				confirmDialog = null;
				return;
			}

			case 3: {
				replyCode = 0;
				GameContext.network.send(100663552);
				Dialogs.dismiss();
				confirmDialog.dismiss();
				TeamManager.confirmDialog = null;
				return;
			}
			}

			return;
		}

		if (role == 0) {
			Dialogs.show("您没有组队!");
		} else if (event.kind == -1979841759) {
			if (memberList == null) {
				memberList = new SelectionList(null, GameConstants.inviteTitle);
				if (role != 1) {
					memberList.addOption((byte) 0);
					memberList.addOption((byte) 1);
				}

				MessageStore.get().memberPanel.show(memberList);
			} else if (memberList.subList != null) {
				int selected = memberList.subList.selectedIndex;
				// The sub-list index addresses members directly, so the names must keep members'
				// order.
				inviteTargetId = ((Entity) members.elementAt(selected)).id;
				String memberName = ((Entity) members.elementAt(selected)).name;
				String text = "";
				if (pendingAction == 2) {
					text = "将" + memberName + "踢出队伍";
				} else if (pendingAction == 3) {
					text = "换" + memberName + "为队长";
				}

				GameContext.network.send(0x6000200);
				disband();
				ChatController.addChatLine((byte) 7, text);
			} else if (memberList.selectedIndex >= 2) {
				String text = "";
				if (role == 2) {
					pendingAction = 2;
					text = "退出队伍已提交";
				} else if (role == 1) {
					pendingAction = 1;
					text = "退出队伍已提交";
				}

				GameContext.network.send(0x6000300);
				disband();
				ChatController.addChatLine((byte) 7, text);
			} else {
				String[] names = new String[members.size()];

				for (int i = 0; i < names.length; ++i) {
					names[i] = ((Entity) members.elementAt(i)).name;
				}

				memberList.setItems(names);
				// Row 0 sets action 2 and row 1 sets action 3; the member picked next is sent with
				// it.
				if (memberList.selectedIndex == 0) {
					pendingAction = 2;
				} else if (memberList.selectedIndex == 1) {
					pendingAction = 3;
				}
			}
		} else if (event.kind == -1979841756) {
			if (memberList.subList == null) {
				disband();
			} else {
				memberList.setItems((String[]) null);
			}
		}
	}

	private void disband() {
		memberList = null;
		MessageStore.get().memberPanel.setItems((String[]) null);
		// Dropping the instance makes the next getInstance build a fresh menu.
		instance = null;
		MessageStore.get().clear();
	}

	public static void clearInstance() {
		instance = null;
	}

	public static void handlePacket(int type, PacketBuffer buf) {
		switch (type) {
		case 0x6000180: {
			byte previousRole = role;
			// Role is read first so a failure reply can restore the previous one.
			role = buf.readByte();
			byte status;
			if ((status = buf.readByte()) == 0) {
				byte reason = buf.readByte();
				String text;
				switch (reason) {
				case 3: {
					text = "队伍人数已满!";
					break;
				}

				case 4: {
					String name = buf.readString();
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

				// Undoes the role change and the memberCount increment made when the request was
				// sent.
				role = previousRole;
				ChatController.addChatLine((byte) 7, text);
				MessageStore.refresh();
				--memberCount;
				break;
			}

			if (status == -1) {
				// An invitation from another player.
				buf.readByte();
				int previousTeamId = teamId;
				teamId = buf.readInt();
				String name = buf.readString();
				byte mode;
				if ((mode = pickDialogMode()) == 1) {
					confirmDialog = Dialogs.show(new StringBuffer().append(name).append("要和你组队,同意吗?").toString());
					confirmDialog.id = 18001;
					confirmDialog.setButtons(0, "同意", "拒绝");
				} else {
					replyCode = mode;
					GameContext.network.send(0x6000100);
					Dialogs.dismiss();
					// Restored only after the reply is sent, because the reply packet carries
					// teamId.
					teamId = previousTeamId;
				}
			} else {
				// A positive status is the number of member records that follow.
				for (int j = 0; j < status; ++j) {
					Object entity = null;
					byte memberRole = buf.readByte();
					byte kind = buf.readByte();
					byte tier = buf.readByte();
					byte side = buf.readByte();
					int id = buf.readInt();
					String name = buf.readString();
					byte flags = buf.readByte();
					int level = buf.readInt();
					int hp = buf.readInt();
					int pixelX = buf.readInt();
					int pixelY = buf.readInt();
					int cellY = buf.readInt();
					int cellX = buf.readInt();
					// The member with role 1 is the leader; otherwise an unknown leader falls back
					// to the player's own id.
					if (memberRole == 1) {
						leaderId = id;
					} else if (leaderId == 0) {
						leaderId = LocalPlayer.current().id;
					}

					// An existing Unit from the registry is reused; only a new one is filled in
					// from the packet.
					if ((entity = PlayerRegistry.findById(id)) == null || !(entity instanceof Unit)) {
						entity = new Unit();
						((Entity) entity).kind = kind;
						((Entity) entity).side = side;
						((Entity) entity).tier = tier;
						((Entity) entity).id = id;
						((Entity) entity).name = name;
						((Entity) entity).flags = flags;
						((Entity) entity).level = level;
						((Entity) entity).hp = hp;
						((Entity) entity).pixelX = pixelX;
						((Entity) entity).pixelY = pixelY;
						((Entity) entity).worldX = MapMath.tileCenterX(cellX, cellY);
						((Entity) entity).worldY = MapMath.tileCenterY(cellX, cellY);
						((Unit) entity).targetX = ((Entity) entity).worldX;
						((Unit) entity).targetY = ((Entity) entity).worldY;
						// Only these eight kind/tier/side combinations set subtype; others keep
						// its default.
						if (((Entity) entity).kind == 1 && ((Entity) entity).tier == 4 && ((Entity) entity).side == 1) {
							((Entity) entity).subtype = 0;
						}

						if (((Entity) entity).kind == 1 && ((Entity) entity).tier == 1 && ((Entity) entity).side == 2) {
							((Entity) entity).subtype = 1;
						}

						if (((Entity) entity).kind == 2 && ((Entity) entity).tier == 2 && ((Entity) entity).side == 1) {
							((Entity) entity).subtype = 2;
						}

						if (((Entity) entity).kind == 2 && ((Entity) entity).tier == 3 && ((Entity) entity).side == 2) {
							((Entity) entity).subtype = 3;
						}

						if (((Entity) entity).kind == 3 && ((Entity) entity).tier == 3 && ((Entity) entity).side == 1) {
							((Entity) entity).subtype = 4;
						}

						if (((Entity) entity).kind == 3 && ((Entity) entity).tier == 4 && ((Entity) entity).side == 2) {
							((Entity) entity).subtype = 5;
						}

						if (((Entity) entity).kind == 4 && ((Entity) entity).tier == 1 && ((Entity) entity).side == 1) {
							((Entity) entity).subtype = 6;
						}

						if (((Entity) entity).kind == 4 && ((Entity) entity).tier == 2 && ((Entity) entity).side == 2) {
							((Entity) entity).subtype = 7;
						}
					}

					members.addElement(entity);
				}

				if (role == 1) {
					ChatController.messageCategory = 7;
					ChatController.welcomeText = "组队成功!";
					MessageStore.refresh();
				}
			}

			pendingAction = 0;
			break;
		}

		case 0x6000280: {
			int memberId;
			if ((memberId = buf.readInt()) != LocalPlayer.current().id) {
				for (int j = 0; j < members.size(); ++j) {
					if (((Entity) members.elementAt(j)).id == memberId) {
						members.removeElementAt(j);
						--memberCount;
						break;
					}
				}

				// Role and leader are cleared once no members remain.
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
			leaderId = buf.readInt();
			byte accepted = buf.readByte();
			// Role changes only when accepted is 1 and a leader id is given.
			if (leaderId != 0 && accepted == 1) {
				if (leaderId == LocalPlayer.current().id) {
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
			buf.writeId(teamId);
			Dialogs.dismiss();
			break;
		}

		case 0x6000200: {
			// Sent only with a pending action and a target for the mode, an id for mode 0 or a
			// non-blank name for mode 1. memberCount is raised only when sent.
			if (pendingAction == 0 || inviteMode == 0 && inviteTargetId == 0 || inviteMode == 1 && (inviteName == null || inviteName.trim().equals(""))) {
				break;
			}

			++memberCount;
			buf.writeByte(pendingAction);
			buf.writeByte(inviteMode);
			if (inviteMode == 0) {
				buf.writeId(inviteTargetId);
			} else {
				buf.writeString(inviteName);
			}

			Dialogs.dismiss();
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
		ChatController.messageCategory = 7;
		if (role != 0 && role != 1) {
			ChatController.welcomeText = "你不是队长不能邀请！";
		} else {
			int i = 0;

			for (int j = 0; j < members.size(); ++j) {
				if (PlayerRegistry.selectedPlayer.id == ((Entity) members.elementAt(j)).id) {
					i = 1;
				}
			}

			// A team holds at most three members.
			if (members.size() >= 3) {
				ChatController.welcomeText = "队伍人数已满!";
			} else if (i != 0) {
				ChatController.welcomeText = "已是队伍成员!";
			} else {
				inviteMode = 0;
				pendingAction = 1;
				inviteTargetId = PlayerRegistry.selectedPlayer.id;
				// Checked after the fields are set, so both are cleared again before returning.
				if (LocalPlayer.current().id == inviteTargetId) {
					ChatController.welcomeText = "不能和自己组队!";
					pendingAction = 0;
					inviteTargetId = 0;
					return;
				}

				GameContext.network.send(0x6000200);
				ChatController.welcomeText = "已发送邀请!";
				MessageStore.refresh();
			}
		}
	}

	// 1 shows a confirmation dialog, 2 declines the invitation right away.
	private static byte pickDialogMode() {
		// Main-screen modes 8 and 10 always decline.
		if (GameContext.mainScreen.mode != 8 && GameContext.mainScreen.mode != 10) {
			return Dialogs.compactMode ? (byte) 2 : (byte) 1;
		} else {
			return 2;
		}
	}
}
