/*
 * Holds one grid cell's column, row and pixel position, with focus, visibility and enabled flags
 * and links to up to four neighbours for moving between cells. The constructor scales a pixel
 * position given for a 176x208 layout to the screen size chosen by Game.screenProfile, which the
 * static block reads once. setNeighbor keeps links two-way, so getNeighbor can walk back the way
 * it came.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GridCell
{

    public byte cells[][];
    public int x;
    public int y;
    public int col;
    public int row;
    public boolean focused;
    public boolean visible;
    public boolean enabled;
    /**
     * Shared by every cell; the first constructor call fills it from Game.fonts[1].
     */
    public static Font font = null;
    public static int defaultWidth = GameData.cellSizes[Game.screenProfile][0];
    public static int defaultHeight = GameData.cellSizes[Game.screenProfile][1];
    public GridCell north;
    public GridCell south;
    public GridCell west;
    public GridCell east;
    /**
     * Screen width and height for the current profile, assigned in the static block at the end of
     * the class, which runs after the defaultWidth and defaultHeight initializers.
     */
    public static final int refWidth;
    public static final int refHeight;
    public boolean needsRedraw;

    public GridCell(int cellCol, int cellRow, int cellX, int cellY)
    {
        focused = false;
        visible = true;
        enabled = true;
        north = null;
        south = null;
        west = null;
        east = null;
        needsRedraw = false;
        if(font == null)
            font = Game.fonts[1];
        col = cellCol;
        row = cellRow;
        x = cellX;
        y = cellY;
        // Scale from the 176x208 base layout to the current screen
        if(refWidth - x >= 2)
        {
            x *= refWidth;
            x /= 176;
        }
        // Same rule for y against refHeight, dividing by 208.
        if(refHeight - y < 2)
        {
            return;
        } else
        {
            y *= refHeight;
            y /= 208;
            return;
        }
    }

    public void setFocused(boolean value)
    {
        focused = value;
    }

    public void setPosition(int newCol, int newRow)
    {
        col = newCol;
        row = newRow;
    }

    /**
     * Draws nothing at this level.
     */
    public void paint(Graphics g)
    {
    }

    // Direction: 1 north, 2 south, 3 west, 4 east; the link is made in both directions
    public final void setNeighbor(GridCell cell, byte direction)
    {
        // A null cell clears only this cell's link in that direction; a direction outside 1 to 4
        // changes nothing.
        switch(direction)
        {
        case 1:
            north = cell;
            if(cell != null && cell.south != this)
            {
                cell.south = this;
                return;
            }
            break;

        case 2:
            south = cell;
            if(cell != null && cell.north != this)
            {
                cell.north = this;
                return;
            }
            break;

        case 3:
            west = cell;
            if(cell != null && cell.east != this)
            {
                cell.east = this;
                return;
            }
            break;

        case 4:
            east = cell;
            if(cell != null && cell.west != this)
                cell.west = this;
            break;
        }
    }

    public GridCell getNeighbor(byte direction)
    {
        switch(direction)
        {
        case 1:
            return north;

        case 2:
            return south;

        case 3:
            return west;

        case 4:
            return east;

        // An unknown direction gives null, just like a direction with no link.
        default:
            return null;
        }
    }

    static 
    {
        refWidth = GameData.screenSizes[Game.screenProfile][0];
        refHeight = GameData.screenSizes[Game.screenProfile][1];
    }
}
