/*
 * The player character is a single shared instance, filled from a server packet and then driven by
 * tick once per frame. Each tick advances the animation, reports a changed tile every 15 frames,
 * runs skill cooldowns and readiness, and then dispatches on action to a phase handler. The phase
 * handlers are standing 0, walking 1, attacking 2, dead 3, casting 5 and picking up 6. Handlers
 * read keys from GameScreen2, switch phases through setPhase, and move through updateMirror, which
 * steps x or y and then lets updateProbePoints and canMove2 keep, slide or undo the step. The
 * static arrays skillKeys, skillReady, skillCooldowns and skillLevels hold the shared skill state,
 * and loadSkillKeys, called from onEvent, must run before tick because tick reads skillKeys.length
 * without a null check.
 */
import javax.microedition.lcdui.Graphics;

final public class Player extends GameObj {

	public static int money = 0;
	public static int coins = 0;

	// 是否定时上报位置
	public boolean reportPosition = true;
	/**
	 * Indexed by skill id 0 to 14. 0 means the skill is not cooling down; otherwise it counts up
	 * once per tick until it reaches the skill's cooldown, and then it returns to 0.
	 */
	public static short[] skillCooldowns = new short[15];
	/**
	 * tick raises this by one per frame until it reaches 30. Skill 0 in canUseSkill, and
	 * autoSelectTarget, both refuse to act while it is below 30.
	 */
	public static byte attackTimer = 30;

	// 技能等级
	public static byte[] skillLevels = new byte[14];

	// 探测点多边形
	private int[][] moveProbePoints = new int[8][2];


	/**
	 * While this is -1, a walking tick with no key pressed drops back to standing in
	 * handleMoveInput.
	 */
	public int lockedTargetIndex = -1;    

	/**
	 * One byte per slot, 8 slots after loadSkillKeys. -1 is an empty slot, 0 is the basic attack,
	 * 1 to 14 are skills and any value above 14 is a quick item, whose number is the value minus
	 * 14.
	 */
	public static byte[] skillKeys; // 快捷键上的技能
	/**
	 * Set to 300 when a quick item is used. While it is nonzero, every item slot stays not ready;
	 * when it counts down to 0, tick marks those slots ready again.
	 */
	public static short unlockTimer = 0; // 倒计时
	/**
	 * Parallel to skillKeys, slot by slot. updateSkillReady rebuilds every entry each tick, so a
	 * value written elsewhere lasts only until the next tick.
	 */
	public static boolean[] skillReady;


	/**
	 * Created lazily by getInstance and dropped by reset. The static skill arrays are not touched
	 * by reset.
	 */
	private static Player instance = null;

	private byte pickupTicks = 0; // 拾取计时

	private byte lastKeyIndex = 0; // 上次按下的技能位置

	/* 施法读条 */
	private int castDuration = 0; 	// 读条时长
	private long castStartTime = 0;	// 开始读条的时间

	/**
	 * Saved when a skill key is pressed. canCastOn compares it with the current target's id so
	 * that a cast is dropped if the target has changed since the press.
	 */
	private int targetId; // 选技能时的目标ID

	/**
	 * 0 stands for the basic attack. setPhase uses this value to look up the cast time when
	 * entering phase 5.
	 */
	public int ticks; // 当前技能ID，-1为快捷物品
	private int reportedTileX; // 上次上报的tileX
	private int reportedTileY; // 上次上报的tileY
	/**
	 * Only emptied here, when the player enters phase 3.
	 */
	private java.util.Vector moveStack = new java.util.Vector();
	public int exp; // 经验
	public int nextExp; // 升级经验
	public int hitRate;

	/**
	 * A call after reset builds a fresh Player with default instance fields, but the static money,
	 * skill and timer fields keep their values.
	 */
	public static Player getInstance() {
		if (instance == null)
			instance = new Player();
		return instance;
	}

	private Player() {
		// Kind 4 keeps the player apart from kinds 1, 2, 3 and 5, which the targeting code tests
		// for other objects.
		kind = 4;
	}

	public static void setExp(int k) { 
		getInstance().exp = k;
	}

	public static void setNextExp(int j) {
		getInstance().nextExp = j;
	}
	
	/**
	 * Fields are read in packet order, and the two unnamed bytes are skipped. typeIndex must be read
	 * before loadTypeData and loadAnimData. Any exception is printed and swallowed, leaving the
	 * player partly filled and the screen state unchanged.
	 */
	public final void onEvent(PacketBuffer obj) {
		try {
			// Selects row 0 of SPEED_TABLE, which sets the step and slide sizes used by
			// updateMirror, updateProbePoints and canMove2.
			speedMode = 0;
			id = obj.readInt();
			System.out.println("主角ID:"+ id);
			
			x = obj.readInt();
			y = obj.readInt();
			
			// typeIndex picks the frame, palette and mesh tables in loadAnimData. The sprite image
			// there is picked by tier, which this packet does not set.
			typeIndex = obj.readByte();
			obj.readByte();

			loadTypeData();
			loadAnimData();
			
			obj.readByte();
			
			grade = obj.readByte();

			name = obj.readUTF2();

			maxHp = obj.readInt();
			// resetStats later restores hp and lastHp from maxHp, and mp from maxMp.
			lastHp = hp =  obj.readInt();
			maxMp = obj.readInt();
			mp = obj.readInt();

			// screenToTileX and screenToTileY take y first. tileX gets the X tile and
			// tileY the Y tile, matching the argument order of setPosition and flagTile.
			tileY = TileMap.screenToTileY(y, x);
			tileX = TileMap.screenToTileX(y, x);
			// Direction 2 is down, as in updateMirror's cases, so the player starts facing down.
			setMoveDir((byte) 2);
			setPosition(tileX, tileY);
			// Marks the tile the player stands on. tick marks it again at the end of each frame.
			TileMap.flagTile(tileY, tileX);
			
			setPhase((byte) 0);
			// Needs id, which is read above, because the record names are built from it.
			loadSkillKeys();
			SettingsMenu.loadSettings(id);
			// Moves to screen state 3 when the server is waiting and to state 8 otherwise.
			if (GameScreen2.serverWaiting) {
				GameScreen2.instance.setState((byte) 3);				
			} else {
				GameScreen2.instance.setState((byte) 8);
			}
			MapManager.mapLoaded = false;
			return;

		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		} 

	}

	/**
	 * Runs the inherited phase change first and then adds the player's side effects. Code that
	 * cares about action must read it after this call.
	 */
	public final void setPhase(byte newPhase) {
		super.setPhase(newPhase);
		// 施法动作
		if (action == 5) {
			// Cast time in milliseconds is column 4 in seconds times 1000. For example, 2 gives
			// 2000 ms. A 0 there makes the casting branch in tick fire on its first frame.
			castDuration = getSkillData(skillSet, ticks)[4] * 1000;
			castStartTime = System.currentTimeMillis();
		}
		// 主角死亡
		if (action == 3) {

			// Dying empties the move stack and ends any pickup count in progress.
			if (moveStack.size() != 0) {
				moveStack.removeAllElements();
			}

			if (pickupTicks != 0) {
				pickupTicks = 0;
			}

		}
		// Each entry into phase 6 starts the pickup count from zero.
		if (action == 6) {
			pickupTicks = 0;
		}
	}

