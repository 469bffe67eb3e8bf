import javax.microedition.lcdui.Graphics;

public final class OptionMenu extends UiWidget {
    public byte align = 0;
    public byte style = 6;
    private OptionMenu parent = null;
    public OptionMenu child = null;
    public byte selected2 = 0;
    private String title = null;
    public String[] items = null;
    private int[] values = null;
    private byte[] flags = null;
    private int frameTick = 0;
    public boolean[] enabled2 = null;
    public boolean scrollUp = false;

    public OptionMenu(int x, int y, int width, int height, String title, String[] items) {
        super(x, y, width, height);
        this.title = title;

        if (items == null) {
            return;
        }

        // compute required height to fit items
        initItems(items);

        // Height only grows, never shrinks: 10 pixels of padding plus one row of cellWidth + 4 per
        // item. With 3 items and cellWidth 12 that is 10 + 3 * 16 = 58.
        int reqHeight = 10 + items.length * (UiWidget.cellWidth + 4);
        if (reqHeight > this.height) {
            this.height = reqHeight;
        }
    }

    private void initItems(String [] items) {
        if (items == null)
            return;

        final int len = items.length;

        this.items = null;
        this.items = new String[len];
        this.enabled2 = new boolean[len];

        for (int i = 0; i < len; i++) {
            this.enabled2[i] = true;
            this.items[i] = items[i];
        }

        // find longest item, if any
        int w = 0;
        for (int i = 0; i < len; i++) {
            int newWidth = UiWidget.font.stringWidth(this.items[i]);
            w = newWidth > w ? newWidth : w;
        }

        // and add space for sprite
        w += 6 + 20;

        this.width = this.width > w ? this.width : w;
    }

    public final void clearIfAllDisabled() {
        int len = this.enabled2.length;
        int i = 0;
	// Finds the first enabled item. If there is none, items is cleared so paint draws no rows and
	// the select methods return early.
	for (; i < len && !this.enabled2[i]; i++);
	if (i == len) {
            this.items = null;
        }
    }

    public final void setData(int[] values, String [] strings, byte[] flags) {
        // The arrays are kept as given, not copied. enabled2 is not rebuilt here, so it must still
        // cover every index of strings.
        this.values = null;
        this.items = null;
        this.flags = null;
        this.values = values;
        this.items = strings;
        this.flags = flags;
    }

    private void setParent(OptionMenu parent) {
        this.parent = parent;
        // The equals checks stop setParent and openChild from calling each other endlessly while
        // they link both sides.
        if (parent.child == null || !parent.child.equals(this)) {
            parent.openChild(this);
        }
    }

    public final void openChild(OptionMenu child) {
        this.child = child;
        if (this.child == null) {
            return;
        }

	int childX = 0;
	int childY = 0;

        int maxX = GameState.screenWidth - this.child.width - 5;

        // Places the child one row below the selected row. With y 10, cellWidth 12 and selected2
        // 2, that is 10 + 6 + 12 + 16 * 2 = 60.
        childY = y + 6 + UiWidget.cellWidth + (UiWidget.cellWidth + 4) * this.selected2;

        int maxY = GameState.screenHeight - UiWidget.cellWidth - 7 - this.child.height;

	switch (this.align) {
	    case 0: childX = (x + width) - 20; break;
	    case 1: childX = x + 30; break;
	}
        
	// Clamps only against the right and bottom screen edges; no lower bound is applied.
	childX = childX > maxX ? maxX : childX;
	childY = childY < maxY ? childY : maxY;
	
        this.child.setPosition(childX, childY);
        this.child.setVisible(true);

        if (child.parent == null || !child.parent.equals(this)) {
            child.setParent(this);
        }
    }

    public final void paint(Graphics g) {
        frameTick++;
        // Keeps the counter bounded; frameTick / 3 % 2 switches the cursor sprite frame every 3
        // paints.
        if (frameTick >= 10000) {
            frameTick = 0;
        }

        BorderFrame.drawStyled(g, x, y, width, height, style);

        int yOffset = 0;
        // paint title, if any
        if (title != null) {
            g.setColor(0xA79169);
            g.drawString(title, (x + (width >> 1)), y + 4, Graphics.HCENTER | Graphics.TOP);
            yOffset = UiWidget.cellWidth + 10;
        }

        if (items == null) {
            return;
        }

	// selected2 and the loop indices are bytes, so a menu must hold fewer than 128 items.
	int m = (byte)items.length;

	int midX = 0;
	byte midY = 0;

	switch (this.align) {
	    // midY is a Graphics anchor: 17 is HCENTER | TOP and 20 is LEFT | TOP.
	    case 0: midX = x + (width >> 1); midY = 17; break;
	    case 1: midX = x + 17; midY = 20; break;
	}

        // test for unselectable decorator
        for (byte i = 0; i < m; i++) {
            if (!enabled2[selected2]) {
                if (scrollUp) {
                    selected2 = (byte) (selected2 - 1);
                    if (selected2 < 0) {
                        selected2 = (byte) (items.length - 1);
                    }
                } else {
                    selected2 = (byte) (selected2 + 1);
                    if (selected2 > items.length - 1) {
                        selected2 = (byte) 0;
                    }
                }
            }
        }

        for (byte i = 0; i < m; i++) {
            if (!visible) {
                if (items[i] != null) {
                    // paint item text
                    if (enabled2[i]) {
                        g.setColor(0xA79169);
                    } else {
                        // grayed out
                        g.setColor(0x6C868F);
                    }
                    g.drawString(items[i], midX, y + 6 + yOffset + (UiWidget.cellWidth + 4) * i, midY);
                }
            } else {
                // paint selected
                if (i == selected2) {
                    if (GameState.sprites[27] != null) {
                        GameState.sprites[27].draw(g, x + 4, y + 9 + yOffset + (UiWidget.cellWidth + 4) * i, frameTick / 3 % 2, false);
                    }
                    // paint highlighted item text
                    if (items[selected2] != null) {
                        g.setColor(0xF8F8A0);
                        g.drawString(items[selected2], midX, y + 6 + yOffset + (UiWidget.cellWidth + 4) * i, midY);
                    }
                } else if (items[i] != null) {

                    if (enabled2[i]) {
                        g.setColor(0xA79169);
                    } else {
                        g.setColor(0x6C868F);
                    }
                    // paint item text
                    g.drawString(items[i], midX, y + 6 + yOffset + (UiWidget.cellWidth + 4) * i, midY);
                }
            }
        }

        // The child is painted last so it draws over this menu.
        if (child != null) {
            child.paint(g);
        }
    }

