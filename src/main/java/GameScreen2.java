/*
 * Runs the game's main loop on a MIDP canvas. A worker thread, started by start and stopped by
 * clearing gameThread, dispatches incoming network messages, runs the per-state logic in tick, and
 * repaints, then sleeps so each frame takes at least 120 ms. The byte gameState picks both what
 * paint draws and where keyPressed sends input, and setState changes it, tearing down the UI
 * managers when entering the world or title state. Key events are packed into the static bitmask
 * keyState, and consumeKey lets any class poll a key by its bit number. The static load methods
 * free their old arrays and call System.gc before filling sprite and image data from resources,
 * and handleTimeout runs after every paint to drop back to the title after a long wait on the
 * server.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The same object is both the canvas that gets painted and the Runnable its game thread runs; the
 * constructor stores it in the static instance so other classes can reach it.
 */
public final class GameScreen2 extends FixedSizeCanvas implements Runnable {
    /**
     * The run loop keeps going only while this equals the thread running it, so setting it to null
     * or starting a new thread ends the old loop at its next check.
     */
    private volatile Thread gameThread;
    /**
     * Holds one bit per key currently held down; keyPressed sets bits and keyReleased clears them,
     * using the bit layout given in keyPressed.
     */
    public static int keyState = 0;
    /**
     * Reset to the whole of keyState on every press, and consumeKey clears a bit once it has been
     * used, so a set bit here marks a press that no handler has taken yet.
     */
    public static int pressedKeys = 0;

    /**
     * Holds one start time in milliseconds per timer slot. Only slot 0 is used, by the logo
     * sequence, and 0 means the slot was never started or has just fired.
     */
    private long[] actionTimers = new long[1];
    private Image logoImage = null;
    /**
     * Tells which logo image to load next. It runs 0 to 2, and reaching 2 ends the logo sequence.
     */
    private byte logoIndex = 0;
    /**
     * Holds the selected title menu entry, kept within the bounds of ResourceLoader.menuLabels by
     * the wrapping in handleTitleInput.
     */
    private byte menuIndex = 0;
    public static GameScreen2 instance;
    public static NetworkConnection engine;
    /**
     * Counts frames from 0 to 599 and wraps in tick, so it can be used for effects that repeat
     * every 600 frames.
     */
    public static int frameCounter;
    public static boolean serverWaiting = false;
    public static int loadingProgress;
    public static boolean[] unlockedFlags = new boolean[3];
    public static TileSprite[] panelArray = new TileSprite[7];
    public static TileSprite activePanel;
    public static Image titleImage;
    public static TileSprite bottomBar;
    public static TileSprite topBar;
    public static byte mode = 0;
    private long logicClock;
    public static String[] noticeLines;
    public static int idleWriteTicks;
    public static int waitCount = 0;
    public static int menuPlayerId = -1;
    public static boolean[] flags = new boolean[5];
    public static boolean timedOut;
    /**
     * These header key fields are cleared together in setState whenever the title state is
     * entered.
     */
    public static byte[] headerKeys = null;
    public static byte[] oldHeaderKeys = null;
    public static byte headerKeyIndex = -1;
    public static byte oldHeaderKeyIndex = -1;
    public static byte ackedHeaderKeyVersion = 0;
    public static byte headerKeyVersion = 0;
    public static String lastMessage;
    public static boolean submitting;
    /**
     * drawLog advances this once per paint; onBackKey resets it, and it wraps once it passes 260.
     */
    public static int scrollOffset = 0;
    public static Image[] manImages;
    /**
     * Slots 0 to 3 hold the "w" set and slots 4 to 7 the "b" set, as filled by loadMapSet.
     */
    public static short[][][] frameData;
    public static short[][][] meshData;
    public static short[][] paletteData;
    public static Image[] monsterImages;
    public static short[][][] monsterFrames;
    public static short[][][] monsterMeshes;
    public static short[][] monsterPalettes;
    public static Image[] npcImages;
    /**
     * The constructor fixes these at 176 by 204; paint and the dialog layer use them in place of
     * the canvas's reported size.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * drawTitle uses these two values to place the two characters inside each 25 by 60 menu box.
     */
    public static int logoOffset = 17;
    public static int lineHeight = 17;
    public static Font defaultFont;
    /**
     * Selects the screen; paint handles states 1, 2, 3, 6, 8, 9, 10, 11, 14, 15 and 17, and
     * keyPressed routes input for states 2, 3, 6, 8, 14 and 15.
     */
    public byte gameState;
    /**
     * Milliseconds the last frame spent on dispatch, logic and painting, measured before the
     * pacing wait.
     */
    public long frameTime;

    public GameMidlet midlet = null;

