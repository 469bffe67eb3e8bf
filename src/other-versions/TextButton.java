/*
 * Draws a text label inside a box whose size comes from the text rather than the requested size.
 * The fill and text colours are chosen by state, and a border is drawn, either blinking or thin,
 * depending on style and visibility. paint() advances the blink counter on every call, and
 * setVisible(true) restarts it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextButton extends UiWidget
{
    // Text to be displayed
    public String text = null;
    // Animation: Border blinking
    private int counter = 0;
    // State
    private int state = 2;
    // Style: 1 = animated border, otherwise a thin border while visible
    private byte style = 1;

    // ===========================================================

    public TextButton(int x, int y, int w, int h, String text, byte style)
    {
        super(x, y, w, h);
        this.style = style;
        this.text = text;
        // The 4 extra pixels match the 4-pixel text offset used in paint().
        width = font.stringWidth(text) + 4;
        height = cellWidth + 2;
        counter = 0;
    }

    // ===========================================================

    public final void paint(Graphics g)
    {
        if (visible || style != 0)
        {
            // Fill box
            if (state < 2)
                g.setColor(0xeed9a0);
            else
                g.setColor(0);
            g.fillRect(x, y, width + 1, height + 1);
        }

        g.setColor(0xeed9a0);
        if (style == 1)
        {
            if (!visible)
                g.drawRect(x + 1, y + 1, width, height);
            else
            {
                // Animate the border
                counter++;

                // The counter runs 1, 2, 3, 0: on 0 and 1 the smaller border is drawn, on 2 and 3
                // the larger one, so the border changes every two paints.
                if (counter > 3)
                    counter = 0;

                if (counter < 2 && state >= 2)
                    g.drawRect(x + 1, y + 1, width, height);
                else
                    g.drawRect(x, y, width + 2, height + 2);
            }
        }
        else if (visible)
        {
            // Draw just a thin border
            g.setColor(0xfce439);
            g.drawRect(x + 1, y + 2, width, height);
        }

        // Select color
        if (state < 2)
            g.setColor(0x818181);
        else
            g.setColor(0xeed9a0);

        // Draw text
        g.drawString(text, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
    }


    public final void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // Restarting at 0 makes each showing begin its blink from the same frame.
        if (visible)
            counter = 0;
    }
}
