import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {
	public String[] lines;
	/**
	 * The default is 16316576, and 15377161 is the focus color. Only that focus color is reset
	 * when focus is lost, so any other custom color is kept.
	 */
	public int color;
	public boolean centered;

	public TextLabel(int width, String contents) {
		this.lines = null;
		this.color = 16316576;
		this.centered = false;
		this.lines = wrapText(contents, width, DialogManager.font);
		// A width of 0 makes wrapText return the text as one line, and the label then takes the
		// text's width, capped at the screen width less 4.
		if (width == 0) {
			this.width = DialogManager.font.stringWidth(contents);
			if (this.width > DialogManager.screenWidth - 4) {
				this.width = DialogManager.screenWidth - 4;
			}

		} else {
			this.width = width;
		}
		this.height = this.lines.length * 20;
		// A label with no lines still takes one 20-pixel row.
		if (this.height == 0) {
			this.height = 20;
		}
		this.enabled = false;
	}

	public TextLabel(String contents) {
		this(DialogManager.font.stringWidth(contents), contents);
	}

	/**
	 * This keeps the text as a single line without wrapping, and unlike the public constructor it
	 * does not set enabled.
	 */
	private TextLabel(int width, String contents, boolean flag) {
		this.lines = null;
		this.color = 16316576;
		this.centered = false;
		this.lines = new String[] { contents };
		this.width = width;
		this.height = this.lines.length * 20;
		if (this.height == 0) {
			this.height = 20;
		}
	}

	public TextLabel(Widget parent, String contents) {
		this(parent, DialogManager.font.stringWidth(contents), contents);
	}

	public TextLabel(Widget parent, int width, String contents) {
		this(width, contents);
		attachTo(parent);
		// The text was first wrapped at the wider width, so it is wrapped again at the clamped
		// width and the height is recomputed.
		if (this.width > parent.width - 4) {
			this.width = parent.width - 4;
			setText(contents);
			this.height = Math.max(this.lines.length * 20, 20);
		}
	}

	public TextLabel(Widget parent, int width, String contents, boolean flag) {
		this(width, contents, false);
		attachTo(parent);
		if (this.width > parent.width - 4) {
			this.width = parent.width - 4;
		}
	}

	public final void paintAt(Graphics g, int parentX, int parentY) {
		if (this.focused) {
			this.color = 15377161;
		} else {
			if (this.color == 15377161) {
				this.color = 16316576;
			}
		}
		int i = 0, j = this.lines.length;
		g.setColor(this.color);
		while (i < j) {
			if (!this.centered) {
				g.drawString(this.lines[i], parentX + this.offsetX, parentY
						+ this.y + i * 20, 20);
			} else {
				g.drawString(this.lines[i], parentX + this.offsetX
						+ (this.width >> 1), parentY + this.y + i * 20, 17);
			}
			i++;
		}
	}

	public final void paint(Graphics g) {
		if (this.parent == null) {
			paintAt(g, 0, 0);
		} else {
			paintAt(g, this.parent.offsetX, this.parent.y);
		}
	}

	public final Event pollMessage() {
		// A targetId of -1 means key presses produce no event.
		if ((isKeyDown(14) || isKeyDown(17)) && this.targetId != -1) {
			return new Event(this.targetId, 150);
		}
		isKeyDown(11);
		isKeyDown(13);
		return null;
	}

	public static String[] wrapText(String contents, int maxWidth, Font font) {
		// The empty string is matched by reference, so only an interned "" becomes four spaces.
		if (contents == null) {
			return new String[] { "  " };
		} else if (contents == "") {
			contents = "    ";
		}
		if (maxWidth == 0) {
			String[] result = new String[1];
			result[0] = contents;
			return result;
		}

		Vector v = null;
		int curWidth = 0;
		int defaultWidth = 0;
		int startPos = 0;
		int endPos = 0;
		char curChar = '\0';
		boolean forceNewLine = false;

		String orig = new String(contents);
		int length = orig.length();
		// The initial capacity is a guess at the line count from the total width, growing by 4.
		v = new Vector(font.stringWidth(orig) / maxWidth, 4);

		while (defaultWidth < length) {
			while (endPos < length) {
				curChar = orig.charAt(endPos);
				if (curChar == '\n') {
					break;
				}
				int charWidth = font.charWidth(curChar);
				if (curWidth + charWidth > maxWidth) {
					break;
				}
				curWidth += charWidth;
				endPos++;
			}

			forceNewLine = false;
			// A break on '\n' or a space drops that char. Any other char starts the next line and
			// counts toward its width.
			if (endPos < length) {
				switch (orig.charAt(endPos)) {
				default:
					curChar = orig.charAt(endPos);
					forceNewLine = true;
					break;
				case '\n':
				case ' ':
					forceNewLine = false;
					break;
				}
			}

			// 将本行加入队列
			v.addElement(endPos > defaultWidth ? orig.substring(defaultWidth,
					endPos) : "");

			// 调整状态，并进入下一行
			endPos++;
			defaultWidth = endPos;
			// With 6-pixel chars and width 20, "abcdefg" becomes "abc", "def", "g": d and g each
			// start a new line.
			if (forceNewLine) {
				defaultWidth--;
				curWidth = font.charWidth(curChar);
			} else {
				curWidth = 0;
			}
		}

		String[] wrapped = new String[v.size()];
		for (int i = 0, l = wrapped.length; i < l; ++i) {
			wrapped[i] = (String) v.elementAt(i);
		}
		return wrapped;
	}

	/**
	 * Rewraps the text to the new width. The lines are joined at the '\n' breaks they were split
	 * at, which holds for a label sized to its own text.
	 */
	public final void setWidth(int width) {
		StringBuffer text = new StringBuffer(this.lines[0]);
		for (int i = 1; i < this.lines.length; i++) {
			text.append('\n').append(this.lines[i]);
		}
		this.width = width;
		setText(text.toString());
	}

	public final void setText(String text) {
		// Height is not updated here; callers that change the line count must set it themselves,
		// as the parent-aware constructor does.
		this.lines = wrapText(text, this.width, DialogManager.font);
	}

	public final String getText() {
		// Only the first wrapped line is returned, not the whole text.
		if (this.lines == null) {
			return null;
		} else if (this.lines.length == 0) {
			return null;
		} else {
			return this.lines[0];
		}
	}
}
