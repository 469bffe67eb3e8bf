import javax.microedition.lcdui.Graphics;

/**
 * Popup option list on the Widget base (ported from the other version's OptionMenu). Greyed
 * items are skipped by the cursor and cannot be selected. pollMessage reports, with this list's
 * targetId: -1979841759 item selected, -1979841758 / -1979841757 cursor moved up / down,
 * -1979841756 back, -1979841755 close all. An open subMenu gets the keys and posts under the
 * same targetId. The class keeps the name the main-version files call it by; the file keeps the
 * name of the class it was ported from.
 */
final class OptionList extends Widget {
    public OptionList subMenu = null;
    public int selectedIndex = 0;
    public String[] items = null;
    public boolean[] enabled2 = null;
    public boolean scrollUp = false;

    /**
     * A standalone popup: attached to DialogManager.root but not alive until the caller sets
     * alive, and centred on the screen.
     */
    public OptionList(String[] items) {
        this(DialogManager.root, items);
        this.alive = false;
        this.offsetX = DialogManager.screenWidth - this.width >> 1;
        this.y = DialogManager.screenHeight - this.height >> 1;
    }

    public OptionList(Widget parent, String[] items) {
        super(parent);

        if (items == null) {
            return;
        }

        // compute required height to fit items
        initItems(items);

        // Height only grows, never shrinks: 10 pixels of padding plus one row of the font height
        // + 4 per item. With 3 items and font height 12 that is 10 + 3 * 16 = 58.
        int reqHeight = 10 + items.length * (DialogManager.font.getHeight() + 4);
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
            int newWidth = DialogManager.font.stringWidth(this.items[i]);
            w = newWidth > w ? newWidth : w;
        }

        // and add space for the cursor
        w += 6 + 20;

