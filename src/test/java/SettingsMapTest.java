/*
 * Runs one game session through steps in name order, each relying on what the previous one left
 * behind. It saves settings from menus into records, walks with the digit keys, moves the world
 * map's marker cursor and takes a portal to the second map. It then goes back to role select,
 * where re-entering must restore the saved settings, and finally to the title, which ends the
 * server-side session.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 24-26: the in-game settings (records GS, DS, KEYSETUP) saved from the world's main menu and
 * read again on the next entry into the world; the world map; a portal to the stand-in's second
 * map; back to role select and to the title (one MIDlet, the methods in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsMapTest {

    /**
     * Runs once for the whole class, and every test continues in the world this entry creates, so
     * no method can run on its own.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.enterWorld("2345", "hero");
    }

    private static ChoiceField[] choices() throws Exception {
        return (ChoiceField[]) Emulator.field(SettingsMenu.getInstance(), "choices");
    }

    private static boolean focused(ChoiceField c) throws Exception {
        PagedMenu m = (PagedMenu) Emulator.field(SettingsMenu.getInstance(), "menu");
        return m.getItem(0).focusedItem == c;
    }

    /**
     * Per-player records are named by the player's id followed by the kind, so with id 12 the game
     * settings load from "12GS".
     */
    private static byte[] record(String kind) {
        return ResourceLoader.loadBytes(Player.getInstance().id + kind);
    }

    @Test
    public void a_gameSettingsHideOtherPlayersAndShowNames() throws Exception {
        assertTrue(GameData.showOtherPlayers); // display mode 1
        assertFalse(GameData.showNames);
        Emulator.menu(8, 2);
        ChoiceField[] c = choices();
        assertEquals(2, c.length);
        assertTrue(focused(c[0]));
        Emulator.press('6'); // other players: off
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(Emulator.field(SettingsMenu.getInstance(), "menu"));
        // The record keeps each choice's selected index: the first moved to 1 and the second
        // stayed at 0. Loading these turns other players off and names on.
        assertArrayEquals(new byte[] {1, 0}, record("GS"));
        assertFalse(GameData.showOtherPlayers);
        assertTrue(GameData.showNames);
        Emulator.closeMenu();
    }

    @Test
    public void b_chatSettingsSwitchAChannelOffAndAllocateAutomatically() throws Exception {
        Emulator.menu(8, 1);
        ChoiceField[] c = choices();
        assertEquals(6, c.length);
        Emulator.press('6'); // private chat: off
        // Five presses move the focus from the first choice to the sixth, which is the last.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertTrue(focused(c[5]));
        Emulator.press('6'); // attribute points: automatic
        Emulator.press(Emulator.SOFT_LEFT);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1}, record("DS"));
        assertEquals(2, GameData.channelMask); // bit 1: the private channel's messages are dropped
        assertTrue(GameData.autoAllocate);
        // Reopened, the dialog shows the saved choices.
        Emulator.closeMenu();
        Emulator.menu(8, 1);
        c = choices();
        // The reopened dialog starts from the DS record, so its indices match the bytes saved
        // above.
        assertEquals(1, c[0].selectedIndex);
        assertEquals(0, c[1].selectedIndex);
        assertEquals(1, c[5].selectedIndex);
        // The right soft key closes the dialog, and the DS record still holds the same bytes.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(Emulator.field(SettingsMenu.getInstance(), "menu"));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1}, record("DS"));
        Emulator.closeMenu();
    }

    @Test
    public void c_keySetupLetsTheDigitKeysWalk() throws Exception {
        Emulator.menu(8, 3);
        ChoiceField[] c = choices();
        Emulator.press(Emulator.DOWN); // past the notice
        assertTrue(focused(c[0]));
        Emulator.press('6'); // the 2/4/6/8 keys walk
        Emulator.press(Emulator.SOFT_LEFT);
        // The key setup record is named without the player id, unlike GS and DS.
        assertArrayEquals(new byte[] {1, 0}, ResourceLoader.loadBytes("KEYSETUP"));
        assertTrue(GameData.allowTeamInvite);
        Emulator.closeMenu();
        Emulator.menu(8, 3);
        assertEquals(1, choices()[0].selectedIndex);
        Emulator.closeMenu();
        assertNull(Emulator.field(SettingsMenu.getInstance(), "menu"));
        // Key 6 walks right (towards the portal, see e_).
        final Player p = Player.getInstance();
        Emulator.keyDown('6');
        // From tile (10, 10) a step right raises tileY to 11, so tileY counts columns here; the
        // wait ends as soon as either coordinate leaves 10.
        Emulator.until("a step right", () -> p.tileY != 10 || p.tileX != 10);
        Emulator.keyUp('6');
        assertEquals(11, p.tileY);
        assertEquals(10, p.tileX);
    }

    @Test
    public void d_worldMapShowsThePlacesAndMovesAlongTheirLinks() throws Exception {
        StubWorld world = Emulator.server.getWorld();
        Emulator.menu(6, 0); // 0x20000400
        // Waits for game state 14, in which the markers checked below are filled.
        Emulator.waitForState(14, 5000);
        assertEquals(2, TileMap.markerCount);
        assertEquals(world.map(StubWorld.START_MAP).name, TileMap.str[0]);
        assertEquals(world.map(StubWorld.SECOND_MAP).name, TileMap.str[1]);
        assertEquals(0, TileMap.currentMarker); // the village, where the player is
        Emulator.press(Emulator.UP); // no link up
        assertEquals(0, TileMap.currentMarker);
        // RIGHT follows a link to marker 1, and LEFT returns along it to 0.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, TileMap.currentMarker);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, TileMap.currentMarker);
        // Back: the world, with the main menu open at tab 6.
        Emulator.press(Emulator.SOFT_RIGHT);
        // State 3 is the world again, and leaving the map view sets the markers to null.
        assertEquals(3, GameScreen2.instance.gameState);
        assertNull(TileMap.markers);
        assertEquals(6, GameScreen.getInstance().menu.selectedIndex);
        Emulator.closeMenu();
    }

    @Test
    public void e_thePortalLeadsToTheSecondMap() throws Exception {
        final StubWorld world = Emulator.server.getWorld();
        final StubWorld.Role role = world.check("adgj", "mptw").roles[0];
        final StubWorld.GameMap forest = world.map(StubWorld.SECOND_MAP);
        final Player p = Player.getInstance();
        // The village's header named its portal (tile 14, 6).
        assertArrayEquals(new int[] {14, 6, StubWorld.SECOND_MAP}, TileMap.slotTable[0]);
        // Row 1 starts with -1, so it holds no portal.
        assertEquals(-1, TileMap.slotTable[1][0]);
        Emulator.keyDown(Emulator.RIGHT);
        // The first wait ends when the map change takes the game out of state 3. The second wait
        // needs state 3 again, the forest's resource path and the player placed at (10, 10).
        Emulator.until("the map change (0x20000100)", () -> GameScreen2.instance.gameState != 3);
        Emulator.keyUp(Emulator.RIGHT);
        Emulator.until("the forest loaded", () -> GameScreen2.instance.gameState == 3
                && forest.name.equals(TileMap.resourcePath) && p.tileY == 10 && p.tileX == 10);
        assertEquals(StubWorld.SECOND_MAP, role.mapId);
        assertEquals(StubWorld.SECOND_MAP, MapManager.mapId);
        // The village's NPCs and monsters are gone; the forest's portal leads back.
        assertEquals(1, EntityManager.entities.size());
        // The forest's row mirrors the village's: coordinates (6, 14), with the start map as its
        // target.
        assertArrayEquals(new int[] {6, 14, StubWorld.START_MAP}, TileMap.slotTable[0]);
    }

    @Test
    public void f_backToRoleSelectAndInAgainReadsTheSettings() throws Exception {
        final StubWorld world = Emulator.server.getWorld();
        Emulator.menu(10, 0); // 0x01000500
        Emulator.until("role list", () -> Emulator.loginState() == 4);
        assertFalse(world.players().contains(null));
        assertTrue(world.players().isEmpty());
        assertTrue(LoginController.getInstance().roleExists[0]);
        // Defaults are set under the game's lock, so the assertions after entering can only pass
        // if the records restored the saved values.
        synchronized (GameScreen2.instance) { // settings as they are before the records are read
            GameData.showOtherPlayers = true;
            GameData.showNames = false;
            GameData.channelMask = 0;
            GameData.autoAllocate = false;
        }
        Emulator.press(Emulator.FIRE); // enter
        Emulator.waitForState(8, 20000);
        // The player's record read GS and DS (SettingsMenu.loadSettings).
        assertFalse(GameData.showOtherPlayers);
        assertTrue(GameData.showNames);
        assertEquals(2, GameData.channelMask);
        assertTrue(GameData.autoAllocate);
        // The flags are reset once more, so the load done when passing the notice is checked on
        // its own.
        synchronized (GameScreen2.instance) {
            GameData.showOtherPlayers = true;
            GameData.showNames = false;
            GameData.channelMask = 0;
            GameData.autoAllocate = false;
        }
        Emulator.press(Emulator.FIRE); // past the notice (GameScreen2.loadSaveData)
        Emulator.waitForState(3, 5000);
        assertFalse(GameData.showOtherPlayers);
        assertTrue(GameData.showNames);
        assertEquals(2, GameData.channelMask);
        assertTrue(GameData.autoAllocate);
        assertEquals(world.map(StubWorld.SECOND_MAP).name, TileMap.resourcePath);
        assertEquals(1, world.players().size());
    }

    @Test
    public void g_backToTheTitleClosesTheConnection() throws Exception {
        final StubWorld world = Emulator.server.getWorld();
        // Entry 1 of tab 10 returns to the title in state 2, and the wait then needs the world's
        // session list to be empty.
        Emulator.menu(10, 1);
        Emulator.waitForState(2, 5000);
        Emulator.until("the stand-in's session ended", () -> world.sessions().isEmpty());
        assertTrue(world.players().isEmpty());
    }
}
