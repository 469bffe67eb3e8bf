/*
 * Serves as the base node of the UI tree: each widget keeps a parent, a Vector of children, a
 * position and size, alive and focused flags, and a targetId that tags the events it produces.
 * Keys go down through handleKey to alive, focused children, and events come back up through
 * pollMessage from the last such child that returns one. paint visits children in insertion order
 * and skips those outside the parent's height. Key state is read through GameScreen2, and one
 * shared static flag can lock input.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * UI组件基类
 * 
 * 
 */
public class Widget {
	public boolean focused = false;
	public boolean enabled = true;
	public boolean scrolling = false;
	private static boolean inputLocked = false;
	public OptionList scrollBar = null;
	public boolean alive = true;
	public int offsetX;
	public int y;
	public int width;
	public int height;
	public Vector children = new Vector();
	public Widget parent;
	public int targetId = -1;
	public int groupId = -1;
	public final void createScrollBar(String[] items) {
		// A null array leaves any existing list in place; the list copies targetId only at
		// creation, so later changes to targetId do not reach it.
		if (items != null) {
			this.scrollBar = null;
			this.scrollBar = new OptionList(items);
			this.scrollBar.targetId = this.targetId;
		}
	}
	public final void setScrollBar(OptionList sb) {
		if (sb != null) {
			this.scrollBar = sb;
			this.scrollBar.targetId = this.targetId;
		}
	}
	public static boolean isKeyDown(int keyCode) {
		return  GameScreen2.consumeKey((byte)keyCode);
	}
	public int getY() {
		return y;
	}
	public Event pollMessage() {
		int count = children.size();
		Widget child;
		Event resultEvent;
		while (--count >= 0) {
			child = (Widget) children.elementAt(count);
			if (child.alive && child.focused && (resultEvent = child.pollMessage()) != null) {
				return resultEvent;
			}
		}
		return null;
	}
	public void paintAt(Graphics g, int x, int y) {
	}
    public Widget() {
	}
	public Widget(Widget parent) {
		this.attachTo(parent);
	}
	public final void attachTo(Widget parent) {
		// With no parent, groupId stays -1 and so does targetId.
		if (parent != null) {

			parent.addChild(this);
			if (parent.groupId != -1) {
				this.groupId = parent.groupId;
			}
		}
		this.targetId = groupId;
	}
	public final void paintOverlay(Graphics g) {
		this.paint(g);
	}
	public void paint(Graphics g) {
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.size(); ++i) {
			Widget child = (Widget) children.elementAt(i);
			if (!child.alive) {
				continue;
			}
			// only children inside the parent's visible area are painted
			if (child.parent == null || child.parent == DialogManager.root || child.y < child.parent.height
					&& child.y + child.height > 0) {
				child.paint(g);
			}

		}
	}

	public void handleKey(int key) {
		if (this.children == null) {
			return;
		}
		for (int i = 0; i < this.children.size(); ++i) {
			Widget child = (Widget) this.children.elementAt(i);
			if (!child.alive || !child.focused) {
				continue;
			}
			child.handleKey(key);
		}
	}
	public final void addChild(Widget child) {
		child.parent = this;
		this.children.addElement(child);
		child.groupId = this.groupId;
	}
	public final void removeChild(Widget child) {
		this.children.removeElement(child);
	}
	/**
	 * Children are destroyed last to first, and each removes itself from this vector. A widget
	 * with a parent is only detached and stays alive; only a parentless one is marked dead.
	 * Afterwards children is null, so the widget cannot take new children.
	 */
	public final void destroy() {
		if (this.children != null) {
			Widget child;
			for (int i = this.children.size() - 1; i >= 0; --i) {
				child = (Widget) this.children.elementAt(i);
				child.destroy();
			}
			this.children.removeAllElements();
		}
		if (this.parent != null) {
			this.parent.removeChild(this);
		} else {
			this.alive = false;
		}
		this.children = null;
		this.parent = null;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setY(int y) {
		this.y = y;
	}

    public static boolean isInputLocked() {
        return inputLocked;
    }

    public static void setInputLocked(boolean locked) {
        inputLocked = locked;
    }
}