	public final void tick() {
		// Frame advance happens before any state change, so this frame's animation uses the phase
		// left by the last tick.
		advanceFrame();
		
		// 定时上报位置
		if (reportPosition && (GameScreen2.frameCounter % 15 == 0)) {

			// Only a changed tile is reported; reportedTileX and reportedTileY hold the last
			// reported tile.
			// checkChangeMap clears reportPosition, which stops these reports.
			if (reportedTileX != tileX || reportedTileY != tileY) {
				// The packet is sent first, and the new tile is recorded only after it, so the
				// next report waits until the tile changes again.
				GameScreen2.engine.send(0x02000100);
				reportedTileX = tileX;
				reportedTileY = tileY;
			}
		}

		// hp at or below zero forces phase 3 before input is read this tick.
		if (hp <= 0) {
			// The switch below then takes the death branch in this same tick.
			setPhase((byte) 3);
		}

		// 技能CD
		updateSkillCooldowns(this);
		// attackTimer is capped at 30, so once it is ready it stays ready until other code lowers
		// it.
		if (attackTimer != 30) {
			attackTimer++;
		}

		// On the tick where the countdown reaches 0, only item slots (values above 14) are
		// released.
		if (unlockTimer > 0) { 
			unlockTimer--;

			if (unlockTimer == 0) {
				if (skillKeys != null) {
					int length = skillKeys.length;

					for (int slot = 0; slot < length; slot++) {
						if (skillKeys[slot] > 14) {
							skillReady[slot] = true;
						}
					}
				}
			}
		}

		// updateSkillReady runs after the cooldown step, so a cooldown that ends this tick is
		// already visible in skillReady.
		updateAnimRow();
		updatePathSlots();
		updateSkillReady();

		// 阶段判断
		switch (action) {

		// Standing: after input is handled, the position is turned into tile coordinates for
		// setTarget and the probe points are refreshed for the next step.
		case 0:
			handleNormalInput();
			setTarget(toTileX(x, y), toTileY(x, y));
			updateProbePoints();
			break;

		// Walking does the same as standing and also checks whether the new tile is a map exit.
		case 1:
			handleMoveInput();
			setTarget(toTileX(x, y), toTileY(x, y));
			updateProbePoints();
			checkChangeMap();
			break;

		// Only direction and skill keys are read here; no targeting is done.
		case 2:
			handleIdleInput();
			break;

		// This runs on every tick while the player is dead. It ends any trade, sends the death
		// message and keeps the screen in state 15.
		case 3:
			TradeController.getInstance().resetTrade();
			TradeController.clearInstance();
			GameScreen2.engine.send(0x0D000400);
			GameScreen2.instance.setState((byte) 15);
			break;

		case 5:
			pollCastInput();

			// Both branches pass recheckTarget. A target switched since the key
			// press cancels back to standing, and level is charged only when the cast actually
			// goes off.
			if (castDuration != 0) {

				// The cast completes once the elapsed wall-clock time reaches castDuration. For
				// example, it completes 2000 ms after setPhase(5) for a 2-second skill.
				if (System.currentTimeMillis() - castStartTime >= castDuration) {
					// 施法完成，判定目标
					if (canCastOn(this, EntityManager.target, ticks, true)) {
						setPhase((byte) 4);
						findTargetAt(EntityManager.target, ticks, direction);
						// The mp cost includes the skill level. For example, base cost 10 plus
						// level 2 at 5 per level gives 20.
						mp -= calcSkillPower(ticks);
						GameScreen2.engine.send(0x02000200);
					} else {
						castStartTime = 0;
						setPhase((byte) 0);
						System.out.println("#####the target change and the skill can't use!");
						// Returning here skips the flagTile call at the end of tick for this
						// frame.
						return;
					}
				}
			} else {
				if (canCastOn(this, EntityManager.target, ticks, true)) {
					setPhase((byte) 4);
					findTargetAt(EntityManager.target, ticks, direction);
					mp -= calcSkillPower(ticks);
					GameScreen2.engine.send(0x02000200);
				} else {
					castStartTime = 0;
					setPhase((byte) 0);
					System.out.println("#####the target change and the skill can't use!");
					return;
				}
			}
			break;

		case 6:
			// Phase 6 completes after 21 ticks; a direction key in handleInput cancels it and
			// clears pickupTicks.
			pickupTicks++;
			pollActionInput();

			// The count reaches 21 on the 21st tick in phase 6, and only then is the pickup
			// request sent.
			if (pickupTicks > 20) {
				GameScreen2.engine.send(0x03000A00);
				setPhase((byte) 0);
				pickupTicks = 0;
			}
			break;

		default:
			break;
		}

		// Runs after any movement in this tick, so the marked tile follows the updated tileX and
		// tileY.
		TileMap.flagTile(tileY, tileX);
	}

	/**
	 * Only direction keys are checked; during pickup they cancel it through handleInput's phase-6
	 * case.
	 */
	private void pollActionInput() {		
		if (handleInput()) {			
			return;
		}
	}

	/**
	 * Only direction keys are checked while casting; they turn the player or switch to walking,
	 * which ends the cast.
	 */
	private void pollCastInput() {		
		if (handleInput()) {			
			return;
		}
	}

	/**
	 * Direction keys take priority over skill keys. A true result from tryChaseDiagonal means a
	 * ready skill slot was pressed. A nonzero ticks then starts casting, while 0 has already been
	 * handled as a basic attack inside it.
	 */
	private void handleIdleInput() {
		if (handleInput()) {
			return;
		}

		if (tryChaseDiagonal()) {
			if (ticks != 0) {
				setPhase((byte) 5);
			}
			return;
		}
	}

	/**
	 * With no key pressed and no locked target, walking stops and the player goes back to
	 * standing.
	 */
	private void handleMoveInput() {
		if (handleInput()) {
			return;
		}

		if (tryChaseDiagonal()) {
			if (ticks != 0) {
				setPhase((byte) 5);
			}
			return;
		}
		if (lockedTargetIndex == -1) {
			setPhase((byte) 0);
		}
	}

	/**
	 * Keys are checked in a fixed order, and the first one that acts ends the tick's input: the
	 * action key, then directions, then key 16 to cycle targets, then key 9 to target self, and
	 * finally the 8 skill keys.
	 */
	private void handleNormalInput() {
		if (autoSelectTarget()) {
			return;
		}

		if (handleInput()) {
			return;
		}

		// 切换目标
		if (GameScreen2.consumeKey((byte) 16) && EntityManager.target != null) {			
			EntityManager.getInstance().selectNextTarget();
			return;
		}

		// 自己
		if (GameScreen2.consumeKey((byte) 9)) {
			EntityManager.getInstance().setTarget(Player.getInstance());
			return;
		}

		// 技能快捷键
		if (tryChaseDiagonal()) {
			if (ticks != 0) {
				setPhase((byte) 5);
			}
			return; 	
		}
	}


