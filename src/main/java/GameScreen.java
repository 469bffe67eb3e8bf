/*
 * Runs the in-game overlay: the option menus opened from the HUD, the per-frame drawing of the
 * HUD, chat lines and minimap, and the step-by-step map and resource loading screens. One shared
 * instance holds the current menu state, the open OptionList and the minimap projection values.
 * Menu events reach handleEvent, which passes selections to handleMenuSelection or
 * handleSelectAction; those send request codes to the engine or open other screens. renderScreen
 * draws the HUD each frame, tickMessages ages the chat lines, and the loading methods do one step
 * per call by advancing GameScreen2.loadingProgress.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Chooses the menu set in openStateMenu and how handleEvent reads events: 0 is the main tab
     * menu and 1 is the action list for the current target.
     */
    private byte state;
    public OptionList menu;
    /**
     * Created lazily by getInstance; releaseInstance drops it, so the next call builds a fresh
     * screen with state 0 and no menu.
     */
    private static GameScreen instance = null;

    /**
     * Counts down in tickMessages; when it passes below zero it is reset to 10 and the oldest chat
     * line may be dropped.
     */
    public static int messageTimer = 10;
    /**
     * Holds the chat lines as Strings. messageTypes holds a Byte channel type at the same index,
     * so both vectors must always be added to and removed from together.
     */
    public static Vector messages = new Vector();
    public static Vector messageTypes = new Vector();

    /**
     * Fixed centre of the minimap near the bottom-right corner, computed once from the screen size
     * known when the class loads.
     */
    private static final int mapCenterX = GameScreen2.screenWidth - 29;
    private static final int mapCenterY = GameScreen2.screenHeight - 100;
    /**
     * Top-left of the minimap. updateMapScale moves it so the map stays centred on
     * mapCenterX/mapCenterY.
     */
    public int mapOriginX = mapCenterX;
    public int mapOriginY = mapCenterY;
    /**
     * Scales are pixels per cell times 1000, so mapToScreenX/Y divide by 2000 to apply both the
     * scale and the halving of the isometric step.
     */
    public int mapScaleX = 0;
    public int mapScaleY = 0;
    public int mapPixelWidth = 0;
    public int mapPixelHeight = 0;
    public int mapCols = 0;
    public int mapRows = 0;

    private GameScreen() {
    }

    public static GameScreen getInstance() {
        if (instance == null)
            instance = new GameScreen();
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }

    /**
     * The old menu is closed before the new state is stored, so no menu of the previous state
     * stays alive. States other than 0 and 1 leave menu null.
     */
    public final void setState(byte state) {
        closeMenu();
        this.state = state;
        openStateMenu();
    }

    private void openStateMenu() {
        switch (state) {
        case 0:
            openMenu(GameData.mainMenuTabNames);
            break;
        case 1:
            openMenu(GameData.playerActions);
            break;
        }
    }

    // 4001 is the id given to menus opened here; -1979841759 selects, -1979841756 cancels
    public final void handleEvent(Event e) {
        // In state 0 a cancel first goes to TeamManager while its member list is shown, then
        // closes an open submenu, and only then closes the whole menu and resets GameScreen2.
        switch (state) {
        case 0:
            switch (e.id) {
            case 4001:
                System.out.println("father menu");
                if (e.type == -1979841759) {
                    System.out.println("select menu");
                    handleMenuSelection(e);
                    return;
                } else if (e.type == -1979841756) {
                    if (TeamManager.getInstance().memberList != null) {
                        TeamManager.getInstance().handleEvent(e);
                        return;
                    }
                    // Passing null to showSubMenu leaves the submenu, so the next cancel reaches
                    // the else branch and closes the top menu.
                    if (menu.subMenu != null) {
                        menu.showSubMenu((String[])null);
                    } else {
                        closeMenu();
                        GameScreen2.resetAll();
                    }
                }
                break;
            }
            break;
        case 1:
            // State 1 is the target action list: select runs handleSelectAction and cancel closes
            // the list and resets GameScreen2.
            System.out.println(new StringBuffer().append("e.Id:").append(e.id).toString());
            System.out.println(new StringBuffer().append("e.type:").append(e.type).toString());
            switch (e.id) {
            case 4001:
                if (e.type == -1979841759) {
                    System.out.println("select menu");
                    handleSelectAction();
                } else if (e.type == -1979841756) {
                    closeMenu();
                    GameScreen2.resetAll();
                }
                break;
            }
            break;
        }
    }

    public final void closeMenu() {
        if (menu != null) {
            menu.destroy();
            menu = null;
        }
    }

    /**
     * Builds and centres a menu and tags it with 4001 so that handleEvent can tell its events
     * apart.
     */
    private void openMenu(String[] actions) {
        menu = new OptionList(actions);
        // The check is an identity comparison with GameData.playerActions, so only the target
        // action list is affected. Item 5 is the entry handled as case 5 in handleSelectAction.
        if (EntityManager.target != null && EntityManager.target.action == 3 && actions == GameData.playerActions) {
            menu.disableItem((byte)5);
        }
        menu.targetId = 4001;
        ((Widget) menu).alive = true;
        // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2. For example a
        // 240 px screen and a 100 px menu give an offset of 70.
        menu.offsetX = DialogManager.screenWidth - menu.width >> 1;
        menu.setY(DialogManager.screenHeight - menu.height >> 1);
    }

    /**
     * Tabs 4, 6, 8, 9 and 10 act in two steps. The first select opens their submenu, and a later
     * select, made while the submenu exists, acts on menu.subMenu.selectedIndex. Tabs 0 to 3, 5
     * and 7 act at once.
     */
    private void handleMenuSelection(Event e) {
        switch (menu.selectedIndex) {
        case 0:
            System.out.println("请求人物属性");
            GameScreen2.engine.send(134217984);
            break;
        case 1:
            System.out.println("请求包裹和装备");
            GameScreen2.engine.send(67109376);
            break;
        case 2:
            ShortcutScreen.mode = 0;
            GameScreen2.engine.send(117440768);
            break;
        case 3:
            PetMenu.getInstance().openPetMenu();
            break;
        case 4:
            if (menu.subMenu == null) {
                menu.showSubMenu(GameData.socialTabNames);
                break;
            } else {
                System.out.println("sub  menu");
                // The chosen social index is also stored as FriendManager.state for entries 0, 2
                // and 3, so the reply can tell which list was asked for.
                int socialIndex = menu.subMenu.selectedIndex;
                switch (socialIndex) {
                case 0:
                    FriendManager.getInstance().state = socialIndex;
                    GameScreen2.engine.send(201328128);
                    break;
                case 1:
                    FriendManager.getInstance().showAddFriendForm();
                    break;
                case 2:
                    FriendManager.getInstance().state = socialIndex;
                    FriendManager.friendMode = 0;
                    GameScreen2.engine.send(201327360);
                    break;
                case 3:
                    FriendManager.getInstance().state = socialIndex;
                    GameScreen2.engine.send(201327616);
                    break;
                case 4:
                    ClanManager clan = ClanManager.getInstance();
                    ClanManager.getInstance();
                    clan.state = 1;
                    GameScreen2.engine.send(251660032);
                    break;
                }
            }
            break;
        case 5:
            QuestManager.getInstance();
            QuestManager.sendQuestRequest();
            break;
        case 6:
            if (menu.subMenu == null) {
                menu.showSubMenu(GameData.mapMenuItems);
                break;
            } else {
                System.out.println("sub  menu");
                switch (menu.subMenu.selectedIndex) {
                case 0:
                    System.out.println("请求世界地图数据...");
                    GameScreen2.engine.send(536871936);
                    DialogManager.showNotice("等待", "请稍候…");
                    break;
                case 1:
                    GameScreen2.engine.send(164626432);
                    DialogManager.showNotice("等待", "请稍候…");
                    break;
                }
            }
            break;
        case 7:
            System.out.println("action in team");
            // The same select event is forwarded, so TeamManager reads the menu itself.
            TeamManager.getInstance().handleEvent(e);
            break;
        case 8:
            if (menu.subMenu == null) {
                menu.showSubMenu(GameData.settingsTabNames);
                break;
            } else {
                switch (menu.subMenu.selectedIndex) {
                case 0:
                    ShortcutScreen.mode = 1;
                    GameScreen2.engine.send(117440768);
                    break;
                case 1:
                    SettingsMenu.setMode((byte)1);
                    SettingsMenu.getInstance().buildMenu();
                    break;
                case 2:
                    SettingsMenu.setMode((byte)0);
                    SettingsMenu.getInstance().buildMenu();
                    break;
                case 3:
                    SettingsMenu.setMode((byte)2);
                    SettingsMenu.getInstance().buildMenu();
                    break;
                }
                break;
            }
        case 9:
            if (menu.subMenu == null) {
                menu.showSubMenu(GameData.menuTabNames);
                break;
            } else {
                switch (menu.subMenu.selectedIndex) {
                case 0:
                    GameScreen2.engine.send(1342178304);
                    break;
                case 1:
                    ServiceScreen.getInstance().mode = 0;
                    ServiceScreen.getInstance().showScreen();
                    break;
                }
                break;
            }
        case 10:
            if (menu.subMenu == null) {
                menu.showSubMenu(GameData.loginMenuActions);
                break;
            } else {
                switch (menu.subMenu.selectedIndex) {
                case 0:
                    // Code 0 tears down the session and sends a request instead of moving to state
                    // 2.
                    resetToState((byte)0);
                    break;
                case 1:
                    GameScreen2.enterScene();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Teardown shared by both codes runs first. Code 0 only sends a request. Code 1 also resets
     * entities, closes the menu and moves GameScreen2 to state 2. One call at a time: the
     * connection's two threads call it as they end, beside the menu's own call.
     */
    public final synchronized void resetToState(byte code) {
        GameScreen2.serverWaiting = false;
        TeamManager.reset();
        DuelManager.endDuel();
        EntityManager.getInstance();
        EntityManager.clearAll();
        TileMap.getInstance().clearActors();
        GameScreen2.loadingProgress = 0;
        MapManager.attackMode = false;
        switch (code) {
        case 0:
            GameScreen2.engine.send(16778496);
            break;
        case 1:
            EntityManager.getInstance();
            EntityManager.reset();
            closeMenu();
            GameScreen2.instance.setState((byte)2);
            LoginController.useLocalServer = true;
            break;
        }
    }

    /**
     * Acts on the target action list. Entries 1, 2, 4 and 5 close the menu after acting, while
     * entries 0 and 3 leave it open.
     */
    private void handleSelectAction() {
        switch (menu.selectedIndex) {
        case 0:
            GameScreen2.engine.send(167772416);
            break;
        case 1:
            FriendManager.getInstance();
            FriendManager.requestList();
            closeMenu();
            break;
        case 2:
            TeamManager.getInstance();
            TeamManager.invite();
            closeMenu();
            break;
        case 3:
            GameObj target = EntityManager.target;
            // With no target nothing happens and the menu stays open.
            if (target == null)
                return;
            else {
                ChatManager.getInstance().startPrivateChat(target.id, target.name);
                break;
            }
        case 4:
            // Same effect as closeMenu, done before the request is sent.
            menu.destroy();
            menu = null;
            GameScreen2.engine.send(218104064);
            break;
        case 5:
            // The duel opponent is taken from the current target, and a local chat notice is set,
            // with the timer restarted so the notice is not cut short.
            if (EntityManager.target == null)
                return;
            DuelManager.opponentId = EntityManager.target.id;
            ChatManager._msgType = 7;
            ChatManager._currentMsg = "已发送切磋邀请!";
            restartMessageTimer();
            closeMenu();
            GameScreen2.engine.send(268435712);
            break;
        }
    }

	public static void restartMessageTimer() 
	{
		resetMessageTimer();
	}

    /**
     * Status icons of the player are drawn in the top bar at x 2, y 22.
     */
    private static void drawPlayerIcons(Graphics g) {
        drawStatusIcons(g, Player.getInstance(), 2, 22);
    }

    private static void drawTargetLabel(Graphics g) {
        // With no other target the label shows the map resource path and the player position as
        // (tileY, tileX). Anchor 24 is TOP|RIGHT, so the text ends at the right edge.
        if (EntityManager.target == null || EntityManager.target == Player.getInstance()) {
            String path = new StringBuffer().append(TileMap.resourcePath).append(" (").append(Player.getInstance().tileY).append(", ").append(Player.getInstance().tileX).append(")").toString();
            g.setColor(0xffffd5);
            g.drawString(path, GameScreen2.screenWidth, 1, 24);
        } else {
            String label = null;
            // Kind 3 shows only the name. Kind 2, and kind 1 of another tier, hide the grade as
            // "??" when it is 8 or more above the player's or is negative. For example target 20
            // against player 10 gives "??级", and 15 against 10 shows 15.
            if (EntityManager.target.kind == 3) {
                label = EntityManager.target.name;
            } else if (EntityManager.target.kind == 2 || (EntityManager.target.kind == 1 && EntityManager.target.tier != Player.getInstance().tier)) {
                if (EntityManager.target.grade - Player.getInstance().grade < 8 && EntityManager.target.grade >= 0) {
                    label = new StringBuffer().append(EntityManager.target.name).append(" ").append(EntityManager.target.grade).append("级").toString();
                } else {
                    label = new StringBuffer().append(EntityManager.target.name).append(" ??级").toString();
                }
            } else {
                label = new StringBuffer().append(EntityManager.target.name).append(" ").append(EntityManager.target.grade).append("级").toString();
            }
            // Colours by kind: 3 is blue, 5 is green, 2 is yellow or red by pendingState, and 1 is
            // green or red. Any other kind keeps white.
            int color = 0xffffff;
            if (EntityManager.target.kind == 3) {
                color = 0xa2ff;
            } else if (EntityManager.target.kind == 5) {
                color = 0xcff00;
            } else if (EntityManager.target.kind == 2) {
                if (EntityManager.target.pendingState == 0) {
                    color = 0xffff00;
                } else {
                    color = 0xff0000;
                }
            } else if (EntityManager.target.kind == 1) {
                // A same-tier kind 1 target is shown green unless it is the player's
                // linked.
                if (EntityManager.target.tier == Player.getInstance().tier && EntityManager.target != Player.getInstance().linked) {
                    color = 0xcff00;
                } else {
                    color = 0xff0000;
                }
            }
            g.setColor(color);
            g.drawString(label, GameScreen2.screenWidth - 2, 1, 24);
            // The target's icons start 50 px from the right edge so they line up under the
            // right-aligned label.
            drawStatusIcons(g, EntityManager.target, GameScreen2.screenWidth - 50, 22);
        }
    }

    /**
     * Draws a name with a 1 px dark shadow and thin HP and MP bars below it. Only the part list of
     * the team uses it.
     */
    private static void drawPlayerNameBar(Graphics g, GameObj target, int offsetX, int y) {
        String name = target.name;
        // Names longer than 3 characters keep only their first 2 plus "...", so a 5-character name
        // becomes 2 characters and the dots.
        if (target.name.length() > 3) {
            name = new StringBuffer().append(target.name.substring(0, 2)).append("...").toString();
        }
        g.setColor(0xffffd5);
        g.drawString(name, offsetX + 2, y, 20);
        g.setColor(0);
        g.drawString(name, offsetX + 3, y + 1, 20);
        g.setColor(0xffffff);
        g.fillRect(offsetX - 1 + 3, y - 1 + 20, 32, 6);
        // Both maxima must be positive to avoid division by zero. The bars are 30 px at full, so
        // 50 of 100 HP fills 15 px.
        if (target.maxHp > 0 && target.maxMp > 0) {
            g.setColor(0xfe0000);
            g.fillRect(offsetX + 3, y + 20, 30 * target.hp / target.maxHp, 2);
            g.setColor(0x49ff);
            g.fillRect(offsetX + 3, y + 2 + 20, 30 * target.mp / target.maxMp, 2);
        }
    }

    /**
     * Only set flags take a slot, so icons pack with no gaps whatever the index of the flag. The
     * fifth set flag (count 4) lands at column 0 of row 1.
     */
    private static void drawStatusIcons(Graphics g, GameObj target, int x, int y) {
        int count = 0;
        int len = target.statusFlags.length;
        for (int i = 0; i < len; i++) {
            if (target.statusFlags[i]) {
                // Icons fill rows of four. Each row is frameWidth+1 px tall, and each set flag i
                // uses frame GameObj.STATUS_ORDER[i].
                GameScreen2.panelArray[3].drawClippedFrame(g, x + GameScreen2.panelArray[3].frameWidth * (count % 4), y + (GameScreen2.panelArray[3].frameWidth + 1) * (count / 4), GameObj.STATUS_ORDER[i], false);
                count++;
            }
        }
    }

    /**
     * The bar sits 25 px above the bottom and fills exp/nextExp of width - 4 px. For example 300
     * of 1200 on a 240 px screen gives 300*236/1200 = 59 px. A zero nextExp draws no fill.
     */
    private static void drawExpBar(Graphics g) {
        if (!GameData.modeFlagSecond) {
            return;
        }
        int y = GameScreen2.screenHeight - 25;
        short width = (short)GameScreen2.screenWidth;
        g.setColor(0);
        g.fillRect(0, y, width, 4);
        g.setColor(0x80673f);
        g.drawRect(0, y, width - 1, 4);
        g.setColor(0xffffff);
        int barWidth = 0;
        int exp = Player.getInstance().exp;
        int totalExp = Player.getInstance().nextExp;
        if (totalExp == 0) {
            barWidth = 0;
        } else {
            barWidth = exp * (width - 4) / totalExp;
        }
        g.fillRect(2, y + 2, barWidth, 1);
    }

    /**
     * Draws 8 skill slots 20 px apart starting at x 11, so slot 7 sits at x 151, in a 21 px strip
     * ending at y.
     */
    private static void drawHotbar(Graphics g, int y, boolean alpha) {
        if (GameData.modeFlagAlways) {
            g.setColor(0);
            g.fillRect(0, y - 21, GameScreen2.screenWidth, 21);
            g.setColor(0xff1331);
            for (int i = 0; i < 8; i++) {
                int x = 31 + 20 * (i - 1);
                int iconY = y - 21 + 2;
                byte skillType = Player.skillKeys[i];
                // skillSet is 1-based, so it is turned into a row index of the pathOffsetsB table.
                int classIndex = Player.getInstance().skillSet - 1;
                int frame;
                // 0 uses frame 18 and -1 draws nothing. Values 15 and up map to 19 onward, so 15
                // gives 19. Others come from the class row at skillSet-1 and column skillType-1.
                if (skillType == 0) {
                    frame = 18;
                } else if (skillType == -1) {
                    frame = -1;
                } else if (skillType > 14) {
                    frame = 19 + skillType - 15;
                } else {
                    frame = SkillTreeScreen.pathOffsetsB[classIndex][skillType - 1];
                }
                if (frame != -1) {
                    GameScreen2.panelArray[5].drawClippedFrame(g, x, iconY, frame, false);
                }
                // With alpha set, slots whose skill is not ready get the lock icon on top.
                if (alpha && !Player.skillReady[i]) {
                    g.drawImage(SkillTreeScreen.lockIcon, x, iconY + 1, 20);
                }
            }
            return;
        }
        // With modeFlagAlways off, only the black strip is drawn at the screen bottom, and y is not
        // used.
        g.setColor(0);
        g.fillRect(0, GameScreen2.screenHeight - 21, GameScreen2.screenWidth, 21);
    }

    private static void drawTeamMembers(Graphics g) {
        if (!GameData.modeFlagThird) {
            return;
        }
        // Each member gets a 28 px row starting at y 13 down the left edge.
        if (TeamManager.members != null) {
            int count = TeamManager.members.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    GameObj member = (GameObj)TeamManager.members.elementAt(i);
                    drawPlayerNameBar(g, member, 0, 28 * i + 13);
                }
            }
        }
    }

    /**
     * Draws through getInstance, so a released instance is recreated here with zeroed minimap
     * values.
     */
    public static void renderScreen(Graphics g) {
        getInstance().drawHud(g);
    }

    /**
     * Draw order sets the layering: the top bar, target and team, the chat box, the hotbar and the
     * exp bar, then the cast and charge bars, the quality notice and last the minimap.
     */
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, 21);
        g.setColor(0x80673f);
        g.drawRect(0, 0, GameScreen2.screenWidth - 1, 20);
        drawPlayerIcons(g);
        drawTargetLabel(g);
        drawTeamMembers(g);
        drawChatBox(g);
        drawHotbar(g, GameScreen2.screenHeight, true);
        drawExpBar(g);
        Player.getInstance().drawCastBar(g);
        Player.getInstance().drawChargeBar(g);
        // lastSelectedIndex works as a frame counter while the quality notice is shown. From 0 it
        // draws for 31 frames, and once it passes 30 it becomes -1, which hides the notice.
        if (GameData.lastSelectedIndex >= 0) {
            String line1 = "";
            String line2 = "";
            switch (GameData.displayMode) {
            case 0:
                line1 = "< 高画质 >";
                line2 = "画面信息多速度较慢";
                break;
            case 1:
                line1 = "< 中画质 >";
                line2 = "画面信息和速度适中";
                break;
            case 2:
                line1 = "< 低画质 >";
                line2 = "画面信息少但速度快";
                break;
            }
            // Each line is drawn black 1 px down and right first, then white on top, for a shadow.
            // Anchor 17 is TOP|HCENTER.
            g.setColor(0);
            g.drawString(line1, (GameScreen2.screenWidth >> 1) + 1, 21, 17);
            g.drawString(line2, (GameScreen2.screenWidth >> 1) + 1, 37, 17);
            g.setColor(0xffffff);
            g.drawString(line1, GameScreen2.screenWidth >> 1, 20, 17);
            g.drawString(line2, GameScreen2.screenWidth >> 1, 36, 17);
            GameData.lastSelectedIndex++;
            if (GameData.lastSelectedIndex > 30) {
                GameData.lastSelectedIndex = -1;
            }
        }
        drawMinimap(g);
    }

    private static void drawMessage(Graphics g, String text, byte type, int x, int y) {
        // The type is used as an index into GameData.channelColors, so it must lie within that
        // table.
        g.setColor(GameData.channelColors[type]);
        g.drawString(text, x, y, 20);
    }

    /**
     * One oldest line is dropped every 11 calls, since the timer goes from 10 down to -1. Lines
     * are only dropped while more than 2 remain, so the two shown rows stay filled.
     */
    public static void tickMessages() {
        messageTimer--;
        if (messageTimer < 0) {
            messageTimer = 10;
            if (messages.size() > 2) {
                messages.removeElementAt(0);
                messageTypes.removeElementAt(0);
            }
        }
    }

    /**
     * The chat box lies just below the map view, at y 20 + viewHeight, with two 20 px rows split
     * by a line. It shows messages 0 and 1, the oldest first.
     */
    private void drawChatBox(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 20 + TileMap.viewHeight, GameScreen2.screenWidth, 65);
        g.setColor(0x80673f);
        g.drawRect(0, 20 + TileMap.viewHeight, GameScreen2.screenWidth - 1, 40);
        g.setColor(0x382b17);
        g.drawLine(0, 20 + TileMap.viewHeight + 20, GameScreen2.screenWidth, 20 + TileMap.viewHeight + 20);
        if (messages.size() > 0) {
            drawMessage(g, (String)messages.elementAt(0), ((Byte)messageTypes.elementAt(0)).byteValue(), 2, 20 + TileMap.viewHeight + 1);
            if (messages.size() > 1) {
                drawMessage(g, (String)messages.elementAt(1), ((Byte)messageTypes.elementAt(1)).byteValue(), 2, 20 + TileMap.viewHeight + 20 + 1);
            }
        }
    }

    public static void resetMessageTimer() {
        messageTimer = 10;
    }

    public static void clearMessages() {
        messages.removeAllElements();
        messageTypes.removeAllElements();
    }

    /**
     * Each call draws the tip text and the bar, then runs the step for the current
     * loadingProgress. Steps up to 3 always advance, while later ones advance only while
     * MapManager.mapLoaded is set.
     */
    public final void drawMapLoading(Graphics g) {
        drawWrappedText(g);
        drawLoadingBar(g, GameScreen2.loadingProgress);
        switch (GameScreen2.loadingProgress) {
        case 0:
            DialogManager.dismissNotice();
            GameScreen2.submitting = false;
            System.out.println("=====地图转换开始！！=====");
            // Tile images and cells of the old map are dropped before the gc call so that their
            // memory can be freed before the new map loads.
            TileMap.tileImages = null;
            TileMap.mapTiles = null;
            System.gc();
            System.out.println("释放资源System.gc()");
            break;
        case 10:
            // Steps 10, 12, 29, 32 and 33 must run in this order: split the map data, ask the
            // server for it, wait for it and build the level, fix the minimap scale and report
            // back, then finish.
            MapManager.splitMapData(MapManager.lowCellCount, MapManager.highCellCount);
            break;
        case 12:
            System.out.println("向服务器发送请求地图data命令 send 0x20000300");
            GameScreen2.engine.send(536871680);
            break;
        case 29:
            if (MapManager.mapDataReady) {
                System.out.println("接到了服务器数据，开始解压并初始化地图数据 rev 0x20000280");
                TileMap.getInstance().setLevel(MapManager.mapId);
                MapManager.mapDataReady = false;
            } else {
                // stay on this step until the map data has arrived
                GameScreen2.loadingProgress--;
            }
            break;
        case 32:
            // The minimap scale needs the new tile counts, which setLevel at step 29 has set.
            updateMapScale();
            System.out.println("告诉服务器完成了初始化操作 send 0x20000200");
            GameScreen2.engine.send(536871424);
            break;
        case 33:
            GameScreen2.submitting = false;
            MapManager.mapLoaded = false;
            System.out.println("=====地图加载完成 等待可见列表添加消息 传输给客户端转移状态。。。。=====");
            break;
        }
        if (GameScreen2.loadingProgress <= 3) {
            GameScreen2.loadingProgress++;
        } else if (MapManager.mapLoaded) {
            GameScreen2.loadingProgress++;
        }
    }

    private static void drawLoadingBar(Graphics g, int progress) {
        g.setColor(11898450);
        if (GameScreen2.instance.gameState == 11) {
            g.drawString("默认连接方式为CMWAP", 10, 60, 20);
            g.drawString("，您可以到主界面设置", 10, 80, 20);
            g.drawString("选项中选择其他连接方", 10, 100, 20);
            g.drawString("式。", 10, 120, 20);
        }
        // Each step is worth 3%, so step 33 shows 100%. Step 0 shows 1% but fills no bar, since
        // 68*1/100 is 0.
        g.drawString(new StringBuffer().append("载入中... ").append(progress * 3 + 1).append("%").toString(), GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 50, 17);
        g.setColor(0x80673f);
        // The frame is 72 px wide, centred with (width - 72) >> 1, and the fill grows to 68 px
        // inside it.
        g.drawRect(GameScreen2.screenWidth - 72 >> 1, GameScreen2.screenHeight - 27, 71, 5);
        g.setColor(0x1f1605);
        g.fillRect((GameScreen2.screenWidth - 72 >> 1) + 2, GameScreen2.screenHeight - 25, 68, 2);
        g.setColor(0xefd99e);
        g.fillRect((GameScreen2.screenWidth - 72 >> 1) + 2, GameScreen2.screenHeight - 25, 68 * (progress * 3 + 1) / 100, 2);
    }

    /**
     * Loads one group of UI resources for each frame, with the black screen hidden behind the bar,
     * and always advances one step. Step 32 moves GameScreen2 to state 2.
     */
    public final void drawResourceLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        switch (GameScreen2.loadingProgress) {
        case 6:
            GameScreen2.loadNpcImage();
            break;
        case 7:
            GameScreen2.panelArray[4] = new TileSprite("ui4.png", "/uiuse.pkg", 5, 7);
            break;
        case 8:
            GameScreen2.panelArray[5] = new TileSprite("ui5.png", "/uiuse.pkg", 16, 16);
            break;
        case 10:
            // With no break here, step 10 also creates panels 3, 2 and 1, which step 12 creates
            // again.
            GameScreen2.panelArray[6] = new TileSprite("ui6.png", "/uiuse.pkg", 10, 10);
            // falls through
        case 12:
            GameScreen2.panelArray[3] = new TileSprite("ui3.png", "/uiuse.pkg", 12, 12);
            GameScreen2.panelArray[2] = new TileSprite("ui2.png", "/uiuse.pkg", 8, 15);
            GameScreen2.panelArray[1] = new TileSprite("ui1.png", "/uiuse.pkg", 27, 10);
            break;
        case 13:
            GameScreen2.panelArray[0] = new TileSprite("ui0.png", "/uiuse.pkg", 20, 18);
            GameScreen2.activePanel = new TileSprite("num.png", "/uiuse.pkg", 7, 10);
            break;
        case 15:
            GameScreen2.bottomBar = new TileSprite("uic.png", "/uimenu.pkg", 84, 9);
            GameScreen2.topBar = new TileSprite("marry.png", "/uiuse.pkg", 14, 13);
            break;
        case 18:
            GameScreen2.loadMapSet(2);
            break;
        case 20:
            GameScreen2.loadManImages(2);
            break;
        case 23:
            GameScreen2.loadMonsterData();
            break;
        case 25:
            GameScreen2.loadMonsterImages();
            break;
        case 32:
            GameScreen2.instance.setState((byte)2);
            break;
        }
        GameScreen2.loadingProgress++;
        drawLoadingBar(g, GameScreen2.loadingProgress);
    }

    private static void drawWrappedText(Graphics g) {
        g.setColor(0xefd99f);
        // The tip is chosen by GameScreen2.mode, wrapped to the screen width less 30 px, and drawn
        // centred from y 40 with lineHeight + 5 between lines.
        String[] lines = TextLabel.wrapText(GameData.tipMessages[GameScreen2.mode], GameScreen2.screenWidth - 30, GameScreen2.defaultFont);
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            g.drawString(lines[i], GameScreen2.screenWidth >> 1, 40 + i * (GameScreen2.lineHeight + 5), 17);
        }
    }

    public static void drawHealthBar(Graphics g, GameObj target, int xOffset, int yOffset) {
        // hp is clamped to maxHp so the red bar never exceeds 20 px. kind 4 is drawn at
        // a fixed corner and ignores the offsets.
        if (target.hp > target.maxHp) {
            target.hp = target.maxHp;
        }
        // Other kinds are placed relative to the camera: 11 px left of the object and 33 px above
        // it, plus the offsets given.
        int x = 0;
        int y = 0;
        if (target.kind != 4) {
            x = target.x - TileMap.scrollX - 11;
            y = target.y - TileMap.scrollY - 33;
        } else {
            x = 5;
            y = 8;
            xOffset = 0;
            yOffset = 0;
        }
        // Kind 2 gets only an HP bar, so only maxHp is checked. Other kinds get HP and MP bars and
        // need both maxima positive. The bars are 20 px at full, so 30 of 60 HP is 10 px.
        if (target.kind == 2) {
            g.setColor(0xffffff);
            g.fillRect(x - 1 + xOffset, y + 3 + yOffset, 22, 4);
            if (target.maxHp > 0) {
                g.setColor(0xfe0000);
                g.fillRect(x + xOffset, y + 4 + yOffset, 20 * target.hp / target.maxHp, 2);
            }
        } else {
            g.setColor(0xffffff);
            g.fillRect(x - 1 + xOffset, y - 1 + yOffset, 22, 6);
            if (target.maxHp > 0 && target.maxMp > 0) {
                g.setColor(0xfe0000);
                g.fillRect(x + xOffset, y + yOffset, 20 * target.hp / target.maxHp, 2);
                g.setColor(0x49ff);
                g.fillRect(x + xOffset, y + 2 + yOffset, 20 * target.mp / target.maxMp, 2);
            }
        }
    }

    /**
     * Only targets of kind 1 or 2 get a bar here. The offsets are passed through unchanged.
     */
    public static void drawTargetHealthBar(Graphics g, int x, int y) {
        if (EntityManager.target != null) {
            if (EntityManager.target.kind == 2 || EntityManager.target.kind == 1) {
                drawHealthBar(g, EntityManager.target, x, y);
            }
        }
    }

    private void drawMinimap(Graphics g) {
        if (!GameData.modeFlagFourth) {
            return;
        }
        // The four corners of the map are projected to draw its diamond outline. The ±1 moves keep
        // the edges one pixel inside the corner points.
        int [][] corners = {{0, 0}, {mapCols, 0}, {mapCols, mapRows}, {0, mapRows}};
        int[] screenXArr = new int[4];
        int[] screenYArr = new int[4];
        for (int i = 0; i < 4; i++) {
            screenXArr[i] = mapToScreenX(corners[i][0], corners[i][1]);
            screenYArr[i] = mapToScreenY(corners[i][0], corners[i][1]);
        }
        g.setColor(0xffffd5);
        g.drawLine(screenXArr[0], screenYArr[0] + 1, screenXArr[1] - 1, screenYArr[1]);
        g.drawLine(screenXArr[1] - 1, screenYArr[1], screenXArr[2], screenYArr[2] - 1);
        g.drawLine(screenXArr[2], screenYArr[2] - 1, screenXArr[3] + 1, screenYArr[3]);
        g.drawLine(screenXArr[0], screenYArr[0] + 1, screenXArr[3] + 1, screenYArr[3]);
        drawObstacles(g);
        g.setColor(0x1ff07);
        // The projection takes tileY as the column and tileX as the row. Members are placed the
        // same way, and those with a negative tile are skipped.
        int playerCol = Player.getInstance().tileY;
        int playerRow = Player.getInstance().tileX;
        g.fillRect(mapToScreenX(playerCol, playerRow), mapToScreenY(playerCol, playerRow), 3, 3);
        g.setColor(0x155ff);
        if (TeamManager.members != null) {
            int memberCount = TeamManager.members.size();
            for (int i = 0; i < memberCount; i++) {
                GameObj member = (GameObj)TeamManager.members.elementAt(i);
                if (member != null) {
                    int mx = mapToScreenX(member.tileY, member.tileX);
                    int my = mapToScreenY(member.tileY, member.tileX);
                    if (member.tileY >= 0 && member.tileX >= 0) {
                        g.fillRect(mx, my, 2, 2);
                    }
                }
            }
        }
    }

    private void drawObstacles(Graphics g) {
        g.setColor(0xfc2400);
        int len = TileMap.slotTable.length;
        for (int i = 0; i < len; i++) {
            int col = TileMap.slotTable[i][0];
            int row = TileMap.slotTable[i][1];
            // A slot is skipped only when both values are -1, which marks an empty entry. Each
            // other slot becomes a 3×3 dot centred on its cell.
            if (col != -1 || row != -1) {
                int screenX = mapToScreenX(col, row);
                int screenY = mapToScreenY(col, row);
                g.fillRect(screenX - 1, screenY - 1, 3, 3);
            }
        }
        drawSpecialPoints(g);
    }

    private void drawSpecialPoints(Graphics g) {
        g.setColor(0xff00ff);
        for (int i = 0; i < TileMap.occupied.length; i++) {
            int col = TileMap.occupied[i][0];
            int row = TileMap.occupied[i][1];
            if (col != -1 || row != -1) {
                int screenX = mapToScreenX(col, row);
                int screenY = mapToScreenY(col, row);
                g.fillRect(screenX - 1, screenY - 1, 3, 3);
            }
        }
    }

    // isometric projection of a map cell onto the minimap; scales are stored times 1000
    private int mapToScreenX(int col, int row) {
        return (col - row) * mapScaleX / 2000 + (mapPixelWidth >> 1) + mapOriginX;
    }

    private int mapToScreenY(int col, int row) {
        return (col + row) * mapScaleY / 2000 + mapOriginY;
    }

    /**
     * Fits the longer side of the map to a fixed size: 50 px wide when there are more columns than
     * rows, else 25 px tall, with x scale twice y scale. For example 100×50 cells gives scaleX
     * 500, scaleY 250 and a height of 12 px, while 40×40 cells gives scaleY 625, scaleX 1250 and a
     * width of 50 px.
     */
    private void updateMapScale() {
        mapCols = TileMap.tileCountX;
        mapRows = TileMap.tileCountY;
        // A zero count returns with the earlier scale and origin kept, though mapCols and mapRows
        // are already set to the new values.
        if (mapCols == 0) {
            return;
        }
        if (mapRows == 0) {
            return;
        }
        if (mapCols > mapRows) {
            mapPixelWidth = 50;
            mapScaleX = mapPixelWidth * 1000;
            mapScaleX /= mapCols;
            mapScaleY = mapScaleX >> 1;
            mapPixelHeight = mapScaleY * mapRows;
            mapPixelHeight /= 1000;
        } else {
            mapPixelHeight = 25;
            mapScaleY = mapPixelHeight * 1000;
            mapScaleY /= mapRows;
            mapScaleX = mapScaleY * 2;
            mapPixelWidth = mapScaleX * mapCols;
            mapPixelWidth /= 1000;
        }
        // The origin is moved back by half the map size so the minimap stays centred on
        // mapCenterX/mapCenterY.
        mapOriginX = mapCenterX - (mapPixelWidth >> 1);
        mapOriginY = mapCenterY - (mapPixelHeight >> 1);
    }
}
