/*
 * Scrollable text box. setText splits the text into raw and wrapped line arrays, works out how
 * many lines fit, and adds a scroll bar only when they overflow. paint draws the window that
 * starts at firstLine, taken from the array wrapMode selects. Up and down navigation moves that
 * window one line at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedText extends UiWidget {
    private ProgressBar scrollBar = null;
    private String text = null;
    private short firstLine = 0;
    private short lineCount = 0;
    private short visibleLines = 0;
    private String[] wrappedLines = null;
    private String[] rawLines = null;
    /**
     * wrapMode is read by setText to choose lineCount, so changing it later alters paint but not
     * the scroll limits until setText runs again.
     */
    public boolean wrapMode = true;
    public int textColor = 8349245;
    private boolean hideBackground = false;

    public PagedText(int x, int y, int w, int h, String text) {
        super(x, y, w, h);
        setText(text);
    }

    public final void setText(String text) {
        this.text = null;
        this.text = text;
        // Null becomes a single space, so both wrap calls always get a string.
        if (this.text == null) this.text = " ";
        wrappedLines = null;
        rawLines = Storage.wrapText(this.text, this.width - 6, font);
        wrappedLines = Storage.wrapText(this, this.text, this.width - 6, font);
        this.scrollBar = null;
        this.firstLine = 0;
        if (this.wrapMode) {
            this.lineCount = (short) this.wrappedLines.length;
            // Each row is cellWidth + 1 pixels tall after 4 pixels of padding; for example, height
            // 100 and cellWidth 12 fit 96 / 13 = 7 lines.
            this.visibleLines = (short) ((this.height - 4) / (cellWidth + 1));
        } else {
            this.lineCount = (short) this.rawLines.length;
            this.visibleLines = (short) ((this.height - 4) / (cellWidth + 1));
        }
        if (this.visibleLines < this.lineCount) {
            // The bar takes the rightmost 4 pixels and its height is scaled by 208 / baseHeight;
            // its range is lineCount with visibleLines per page.
            this.scrollBar = new ProgressBar(this.x + this.width - 4, this.y, 4, this.height * 208 / baseHeight, (byte) 0, false);
            this.scrollBar.setRange(this.lineCount, this.visibleLines);
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        if (this.scrollBar != null) this.scrollBar.setPosition(this.x + this.width - 4, this.y);
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            g.setColor(16773120);
        } else {
            g.setColor(16777215);
        }
        if (!this.hideBackground) {
            BorderFrame.drawStyled(g, this.x, this.y, this.width, this.height, (byte) 0);
        }
        int i;
        if (!this.wrapMode) i = this.rawLines.length;
        else i = this.wrappedLines.length;
        // The end is capped at firstLine + visibleLines only when the text overflows; otherwise
        // all lines are drawn.
        if (i > this.visibleLines) i = this.firstLine + this.visibleLines;
        if (!this.wrapMode) {
            int l = this.firstLine;
            int m = 0;
            while (l < i) {
                g.drawString(this.rawLines[l], this.x + 4, this.y + 4 + cellWidth * m, 20);
                l++;
                m++;
            }
        } else {
            int l = this.firstLine;
            int m = 0;
            while (l < i) {
                int n = 0;
                char[] c = this.wrappedLines[l].toCharArray();
                for (int i1 = 0; i1 < c.length; i1++) {
                    // Colour is chosen per character from imageData at the same line and column: 0
                    // uses textColor, anything else 65280.
                    if (this.imageData[l][i1] == 0) g.setColor(this.textColor);
                    else g.setColor(65280);
                    g.drawChar(c[i1], this.x + n + 4, this.y + 4 + m * (cellWidth + 1), 20);
                    n += font.charWidth(c[i1]);
                }
                l++;
                m++;
            }
        }
        if (this.scrollBar != null) this.scrollBar.paint(g);
    }

    /**
     * Returns null for every direction, so focus stays here; directions 1 and 2 scroll instead.
     */
    public final UiWidget getNeighbor(byte dir) {
        switch (dir) {
            case 1: { scrollUp(); return null; }
            case 2: { scrollDown(); return null; }
            default: return null;
        }
    }

    public final void scrollUp() {
        if (this.firstLine > 0) this.firstLine--;
        if (this.scrollBar != null) this.scrollBar.setProgress(this.firstLine);
    }

    public final void scrollDown() {
        // Stops once the last visible line is the last line; for example, 10 lines with 7 visible
        // allow firstLine up to 3.
        if ((this.firstLine + this.visibleLines) < this.lineCount) this.firstLine++;
        if (this.scrollBar != null) this.scrollBar.setProgress(this.firstLine);
    }
}