	/**
	 * Answers to key 14, and also to key 5 when allowDuel is set. Returns false when neither key
	 * is pressed or attackTimer is below 30, so handleNormalInput goes on to its other keys.
	 * Otherwise it returns true.
	 */
	private boolean autoSelectTarget() {
		
		if (!GameScreen2.consumeKey((byte) 14) && (!GameData.allowDuel || !GameScreen2.consumeKey((byte) 5))) {
			return false;
		}

		GameScreen2.clearKeys();

		if (attackTimer < 30) {
			return false;
		}

		GameObj _target = null;		
		// The target changes only when it is none, self, kind 3, or a same-tier kind 1
		// other than the linked. Action follows only when the target is unchanged, so a press that
		// selects a new target just selects it and a second press acts on it.
		GameObj prevTarget = EntityManager.target;		
		/* 更新目标 */
		if (EntityManager.target == this || EntityManager.target == null || EntityManager.target.kind == 3 || EntityManager.target.kind == 1 && EntityManager.target.tier == tier && EntityManager.target != linked) {
			// Searches a 25 by 24 box in front of the player. If nothing overlaps, the old target
			// is kept.
			if ((_target = findTargetAt(this, 25, 24)) != null) {
				EntityManager.getInstance().setTarget(_target);
			}
		}
		if ((_target = EntityManager.target) == prevTarget) {
			if (_target != null && _target != this) {
				// A kind 3 target sends a scene request with its id, unless a dialog is already
				// drawn.
				if (_target.kind == 3) {
					if (!DialogManager.drawn) {
						GameMenuController.sceneId = EntityManager.target.id;
						GameScreen2.engine.send(0x09000000);		
					}			
				} else {
					// A kind 2 target gets a basic attack. The attack packet is sent only when the
					// target is in the front box, but the player enters phase 2 either way.
					if (_target.kind == 2) {
						ticks = 0;

						if (isTargetInRange(this, 25, 24, EntityManager.target)) {
							GameScreen2.engine.send(0x02000200);
						}
						setPhase((byte) 2);
					} else if (_target.kind == 1) {
						// A same-tier kind 1 target is attacked only when it is the linked.
						// Otherwise the PK menu opens unless a message box is showing.
						if (_target.tier == tier) {
							if (linked == _target) {
								ticks = 0;

								if (isTargetInRange(this, 25, 24, EntityManager.target)) {
									GameScreen2.engine.send(0x02000200);
								}
								setPhase((byte) 2);
							} else {
								if (!DialogManager.drawn) {
									GameScreen2.menuPlayerId = EntityManager.target.id;
									GameScreen.getInstance().setState((byte) 1);
								}
							}
						} else {
							ticks = 0;

							if (isTargetInRange(this, 25, 24, EntityManager.target)) {
								GameScreen2.engine.send(0x02000200);
							}
							setPhase((byte) 2);
						}			
					} else if (_target.kind == 5) {
						setPhase((byte) 6);
					}					
				}
			} else {
				// With no target, or the player itself as target, the player still enters phase 2
				// with the basic attack selected.
				ticks = 0;
				
				setPhase((byte) 2);
			}
		}

		return true;
	}

	/**
	 * Maps keys 1 to 8 to slots 0 to 7, taking the first one pressed in that order. Returns true
	 * only when a pressed slot is ready and does not hold a quick item. Returns false while
	 * casting, when no key is pressed, for a slot that is not ready, and after using an item.
	 */
	private boolean tryChaseDiagonal() {
		// 施法中不响应技能键
		if (action == 5) {
			return false;
		}

		boolean pressed = false;
		GameObj _target = null;
		if (GameScreen2.consumeKey((byte) 1)) {
			pressed = true;
			lastKeyIndex = 0;
		} else if (GameScreen2.consumeKey((byte) 2)) {
			lastKeyIndex = 1;
			pressed = true;
		} else if (GameScreen2.consumeKey((byte) 3)) {
			pressed = true;
			lastKeyIndex = 2;
		} else if (GameScreen2.consumeKey((byte) 4)) {
			pressed = true;
			lastKeyIndex = 3;
		} else if (GameScreen2.consumeKey((byte) 5)) {
			pressed = true;
			lastKeyIndex = 4;
		} else if (GameScreen2.consumeKey((byte) 6)) {
			pressed = true;
			lastKeyIndex = 5;
		} else if (GameScreen2.consumeKey((byte) 7)) {
			pressed = true;
			lastKeyIndex = 6;
		} else if (GameScreen2.consumeKey((byte) 8)) {
			pressed = true;
			lastKeyIndex = 7;
		}

		if (pressed == true) {

			// Empty slots are never ready, because canUseSkill rejects -1, so pressing an empty
			// slot comes out here.
			if (skillReady[lastKeyIndex] == false) {
				ticks = 0;
				return false;
			}

			// Using an item locks every item slot for 300 ticks. For example, a slot value of 17
			// puts 3 into waitCount before the request is sent.
			if (skillKeys[lastKeyIndex] > 14) {
				ticks = -1;
				int length = skillKeys.length;
				for (int slot = 0; slot < length; slot++) {
					if (skillKeys[slot] > 14) {
						skillReady[slot] = false;
					}
				}
				unlockTimer = 300;
				PlayerInventoryUi.waitCount = (short) (skillKeys[lastKeyIndex] - 14);
				PlayerInventoryUi.actionState = 0;
				GameScreen2.engine.send(0x04000500);
				return false;
			}

			ticks = skillKeys[lastKeyIndex];
			if (EntityManager.target != null) {
				// If there is no target, targetId keeps the value from the previous press.
				targetId = EntityManager.target.id;
			}
			// This repeats autoSelectTarget's target update and action. The attack timer is
			// already covered here, since slot readiness for skill 0 comes from canUseSkill, which
			// needs attackTimer at 30.
			if (ticks == 0) {
				// -----------------自动打怪-----------------
				GameObj prevTarget = EntityManager.target;
				
				/* 更新目标 */
				if (EntityManager.target == this || EntityManager.target == null || EntityManager.target.kind == 3 || EntityManager.target.kind == 1 && EntityManager.target.tier == tier && EntityManager.target != linked) {
					if ((_target = findTargetAt(this, 25, 24)) != null) {
						EntityManager.getInstance().setTarget(_target);
					}
				}
				if ((_target = EntityManager.target) == prevTarget) {
					if (_target != null && _target != this) {
						if (_target.kind == 3) {
							if (!DialogManager.drawn) {
								GameMenuController.sceneId = EntityManager.target.id;
								GameScreen2.engine.send(0x09000000);							
							}
						} else {
							if (_target.kind == 2) {
								ticks = 0;

								if (isTargetInRange(this, 25, 24, EntityManager.target)) {
									GameScreen2.engine.send(0x02000200);
								}
								setPhase((byte) 2);
							} else if (_target.kind == 1) {
								if (_target.tier == tier) {
									if (linked == _target) {
										ticks = 0;

										if (isTargetInRange(this, 25, 24, EntityManager.target)) {
											GameScreen2.engine.send(0x02000200);
										}
										setPhase((byte) 2);
									} else {
										if (!DialogManager.drawn) {
											GameScreen2.menuPlayerId = EntityManager.target.id;
											GameScreen.getInstance().setState((byte) 1);
										}
									}
								} else {
									ticks = 0;

									if (isTargetInRange(this, 25, 24, EntityManager.target)) {
										GameScreen2.engine.send(0x02000200);
									}
									setPhase((byte) 2);
								}					
							} else if (_target.kind == 5) { 
								setPhase((byte) 6);
							}
						}
					} else {
						ticks = 0;						
						setPhase((byte) 2);
					}
				}
			}
		}
		return pressed;
	}

