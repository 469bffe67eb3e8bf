/*
 * Draws a text label inside a grid cell that cannot take focus. The constructor splits the text
 * into display lines and sizes the cell from them. setText and selectRange replace those lines
 * later. paint picks a layout from the alignment, then from the decoration, and draws each stored
 * line. getText rebuilds a string from whatever the lines currently hold, so the lines array is
 * the state every method shares.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends GridCell {

    ///////////////////
    // data members //
    ///////////////////
	public String text = null;                             // text contained in this label
    private String[] lines = null;                  // wrapped display lines
    private byte alignment = ALIGN_LEFT;            // 0 = left, 1 = centered, 2 = indented frame, 3 = highlighted range, 5 = right-anchored
    private byte decoration = DECORATION_NONE;      // 0 = no decoration, 1 = underline
    public int color = 0xFFFFFF;                    // color to draw this item
    private byte borderStyle = 0;                   // border style
    private boolean bordered = false;               // draws a border around the item if true
    public int highlightColor = 0x00FF00;           // indicates a different highlight color
    public static final byte ALIGN_LEFT = 0;        // left alignment mode
    public static final byte ALIGN_CENTER = 1;      // centered alignment mode
    public static final byte ALIGN_INDENT = 2;      // framed, indented text mode
    public static final byte ALIGN_SELECTOR = 3;    // highlighted range mode
    public static final byte ALIGN_REVERSE = 5;     // right-anchored text
    public static final byte DECORATION_NONE = 0;   // no decoration
    public static final byte DECORATION_UNDERLINE = 1;// underline decoration mode

    //////////////////////////////
    //     public constructor   //
    //////////////////////////////
    public LabelItem(int col, int row, int w, int h, String txt, int color, byte align, byte dec) {
        super(col,row,w,h);
        if (y == 0) y = font.getHeight();
        alignment = align;
        decoration = dec;
        this.color = color;
        focusable = false;
        // A null label becomes three spaces, so the wrapping and width measurement below always
        // have a string to work on.
        if (txt == null) txt = "   ";
        text = txt;
        if (x != 0) {
        	int wrapWidth = this.x;
            // Indent mode draws each line starting a quarter of the width plus 5 pixels in, so the
            // wrap width gives up that space; with x = 100 it wraps at 100 - (25 + 5) = 70.
            if (align == ALIGN_INDENT) {
                wrapWidth -= ((wrapWidth / 4) + 5 );
            }
            lines = TextUtil.wrapText(text, wrapWidth, font);
        } else {
            // With no width given, the whole text stays on one line, and the next statement sizes
            // the cell to that string plus 4 pixels.
            lines = new String[1];
            lines[0] = text;
        }
        if (x == 0) x = font.stringWidth(txt) + 4;
        // Height is one line pitch of defaultHeight + 2 per line; three lines with defaultHeight
        // 12 give 42.
        y = (defaultHeight + 2) * lines.length;
    }

    public final void setText(String s) {
        // Null or empty input is stored as "". Wrapping uses the current width, and any
        // three-piece split from selectRange is replaced.
        if (s == null || s.length() == 0) s = "";
        text = null;
        text = s;
        lines = TextUtil.wrapText(text, x, font);
    }

    public final void selectRange( int startIndex, int endIndex ) {
        // A call is ignored unless 0 <= startIndex < endIndex <= text length. For "hello world"
        // with (6, 11), the pieces are "hello ", "world" and "".
        if (startIndex < 0 || endIndex > text.length() || endIndex <= startIndex) return;
        lines = new String[3];
        lines[0] = text.substring( 0, startIndex );
        lines[1] = text.substring( startIndex, endIndex );
        lines[2] = text.substring( endIndex );
    }

    public final void paint(Graphics g) {

        // draw border if needed
        if (bordered) FocusFrame.drawFrame(g, col, row, x, y, borderStyle);

        // draw wrapped lines
        if (lines == null) return;
        int sz = lines.length;
        
        // switch for alignment
        switch (alignment) {

            // The anchors are MIDP Graphics flags: 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is
            // TOP|RIGHT. The line pitch differs by mode: +2 here, +4 for centered, +6 with an
            // underline and +1 for indent.
            case ALIGN_LEFT:
                switch (decoration) {

                    case DECORATION_NONE:
                        for (int i = 0; i < sz; i++) {
                            g.setColor(color);
                            g.drawString(lines[i], col, row + ((defaultHeight + 2) * i), 20);
                        }
                    break;

                    case DECORATION_UNDERLINE:
                        for (int i = 0; i < sz; i++) {
                            g.setColor(color);
                            g.drawString(lines[i], col, row + ((defaultHeight + 6) * i), 20);
                            // The underline is a black box 3 pixels tall and x + 6 wide, ending
                            // just above the next line's top, with a brown line drawn one pixel
                            // inside it.
                            g.setColor(0x000000);
                            g.drawRect((col - 3), (row + ((defaultHeight + 6) * (i + 1))) - 3, x + 6, 3);
                            g.setColor(0x8E7346);
                            g.drawLine((col - 2), (row + ((defaultHeight + 6) * (i + 1))) - 2,
                                        (col + x) + 4, (row + ((defaultHeight + 6) * (i + 1))) - 2);
                        }
                    break;
                }
            break;

            case ALIGN_CENTER:
                switch (decoration) {

                    case DECORATION_NONE:
                        for (int i = 0; i < sz; i++) {
                            g.setColor(color);
                            g.drawString(lines[i], (4 + col + (x >> 1)),row + ((defaultHeight + 4) * i), 17);
                        }
                    break;

                    case DECORATION_UNDERLINE:
                        for (int i = 0; i < sz; i++) {
                            g.setColor(color);
                            g.drawString(lines[i], (col + (x >> 1)), row + ((defaultHeight + 6) * i), 17);
                            g.setColor(0x000000);
                            g.drawRect((col - 3), (row + ((defaultHeight + 6) * (i + 1))) - 3, x + 6, 3);
                            g.setColor(0x8E7346);
                            g.drawLine((col - 2), (row + ((defaultHeight + 6) * (i + 1))) - 2,
                                        (col + x) + 4, (row + ((defaultHeight + 6) * (i + 1))) - 2);
                        }
                    break;
                }
            break;
            
            case ALIGN_REVERSE:
                for (int i = 0; i < sz; i++) {
                    g.setColor(color);
                    g.drawString(lines[i], (col + x), row + ((defaultHeight + 2) * i), 24);
                }
            break;

            case ALIGN_INDENT:
                // Indent mode overwrites the cell size on every paint with fixed fractions of the
                // reference size, so when refWidth is 176 the width becomes 76.
                x = 76 * refWidth / 176;
                y = 85 * refHeight / 208;
                switch (decoration) {
                
                    case DECORATION_NONE:
                        FocusFrame.drawFrame( g, col, row, x, y, (byte) 3 );
                        g.setColor(color);
                        for (int i = 0; i < sz; i++) {
                            g.drawString(lines[i], (col + (x / 4)) + 5, row + ((defaultHeight + 1) * i), 20);
                        }
                    break;
                }
            break;
            
            case ALIGN_SELECTOR: {
                int startX = col;
                // Unless selectRange has left exactly three pieces, the full text is drawn in the
                // base color. Otherwise each piece moves startX on by its width plus 2 pixels, and
                // the middle piece uses highlightColor.
                if (lines.length != 3) {
                	g.setColor(color);
                    g.drawString(text, startX, row, 20);
                } else {
                    g.setColor(color);
                    g.drawString(lines[0], startX, row, 20);
                    startX += (font.stringWidth(lines[0]) + 2);
                    g.setColor(highlightColor);
                    g.drawString(lines[1], startX, row, 20);
                    startX += (font.stringWidth(lines[1]) + 2);
                    g.setColor(color);
                    g.drawString(lines[2], startX, row, 20);
                }
            }
            break;
            
        }

    } // end paint()

    public final String getText() {
        StringBuffer buffer = new StringBuffer();
        // The lines are joined with no separator, so after selectRange the result equals the label
        // text.
        for (int i = 0; i < lines.length; i++) buffer.append(lines[i]);
        return buffer.toString();
    }

    public final void showBorder(byte style) {
        bordered = true;
        borderStyle = style;
    }

} // end LabelItem
