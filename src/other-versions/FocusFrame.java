/*
 * Draws framed boxes in several fixed styles made of filled rectangles, outlines and corner
 * sprites from Game.frameSprites. The static draw method is used both by instances in paint and
 * directly by Dialog. Every style finishes by resetting the clip to the whole screen. An instance
 * in style DIALOG2 also fills its interior and, while focused, animates four corner markers that
 * step inward over three positions per cycle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A framed cell drawn with one of the static frame styles; it never takes focus because the
 * constructor clears enabled.
 */
public final class FocusFrame extends GridCell
{
    /**
     * The style value that paint fills with color and decorates with animated focus corners.
     */
    private static final int DIALOG2 = 1;
    private byte mytype = 0;
    /**
     * The interior fill for the DIALOG2 style; it is public, so callers may change it per
     * instance.
     */
    public int color = 920326;
    /**
     * Animation step of the focus corners, kept in the range 0 to 2.
     */
    private int focustime = 0;

    public FocusFrame(int x, int y, int width, int height, byte type)
    {
    	super(x, y, width, height);
        this.mytype = 0;
        this.mytype = type;
        this.enabled = false;
        return;
    }

    public final void paint(Graphics graphics)
    {
        // GridCell keeps the origin in col and row and the size in x and y.
        drawFrame(graphics, this.col, this.row, this.x, this.y, this.mytype);

        if(mytype==DIALOG2)
        {
        	graphics.setColor(color);
        	// The fill is inset by one pixel so it covers only the inside of the outline that
        	// style 1 draws at the same box.
        	graphics.fillRect(this.col+1,this.row+1,this.x-1,this.y-1);
        	if (this.focused)
        	{
        		// corner markers step inward each frame, cycling over three positions
        		if ((focustime=focustime+1) >= 3) focustime = 0;

        		// The step sequence is 1, 2, 0, so the top-left marker sits at offsets 0, +2, -2
        		// from col - 2 + 2 and repeats; the right-hand pair is drawn mirrored.
        		Game.frameSprites[29].draw(graphics, this.col - 2+2*focustime, this.row - 2+2*focustime, 0, false);

        		Game.frameSprites[29].draw(graphics, this.col - 2+2*focustime, this.row + this.y-3 - 2*focustime, 1, false);

        		Game.frameSprites[29].draw(graphics, this.col + this.x- 3 - 2*focustime, this.row  - 2+2*focustime, 0, true);

        		Game.frameSprites[29].draw(graphics, this.col + this.x- 3 - 2*focustime, this.row + this.y-3 - 2*focustime, 1, true);
        	}
        }
    }

    public static final void draw(Graphics graphics, int x, int y, int w, int h, byte type)
    {
        // Style 5 and any unmatched type draw nothing, but they still reach the clip reset below.
        switch (type)
        {
            case 0:
                drawSplitFrame(graphics, x, y, w, h);
                break;

            case 1:
                graphics.setColor(920326);
                graphics.fillRect(x - 2, y - 2, w + 4, h + 4);
                graphics.setColor(6311729);
                graphics.drawRect(x - 2, y - 2, w + 4, h + 4);
                graphics.drawRect(x, y, w, h);
                Game.frameSprites[2].draw(graphics, x - 2, y - 2, 0, false);
                Game.frameSprites[2].draw(graphics, x - 2, y + h - 7, 1, false);
                Game.frameSprites[2].draw(graphics, x + w - 7, y - 2, 2, false);
                Game.frameSprites[2].draw(graphics, x + w - 7, y + h - 7, 3, false);
                break;

            case 2:
                graphics.setColor(920069);
                graphics.fillRect(x - 1, y - 1, w + 3, h + 3);
                graphics.setColor(9466695);
                graphics.drawRect(x, y, w, h);
                Game.frameSprites[3].draw(graphics, x, y, 0, false);
                Game.frameSprites[3].draw(graphics, x + w - 11, y, 2, false);
                Game.frameSprites[4].draw(graphics, x, y + h - 17, 0, false);
                Game.frameSprites[4].draw(graphics, x + w - 37, y + h - 17, 0, true);
                break;

            case 3:
                drawSplitFrame(graphics, x, y, w, h);
                // Style 3 draws the outer box, then a quarter-size box at the top-left and a
                // second box filling the rest of the top third beside it.
                drawSplitFrame(graphics, x, y, w / 4, h / 4);
                drawSplitFrame(graphics, x + w / 4 + 2, y, w - w / 4 - 2, h / 3 - 3);
                break;

            case 4:
                graphics.setColor(920326);
                graphics.fillRect(x, y, w, h);
                graphics.setColor(7494450);
                graphics.drawRect(x, y, w, h);
                graphics.setColor(6377524);
                graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
                Game.frameSprites[15].draw(graphics, x, y, 0, false);
                Game.frameSprites[15].draw(graphics, x, y + h - 16, 1, false);
                Game.frameSprites[15].draw(graphics, x + w - 16, y, 2, false);
                Game.frameSprites[15].draw(graphics, x + w - 16, y + h - 16, 3, false);
                break;

            case 6:
                graphics.setColor(2037253);
                graphics.fillRect(x - 1, y - 1, w + 2, h + 2);
                graphics.setColor(8415039);
                graphics.drawRect(x, y, w - 1, h - 1);
                Game.frameSprites[3].draw(graphics, x, y, 0, false);
                Game.frameSprites[3].draw(graphics, x, y + h - 12, 1, false);
                Game.frameSprites[3].draw(graphics, x + w - 12, y, 2, false);
                Game.frameSprites[3].draw(graphics, x + w - 12, y + h - 12, 3, false);
                break;

            case 7:
                graphics.setColor(920069);
                graphics.fillRect(x - 1, y - 1, w + 3, h + 3);
                Game.frameSprites[4].draw(graphics, x, y + h - 17, 0, false);
                Game.frameSprites[4].draw(graphics, x + w - 37, y + h - 17, 0, true);
                graphics.setColor(6377522);
                graphics.drawRect(x, y, w, h);
                Game.frameSprites[1].draw(graphics, x, y, 0, false);
                Game.frameSprites[1].draw(graphics, x, y + h - 6, 1, false);
                Game.frameSprites[1].draw(graphics, x + w - 6, y, 2, false);
                Game.frameSprites[1].draw(graphics, x + w - 6, y + h - 6, 3, false);
        }

        // The clip is reset to the full screen after every style so later drawing is not limited
        // by a clip set while drawing.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static final void drawFrame(Graphics graphics, int x, int y, int w, int h, byte type)
    {
        // Forwards unchanged to draw; paint calls it with the instance's col, row, x, y and style.
        draw(graphics, x, y, w, h, type);
    }

    private static final void drawSplitFrame(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.setColor(2037253);
        // The fill reaches one pixel beyond the outline on the left and top and two on the right
        // and bottom, then corner sprite frames 0 to 3 go top-left, bottom-left, top-right and
        // bottom-right.
        graphics.fillRect(x - 1, y - 1, w + 3, h + 3);
        graphics.setColor(8415039);
        graphics.drawRect(x, y, w, h);
        Game.frameSprites[1].draw(graphics, x, y, 0, false);
        Game.frameSprites[1].draw(graphics, x, y + h - 6, 1, false);
        Game.frameSprites[1].draw(graphics, x + w - 6, y, 2, false);
        Game.frameSprites[1].draw(graphics, x + w - 6, y + h - 6, 3, false);
    }

}