    /**
     * While a child is open, up and down move its selection instead. Returning null keeps focus
     * here.
     */
    public final UiWidget getNeighbor(byte dir) {
        switch (dir) {
            case 1: // up
                if (child == null) {
                    selectPrevious();
                } else {
                    // forward to the open child menu
                    child.getNeighbor(dir);
                }
                return null;
            case 2: // down
                if (child == null) {
                    selectNext();
                } else {
                    child.getNeighbor(dir);
                }
                return null;
            case 3: // close open child menu, else leave
                if (child != null) {
                    this.child = null;
                    return null;
                }
                return linkRight;
            case 4:
                return linkDown;
        }
        return null;
    }

    public final void selectPrevious() {
        if (items == null) {
            return;
        }

        // normally select previous item, cycle if necessary
        if (selected2 > 0) {
            selected2 = (byte) (selected2 - 1);
        } else {
            selected2 = (byte) (items.length - 1);
        }

        // test for unselectable decorator
        while (!enabled2[selected2]) {
            selected2 = (byte) (selected2 - 1);
            if (selected2 < 0) {
                selected2 = (byte) (items.length - 1);
            }
        }
        this.scrollUp = true;
    }

    public final void selectNext() {
        if (items == null) {
            return;
        }

        boolean selectNextItem = false;
        // normally select next item, cycle if necessary
        if (selected2 < items.length - 1) {
            selected2 = (byte) (selected2 + 1);
            selectNextItem = true;
        }
        // test for unselectable decorator
        while (true) {
            // selectNextItem false means the index ran past the end, so selection wraps to 0.
            if (!selectNextItem) {
                // wrap around to the first item
                selected2 = (byte) 0;
                selectNextItem = true;
            } else if (!enabled2[selected2]) {
                selected2 = (byte) (selected2 + 1);
                selectNextItem = selected2 > items.length - 1 ? false : true;
            } else {
                break;
            }
        }

        this.scrollUp = false;
    }

    public final String getSelectedItem() {
        return items[selected2];
    }

    public final int getSelectedValueClamped() {
        int value = values[selected2];
	int val = 0;
        // Result stays within 0..120, for example 150 gives 120 and -5 gives 0.
        if (value > 0 && value < 120) {
            val = value;
        } else if (value >= 120) {
            val = 120;
        }
        return val;
    }

    public final void disableItem(byte item) {
        // Only the upper bound is checked. Afterwards selection moves to the first enabled item,
        // or stays put if none is left.
        if (item >= enabled2.length) {
            return;
        }

        enabled2[item] = false;

        // select the first enabled item
        for (byte i = 0; i < enabled2.length; i++) {
            if (enabled2[i]) {
                selected2 = i;
                break;
            }
        }
    }

    public final int getSelectedValue() {
        return values[selected2];
    }

    public final int getSelectedValueOffset() {
        // Offset from 120, for example 130 gives 10.
        return values[selected2] - 120;
    }

    public final byte getSelectedNibble() {
        // Low nibble of the flag byte, for example 0x15 gives 5.
        return (byte) (flags[selected2] & 0x0F);
    }

    public final boolean isFlagSet() {
        // True only when the high nibble is exactly 1. A negative byte sign-extends, so the shift
        // result is never 1.
        if ((flags[selected2] >>> 4) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final void setFlags(byte value) {
        flags[selected2] = value;
    }

    public final void setItem(byte index, String itemtxt) {
        items[index] = itemtxt;
    }

    public final boolean isEmpty() {
        // Empty when there are no items or the first is null or "".
        if (items != null && items[0] != null) {
            if (items[0].length() != 0) {
                return false;
            }
        }
        return true;
    }

    public final void enableItem(int i) {
        enabled2[i] = true;
    }
}