        this.width = this.width > w ? this.width : w;
    }

    public final void widenTo(short w) {
        if (w > this.width) {
            this.width = w;
        }
    }

    /**
     * Opens a child list with these items beside the selected row; null closes the open one.
     */
    public final void showSubMenu(String[] items) {
        if (items == null) {
            if (this.subMenu != null) {
                this.subMenu.destroy();
            }
            this.subMenu = null;
            return;
        }
        show(new OptionList((Widget) null, items));
    }

    public final void show(OptionList child) {
        this.subMenu = child;
        if (this.subMenu == null) {
            return;
        }
        // The child posts its events under this list's id.
        child.targetId = this.targetId;

        int childX = 0;
        int childY = 0;
        int rowHeight = DialogManager.font.getHeight();

        int maxX = DialogManager.screenWidth - this.subMenu.width - 5;

        // Places the child one row below the selected row. With y 10, font height 12 and
        // selectedIndex 2, that is 10 + 6 + 12 + 16 * 2 = 60.
        childY = y + 6 + rowHeight + (rowHeight + 4) * this.selectedIndex;

        int maxY = DialogManager.screenHeight - rowHeight - 7 - this.subMenu.height;

        childX = (offsetX + width) - 20;

        // Clamps only against the right and bottom screen edges; no lower bound is applied.
        childX = childX > maxX ? maxX : childX;
        childY = childY < maxY ? childY : maxY;

        this.subMenu.offsetX = childX;
        this.subMenu.setY(childY);
    }

    public final void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    /** The selected row's top, which a scrolling page keeps in view. */
    public final int getY() {
        return y + 4 + (DialogManager.font.getHeight() + 4) * selectedIndex;
    }

    public final void paintAt(Graphics g, int originX, int originY) {
        int x = offsetX + originX;
        int y = this.y + originY;
        int rowHeight = DialogManager.font.getHeight();

        g.setColor(920326);
        g.fillRect(x, y, width, height);
        g.setColor(10578742);
        g.drawRect(x, y, width, height);

        if (items == null) {
            return;
        }

        int m = items.length;

        // 17 is HCENTER | TOP.
        int midX = x + (width >> 1);

        // test for unselectable decorator
        for (int i = 0; i < m; i++) {
            if (!enabled2[selectedIndex]) {
                if (scrollUp) {
                    selectedIndex = selectedIndex - 1;
                    if (selectedIndex < 0) {
                        selectedIndex = items.length - 1;
                    }
                } else {
                    selectedIndex = selectedIndex + 1;
                    if (selectedIndex > items.length - 1) {
                        selectedIndex = 0;
                    }
                }
            }
        }

        for (int i = 0; i < m; i++) {
            if (i == selectedIndex) {
                g.setColor(0xe4ce57);
                g.drawRect(x + 2, y + 4 + (rowHeight + 4) * i, width - 4, rowHeight + 4);
                // paint highlighted item text
                if (items[selectedIndex] != null) {
                    g.setColor(0xF8F8A0);
                    g.drawString(items[selectedIndex], midX, y + 6 + (rowHeight + 4) * i, 17);
                }
            } else if (items[i] != null) {

                if (enabled2[i]) {
                    g.setColor(0xA79169);
                } else {
                    // grayed out
                    g.setColor(0x6C868F);
                }
                // paint item text
                g.drawString(items[i], midX, y + 6 + (rowHeight + 4) * i, 17);
            }
        }

        // The child is painted last so it draws over this list.
        if (subMenu != null) {
            subMenu.paint(g);
        }
    }

    /**
     * While a child is open it gets the keys. Up/down (bits 11/13) move unless input is locked,
     * fire (bits 17/14/5) selects an enabled item, bit 18 (right soft key) is back and bit 20
     * (clear key) closes all.
     */
    public final Event pollMessage() {
        if (subMenu != null) {
            return subMenu.pollMessage();
        }
        if (Widget.isKeyDown(11)) {
            if (!Widget.isInputLocked()) {
                selectPrevious();
            }
            return new Event(targetId, -1979841758);
        }
        if (Widget.isKeyDown(13)) {
            if (!Widget.isInputLocked()) {
                selectNext();
            }
            return new Event(targetId, -1979841757);
        }
        if (Widget.isKeyDown(17) || Widget.isKeyDown(14) || Widget.isKeyDown(5)) {
            if (items != null && enabled2[selectedIndex]) {
                return new Event(targetId, -1979841759);
            }
            return null;
        }
        if (Widget.isKeyDown(18)) {
            return new Event(targetId, -1979841756);
        }
        if (Widget.isKeyDown(20)) {
            return new Event(targetId, -1979841755);
        }
        return null;
    }

    public final void selectPrevious() {
        if (items == null) {
            return;
        }

        // normally select previous item, cycle if necessary
        if (selectedIndex > 0) {
            selectedIndex = selectedIndex - 1;
        } else {
            selectedIndex = items.length - 1;
        }

        // test for unselectable decorator
        while (!enabled2[selectedIndex]) {
            selectedIndex = selectedIndex - 1;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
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
        if (selectedIndex < items.length - 1) {
            selectedIndex = selectedIndex + 1;
            selectNextItem = true;
        }
        // test for unselectable decorator
        while (true) {
            // selectNextItem false means the index ran past the end, so selection wraps to 0.
            if (!selectNextItem) {
                // wrap around to the first item
                selectedIndex = 0;
                selectNextItem = true;
            } else if (!enabled2[selectedIndex]) {
                selectedIndex = selectedIndex + 1;
                selectNextItem = selectedIndex > items.length - 1 ? false : true;
            } else {
                break;
            }
        }

        this.scrollUp = false;
    }

    public final String getSelectedItem() {
        return items[selectedIndex];
    }

    public final void disableItem(byte item) {
        // Only the upper bound is checked. Afterwards selection moves to the first enabled item,
        // or stays put if none is left.
        if (item >= enabled2.length) {
            return;
        }

        enabled2[item] = false;

        // select the first enabled item
        for (int i = 0; i < enabled2.length; i++) {
            if (enabled2[i]) {
                selectedIndex = i;
                break;
            }
        }
    }

    public final void setItem(int index, String itemtxt) {
        items[index] = itemtxt;
    }

    public final void enableItem(int i) {
        enabled2[i] = true;
    }
}
