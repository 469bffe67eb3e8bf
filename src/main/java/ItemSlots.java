/**
 * Holds a fixed number of item slots as parallel arrays indexed by slot, and mirrors each slot's
 * name into an attached ListPanel. setSlot, mergeFrom and restore all end in refreshSlot, which
 * rebuilds a row's text and colour while a view exists. attachView must come first for clearSlot
 * and for the methods that read the selected row, because they use view without a null check.
 * kindOf and isUsable classify a slot by its code, and that decides whether a row shows its count.
 */
public final class ItemSlots {
    /**
     * refreshSlot uses a slot's type as the index into this array, so any type outside 0 to 4
     * throws when the row is refreshed.
     */
    public static final int[] colors = {16777215, 65280, 50943, 16731903, 16739328};

    private short[] ids    = null;
    public byte[] icons  = null;
    private byte[] counts   = null;
    private  ListPanel    view;
    private String[] names  = null;
    private byte[] types  = null;
    private short[] codes = null;
    private boolean[] visible = null;
    private byte[] flags  = null;
    private int[] extras = null;
    /**
     * Packed per-slot byte read by levelAt and isSingleLevel: if the low four bits equal 1 the
     * slot is single level, otherwise the high four bits hold the level.
     */
    public byte[] levels = null;

    public ItemSlots(int size) {
        allocate(size);
    }

    /**
     * Any exception, such as a slot past the array length or a type with no colour, is printed and
     * swallowed, so fields assigned before the failure stay written. visible and extras are never
     * touched here.
     */
    public final void setSlot(byte slot, short id, byte icon, byte count,
                               String name, byte type, short code, byte flag, byte level) {
        try {
            this.ids[slot]     = id;
            this.icons[slot]  = (byte) icon;
            this.counts[slot]   = (byte) count;
            this.names[slot]   = name;
            this.types[slot]   = type;
            this.codes[slot]  = code;
            this.flags[slot]  = flag;
            this.levels[slot]   = level;
            this.refreshSlot(slot);
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
        }
    }

    private void refresh() {
        if (this.view == null) return;
        for (byte i = 0; i < this.ids.length; ++i) {
            this.refreshSlot(i);
        }
    }

    private void refreshSlot(byte slot) {
        if (this.view == null) return;

        // A count is appended only when the slot is usable, its code's kind is nonzero and the
        // count is nonzero. For example, code 304 passes isUsable and kindOf gives 2, so name "X"
        // with count 5 shows "X5"; code 0 has kind 0 and shows only the name.
        if (this.isUsable(slot) && this.kindOf(this.codes[slot]) != 0) {
            if (this.counts[slot] != 0) {
                this.view.setItemText(slot, new StringBuffer().append(this.names[slot]).append(this.counts[slot]).toString());
            } else {
                this.view.setItemText(slot, this.names[slot]);
            }
        } else {
            this.view.setItemText(slot, this.names[slot]);
        }
        this.view.setItemState(colors[this.types[slot]], slot);
    }

    /**
     * The old panel is destroyed before a new one is built over the names array, and refresh then
     * fills every row's text and colour.
     */
    public final ListPanel attachView(PagedMenu menu) {
        if (this.view != null) {
            this.view.destroy();
            this.view = null;
        }
        this.view = new ListPanel(menu, (short) (DialogManager.screenWidth - 16), this.names);
        this.refresh();
        return this.view;
    }

    private void allocate(int size) {
        this.ids      = new short[size];
        this.icons    = new byte[size];
        this.counts     = new byte[size];
        this.names    = new String[size];
        this.types    = new byte[size];
        this.codes   = new short[size];
        this.visible  = new boolean[size];
        this.flags    = new byte[size];
        this.extras   = new int[size];
        this.levels   = new byte[size];
    }

    private static byte kindOf(short id) {
        if ((id >= 101 && id <= 122) || (id >= 311 && id <= 321)) return (byte) 1;
        if (id == 201 || id == 308) return (byte) 3;
        if ((id >= 221 && id <= 232) || id == 301 || id == 302 || id == 304 || id == 307 || id == 310 || id == 324 || id == 303 || id == 325) return (byte) 2;
        if (id == 211 || id == 323) return (byte) 4;
        if (id == 0) return (byte) 0;
        return 5;
    }

    public final byte currentKind() {
        return this.kindAt(this.view.selectedIndex);
    }

    public final byte kindAt(int i) {
        return kindOf(this.codes[i]);
    }

    public final short currentCode() {
        return this.codes[this.view.selectedIndex];
    }

    public final short codeAt(int i) {
        return this.codes[i];
    }

