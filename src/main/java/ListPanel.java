/*
 * Draws a framed vertical list of 20-pixel text rows under a title row, with a selection index, a
 * scroll offset and an optional option list taken from Widget's scrollBar. Each item is a
 * TextLabel built with this panel as its parent, and layoutItems stacks the rows and clamps the
 * selection. pollMessage turns key presses into events of two types tagged with targetId, or
 * passes input to the option list while it is open. paintAt draws the frame, the rows and a focus
 * box, clipped to the area below the title.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 垂直对齐组件容器
 * 
 * 
 */
public final class ListPanel extends Widget {
	/**
	 * Read once when the class is initialised, so it keeps screenWidth as it was then; if that was
	 * still zero, every list is clamped to zero width.
	 */
	public static final int defaultWidth = DialogManager.screenWidth;
	public int selectedIndex = 0;
	private int itemCount = 0;
	public String title;
	public int scrollOffset = 0;
	public int contentTop = 0;

	public ListPanel(Widget p, int w, String[] items) {
		super(p);
		width = w > defaultWidth ? defaultWidth : w;
		itemCount = items.length;
		// One row per item plus the title row: three items give a height of 80.
		height = (itemCount + 1) * 20;
		addItems(items);
	}

	// 添加item内容
	private void addItem(String text) {
		if (text == null) {
			return;
		}
		// The label is not stored here; layoutItems finds it among the children.
		new TextLabel(this, DialogManager.screenWidth - 16, text,
				false);
		layoutItems();
	}

	public final void appendItem(String text) {
		if (text == null) {
			return;
		}
		if (text.length() == 0) {
			return;
		}
		// Grows by one row before adding; null and empty strings are skipped, while addItems still
		// adds empty strings.
		height += 20;
		addItem(text);
	}

	public final void addItems(String[] items) {
		for (int i = 0; i < items.length; i++) {
			addItem(items[i]);
		}
	}


	/**
	 * The index must name an existing row, or elementAt throws.
	 */
	public final void setItemState(int color, int index) {
		((TextLabel) children.elementAt(index)).color = color;
	}

	public final void setItemText(int index, String text) {
		// Texts longer than 9 characters are cut to 8 plus an ellipsis, so a 12-character name is
		// shown as 9 characters.
		if (text.length() > 9) {
			text = text.substring(0, 8) + "…";
		}
		((TextLabel) children.elementAt(index)).setText(text);
	}
	
