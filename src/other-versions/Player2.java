/*
 * Runs the locally controlled character as a singleton that is created on first use. readFrom
 * loads it from a server stream. update is called once per frame: it reads keys, advances
 * cooldowns, follows any path and then runs a state machine keyed on state (0 standing, 1 moving,
 * 2 attacking, 5 entered when hp drops to zero, 7 charging a skill, 8 after a cast, 9 collecting).
 * The input handlers pick targets, start skills or item use, and move the position through step,
 * updateCorners and isPathFree, which test map cells so the character can slide around a blocked
 * corner. Hotkey slots, their ready flags, skill levels and cooldown stamps are static and shared,
 * and the draw methods paint the charge and collect bars and a bobbing marker above the character.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends OtherPlayer {

    // progress of the collecting action (state 9)
    public byte chargeLevel = 0;

    /**
     * Shared instance: getInstance creates it on first use, and resetInstance only clears this
     * reference, so the next getInstance builds a new object with field defaults while the static
     * fields keep their values.
     */
    private static Player2 instance = null;

    /**
     * Private, so objects come only through getInstance. autoMove starts true because followPath
     * loops only while it is set, and the entity is tagged as type 4.
     */
    private Player2() {
        int[][] turnTable = {{1, 0, 4}, {2, 3, 6}, {0, 3, 7}, {1, 2, 5}};
        int[][] signTable = {{-1, -1, -1, -1, 1, 1, 1, -1, -1, 1}, {-1, 1, -1, 1, 1, -1, 1, 1, -1, -1},
                {-1, -1, -1, 1, 1, -1, -1, -1, 1, 1}, {1, -1, 1, 1, -1, -1, 1, -1, -1, 1}};
        autoMove = true;
        entityType = 4;
    }

    /**
     * Creates the instance on the first call; setMode, setLevel, restoreStats, loadHotkeys and the
     * menu and targeting code all go through here, so any of them can trigger the creation.
     */
    public static Player2 getInstance() {
        if (instance == null) {
            instance = new Player2();
        }
        return instance;
    }

    /**
     * Static setter that writes mode on the shared instance, creating the instance first if none
     * exists yet.
     */
    public static void setMode(final int mode) {
        final Player2 player = Player2.getInstance();
        player.mode = mode;
    }

    /**
     * Static setter that writes level on the shared instance, creating it first if needed.
     */
    public static void setLevel(final int level) {
        final Player2 player = Player2.getInstance();
        player.level = level;
    }

    /**
     * Reads the player record in a fixed order that must match the sender: id, pixelX and pixelY
     * as ints, the class byte, one skipped byte, the player class byte, status, saveKey, then
     * maxHp, shownHp, maxMana and mana as ints. It then places the character on its tile facing
     * direction 2 in state 0, sets the team, reloads hotkeys and saved flags, and shows screen 5
     * or 17. An exception is only printed, so fields read before the failure keep their new values
     * and the rest keep their old ones.
     */
    public final void readFrom(final ByteStream stream) {
        try {
            // speedIndex 0 selects the first row of Entity.steps, which step, isPathFree and
            // updateCorners use for every movement distance.
            speedIndex = 0;
            id = stream.readInt();

            System.out.println(new StringBuffer().append("ID:").append(id).toString());
            pixelX = stream.readInt();
            pixelY = stream.readInt();
            classId = stream.readByte();
            displayClass = classId;
            refreshSprite();
            // This byte is read and discarded; reading it keeps the following fields aligned with
            // the stream.
            stream.readByte();
            final byte playerClassId = stream.readByte();
            playerClass = playerClassId;
            // Equips the received player class only when nothing is equipped yet (-1), so a later
            // readFrom keeps the current equipment.
            if (equipped == -1) {
                equip(playerClassId);
            }
            status = stream.readByte();
            saveKey = stream.readUTF2();
            maxHp = stream.readInt();
            shownHp = stream.readInt();
            // hp starts equal to the shown hp value read from the stream.
            hp = shownHp;
            maxMana = stream.readInt();
            mana = stream.readInt();
            // Tile row and column are derived from the pixel position (GameMap takes y before x)
            // and must be set before placeAt and the camera follow below.
            tileRow = GameMap.rowOf(pixelY, pixelX);
            tileCol = GameMap.colOf(pixelY, pixelX);
            setDirection((byte) 2);
            placeAt(tileCol, tileRow);
            GameMap.follow(tileRow, tileCol);
            setState((byte) 0);
            applyClass(classId);
            // Class ids up to 3 join team 1 and every other id joins team 2; for example classId 3
            // gives team 1 and classId 4 gives team 2. The targeting code compares team to decide
            // whether an entity is on the player's side.
            if (classId <= 3) {
                team = 1;
            } else {
                team = 2;
            }
            // The flags are zeroed first so that, when no record exists under saveKey, values from
            // an earlier player do not remain; a stored record replaces the whole array, including
            // its length.
            for (int i = 0; i < GameCanvas.savedFlags.length; i++) {
                GameCanvas.savedFlags[i] = 0;
            }
            // loadHotkeys builds its record key from getInstance().id, so it has to run after id
            // has been read above.
            loadHotkeys();
            final byte[] stored;
            if ((stored = Utils.loadRecord(saveKey)) != null) {
                GameCanvas.savedFlags = stored;
            }
            // Screen 5 is shown when GameCanvas.resumed is set, otherwise screen 17.
            if (GameCanvas.resumed) GameCanvas.screen.showScreen((byte) 5);
            else GameCanvas.screen.showScreen((byte) 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setState(final byte stateId) {
        // The parent changes the state first, then side effects are added for the new state: 7
        // starts the charge timer, 4 clears status effects and the collect counter, 2 plays sound
        // 2 when sound is on, and 9 restarts the collect counter.
        super.setState(stateId);
        if (state == 7) {
            // Charge time in ms is column 4 of the skill row times 1000, so 2 gives 2000 ms. A
            // value of 0 makes the state 7 branch of update cast without waiting.
            chargeDuration = 1000 * this.getSkillData(skillClass, currentSkill)[4];
            chargeStart = System.currentTimeMillis();
        }

        if (state == 4) {
            if (statusEffects.size() != 0) statusEffects.removeAllElements();
            if (chargeLevel != 0) chargeLevel = 0;
        }
        if (state == 2)
            if (Settings.soundOn) GameCanvas.sound.play(2, 1, true);

        // Entering state 9 restarts the collect count, which update then raises by one per frame.
        if (state == 9) {
            this.chargeLevel = 0;
        }
        return;
    }


    // frames shorter than 92 ms are counted over the first samples
    public long lastFrameTime = 0L;
    /**
     * Static counters that are never reset here; sampling stops once sampleCount passes 100.
     */
    public static int fastFrameCount = 0;
    public static int sampleCount = 0;

    /**
     * Per-frame step, in this order: the timing sample, the Guard and error checks, the periodic
     * position report, the death check, the action counter, cooldowns and the item unlock,
     * animation and effects, hotkey readiness, selection and path movement, the state handler, and
     * finally tickStatus, the camera follow and the Guard check. When the current form is titled
     * leaveForm, the state handler, tickStatus, the camera follow and the final check are all
     * skipped for that frame.
     */
    public final void update() {
        // Over the first 101 frames, each gap shorter than 92 ms since the previous frame is
        // counted. The first sample is measured from 0, so it is never counted. The 61st short gap
        // closes GameCanvas.screen.link.
        if (Player2.sampleCount <= 100) {
            final long l = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            Player2.sampleCount++;
            if (l < 92) {
                Player2.fastFrameCount++;
                if (Player2.fastFrameCount > 60) GameCanvas.screen.link.close();
            }
        }
        // If Guard has no token, or more than 300 errors have been counted, the call spins here
        // and never returns.
        if (Guard.token == null) {
            while (true) ;
        }
        if (Player2.errorCount > 300) {
            while (true) ;
        }

        // report the tile position every tenth frame when it changed
        if (saveEnabled && GameCanvas.frameCount % 10 == 0) {
            if (lastSyncCol != tileCol || lastSyncRow != tileRow) {
                GameCanvas.connection.send(0x2000100);
                lastSyncCol = tileCol;
                lastSyncRow = tileRow;
            }
        }


        // Zero or negative hp switches to state 5 before the switch below, so the state 5 branch
        // runs in the same frame.
        if (hp <= 0) setState((byte) 5);

        // actionCooldown rises by one per frame and stops at 30; for example, from 25 it takes
        // five frames before a normal attack or interaction is allowed again.
        if (Player2.actionCooldown != 30) Player2.actionCooldown++;


        // Expired cooldown stamps are cleared first, so updateHotkeyReady further down sees the
        // new stamps in the same frame.
        updateSkillCooldowns(this);

        // When the item lock set by tryUseHotkey counts down to 0, item slots (values above 14)
        // are flagged ready. hotkeys can still be null before loadHotkeys has run, which is why it
        // is checked here.
        if (Player2.hotkeyLockTimer > 0) {  // frames
            Player2.hotkeyLockTimer--;
            if (Player2.hotkeyLockTimer == 0 && Player2.hotkeys != null) {
                for (int count = Player2.hotkeys.length, i = 0; i < count; ++i) {
                    if (Player2.hotkeys[i] > 14) Player2.hotkeyReady[i] = true;
                }
            }
        }

        this.tickAnimation();
        tickEffects();
        // Runs every frame before any key handler, so hotkeyReady reflects the current mana,
        // target, cooldown stamps and inventory flags.
        updateHotkeyReady();

        // A selection made with selectItem is chased by moveToSelection every frame until
        // clearSelection resets selectedIndex to -1.
        followSelection();
        // Path movement runs before the state handler, so a key handled below in the same frame
        // can clear the path only after this frame's step.
        if (path != null && path.length > 0) {
            updatePathMovement();
        }
        if (GameCanvas.screen.currentForm != null && "leaveForm".equals(GameCanvas.screen.currentForm.title)) return;
        switch (state) {
            default:
                break;
            // Standing and moving both refresh the tile from the pixel position and recompute the
            // collision probes after input; only moving checks for portals.
            case 0:
                handleStandingInput();
                updateTile(Entity.rowAt(pixelX, pixelY), Entity.colAt(pixelX, pixelY));
                updateCorners();
                break;
            case 1:
                handleMovingInput();
                updateTile(Entity.rowAt(pixelX, pixelY), Entity.colAt(pixelX, pixelY));
                updateCorners();
                checkPortals();
                break;
            case 2:
                handleAttackInput();
                break;
            // Charging casts as soon as chargeDuration ms have passed since chargeStart, or at
            // once when chargeDuration is 0. Before casting, canTarget runs with autoOk true, so
            // the cast is dropped and the state returns to 0 if the target id no longer equals
            // savedTargetId. A cast moves to state 8, spends getSkillCost mana and sends
            // 0x2000200; only the instant branch plays sound 3.
            case 7:
                handleChargingInput();
                if (chargeDuration == 0) {
                    if (!canTarget(this, World.target, currentSkill, true)) {
                        chargeStart = 0;
                        setState((byte) 0);
                        return;
                    } else {
                        if (Settings.soundOn) GameCanvas.sound.play(3, 1, true);
                        setState((byte) 8);
                        castSkill(World.target, currentSkill, facing);
                        mana -= this.getSkillCost(currentSkill);
                        GameCanvas.connection.send(0x2000200);
                    }
                } else {
                    final long currentStamp;
                    // For example, with chargeStart 10000 and chargeDuration 2000, nothing happens
                    // until the clock reads 12000 or later.
                    if ((currentStamp = System.currentTimeMillis()) - chargeStart >= chargeDuration) {
                        if (!canTarget(this, World.target, currentSkill, true)) {
                            chargeStart = 0;
                            setState((byte) 0);
                            return;
                        } else {
                            setState((byte) 8);
                            castSkill(World.target, currentSkill, facing);
                            mana -= this.getSkillCost(currentSkill);
                            GameCanvas.connection.send(0x2000200);
                        }
                    }
                }
                break;
            // The counter is raised before the check, so the 21st frame in state 9 brings it to
            // 21, sends 0x3000A00, consumes a key and returns to standing. A direction key handled
            // by handleDirectionInput aborts collecting earlier and resets the counter.
            case 9:
                chargeLevel += 1;
                handleCollectingInput();
                if (chargeLevel > 20) {
                    GameCanvas.connection.send(0x3000A00);
                    GameCanvas.consumeKey();
                    setState((byte) 0);
                    chargeLevel = 0;
                }
                break;
            // State 5 drops the selection, clears keys and switches the screen to state 8. Menu 1
            // opens unless the consumed key is 3 or 4.
            case 5:
                clearSelection();
                GameCanvas.clearKeys();
                GameCanvas.screen.setScreenState((byte) 8);
                final int deathKey = GameCanvas.consumeKey();
                if (deathKey != 4 && deathKey != 3)
                    GameCanvas.screen.openMenu((byte) 1);
                break;
        }
        tickStatus();
        GameMap.follow(tileRow, tileCol);

        // After the state work, Guard.check must return at least 120, otherwise the call spins
        // here forever; checkValue keeps the last result.
        if (Guard.token != null) {
            checkValue = Guard.check();
            if (checkValue < 120) {
                while (true) ;
            }
        }

    }

    /**
     * An open menu takes all input and an open dialog blocks everything, the same gate the other
     * handlers use. A direction key aborts collecting. The fire key (14, or 5 when centerKeyFires
     * is set) is only consumed, so it cannot start another action during collecting.
     */
    private void handleCollectingInput() {
        if (GameCanvas.menuOpen) {
            handleMenuInput();
            return;
        }
        if (GameCanvas.dialogOpen) return;
        if (handleDirectionInput()) return;
        if (GameCanvas.isKeyDown(14) || (Settings.centerKeyFires && GameCanvas.isKeyDown(5))) GameCanvas.consumeKey();
    }

    /**
     * Charging only accepts menu and direction keys; hotkeys and the fire key are ignored until
     * the cast happens or a direction key cancels it.
     */
    private void handleChargingInput() {
        if (GameCanvas.menuOpen) {
            handleMenuInput();
            return;
        }
        if (GameCanvas.dialogOpen) return;
        if (handleDirectionInput()) return;
    }

    /**
     * During an attack, a direction key switches to moving; otherwise a hotkey that passes
     * tryUseHotkey starts charging in state 7.
     */
    private void handleAttackInput() {
        if (GameCanvas.menuOpen) {
            handleMenuInput();
            return;
        }
        if (GameCanvas.dialogOpen) return;
        if (handleDirectionInput()) return;
        if (tryUseHotkey()) {
            setState((byte) 7);
        }
    }

    /**
     * Movement-state input. The checks run in order and the first match wins: menu, dialog,
     * direction keys, fire key, hotkeys, path, selection.
     */
    private void handleMovingInput() {
        if (GameCanvas.menuOpen) {
            handleMenuInput();
            return;
        }
        if (GameCanvas.dialogOpen) {
            return;
        }
        // A manual direction key or the fire key drops any planned path, so keyboard control takes
        // over from path following.
        if (handleDirectionInput()) {
            path = null;
            return;
        }
        if (GameCanvas.isKeyDown(14) || (Settings.centerKeyFires && GameCanvas.isKeyDown(5))) {
            path = null;
            return;
        }
        if (tryUseHotkey()) {
            setState((byte) 7);
            return;
        }
        // While a path remains the state stays 1; with no path and no selection the character goes
        // back to standing.
        if (path != null && path.length > 0) {
            setState((byte) 1);
            return;
        }
        if (selectedIndex == -1) setState((byte) 0);
    }

    /**
     * The fire key is checked through tryInteract before the direction keys, so a frame with both
     * pressed interacts and does not move.
     */
    private void handleStandingInput() {
        if (GameCanvas.menuOpen) {
            handleMenuInput();
            return;
        }
        if (GameCanvas.dialogOpen) {
            return;
        }
        if (tryInteract()) return;
        if (handleDirectionInput()) return;
        // Key 16 clears an existing target and is consumed; with no target it falls through to the
        // checks below.
        if (GameCanvas.isKeyHit(16) && World.target != null) {
            World.instance().clearTarget();
            GameCanvas.consumeKey();
            return;
        }
        // In soft-key mode 1 a raised soft-key flag targets the player itself, and the flag is
        // lowered so this happens once per press.
        if (Settings.softKeyMode == 1 && GameCanvas.softKeyFlags[Settings.softKeyMode]) {
            World.instance();
            World.setTarget(getInstance());
            GameCanvas.softKeyFlags[Settings.softKeyMode] = false;
            return;
        }
        if (tryUseHotkey()) {
            setState((byte) 7);
            return;
        }
    }

    /**
     * Keys 12 and 10 move the highlighted row down and up inside menuItems, and each resets the
     * horizontal scroll. Keys 11 and 13 scroll a row that has more than five entries, keeping
     * menuScroll between 0 and length - 5; for example, 8 entries allow 0 to 3. Key 18 confirms
     * and acts on menuId.
     */
    private void handleMenuInput() {
        if (GameCanvas.isKeyDown(12) && GameCanvas.menuItems.length > 1 && GameCanvas.menuRow != GameCanvas.menuItems.length - 1) {
            GameCanvas.menuRow++;
            GameCanvas.menuScroll = 0;
        }
        if (GameCanvas.isKeyDown(10) && GameCanvas.menuItems.length > 1 && GameCanvas.menuRow != 0) {
            GameCanvas.menuRow--;
            GameCanvas.menuScroll = 0;
        }
        if (GameCanvas.isKeyDown(11) && GameCanvas.menuItems[GameCanvas.menuRow].length > 5 && GameCanvas.menuScroll > 0) {
            GameCanvas.menuScroll--;
        }
        if (GameCanvas.isKeyDown(13) && GameCanvas.menuItems[GameCanvas.menuRow].length > 5 && GameCanvas.menuScroll < GameCanvas.menuItems[GameCanvas.menuRow].length - 5) {
            GameCanvas.menuScroll++;
        }
        if (GameCanvas.isKeyHit(18)) {
            switch (GameCanvas.menuId) {
                // If saved flag 0 is clear, menu 1 opens page 0 and becomes menu 2; otherwise a
                // pending item opens page 7 as menu 4. In state 4 either step closes the menu
                // instead.
                case 1:
                    if (GameCanvas.savedFlags[0] == 0) {
                        if (getInstance().isRestState()) {
                            closeMenu();
                            return;
                        }
                        GameCanvas.openPage((byte) 0);
                        GameCanvas.menuId = 2;
                        return;
                    }
                    if (GameCanvas.hasPendingItem) {
                        if (getInstance().isRestState()) {
                            closeMenu();
                            return;
                        }
                        GameCanvas.openPage((byte) 7);
                        GameCanvas.menuId = 4;
                        return;
                    }
                    closeMenu();
                    return;
                // Menu 2 moves on to the pending-item page the same way as menu 1, and otherwise
                // closes.
                case 2:
                    if (GameCanvas.hasPendingItem) {
                        if (getInstance().isRestState()) {
                            closeMenu();
                            return;
                        }
                        GameCanvas.openPage((byte) 7);
                        GameCanvas.menuId = 4;
                        return;
                    }
                    closeMenu();
                    break;
                // Menu 3 sends 0x8000100 when skillAction is 1, or marks skills as changed and
                // sends 0x7000100 when it is 2; any other value just closes the menu.
                case 3:
                    if (GameCanvas.skillAction == 1)
                        GameCanvas.connection.send(0x8000100);
                    else if (GameCanvas.skillAction == 2) {
                        GameCanvas.screen.skillsChanged = true;
                        GameCanvas.connection.send(0x7000100);
                    }

                    closeMenu();
                    return;
                case 4:
                    closeMenu();
                    break;
                // With tradeAction 1, menu 9 targets the entity whose id is npcId and repeats the
                // dialog start that tryInteract uses for a type 3 entity, including request
                // 150994944.
                case 9:
                    if (GameCanvas.tradeAction == 1) {
                        final Entity npc = World.findById(GameCanvas.npcId);
                        World.instance();
                        World.setTarget(npc);
                        GameCanvas.screen.setScreenState((byte) 3);
                        GameCanvas.setProgress((byte) 100);
                        GameCanvas.dialogLine = 0;
                        GameCanvas.screen.closeDialog();
                        GameCanvas.connection.send(150994944);
                    }
                    closeMenu();
                    return;
                default:
                    closeMenu();
                    break;
            }
        }
    }

    /**
     * Resets the id, the open flag, the row and the scroll together, so the next menu opens at its
     * first row with no scroll.
     */
    private static void closeMenu() {
        GameCanvas.menuId = 0;
        GameCanvas.menuOpen = false;
        GameCanvas.menuRow = 0;
        GameCanvas.menuScroll = 0;
    }


    /**
     * Handles the fire key (14, or 5 with centerKeyFires). Returns true when the press led to an
     * action or to a newly picked target. Returns false when the key was not pressed, or when the
     * press was refused because inputMode is 2 or actionCooldown is below 30.
     */
    private boolean tryInteract() {
        if (GameCanvas.isKeyDown(14) || (Settings.centerKeyFires && GameCanvas.isKeyDown(5))) {
            GameCanvas.consumeKey();
            if (GameCanvas.inputMode() == 2) return false;
            if (actionCooldown < 30) return false;
            final Entity previousTarget = World.target;
            // pick a nearby target when the current one cannot be attacked
            if ((World.target == this || World.target == null || World.target.entityType == 3 || (World.target.entityType == 1 && World.target.team == team && World.target != super.pvpTarget))) {
                // The search box is 25 by 24 pixels in front of the player; see findNearestTarget
                // for how it is placed.
                Entity newTarget = findNearestTarget(this, 25, 24);
                if (newTarget != null) {
                    World.instance();
                    World.setTarget(newTarget);
                }
            }
            final Entity target = World.target;
            // A press that has just picked a new target only selects it; the action follows on a
            // later press while the target stays unchanged.
            if (target == previousTarget) {
                // With no target, or with the player itself as target, a normal attack (skill 0)
                // still starts.
                if (target == null || target == this) {
                    currentSkill = 0;
                    setState((byte) 2);
                    return true;
                }
                // A type 3 target opens a dialog: its id goes to npcId, the screen switches to
                // state 3 and request 150994944 is sent.
                if (target.entityType == 3) {
                    GameCanvas.dialogOpen = true;
                    GameCanvas.npcId = World.target.id;
                    GameCanvas.screen.setScreenState((byte) 3);
                    GameCanvas.setProgress((byte) 100);
                    GameCanvas.dialogLine = 0;
                    GameCanvas.screen.closeDialog();
                    GameCanvas.connection.send(150994944);
                    return true;
                } else if (target.entityType == 2) {
                    currentSkill = 0;
                    if (isTargetCovered(this, 25, 24, World.target))
                        GameCanvas.connection.send(0x2000200);
                    setState((byte) 2);
                    return true;
                } else if (target.entityType == 1) {
                    // A type 1 entity on the player's own team is attacked only when it is
                    // pvpTarget; otherwise screen state 2 opens and a dialog is flagged.
                    if (target.team == team) {
                        if (super.pvpTarget == target) {
                            currentSkill = 0;
                            if (isTargetCovered(this, 25, 24, World.target))
                                GameCanvas.connection.send(0x2000200);
                            setState((byte) 2);
                            return true;
                        } else {
                            GameCanvas.dialogOpen = true;
                            GameCanvas.screen.closeDialog();
                            GameCanvas.screen.setScreenState((byte) 2);
                            return true;
                        }
                    }
                    currentSkill = 0;
                    if (isTargetCovered(this, 25, 24, World.target)) GameCanvas.connection.send(0x2000200);
                    setState((byte) 2);
                    return true;
                } else if (target.entityType == 5) {
                    // A type 5 target is collected only when the squared tile distance is under 4.
                    // Offsets (1,1) give 2 and pass, while (2,0) gives 4, shows message 7 and
                    // returns false.
                    final int rowDelta = target.tileRow - tileRow;
                    final int colDelta = target.tileCol - tileCol;
                    if (rowDelta * rowDelta + colDelta * colDelta < 4) {
                        setState((byte) 9);
                    } else {
                        Messages.show((byte) 7,
                                "Qu\u00e1 xa c\u00e1c m\u1ee5c ti\u00eau hi\u1ec7n t\u1ea1i kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c thu th\u1eadp");
                        return false;
                    }
                    return true;
                } else return true;
            } else return true;
        }
        return false;
    }

    /**
     * Number keys 1 to 8 select hotkey slots 1 to 8, and the lowest pressed key wins, so slot 0 is
     * never reached from here. Every caller switches to state 7 after a true result, even when the
     * code below has just set state 2 or 9. Slots that are not ready, and item slots, return
     * false.
     */
    private boolean tryUseHotkey() {
        if (GameCanvas.dialogOpen) return false;
        if (state == 7)
            return false;
        boolean keyDown = false;
        if (GameCanvas.isKeyDown(1)) {
            keyDown = true;
            pressedKey = 1;
        } else if (GameCanvas.isKeyDown(2)) {
            keyDown = true;
            pressedKey = 2;
        } else if (GameCanvas.isKeyDown(3)) {
            keyDown = true;
            pressedKey = 3;
        } else if (GameCanvas.isKeyDown(4)) {
            keyDown = true;
            pressedKey = 4;
        } else if (GameCanvas.isKeyDown(5)) {
            keyDown = true;
            pressedKey = 5;
        } else if (GameCanvas.isKeyDown(6)) {
            keyDown = true;
            pressedKey = 6;
        } else if (GameCanvas.isKeyDown(7)) {
            keyDown = true;
            pressedKey = 7;
        } else if (GameCanvas.isKeyDown(8)) {
            keyDown = true;
            pressedKey = 8;
        }
        if (keyDown) {
            // A slot that is not ready resets currentSkill to the normal attack and refuses the
            // press.
            if (!hotkeyReady[pressedKey]) {
                currentSkill = 0;
                return false;
            }
            // values above 14 are item hotkeys
            if (hotkeys[pressedKey] > 14) {
                // An item use locks every item slot for 300 frames (update unlocks them) and
                // stores the item number as value - 14, so slot values 15, 16 and 17 become 1, 2
                // and 3. It then sends 0x4000500 and returns false, so no charge starts.
                currentSkill = -1;
                for (int count = hotkeys.length, i = 0; i < count; ++i) {
                    if (hotkeys[i] > 14) hotkeyReady[i] = false;
                }
                hotkeyLockTimer = 300;
                ItemUse.pendingItem = (short) (hotkeys[pressedKey] - 14);
                if (Settings.soundOn) GameCanvas.sound.play(1, 1, true);
                GameCanvas.castTimer = 0;
                GameCanvas.connection.send(0x4000500);
                return false;
            }
            currentSkill = hotkeys[pressedKey];
            // Stores the target id at the moment of the key press, or -1 without a target;
            // canTarget compares against it when the charge ends.
            savedTargetId = World.target != null ? World.target.id : -1;
            // For skill 0 the target and action logic of tryInteract is repeated, with two
            // differences. A press that has just picked a new target still returns true. A type 5
            // target starts collecting without the distance check.
            if (currentSkill == 0) {
                final Entity previousTarget = World.target;
                Entity newTarget = null;
                if ((World.target == this || World.target == null || World.target.entityType == 3 || (World.target.entityType == 1 && World.target.team == team && World.target != super.pvpTarget))) {
                    newTarget = findNearestTarget(this, 25, 24);
                    if (newTarget != null) {
                        World.instance();
                        World.setTarget(newTarget);
                    }
                }
                newTarget = World.target;
                if (newTarget == previousTarget) {
                    if (newTarget == null || newTarget == this) {
                        currentSkill = 0;
                        setState((byte) 2);
                        return true;
                    }
                    if (newTarget.entityType == 3) {
                        GameCanvas.dialogOpen = true;
                        GameCanvas.npcId = World.target.id;
                        GameCanvas.screen.setScreenState((byte) 3);
                        GameCanvas.setProgress((byte) 100);
                        GameCanvas.dialogLine = 0;
                        GameCanvas.screen.closeDialog();
                        GameCanvas.connection.send(150994944);
                    } else if (newTarget.entityType == 2) {
                        currentSkill = 0;
                        if (isTargetCovered(this, 25, 24, World.target))
                            GameCanvas.connection.send(0x2000200);
                        setState((byte) 2);
                    } else if (newTarget.entityType == 1) {
                        if (newTarget.team == team) {
                            if (super.pvpTarget == newTarget) {
                                currentSkill = 0;
                                if (isTargetCovered(this, 25, 24, World.target))
                                    GameCanvas.connection.send(0x2000200);
                                setState((byte) 2);
                                return true;
                            } else {
                                GameCanvas.dialogOpen = true;
                                GameCanvas.screen.closeDialog();
                                GameCanvas.screen.setScreenState((byte) 2);
                            }
                        } else {
                            currentSkill = 0;
                            if (isTargetCovered(this, 25, 24, World.target))
                                GameCanvas.connection.send(0x2000200);
                            setState((byte) 2);
                        }
                    } else if (newTarget.entityType == 5) {
                        setState((byte) 9);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Key 11 or numpad 2 means direction 1, 13 or 8 direction 2, 10 or 4 direction 3, and 12 or 6
     * direction 4; the numpad keys count only when numpadMoves is set. Returns true when a
     * direction key was seen in a state that handles it, and the callers treat that as input
     * consumed. States other than 0, 1, 2, 7 and 9 ignore direction keys.
     */
    private boolean handleDirectionInput() {
        boolean keyPressed = false;
        switch (state) {
            // When standing, a key for another direction only turns the character; a key for the
            // direction already faced starts moving and takes one step.
            case 0: // standing
                keyPressed = true;
                if (GameCanvas.isKeyDown(11)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(2))) {
                    if (facing == 1) {
                        setState((byte) 1);
                        step((byte) 1);
                    } else setDirection((byte) 1);
                } else if (GameCanvas.isKeyDown(13)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(8))) {
                    if (facing == 2) {
                        setState((byte) 1);
                        step((byte) 2);
                    } else setDirection((byte) 2);
                } else if (GameCanvas.isKeyDown(10)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(4))) {
                    if (facing == 3) {
                        setState((byte) 1);
                        step((byte) 3);
                    } else setDirection((byte) 3);
                } else if (GameCanvas.isKeyDown(12)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(6))) {
                    if (facing == 4) {
                        setState((byte) 1);
                        step((byte) 4);
                    } else setDirection((byte) 4);
                } else keyPressed = false;
                break;
            case 1:
                // moving
                keyPressed = true;
                if (GameCanvas.isKeyDown(11)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(2))) {
                    step((byte) 1);
                } else if (GameCanvas.isKeyDown(13)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(8))) {
                    step((byte) 2);
                } else if (GameCanvas.isKeyDown(10)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(4))) {
                    step((byte) 3);
                } else if (GameCanvas.isKeyDown(12)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(6))) {
                    step((byte) 4);
                } else keyPressed = false;
                break;
            case 7:
                // while charging
                keyPressed = true;
                if (GameCanvas.isKeyDown(11)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(2))) {
                    if (facing == 1) setState((byte) 1);
                    else setDirection((byte) 1);
                } else if (GameCanvas.isKeyDown(13)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(8))) {
                    if (facing == 2) setState((byte) 1);
                    else setDirection((byte) 2);
                } else if (GameCanvas.isKeyDown(10)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(4))) {
                    if (facing == 3) setState((byte) 1);
                    else setDirection((byte) 3);
                } else if (GameCanvas.isKeyDown(12)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(6))) {
                    if (facing == 4) setState((byte) 1);
                    else setDirection((byte) 4);
                } else keyPressed = false;
                break;
            case 2:
                // attacking
                if (GameCanvas.isKeyDown(11)
                        || GameCanvas.isKeyDown(13)
                        || GameCanvas.isKeyDown(10)
                        || GameCanvas.isKeyDown(12)) keyPressed = true;
                else if ((Settings.numpadMoves && GameCanvas.isKeyDown(2))
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(4))
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(6))
                        || Settings.numpadMoves && GameCanvas.isKeyDown(8)) keyPressed = true;
                else keyPressed = false;
                if (keyPressed)
                    setState((byte) 1);//move and cancel attack
                break;
            case 9:
                // During collecting, a direction key takes a step and then drops back to standing
                // with the counter reset.
                keyPressed = true;
                if (GameCanvas.isKeyDown(11)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(2))) {
                    step((byte) 1);
                    setState((byte) 0);
                    chargeLevel = 0;
                } else if (GameCanvas.isKeyDown(13)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(8))) {
                    step((byte) 2);
                    setState((byte) 0);
                    chargeLevel = 0;
                } else if (GameCanvas.isKeyDown(10)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(4))) {
                    step((byte) 3);
                    setState((byte) 0);
                    chargeLevel = 0;
                } else if (GameCanvas.isKeyDown(12)
                        || (Settings.numpadMoves && GameCanvas.isKeyDown(6))) {
                    step((byte) 4);
                    setState((byte) 0);
                    chargeLevel = 0;
                } else keyPressed = false;
                break;
            default:
                break;
        }
        return keyPressed;
    }

    /**
     * Collects every entity other than this one whose 2x2 box around its position overlaps the
     * search box in front of me, then picks one of them. For facings 1 and 2 the two sizes swap,
     * so 25 and 24 give a box 24 wide and 25 tall that starts 12 left of me. For facing 1 that box
     * ends at me going up; for facing 2 it starts at me going down. Other facings outside 1 to 4
     * search a box whose corner is at me.
     */
    private Entity findNearestTarget(Entity me, int stageWidth, int stageHeight) {
        Entity ai[] = new Entity[World.entities.size()];
        for (int i = ai.length, j = 0; j < i; j++)
            ai[j] = null;

        int px = me.pixelX + 0;
        int py = me.pixelY + 0;
        int ps = 0;
        // the search area in front of the entity, rotated for up and down
        switch (me.facing) {
            default:
                break;
            case 1: {
                int swap = stageWidth;
                stageWidth = stageHeight;
                stageHeight = swap;
                px -= (stageWidth >> 1);
                py -= stageHeight;
                break;
            }
            case 2: {
                int swap = stageWidth;
                stageWidth = stageHeight;
                stageHeight = swap;
                px -= (stageWidth >> 1);
                break;
            }
            // Case 3 falls through into case 4, so both get the vertical centering of half the
            // height (12 for 24). Facing 3 also shifts the box a full width (25) to the left, and
            // facing 4 leaves it starting at me on the right.
            case 3:
                px -= stageWidth;
            case 4:
                py -= (stageHeight) >> 1;
                break;
        }
        byte count = 0;
        for (int i1 = 0, l1 = World.entities.size(); i1 < l1; i1++) {
            Entity other;
            if ((other = (Entity) World.entities.elementAt(i1)) != this && rectsOverlap(other.pixelX - 1, other.pixelY - 1, 2, 2, px, py, stageWidth, stageHeight)) {
                ai[count] = other;
                count++;
            }
        }
        Entity nearest = null;
        // Each later candidate is checked in this order. A type 2 candidate, or one from another
        // team, is returned at once. A type 3 candidate replaces the pick unless the pick is type
        // 2. Otherwise a strictly closer candidate replaces the pick, except when the pick is type
        // 3. The first candidate becomes the pick without these checks, and ties keep the earlier
        // one.
        for (int i = 0, l1 = ai.length; i < l1; i++) {
            if (ai[i] != null) {
                if (nearest == null) {
                    nearest = ai[i];
                } else {
                    if (ai[i].entityType == 2) {
                        return ai[i];
                    }
                    if (ai[i].team != team)
                        return ai[i];
                    if (ai[i].entityType == 3 && nearest.entityType != 2) {
                        nearest = ai[i];
                    } else
                        // closer than the current pick
                        if ((nearest.pixelX - me.pixelX) * (nearest.pixelX - me.pixelX) + (nearest.pixelY - me.pixelY) * (nearest.pixelY - me.pixelY) > (ai[i].pixelX - me.pixelX) * (ai[i].pixelX - me.pixelX) + (ai[i].pixelY - me.pixelY) * (ai[i].pixelY - me.pixelY)) {
                            if (nearest.entityType != 3)
                                nearest = ai[i];
                        }
                }
            }
        }
        return nearest;

    }

    /**
     * Builds the same front box as findNearestTarget and tests the target as a 1x1 box at its
     * position.
     */
    private boolean isTargetCovered(Entity me, int stageWidth, int stageHeight, Entity target) {
        int px = me.pixelX + 0;
        int py = me.pixelY + 0;
        int ps = 0;
        switch (me.facing) {
            default:
                break;
            case 1: {
                int swap = stageWidth;
                stageWidth = stageHeight;
                stageHeight = swap;
                px -= (stageWidth >> 1);
                py -= stageHeight;
                break;
            }
            case 2: {
                int swap = stageWidth;
                stageWidth = stageHeight;
                stageHeight = swap;
                px -= (stageWidth >> 1);
                break;
            }
            case 3:
                px -= stageWidth;
            case 4:
                py -= (stageHeight) >> 1;
                break;
        }
        if (rectsOverlap(target.pixelX, target.pixelY, 1, 1, px, py, stageWidth, stageHeight)) return true;
        return false;
    }

    /**
     * Overlap test on doubled centers, so odd sizes never need halving. The boxes overlap when
     * twice the center distance is smaller than the summed sizes on both axes. For example, x 10
     * with w 2 against x1 0 with w1 25 gives |22 - 25| = 3 < 27, so they overlap on x. Boxes that
     * only touch do not count.
     */
    private static boolean rectsOverlap(final int x, final int y, final int w, final int h, final int x1, final int y1, final int w1, final int h1) {
        if (((Math.abs((x << 1) + w - ((x1 << 1) + w1)) < (w + w1)) && (Math.abs((y << 1) + h - ((y1 << 1) + h1)) < (h + h1)))) {
            return true;
        }
        return false;
    }

    /**
     * Uses a strict comparison, so a point exactly r away counts as outside.
     */
    private static boolean isWithinRadius(final int x, final int y, final int px, final int py, final int r) {
        if ((x - px) * (x - px) + (y - py) * (y - py) < r * r)
            return true;
        return false;
    }

    /**
     * Skill 0 only needs actionCooldown at 30. Other ids must be 1 to 14, have a row for the
     * caster's class and cost no more than the caster's mana. They must also pass canTarget
     * without the autoOk check, be in range and have no cooldown stamp.
     */
    private boolean canUseSkill(final int skillIndex, final Entity me, final Entity target) {
        if (skillIndex == 0) {
            if (actionCooldown < 30) return false;
            return true;
        }
        if (skillIndex < 0 || skillIndex > 14) return false;
        if (me == null) return false;
        final short[] data;
        if ((data = getSkillData(me.skillClass, skillIndex)) == null) return false;
        // not enough mana to cast
        if (getSkillCost(skillIndex) > me.mana) return false;
        final short targetType = data[1];
        final boolean allowed;
        if (!(allowed = canTarget(me, target, skillIndex, false))) return false;
        if (targetType != 6 && targetType != 4) {
            final short range;
            // Column 2 is the range in pixels, and 0 means unlimited. Target types 6 and 4 skip
            // the range test, which matters because canTarget lets them pass with no target at
            // all.
            if ((range = data[2]) != 0 && !isWithinRadius(me.pixelX, me.pixelY, target.pixelX, target.pixelY, range)) {
                return false;
            }
        }
        if (isSkillReady(this, skillIndex)) return true;
        return false;
    }

    /**
     * Classes 1 to 4 each have their own table indexed by skill id, and any other class gives
     * null. The code here reads these columns: 0 (must be 3 for canTarget), 1 target type, 2
     * range, 3 base cost, 4 charge seconds, 5 cooldown seconds, and 6 cost per level.
     */
    public static short[] getSkillData(final byte idx, final int skillId) {
        switch (idx) {
            case 1:
                return Settings.skillTable1[skillId];
            case 2:
                return Settings.skillTable2[skillId];
            case 3:
                return Settings.skillTable3[skillId];
            case 4:
                return Settings.skillTable4[skillId];
            default:
                return null;
        }
    }

    /**
     * Checks a hotkey value against the current world target.
     */
    private boolean canUseSkillAt(final int skillId) {
        return canUseSkill(skillId, this, World.target);
    }

    /**
     * Recomputes every slot on every frame. While conditions 2 or 3 hold, every skill slot is not
     * ready; otherwise a skill slot is ready when canUseSkill passes. Empty slots (-1) are never
     * ready because canUseSkill rejects negative ids.
     */
    private void updateHotkeyReady() {
        for (int count = hotkeys.length, i = 0; i < count; ++i) {
            if (conditions[2] || conditions[3]) {
                hotkeyReady[i] = false;
            } else {
                hotkeyReady[i] = canUseSkillAt(hotkeys[i]);
            }
            // canUseSkill already rejects ids above 14, so an item slot becomes ready only through
            // its inventory flag, and only after the item lock has run out; this also holds while
            // conditions 2 or 3 are set. Values 15, 16 and 17 read three separate flags, and
            // higher values stay not ready.
            if (hotkeys[i] > 14) {
                if (hotkeyLockTimer != 0)
                    hotkeyReady[i] = false;
                else {
                    switch (hotkeys[i]) {
                        case 15:
                            if (Inventory.hasItem1) {
                                hotkeyReady[i] = true;
                            }
                            break;
                        case 16:
                            if (Inventory.hasItem2) {
                                hotkeyReady[i] = true;
                            }
                            break;
                        case 17:
                            if (Inventory.hasItem3) {
                                hotkeyReady[i] = true;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws only in state 9 with a nonzero count. The frame is 72 pixels wide, centered
     * horizontally at y 145. The fill is 68 * count / 20 pixels plus one, computed in thousandths.
     * For example, count 10 gives 34000 / 1000 = 34, so 35 pixels, and count 20 gives 69.
     */
    public final void drawCollectProgress(Graphics graphics) {
        if (chargeLevel == 0) return;
        if (state != 9) return;
        final int x = (GameCanvas.width - 72) >>> 1;
        graphics.setColor(2037253);
        graphics.fillRect(x - 1, 145, 75, 8);
        graphics.setColor(10125138);
        graphics.drawRect(x, 146, 72, 5);
        graphics.setColor(2037253);
        graphics.drawRect(x + 1, 147, 70, 3);

        graphics.setColor(16768512);
        int width = 68 * (int) chargeLevel * 1000;
        width = width / 20;
        graphics.fillRect(x + 2, 148, (width / 1000) + 1, 2);
    }

    /**
     * Charge length in ms, set when state 7 is entered; 0 means the cast happens at once.
     */
    private int chargeDuration = 11;
    /**
     * Clock time when the charge began; reset to 0 when a charge is dropped.
     */
    private long chargeStart = 0;

    /**
     * Uses the same frame as the collect bar. The fill is elapsed ms * 68 / chargeDuration, capped
     * at 68, plus one pixel. For example, 1500 ms into a 3000 ms charge gives 34, so 35 pixels.
     */
    public final void drawChargeProgress(Graphics graphics) {
        if (state != 7) return;
        if (chargeDuration == 0) return;
        final int x = (GameCanvas.width - 72) >>> 1;
        graphics.setColor(2037253);
        graphics.fillRect(x - 1, 145, 75, 8);
        graphics.setColor(10125138);
        graphics.drawRect(x, 146, 72, 5);
        graphics.setColor(2037253);
        graphics.drawRect(x + 1, 147, 70, 3);

        graphics.setColor(16768512);
        long diff = (System.currentTimeMillis() - chargeStart) * 68;
        if (chargeDuration <= 0) diff = 68;
        else diff = diff / chargeDuration;
        if (diff > 68) diff = 68;
        graphics.fillRect(x + 2, 148, (int) diff + 1, 2);
    }

    /**
     * Not drawn while charging. The sprite is placed 7 pixels left of and 55 above the on-screen
     * position. animFrame cycles 0 to 3 per call, and the y offset is animFrame plus its low bit,
     * so the marker bobs 0, 2, 2, 4 pixels.
     */
    public final void drawMarker(Graphics graphics) {
        if (state == 7) return;
        int screenX = pixelX - GameMap.cameraX, screenY = pixelY - GameMap.cameraY;
        screenX -= 7;
        screenY -= 55;
        animFrame++;
        if (animFrame >= 4) animFrame = 0;
        screenY += animFrame & 1;
        GameCanvas.markerSprite.draw(graphics, screenX, screenY + animFrame, 0, false);
    }

    /**
     * Eight probe cells stored as [col, row]. Corners 0 and 1 are top-left and top-right at y - 3,
     * x -/+ 4; corners 2 and 3 are bottom-right and bottom-left at y. Corners 4 to 7 are the cells
     * ahead for facings 1, 4, 2 and 3, pushed out by the step size.
     */
    private int[][] corners = new int[8][2];

    /**
     * Must run after every position change, because isPathFree reads only these cached cells.
     */
    private void updateCorners() {
        byte stepX = Entity.steps[speedIndex][0], stepY = Entity.steps[speedIndex][1];
        corners[0][0] = GameMap.colOf(pixelY - 3, pixelX - 4);
        corners[0][1] = GameMap.rowOf(pixelY - 3, pixelX - 4);
        corners[1][0] = GameMap.colOf(pixelY - 3, pixelX + 4);
        corners[1][1] = GameMap.rowOf(pixelY - 3, pixelX + 4);

        corners[2][0] = GameMap.colOf(pixelY, pixelX + 4);
        corners[2][1] = GameMap.rowOf(pixelY, pixelX + 4);
        corners[3][0] = GameMap.colOf(pixelY, pixelX - 4);
        corners[3][1] = GameMap.rowOf(pixelY, pixelX - 4);

        corners[4][0] = GameMap.colOf(pixelY - stepX - 3, pixelX);
        corners[4][1] = GameMap.rowOf(pixelY - stepX - 3, pixelX);
        corners[5][0] = GameMap.colOf(pixelY - 1, pixelX + 4 + stepY);
        corners[5][1] = GameMap.rowOf(pixelY - 1, pixelX + 4 + stepY);
        corners[6][0] = GameMap.colOf(pixelY + stepX, pixelX);
        corners[6][1] = GameMap.rowOf(pixelY + stepX, pixelX);
        corners[7][0] = GameMap.colOf(pixelY - 1, pixelX - 4 - stepY);
        corners[7][1] = GameMap.rowOf(pixelY - 1, pixelX - 4 - stepY);
    }

    /**
     * Moves one step in direction 1 to 8 using Entity.steps[speedIndex]: column 1 for vertical
     * moves, column 0 for horizontal moves, and columns 2 and 3 for diagonal ones. When isPathFree
     * rejects a straight step, that step is undone. If isPathFree slid the position in the
     * meantime, only the slide remains. Facings other than 1 to 4 are never undone here.
     */
    private void step(final byte direction) {
        if (facing != direction) setDirection(direction);
        switch (direction) {
            case 1:
                pixelY -= Entity.steps[speedIndex][1];
                break;
            case 2:
                pixelY += Entity.steps[speedIndex][1];
                break;
            case 3:
                pixelX -= Entity.steps[speedIndex][0];
                break;
            case 4:
                pixelX += Entity.steps[speedIndex][0];
                break;
            case 5:
                pixelX -= Entity.steps[speedIndex][2];
                pixelY -= Entity.steps[speedIndex][3];
                break;
            case 6:
                pixelX += Entity.steps[speedIndex][2];
                pixelY -= Entity.steps[speedIndex][3];
                break;
            case 7:
                pixelX -= Entity.steps[speedIndex][2];
                pixelY += Entity.steps[speedIndex][3];
                break;
            case 8:
                pixelX += Entity.steps[speedIndex][2];
                pixelY += Entity.steps[speedIndex][3];
                break;
        }
        // The probes have to describe the tentative position before isPathFree tests it.
        updateCorners();
        if (isPathFree()) return;
        // blocked: take back the straight step
        switch (facing) {
            default:
                return;
            case 1:
                pixelY += Entity.steps[speedIndex][1];
                return;
            case 2:
                pixelY -= Entity.steps[speedIndex][1];
                return;
            case 3:
                pixelX += Entity.steps[speedIndex][0];
                return;
            case 4:
                pixelX -= Entity.steps[speedIndex][0];
                return;
        }
    }

    // true only when the way ahead is free; a blocked corner may slide the position diagonally
    private boolean isPathFree() {
        // For each straight facing, the two leading corners are checked first (facing 1 uses 1 and
        // 0, 2 uses 2 and 3, 3 uses 0 and 3, 4 uses 1 and 2), then the probe ahead.
        // GameMap.beginCheck runs before every isWalkable call. If both corners are free but the
        // cell ahead is blocked, a diagonal slide to one side is tried, then to the other. If
        // exactly one corner is blocked, the slide goes toward the free one. A slide that does not
        // fit is undone before returning false.
        switch (facing) {
            case 1:
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[4][1], corners[4][0])) {
                            return true;
                        }
                        // Example for facing 1 with both top corners free and the cell above
                        // blocked. step has already moved up by column 1, and this moves by minus
                        // column 2 and minus column 3. If corner 0 is now free the switch breaks
                        // and false is returned, so step takes back the upward move, leaving a net
                        // up-left slide.
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                            break;
                        }
                        // The up-left slide is blocked, so it is undone and an up-right slide is
                        // tried; if that is blocked too, it is undone and the step is refused.
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                // Only the top-right corner is blocked, so the character slides up-left when that
                // fits.
                GameMap.beginCheck();
                if (!GameMap.isWalkable(corners[1][1], corners[1][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                            break;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                // Only the top-left corner is blocked, so the character slides up-right when that
                // fits.
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                    GameMap.beginCheck();
                    if (!GameMap.isWalkable(corners[0][1], corners[0][0])) {
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                break;
            // Facing 2 mirrors facing 1 using the bottom corners 2 and 3 and probe 6, with slides
            // going down-left or down-right.
            case 2:
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[6][1], corners[6][0])) {
                            return true;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                            break;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                GameMap.beginCheck();
                if (!GameMap.isWalkable(corners[2][1], corners[2][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                            break;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                    GameMap.beginCheck();
                    if (!GameMap.isWalkable(corners[3][1], corners[3][0])) {
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                break;
            // Facing 3 uses corners 0 and 3 and probe 7, with slides going up-left or down-left.
            case 3:
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[7][1], corners[7][0])) {
                            return true;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                            break;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                            break;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                    GameMap.beginCheck();
                    if (!GameMap.isWalkable(corners[3][1], corners[3][0])) {
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[0][1], corners[0][0])) {
                            break;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                GameMap.beginCheck();
                if (!GameMap.isWalkable(corners[0][1], corners[0][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[3][1], corners[3][0])) {
                            break;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                break;
            // Facing 4 uses corners 1 and 2 and probe 5, with slides going up-right or down-right.
            case 4:
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[5][1], corners[5][0])) {
                            return true;
                        }
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                GameMap.beginCheck();
                if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                    GameMap.beginCheck();
                    if (!GameMap.isWalkable(corners[2][1], corners[2][0])) {
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[1][1], corners[1][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                GameMap.beginCheck();
                if (!GameMap.isWalkable(corners[1][1], corners[1][0])) {
                    GameMap.beginCheck();
                    if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                        pixelX += Entity.steps[speedIndex][2];
                        pixelY += Entity.steps[speedIndex][3];
                        updateCorners();
                        GameMap.beginCheck();
                        if (GameMap.isWalkable(corners[2][1], corners[2][0])) {
                            break;
                        }
                        pixelX -= Entity.steps[speedIndex][2];
                        pixelY -= Entity.steps[speedIndex][3];
                        return false;
                    }
                }
                break;
            default:
                System.out.println("Error!! Player:canMove()");
                break;
        }
        // Every case that reaches here returns false, including after a successful slide, with the
        // probes refreshed for the final position.
        updateCorners();
        return false;
    }

    /**
     * Accepts slot index 0 to 8 and value -1 (empty), 0 to 14 (skills) or 15 to 17 (items);
     * anything out of range is logged and ignored. The slot is flagged not ready until
     * updateHotkeyReady recomputes it on the next frame, and the arrays must already exist from
     * loadHotkeys.
     */
    public static void defineKey(int index, int skillId) {
        if (index < 0 | index >= 9) {
            System.err.println("Error in Player.defineKey:" + index);
            return;
        }
        if (skillId < -1 | skillId > 17) {
            System.err.println("Error in Player.defineKey:" + index);
            return;
        }
        hotkeys[index] = (byte) skillId;
        hotkeyReady[index] = false;
    }

    /**
     * Loads the nine slot values stored under the player id followed by sc. A missing record, or
     * one of another length, gives slot 0 the normal attack (0) and leaves slots 1 to 8 empty
     * (-1). All ready flags start false except slot 0.
     */
    private static void loadHotkeys() {
        hotkeys = null;
        hotkeyReady = null;
        hotkeys = Utils.loadRecord(getInstance().id + "sc");
        if (hotkeys == null || hotkeys.length != 9) {
            hotkeys = new byte[9];
            hotkeys[0] = 0;
            for (int i = 1; i < 9; ++i) hotkeys[i] = -1;
        }

        hotkeyReady = new boolean[9];
        hotkeyReady[0] = true;
    }


    /**
     * Portal rows hold the tile row at index 0 and the column at index 1, and a row value of -1
     * ends the list early. Standing on a portal stops position reports, records portalIndex, puts
     * the character in state 0, sends 0x2000100 and 0x20000100, and opens menu 3. Nothing happens
     * in states 5 and 4.
     */
    private void checkPortals() {
        if (state == 5
                || state == 4) return;
        for (int count = GameMap.portals.length, i = 0; i < count; ++i) {
            if (GameMap.portals[i][0] == -1) return;
            if (GameMap.portals[i][1] == tileCol && GameMap.portals[i][0] == tileRow) {
                saveEnabled = false;
                GameMap.portalIndex = (byte) i;
                setState((byte) 0);
                GameCanvas.connection.send(0x2000100);
                GameCanvas.connection.send(0x20000100);
                GameCanvas.screen.setScreenState((byte) 8);
                GameCanvas.screen.openMenu((byte) 3);
                break;
            }
        }
    }

    /**
     * Only clears the reference; a later getInstance builds a new object.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Fills hp, mana and shown hp up to their maximums.
     */
    private static void restoreStats() {
        Entity player = getInstance();
        player.hp = player.maxHp;
        player.mana = player.maxMana;
        player.shownHp = player.maxHp;
    }

    /**
     * Makes sure the instance exists, then refills its hp and mana.
     */
    public static void resetPlayer() {
        getInstance();
        restoreStats();
    }

    // level of skills 1-14
    public static byte[] skillLevels = new byte[14];
    // cooldown start times by skill id 0-14, 0 when not cooling down
    public static long[] skillCooldowns = new long[15];
    // counts up to 30; normal attacks and interactions need it at 30
    public static byte actionCooldown = 30;

    /**
     * Checks only skills placed in a hotkey slot, and only ids 1 to 14 with a nonzero column 5
     * cooldown (in seconds) and a start stamp. Elapsed whole seconds are compared, so a 5 s
     * cooldown started at T clears at T + 5000 ms and not at T + 4999. Clearing zeroes the stamp
     * and flags that slot ready. A clock reading earlier than the stamp calls
     * GameCanvas.onClockTampered and keeps the stamp.
     */
    private static void updateSkillCooldowns(final Entity any) {
        for (int i = 0, skill; i < hotkeys.length; ++i) {
            skill = hotkeys[i];

            if (skill < 0 || skill > 14) continue;
            final short[] data;
            final short skillCD = (data = getSkillData(any.skillClass, skill))[5];
            if (skill == 0 || skillCD == 0) continue;
            if (skillCooldowns[skill] == 0L) continue;
            if ((System.currentTimeMillis() - skillCooldowns[skill]) < 0) {
                GameCanvas.onClockTampered();
                continue;
            }

            if (((System.currentTimeMillis() - skillCooldowns[skill]) / 1000) >= skillCD) {
                hotkeyReady[i] = true;
                skillCooldowns[skill] = 0L;
            }
        }

    }

    /**
     * Returns true for id 0, for skills with no cooldown in column 5, or when no stamp is set.
     * Whenever a stamp exists the result is false regardless of the elapsed time, so readiness
     * returns only after updateSkillCooldowns zeroes the stamp.
     */
    private static boolean isSkillReady(final Entity any, final int skillId) {
        if (skillId > 14 || skillId < 0) return false;
        final short[] data;
        final short skillCD;
        if (((skillCD = (data = getSkillData(any.skillClass, skillId))[5]) == 0) || skillId == 0) return true;

        if (skillCooldowns[skillId] == 0L) return true;
        if (((System.currentTimeMillis() - skillCooldowns[skillId]) / 1000) >= skillCD) {
            System.out.println("skillCDCheck err");
            return false;
        }
        return false;
    }

    /**
     * Stamps the current time for ids 1 to 14 that have a cooldown. An existing stamp is kept, so
     * repeated calls do not extend the cooldown.
     */
    public static void startSkillCooldown(final Entity any, final int skillId) {
        if (skillId > 14 || skillId < 0) return;
        final short[] data;
        final short skillCD;
        if (((skillCD = (data = getSkillData(any.skillClass, skillId))[5]) == 0) || skillId == 0) return;

        if (skillCooldowns[skillId] != 0L) return;
        skillCooldowns[skillId] = System.currentTimeMillis();
    }

    /**
     * Column 1 of the skill row is the target type, and column 0 must be 3 for any skill to pass.
     * A real target is required unless the type is 6 or 4, and entities of types 3 and 5 never
     * count as skill targets.
     */
    private boolean canTarget(final Entity cp, final Entity ct, final int skillId, final boolean autoOk) {
        final short[] data;
        final short targetType = (data = getSkillData(cp.skillClass, skillId))[1];
        // With autoOk set, the current target id (or -1) must equal savedTargetId from the key
        // press; a target change during the charge cancels the cast.
        if (autoOk && savedTargetId != (World.target != null ? World.target.id : -1)) return false;
        if ((ct != null && ct.entityType != 3 && ct.entityType != 5) || targetType == 6 || targetType == 4) {
            if (data[0] != 3)
                return false;
            // Type 7 needs an enemy and type 8 never passes. Types 2 and 5 need a non-enemy that
            // is not in state 5 or 4. Type 3 needs a different non-enemy, in state 5 or 4 for the
            // revive skill and outside those states for every other skill. All other types pass.
            if (targetType == 7) {
                if (!Utils.areEnemies(cp, ct))
                    return false;
            } else if (targetType == 8)
                return false;
            else if (targetType == 2) {
                if (Utils.areEnemies(cp, ct)) return false;
                if ((ct.state == 5 || ct.state == 4)) return false;
            } else if (targetType == 3) {
                if (cp == ct) return false;
                if (Utils.areEnemies(cp, ct)) return false;
                // skill 13 of classes 3 and 4 only works on a target in state 4 or 5
                final boolean revive = (cp.skillClass == 3 || cp.skillClass == 4) && skillId == 13;
                if (ct.state == 5 || ct.state == 4) {
                    if (!revive) return false;
                } else if (revive) return false;
            } else if (targetType == 5) {
                if (Utils.areEnemies(cp, ct)) return false;
                if (ct.state == 5 || ct.state == 4) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Nine slot values, null until loadHotkeys runs; slot 0 cannot be reached from the number
     * keys.
     */
    public static byte[] hotkeys;
    /**
     * Ready flags parallel to hotkeys, recomputed each frame by updateHotkeyReady.
     */
    public static boolean[] hotkeyReady;
    /**
     * Frames left before item slots unlock again; set to 300 after each item use.
     */
    public static short hotkeyLockTimer = 0; // frames

    /**
     * -1 means nothing is selected; hasSelection, followSelection and handleMovingInput all test
     * for it.
     */
    public int selectedIndex = -1;

    /**
     * Cost is column 3 plus level times column 6, with the level taken from skillLevels[skillId -
     * 1]; for example, base 10 at level 2 with 5 per level gives 20. Ids outside 1 to 14,
     * including the normal attack 0, and classes without a table cost 0.
     */
    public final int getSkillCost(final int index) {
        int skillId;
        if ((skillId = (int) index) < 1 || skillId > 14) return 0;
        final short[] data;
        if ((data = getSkillData(skillClass, skillId)) == null)
            return 0;
        return data[3] + Player2.skillLevels[skillId - 1] * data[6];
    }

    public final boolean hasSelection() {
        if (selectedIndex == -1) return false;
        return true;
    }

    /**
     * States 5 and 4 are kept as they are; any other state returns to standing.
     */
    public final void clearSelection() {
        selectedIndex = -1;
        if (state == 5 || state == 4) return;
        setState((byte) 0);
    }

    /**
     * Selecting also starts moving, and followSelection chases the selection from the next frame
     * on.
     */
    public final void selectItem(final int item) {
        selectedIndex = item;
        setState((byte) 1);
    }

    private void followSelection() {

        if (selectedIndex == -1) return;

        moveToSelection();
        return;
    }

    public final boolean isRestState() {
        if (state == 4) return true;
        return false;
    }

    /**
     * Waypoints as [row, col], with the first entry being the next one; null or empty means there
     * is no path.
     */
    public int[][] path;
    public boolean autoMove;

    /**
     * Asking for the current tile plans nothing; otherwise the PathFinder result replaces any
     * existing path.
     */
    public final void planPathTo(final int destRow, final int destCol) {
        if (destRow == tileRow && destCol == tileCol) return;
        path = PathFinder.getInstance().findPath(tileRow, tileCol, destRow, destCol);
    }


    /**
     * Drops waypoints that are already reached, then turns toward the next one and returns true in
     * state 1. Tile deltas map to step directions as follows: row and column both up gives 2, row
     * up and column down 4, row up only 8, row down and column up 3, both down 1, row down only 5,
     * column up only 7, and column down only 6. With no path left, or with autoMove off, the
     * character stands and false is returned.
     */
    private final boolean followPath() {
        while (path != null && path.length > 0 && autoMove) {
            setState((byte) 1);

            final int dy = path[0][0] - tileRow;
            final int dx = path[0][1] - tileCol;
            if (dy == 0 && dx == 0) {
                // waypoint reached, go on with the next one
                path = PathFinder.remove(path, 0, -1);
                continue;
            } else if (dy > 0) {
                if (dx > 0) setDirection((byte) 2);
                else if (dx < 0) setDirection((byte) 4);
                else setDirection((byte) 8);
            } else if (dy < 0) {
                if (dx > 0) setDirection((byte) 3);
                else if (dx < 0) setDirection((byte) 1);
                else setDirection((byte) 5);
            } else {
                if (dx > 0) setDirection((byte) 7);
                else if (dx < 0) setDirection((byte) 6);
            }

            return true;
        }
        setState((byte) 0);
        return false;
    }

    /**
     * Takes one step in the direction followPath chose, then updates the tile and makes the camera
     * follow the new pixel position.
     */
    private void updatePathMovement() {
        if (followPath())
            step(getFacing());
        updateTile(Entity.rowAt(pixelX, pixelY), Entity.colAt(pixelX, pixelY));
        GameMap.follow(Entity.rowAt(pixelX, pixelY), Entity.colAt(pixelX, pixelY));
    }

    private byte getFacing() {
        return facing;
    }

    // sends position updates while true
    public boolean saveEnabled = true;
    /**
     * Last number key 1 to 8 seen by tryUseHotkey, used directly as the slot index.
     */
    private byte pressedKey = 0;

    /**
     * Marker bob counter cycling 0 to 3.
     */
    private byte animFrame = 0;
    /**
     * Target id at the hotkey press, compared by canTarget when a charge ends.
     */
    private int savedTargetId;
    public static int pendingSlot = -1;
    /**
     * Last Guard.check result stored by update.
     */
    public static int checkValue = 0;
    /**
     * update spins forever once this count passes 300.
     */
    public static short errorCount = 0;

}
