/*
 * Draws a bar in one of three styles inside a widget frame: style 0 moves a thumb of trackSize
 * pixels down the frame, style 1 moves it across, and style 2 fills from the left under a centred
 * "progress/max" label. setRange derives trackSize from value/max, and setProgress clamps progress
 * to 0..max; both recompute fillLength, which paint reads.
 */
import javax.microedition.lcdui.Graphics;

/*
The progress bar control (UI widget that paints and controls a display progress bar)
*/

public final class ProgressBar extends UiWidget {

    private byte style;
    private int max;
    private int value;
    private int trackSize;
    private int progress;
    private int fillLength;
    private boolean withMarkers;
    private int fillColor;
    private int textColor;
    private StringBuffer label;

    public ProgressBar(int lx, int ly, int lwidth, int lheight, byte lstyle, boolean lwithMarkers) {
        super(lx, ly, lwidth, lheight);
        max = 10;
        value = 5;
        trackSize = 0;
        progress = 0;
        fillLength = 0;
        withMarkers = false;
        fillColor = 0x3387A;
        textColor = 0xEED9A0;
        label = null;

        // Markers take room above and below the bar, so the frame shifts down 3 and loses 6 pixels
        // of height.
        if (lwithMarkers) {
            y += 3;
            height -= 6;
        }
        style = lstyle;
        // drawRect covers width+1 by height+1 pixels, so one dimension is trimmed per style.
        if (style == 0) {
            width--;
        } else {
            height--;
        }
        if (style == 2) {
            label = new StringBuffer();
        }
        enabled = false;
        withMarkers = lwithMarkers;
    }

    public final void paint(Graphics g) {
        g.setColor(0x7F663D);
        g.drawRect(x, y, width, height);
        if (withMarkers) {
            // Markers above and below the bar
            Storage.drawSprite(g, x - 3, y - 8, 3);
            Storage.drawSprite(g, x - 3, y + height, 6);
        }
        g.setColor(0xB28E54);
        switch (style) {
        case 0: // TOP_BOTTOM
            // Inset one pixel inside the outline; fillLength is the thumb's offset from the top.
            g.fillRect(x + 1, y + 1 + fillLength, width - 1, trackSize - 1);
            break;
        case 1: // LEFT_RIGHT
            g.fillRect(x + 1 + fillLength, y + 1, trackSize - 1, height - 1);
            break;
        case 2: // WITH_TEXT
            g.setColor(fillColor);
            if (fillLength != 0) {
                g.fillRect(x + 2, y + 2, fillLength, height - 3);
            }
            g.setColor(textColor);
            int w = UiWidget.font.stringWidth(label.toString());
            // Shift binds looser than minus, so this centres the label; anchor 20 is TOP|LEFT.
            g.drawString(label.toString(), x + (width - w >> 1), y - 1, 20);
            break;
        }
    }

    /**
     * With max 10, setProgress(15) stores 10 and setProgress(-2) stores 0.
     */
    public final void setProgress(int lprogress) {
        if (lprogress < 0) {
            lprogress = 0;
        } else if (lprogress > max) {
            lprogress = max;
        }
        progress = lprogress;
        updateFill();
    }

    public final void setRange(int lmax, int lvalue) {
        max = lmax;
        value = lvalue;
        if (style == 0) {
            // With height 100, value 5 and max 10, the thumb is 50 pixels tall.
            trackSize = (height * value) / max;
        } else {
            trackSize = (width * value) / max;
        }
        updateFill();
    }

    private void updateFill() {
        switch (style) {
        case 0: // TOP_BOTTOM
            // With height 100, trackSize 50, max 10, value 5 and progress 3, the thumb starts 30
            // pixels down.
            fillLength = (progress * (height - trackSize)) / (max - value);
            break;
        case 1: // LEFT_RIGHT
            fillLength = (progress * (width - trackSize)) / (max - value);
            break;
        case 2: // WITH_TEXT
            // width - 3 is the inner span; width 103, progress 4 and max 10 give 40.
            fillLength = ((progress * (width - 3)) / max);
            label.delete(0, label.length());
            label.append(progress).append("/").append(max);
            break;
        }
    }

    public final void setPosition(int lx, int ly) {
        super.setPosition(lx, ly);
        // Repeats the constructor's marker offset, which the superclass position call resets.
        if (withMarkers) {
            y += 3;
        }
    }
}
