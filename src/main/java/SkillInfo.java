/*
 * Holds one skill record with up to four entries, each keeping a per-level list of named short
 * values. addEntry fills a slot by index, setLevel on an Entry starts a fresh list, and
 * Entry.addOption appends to it. The SkillInfo-level addOption, getCurrentId and getCurrentCost
 * act on currentEntry. messages collects text strings, each paired with a byte tag.
 */
import java.util.Vector;

public final class SkillInfo {
    public byte type = 0;
    public String label = null;
    public byte flag = 0;
    public int value = 0;
    public int maxValue = 0;
    public short cost = 0;
    public short range = 0;
    public short damage = 0;
    public byte level = 0;
    public byte count = 0;
    public byte minLevel = 0;
    public byte maxLevel = 0;
    public Entry[] entries = null;
    public Entry currentEntry = null;
    public Vector messages = null;

    public static final class Entry {
        public String label = null;
        public byte kind = 0;
        public int value = 0;
        public int maxValue = 0;
        public byte maxLevel = 0;
        public byte level = 0;
        public String[] names = null;
        public short[] values = null;
        public short cost = 0;
        public int optionCount = 0;

        public Entry(String label, byte kind, byte maxLevel, int maxValue, int value) {
            this.label = label;
            this.kind = kind;
            this.maxLevel = maxLevel;
            this.maxValue = maxValue;
            this.value = value;
        }

        public final void setLevel(int i) {
            // An out-of-range level leaves the entry untouched. A level that is accepted discards
            // earlier options and makes room for 35, so addOption works only after a valid
            // setLevel.
            if (i >= 0 && i <= this.maxLevel) {
                this.level = (byte) i;
                this.names = null;
                this.values = null;
                this.names = new String[35];
                this.values = new short[35];
                this.optionCount = 0;
            }
        }

        public final void addOption(short s, String str) {
            // A 36th option since the last setLevel throws ArrayIndexOutOfBoundsException.
            this.names[this.optionCount] = str;
            this.values[this.optionCount] = s;
            this.optionCount++;
        }
    }

    public final void addMessage(byte b, String str) {
        if (this.messages == null) {
            this.messages = new Vector();
        }
        // Each message adds two elements, the string and then its tag as a Byte, so readers must
        // take them in pairs.
        this.messages.addElement(str);
        this.messages.addElement(new Byte(b));
    }

    public final String[] getEntryNames() {
        if (this.entries != null) {
            // The array always has four slots, and an empty entry slot gives a null name at that
            // index.
            String[] strArr = new String[4];
            for (int i = 0; i < this.entries.length; i++) {
                if (this.entries[i] != null) {
                    strArr[i] = this.entries[i].label;
                }
            }
            return strArr;
        }
        return null;
    }

    public final void resetMessages() {
        this.messages = null;
        this.messages = new Vector();
    }

    public final void addEntry(byte b, byte b2, String str, byte b3, int i, int i2, byte b4) {
        if (this.entries == null) {
            this.entries = new Entry[4];
        }
        // b must be 0 to 3. An existing entry is updated in place, so its level and options
        // survive.
        if (this.entries[b] == null) {
            this.entries[b] = new Entry(str, b2, b3, i, i2);
            return;
        }
        this.entries[b].kind = b2;
        this.entries[b].label = str;
        this.entries[b].maxLevel = b3;
        this.entries[b].maxValue = i;
        this.entries[b].value = i2;
    }

    public final short getCurrentId() {
        if (this.currentEntry != null) {
            return this.currentEntry.kind;
        }
        // -1 means no entry is selected; otherwise the entry's kind byte is returned, widened to
        // short.
        return -1;
    }

    public final void addOption(short s, String str) {
        if (this.currentEntry != null) {
            this.currentEntry.addOption(s, str);
        }
    }

    public final short getCurrentCost() {
        // This needs currentEntry to be set; with none set it throws NullPointerException, unlike
        // the other current-entry methods.
        return this.currentEntry.cost;
    }
}