	public final void paintAt(Graphics g, int x, int y) {
		int drawX = offsetX + x;
		int drawY = this.y + y;

		// draw frame
		g.setColor(0x00a16b36);
		g.drawRect(drawX, drawY, width, height);
		g.drawRect(drawX, drawY, width, height);

		// draw title bar
		g.setColor(0x00efd99f);
		String titleText = title == null ? "列表" : title;
		int centerX = drawX + (width >> 1);
		g.drawString(titleText, centerX, drawY + 2, 17);

		// draw items with clipping
		int count = children.size();
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		// intersect clip with list area (below title)
		DialogManager.intersectClip(g, drawX, drawY + 20, width + 1, height - 20 + 1);

		for (int i = 0; i < count; ++i) {
			// scrollOffset is zero or negative, so rows scrolled past the top move above the clip
			// and are not drawn.
			int lineY = drawY + 20 * (i + 1) + this.scrollOffset;

			// draw separator line
			g.setColor(0x00a16b36);
			g.drawLine(drawX, lineY, drawX + width, lineY);

			// draw child
			((TextLabel) children.elementAt(i)).paintAt(g, offsetX + x, this.y + y + this.scrollOffset);
		}

		// draw focus highlight
		if (focused) {
			// The box sits on row selectedIndex + 1; with no items it falls back onto the title
			// row.
			int focusY = (selectedIndex + 1) * 20;
			if (children.size() == 0) {
				focusY = 0;
			}
			g.setColor(0x00e4ce57);
			g.drawRect(drawX, drawY + focusY + this.scrollOffset, width, 20);
		}

		// restore clip
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		if (scrolling) {
			scrollBar.paintOverlay(g);
		}
	}
	public final void paint(Graphics g) {
		// delegate to paintAt with parent offset+position
		paintAt(g, parent.offsetX, parent.y);
	}
	public final Event pollMessage() {
		// keys 17/14 open the option list when there are items
		if (!Widget.isKeyDown(17) && !Widget.isKeyDown(14) || itemCount <= 0 || this.scrolling
				|| this.scrollBar == null) {
			// key 18 closes the option list
			if (Widget.isKeyDown(18)) {
				if (this.scrollBar != null && this.scrolling) {
					this.scrolling = false;
					return this.scrollBar.pollMessage();
				}
				return null;
			}

			// if already in scrolling mode
			if (this.scrolling) {
				Event event = this.scrollBar.pollMessage();
				// When the open option list returns an event of this type it closes, and the event
				// is retagged with the panel's own targetId.
				if (event != null && event.type == -1979841759) {
					this.scrolling = false;
					event.id = targetId;
				}
				return event;
			}

			// key 11 moves the selection up
			if (Widget.isKeyDown(11)) {
				--selectedIndex;
				if (selectedIndex < 0) {
					selectedIndex = 0;
					return null;
				}
				// Scrolls up one row once the selected row would reach the title: with
				// selectedIndex 2 and offset -60, 60 - 60 = 0, so the offset becomes -40.
				if ((selectedIndex + 1) * 20 + this.scrollOffset <= 0) {
					this.scrollOffset += 20;
				}
				return new Event(targetId, 889036832);
			}

			// key 13 moves the selection down
			if (Widget.isKeyDown(13)) {
				++selectedIndex;
				if (selectedIndex >= itemCount) {
					selectedIndex = itemCount - 1;
					return null;
				}
				// Keeps the selected row inside the panel: with height 80 and selectedIndex 3, 80
				// > 60, so the offset becomes 60 - 80 = -20.
				if ((selectedIndex + 1) * 20 > height - 20) {
					this.scrollOffset = height - 20 - (selectedIndex + 1) * 20;
				}
				return new Event(targetId, 889036832);
			}

			// key 5 selects the current item
			if (Widget.isKeyDown(5)) {
				return new Event(targetId, 889036833);
			}
		} else {
			// open the option list unless input is locked
			if (this.scrollBar != null && !this.scrolling) {
				// The key is consumed either way; while input is locked the list stays closed.
				if (!Widget.isInputLocked()) {
					this.scrolling = true;
				}
				return null;
			}
		}
		return null;
	}
	// 获取当前选中项的Y坐标
	public final int getY() {
		// Ignores both the title row and scrollOffset.
		return this.y + selectedIndex * 20;
	}
	// 重新排列所有子项
	private void layoutItems() {
		// Stacks children from y + 20 by their own heights; with no children the selection clamps
		// to -1.
		itemCount = children.size();
		contentTop = y + 20;
		for (int i = 0; i < itemCount; i++) {
			Widget child = (Widget) children.elementAt(i);
			child.setY(contentTop);
			contentTop += child.height;
		}
		if (selectedIndex >= itemCount) {
			selectedIndex = itemCount - 1;
		}
	}

	public final void setY(int y) {
		// Sets contentTop to y rather than y + 20, and does not move the existing rows.
		super.setY(y);
		contentTop = y;
	}

	public final String getSelectedText() {
		// Throws when there are no items, since selectedIndex is then -1.
		return ((TextLabel) children.elementAt(selectedIndex)).getText();
	}

	public final void setItemTexts(String[] items) {
		int count = children.size();
		// Does nothing unless exactly one text is given for each existing row.
		if (items != null && items.length == count) {
			for (int i = 0; i < count; ++i) {
				((TextLabel) children.elementAt(i)).setText(items[i]);
			}
		}
	}
}
