import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5 and 6 in the world, through the keys: walking and the HUD's map coordinates, the
 * minimap and the display modes; targets and their label; the attack (FIRE) that kills a wolf
 * (damage shown, removal, reward); an attack with nothing ahead; death from the bandit's hits and
 * the revive with #; a skill on the hotbar (key 1) that kills the other wolf and levels the player
 * up; key 5 attacking once the key setup says so. The stand-in's village: the player spawns at
 * (200, 105) on tile (10, 10), the wolves stand at (220, 125) and (180, 125), the bandit at
 * (200, 145). Damage: the player 40 + 10 x level (twice for a skill), a monster 6 x level^2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    private static final int WOLF = 60001, WOLF2 = 60002, BANDIT = 60003;
    private static StubWorld world;
    private static StubWorld.Role role;
    /** The module-2 requests the stand-in has received, in order. */
    private static final List<Integer> requests = Collections.synchronizedList(new ArrayList<Integer>());

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.enterWorld("2345", "hero");
        world = Emulator.server.getWorld();
        role = world.check("adgj", "mptw").roles[0];
        // The stand-in's module 2 as it is, noting each request it gets.
        @SuppressWarnings("unchecked")
        Map<Integer, StubModule> modules = (Map<Integer, StubModule>) Emulator.field(Emulator.server.getGame(), "modules");
        final StubModule scene = modules.get(Integer.valueOf(2));
        modules.put(Integer.valueOf(2), new StubModule() {
            public boolean answer(StubSession s, int cmd, StubIn in) throws java.io.IOException {
                requests.add(Integer.valueOf(cmd));
                return scene.answer(s, cmd, in);
            }
        });
    }

    /** What a frame of the screen draws: its strings (and where, inside the clip), its red HP bar widths. */
    static final class Frame extends Graphics {
        final List<String> strings = new ArrayList<String>();
        final Map<String, int[]> visible = new java.util.HashMap<String, int[]>();
        final List<Integer> redBars = new ArrayList<Integer>();
        int lines;
        private int color;
        private int cx, cy, cw = GameScreen2.screenWidth, ch = GameScreen2.screenHeight;

        public void setColor(int rgb) {
            color = rgb;
        }

        public void setColor(int r, int g, int b) {
            color = (r << 16) | (g << 8) | b;
        }

        public int getColor() {
            return color;
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.add(s);
            if (y >= cy && y < cy + ch) {
                visible.put(s, new int[] {x, y});
            }
        }

        public void fillRect(int x, int y, int w, int h) {
            if (color == 0xfe0000 && h == 2) {
                redBars.add(Integer.valueOf(w));
            }
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            lines++;
        }

        // The rest draws nothing here.
        public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
        }

        public void drawRegion(javax.microedition.lcdui.Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }

        public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        }

        public void setClip(int x, int y, int w, int h) {
            cx = x;
            cy = y;
            cw = w;
            ch = h;
        }

        public void clipRect(int x, int y, int w, int h) {
            int right = Math.min(cx + cw, x + w), bottom = Math.min(cy + ch, y + h);
            setClip(Math.max(cx, x), Math.max(cy, y), right - Math.max(cx, x), bottom - Math.max(cy, y));
        }

        public int getClipX() {
            return cx;
        }

        public int getClipY() {
            return cy;
        }

        public int getClipWidth() {
            return cw;
        }

        public int getClipHeight() {
            return ch;
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }
    }

    /** Paints the screen once, as the game's loop does, into a Frame. */
    static Frame paint() {
        Frame f = new Frame();
        synchronized (GameScreen2.instance) {
            GameScreen2.instance.paint(f);
        }
        return f;
    }

    /** Presses the key until the player stands where done says (a step is 5 px across, 4 down). */
    private static void walk(int key, Where done) throws Exception {
        for (int i = 0; i < 12 && !done.at(Player.getInstance()); i++) {
            Emulator.press(key);
        }
        assertTrue(done.at(Player.getInstance()));
    }

    interface Where {
        boolean at(Player p);
    }

    private static int monsterHp(int id) {
        synchronized (world) {
            Integer hp = world.monsterHp.get(Integer.valueOf(id));
            return hp == null ? -1 : hp.intValue();
        }
    }

    /** True while one of the object's damage popups shows this value. */
    private static boolean shows(GameObj o, int value) {
        for (int i = 0; i < o.damagePopups.length; i++) {
            if (o.damagePopups[i][0] == 0 && o.damagePopups[i][2] == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_walkingMovesThePlayerAndTheHudFollows() throws Exception {
        final Player p = Player.getInstance();
        assertEquals(200, p.x);
        assertEquals(105, p.y);
        String place = world.map(StubWorld.START_MAP).name;
        assertTrue(paint().strings.contains(place + " (10, 10)"));
        Emulator.press(Emulator.RIGHT); // facing down: the first press turns
        Emulator.until("turned right", () -> p.direction == 4);
        assertEquals(200, p.x);
        Emulator.press(Emulator.RIGHT);
        Emulator.until("a step", () -> p.x == 205);
        assertTrue(paint().strings.contains(place + " (10, 10)")); // still inside the tile
        Emulator.press(Emulator.RIGHT);
        Emulator.until("a step", () -> p.x == 210);
        assertTrue(paint().strings.contains(place + " (11, 10)"));
        walk(Emulator.RIGHT, q -> q.x == 220);
        assertTrue(paint().strings.contains(place + " (11, 9)"));
        // The position report (every 15 frames on a new tile) reaches the stand-in.
        Emulator.until("position at the stand-in", () -> role.x == 220 && role.y == 105);
        assertTrue(requests.contains(Integer.valueOf(0x02000100)));
        // Up turns, then a tap takes a step, as the other keys do.
        Emulator.press(Emulator.UP);
        Emulator.until("turned up", () -> p.direction == 1);
        Emulator.press(Emulator.UP);
        Emulator.until("a step up", () -> p.y == 101);
        Emulator.press(Emulator.DOWN); // turns to face the wolf below
        Emulator.press(Emulator.DOWN);
        Emulator.until("a step down", () -> p.y == 105);
        assertEquals(2, p.direction);

        // Key 0 cycles the display modes; the low one hides the minimap.
        assertEquals(1, GameData.displayMode);
        int minimap = paint().lines;
        Emulator.press('0');
        assertEquals(2, GameData.displayMode);
        assertTrue(paint().strings.contains("< \u4f4e\u753b\u8d28 >")); // low quality
        assertTrue(paint().lines < minimap);
        Emulator.press('0');
        assertEquals(0, GameData.displayMode);
        assertTrue(paint().strings.contains("< \u9ad8\u753b\u8d28 >")); // high quality
        Emulator.press('0');
        assertEquals(1, GameData.displayMode);
        assertEquals(minimap, paint().lines);
    }

    @Test
    public void b_targetsAreSelectedAndTheirLabelShows() throws Exception {
        final GameObj wolf = EntityManager.findById(WOLF);
        Emulator.press('9'); // the player itself
        assertSame(Player.getInstance(), EntityManager.target);
        for (int i = 0; i < 10 && EntityManager.target != wolf; i++) {
            Emulator.press('#'); // the next near object
        }
        assertSame(wolf, EntityManager.target);
        Frame f = paint();
        assertTrue(f.strings.contains("\u91ce\u72fc 2\u7ea7")); // wolf, level 2
        assertTrue(f.redBars.contains(Integer.valueOf(20))); // its full HP bar
    }

    @Test
    public void c_theAttackKillsTheWolfWhichIsRemovedAndRewards() throws Exception {
        final Player p = Player.getInstance();
        final GameObj wolf = EntityManager.findById(WOLF);
        Emulator.press(Emulator.FIRE);
        Emulator.until("the wolf hit", () -> wolf.hp == 30);
        assertEquals(30, monsterHp(WOLF));
        Emulator.until("its damage shown", () -> shows(wolf, -50));
        Emulator.until("the wolf hits back", () -> p.hp == 76);
        Emulator.until("the player's damage shown", () -> shows(p, -24));
        assertTrue(paint().redBars.contains(Integer.valueOf(20 * 30 / 80)));
        // The next attack waits for the attack timer (30 frames).
        Emulator.until("the attack timer", () -> Player.attackTimer == 30);
        Emulator.press(Emulator.FIRE);
        Emulator.until("the wolf removed", () -> EntityManager.findById(WOLF) == null);
        assertEquals(0, monsterHp(WOLF));
        Emulator.until("the reward", () -> "\u60a8\u83b7\u5f97\u4e86\u7ecf\u9a8c60 \u91d1\u94b120 ".equals(ChatManager.recentMessages[0]));
        assertEquals(60, p.exp); // experience
        assertEquals(100, p.nextExp); // for the next level
        assertEquals(76, p.hp);
        assertEquals(1020, role.money);
        assertSame(p, EntityManager.target); // no target: the player's own label again
    }

    @Test
    public void d_withNoTargetAheadTheAttackSendsNothing() throws Exception {
        final Player p = Player.getInstance();
        Emulator.until("the attack timer", () -> Player.attackTimer == 30);
        int sent = requests.size();
        Emulator.press(Emulator.FIRE); // nothing stands below the player now
        assertSame(p, EntityManager.target);
        Emulator.until("the attack timer", () -> Player.attackTimer == 30);
        Thread.sleep(500);
        assertFalse(requests.subList(sent, requests.size()).contains(Integer.valueOf(0x02000200)));
    }

    @Test
    public void e_theBanditKillsThePlayerWhoRevivesWithPound() throws Exception {
        final Player p = Player.getInstance();
        walk(Emulator.LEFT, q -> q.x == 200 && q.direction == 3);
        walk(Emulator.DOWN, q -> q.y == 121);
        final GameObj bandit = EntityManager.findById(BANDIT);
        Emulator.press(Emulator.FIRE); // selects the bandit ahead
        assertSame(bandit, EntityManager.target);
        Emulator.press(Emulator.FIRE);
        Emulator.until("the bandit hits back", () -> p.hp == 76 - 54);
        assertEquals(70, bandit.hp);
        Emulator.until("the attack timer", () -> Player.attackTimer == 30);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(15, 5000);
        assertTrue(paint().strings.contains("\u4f60\u5df2\u7ecf\u6b7b\u4ea1")); // you have died
        assertEquals(0, p.hp);
        assertEquals(20, monsterHp(BANDIT));

        Emulator.press('#'); // 0x02000C00
        Emulator.waitForState(3, 10000);
        Emulator.until("back in the scene", () -> EntityManager.findById(BANDIT) != null && EntityManager.findById(WOLF) != null);
        assertEquals(200, p.x);
        assertEquals(105, p.y);
        assertEquals(100, p.hp);
        assertEquals(0, p.action);
        assertEquals(20, EntityManager.findById(BANDIT).hp); // still hurt
        assertEquals(80, EntityManager.findById(WOLF).hp); // the dead wolf is back
    }

    @Test
    public void f_aSkillOnTheHotbarKillsTheOtherWolfAndLevelsUp() throws Exception {
        final Player p = Player.getInstance();
        final GameObj wolf = EntityManager.findById(WOLF2);
        synchronized (GameScreen2.instance) {
            Player.defineKey2(0, 1); // skill 1 on key 1, as the shortcut screen sets it
        }
        Emulator.press('9');
        for (int i = 0; i < 10 && EntityManager.target != wolf; i++) {
            Emulator.press('#');
        }
        assertSame(wolf, EntityManager.target);
        Emulator.until("the skill ready", () -> Player.skillReady[0]);
        int sent = requests.size();
        Emulator.press('1');
        assertEquals(5, p.action); // casting (1 s)
        Emulator.until("the wolf removed", () -> EntityManager.findById(WOLF2) == null);
        assertTrue(requests.subList(sent, requests.size()).contains(Integer.valueOf(0x02000200)));
        Emulator.until("the level up", () -> p.grade == 2);
        assertEquals(2, role.level);
        assertEquals(120, p.maxHp);
        assertEquals(120, p.hp); // refilled
        assertEquals(20, p.exp);
        assertEquals(200, p.nextExp);
        assertEquals(1040, role.money);
        // The effects the records attached have played and gone.
        assertTrue(((java.util.Vector) Emulator.field(EffectManager.getInstance(), "effects")).isEmpty());
    }

    @Test
    public void g_key5AttacksOnlyWhenTheKeySetupSaysSo() throws Exception {
        final Player p = Player.getInstance();
        final GameObj wolf = EntityManager.findById(WOLF);
        walk(Emulator.RIGHT, q -> q.x == 220);
        walk(Emulator.DOWN, q -> q.direction == 2); // the wolf below
        int sent = requests.size();
        Emulator.press('5'); // hotbar key 5, empty
        assertSame(p, EntityManager.target);
        assertEquals(0, p.action);

        // Settings, key setup (tab 8, entry 3): the second choice, key 5 attacks.
        Emulator.menu(8, 3);
        Emulator.press(Emulator.DOWN); // past the notice
        Emulator.press(Emulator.DOWN);
        Emulator.press('6');
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.closeMenu();
        assertArrayEquals(new byte[] {0, 1}, ResourceLoader.loadBytes("KEYSETUP"));
        assertTrue(GameData.allowDuel);
        assertFalse(requests.subList(sent, requests.size()).contains(Integer.valueOf(0x02000200)));

        walk(Emulator.DOWN, q -> q.direction == 2);
        assertEquals(220, p.x);
        Emulator.press('5'); // selects the wolf ahead
        assertSame(wolf, EntityManager.target);
        Emulator.press('5');
        Emulator.until("the wolf hit", () -> wolf.hp == 80 - 60);
        Emulator.until("the wolf hits back", () -> p.hp == 120 - 24);
    }
}
