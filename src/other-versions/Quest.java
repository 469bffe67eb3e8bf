/**
 * Holds one positioned entry with size, offset, index, group, level and an optional parent, plus a
 * label chosen by Player2's labelSet. The first constructor keeps the starting level in
 * initialLevel and sets hasLevel when it is nonzero; the second also stores the extra byte. The
 * label is empty when labelSet is not 1 to 4, otherwise it is entry kind + 1 of the matching
 * Config array, and it stays null when kind is 14 or more. setParent ignores null, so a parent
 * once set cannot be cleared through it.
 */
public final class Quest {

    public int x;

    public int y;

    public int kind;

    public int width;

    public int height;

    public int offset;

    public int level;

    public int initialLevel;

    public boolean hasLevel;

    public Quest parent = null;

    public int index;

    public byte group;

    public String label;

    public byte extra;

    public Quest(Context context, int kind, byte group, int level, int width, int height, int offset, int index) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.index = index;
        this.group = group;
        this.level = level;
        this.initialLevel = this.level;
        if (this.level != 0) {
            this.hasLevel = true;
        }
        String[] labels = null;
        switch (Player2.getInstance().labelSet) {
            case 1:
                labels = Config.labelsSet1;
                break;
            case 2:
                labels = Config.labelsSet2;
                break;
            case 3:
                labels = Config.labelsSet3;
                break;
            case 4:
                labels = Config.labelsSet4;
                break;
            default:
                break;
        }
        if (labels == null) {
            this.label = "";
        } else {
            if (this.kind < 14) {
                this.label = labels[this.kind + 1];
            }
        }
    }

    public Quest(Context context, int kind, byte group, int level, int width, int height, int offset, int index,
            byte extra) {
    	this(context, kind, group, level, width, height, offset, index);
        this.extra = extra;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setParent(Quest parent) {
        if (parent == null) {
            return;
        }
        this.parent = parent;
    }
}
