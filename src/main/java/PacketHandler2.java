/**
 * Module 2, the scene: decodes the packets about the objects in view (spawn, move, removal, skill
 * use, HP/MP, death, revive, rewards, level up, effects) into GameObj and its subclasses held by
 * EntityManager, and builds the position and skill requests. Duel codes (module 16) go to
 * DuelManager.
 */
public final class PacketHandler2 {
    /**
     * Each case reads its fields in the exact order the sender writes them. Reordering or dropping
     * a read shifts every later field in that packet.
     */
    public static void handlePacket(int type, byte[] data) {
        GameObj actor;
        PacketBuffer dis = new PacketBuffer(data);
        switch (type) {
            case 33554816: {
                int objectId = dis.readInt();
                int targetY = dis.readInt();
                int targetX = dis.readInt();
                // Movement is applied only to objects other than the local player. The stance, flag
                // and title that follow belong to the other version's actors and are not read.
                if (objectId != Player.getInstance().id) {
                    actor = EntityManager.findById(objectId);
                    if (actor == null) {
                        return;
                    }
                    // A target of (-1, -1) means no target. It is stored as -1 tiles rather than
                    // passed through the screen-to-tile conversion.
                    if (targetX == -1 && targetY == -1) {
                        actor.setPosition(-1, -1);
                    } else {
                        actor.setPosition(TileMap.screenToTileX(targetX, targetY), TileMap.screenToTileY(targetX, targetY));
                    }
                    actor.setPhase((byte) 1);
                }
                break;
            }
            case 33555328: {
                actor = null;
                // The kind byte picks the class to build. Each class then reads its own fields
                // from the same stream.
                byte objectKind = dis.readByte();
                switch (objectKind) {
                    case 1:
                        actor = new Unit();
                        actor.onEvent(dis);
                        actor.setStatusFlags(dis.readInt());
                        break;
                    case 2:
                        actor = new Monster();
                        actor.onEvent(dis);
                        actor.setStatusFlags(dis.readInt());
                        break;
                    case 3:
                        actor = new Npc();
                        actor.onEvent(dis);
                        break;
                    case 4: {
                        // The local player's reader also moves the screen on (state 8, or 3 while
                        // the server is awaited).
                        actor = Player.getInstance();
                        actor.onEvent(dis);
                        int statusFlags = dis.readInt();
                        // One byte per entry of Player.skillLevels follows the status flags, so
                        // that array's length must match the count the sender writes.
                        for (int i = 0, arrayLength = Player.skillLevels.length; i < arrayLength; i++) {
                            Player.skillLevels[i] = dis.readByte();
                        }
                        actor.setStatusFlags(statusFlags);
                        break;
                    }
                    case 5:
                        // Heart has no reader of its own; GameObj's onEvent reads nothing.
                        actor = new Heart();
                        actor.onEvent(dis);
                        break;
                    default:
                        break;
                }
                EntityManager.add(actor);
                return;
            }
            case 33555584: {
                int objectId = dis.readInt();
                // Stays 0 if the reason byte cannot be read.
                byte reason = 0;
                try {
                    reason = dis.readByte();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Reason 3 on the player whose menu was opened (menuPlayerId) closes the screens and
                // tells the player before the object is removed.
                if (GameScreen2.menuPlayerId == objectId && reason == 3) {
                    GameScreen2.resetAll();
                    ChatManager.addHistory((byte) 7, "\u60a8\u9009\u62e9\u7684\u73a9\u5bb6\u5df2\u7ecf\u79bb\u5f00\u60a8\u7684\u89c6\u91ce");
                    GameScreen.restartMessageTimer();
                }
                EntityManager.removeById(objectId);
                return;
            }
            case 33555840: {
                int casterId = dis.readInt();
                // Two ints are read only to reach the next fields.
                dis.readInt();
                dis.readInt();
                // The byte is the caster's facing, as in the skill request (33554944).
                byte facing = dis.readByte();
                int targetId = dis.readInt();
                byte skillId = dis.readByte();

                // Both caster and target must be known; otherwise the packet is ignored.
                if ((actor = EntityManager.findById(casterId)) == null) {
                    return;
                }

                GameObj target;
                if ((target = EntityManager.findById(targetId)) == null) {
                    return;
                }

                // Skill 0 is replayed for any caster, including the local player. It is skipped
                // only for the local player while it casts (action 5).
                if (skillId == 0) {
                    if (actor == Player.getInstance() && actor.action == 5) {
                        return;
                    }
                    actor.performAction(target, skillId, facing);
                    return;
                }
                // Non-zero skills cast by the local player are not replayed here. For other
                // casters mana is deducted locally, except for kind 2.
                if (casterId != Player.getInstance().id) {
                    actor.performAction(target, skillId, facing);
                    if (actor.kind != 2) {
                        short[] skillData = Player.getSkillData(actor.skillSet, skillId);
                        // the fourth entry is the skill's mana cost
                        actor.mp -= skillData[3];
                        return;
                    }
                }
                break;
            }
            case 33556096: {
                if ((actor = EntityManager.findById(dis.readInt())) == null) {
                    return;
                }
                // Field order here is maxHp, hp, maxMp, mp. Packet 33557376 sends hp first, so the
                // two readers are not interchangeable.
                actor.maxHp = dis.readInt();
                actor.hp = dis.readInt();
                actor.maxMp = dis.readInt();
                actor.mp = dis.readInt();
                // The rank has no holder here; it is read only to reach the status flags. The pose
                // and active bytes after them belong to the other version's actors.
                dis.readShort();
                actor.setStatusFlags(dis.readInt());
                actor.recordMove(actor.lastHp - actor.hp);
                return;
            }
            case 33556352: {
                // Death. Phase 3 on the local player leads to the death screen (state 15).
                if ((actor = EntityManager.findById(dis.readInt())) != null) {
                    actor.setPhase((byte) 3);
                }
                break;
            }
            case 33556608: {
                byte rewardType = dis.readByte();
                // Types 1 and 2 carry structured reward fields. Any other type carries a single
                // message string.
                if (rewardType == 1 || rewardType == 2) {
                    int exp = dis.readInt();
                    int amount = dis.readInt();
                    int currentExp = dis.readInt();
                    int nextExp = dis.readInt();
                    byte freeSlots = dis.readByte();
                    // The two values are the experience and the experience for the next level.
                    Player.setExp(currentExp);
                    Player.setNextExp(nextExp);
                    StringBuffer stringBuffer = new StringBuffer();
                    byte itemCount = dis.readByte();
                    String[] itemNames = new String[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        String itemName = dis.readUTF2();
                        itemNames[i] = itemName.trim();
                    }
                    String text = dis.readUTF2().trim();
                    // A non-empty text from the sender is shown in place of the built reward line,
                    // followed only by the bag warning.
                    if (text == null || text.length() != 0) {
                        stringBuffer.append(text);
                        ChatManager.addHistory((byte) 7, stringBuffer.toString());
                        // Five or fewer free slots triggers a bag warning, with its own wording
                        // when the bag is full (0).
                        if (freeSlots <= 5) {
                            stringBuffer.delete(0, stringBuffer.length());
                            if (freeSlots == 0) {
                                stringBuffer.append("\u60a8\u7684\u80cc\u5305\u5df2\u6ee1\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
                            } else {
                                stringBuffer.append("\u60a8\u7684\u80cc\u5305\u8fd8\u6709").append(freeSlots).append("\u4e2a\u7a7a\u4f4d\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
                            }
                            ChatManager.addHistory((byte) 7, stringBuffer.toString());
                            return;
                        }
                        return;
                    }
                    // Item names come first, each followed by a space.
                    for (byte i = 0; i < itemCount; i++) {
                        stringBuffer.append(itemNames[i]);
                        stringBuffer.append(" ");
                    }
                    if (exp > 0) {
                        stringBuffer.append("\u7ecf\u9a8c").append(exp).append(" ");
                    } else if (exp < 0) {
                        // Negative experience is shown as its magnitude, e.g. -50 shows 50, under
                        // the other prefix chosen below.
                        stringBuffer.append("\u7ecf\u9a8c").append(exp * -1).append(" ");
                    }
                    if (amount > 0) {
                        // Type 1 and type 2 use different labels for the amount.
                        stringBuffer.append((rewardType == 1) ? "\u91d1\u94b1" : "\u58f0\u671b").append(amount).append(" ");
                    }
                    // Nothing is shown when the buffer is empty, e.g. no items, exp 0 and amount
                    // 0.
                    if (stringBuffer.length() > 0 && exp >= 0) {
                        stringBuffer.insert(0, "\u60a8\u83b7\u5f97\u4e86");
                        ChatManager.addHistory((byte) 7, stringBuffer.toString());
                    } else if (stringBuffer.length() > 0 && exp < 0) {
                        stringBuffer.insert(0, "\u5b58\u5165\u846b\u82a6");
                        ChatManager.addHistory((byte) 7, stringBuffer.toString());
                    }
                    if (freeSlots <= 5) {
                        stringBuffer.delete(0, stringBuffer.length());
                        if (freeSlots == 0) {
                            stringBuffer.append("\u80cc\u5305\u5df2\u6ee1!!");
                        } else {
                            stringBuffer.append("\u80cc\u5305\u5269\u4f59").append(freeSlots).append("\u4e2a\u7a7a\u683c\uff0c\u53ca\u65f6\u6e05\u7406");
                        }
                        ChatManager.addHistory((byte) 7, stringBuffer.toString());
                        return;
                    }
                    return;
                }
                ChatManager.addHistory((byte) 7, dis.readUTF2());
                return;
            }
            case 33556864: {
                int objectId = dis.readInt();
                int currentExp = dis.readInt();
                int nextExp = dis.readInt();
                byte grade = dis.readByte();
                int maxHp = dis.readInt();
                int maxMp = dis.readInt();
                // The local player gets the full update: grade, experience and the experience for
                // the next level, max HP/MP and a refill.
                if (objectId == Player.getInstance().id) {
                    Player.getInstance().grade = grade;
                    Player.setExp(currentExp);
                    Player.setNextExp(nextExp);
                    Player.getInstance().maxHp = maxHp;
                    Player.getInstance().maxMp = maxMp;
                    Player.restoreStats();
                    // The automatic point allocation is requested only when that setting is on.
                    if (GameData.autoAllocate) {
                        GameScreen2.engine.send(134218496);
                        return;
                    }
                    break;
                }
                // Other objects only store the grade.
                if ((actor = EntityManager.findById(objectId)) != null) {
                    actor.grade = grade;
                }
                return;
            }
            case 33557120: {
                byte slot = dis.readByte();
                StringBuffer stringBuffer = new StringBuffer();
                // The slot byte indexes GameData.equipSlotNames directly. A slot outside that array
                // throws ArrayIndexOutOfBoundsException.
                stringBuffer.append("\u60a8\u7684").append(GameData.equipSlotNames[slot]).append("\u5df2\u7ecf\u635f\u574f\uff0c\u8bf7\u53ca\u65f6\u4fee\u7406");
                ChatManager.addHistory((byte) 7, stringBuffer.toString());
                return;
            }
            case 33557376: {
                if ((actor = EntityManager.findById(dis.readInt())) == null) {
                    return;
                }
                // Field order here is hp, maxHp, mp, maxMp, the reverse pairing of 33556096. The
                // final byte belongs to the other version's actors and is not read.
                actor.hp = dis.readInt();
                actor.maxHp = dis.readInt();
                actor.mp = dis.readInt();
                actor.maxMp = dis.readInt();
                return;
            }
            case 33557632: {
                // Revive at the given position, standing.
                actor = EntityManager.findById(dis.readInt());
                if (actor == null) {
                    return;
                }
                actor.x = dis.readInt();
                actor.y = dis.readInt();
                actor.setPhase((byte) 0);
                break;
            }
            case 46137984:
                if ((actor = EntityManager.findById(dis.readInt())) == null) {
                    return;
                }
                EffectManager.getInstance().attachEffect(actor, dis.readByte());
                return;
            default:
                break;
        }
    }

    /**
     * Fills the payload for an outgoing type from the local player's fields. Types not listed, and
     * a skill with no current target, give an empty payload.
     */
    public static byte[] buildPacket(int type) {
        PacketBuffer dos = new PacketBuffer();
        switch (type) {
            case 33554688:
                dos.writeInt(Player.getInstance().x);
                dos.writeInt(Player.getInstance().y);
                break;
            case 33554944: {
                if (EntityManager.target == null) {
                    break;
                }
                short[] skillData = Player.getSkillData(Player.getInstance().skillSet, Player.getInstance().ticks);
                // skills of this kind are cast on the player itself
                if (skillData[1] == 6) {
                    dos.writeInt(Player.getInstance().id);
                } else {
                    dos.writeInt(EntityManager.target.id);
                }
                // Position, facing and skill follow the target id, in that order.
                dos.writeInt(Player.getInstance().x);
                dos.writeInt(Player.getInstance().y);
                dos.writeByte(Player.getInstance().direction);
                dos.writeByte(Player.getInstance().ticks);
                // The cooldown starts when the packet is built, not on a reply.
                Player.startSkillCooldown(Player.getInstance(), Player.getInstance().ticks);
                if (Player.getInstance().ticks == 0) {
                    // Skill 0 also restarts the shared attack timer.
                    Player.attackTimer = 0;
                }
                break;
            }
            default:
                break;
        }
        return dos.toByteArray();
    }
}