    /**
     * Registers this object as the shared instance and fetches the network and entity singletons
     * before anything else, then sets fixed screen geometry, default options and the first state.
     */
    public GameScreen2(GameMidlet owner) {
        try {
            GameScreen2.instance = this;
            GameScreen2.engine = NetworkConnection.getInstance();
            EntityManager.getInstance();
            this.midlet = owner;
            try {
                // The field is cleared first, so if the property read fails it stays null and
                // enabled is left as it was.
                GameData.localServer = null;
                // getAppProperty reads the application's descriptor attribute; enabled is only
                // ever switched on here, never off.
                GameData.localServer = ((MIDlet)this.midlet).getAppProperty("LocalServer");
                if (GameData.localServer != null) {
                    GameData.enabled = true;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            GameScreen2.screenWidth = 176;
            GameScreen2.screenHeight = 208 - 4;
            GameScreen2.defaultFont = Font.getDefaultFont();
            // Starts in the logo state. Because gameState is still 0, the title-image release in
            // setState does not fire.
            this.setState((byte)1);
            byte[] readBytes;
            // The KEYSETUP record is used only if it is exactly two bytes; any nonzero byte means
            // true. Otherwise both options keep their defaults.
            if ((readBytes = ResourceLoader.loadBytes("KEYSETUP")) != null && readBytes.length == 2) {
                GameData.allowTeamInvite = (readBytes[0] != 0);
                GameData.allowDuel = (readBytes[1] != 0);
            }
            final byte[] readBytes2;
            // Unlike KEYSETUP, the single CONNECT byte is inverted, so a stored 0 turns friend
            // requests on and any other value turns them off.
            if ((readBytes2 = ResourceLoader.loadBytes("CONNECT")) != null && readBytes2.length == 1) {
                GameData.allowFriendRequests = (readBytes2[0] == 0);
            }
            // The dialog layer gets the same 176 by 204 geometry, so its bars and text line up
            // with this canvas.
            DialogManager.font = GameScreen2.defaultFont;
            DialogManager.screenWidth = (short)GameScreen2.screenWidth;
            DialogManager.screenHeight = (short)GameScreen2.screenHeight;
            DialogManager.barHeight = 18;
            DialogManager.charWidth = 17;
            // These starting flags are the same ones handleWorldInput sets for display mode 1, so
            // the first press of digit 0 moves on to mode 2.
            GameData.displayMode = 1;
            GameData.showOtherPlayers = true;
            GameData.showNames = false;
            GameData.modeFlagSecond = true;
            GameData.modeFlagAlways = true;
            GameData.modeFlagThird = true;
            GameData.modeFlagFourth = true;
            GameData.modeFlagFifth = true;
            SkillTreeScreen.lockIcon = ResourceLoader.loadImage("/skillpanle.png");
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Synchronized on this, like stopThread and the run loop's locked sections. Calling it again
     * replaces gameThread, so the earlier loop exits at its next check.
     */
    public final synchronized void start() {
        (this.gameThread = new Thread(this)).start();
    }
    
    private synchronized void stopThread() {
        this.gameThread = null;
    }
    
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        System.out.println(new StringBuffer().append("main:").append(currentThread).toString());
        // The loop ends once stopThread or a later start changes gameThread.
        while (currentThread == this.gameThread) { 
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                synchronized (this) {
                    // Incoming messages are handled under the same monitor the pacing wait uses,
                    // so they never run during another locked section of this object.
                    GameScreen2.engine.dispatchIncoming();
                }
                // The logic clock moves a fixed 120 per frame whatever the real elapsed time, so
                // it counts frames in milliseconds rather than tracking wall time.
                this.logicClock += 120L;
                this.tick();
                this.repaint();
                // serviceRepaints blocks until paint has finished, so the measured frameTime
                // includes drawing.
                this.serviceRepaints();
                // Each frame takes at least 120 ms
                if ((this.frameTime = System.currentTimeMillis() - currentTimeMillis) < 120L) {
                    synchronized (this) {
                        // wait releases this object's monitor while sleeping, and a notify on this
                        // would end the sleep early.
                        this.wait(120L - this.frameTime);
                    }
                }
                else {
                    Thread.yield();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Only the world state, 3, runs game logic each frame. Other states, including 17 which also
     * draws the world, only advance the frame counter.
     */
    private void tick() {
        if (++GameScreen2.frameCounter >= 600) {
            GameScreen2.frameCounter = 0;
        }
        switch (this.gameState) {
            case 3: {
                followPlayer();
                GameScreen.tickMessages();
                break;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        try {
            // The screen is cleared to black first, so any state with no case here shows a blank
            // screen with only the timeout overlay and dialogs.
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            switch (this.gameState) {
                case 1: {
                    this.drawLogo(graphics);
                    break;
                }
                case 2: {
                    this.drawTitle(graphics);
                    break;
                }
                case 3: {
                    this.drawWorld(graphics);
                    break;
                }
                case 6: {
                    drawLog(graphics);
                    break;
                }
                case 8: {
                    drawNotice(graphics);
                    break;
                }
                case 9: {
                    drawMapScene(graphics);
                    break;
                }
                case 10: {
                    // States 10 and 11 hand the whole drawing to GameScreen's loading screens.
                    GameScreen.getInstance().drawMapLoading(graphics);
                    break;
                }
                case 11: {
                    GameScreen.getInstance().drawResourceLoading(graphics);
                    break;
                }
                case 14: {
                    TileMap.drawScreen(graphics);
                    break;
                }
                case 15: {
                    drawDeath(graphics);
                    break;
                }
                case 17: {
                    drawWorld(graphics);
                    // In state 17 the SMS send step advances once per paint call, so its progress
                    // is tied to repaint frequency.
                    SmsRechargeMenu.updateStatus();
                    break;
                }
            }
            // The timeout overlay and then the dialog layer are drawn after the state's own
            // drawing, so they appear on top of it.
            this.handleTimeout(graphics);
            DialogManager.paint(graphics);
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds keyState from the key code and its game action, copies it to pressedKeys, lets the
     * dialog layer see it, and then hands it to the handler for the current state.
     */
    public final void keyPressed(final int n) {
        // Digit, star, pound and soft keys each set their own bit
        switch (n) {
            // Layout: digits 0 to 9 (codes 48 to 57) use bits 0 to 9, star uses bit 15, pound bit
            // 16, -21 bit 17, -22 bit 18 and -8 bit 20.
            case 48: {
                GameScreen2.keyState |= 0x1;
                break;
            }
            case 49: {
                GameScreen2.keyState |= 0x2;
                break;
            }
            case 50: {
                GameScreen2.keyState |= 0x4;
                break;
            }
            case 51: {
                GameScreen2.keyState |= 0x8;
                break;
            }
            case 52: {
                GameScreen2.keyState |= 0x10;
                break;
            }
            case 53: {
                GameScreen2.keyState |= 0x20;
                break;
            }
            case 54: {
                GameScreen2.keyState |= 0x40;
                break;
            }
            case 55: {
                GameScreen2.keyState |= 0x80;
                break;
            }
            case 56: {
                GameScreen2.keyState |= 0x100;
                break;
            }
            case 57: {
                GameScreen2.keyState |= 0x200;
                break;
            }
            case 42: {
                GameScreen2.keyState |= 0x8000;
                break;
            }
            case 35: {
                GameScreen2.keyState |= 0x10000;
                break;
            }
            case -21: {
                GameScreen2.keyState |= 0x20000;
                break;
            }
            case -22: {
                GameScreen2.keyState |= 0x40000;
                break;
            }
            case -8: {
                GameScreen2.keyState |= 0x100000;
                break;
            }
        }
        // Soft keys and the 2/4/5/6/8 digits are not also read as game actions
        if (n != -21 && n != -22 && n != 50 && n != 52 && n != 54 && n != 56 && n != 53) {
            // MIDP game actions map to bits as LEFT to 10, UP to 11, RIGHT to 12, DOWN to 13 and
            // FIRE to 14.
            switch (this.getGameAction(n)) {
                case 2: {
                    GameScreen2.keyState |= 0x400;
                    break;
                }
                case 1: {
                    GameScreen2.keyState |= 0x800;
                    break;
                }
                case 5: {
                    GameScreen2.keyState |= 0x1000;
                    break;
                }
                case 6: {
                    GameScreen2.keyState |= 0x2000;
                    break;
                }
                case 8: {
                    GameScreen2.keyState |= 0x4000;
                    break;
                }
            }
        }
        // Because the whole held set is copied, any keys still held count as fresh presses again
        // for consumeKey.
        GameScreen2.pressedKeys = GameScreen2.keyState;
        // The dialog layer sees the full mask before any state handler acts on it.
        DialogManager.update(GameScreen2.keyState);
        // While a UI layer was drawn in the world state, the key is swallowed whole so that world
        // input does not also act on it.
        if (DialogManager.drawn && this.gameState == 3) {
            GameScreen2.pressedKeys = 0;
            GameScreen2.keyState = 0;
            return;
        }
        switch (this.gameState) {
            case 2: {
                // Title input is handled once and then every key bit is dropped, so one press
                // moves the menu by one step at most.
                this.handleTitleInput();
                clearKeys();
                break;
            }
            case 3: {
                // World input does not clear keys, so consumeKey keeps reporting a held key as
                // long as its keyState bit stays set.
                handleWorldInput();
                break;
            }
            case 6: {
                // In the log screen, bit 18 (key -22) is the only key that does anything.
                this.onBackKey();
                break;
            }
            case 8: {
                // In the notice state, FIRE (bit 14) loads the saved settings and enters the
                // world.
                this.loadSaveData();
                clearKeys();
                break;
            }
            case 14: {
                TileMap.getInstance();
                TileMap.handleInput();
                clearKeys();
                break;
            }
            case 15: {
                // In the death state, pound (bit 16) starts the request; while submitting is set,
                // more presses do nothing, so the request goes out once.
                if (consumeKey((byte)16)) {
                    if (GameScreen2.submitting) {
                        break;
                    }
                    GameScreen2.submitting = true;
                    GameScreen2.engine.send(33557504);
                    DialogManager.showNotice("\u7b49\u5f85", "\u8bf7\u7a0d\u5019\u2026");
                    // Loading progress and the player's phase go back to 0 alongside the request,
                    // while a notice is left showing.
                    GameScreen2.loadingProgress = 0;
                    Player.getInstance().setPhase((byte)0);
                }
                break;
            }
        }
    }
    
    private void onBackKey() {
        // Resetting scrollOffset means the next visit to the log starts its text from the bottom
        // again.
        if (consumeKey((byte)18)) {
            GameScreen2.scrollOffset = 0;
            this.setState((byte)2);
        }
    }
    
    /**
     * Clears the same bits keyPressed sets. Here the game-action lookup runs for every key, so
     * releasing a digit also clears whatever action bit the device maps to it; pressedKeys is left
     * alone, so a press not yet consumed still reports once.
     */
    public final void keyReleased(final int n) {
        switch (n) {
            case 48: {
                GameScreen2.keyState &= 0xFFFFFFFE;
                break;
            }
            case 49: {
                GameScreen2.keyState &= 0xFFFFFFFD;
                break;
            }
            case 50: {
                GameScreen2.keyState &= 0xFFFFFFFB;
                break;
            }
            case 51: {
                GameScreen2.keyState &= 0xFFFFFFF7;
                break;
            }
            case 52: {
                GameScreen2.keyState &= 0xFFFFFFEF;
                break;
            }
            case 53: {
                GameScreen2.keyState &= 0xFFFFFFDF;
                break;
            }
            case 54: {
                GameScreen2.keyState &= 0xFFFFFFBF;
                break;
            }
            case 55: {
                GameScreen2.keyState &= 0xFFFFFF7F;
                break;
            }
            case 56: {
                GameScreen2.keyState &= 0xFFFFFEFF;
                break;
            }
            case 57: {
                GameScreen2.keyState &= 0xFFFFFDFF;
                break;
            }
            case 42: {
                GameScreen2.keyState &= 0xFFFF7FFF;
                break;
            }
            case 35: {
                GameScreen2.keyState &= 0xFFFEFFFF;
                break;
            }
            case -21: {
                GameScreen2.keyState &= 0xFFFDFFFF;
                break;
            }
            case -22: {
                GameScreen2.keyState &= 0xFFFBFFFF;
                break;
            }
            case -8: {
                GameScreen2.keyState &= 0xFFEFFFFF;
                break;
            }
        }
        switch (this.getGameAction(n)) {
            case 2: {
                GameScreen2.keyState &= 0xFFFFFBFF;
                break;
            }
            case 1: {
                GameScreen2.keyState &= 0xFFFFF7FF;
                break;
            }
            case 5: {
                GameScreen2.keyState &= 0xFFFFEFFF;
                break;
            }
            case 6: {
                GameScreen2.keyState &= 0xFFFFDFFF;
                break;
            }
            case 8: {
                GameScreen2.keyState &= 0xFFFFBFFF;
                break;
            }
        }
    }
    
    /**
     * Drops both held and pending keys, so no later consumeKey call sees a press made before this
     * point.
     */
    public static void clearKeys() {
        GameScreen2.keyState = 0;
        GameScreen2.pressedKeys = 0;
    }
    
    // A fresh press is consumed once; a held key keeps reporting true
    public static boolean consumeKey(final byte b) {
        // Example: with FIRE just pressed, pressedKeys has bit 14 (0x4000), so the first call
        // clears it and returns true; later calls fall through to keyState and return true until
        // the key is released.
        if ((GameScreen2.pressedKeys >>> b & 0x1) == 0x1) {
            GameScreen2.pressedKeys &= ~(1 << b);
            return true;
        }
        return (GameScreen2.keyState >>> b & 0x1) == 0x1;
    }
    
    public final void hideNotify() {
    }
    
    /**
     * Saves the old state first so the title-image release below can tell whether the title state
     * was just left.
     */
    public final void setState(final byte b) {
        final byte gameState = this.gameState;
        this.gameState = b;
        // States other than 7, 3 and 2 are only stored, with no side effects.
        if (b == 7) {
            LoginController.getInstance().setState((byte)0);
        }
        else if (b == 3) {
            // resetAll runs on every entry to state 3 or 2, even when the screen is already in
            // that state.
            resetAll();
        }
        else if (b == 2) {
            resetAll();
            // The header key bookkeeping is wiped only when returning to the title, not when
            // entering the world.
            GameScreen2.headerKeys = null;
            GameScreen2.oldHeaderKeys = null;
            GameScreen2.headerKeyIndex = -1;
            GameScreen2.oldHeaderKeyIndex = -1;
            GameScreen2.ackedHeaderKeyVersion = 0;
            GameScreen2.headerKeyVersion = 0;
        }
        // The title image is only kept while the title screen is shown
        if (gameState == 2 && gameState != this.gameState) {
            GameScreen2.titleImage = null;
        }
    }
    
    /**
     * Paints a white screen with the current logo centered and steps through the sequence with
     * timer slot 0.
     */
    private void drawLogo(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight >> 1, 3);
        }
        // Trace: the slot starts at 0, so the first call passes, loads logo_0 and sets logoIndex
        // to 1. After 3000 ms logo_1 loads and logoIndex becomes 2. After another 1000 ms the
        // sequence moves to state 11. So logo_0 shows for 3 s and logo_1 for 1 s.
        int n = 1000;
        if (this.logoIndex == 1) {
            n = 3000;
        }
        if (this.checkTimer(n, (byte)0)) {
            if (this.logoIndex < 2) {
                this.startTimer((byte)0);
                this.logoImage = ResourceLoader.loadImage(new StringBuffer().append("/logo_").append(this.logoIndex).append(".png").toString());
                ++this.logoIndex;
            }
            else {
                this.logoImage = null;
                this.logoIndex = 0;
                this.setState((byte)11);
                // The logo image is released before the collection, so its memory can be freed
                // before resource loading starts.
                System.gc();
            }
        }
    }
    
    /**
     * Sets the engine sequence to -1 on every frame the title is drawn, then draws the title
     * image, a vertical box per menu label, the bottom bar and the version string.
     */
    private final void drawTitle(final Graphics graphics) {
        GameScreen2.engine.sequence = -1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        if (GameScreen2.titleImage == null) {
            // The image is loaded lazily and released by setState once the title state is left, so
            // it is reloaded on each return to the title.
            GameScreen2.titleImage = ResourceLoader.loadImage("/uititle.png");
        }
        graphics.drawImage(GameScreen2.titleImage, 26, 8, 20);
        // With logoOffset 17 this is (25 - 17) >> 1 = 4, the left inset of each character inside
        // its 25-pixel-wide box.
        final int n = 25 - GameScreen2.logoOffset >> 1;
        // With lineHeight 17 this is (60 - 34) >> 2 = 6, so the first character sits at y 116 and
        // the second at 110 + 18 + 17 = 145 inside the box from 110 to 170.
        final int menuLabelIndex = 60 - (GameScreen2.lineHeight << 1) >> 2;
        final int menuLabelLimit = ResourceLoader.menuLabels.length;
        // Each menu entry is a vertical box holding two characters
        for (int index = 0; index < menuLabelLimit; ++index) {
            // Boxes are 25 wide, one every 27 pixels from x 9, which leaves a 2-pixel gap; with
            // six labels the last box ends at x 169.
            final int n4 = 9 + 27 * index;
            graphics.setColor(2427651);
            graphics.fillRect(n4, 110, 25, 60);
            if (index == this.menuIndex) {
                graphics.setColor(14995031);
            }
            else {
                graphics.setColor(10578742);
            }
            graphics.drawRect(n4, 110, 25, 60);
            graphics.setColor(16316576);
            // Each menu label must have at least two characters, since both charAt calls are
            // unguarded.
            graphics.drawChar(ResourceLoader.menuLabels[index].charAt(0), n4 + n, 110 + menuLabelIndex, 20);
            graphics.drawChar(ResourceLoader.menuLabels[index].charAt(1), n4 + n, 110 + menuLabelIndex * 3 + GameScreen2.lineHeight, 20);
        }
        // The bottom bar is centered horizontally and placed 5 pixels above the bottom edge using
        // its own frame height.
        GameScreen2.bottomBar.drawFrameMode(graphics, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - GameScreen2.bottomBar.frameHeight - 5, 17, 0);
        graphics.setColor(16771460);
        // Version is packed one byte per component
        final StringBuffer sb = new StringBuffer(4);
        sb.append("\u7248\u672c  ");
        sb.append(String.valueOf(GameData.version >>> 24)).append(".");
        sb.append(String.valueOf((GameData.version & 0xFF0000) >>> 16)).append(".");
        sb.append(String.valueOf((GameData.version & 0xFF00) >>> 8)).append(".");
        sb.append(String.valueOf(GameData.version & 0xFF));
        graphics.drawString(sb.toString(), GameScreen2.screenWidth >> 1, 2, 17);
    }
    
    /**
     * Bit 14 (FIRE) or bit 17 (key -21) activates the selected entry; bit 10 (LEFT) moves back and
     * bit 12 (RIGHT) forward, wrapping at both ends.
     */
    private void handleTitleInput() {
        if (consumeKey((byte)14) || consumeKey((byte)17)) {
            this.activateMenuItem();
            return;
        } else {
            if (consumeKey((byte)10)) {
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = (byte)(ResourceLoader.menuLabels.length - 1);
                } else { return; }
            }
            else if (consumeKey((byte)12)) {
                ++this.menuIndex;
                if (this.menuIndex == ResourceLoader.menuLabels.length) this.menuIndex = 0;
                else {
                    return;
                }
            }
        }
    }
    
    /**
     * Entry 0 enters state 7, entry 1 sets the login controller to its state 1 with registerFlag
     * 0, entries 2 and 3 build the settings menu in modes 4 and 8, entry 4 opens the log screen
     * and entry 5 quits.
     */
    private void activateMenuItem() {
        switch (this.menuIndex) {
            case 0: {
                this.setState((byte)7);
                return;
            }
            case 1: {
                LoginController.getInstance().setState((byte)1);
                LoginController.registerFlag = 0;
                return;
            }
            case 2: {
                SettingsMenu.setMode((byte)4);
                SettingsMenu.getInstance().buildMenu();
                return;
            }
            case 3: {
                SettingsMenu.setMode((byte)8);
                SettingsMenu.getInstance().buildMenu();
                return;
            }
            case 4: {
                this.setState((byte)6);
                return;
            }
            case 5: {
                // The game thread is released before the MIDlet exits, so the run loop stops at
                // its next check.
                this.stopThread();
                this.midlet.exit();
                break;
            }
        }
    }
    
    /**
     * Draws a fixed title and back label, then scrolls GameData.chatLines up through a clipped
     * band.
     */
    private static void drawLog(final Graphics graphics) {
        final String screenTitle = "\u5929\u52abOnline";
        graphics.setColor(16764533);
        graphics.drawString(screenTitle, GameScreen2.screenWidth >> 1, 3, 17);

        graphics.drawString("\u8fd4\u56de", GameScreen2.screenWidth - DialogManager.charWidth * 2, GameScreen2.screenHeight - DialogManager.barHeight - 2, 20);
        
        // The clip keeps the scrolling lines between 25 pixels from the top and 23 pixels above
        // the bottom, so they don't cover the title or the back label.
        graphics.setClip(0, 0 + 25, GameScreen2.screenWidth, GameScreen2.screenHeight - 25 - 23);
        
        final int n = 0;
        // Lines scroll upwards 5 pixels per frame and wrap around
        ++GameScreen2.scrollOffset;
        // Example: at scrollOffset 10 the first line is at 204 - 50 = 154; after offset 260 it
        // goes back to 0 and the text restarts from the bottom.
        int n2 = GameScreen2.screenHeight - GameScreen2.scrollOffset * 5;
        if (GameScreen2.scrollOffset > 260) {
            GameScreen2.scrollOffset = 0;
        }
        final int n3 = n2;
        int n4 = 0;
        for (int length = GameData.chatLines.length, i = 0; i < length; ++i) {
            // Lines are 23 pixels apart. Lines above y 10 are skipped, and the first line below
            // screenHeight - 5 ends the loop, since every later line is lower still.
            n4 = n3 + i * 23;
            if (n4 < 10) continue;
            if (n4 > GameScreen2.screenHeight - 5) return;
            int color;
            if (i != 9 && i != 14 && GameData.chatLines[i].length() != 2) {
                color = 16774294;
            }
            else {
                color = 16764533;
            }
            graphics.setColor(color);
            graphics.drawString(GameData.chatLines[i], GameScreen2.screenWidth >> 1, n4, 17);
        }
    }
    
    private final void drawWorld(final Graphics graphics) {
        drawWorldLayers(graphics);
    }
    
    /**
     * Layers go map, then effects, then the screen's entities, then the player's health bar at the
     * top-left, each drawn over the one before.
     */
    private static void drawWorldLayers(final Graphics graphics) {
        // The world is not drawn while a full-screen overlay was painted last frame, so only the
        // black background shows.
        if (!DialogManager.focusMatched) {
            TileMap.getInstance().paint(graphics);
            EffectManager.getInstance().paint(graphics);
            GameScreen.renderScreen(graphics);
            GameScreen.drawHealthBar(graphics, Player.getInstance(), 0, 0);
        }
    }
    
    /**
     * Bit 17 acts on the current target. A kind 3 target sends a request carrying its id. A kind 1
     * target opens the menu only when the player's tier equals the target's tier. Bit 18
     * opens menu state 0, bit 15 (star) opens contacts, and bit 0 (digit 0) cycles the display
     * mode.
     */
    private static void handleWorldInput() {
        if (consumeKey((byte)17)) {
            // With no target selected, bit 17 does nothing.
            if (EntityManager.target == null) {
                return;
            }
            if (EntityManager.target.kind == 3) {
                GameMenuController.sceneId = EntityManager.target.id;
                GameScreen2.engine.send(150994944);
            }
            else if (EntityManager.target.kind == 1) {
                if (Player.getInstance().tier != EntityManager.target.tier) {
                    return;
                }
                System.out.println("init menu");
                // The target's id is stored before GameScreen enters menu state 1, so the menu can
                // tell which player it is for.
                GameScreen2.menuPlayerId = EntityManager.target.id;
                GameScreen.getInstance().setState((byte)1);
            }
        }
        else if (consumeKey((byte)18)) {
            System.out.println("init menu");
            GameScreen.getInstance().setState((byte)0);
        }
        else if (consumeKey((byte)15)) {
            ChatManager.getInstance().openContactList();
        }
        else if (consumeKey((byte)0)) {
            // Cycles through the three display modes
            GameData.displayMode++;
            if (GameData.displayMode > 2) {
                GameData.displayMode = 0;
            }
            // Mode 0 shows names, mode 1 hides them, and mode 2 also hides other players and
            // clears every flag except modeFlagAlways.
            switch (GameData.displayMode) {
                case 0: {
                    GameData.showOtherPlayers = true;
                    GameData.showNames = true;
                    GameData.modeFlagSecond = true;
                    GameData.modeFlagAlways = true;
                    GameData.modeFlagThird = true;
                    GameData.modeFlagFourth = true;
                    GameData.modeFlagFifth = true;
                    break;
                }
                case 1: {
                    GameData.showOtherPlayers = true;
                    GameData.showNames = false;
                    GameData.modeFlagSecond = true;
                    GameData.modeFlagAlways = true;
                    GameData.modeFlagThird = true;
                    GameData.modeFlagFourth = true;
                    GameData.modeFlagFifth = true;
                    break;
                }
                case 2: {
                    GameData.showOtherPlayers = false;
                    GameData.showNames = false;
                    GameData.modeFlagSecond = false;
                    GameData.modeFlagAlways = true;
                    GameData.modeFlagThird = false;
                    GameData.modeFlagFourth = false;
                    GameData.modeFlagFifth = false;
                    break;
                }
            }
            GameData.lastSelectedIndex = 0;
        }
    }
    
    /**
     * Closes the connection and then resets GameScreen to state 1; the timeout path in
     * handleTimeout calls it after the title state is set.
     */
    public static void enterScene() {
        GameScreen2.engine.close2();
        GameScreen.getInstance().resetToState((byte)1);
    }
    
    // True once n milliseconds have passed since the timer was started
    private final boolean checkTimer(final int n, final byte b) {
        // Example: a slot started at 10000 with n 1000 reports false until the clock reaches
        // 11000. A slot that has fired is zeroed, so until it is restarted every later call
        // reports true.
        if (this.actionTimers[b] + n > System.currentTimeMillis()) {
            return false;
        }
        this.actionTimers[b] = 0L;
        return true;
    }
    
    private final void startTimer(final byte b) {
        this.actionTimers[b] = System.currentTimeMillis();
    }
    
    /**
     * Draws the same three world layers as drawWorldLayers, but without the focus check and
     * without the health bar.
     */
    private static void drawMapScene(final Graphics graphics) {
        TileMap.getInstance().paint(graphics);
        EffectManager.getInstance().paint(graphics);
        GameScreen.renderScreen(graphics);
    }
    
    /**
     * Draws the world with a centered 150 by 50 panel over it: (176 - 150) >> 1 = 13 gives x 13,
     * with two fixed text lines at y 58 and 77.
     */
    private void drawDeath(final Graphics graphics) {
        drawWorldLayers(graphics);
        drawPanel(graphics, GameScreen2.screenWidth - 150 >> 1, 50, 150, 50);
        graphics.setColor(16768323);
        graphics.drawString("\u4f60\u5df2\u7ecf\u6b7b\u4ea1", GameScreen2.screenWidth >> 1, 50 + 8, 17);
        graphics.drawString("\u6309#\u952e\u8fd4\u56de\u590d\u6d3b\u70b9", GameScreen2.screenWidth >> 1, 77, 17);
    }
    
    /**
     * Fills a rectangle enlarged by 2 pixels on every side, then outlines both the enlarged and
     * the given rectangle to make a double border.
     */
    private static void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(920326);
        graphics.fillRect(n - 2, n2 - 2, n3 + 4, n4 + 4);
        graphics.setColor(6311729);
        graphics.drawRect(n - 2, n2 - 2, n3 + 4, n4 + 4);
        graphics.drawRect(n, n2, n3, n4);
    }
    
    /**
     * noticeLines must be set before this state is drawn. Its lines start at y 34 and are
     * lineHeight + 5 = 22 pixels apart.
     */
    private static void drawNotice(final Graphics graphics) {
        System.gc();
        graphics.setColor(16776960);
        graphics.drawString("\u516c\u3000\u3000\u544a", GameScreen2.screenWidth >> 1, 10, 17);
        graphics.setColor(15718815);
        for (int length = (byte)GameScreen2.noticeLines.length, i = 0; i < length; ++i) {
            graphics.drawString(GameScreen2.noticeLines[i], 5, 34 + i * (GameScreen2.lineHeight + 5), 20);
        }
        graphics.setColor(16776960);
        graphics.drawString("\u6309\u4e2d\u95f4\u952e\u8fdb\u5165\u6e38\u620f", GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 22, 17);
    }
    
    /**
     * Acts only on FIRE (bit 14). The notice text is released first, since the notice screen is
     * left right after.
     */
    private void loadSaveData() {
        if (consumeKey((byte)14)) {
            System.gc();
            GameScreen2.noticeLines = null;
            // "DS" record, as SettingsMenu writes it: five channel bytes, then the allocation byte
            final byte[] bytes;
            // The DS and GS records are keyed by player id. A record with the wrong length is
            // ignored and the current settings stay.
            if ((bytes = ResourceLoader.loadBytes(new StringBuffer().append(Player.getInstance().id).append("DS").toString())) != null && bytes.length == 6) {
                for (int i = 0; i < 5; ++i) {
                    // Example: channel bytes 1,0,1,0,0 set bits 1 and 3 of channelMask; bits are
                    // only ORed in here, never cleared.
                    GameData.channelMask |= bytes[i] << i + 1;
                }
                GameData.currentPhase = bytes[bytes.length - 2];
                GameData.autoAllocate = (bytes[bytes.length - 1] == 1);
            }
            final byte[] readBytes;
            // The GS record counts only if its length matches GameData.gameSettings; a zero byte
            // turns each option on.
            if ((readBytes = ResourceLoader.loadBytes(new StringBuffer().append(Player.getInstance().id).append("GS").toString())) != null && readBytes.length == GameData.gameSettings.length) {
                GameData.showOtherPlayers = (readBytes[0] == 0);
                GameData.showNames = (readBytes[1] == 0);
            }
            // The world state is entered whether or not either record was found. From now on a
            // map change loads the new map at once (MapManager) and goes straight back to it.
            GameScreen2.serverWaiting = true;
            this.setState((byte)3);
        }
    }
    
    /**
     * Centers the map on the player before updating entities, so the update sees this frame's
     * view.
     */
    private static void followPlayer() {
        TileMap.getInstance();
        TileMap.centerOn(Player.getInstance().x, Player.getInstance().y);
        EntityManager.getInstance().updateAll();
    }
    
    // 0 loads the "w" set, 1 the "b" set, 2 both
    public static void loadMapSet(final int n) {
        // The old arrays are dropped and collected before the new ones are allocated, so the old
        // and new data do not have to fit in memory at once.
        GameScreen2.frameData = null;
        GameScreen2.meshData = null;
        GameScreen2.paletteData = null;
        System.gc();
        GameScreen2.frameData = new short[8][][];
        GameScreen2.meshData = new short[8][][];
        GameScreen2.paletteData = new short[8][];
        if (n == 0) {
            // All four slots of a set share the one palette array loaded for it. Slots of a set
            // that is not loaded stay null, and any n other than 0, 1 or 2 leaves all eight empty.
            GameScreen2.paletteData[0] = ResourceLoader.loadPaletteData("/w.pdat");
            for (int i = 0; i < 4; ++i) {
                GameScreen2.paletteData[i] = GameScreen2.paletteData[0];
                GameScreen2.meshData[i] = ResourceLoader.loadMeshData(new StringBuffer().append("/w").append(i).append(".mdat").toString());
                GameScreen2.frameData[i] = ResourceLoader.loadFrameData(new StringBuffer().append("/w").append(i).append(".fdat").toString(), 0);
            }
        }
        else if (n == 1) {
            GameScreen2.paletteData[4] = ResourceLoader.loadPaletteData("/b.pdat");
            for (int j = 4; j < 8; ++j) {
                GameScreen2.paletteData[j] = GameScreen2.paletteData[4];
                GameScreen2.meshData[j] = ResourceLoader.loadMeshData(new StringBuffer().append("/b").append(j).append(".mdat").toString());
                GameScreen2.frameData[j] = ResourceLoader.loadFrameData(new StringBuffer().append("/b").append(j).append(".fdat").toString(), 0);
            }
        }
        else if (n == 2) {
            GameScreen2.paletteData[0] = ResourceLoader.loadPaletteData("/w.pdat");
            for (int k = 0; k < 4; ++k) {
                GameScreen2.paletteData[k] = GameScreen2.paletteData[0];
                GameScreen2.meshData[k] = ResourceLoader.loadMeshData(new StringBuffer().append("/w").append(k).append(".mdat").toString());
                GameScreen2.frameData[k] = ResourceLoader.loadFrameData(new StringBuffer().append("/w").append(k).append(".fdat").toString(), 0);
            }
            GameScreen2.paletteData[4] = ResourceLoader.loadPaletteData("/b.pdat");
            for (int l = 4; l < 8; ++l) {
                GameScreen2.paletteData[l] = GameScreen2.paletteData[4];
                GameScreen2.meshData[l] = ResourceLoader.loadMeshData(new StringBuffer().append("/b").append(l).append(".mdat").toString());
                GameScreen2.frameData[l] = ResourceLoader.loadFrameData(new StringBuffer().append("/b").append(l).append(".fdat").toString(), 0);
            }
        }
    }
    
    // Loads the character images from the man package
    public static void loadManImages(final int n) {
        // Slot 0 holds the "w" image and slot 1 the "b" image. A slot not loaded stays null, and
        // any other n leaves both null.
        GameScreen2.manImages = null;
        System.gc();
        GameScreen2.manImages = new Image[2];
        if (n == 0) {
            GameScreen2.manImages[0] = ResourceLoader.createImage(ResourceLoader.readResource("/man.pkg", "w.png"));
            return;
        }
        if (n == 1) {
            GameScreen2.manImages[1] = ResourceLoader.createImage(ResourceLoader.readResource("/man.pkg", "b.png"));
        }
        else if (n == 2) {
            GameScreen2.manImages[0] = ResourceLoader.createImage(ResourceLoader.readResource("/man.pkg", "w.png"));
            GameScreen2.manImages[1] = ResourceLoader.createImage(ResourceLoader.readResource("/man.pkg", "b.png"));
        }
    }
    
    /**
     * Fills six slots from /mo0 to /mo5, each with its own palette, mesh and frame file, after
     * releasing the old arrays.
     */
    public static void loadMonsterData() {
        GameScreen2.monsterFrames = null;
        GameScreen2.monsterMeshes = null;
        GameScreen2.monsterPalettes = null;
        System.gc();
        GameScreen2.monsterFrames = new short[6][][];
        GameScreen2.monsterMeshes = new short[6][][];
        GameScreen2.monsterPalettes = new short[6][];
        for (int i = 0; i < 6; ++i) {
            GameScreen2.monsterPalettes[i] = ResourceLoader.loadPaletteData(new StringBuffer().append("/mo").append(i).append(".pdat").toString());
            GameScreen2.monsterMeshes[i] = ResourceLoader.loadMeshData(new StringBuffer().append("/mo").append(i).append(".mdat").toString());
            GameScreen2.monsterFrames[i] = ResourceLoader.loadFrameData(new StringBuffer().append("/mo").append(i).append(".fdat").toString(), 0);
        }
    }

    /**
     * Reads mo0.png to mo5.png from the /mo.pkg package into six image slots, after releasing the
     * old array.
     */
    public static void loadMonsterImages() {
        GameScreen2.monsterImages = null;
        System.gc();
        GameScreen2.monsterImages = new Image[6];
        for (int i = 0; i < 6; ++i) {
            GameScreen2.monsterImages[i] = ResourceLoader.createImage(ResourceLoader.readResource("/mo.pkg", new StringBuffer().append("mo").append(i).append(".png").toString()));
        }
    }
    
    /**
     * Loads the image only when the array is null, so later calls keep the first image.
     */
    public static void loadNpcImage() {
        if (GameScreen2.npcImages == null) {
            GameScreen2.npcImages = new Image[1];
            GameScreen2.npcImages[0] = ResourceLoader.loadImage("/npc.png");
        }
    }
    
    /**
     * Most managers are first closed or reset through their live instance and only then have their
     * static instance cleared. TeamManager and ShortcutScreen are only cleared, while ChatManager
     * and GameScreen only close their lists or menus. The input lock is released and memory
     * collected last.
     */
    public static void resetAll() {
        DialogManager.destroy();
        DialogManager.reset();
        FriendManager.getInstance().reset();
        FriendManager.clearInstance();
        NpcPositionPanel.getInstance().close();
        NpcPositionPanel.reset();
        AuctionController.getInstance().reset();
        AuctionController.clearInstance();
        ClanManager.getInstance().reset();
        ClanManager.releaseInstance();
        MailManager.getInstance().reset();
        MailManager.clearInstance();
        LoginController.getInstance().releaseScreens();
        LoginController.resetInstance();
        AttributePanel.getInstance().clearMenu();
        AttributePanel.reset();
        GameMenuController.getInstance().closeMenu();
        GameMenuController.resetInstance();
        DuelManager.getInstance2().reset();
        DuelManager.clearInstance();
        TradeController.getInstance().resetTrade();
        TradeController.clearInstance();
        PetMenu.getInstance().closeAll();
        PetMenu.destroy();
        SettingsMenu.getInstance().close();
        SettingsMenu.resetInstance();
        TeamManager.clearInstance();
        PlayerInventoryUi.getInstance().closePopups();
        PlayerInventoryUi.resetInstance();
        ShortcutScreen.clearInstance();
        ChatManager.getInstance().closeContactList();
        GameScreen.getInstance().closeMenu();
        QuestManager.getInstance().closeTaskList();
        QuestManager.reset();
        DialogManager.dismissNotice();
        Widget.setInputLocked(false);
        System.gc();
    }
    
    // Counts frames while waiting on the server; shows a notice near the limit and returns to the title once it is reached
    private void handleTimeout(final Graphics graphics) {
        // Example: at the 120 ms minimum frame period, the notice shows from frame 1480 (about
        // 177.6 s) and the reset comes at frame 1500 (about 180 s), so the notice is up for about
        // 2.4 s.
        if (GameScreen2.timedOut) {
            ++GameScreen2.waitCount;
            System.out.println(new StringBuffer().append("waitCnt:").append(GameScreen2.waitCount).toString());
            if (GameScreen2.waitCount >= 1500) {
                EntityManager.getInstance();
                EntityManager.clearAll();
                DialogManager.dismissNotice();
                // setState(2) already runs resetAll; the later resetAll and enterScene then close
                // the connection and reset GameScreen.
                this.setState((byte)2);
                GameScreen2.serverWaiting = false;
                resetAll();
                enterScene();
                // The counter is zeroed but timedOut is left as it is, so if it is still set the
                // count starts again from 0.
                GameScreen2.waitCount = 0;
                GameScreen2.loadingProgress = 0;
            }
            else if (GameScreen2.waitCount >= 1480) {
                drawPanel(graphics, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6", GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight >> 1) - 20, 17);
                graphics.drawString("\u8bf7\u91cd\u65b0\u767b\u9646", GameScreen2.screenWidth >> 1, GameScreen2.screenHeight >> 1, 17);
                System.out.println("\u8d85\u65f6");
            }
        }
        else {
            // Any frame with timedOut clear resets the count, so only an unbroken run of timed-out
            // frames reaches the limits.
            GameScreen2.waitCount = 0;
        }
    }
}