    /**
     * Resets every field and sets visible to true, but only the row text is redrawn, so the row
     * keeps its previous colour. Needs an attached view.
     */
    public final void clearSlot(int i) {
        this.ids[i]      = 0;
        this.icons[i] = 0;
        this.counts[i]   = 0;
        this.names[i]    = "";
        this.types[i]    = 0;
        this.codes[i]   = 0;
        this.visible[i]  = true;
        this.flags[i]    = 0;
        this.extras[i]   = 0;
        this.levels[i]   = 0;
        this.view.setItemText(i, this.names[i]);
    }

    /**
     * Example: a count of 3 reduced by 2 leaves 1 and refreshes the row; reduced by 3 or more it
     * reaches zero or below and the slot is cleared.
     */
    public final void reduceCount(int i, byte amount) {
        this.counts[i] = (byte) (this.counts[i] - amount);
        if (this.counts[i] <= 0) {
            this.clearSlot(i);
        } else {
            this.refreshSlot((byte) i);
        }
    }

    /**
     * If the target already has a count, amount is added in byte arithmetic, so totals above 127
     * wrap negative. Otherwise the target copies id, name, type and code from the source slot with
     * icon 10, flag 1 and level 0. The source slot is left unchanged.
     */
    public final void mergeFrom(ItemSlots other, byte from, byte to, byte amount) {
        byte existing = this.counts[to];
        if (existing != 0) {
            this.counts[to] = (byte) (this.counts[to] + amount);
            this.refreshSlot(to);
        } else {
            this.setSlot(to, other.idAt(from), (byte) 10, amount,
                         other.nameAt(from), other.typeAt(from), other.codeAt(from), (byte) 1, (byte) 0);
        }
    }

    public final byte countAt(int i) {
        return this.counts[i];
    }

    public final String nameAt(int i) {
        return this.names[i];
    }

    public final byte typeAt(int i) {
        return this.types[i];
    }

    public final boolean isFlagged(int i) {
        if (this.flags[i] == 1) return true;
        return false;
    }

    public final short idAt(int i) {
        return this.ids[i];
    }

    /**
     * A zero-size store has no extras, so 0 is returned instead of indexing.
     */
    public final int extraAt(int i) {
        if (this.extras.length == 0) return 0;
        return this.extras[i];
    }

    public final void setExtra(int i, int value) {
        this.extras[i] = value;
    }

    public final ItemInfo snapshot(int i) {
        return new ItemInfo(this.ids[i], this.icons[i], this.counts[i],
                                  this.names[i], this.types[i], this.codes[i], this.flags[i], this.visible[i], this.extras[i]);
    }

    /**
     * Fields map by position: the info's slot becomes the icon, rarity the type and quality the
     * flag. Level restarts at 0, visible and extras keep their values, and a null info changes
     * nothing.
     */
    public final void restore(byte slot, ItemInfo info) {
        if (info == null) return;
        this.setSlot(slot, info.itemId, info.slot, info.count,
                      info.title, info.rarity, info.code, (byte) info.quality, (byte) 0);
    }

    /**
     * True only when no slot holds id 0, and true for a zero-size store; allSlotsSet runs the same
     * check.
     */
    public final boolean allIdsSet() {
        for (int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == 0) return false;
        }
        return true;
    }

    public final boolean isCurrentUsable() {
        return this.isUsable(this.view.selectedIndex);
    }

    /**
     * Codes 301 to 303, 305 to 307, 322, 324, 325 and every kind 1 code are unusable; all others,
     * including 0, count as usable.
     */
    private boolean isUsable(int i) {
        if ((this.codes[i] >= 301 && this.codes[i] <= 303) ||
            (this.codes[i] >= 305 && this.codes[i] <= 307) ||
            this.codes[i] == 322 || this.codes[i] == 324 ||
            this.codes[i] == 325 || kindOf(this.codes[i]) == 1) {
            return false;
        }
        return true;
    }

    public final byte currentLevel() {
        return this.levelAt(this.view.selectedIndex);
    }

    /**
     * Example: a stored 0x31 has low bits 1 and yields 1, while 0x30 yields 3 from its high bits.
     */
    private byte levelAt(int i) {
        if (this.codes == null) return 0;
        if ((this.levels[i] & 0xF) == 1) return 1;
        return (byte) ((this.levels[i] & 0xF0) >> 4);
    }

    /**
     * Stores the raw byte for the selected row, so callers must pass the same packed layout that
     * levelAt decodes.
     */
    public final void setCurrentLevel(byte level) {
        if (this.codes == null) return;
        this.levels[this.view.selectedIndex] = level;
    }

    public final boolean isSingleLevel(int i) {
        byte raw;
        byte single;
        if ((single = (byte) ((raw = this.levels[i]) & 0xF)) == 1) return true;
        return false;
    }

    public final boolean allSlotsSet() {
        for (int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == 0) return false;
        }
        return true;
    }
}
