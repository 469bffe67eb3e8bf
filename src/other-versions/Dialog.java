/*
 * Manages a container of GridCell children that paints a background frame, the children in list
 * order, an optional nested overlay Dialog and a scrolling one-line message at the top. Children
 * are offset by the dialog's origin when added, and the focused child is tracked in mycomponent.
 * Once setFlash installs an overlay and sets gotoflash, painting, focus queries and key moves are
 * delegated to it, and the overlay records this dialog in played. createMessageDialog builds sized
 * message boxes that showMessage and showInputDialog install as overlays. Sizes and positions are
 * converted between a 176x208 reference layout and refWidth/refHeight.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Dialog extends GridCell
{
    /**
     * Only the value 9 is tested (in paint): it skips the background fill, outline and mybg frame,
     * so only children, overlay and ticker are drawn.
     */
    public byte type = 7;
    public GridCell mycomponent = null;
    /**
     * Vector order is paint order, and the focus code moves the focused child to the end so it
     * draws on top.
     */
    public Vector thecomponent = new Vector();
    /**
     * Shared by several methods as a loop cursor, so it is only meaningful inside the loop that
     * just assigned it.
     */
    public Enumeration enumeration = null;
    /**
     * 1 draws FocusFrame style 2 over the background; any other value only resets the clip to the
     * full screen.
     */
    public byte mybg = 1;
    public boolean mRunning = false;
    private String sRunning = null;
    private int mRunX = 0;
    /**
     * Counts completed scroll passes of the ticker; setRunning resets it to 0, and paint stops the
     * ticker after the second pass.
     */
    private byte raceNum = 2;
    public String label;
    public Dialog myflash = null;
    private boolean gotoflash = false;
    private Dialog played = null;
    /**
     * The keep flag from setRunning: while true, a running ticker cannot be replaced; paint clears
     * it when the ticker ends.
     */
    private boolean mAct = false;

    /**
     * A Dialog starts disabled, so a dialog added as a child is skipped when setFocused looks for
     * the first enabled child.
     */
    public Dialog(int x, int y, int width, int height, String title)
    {
    	super(x, y, width, height);
        this.label = null;
        this.myflash = null;
        this.gotoflash = false;
        this.played = null;
        this.label = title;
        this.enabled = false;
    }

    public final void addChild(GridCell child)
    {
    	// The child's position is first scaled from reference units, then offset by the dialog
    	// origin, so callers pass coordinates relative to the dialog.
    	scaleToScreen(child);
        child.move(child.x + this.x, child.y + this.y);
        this.thecomponent.addElement(child);
    }

    // converts a position given for the 176x208 reference screen to the actual screen
    private static void scaleToScreen(GridCell cell)
    {
        if (cell != null)
        {
            // Integer math multiplies before dividing to keep precision; e.g. if refWidth were
            // 240, x 88 becomes 88*240/176 = 120.
            cell.x *= GridCell.refWidth;
            cell.x /= 176;
            cell.y *= GridCell.refHeight;
            cell.y /= 208;
        }
    }

    public final void setFocused(boolean focused)
    {
        if (focused)
        {
            // When nothing is focused yet, focus goes to the first enabled child in list order; an
            // already focused child is kept.
            for (int index = 0; index < this.thecomponent.size(); index++)
            {
                GridCell cell;

                if (this.mycomponent == null && (cell = (GridCell)this.thecomponent.elementAt(index)) != null && cell.enabled)
                {
                    this.mycomponent = cell;
                    this.mycomponent.setFocused(true);
                    break;
                }
            }

            // Moving the focused child to the end makes paint draw it last; FocusFrame backgrounds
            // are left in place so they stay underneath.
            if (this.mycomponent != null && !(this.mycomponent instanceof FocusFrame))
            {
                this.thecomponent.removeElement(this.mycomponent);
                this.thecomponent.addElement(this.mycomponent);
            }
        }
        else if (this.mycomponent != null)
        {
            this.mycomponent.setFocused(false);
            this.mycomponent = null;
        }
    }

    public final void paint(Graphics graphics)
    {
        // The base dialog is skipped only when an active overlay has exactly the same size,
        // because it would be fully covered.
        if (this.myflash == null || !this.gotoflash || this.myflash.width != this.width || this.myflash.height != this.height)
        {
            if (this.type != 9)
            {
                graphics.setColor(2037253);
                graphics.fillRect(this.x, this.y, this.width, this.height);
                graphics.setColor(0);
                graphics.drawRect(this.x - 1, this.y - 1, this.width + 2, this.height + 2);

                if (this.mybg == 1)
                {
                    FocusFrame.draw(graphics, this.x, this.y, this.width, this.height, (byte)2);
                }
                else
                {
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                }
            }

            // Invisible children are skipped, but they still count for focus if enabled.
            this.enumeration = this.thecomponent.elements();

            while (this.enumeration.hasMoreElements())
            {
                GridCell child;

                // Painting checks visible, while focus selection checks enabled.
                if ((child = (GridCell)this.enumeration.nextElement()).visible)
                {
                    child.paint(graphics);
                }
            }
        }

        if (this.myflash != null && this.gotoflash)
        {
            this.myflash.paint(graphics);
        }

        // The ticker is drawn against the screen's top-left rather than the dialog origin, in a
        // strip one default line height plus 2 high.
        if (this.mRunning)
        {
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, GridCell.defaultHeight + 2);
            graphics.setColor(16711680);
            graphics.drawString(this.sRunning, this.width - this.mRunX, 1, 20);
            graphics.setColor(16769185);
            graphics.drawLine(0, GridCell.defaultHeight + 2, this.width, GridCell.defaultHeight + 2);

            // A pass ends once the text's right end has scrolled past the left edge; e.g. width
            // 176 and text width 60 ends when mRunX reaches 240 (176 - 240 = -64 < -60).
            if (this.width - this.mRunX < -GridCell.font.stringWidth(this.sRunning))
            {
                this.mRunX = 0;
                this.raceNum++;

                // setRunning starts raceNum at 0, so the first pass only raises it to 1 and the
                // text scrolls again; the second pass stops it.
                if (this.raceNum > 1)
                {
                    this.sRunning = null;
                    this.mRunning = false;
                    this.mRunX = 0;
                    this.raceNum = 0;
                    this.mAct = false;
                    // Returning here skips the step below, so a stopped ticker keeps mRunX at 0.
                    return;
                }
            }

            // The text moves 6 pixels left per paint call, so scroll speed depends on the paint
            // rate.
            this.mRunX += 6;
        }
    }

    public final GridCell getMyFocusComponent()
    {
        // With an active overlay this follows the chain down to the innermost dialog's focused
        // child.
        return this.myflash != null && this.gotoflash ? this.myflash.getMyFocusComponent() : this.mycomponent;
    }

    public final void moveFocusComponent(int key)
    {
        GridCell neighbor = null;

        // While an overlay is active, keys only move focus inside it.
        if (this.myflash != null && this.gotoflash)
        {
            this.myflash.moveFocusComponent(key);
            return;
        }

        if (this.mycomponent == null)
        {
            return;
        }

        // Keys 10 to 13 each select one neighbor direction; any other key leaves neighbor null,
        // and focus stays unchanged.
        switch (key)
        {
            case 10:
                neighbor = this.mycomponent.getNeighbor((byte)3);
                break;

            case 11:
                neighbor = this.mycomponent.getNeighbor((byte)1);
                break;

            case 12:
                neighbor = this.mycomponent.getNeighbor((byte)4);
                break;

            case 13:
                neighbor = this.mycomponent.getNeighbor((byte)2);
        }

        if (neighbor == null)
        {
            return;
        }

        this.mycomponent.setFocused(false);
        this.mycomponent = neighbor;
        this.mycomponent.setFocused(true);

        // As in setFocused, the newly focused child moves to the end of the paint list unless it
        // is a FocusFrame.
        if (!(this.mycomponent instanceof FocusFrame))
        {
            this.thecomponent.removeElement(this.mycomponent);
            this.thecomponent.addElement(this.mycomponent);
        }
    }

    public final void setFlash(Dialog flash)
    {
        if (flash != null)
        {
            this.myflash = flash;
            flash.played = this;
            // Centers the overlay on this dialog; e.g. x 0 and width 176 with an overlay width 100
            // gives 0 + 88 - 50 = 38.
            this.myflash.move(this.x + (this.width >> 1) - (this.myflash.width >> 1), this.y + (this.height >> 1) - (this.myflash.height >> 1));
            this.enumeration = flash.thecomponent.elements();

            // The overlay's children still hold offsets from the overlay's creation origin (0,0 in
            // this class's factories), so adding its new origin places them on screen.
            while (this.enumeration.hasMoreElements())
            {
                GridCell child;
                (child = (GridCell)this.enumeration.nextElement()).move(this.myflash.x + child.x, this.myflash.y + child.y);
            }

            this.gotoflash = true;

            // Focus visuals move from this dialog's child to the overlay; clearing the overlay
            // with null gives them back.
            if (this.mycomponent != null)
            {
                this.mycomponent.setFocused(false);
            }

            this.myflash.setFocused(true);
        }
        else
        {
            this.myflash = null;
            this.gotoflash = false;

            if (this.mycomponent != null)
            {
                this.mycomponent.setFocused(true);
            }
        }
    }

    public final void addAligned(GridCell child, byte align)
    {
        if (child == null)
        {
            return;
        }

        // The shifts parse as (a - b) >> 1, so cases 2 and 4 center the child; e.g. dialog width
        // 120 and child width 100 give x 10.
        switch (align)
        {
            case 2:
                // Alignment 2 centers horizontally and keeps the child's y, made relative to the
                // dialog and scaled from the 208-high reference to refHeight.
                child.x = this.width - child.width >> 1;
                child.y -= this.y;
                child.y *= GridCell.refHeight;
                child.y /= 208;
                break;

            case 3:
                child.x = 0;
                child.y = (this.height - child.height >> 1) + child.y - this.y;
                break;

            case 4:
                child.x = this.width - child.width >> 1;
                child.y = this.height - child.height >> 1;
                break;

            case 5:
                // Alignments 5 and 6 pin the child to the bottom-left (x 5) and bottom-right (8
                // pixels in) corners, 2 pixels above the bottom edge.
                child.x = 5;
                child.y = this.height - child.height - 5 + 3;
                break;

            case 6:
                child.x = this.width - child.width - 5 - 3;
                child.y = this.height - child.height - 5 + 3;
        }

        // Any other alignment keeps the child's x and y unscaled, unlike addChild, and only adds
        // the dialog origin.
        child.move(child.x + this.x, child.y + this.y);
        this.thecomponent.addElement(child);
    }

    public final String getFlashLabel()
    {
        // Needs an overlay: with myflash null this dereference throws a NullPointerException.
        return this.myflash.label;
    }

    public final Dialog getTopDialog()
    {
        return this.gotoflash && this.myflash != null ? this.myflash.getTopDialog() : this;
    }

    public final void removeChild(GridCell child)
    {
        this.enumeration = this.thecomponent.elements();

        while (this.enumeration.hasMoreElements())
        {
            if (this.enumeration.nextElement() == child)
            {
                this.thecomponent.removeElement(child);

                // Removing the focused child clears focus and hands it to the first remaining
                // enabled child.
                if (this.mycomponent == child)
                {
                    this.mycomponent = null;
                    this.setFocused(true);
                }
            }
        }
    }

    /**
     * Takes effect only if cell is a child of this dialog, and unlike the key path it does not
     * move the cell to the end of the paint list.
     */
    public final void setFocusGridCell(GridCell cell)
    {
        this.enumeration = this.thecomponent.elements();

        while (this.enumeration.hasMoreElements())
        {
            if (cell == this.enumeration.nextElement())
            {
                if (this.mycomponent != null)
                {
                    this.mycomponent.setFocused(false);
                }

                this.mycomponent = cell;
                this.mycomponent.setFocused(true);
            }
        }
    }

    public final void propFocus(boolean focused)
    {
        // Changes only the focus flag of the current child, not which child is focused.
        if (this.mycomponent == null)
        {
            return;
        }

        this.mycomponent.setFocused(focused);
    }

    public final void showMessage(String title, String text, byte buttons, int width)
    {
        String okText = null;

        // The buttons count chooses the labels: 1 or more adds the OK text, 2 or more also adds
        // the back text.
        if (buttons > 0)
        {
            okText = "确定";
        }

        String backText = null;

        if (buttons > 1)
        {
            backText = "返回";
        }

        Dialog dialog;
        // Here a 10x10 type-9 dialog with no children is used, which draws nothing of its own but
        // still becomes the overlay, so focus and keys go to it.
        if(title.equals("waiting")&&Game.getState()==5)
        {
        	 dialog = new Dialog(0, 0, 10, 10,title);
        	 dialog.type = 9;
        }
        else
        	dialog = createMessageDialog(title, text, okText, backText, width);

        this.setFlash(dialog);
    }

    public static final Dialog createMessageDialog(String title, String text, String okText, String backText, int width)
    {
        // A width of 0 means the text's own width, but at least five default cell widths.
        if (width == 0)
        {
            int textWidth = GridCell.font.stringWidth(text);
            int minWidth = GridCell.defaultWidth * 5;

            if (minWidth > textWidth)
            {
                textWidth = minWidth;
            }

            width = textWidth;
        }

        width += 10;
        // Widths are converted from screen pixels to reference units; e.g. text width 150 gives
        // width 160, and if refWidth were 240, innerWidth = 150*176/240 = 110.
        int innerWidth = (width - 10) * 176 / GridCell.refWidth;
        GridCell textLabel = new LabelItem(0, 5, innerWidth, 0, text, 16777215, (byte)1, (byte)0);
        // The height is a 5-pixel top margin, the wrapped text, and 7 below, plus a button row
        // when any button text is present.
        int height = 5 + textLabel.height + 7;
        // Button texts that are empty or only whitespace count as absent.
        boolean hasOk = okText != null && !"".equals(okText.trim());
        boolean hasBack = backText != null && !"".equals(backText.trim());

        if (hasOk || hasBack)
        {
            height += Game.buttonHeight + 5;
        }

        Dialog dialog;
        GridCell frame;
        (dialog = new Dialog(0, 0, width, height, title)).width *= 176;
        dialog.width /= GridCell.refWidth;
        // The dialog and frame sizes are converted into reference units the same way as
        // innerWidth.
        dialog.height *= 208;
        dialog.height /= GridCell.refHeight;
        textLabel.y = dialog.y + 5;
        (frame = new FocusFrame(0, 0, width, height, (byte)0)).width *= 176;
        frame.width /= GridCell.refWidth;
        frame.height *= 208;
        frame.height /= GridCell.refHeight;
        dialog.type = 9;
        // The frame is added first so it paints beneath the text and buttons, and setFocused never
        // moves it because it is a FocusFrame.
        dialog.addChild(frame);
        dialog.addAligned(textLabel, (byte)2);

        if (hasOk)
        {
            dialog.addAligned(new LabelItem(0, 0, 0, 0, okText, 16777215, (byte)1, (byte)0), (byte)5);
        }

        if (hasBack)
        {
            dialog.addAligned(new LabelItem(0, 0, 0, 0, backText, 16777215, (byte)1, (byte)0), (byte)6);
        }

        return dialog;
    }

    public final Dialog getParentDialog()
    {
        if (this.played == null)
        {
            // Returns the dialog that installed this one through setFlash, or this dialog when
            // there is none.
            return this;
        }
        else
        {
            return this.played;
        }
    }

    public final void showInputDialog(String title, String text, InputField input, int width)
    {
        if (input == null)
        {
            return;
        }

        // Width is at least the wider of the prompt text and the input field, capped at 165 before
        // the 10-pixel margin is added.
        int minWidth = GridCell.font.stringWidth(text);

        if (input.width > minWidth)
        {
            minWidth = input.width;
        }

        if (width < minWidth)
        {
            width = minWidth;
        }

        if (width > 165)
        {
            width = 165;
        }

        width += 10;
        GridCell textLabel = new LabelItem(0, 3, width - 10, 0, text, 16777215, (byte)1, (byte)0);
        GridCell okLabel = new LabelItem(0, 0, 0, 0, "确定", 16777215, (byte)1, (byte)0);
        LabelItem backLabel = new LabelItem(0, 0, 0, 0, "返回", 16777215, (byte)1, (byte)0);
        // This sums to the text, input and button heights plus 20 pixels of spacing; scaling to
        // refHeight and back can lose a pixel to integer division.
        int contentHeight = 2 + textLabel.height + 2 + input.height + 4 + okLabel.height + 2 + 10;
        Dialog dialog = new Dialog(0, 0, width, (contentHeight * GridCell.refHeight) / 208, title);
        dialog.width *= 176;
        dialog.width /= GridCell.refWidth;
        dialog.height *= 208;
        dialog.height /= GridCell.refHeight;
        GridCell frame;
        (frame = new FocusFrame(0, 0, width, (contentHeight * GridCell.refHeight) / 208, (byte)4)).width *= 176;
        frame.width /= GridCell.refWidth;
        frame.height *= 208;
        frame.height /= GridCell.refHeight;
        dialog.addChild(frame);
        // Children are added in this order, so it is also their paint order and the order
        // setFocused scans for the first enabled child.
        dialog.addAligned(backLabel, (byte)6);
        dialog.addAligned(okLabel, (byte)5);
        dialog.addAligned(textLabel, (byte)2);
        // Places the input just under the prompt text; alignment 2 then centers it and scales this
        // y.
        input.y = 3 + textLabel.height + 2 + 2;
        dialog.addAligned(input, (byte)2);
        this.setFlash(dialog);
    }

    public final void setRunning(String message, boolean keep)
    {
        // A null message stops the ticker at once, but sRunning and the keep flag stay as they
        // were.
        if (message == null)
        {
            this.mRunning = false;
            return;
        }

        // Messages are shown only when tips are enabled, or when the message is the first literal
        // (compared with ==) or starts with either of the two prefixes.
        if (GameData.tipsEnabled || message == "你正在被攻击" || message.startsWith("您的宠物") || message.startsWith("您宠物的灵魄"))
        {
            if (this.mRunning)
            {
                if (this.mAct)
                {
                    return;
                }

                // The same string instance is ignored while it is running, so repeated calls do
                // not restart its scroll.
                if (this.sRunning == message)
                {
                    return;
                }
            }

            this.sRunning = message;
            this.mRunning = true;
            this.mAct = keep;
            this.mRunX = 0;
            this.raceNum = 0;
        }
    }

    /**
     * Children are shifted by the change in origin; e.g. moving x from 10 to 30 moves a child at
     * 25 to 45.
     */
    public final void setPosition(int newX, int newY)
    {
        this.enumeration = this.thecomponent.elements();

        while (this.enumeration.hasMoreElements())
        {
            GridCell child;
            (child = (GridCell)this.enumeration.nextElement()).x = child.x - this.x + newX;
            child.y = child.y - this.y + newY;
        }

        // The overlay keeps its offset from this dialog and moves its own children recursively.
        if (this.myflash != null)
        {
            int flashX = this.myflash.x - this.x + newX;
            int flashY = this.myflash.y - this.y + newY;
            this.myflash.setPosition(flashX, flashY);
        }

        // The origin is updated last because the child and overlay shifts above use the old
        // values.
        this.x = newX;
        this.y = newY;
    }

    public final LabelItem addLeftButton(String text)
    {
        // Returns the label so the caller can keep a reference to the button added at the
        // bottom-left.
        LabelItem button = new LabelItem(0, 0, 0, 0, text, 15718814, (byte)1, (byte)0);
        this.addAligned(button, (byte)5);
        return button;
    }

    public final LabelItem addRightButton(String text)
    {
        LabelItem button = new LabelItem(0, 0, 0, 0, text, 15718814, (byte)1, (byte)0);
        this.addAligned(button, (byte)6);
        return button;
    }
}
