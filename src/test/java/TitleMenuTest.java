import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 2: the title menu's connection setting, help and credits, each opened from the title with
 * its keys and left back to the title (one MIDlet, the methods in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Moves the title's selection right to the entry and activates it with FIRE. */
    private static void open(int entry) throws Exception {
        while (((Byte) Emulator.field(GameScreen2.instance, "menuIndex")).byteValue() != entry) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    private static Object settings(String name) throws Exception {
        return Emulator.field(SettingsMenu.getInstance(), name);
    }

    @Test
    public void a_connectionSettingIsSavedAndSetsTheAccountUrlFlag() throws Exception {
        open(2);
        ChoiceField choice = ((ChoiceField[]) settings("choices"))[0];
        assertEquals(1, choice.selectedIndex); // no CONNECT record yet: CMNET
        Emulator.press('6');
        assertEquals(0, choice.selectedIndex); // CMWAP
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(settings("menu"));
        // The record holds the choice; a zero byte is what GameScreen2's constructor reads as the
        // flag that sends LoginController's account requests through the CMWAP gateway URL.
        assertArrayEquals(new byte[] {0}, ResourceLoader.loadBytes("CONNECT"));
        assertTrue(GameData.allowFriendRequests);
        // Reopened, the dialog shows the saved choice; back changes nothing.
        open(2);
        choice = ((ChoiceField[]) settings("choices"))[0];
        assertEquals(0, choice.selectedIndex);
        Emulator.press('4');
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(settings("menu"));
        assertArrayEquals(new byte[] {0}, ResourceLoader.loadBytes("CONNECT"));
        assertEquals(2, GameScreen2.instance.gameState);
    }

    @Test
    public void b_helpShowsTheChosenSectionAndReturns() throws Exception {
        open(3);
        ListPanel list = (ListPanel) settings("helpList");
        assertNotNull(list);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, list.selectedIndex);
        Emulator.press(Emulator.FIRE);
        assertNull(settings("helpList"));
        PagedMenu page = (PagedMenu) settings("helpMenu");
        assertEquals(GameData.helpSectionNames[1], page.getItem(0).title);
        TextLabel first = (TextLabel) page.getItem(0).children.elementAt(0);
        assertTrue(GameData.gameIntroTexts[1].startsWith(first.lines[0]));
        Emulator.press(Emulator.SOFT_RIGHT);
        list = (ListPanel) settings("helpList");
        assertEquals(1, list.selectedIndex);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(settings("menu"));
        assertNull(settings("helpMenu"));
        assertEquals(2, GameScreen2.instance.gameState);
    }

    @Test
    public void c_creditsScrollAndTheRightSoftKeyReturns() throws Exception {
        open(4);
        assertEquals(6, GameScreen2.instance.gameState);
        Thread.sleep(1000);
        assertTrue(GameScreen2.scrollOffset > 2);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, GameScreen2.instance.gameState);
        assertEquals(0, GameScreen2.scrollOffset);
    }
}
