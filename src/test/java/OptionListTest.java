import static org.junit.Assert.*;

import org.junit.Test;

/** The popup list: the cursor passes over a disabled item, which cannot be selected; an enabled one can. */
public class OptionListTest {

    /** Holds the key's bit as GameScreen2.keyPressed sets it, and polls the list once. */
    private static Event key(OptionList list, int bit) {
        GameScreen2.keyState = GameScreen2.pressedKeys = 1 << bit;
        Event event = list.pollMessage();
        GameScreen2.clearKeys();
        return event;
    }

    @Test
    public void disabledItemIsSkippedAndNotSelected() throws Exception {
        Emulator.start();
        OptionList list = new OptionList(new String[] {"a", "b", "c"});
        list.targetId = 4001;
        list.disableItem((byte) 1);

        Event moved = key(list, 13);
        assertEquals(-1979841757, moved.type);
        assertEquals(2, list.selectedIndex);

        list.selectedIndex = 1;
        assertNull(key(list, 14));

        list.selectedIndex = 2;
        Event selected = key(list, 17);
        assertEquals(4001, selected.id);
        assertEquals(-1979841759, selected.type);
        assertEquals("c", list.getSelectedItem());
    }
}
