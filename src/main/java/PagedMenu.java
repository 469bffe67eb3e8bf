/*
 * Multi-page menu widget whose children are ScrollableDetailView pages, with only the page at
 * currentIndex painted. paint draws a framed box holding the current page's title, body and two
 * corner labels, plus animated arrows toward any neighbouring page. pollMessage turns two keys
 * into page steps and reports an event for each; all other input goes to the current page. Content
 * added through addText, addBoldText, addBlock or addChild2 lands on page 0, while insertChild
 * picks the page.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedMenu extends Widget {

    public int currentIndex;

    /**
     * Cycles through 0, 2 and 4 as arrows are drawn, and is added to each arrow's x so the arrows
     * shift.
     */
    private int arrowPhase;   // 方向箭头动画阶段

    public PagedMenu(String[] items, int initialX, int initialY) {
        super(DialogManager.root);
        this.currentIndex = 0;
        this.arrowPhase = 0;
        this.width = initialX;
        this.height = initialY;

        // initialX and initialY serve as the width and height of the menu and of every page built
        // here, one page per item string.
        int len = items.length;
        for (int i = 0; i < len; i++) {
            ScrollableDetailView item = new ScrollableDetailView(this, items[i], initialX, initialY);
            // Page content sits 8 pixels from the left and 24 below the top, 4 pixels inside the
            // content box that paintFrame draws at x+4, y+20.
            item.offsetX = 8;
            item.setY(this.y + 20 + 4);
        }
        this.currentIndex = 0;
        // Focuses the menu and the first page, so at least one item is needed here.
        super.focused = true;
        ((Widget) children.elementAt(0)).focused = true;
        
    }

  /**
   * Single page filling the whole DialogManager screen.
   */
  public PagedMenu(String title) {
        this(title, DialogManager.screenWidth, DialogManager.screenHeight);
    }

    public PagedMenu() {
        this("");
    }

    public PagedMenu(String text, int w, int h) {
        super(DialogManager.root);
        this.currentIndex = 0;
        this.arrowPhase = 0;
        this.width = w;
        this.height = h;

        // Same layout as the item constructor, but with one focused page holding the text.
        ScrollableDetailView page = new ScrollableDetailView(this, text, w, h);
        page.offsetX = 8;
        page.setY(y + 20 + 4);
        page.focused = true;

        this.currentIndex = 0;
        super.focused = true;
    }

    public final void setLabels(int childIdx, String leftLabel, String rightLabel) {
        ScrollableDetailView item = getItem(childIdx);
        item.actionLabel = leftLabel;
        item.alternateLabel = rightLabel;
    }

    /**
     * Clips to the menu rectangle at startX, startY; arrow drawing also advances arrowPhase, so
     * every paint moves the animation.
     */
    private void paintFrame(Graphics g, int startX, int startY) {
        g.setColor(920326);                  // background
        g.setClip(startX, startY, width, height);
        g.fillRect(startX, startY, width, height);

        // content box
        g.setColor(10578742);
        // The box leaves 20 pixels above for the title and 20 below for the action labels.
        g.drawRect(startX + 4, startY + 20, width - 8, height - 40);

        // title
        g.setColor(16316576);
        String title = ((ScrollableDetailView) children.elementAt(currentIndex)).title;
        if (title != null) {
            // Anchor 17 is HCENTER|TOP, placed at x = (startX + width) >> 1 because + binds
            // tighter than >>; for example, startX 0 and width 176 give 88.
            g.drawString(title, startX + width >> 1, startY + 0, 17);
        }

        // body + labels
        g.setColor(15718815);
        ScrollableDetailView current = getItem(currentIndex);
        current.paintMessage(g);

        if (current.actionLabel != null) {
            // Anchor 20 (TOP|LEFT) puts this label at the bottom-left, while 24 (TOP|RIGHT)
            // right-aligns the other at the bottom-right.
            g.drawString(current.actionLabel, startX + 4, startY + height - 20, 20);
        }
        if (current.alternateLabel != null) {
            g.drawString(current.alternateLabel, startX + width - 4, startY + height - 20, 24);
        }

        // animated scroll arrows - 动态滚动箭头
        g.setColor(15377161);

        // left arrow -  左边的箭头
        if (currentIndex > 0) {
            // Each drawn arrow moves the phase 0, 2, 4, 0; with both arrows shown it steps twice
            // per paint, so the left arrow is drawn at offset 0 and the right at 2 in one frame,
            // then at 4 and 0 in the next.
            drawLeftArrow(g, startX + arrowPhase + 7, startY + 13);
            arrowPhase += 2;
            if (arrowPhase > 4) {
                arrowPhase = 0;
            }
        }
        // right arrow - 右边的箭头
        if (currentIndex < children.size() - 1) {
            drawRightArrow(g, startX + arrowPhase + width - 7, startY + 13);
            arrowPhase += 2;
            if (arrowPhase > 4) {
                arrowPhase = 0;
            }
        }
    }

    /**
     * Draws five vertical lines, each growing taller, from a tip at baseX to the right, so the
     * triangle points left.
     */
    private static void drawLeftArrow(Graphics g, int baseX, int baseY) {
        for (int i = 0; i < 5; i++) {
            g.drawLine(baseX + i, baseY - i, baseX + i, baseY + i);
        }
    }

    /**
     * Mirror of drawLeftArrow: it widens toward the left from a tip at baseX, so it points right.
     */
    private static void drawRightArrow(Graphics g, int baseX, int baseY) {
        for (int i = 0; i < 5; i++) {
            g.drawLine(baseX - i, baseY - i, baseX - i, baseY + i);
        }
    }

    public final void setItemText(int childIdx, String text) {
        getItem(childIdx).setMessage(text);
    }

    @Override
    public final void setHeight(int newHeight) {
        // Propagates the new height to every page.
        super.setHeight(newHeight);
        for (int i = 0; i < children.size(); i++) {
            ScrollableDetailView item = getItem(i);
            item.setHeight(newHeight);
        }
    }

    public final void setWidth(int newWidth) {
        // Every page gets the same width as the menu.
        this.width = newWidth;
        for (int i = 0; i < children.size(); i++) {
            getItem(i).width = newWidth;
        }
    }

    /**
     * Returns the targetId of the focused widget on the current page, or 0 when there is none.
     */
    public final int getChildIndex() {
        ScrollableDetailView currentItem = getItem(currentIndex);
        if (currentItem != null) {
            Widget child = currentItem.focusedItem;
            if (child != null) {
                return child.targetId;
            }
            return 0;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        // Draws the frame first, then the current page's overlay on top of it.
        paintFrame(g, offsetX, y);
        ((Widget) children.elementAt(currentIndex)).paintOverlay(g);
    }

    public final Event pollMessage() {
        // The page-step keys report an event even while input is locked, and only the index change
        // is skipped: 30 after a backward step, 31 after a forward one.
        if (Widget.isKeyDown(10)) {
            if (!Widget.isInputLocked()) {
                selectPrevious();
            }
            return new Event(targetId, 30);   // UI event id
        }
        if (Widget.isKeyDown(12)) {
            if (!Widget.isInputLocked()) {
                selectNext();
            }
            return new Event(targetId, 31);
        }

        // Other input goes to the current page; if the page returns nothing, the base Widget
        // handling runs.
        Event childEvent = getItem(currentIndex).pollMessage();
        if (childEvent == null) {
            return super.pollMessage();
        }
        return childEvent;
    }

    /**
     * Clamps at the last page instead of wrapping; with 3 pages, index 2 stays 2.
     */
    public final void selectNext() {
        currentIndex++;
        if (currentIndex >= children.size()) {
            currentIndex = children.size() - 1;
        }
    }

    /**
     * Clamps at 0 instead of wrapping.
     */
    public final void selectPrevious() {
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = 0;
        }
    }

    public final void insertChild(int pageIdx, Widget widget) {
        ScrollableDetailView page = getItem(pageIdx);
        // Detaches the widget from any current parent before adding it to the page.
        Widget oldParent = widget.parent;
        if (oldParent != null) {
            oldParent.removeChild(widget);
        }
        page.addItem(widget);
    }

    /**
     * Always targets page 0.
     */
    public final void addChild2(Widget widget) {
        insertChild(0, widget);
    }

    public final ScrollableDetailView getItem(int index) {
        return ((ScrollableDetailView) children.elementAt(index));
    }

    public final void addBlock(TextLabel label) {
        addChild2(label);
        label.enabled = true;   // enabled
    }

    public final void addBoldText(String text) {
        addWrappedText(text, true);
    }

    public final void addText(String text) {
        addWrappedText(text, false);
    }

    private void addWrappedText(String text, boolean boldish) {
        // Leaves 8 pixels on each side, matching the page offsetX; a width of 176 wraps at 160.
        int wrapWidth = width - 16;
        String[] lines = TextLabel.wrapText(text, wrapWidth, DialogManager.font);
        for (int i = 0, len = lines.length; i < len; i++) {
            // Each wrapped line becomes its own label on page 0, with enabled set to the boldish
            // flag.
            Widget label = new TextLabel((short) wrapWidth, lines[i]);
            addChild2(label);
            label.enabled = boldish;
        }
    }
}