	/**
	 * Direction keys 11, 13, 10 and 12 mean up, down, left and right. With allowTeamInvite set,
	 * keys 2, 8, 4 and 6 also act as those directions. Since each handler calls this before
	 * tryChaseDiagonal, a handled direction ends the tick's input before skill slots 1, 3, 5 and 7
	 * are read. Returns true when a direction key was acted on in the current phase.
	 */
	private boolean handleInput() {

		boolean pressed = false;

		switch (action) {
		case 0: // 站立：同向则起步，否则转向

			// Standing: a key in the faced direction starts walking and takes a step at once,
			// while any other direction only turns the player.
			pressed = true;
			if (GameScreen2.consumeKey((byte) 11) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 2))) {
				if (direction == 1) {
					setPhase((byte) 1);
					updateMirror((byte) 1);
				} else {
					setMoveDir((byte) 1);
				}
				break;
			} 
			
			if (GameScreen2.consumeKey((byte) 13) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 8))) {
				if (direction == 2) {
					setPhase((byte) 1);
					updateMirror((byte) 2);
				} else {
					setMoveDir((byte) 2);
				}
				break;
			} 
			
			if (GameScreen2.consumeKey((byte) 10) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 4))) {
				if (direction == 3) {
					setPhase((byte) 1);
					updateMirror((byte) 3);
				} else {
					setMoveDir((byte) 3);
				}
				break;
			} 
			
			if (GameScreen2.consumeKey((byte) 12) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 6))) {
				if (direction == 4) {
					setPhase((byte) 1);
					updateMirror((byte) 4);
				} else {
					setMoveDir((byte) 4);
				}
				break;
			}
			pressed = false;
			break;

		case 1: // 行走

			// Walking: each key pressed takes one step, turning first if needed.
			pressed = true;
			if (GameScreen2.consumeKey((byte) 11) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 2))) {
				updateMirror((byte) 1);
				break;
			} 
			
			if (GameScreen2.consumeKey((byte) 13) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 8))) {
				updateMirror((byte) 2);
				break;
			} 
			
			if (GameScreen2.consumeKey((byte) 10) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 4))) {
				updateMirror((byte) 3);
				break;
			} 
			
			if (GameScreen2.consumeKey((byte) 12) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 6))) {
				updateMirror((byte) 4);
				break;
			}

			pressed = false;
			break;

		case 2: // 任一方向键转为行走
			// Attacking: any direction key switches to walking without taking a step this tick.
			pressed = true;
			if (!GameScreen2.consumeKey((byte) 11) && !GameScreen2.consumeKey((byte) 13)
					&& !GameScreen2.consumeKey((byte) 10) && !GameScreen2.consumeKey((byte) 12)
					&& (!GameData.allowTeamInvite || !GameScreen2.consumeKey((byte) 2))
					&& (!GameData.allowTeamInvite || !GameScreen2.consumeKey((byte) 4))
					&& (!GameData.allowTeamInvite || !GameScreen2.consumeKey((byte) 6))
					&& (!GameData.allowTeamInvite || !GameScreen2.consumeKey((byte) 8))) {
				pressed = false;
				break;
			}
			setPhase((byte) 1);
			break;

		case 5: // 施法中可转向或起步

			// Casting: leaving phase 5 by walking ends the cast, while turning keeps it running.
			pressed = true;
			if (GameScreen2.consumeKey((byte) 11) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 2))) {
				if (direction == 1) {
					setPhase((byte) 1);
				} else {
					setMoveDir((byte) 1);
				}
				break;
			}
			if (GameScreen2.consumeKey((byte) 13) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 8))) {
				if (direction == 2) {
					setPhase((byte) 1);
				} else {
					setMoveDir((byte) 2);
				}
				break;
			}
			if (GameScreen2.consumeKey((byte) 10) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 4))) {
				if (direction == 3) {
					setPhase((byte) 1);
				} else {
					setMoveDir((byte) 3);
				}
				break;
			}
			if (GameScreen2.consumeKey((byte) 12) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 6))) {
				if (direction == 4) {
					setPhase((byte) 1);
				} else {
					setMoveDir((byte) 4);
				}
				break;
			}
			pressed = false;
			break;

		case 6: // 移动并打断，回到站立
			// Pickup: any direction key takes a step and returns to standing, and the pickup count
			// is cleared.
			pressed = true;
			if (GameScreen2.consumeKey((byte) 11) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 2))) {
				updateMirror((byte) 1);
				setPhase((byte) 0);
				pickupTicks = 0;		
				break;
			}
			if (GameScreen2.consumeKey((byte) 13) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 8))) {
				updateMirror((byte) 2);
				setPhase((byte) 0);
				pickupTicks = 0;
				break;
			}
			if (GameScreen2.consumeKey((byte) 10) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 4))) {
				updateMirror((byte) 3);
				setPhase((byte) 0);
				pickupTicks = 0;
				break;
			}
			if (GameScreen2.consumeKey((byte) 12) || (GameData.allowTeamInvite && GameScreen2.consumeKey((byte) 6))) {
				updateMirror((byte) 4);
				setPhase((byte) 0);
				pickupTicks = 0;
				break;
			}
			pressed = false;
			break;
		default:
			break;
		}
		return pressed;
	}


	/**
	 * Lays a box in front of startPos according to its direction and gathers every entity, other
	 * than the player, whose 2 by 2 box overlaps it. For example, facing left at (100,80) gives a
	 * 25 by 24 box from (75,68). Facing up at the same point swaps the sizes to 24 by 25 from
	 * (88,55).
	 */
	private GameObj findTargetAt(GameObj startPos, int yOffsetWidth, int yOffsetHeight) {
		GameObj[] temp = new GameObj[EntityManager.entities.size()];
		int length = temp.length;
		for (int offset = 0; offset < length; offset++) {
			temp[offset] = null;
		}

		int targetX = startPos.x;
		int targetY = startPos.y;

		int targetCount = 0;

		// 按朝向放置检测矩形
		switch (startPos.direction) {
		case 1: {
			int swap = yOffsetWidth;
			yOffsetWidth = yOffsetHeight;
			yOffsetHeight = swap;
			targetX -= yOffsetWidth >> 1;
			targetY -= yOffsetHeight;
			break;
		}
		case 2: {
			int swap = yOffsetWidth;
			yOffsetWidth = yOffsetHeight;
			yOffsetHeight = swap;
			targetX -= yOffsetWidth >> 1;
			break;
		}
		case 3:
			// Falls through to the next case on purpose, so that facing left also centres the box
			// vertically, just as facing right does.
			targetX -= yOffsetWidth;
		case 4:
			targetY -= yOffsetHeight >> 1;
			break;
		default:
			break;
		}

		int otherCount = EntityManager.entities.size();
		for (int index = 0; index < otherCount; index++) {
			GameObj other = (GameObj) EntityManager.entities.elementAt(index);
			// Each entity is treated as a 2 by 2 box centred on its position.
			if (other != this && rectsOverlap(other.x - 1, other.y - 1, 2, 2, targetX, targetY, yOffsetWidth, yOffsetHeight)) {
				temp[targetCount] = other;
				targetCount++;
			}
		}

		// The first hit starts as the pick. A later hit of kind 2 or of a different tier
		// is returned at once. A kind 3 hit takes over unless the pick is kind 2. Otherwise
		// the nearer hit by squared distance wins, but a kind 3 pick is never displaced by
		// distance. Null means nothing overlapped.
		GameObj closestTarget = null;
		int resultLength = temp.length;
		for (int i = 0; i < resultLength; i++) {
			if (temp[i] != null) {
				if (closestTarget == null) {
					closestTarget = temp[i];
				} else {
					if (temp[i].kind == 2 || temp[i].tier != tier) {
						return temp[i];
					}

					if (temp[i].kind == 3 && closestTarget.kind != 2) {
						closestTarget = temp[i];
					} else {
						// -----------------判断距离-----------------
						int prevDistX = closestTarget.x - startPos.x;
						int prevDistY = closestTarget.y - startPos.y;
						int currDistX = temp[i].x - startPos.x;
						int currDistY = temp[i].y - startPos.y;
						int prevDistSq = prevDistX * prevDistX + prevDistY * prevDistY;
						int currDistSq = currDistX * currDistX + currDistY * currDistY;
						if (prevDistSq > currDistSq && closestTarget.kind != 3) {
							closestTarget = temp[i];
						}
					}
				}
			}
		}

		return closestTarget;
	}

	/**
	 * Uses the same front box as findTargetAt, but tests a single given target as a 1 by 1 point
	 * at its position.
	 */
	private boolean isTargetInRange(GameObj startPos, int yOffsetWidth, int yOffsetHeight, GameObj target) {
		boolean hit = false;

		int targetX = startPos.x;
		int targetY = startPos.y;

		switch (startPos.direction) {
		case 1: {
			int swap = yOffsetWidth;
			yOffsetWidth = yOffsetHeight;
			yOffsetHeight = swap;
			targetX -= yOffsetWidth >> 1;
			targetY -= yOffsetHeight;
			break;
		}
		case 2: {
			int swap = yOffsetWidth;
			yOffsetWidth = yOffsetHeight;
			yOffsetHeight = swap;
			targetX -= yOffsetWidth >> 1;
			break;
		}
		// Falls through to the next case on purpose, as in findTargetAt.
		case 3:
			targetX -= yOffsetWidth;
		case 4:
			targetY -= yOffsetHeight >> 1;
			break;
		default:
			break;
		}

		if (rectsOverlap(target.x, target.y, 1, 1, targetX, targetY, yOffsetWidth, yOffsetHeight)) {
			hit = true;
		}

		return hit;
	}


	/**
	 * Strictly inside the circle. For example, radius 10 with dx 6 and dy 8 gives 100 > 100, which
	 * is false, so a point exactly on the edge is out of range.
	 */
	private static boolean withinRadius(int baseX, int baseY, int targetX, int targetY, int radius) {
		return radius * radius > ((baseX - targetX) * (baseX - targetX) + (baseY - targetY) * (baseY - targetY));
	}

	/**
	 * Doubles both origins so the centres can be compared in integers: two boxes overlap on an
	 * axis when their doubled centre gap is below the sum of their sizes. For example, a box at 0
	 * of width 2 and a box at 2 of width 2 give |2 - 6| = 4, which is not below 4, so boxes that
	 * only touch do not overlap.
	 */
	private static boolean rectsOverlap(int at1, int at2, int aw, int ah, int bt1, int bt2, int bw, int bh) {
		return Math.abs((at1 << 1) + aw - ((bt1 << 1) + bw)) < aw + bw && Math.abs((at2 << 1) + ah - ((bt2 << 1) + bh)) < ah + bh;
	}

	/**
	 * Skill 0 needs only attackTimer at 30. Ids outside 0 to 14, such as empty slots and items,
	 * fail. A skill then needs enough mp, must pass canCastOn without the target recheck, must be
	 * within range, and must be off cooldown.
	 */
	private boolean canUseSkill(int skillId, GameObj caster, GameObj target) {

		if (skillId == 0) {
			if (attackTimer < 30) {
				return false;
			}
			return true;
		} else if (skillId < 0 || skillId > 14) {
			return false;
		}

		if (caster == null) {
			return false;
		}

		short[] data = getSkillData(caster.skillSet, skillId);
		if (data == null) {
			return false;
		}

		if (calcSkillPower(skillId) > caster.mp) {
			return false;
		}
		short targetType;
		targetType = data[1];
		boolean canUse = canCastOn(caster, target, skillId, false);
		if (canUse == false) {
			return false;
		}

		short range = 0;
		if (targetType == 6 || targetType == 4) { 
		} else if ((range = data[2]) == 0) { 
		} else {
			// target cannot be null here, because canCastOn already rejects a null target unless
			// the type is 4 or 6, and those types skip this range check.
			if (withinRadius(caster.x, caster.y, target.x, target.y, range) == false) {
				return false;
			}
		}

		boolean ready = isSkillReady(this, skillId);
		if (ready == false) {
			return false;
		}

		return true;
	}
	
	/**
	 * Picks the table by class 1 to 4 and returns the row for the skill; any other class gives null.
	 * Columns as used here: 0 must be 3 to cast, 1 target type, 2 range, 3 base cost, 4 cast
	 * seconds, 5 cooldown in units of 5 ticks, 6 cost per skill level. Only canUseSkill and
	 * calcSkillPower check for null; other callers index the row directly.
	 */
	public static short[] getSkillData(byte type, int index) {
		switch (type) {
		case 1:
			return GameData.equipStatsA[index]; 
		case 2:
			return GameData.equipStatsB[index]; 
		case 3:
			return GameData.equipStatsC[index]; 
		case 4:
			return GameData.equipStatsD[index]; 
		default:
			return null;
		}
	}

	private boolean canUseSkillIndex(int idx) {
		return canUseSkill(idx, this, EntityManager.target);
	}

	/**
	 * statusFlags 2 or 3 disables every skill slot. Item slots ignore both this and canUseSkill,
	 * and depend only on unlockTimer.
	 */
	private void updateSkillReady() {
		int length = skillKeys.length;
		for (int slot = 0; slot < length; slot++) {
			if (statusFlags[2] || statusFlags[3]) {
				skillReady[slot] = false;
			} else {
				skillReady[slot] = canUseSkillIndex(skillKeys[slot]);
			}

			
			if (skillKeys[slot] > 14) {
				if (unlockTimer != 0) {
					skillReady[slot] = false;
				} else {
					skillReady[slot] = true;
				}
			}
		}
	}

	/**
	 * Draws only while picking up with a nonzero count. The 72-pixel frame is centred; for
	 * example, a 240-pixel screen gives x = (240 - 72) >>> 1 = 84.
	 */
	public final void drawChargeBar(Graphics g) {
		if (pickupTicks == 0) {
			return;
		}

		if (action != 6) {
			return;
		}

		int x = GameScreen2.screenWidth - 72 >>> 1;
		int y = 124;
		g.setColor(0x1F1605);
		g.fillRect(x - 1, y, 75, 8);
		g.setColor(0x9A7F52);
		g.drawRect(x, y+1, 72, 5);
		g.setColor(0x1F1605);
		g.drawRect(x+1, y+2, 70, 3);
		g.setColor(0xFFDE00);
		// pickupTicks is at most 20 when drawn, since tick resets it past 20. Example: pickupTicks 10
		// gives 68 * 10 / 20 = 34 pixels of the 68-pixel bar.
		int progress = 68 * pickupTicks * 1000;
		int width = progress / 20 / 1000;
		g.fillRect(x + 2, y+3, width + 1, 2);

	}

	/**
	 * Drawn only while casting a skill that has a cast time. The fill grows with elapsed time. For
	 * example, 1000 ms into a 2000 ms cast gives 68 * 1000 / 2000 = 34 pixels, and the fill is
	 * clamped to 68 once the time has passed.
	 */
	public final void drawCastBar(Graphics g) {
		if (action != 5) {
			return;
		}

		if (castDuration == 0) {
			return;
		}

		int x = GameScreen2.screenWidth - 72 >>> 1;
		int y = 124;
		g.setColor(0x1F1605);
		g.fillRect(x - 1, y, 75, 8);
		g.setColor(0x9A7F52);
		g.drawRect(x, y+1, 72, 5);
		g.setColor(0x1F1605);
		g.drawRect(x+1, y+2, 70, 3);
		g.setColor(0xFFDE00);
		long currentTime = System.currentTimeMillis();
		long progress = 68L * (currentTime - castStartTime);
		long width;
		if (castDuration <= 0) {
			width = 68L;
		} else {
			width = progress / castDuration;
		}
		if (width > 68L) {
			width = 68L;
		}
		g.fillRect(x + 2, y+3, (int)(width + 1L), 2);

	}

	/**
	 * Points 0 to 3 are corners of a box 8 wide and 3 high ending at the feet. Points 4 to 7 reach
	 * b0 up, b1 right, b0 down and b1 left. Each entry holds tile X in [0] and tile Y in [1];
	 * canMove2 passes [1] first to isWalkable.
	 */
	private void updateProbePoints() {

		// b0 is SPEED_TABLE column 0 and b1 is column 1, so the front probes sit one step ahead at
		// the current speedMode.
		byte b0 = SPEED_TABLE[speedMode][0]; 
		byte b1 = SPEED_TABLE[speedMode][1];

		moveProbePoints[0][0] = TileMap.screenToTileX(y - 3, x - 4);
		moveProbePoints[0][1] = TileMap.screenToTileY(y - 3, x - 4);

		moveProbePoints[1][0] = TileMap.screenToTileX(y - 3, x + 4);
		moveProbePoints[1][1] = TileMap.screenToTileY(y - 3, x + 4);

		moveProbePoints[2][0] = TileMap.screenToTileX(y, x + 4);
		moveProbePoints[2][1] = TileMap.screenToTileY(y, x + 4);

		moveProbePoints[3][0] = TileMap.screenToTileX(y, x - 4);
		moveProbePoints[3][1] = TileMap.screenToTileY(y, x - 4);

		moveProbePoints[4][0] = TileMap.screenToTileX(y - b0 - 3, x);
		moveProbePoints[4][1] = TileMap.screenToTileY(y - b0 - 3, x);

		moveProbePoints[5][0] = TileMap.screenToTileX(y - 1, x + 4 + b1);
		moveProbePoints[5][1] = TileMap.screenToTileY(y - 1, x + 4 + b1);

		moveProbePoints[6][0] = TileMap.screenToTileX(y + b0, x);
		moveProbePoints[6][1] = TileMap.screenToTileY(y + b0, x);

		moveProbePoints[7][0] = TileMap.screenToTileX(y - 1, x - 4 - b1);
		moveProbePoints[7][1] = TileMap.screenToTileY(y - 1, x - 4 - b1);
	}

	/**
	 * Takes one SPEED_TABLE step for the current speedMode (column 1 vertically, column 0
	 * horizontally), then canMove2 keeps it, slides or undoes it.
	 */
	private void updateMirror(byte actionID) {
		// setMoveDir is called only when the direction changes. The undo switch below then steps
		// back along the direction just set.
		if (direction != actionID) {
			setMoveDir(actionID);
		}

		switch (actionID) {
		case 1: // 上
			y -= SPEED_TABLE[speedMode][1];
			break;
		case 2: // 下
			y += SPEED_TABLE[speedMode][1];
			break;
		case 3: // 左
			x -= SPEED_TABLE[speedMode][0];
			break;
		case 4: // 右
			x += SPEED_TABLE[speedMode][0];
			break;
		default:

			break;
		}

		// The probes must be refreshed at the stepped position before canMove2 reads them.
		updateProbePoints();

		// 走不通则撤回这一步
		if (!canMove2()) {
			switch (direction) {
			case 1:
				y += SPEED_TABLE[speedMode][1];
				break;
			case 2:
				y -= SPEED_TABLE[speedMode][1];
				break;
			case 3:
				x += SPEED_TABLE[speedMode][0];
				break;
			case 4:
				x -= SPEED_TABLE[speedMode][0];
				break;
			}
		}
	}

	// 前方可走返回true；被挡住一角时侧滑，保留侧移后返回false
	private boolean canMove2() {
		// Here a true isWalkable is treated as open ground: true is returned only when both forward
		// corners and the front probe report it. When blocked, the player may slide diagonally by
		// moveTable columns 2 and 3 toward an open corner. A slide that lands on open ground is
		// kept even though false is returned, so updateMirror undoes only the forward step. A
		// slide that fails is undone before returning.
		switch (direction) {

		// Facing up: probes 0 and 1 are the top corners, and probe 4 is the point ahead.
		case 1:
			if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])) {
				if (TileMap.getInstance().isWalkable(moveProbePoints[4][1], moveProbePoints[4][0])) {
					return true;
				} else {
					// Tries a slide toward the upper left, and checks that the left corner lands
					// on open ground.
					x -= SPEED_TABLE[speedMode][2];
					y -= SPEED_TABLE[speedMode][3];
					updateProbePoints();
					if (TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])) {
						break;
					} else {
						// Undoes the left slide before trying the right one, so that only one
						// slide is ever kept.
						x += SPEED_TABLE[speedMode][2];
						y += SPEED_TABLE[speedMode][3];

						x += SPEED_TABLE[speedMode][2];
						y -= SPEED_TABLE[speedMode][3];
						updateProbePoints();
						if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])) {
							break;
						}
						x -= SPEED_TABLE[speedMode][2];
						y += SPEED_TABLE[speedMode][3];
						return false;
					}
				}
			} else if (!TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])) {
				x -= SPEED_TABLE[speedMode][2];
				y -= SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])) {
					break;
				} else {
					x += SPEED_TABLE[speedMode][2];
					y += SPEED_TABLE[speedMode][3];
					return false;
				}
			} else if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])
					&& !TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])) {
				x += SPEED_TABLE[speedMode][2];
				y -= SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])) {
					break;
				} else {
					x -= SPEED_TABLE[speedMode][2];
					y += SPEED_TABLE[speedMode][3];
					return false;
				}
			} else {
				updateProbePoints();
				return false;
			}

		// Facing down: probes 2 and 3 are the bottom corners, and probe 6 is the point ahead.
		case 2:
			if (TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
				if (TileMap.getInstance().isWalkable(moveProbePoints[6][1], moveProbePoints[6][0])) {
					return true;
				} else {
					x -= SPEED_TABLE[speedMode][2];
					y += SPEED_TABLE[speedMode][3];
					updateProbePoints();
					if (TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
						break;
					} else {
						x += SPEED_TABLE[speedMode][2];
						y -= SPEED_TABLE[speedMode][3];

						x += SPEED_TABLE[speedMode][2];
						y += SPEED_TABLE[speedMode][3];
						updateProbePoints();
						if (TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])) {
							break;
						} else {
							x -= SPEED_TABLE[speedMode][2];
							y -= SPEED_TABLE[speedMode][3];
							return false;
						}
					}
				}
			} else if (!TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
				x -= SPEED_TABLE[speedMode][2];
				y += SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
					break;
				} else {
					x += SPEED_TABLE[speedMode][2];
					y -= SPEED_TABLE[speedMode][3];
					return false;
				}
			} else if (TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])
					&& !TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
				x += SPEED_TABLE[speedMode][2];
				y += SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])) {
					break;
				} else {
					x -= SPEED_TABLE[speedMode][2];
					y -= SPEED_TABLE[speedMode][3];
					return false;
				}
			} else {
				updateProbePoints();
				return false;
			}

		// Facing left: probes 0 and 3 are the left corners, and probe 7 is the point ahead.
		case 3:
			if (TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
				if (TileMap.getInstance().isWalkable(moveProbePoints[7][1], moveProbePoints[7][0])) {
					return true;
				} else {
					x -= SPEED_TABLE[speedMode][2];
					y -= SPEED_TABLE[speedMode][3];
					updateProbePoints();
					if (TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])) {
						break;
					} else {
						x += SPEED_TABLE[speedMode][2];
						y += SPEED_TABLE[speedMode][3];

						x -= SPEED_TABLE[speedMode][2];
						y += SPEED_TABLE[speedMode][3];

						updateProbePoints();
						if (TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
							break;
						}
						x += SPEED_TABLE[speedMode][2];
						y -= SPEED_TABLE[speedMode][3];
						return false;
					}
				}
			} else if (TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])
					&& !TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
				x -= SPEED_TABLE[speedMode][2];
				y -= SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])) {
					break;
				} else {
					x += SPEED_TABLE[speedMode][2];
					y += SPEED_TABLE[speedMode][3];
					return false;
				}
			} else if (!TileMap.getInstance().isWalkable(moveProbePoints[0][1], moveProbePoints[0][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
				x -= SPEED_TABLE[speedMode][2];
				y += SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[3][1], moveProbePoints[3][0])) {
					break;
				}
				x += SPEED_TABLE[speedMode][2];
				y -= SPEED_TABLE[speedMode][3];
				return false;
			} else {
				updateProbePoints();
				return false;
			}

		// Facing right: probes 1 and 2 are the right corners, and probe 5 is the point ahead.
		case 4:
			if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])) {
				if (TileMap.getInstance().isWalkable(moveProbePoints[5][1], moveProbePoints[5][0])) {
					return true;
				} else {
					x += SPEED_TABLE[speedMode][2];
					y -= SPEED_TABLE[speedMode][3];
					updateProbePoints();
					if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])) {
						break;
					} else {
						x -= SPEED_TABLE[speedMode][2];
						y += SPEED_TABLE[speedMode][3];

						x += SPEED_TABLE[speedMode][2];
						y += SPEED_TABLE[speedMode][3];
						updateProbePoints();
						if (TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])) {
							break;
						}
						x -= SPEED_TABLE[speedMode][2];
						y -= SPEED_TABLE[speedMode][3];
						return false;
					}
				}
			} else if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])
					&& !TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])) {
				x += SPEED_TABLE[speedMode][2];
				y -= SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])) {
					break;
				} else {
					x -= SPEED_TABLE[speedMode][2];
					y += SPEED_TABLE[speedMode][3];
					return false;
				}
			} else if (!TileMap.getInstance().isWalkable(moveProbePoints[1][1], moveProbePoints[1][0])
					&& TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])) {
				x += SPEED_TABLE[speedMode][2];
				y += SPEED_TABLE[speedMode][3];
				updateProbePoints();
				if (TileMap.getInstance().isWalkable(moveProbePoints[2][1], moveProbePoints[2][0])) {
					break;
				}
				x -= SPEED_TABLE[speedMode][2];
				y -= SPEED_TABLE[speedMode][3];
				return false;
			} else {
				updateProbePoints();
				return false;
			}

		// Any other direction prints a message and falls through to the same false result used
		// after a kept slide.
		default:
			System.out.println("Error!! Player:canMove()");
		}
		updateProbePoints();
		return false;
	}

	/**
	 * Rejects keyIndex outside 0 to 8 and skillIndex outside -1 to 17, and prints the bad value.
	 * The non-short-circuit | evaluates both sides, which changes nothing here. A stored slot
	 * stays not ready until updateSkillReady recomputes it on the next tick.
	 */
	public static void defineKey2(int keyIndex, int skillIndex) {
		if (keyIndex < 0 | keyIndex >= 9) {
			System.err.println("Error!! Player: defineKey() index in Player.defineKey:" + keyIndex);
			return;
		}

		if (skillIndex < -1 | skillIndex > 17) {
			System.err.println("Error!! Player: defineKey() skillIndex in Player.defineKey:" + skillIndex);
			return;
		}
		skillKeys[keyIndex] = (byte) skillIndex;
		skillReady[keyIndex] = false;
	}

	/**
	 * Deletes the three per-player records keyed by id, so the next loadSkillKeys starts from
	 * empty slots.
	 */
	public final void deleteRecords() {
		ResourceLoader.deleteRecord(id + "SC");
		ResourceLoader.deleteRecord(id + "GS");
		ResourceLoader.deleteRecord(id + "DS");
	}

	private static void loadSkillKeys() { 
		skillKeys = null;
		skillReady = null;
		{
			// A missing record, or one not exactly 8 bytes long, gives 8 empty slots set to -1.
			skillKeys = ResourceLoader.loadBytes(getInstance().id + "SC");
			if (skillKeys == null || skillKeys.length != 8) {
				skillKeys = new byte[8];
				for (int i = 0; i < 8; i++) {
					skillKeys[i] = -1;
				}
			}
		}

		{
			byte scrap[] = ResourceLoader.loadBytes(getInstance().id + "DS");
			if (scrap != null) {
				// Only the second-to-last byte of the DS record is used here.
				GameData.currentPhase = scrap[scrap.length-2];
			}
		}

		// Only slot 0 starts ready. Every slot is recomputed by updateSkillReady on the next tick.
		skillReady = new boolean[8];
		skillReady[0] = true;
		return;
	}

	/**
	 * slotTable rows hold tile Y in [0] and tile X in [1], and a -1 in [0] ends the list. A match
	 * stores the slot index in GameMap.mode and sends the current position before the change-map
	 * request.
	 */
	private void checkChangeMap() {
		// A dead player never triggers a map change.
		if (action == 3) {
			return;
		}
		int length = TileMap.slotTable.length;
		for (int slot = 0; slot < length; slot++) {
			
			// A -1 in column 0 ends the table, so any rows after it are never checked.
			if (TileMap.slotTable[slot][0] == -1) {
				return;
			}

			if (TileMap.slotTable[slot][1] == tileX &&
					TileMap.slotTable[slot][0] == tileY) {

				// Turning off position reports stops tick from sending moves while the map change
				// is pending.
				reportPosition = false;
				TileMap.mode = (byte) slot;
				setPhase((byte) 0);
				GameScreen2.engine.send(0x02000100);
				GameScreen2.engine.send(0x20000100);
				System.out.println("send changemap.....................");
				GameScreen2.instance.setState((byte) 9);
				DialogManager.showNotice("等待", "请稍候…");
				return;
			}

		}
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * Refills hp and mp to their maximums and sets lastHp to match hp.
	 */
	private static void resetStats() {
		Player player = getInstance();

		player.hp = player.maxHp;
		player.mp = player.maxMp;
		player.lastHp = player.maxHp;
	}

	public static void restoreStats() {
		getInstance();
		resetStats();
	}

	/**
	 * For each slot holding skill 1 to 14 with a nonzero cooldown that has been started, the
	 * counter steps up until it reaches column 5 times 5, and on the following tick it is cleared
	 * and the slot marked ready. For example, column 5 = 4 gives 20, and a counter started at 1
	 * clears 20 ticks later. A skill placed in two slots steps its shared counter once per slot
	 * per tick.
	 */
	private static void updateSkillCooldowns(GameObj caster) {
		int length = skillKeys.length;
		for (int slot = 0; slot < length; slot++) {
			byte org = skillKeys[slot];
			if (org < 0 || org > 14) {
				continue;
			}

			short data[] = getSkillData(caster.skillSet, org);
			final int coolDown = data[5] * 5;

			if (org == 0) {
				continue;
			}

			if (coolDown == 0) {
				continue;
			}

			if (skillCooldowns[org] == 0) {
				continue;
			}

			if (skillCooldowns[org] < coolDown) {
				skillCooldowns[org]++;
			} else {
				skillReady[slot] = true;
				skillCooldowns[org] = 0;
			}
		}
	}

	/**
	 * True for skill 0, for a skill with no cooldown, or when the counter is 0. False while the
	 * counter is running or at or above the limit; updateSkillCooldowns clears that case on the
	 * same tick.
	 */
	private static boolean isSkillReady(GameObj caster, int skill) {
		if (skill > 14 || skill < 0) {
			return false;
		}
		short data[] = getSkillData(caster.skillSet, skill);
		final int coolDown = data[5] * 5;

		if (skill == 0) { 
			return true;
		}

		if (coolDown == 0) {
			return true;
		}

		if (skillCooldowns[skill] == 0) { 
			return true;
		}

		if (skillCooldowns[skill] < coolDown) { 
			return false;
		}

		System.out.println("skillCDCheck err");
		return false;
	}

	/**
	 * Starts the counter at 1 only when it is idle, so calling this again during a running
	 * cooldown does not restart it.
	 */
	public static void startSkillCooldown(GameObj caster, int skill) {
		if (skill > 14 || skill < 0) {
			return;
		}
		short data[] = getSkillData(caster.skillSet, skill);

		final int coolDown = data[5] * 5;

		if (skill == 0) { 
			return;
		}

		if (coolDown == 0) {
			return;
		}

		if (skillCooldowns[skill] == 0) {
			skillCooldowns[skill] = 1;
		}
	}

	/**
	 * With recheckTarget set, a current target must exist and still carry the team saved in
	 * targetId at the key press. A null target, or one of faction 3 or 5, is rejected unless the
	 * target type is 4 or 6. Unlisted target types pass.
	 */
	private boolean canCastOn(GameObj caster, GameObj target, int skill, boolean recheckTarget) {
		short data[] = getSkillData(caster.skillSet, skill);

		final short targetType = data[1];
		if (recheckTarget) {
			if (EntityManager.target == null || targetId != EntityManager.target.id) {
				return false;
			}
		}

		if (!(target != null && target.kind != 3 && target.kind != 5
				|| targetType == 6 || targetType == 4)) {
			return false;
		}

		// Column 0 must be 3, or the skill cannot be cast on anything.
		if (data[0] != 3) {
			return false;
		}

		// Types 2 and 5 need a target that is not hostile and not in phase 3. Type 3 also excludes
		// the caster itself. Types 4 and 6 accept any target, type 7 needs a hostile target, and
		// type 8 always fails.
		switch (targetType) {
		case 2: 
			if (ResourceLoader.isHostile(caster, target)) {
				return false;
			}

			if (target.action == 3) {
				return false;
			}

			break;
		case 3:

			if (caster == target) {
				return false;
			}

			if (ResourceLoader.isHostile(caster, target)) {
				return false;
			}

			// For classes 3 and 4, skill 13 works only on targets in phase 3, and other type 3
			// skills only on targets not in phase 3.
			if (target.action == 3) {
				if (caster.skillSet == 3 || caster.skillSet == 4) {
					if (skill == 13) { 
						break;
					}
				} 

				return false;

			} else if (caster.skillSet == 3 || caster.skillSet == 4) {
				if (skill == 13) { 
					return false;
				}

			}

			break;
		case 6:

			break;
		case 4:

			break;
		case 5: 
			if (ResourceLoader.isHostile(caster, target)) {
				return false;
			}

			if (target.action == 3) {

				return false;
			}

			break;
		case 7:

			// Type 7 is the inverse of types 2 and 5: it requires isHostile to be true.
			if (ResourceLoader.isHostile(caster, target) == false) {
				return false;
			}
			break;
		case 8:
			return false;
		}
		return true;
	}

	/**
	 * Cost is column 3 plus the skill's level times column 6; for example, 10 + 2 * 5 = 20. Ids
	 * outside 1 to 14, which include the basic attack, cost nothing.
	 */
	private int calcSkillPower(int skill) {
		if (skill < 1 || skill > 14) {
			return 0;
		}
		short data[] = getSkillData(skillSet, skill);
		if (data == null) {
			return 0;
		}

		short baseCost = data[3];

		return baseCost + skillLevels[skill - 1] * data[6];
	}
	
	private void loadAnimData() {
		// tier is 1-based here, so tier 1 takes image 0.
		image = GameScreen2.manImages[tier - 1];
		modules = GameScreen2.frameData[typeIndex];
		moduleOffsets = GameScreen2.paletteData[typeIndex];
		animations = GameScreen2.meshData[typeIndex];		
	}

	public final void render(Graphics g, int dx, int dy) {
		// The current animation frame is drawn at the world position minus the map scroll, shifted
		// by dx and dy, with path numbers drawn on top.
		ResourceLoader.drawFrame(image, g, modules[animations[anim][frame]], moduleOffsets, x - TileMap.scrollX + dx, y - TileMap.scrollY + dy, flipped);
		drawPathNumbers(g, dx, dy);
	}

}
