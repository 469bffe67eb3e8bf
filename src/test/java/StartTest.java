import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the game starts through its logos and resource loading to the title menu, and Exit ends it. */
public class StartTest {

    @Test
    public void startsToTheTitleMenuAndExits() throws Exception {
        Emulator.start();
        assertEquals(6, ResourceLoader.menuLabels.length);
        assertEquals((byte) 0, Emulator.field(GameScreen2.instance, "menuIndex"));
        Emulator.press(Emulator.LEFT);
        assertEquals((byte) 5, Emulator.field(GameScreen2.instance, "menuIndex"));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        Emulator.keyDown(Emulator.FIRE); // the press ends the MIDlet: no display is left for the release
        Emulator.until("exit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
