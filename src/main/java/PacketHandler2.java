/**
 * Decodes incoming packets by type and builds outgoing ones. The static fields carry state between
 * a request and its reply, and the current duel partner.
 */
public final class PacketHandler2 {
    /**
     * Written out by buildPacket for type 268435712.
     */
    public static int pendingInt = 0;
    /**
     * Filled from the duel setting when a duel request arrives, and written back by buildPacket
     * for type 268435968.
     */
    public static byte pendingState = 0;
    /**
     * Written out by buildPacket for type 33557888.
     */
    public static byte rockState = 0;
    /**
     * Set true when a qiecuo starts (268436352) and false when it ends (268436608).
     */
    public static boolean qiecuoActive = false;
    /**
     * While set, this actor and the local player point at each other through their opponent
     * fields.
     */
    public static Actor qiecuoPartner = null;

    /**
     * Each case reads its fields in the exact order the sender writes them. Reordering or dropping
     * a read shifts every later field in that packet.
     */
    public static void handlePacket(int type, byte[] data) {
        Actor actor;
        ByteStream dis = new ByteStream(data);
        switch (type) {
            case 33554816: {
                int objectId = dis.readInt();
                int targetY = dis.readInt();
                int targetX = dis.readInt();
                // The stance read is wrapped on its own, so a failure there is printed and the
                // movement update below still runs.
                try {
                    byte stance = (byte) dis.readInt();
                    if (objectId == (Player2.getInstance()).id) {
                        setStance(Player2.getInstance(), stance, true);
                    } else if (ObjectManager.findById(objectId) != null && (ObjectManager.findById(objectId)).kind == 1) {
                        setStance((OtherPlayer) ObjectManager.findById(objectId), stance, true);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Movement is applied only to actors other than the local player. For the local
                // player only the stance above is used.
                if (objectId != (Player2.getInstance()).id) {
                    boolean fromCache = false;
                    actor = ObjectManager.findById(objectId);
                    // An actor missing from the manager may still be in mainScreen.cachedActors.
                    // If it is in neither, the packet is dropped and the flag and title fields
                    // stay unread.
                    if (actor == null) {
                        int count = GameState.mainScreen.cachedActors.size();
                        for (int i = 0; i < count; i++) {
                            if (((Actor) GameState.mainScreen.cachedActors.elementAt(i)).id == objectId) {
                                actor = (Actor) GameState.mainScreen.cachedActors.elementAt(i);
                                fromCache = true;
                                break;
                            }
                        }
                        if (actor == null) {
                            return;
                        }
                    }
                    // A target of (-1, -1) means no target. It is stored as -1 tiles rather than
                    // passed through the screen-to-tile conversion.
                    if (targetX == -1 && targetY == -1) {
                        actor.targetTileX = -1;
                        actor.targetTileY = -1;
                    } else {
                        actor.targetTileX = MapScreen.screenToTileX(targetX, targetY);
                        actor.targetTileY = MapScreen.screenToTileY(targetX, targetY);
                    }
                    // Cached actors jump straight to the target tile instead of walking there.
                    if (fromCache) {
                        actor.tileX = actor.targetTileX;
                        actor.tileY = actor.targetTileY;
                    }
                    if (objectId != (Player2.getInstance()).id) {
                        actor.setState((byte) 1);
                    }
                    // If the moving actor is the one the local player has selected, the player
                    // follows its new target. A cleared target is not followed.
                    if ((Player2.getInstance()).selectedIndex == actor.id && (actor.targetTileX != -1 || actor.targetTileY != -1)) {
                        (Player2.getInstance()).setFollowTarget(actor.targetTileX, actor.targetTileY);
                    }
                    // Flag and title are the trailing fields. Any failure while reading them ends
                    // handlePacket.
                    try {
                        actor.flagged = (dis.readByte() == 1);
                        // setTarget is called again only when this actor is the current target, so
                        // it runs with the updated flag.
                        if (ObjectManager.currentTarget == actor) {
                            ObjectManager.getInstance();
                            ObjectManager.setTarget(actor);
                        }
                        (ObjectManager.findById(objectId)).setTitle(dis.readUTF2());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return;
                    }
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
                        actor = new OtherPlayer();
                        actor.readFrom(dis);
                        actor.setStatusFlags(dis.readInt());
                        actor.setState((byte) 0);
                        try {
                            actor.team = dis.readByte();
                            byte stance = (byte) dis.readInt();
                            setStance((OtherPlayer) actor, stance, false);
                            actor.flagged = (dis.readByte() == 1);
                            ((OtherPlayer) actor).setTitle(dis.readUTF2());
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    case 2:
                        actor = new BattleScreen();
                        actor.readFrom(dis);
                        actor.setStatusFlags(dis.readInt());
                        actor.setState((byte) 0);
                        break;
                    case 3:
                        actor = new UnitSprite();
                        actor.readFrom(dis);
                        actor.setState((byte) 0);
                        break;
                    case 4: {
                        // Resetting the stance to -1 before reading means setStance at the end
                        // treats any received stance other than -1 as a change and dispatches
                        // event 21.
                        actor = Player2.getInstance();
                        (Player2.getInstance()).stance = -1;
                        actor.readFrom(dis);
                        int statusFlags = dis.readInt();
                        // One byte per entry of Player2.skillLevels follows the status flags, so
                        // that array's length must match the count the sender writes.
                        for (int i = 0, arrayLength = Player2.skillLevels.length; i < arrayLength; i++) {
                            Player2.skillLevels[i] = dis.readByte();
                        }
                        actor.setStatusFlags(statusFlags);
                        actor.setState((byte) 0);
                        if (!GameState.playerAdded) {
                            GameState.playerAdded = true;
                            ObjectManager.addObject(actor);
                        }
                        (Player2.getInstance()).saveEnabled = true;
                        // Taken after readFrom, so it holds the id just read.
                        GameState.playerId = (Player2.getInstance()).id;
                        if (Config.soundEnabled) {
                            switch (MapScreen.levelId) {
                                case 1:
                                case 4:
                                case 6:
                                case 10:
                                    // The parity of the random value picks between two tracks.
                                    // Levels not listed leave the audio as it is.
                                    if (Storage.random(10) % 2 == 0) {
                                        GameState.audio.load("/hum1.mid", "audio/midi");
                                        GameState.audio.play(1, true);
                                    } else {
                                        GameState.audio.load("/hum2.mid", "audio/midi");
                                        GameState.audio.play(1, true);
                                    }
                                    break;
                                case 16:
                                case 18:
                                case 22:
                                case 93:
                                    if (Storage.random(10) % 2 == 0) {
                                        GameState.audio.load("/evil1.mid", "audio/midi");
                                        GameState.audio.play(1, true);
                                    } else {
                                        GameState.audio.load("/evil2.mid", "audio/midi");
                                        GameState.audio.play(1, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        try {
                            // Team and stance trail the local player's record. A failure reading
                            // them is printed and the player is still added.
                            actor.team = dis.readByte();
                            byte stance = (byte) dis.readInt();
                            setStance(Player2.getInstance(), stance, true);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    }
                    case 5:
                        actor = new ObjectEntity();
                        actor.readFrom(dis);
                        break;
                    default:
                        break;
                }
                ObjectManager.addObject(actor);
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
                // Reason 3 on the tracked object clears focus and closes panels and dialogs before
                // the object is removed.
                if (GameState.trackedObjectId == objectId && reason == 3) {
                    GameState.clearFocus();
                    GameState.mainScreen.setPanel((byte) 0);
                    GameState.mainScreen.closeDialogs();
                    MessageHub.showMessage((byte) 7, "Các cầu thủ bạn chọn trường của bạn có tầm nhìn trái");
                }
                ObjectManager.getInstance();
                ObjectManager.removeObject(objectId, reason);
                return;
            }
            case 33555840: {
                int casterId = dis.readInt();
                // Two ints are read only to reach the next fields.
                dis.readInt();
                dis.readInt();
                byte skillLevel = dis.readByte();
                int targetId = dis.readInt();
                byte skillId = dis.readByte();

                // Both caster and target must be known; otherwise the packet is ignored.
                if ((actor = ObjectManager.findById(casterId)) == null) {
                    return;
                }

                Actor target;
                if ((target = ObjectManager.findById(targetId)) == null) {
                    return;
                }

                // Skill 0 is replayed for any caster, including the local player. It is skipped
                // only for the local player while actionState is 7.
                if (skillId == 0) {
                    if (actor == Player2.getInstance() && actor.actionState == 7) {
                        return;
                    }
                    actor.useSkill(target, skillId, skillLevel);
                    return;
                }
                // Non-zero skills cast by the local player are not replayed here. For other
                // casters mana is deducted locally, except for kind 2.
                if (casterId != (Player2.getInstance()).id) {
                    actor.useSkill(target, skillId, skillLevel);
                    if (actor.kind != 2) {
                        short[] skillData = Player2.getSkillData(actor.job, skillId);
                        // the fourth entry is the skill's mana cost
                        actor.mp -= skillData[3];
                        return;
                    }
                }
                break;
            }
            case 33556096: {
                if ((actor = ObjectManager.findById(dis.readInt())) == null) {
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readShort();
                    dis.readInt();
                    dis.readByte();
                    return;
                }
                // Field order here is maxHp, hp, maxMp, mp. Packet 33557376 sends hp first, so the
                // two readers are not interchangeable.
                actor.maxHp = dis.readInt();
                actor.hp = dis.readInt();
                actor.maxMp = dis.readInt();
                actor.mp = dis.readInt();
                short rank = dis.readShort();
                int statusFlags = dis.readInt();
                byte pose = dis.readByte();
                // Any positive byte counts as active.
                actor.active = dis.readByte() > 0;
                actor.setRank(rank);
                actor.setStatusFlags(statusFlags);
                // The pose is applied only without a stance, because a stance picks its own pose
                // in setStance.
                if (actor.stance == -1) {
                    actor.setPose(pose);
                    return;
                }
                return;
            }
            case 33556352: {
                // Players and kind 4 keep their stance in savedStance and drop to no stance.
                // Packet 33557632 restores it.
                if ((actor = ObjectManager.findById(dis.readInt())) != null && (actor.kind == 1 || actor.kind == 4)) {
                    actor.savedStance = actor.stance;
                    setStance((OtherPlayer) actor, (byte) -1, true);
                }
                if (actor != null) {
                    // Kind 4 carries one extra byte. Only 0, 1 and 2 update rockResult; any other
                    // value leaves the previous result.
                    if (actor.kind == 4) {
                        byte rockValue = dis.readByte();
                        System.out.println("objRock : " + rockValue);
                        if (rockValue == 0) {
                            GameState.rockResult = 0;
                        } else if (rockValue == 1) {
                            GameState.rockResult = 1;
                        } else if (rockValue == 2) {
                            GameState.rockResult = 2;
                        }
                        GameState.rockPending = false;
                        actor.setState((byte) 5);
                        Player2.getInstance().clearSelection();
                        GameState.clearFocus();
                        Player2.getInstance().path = (int[][]) null;
                        GameState.mainScreen.setPanel((byte) 8);
                        GameState.mainScreen.setPanelMode((byte) 1);
                        return;
                    }
                    // Other kinds only change state, and no extra byte is read.
                    actor.setState((byte) 5);
                    return;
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
                    int modeValue = dis.readInt();
                    int levelValue = dis.readInt();
                    byte freeSlots = dis.readByte();
                    Player2.setMode(modeValue);
                    Player2.setLevel(levelValue);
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
                        MessageHub.showMessage((byte) 7, stringBuffer.toString());
                        // Five or fewer free slots triggers a bag warning, with its own wording
                        // when the bag is full (0).
                        if (freeSlots <= 5) {
                            stringBuffer.delete(0, stringBuffer.length());
                            if (freeSlots == 0) {
                                stringBuffer.append("Ba lô của bạn là đầy đủ, hãy dọn sạch");
                            } else {
                                stringBuffer.append("Ba lô của bạn có").append(freeSlots).append("Rỗng vị trí, hãy dọn sạch");
                            }
                            MessageHub.showMessage((byte) 7, stringBuffer.toString());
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
                        stringBuffer.append("Kinh nghiệm").append(exp).append(" ");
                    } else if (exp < 0) {
                        // Negative experience is shown as its magnitude, e.g. -50 shows 50, under
                        // the other prefix chosen below.
                        stringBuffer.append("Kinh nghiệm").append(exp * -1).append(" ");
                    }
                    if (amount > 0) {
                        // Type 1 and type 2 use different labels for the amount.
                        stringBuffer.append((rewardType == 1) ? "Tiền" : "Uy tín").append(amount).append(" ");
                    }
                    // Nothing is shown when the buffer is empty, e.g. no items, exp 0 and amount
                    // 0.
                    if (stringBuffer.length() > 0 && exp >= 0) {
                        stringBuffer.insert(0, "Bạn nhận được");
                        MessageHub.showMessage((byte) 7, stringBuffer.toString());
                    } else if (stringBuffer.length() > 0 && exp < 0) {
                        stringBuffer.insert(0, "Gửi Gourd");
                        MessageHub.showMessage((byte) 7, stringBuffer.toString());
                    }
                    if (freeSlots <= 5) {
                        stringBuffer.delete(0, stringBuffer.length());
                        if (freeSlots == 0) {
                            stringBuffer.append("Ba lô đầy!!");
                        } else {
                            stringBuffer.append("Ba lô trái").append(freeSlots).append("个空格，及时清理");
                        }
                        MessageHub.showMessage((byte) 7, stringBuffer.toString());
                        return;
                    }
                    return;
                }
                MessageHub.showMessage((byte) 7, dis.readUTF2());
                return;
            }
            case 33556864: {
                int objectId = dis.readInt();
                int modeValue = dis.readInt();
                int levelValue = dis.readInt();
                byte grade = dis.readByte();
                int maxHp = dis.readInt();
                int maxMp = dis.readInt();
                // The local player gets the full update: grade, level, mode, max HP/MP, reset and
                // event 40. Grade 2 sets status tier 1 and grade 3 sets tier 2.
                if (objectId == (Player2.getInstance()).id) {
                    (Player2.getInstance()).grade = grade;
                    if (grade == 2) {
                        GameState.statusTier = 1;
                        GameState.setStatusIcon((byte) 1);
                    }
                    if (grade == 3) {
                        GameState.statusTier = 2;
                        GameState.setStatusIcon((byte) 6);
                    }
                    if (Config.soundEnabled) {
                        GameState.audio.playSound(0, 1, true);
                    }
                    Player2.setLevel(levelValue);
                    Player2.setMode(modeValue);
                    (Player2.getInstance()).maxHp = maxHp;
                    (Player2.getInstance()).maxMp = maxMp;
                    Player2.resetPlayer();
                    EventDispatcher.getInstance().dispatch(Player2.getInstance(), 40);
                    // An optional follow-up request is sent only when Config.sendAfterLevelUp is
                    // set.
                    if (Config.sendAfterLevelUp) {
                        GameState.network.send(134218496);
                        return;
                    }
                    break;
                }
                // Event 40 is dispatched only for managed actors. A cached actor just gets its
                // level, mode and grade stored.
                if ((actor = ObjectManager.findById(objectId)) != null) {
                    EventDispatcher.getInstance().dispatch(actor, 40);
                }
                if (actor == null) {
                    int count = GameState.mainScreen.cachedActors.size();
                    for (int i = 0; i < count; i++) {
                        Actor cached = (Actor) GameState.mainScreen.cachedActors.elementAt(i);
                        if (cached.id == objectId) {
                            actor = cached;
                            break;
                        }
                    }
                }
                if (actor != null) {
                    actor.level = levelValue;
                    actor.mode = modeValue;
                    actor.grade = grade;
                }
                return;
            }
            case 33557120: {
                byte slot = dis.readByte();
                StringBuffer stringBuffer = new StringBuffer();
                // The slot byte indexes Config.equipmentNames directly. A slot outside that array
                // throws ArrayIndexOutOfBoundsException.
                stringBuffer.append("Của bạn").append(Config.equipmentNames[slot]).append("Giới thiệu về hư hỏng, hãy sửa chữa");
                MessageHub.showMessage((byte) 7, stringBuffer.toString());
                return;
            }
            case 33557376: {
                if ((actor = ObjectManager.findById(dis.readInt())) == null) {
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readInt();
                    dis.readByte();
                    return;
                }
                // Field order here is hp, maxHp, mp, maxMp, the reverse pairing of 33556096.
                actor.hp = dis.readInt();
                actor.maxHp = dis.readInt();
                actor.mp = dis.readInt();
                actor.maxMp = dis.readInt();
                // The final byte is always consumed, but it is used as baseFrame only when there
                // is no stance.
                if (actor.stance == -1) {
                    actor.baseFrame = dis.readByte();
                    return;
                }
                dis.readByte();
                return;
            }
            case 33557632: {
                int objectId = dis.readInt();
                actor = ObjectManager.findById(objectId);
                (Player2.getInstance()).saveEnabled = true;
                if (actor == null) {
                    // An unknown id of -1 closes the overlay's dialog if an overlay is open.
                    if (objectId == -1 && GameState.mainScreen.overlay != null) {
                        GameState.mainScreen.overlay.setDialog((DialogPanel) null);
                    }
                    dis.readInt();
                    dis.readInt();
                    return;
                }
                actor.posX = dis.readInt();
                actor.posY = dis.readInt();
                actor.setState((byte) 0);
                // Restores the stance saved by 33556352. It is then cleared to -1, so a repeat
                // packet restores no stance instead of the old one.
                setStance((OtherPlayer) actor, actor.savedStance, true);
                actor.savedStance = -1;
                // Kind 4 closes the panel opened at the end of 33556352.
                if (actor.kind == 4) {
                    if (UiFlags.showRockPanel) {
                        GameState.mainScreen.openPanel((byte) 5);
                        GameState.mainScreen.setPanelMode((byte) 2);
                    }
                    GameState.mainScreen.setPanel((byte) 0);
                    return;
                }
                break;
            }
            case 46137984:
                if ((actor = ObjectManager.findById(dis.readInt())) == null) {
                    return;
                }
                actor.applyEffect(dis.readByte());
                return;
            case 268435840: {
                int requesterId = dis.readInt();
                OtherPlayer requester = (OtherPlayer) ObjectManager.findById(requesterId);
                if (requester == null) {
                    return;
                }
                // Setting 1 asks the player. Any other value is sent straight back as the reply
                // through pendingState.
                pendingState = GameState.mainScreen.getDuelSetting();
                if (pendingState == 1) {
                    if (GameState.getGameMode() == 4 && GameState.getGameMode() == 2) {
                        BusinessMessages.replyPending = true;
                        GameState.mainScreen.duelRequesterId = requesterId;
                        GameState.network.send(218104064);
                        return;
                    }
                    DialogPanel dialog = DialogPanel.buildDialog("pkConfirm", new StringBuffer().append(requester.name).append("Để ý tưởng, chuyên môn của bạn và đồng ý?").toString(), "Đồng ý", "Phủ nhận", 170);
                    GameState.mainScreen.showDialog(dialog);
                    return;
                }
                GameState.network.send(268435968);
                return;
            }
            case 268436096:
                MessageHub.showMessage((byte) 7, dis.readUTF2());
                return;
            case 268436352: {
                qiecuoActive = true;
                MessageHub.showMessage((byte) 7, "Qiecuo bắt đầu");
                int firstId = dis.readInt();
                int secondId = dis.readInt();
                // The partner is whichever of the two ids is not the local player.
                if (firstId == (Player2.getInstance()).id) {
                    qiecuoPartner = ObjectManager.findById(secondId);
                } else {
                    qiecuoPartner = ObjectManager.findById(firstId);
                }
                ((Actor) Player2.getInstance()).opponent = qiecuoPartner;
                (qiecuoPartner).opponent = Player2.getInstance();
                ObjectManager.getInstance();
                ObjectManager.setTarget(qiecuoPartner);
                return;
            }
            case 268436608:
                qiecuoActive = false;
                GameState.mainScreen.duelInfo = null;
                MessageHub.showMessage((byte) 7, dis.readUTF2());
                MessageHub.rememberSender(GameState.chatSenderId, GameState.chatSenderName);
                // Links are cleared only if the player's opponent is still this partner, so an
                // opponent set elsewhere survives.
                if (((Actor) Player2.getInstance()).opponent == qiecuoPartner) {
                    ((Actor) ((Actor) Player2.getInstance()).opponent).opponent = null;
                    ((Actor) Player2.getInstance()).opponent = null;
                }
                qiecuoPartner = null;
                break;
            default:
                break;
        }
    }

    /**
     * Fills the payload for an outgoing type from the local player's fields. Types not listed, and
     * a skill with no current target, give an empty payload.
     */
    public static byte[] buildPacket(int type) {
        ByteStream dos = new ByteStream();
        switch (type) {
            case 33554688:
                dos.writeInt((Player2.getInstance()).posX);
                dos.writeInt((Player2.getInstance()).posY);
                break;
            case 33554944: {
                if (ObjectManager.currentTarget == null) {
                    break;
                }
                short[] skillData = Player2.getSkillData((Player2.getInstance()).job, (Player2.getInstance()).currentSkill);
                // skills of this kind are cast on the player itself
                if (skillData[1] == 6) {
                    dos.writeInt((Player2.getInstance()).id);
                } else {
                    dos.writeInt((ObjectManager.currentTarget).id);
                }
                // Position, facing and skill follow the target id, in that order.
                dos.writeInt((Player2.getInstance()).posX);
                dos.writeInt((Player2.getInstance()).posY);
                dos.writeByte((Player2.getInstance()).facing);
                dos.writeByte((Player2.getInstance()).currentSkill);
                Player2.getInstance();
                // The cooldown starts when the packet is built, not on a reply.
                Player2.startSkillCooldown(Player2.getInstance(), (Player2.getInstance()).currentSkill);
                if ((Player2.getInstance()).currentSkill == 11 && ((Player2.getInstance()).defaultFrameSet == 2 || (Player2.getInstance()).defaultFrameSet == 7)) {
                    GameState.mainScreen.setPanel((byte) 8);
                    GameState.mainScreen.setPanelMode((byte) 3);
                }
                if ((Player2.getInstance()).currentSkill == 0) {
                    // Skill 0 also clears the shared action cooldown.
                    Player2.actionCooldown = 0;
                }
                break;
            }
            case 33557888:
                System.out.println("isRock : " + rockState);
                dos.writeByte(rockState);
                break;
            case 268435712:
                dos.writeInt(pendingInt);
                break;
            case 268435968:
                dos.writeByte(pendingState);
                break;
            default:
                break;
        }
        return dos.toByteArray();
    }

    /**
     * Stance -1 means none; 0..7 use a frame set equal to the stance; larger values clear the
     * pose. Event 21 is dispatched only when notify is set and the value changes.
     */
    public static void setStance(OtherPlayer player, byte stance, boolean notify) {
        if (stance == -1) {
            // Unlike the other branches, nothing happens at all when the stance is already -1.
            if (player.stance != stance) {
                if (notify && player.stance != stance) {
                    EventDispatcher.getInstance().dispatch(player, 21);
                }
                player.stance = -1;
                player.frameSet = player.defaultFrameSet;
                player.setPose(player.defaultPose);
                player.setFrameSet(player.frameSet);
            }
        } else if (stance < 8) {
            if (notify && player.stance != stance) {
                EventDispatcher.getInstance().dispatch(player, 21);
            }
            player.stance = stance;
            player.frameSet = player.stance;
            // Sets 0, 1, 5 and 6 use pose 1; sets 2 and 7 use pose 10; sets 3 and 4 use pose 13.
            switch (player.frameSet) {
                case 0:
                case 1:
                case 5:
                case 6:
                    player.setPose(1);
                    break;
                case 2:
                case 7:
                    player.setPose(10);
                    break;
                case 3:
                case 4:
                    player.setPose(13);
                    break;
                default:
                    break;
            }
            player.setFrameSet(player.frameSet);
        } else {
            if (notify && player.stance != stance) {
                EventDispatcher.getInstance().dispatch(player, 21);
            }
            player.stance = stance;
            player.frameSet = player.stance;
            // Stances of 8 or more have no pose and are reset instead.
            player.setPose(-1);
            player.resetPose();
        }
    }
}
