/*
 * Lays out child widgets in rows that wrap, keeps one enabled child focused, and paints the
 * children shifted so that the focused one stays inside a clipped band. The constructor and
 * addItem run layoutItems, which writes each child's offsetX and y. paintAt later reads the
 * focused child's y to choose a scroll offset, and it draws a scroll indicator when the content is
 * taller than the screen. pollMessage lets the focused child handle input first. Only when that
 * child returns nothing does it move focus or turn a key into an Event aimed at targetId.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableDetailView extends Widget
{
	/**
	 * Holds two meanings. During layout it is the top of the current row; during painting it is
	 * the scroll target taken from the focused child.
	 */
	private int scrollY	= 0;
	/**
	 * Lowest child bottom plus a 4 px gap, measured from the top of the view. It starts at 24 even
	 * with no children.
	 */
	private int contentHeight = 0;
	/**
	 * The child that gets input first. Its focused flag is set and cleared together with this
	 * field.
	 */
	public Widget focusedItem = null;
	public String actionLabel = "";
	public String alternateLabel = "";
	/**
	 * Next free x in the current row while layoutItems runs.
	 */
	private int cursorX	= 0;
	public String title;
	private TextLabel messageBox;
	
	public ScrollableDetailView(Widget parent, String title, int width, int height)
	{
		super(parent);
		this.title = title;
		this.width = width;
		this.height = height;
		// If the parent constructor adds no children, nothing gets focus here; addItem searches
		// again while focusedItem is still null.
		selectFirstFocusable();
	}
	
	/**
	 * Redoes the layout, then focuses the first enabled child in insertion order. With no enabled
	 * child, focusedItem stays null.
	 */
	private void selectFirstFocusable()
	{
		layoutItems();
		for (int i = 0; i < super.children.size(); i++)
		{
			if (((Widget)super.children.elementAt(i)).enabled)
			{
				focusedItem = ((Widget)super.children.elementAt(i));
				focusedItem.focused = true;
				return;
			}
		}
	}
	
	/**
	 * Flows children left to right from x 8 and y 24 with 4 px gaps. For width 100 and children 40
	 * wide, the first goes at x 8 and the second at x 52 (52+40 is not above 92). The third would
	 * start at 96, so it wraps to x 8 at the lowest bottom reached so far.
	 */
	private void layoutItems()
	{
		this.cursorX = 8;
		int startY = 24;
		
		scrollY = startY;
		
		contentHeight = scrollY;
		for (int i = 0; i < children.size(); i++)
		{
			Widget item = (Widget)children.elementAt(i);
			if (this.cursorX + item.width > super.width - 8)
			{
				this.cursorX = 8;

				this.scrollY = contentHeight;
			}
			
			item.offsetX = this.cursorX;
			item.y = this.scrollY;
			// The bottom includes the 4 px gap, so the next row starts below it.
			int bottom = scrollY + item.height + 4;
			if (contentHeight < bottom)
			{
				contentHeight = bottom;
			}
			
			this.cursorX += item.width + 4;
		}
	}

	// 绘制
	public final void paintAt(Graphics g, int originX, int originY)
	{
		// The scroll target follows the focused child, so moving focus scrolls the view.
		if(this.focusedItem != null) 
		{
			this.scrollY = this.focusedItem.getY();
		} else
			this.scrollY = 0;
		int clipHeight = super.height - 48;
		// Stops the end of the content from scrolling past the middle of the band. For height 160,
		// clipHeight is 112 and half is 56; with contentHeight 300 and scrollY 270, the remaining
		// 30 is not above 56, so scrollY becomes 244.
		if ((this.contentHeight - this.scrollY) <= (clipHeight / 2))
		{
			this.scrollY = this.contentHeight - (clipHeight / 2);
		}
		if(messageBox == null)
		{
			g.setClip(0 + originX, 24 + originY, super.width, super.height - 48);
		}else
		{
			clipHeight -= 20;
			g.setClip(0 + originX, 24 + originY, super.width, (super.height - 48) - 20);
		}
		// Places the target half the widget height below the top of the clip, and never scrolls
		// above 0. Continuing the example, 244 - 80 gives 164.
		int offsetY = this.scrollY - (super.height >> 1);
		if(messageBox != null) offsetY += 20;
		if (offsetY < 0)
		{
			offsetY = 0;
		}
		for (int i = 0; i < super.children.size(); i++)
		{
			Widget child = (Widget)super.children.elementAt(i);
			child.paintAt(g, originX, originY - offsetY);
		}
		
		
		if ((this.focusedItem != null) && (this.focusedItem.scrollBar != null) && (this.focusedItem.scrolling))
		{
			this.focusedItem.scrollBar.paintOverlay(g);
		}
		
		// The clip is widened to the full screen so that the indicator can be drawn outside the
		// list band.
		g.setClip(0, 0, DialogManager.screenWidth, DialogManager.screenHeight);
		if (contentHeight > DialogManager.screenHeight)
		{
			g.setColor(0xdb9c5e);
			int contentSpan = (contentHeight - 20) - 4;
			if(messageBox != null) contentSpan -= 20;
			// The bar length scales with visible height over content length. With clipHeight 112
			// and contentHeight 300, contentSpan is 276 and the bar is 45 px. With offsetY 164 and
			// originY 0, barY is 164*112/276 + 24 = 90.
			int barHeight = (clipHeight * clipHeight) / contentSpan;
			int barY =  (((offsetY - originY) * clipHeight) / contentSpan) + 20 + 4;
			g.fillRect(super.width - 5, barY, 3, barHeight);
		}
	}

	public final void paint(Graphics g)
	{
		paintAt(g, parent.offsetX, parent.y);
	}

	public final Event pollMessage()
	{
		// A targetId of -1 means the view takes its parent's target.
		if(super.targetId == -1) super.targetId = super.parent.targetId;
		Event result = null;
		
		if (this.focusedItem != null)
		{
			result = this.focusedItem.pollMessage();
		}

		if (result == null)
		{
			if (Widget.isKeyDown(11))
			{
				// Searches backward for an enabled child. If none is found, focus stays put, but
				// event 1 is still returned.
				int index = super.children.indexOf(this.focusedItem);
				for (int i = index - 1; i >= 0; i--)
				{
					Widget child = (Widget)super.children.elementAt(i);
					if (child.enabled)
					{
						focusedItem.focused = false;
						focusedItem = child;
						focusedItem.focused = true; 
						break;
					}
	
				}
				result = new Event(super.targetId, 1);
			}
			else if (Widget.isKeyDown(13))
			{
				int index = super.children.indexOf(this.focusedItem);
				for (int k = index + 1; k < super.children.size(); k++)
				{
					Widget child = (Widget)super.children.elementAt(k);
					if (child.enabled)
					{
						focusedItem.focused = false;
						focusedItem = child;
						focusedItem.focused = true; 
						break;
					}
	
				}
				result = new Event(super.targetId, 0);
			}
			else if ((Widget.isKeyDown(17)) || (Widget.isKeyDown(14)))
			{
				// actionLabel defaults to "", so event 2 is sent unless the label has been set to
				// null.
				if (this.actionLabel != null)
				{
					result = new Event(super.targetId, 2);
				}
				else
				{
					result = super.pollMessage();
				}
			}
			else if (Widget.isKeyDown(18))
			{
				if (this.alternateLabel != null)
				{
					result = new Event(super.targetId, 3);
				}
			    else
			    {
			      setInputLocked(false);
			      result = super.pollMessage();
			    }
			}
			else
			{
				result = super.pollMessage();
			}
		}
		
		return result;
	}
	
	public final void setMessage(String labelText)
	{
		// Replaces any earlier message. paintMessage centres it using the width set here.
		messageBox = new TextLabel(labelText);
		this.messageBox.setWidth(super.width - 40 - 4);
	    this.messageBox.centered = true;			
	}
	
	public final void paintMessage(Graphics g)
	{
		if (messageBox != null)
		{
			// The line sits in the 20 px that paintAt keeps under the list.
			this.messageBox.paintAt(g, parent.offsetX + (super.width - this.messageBox.width >> 1), parent.y + super.height - 44);
		}
	}
	
	public final void addItem(Widget widget)
	{
		super.children.addElement(widget);
		// Each addition redoes the layout; focus is chosen only if none is set yet.
		if (focusedItem == null)
		{
			selectFirstFocusable();
		}
		else
		{
			layoutItems();
		}
	}
}
