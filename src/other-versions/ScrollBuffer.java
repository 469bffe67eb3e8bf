/*
 * Keeps one off-screen image of the visible map as a wrap-around buffer, so a scroll redraws only
 * the newly exposed strips instead of the whole view. scroll() compares the new map position with
 * the last one and moves the wrap point (offsetX, offsetY) through wrapOffset. It then asks
 * MapScreen.drawMap to render just the exposed strips, or the whole buffer through redrawAll when
 * the jump is too large or an offset leaves its range. While each strip piece is drawn, drawPhase
 * records which piece it is, and drawTile uses that value to move tile positions into the wrapped
 * buffer. paint() unwraps the buffer onto the screen by copying its four quadrants. The single
 * instance is built by create() and dropped by reset().
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer
{
    /**
     * Shared buffer: create() builds it only once, so later calls ignore their arguments until
     * reset() clears it.
     */
    private static ScrollBuffer instance = null;
    private Image buffer;
    private MapScreen renderer;
    private Graphics bufferGraphics;
    /**
     * Map position that the buffer contents currently match; scroll() measures each move from
     * here.
     */
    private int lastX, lastY;
    /**
     * Wrap point: the view's top-left map corner is stored at buffer pixel (offsetX, offsetY), and
     * buffer content to its left or above it belongs to the right or bottom edge of the view.
     */
    private short offsetX, offsetY;
    private boolean firstFrame = true;
    private short bufferWidth, bufferHeight;
    /**
     * Strip piece drawMap is rendering: the tens digit is the side (1 right, 2 left, 3 bottom, 4
     * top) and the units digit picks one of the two pieces the strip is split into at the wrap
     * line; drawTile reads it.
     */
    private byte drawPhase;
    /**
     * Set by wrapOffset when an offset leaves its range without having sat on the edge, so
     * scroll() falls back to redrawAll.
     */
    private boolean needsRedraw;
    /**
     * True only while scroll() is drawing new strips into the buffer.
     */
    public static boolean scrolling;

    // ===========================================================

    private ScrollBuffer()
    {
        buffer = null;
        offsetX = offsetY = 0;
        needsRedraw = false;
    }

    public static ScrollBuffer create(MapScreen renderer, short width, short height)
    {
        if (instance == null)
        {
            instance = new ScrollBuffer();
            instance.buffer = Image.createImage(width, height);
            instance.renderer = renderer;
            instance.bufferWidth = width;
            instance.bufferHeight = height;
            instance.bufferGraphics = instance.buffer.getGraphics();
            instance.firstFrame = true;
        }
        return instance;
    }

    public static ScrollBuffer getInstance()
    {
        return instance;
    }

    // ===========================================================

    public final void scroll(int newX, int newY)
    {
        // The buffer starts empty, so the first position is always drawn in full.
        if (firstFrame)
        {
            redrawAll(newX, newY);
            firstFrame = false;
            return;
        }

        if (newX == lastX && newY == lastY)
            return;

        // A positive difference means the view moved left or up, which exposes a strip on the left
        // or top.
        int xDiff = lastX - newX;
        int yDiff = lastY - newY;

        // Check if scrolling amount covers whole buffered area - then redraw
        // whole thing from scratch.
        if (abs(xDiff) > bufferWidth || abs(yDiff) > bufferHeight)
        {
            redrawAll(newX, newY);
            return;
        }

        // Example: width 176, offset 0, view moves right by 8 (xDiff -8): the offset becomes 8,
        // and buffer columns 0..7, which held the old left edge, are reused for the new right
        // edge.
        offsetX = wrapOffset(offsetX, xDiff, bufferWidth);
        offsetY = wrapOffset(offsetY, yDiff, bufferHeight);

        // Checked only after both offsets have moved, because either call may set the flag;
        // redrawAll then puts both offsets back to 0.
        if (needsRedraw)
        {
            redrawAll(newX, newY);
            needsRedraw = false;
            return;
        }

        scrolling = true;

        // Draw new areas into the buffer
        if (xDiff < 0)
        {
            // New strip on the right
            bufferGraphics.setClip(offsetX + xDiff, 0, -xDiff, bufferHeight);
            // The clip keeps drawMap inside the strip, so the rest of the buffer keeps its already
            // drawn content.
            bufferGraphics.fillRect(offsetX + xDiff, 0, -xDiff, bufferHeight); // Clear area
            drawPhase = 11;
            // The strip is drawn in two pieces because buffer rows wrap at offsetY: first the map
            // rows that land from offsetY downward, then the last offsetY rows, which land at the
            // top of the buffer.
            renderer.drawMap(bufferGraphics, newX + bufferWidth + xDiff, newY, -xDiff, bufferHeight - offsetY);
            drawPhase = 12;
            renderer.drawMap(bufferGraphics, newX + bufferWidth + xDiff, newY + bufferHeight - offsetY, -xDiff, offsetY);
        }
        else if (xDiff > 0)
        {
            // New strip on the left
            bufferGraphics.setClip(offsetX, 0, xDiff, bufferHeight);
            // The left strip occupies columns offsetX..offsetX+xDiff, which after the wrap held
            // the old right edge.
            bufferGraphics.fillRect(offsetX, 0, xDiff, bufferHeight); // Clear area
            
            drawPhase = 21;
            renderer.drawMap(bufferGraphics, newX, newY, xDiff, bufferHeight - offsetY);
            drawPhase = 22;
            renderer.drawMap(bufferGraphics, newX, newY + bufferHeight - offsetY, xDiff, offsetY);
        }
        // On a diagonal move both a column strip and a row strip are drawn; each spans the full
        // buffer, so their corner is drawn twice.
        if (yDiff < 0)
        {
            // New strip at the bottom
            bufferGraphics.setClip(0, offsetY + yDiff, bufferWidth, -yDiff);
            bufferGraphics.fillRect(0, offsetY + yDiff, bufferWidth, -yDiff); // Clear area
            drawPhase = 31;
            // Split at the column wrap: bufferWidth - offsetX map columns land from offsetX
            // rightward, and the remaining offsetX columns land from column 0.
            renderer.drawMap(bufferGraphics, newX, newY + bufferHeight + yDiff, bufferWidth - offsetX, -yDiff);
            drawPhase = 32;
            renderer.drawMap(bufferGraphics, newX + bufferWidth - offsetX, newY + bufferHeight + yDiff, offsetX, -yDiff);

        }
        else if (yDiff > 0)
        {
            // New strip at the top
            bufferGraphics.setClip(0, offsetY, bufferWidth, yDiff);
            bufferGraphics.fillRect(0, offsetY, bufferWidth, yDiff); // Clear area
            drawPhase = 41;
            renderer.drawMap(bufferGraphics, newX, newY, bufferWidth - offsetX, yDiff);
            drawPhase = 42;
            renderer.drawMap(bufferGraphics, newX + bufferWidth - offsetX, newY, offsetX, yDiff);
        }

        scrolling = false;

        // Stored only after the strips are drawn; the early returns store the position inside
        // redrawAll instead.
        lastX = newX;
        lastY = newY;
    }

    // Redraw map completely
    private void redrawAll(int newX, int newY)
    {
        // With zero offsets, buffer pixel (0,0) is the view's top-left again, so paint() copies
        // the buffer unchanged.
        offsetX = offsetY = 0;

        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight); // Clear area

        renderer.drawMap(bufferGraphics, newX, newY, bufferWidth, bufferHeight);
        lastX = newX;
        lastY = newY;
    }

    // ===========================================================

    private short wrapOffset(short current, int diff, short limit)
    {
        // Moving the view right (negative diff) moves the wrap point right by the same amount.
        short newOffset = (short) (current - diff);

        if (newOffset > limit)
        {
            // Wrap only if the old offset sat exactly on the limit. Otherwise the backbuffer has to be redrawn completely.
            if (newOffset + diff == limit)
                newOffset -= limit;
            else
                needsRedraw = true;
        }
        else if (newOffset < 0)
        {
            // Wrap only if the old offset was exactly 0. Otherwise the backbuffer has to be redrawn completely.
            if (newOffset + diff == 0)
                newOffset += limit;
            else
                needsRedraw = true;
        }

        // When needsRedraw is set, the returned value may be out of range, but scroll() then calls
        // redrawAll, which overwrites it.
        return newOffset;
    }

    // ===========================================================

    private static int abs(int value)
    {
        return (value < 0) ? -value : value;
    }

    // ===========================================================

    public final void paint(Graphics g)
    {
        // rightWidth buffer columns, from offsetX to the edge, form the left part of the screen;
        // the first offsetX columns form its right part.
        final int rightWidth = bufferWidth - offsetX;
        final int bottomHeight = bufferHeight - offsetY;

        // Each call copies one quadrant. This one places buffer (0,0)..(offsetX,offsetY), the
        // wrapped corner, at the bottom-right of the screen, and the last call places the quadrant
        // from (offsetX,offsetY) at the top-left. With both offsets at 0, only the last call has a
        // non-empty clip.
        drawPart(g, 0, 0, offsetX, offsetY, rightWidth, bottomHeight);
        drawPart(g, offsetX, 0, rightWidth, offsetY, 0, bottomHeight);
        drawPart(g, 0, offsetY, offsetX, bottomHeight, rightWidth, 0);
        drawPart(g, offsetX, offsetY, rightWidth, bottomHeight, 0, 0);
    }

    private void drawPart(Graphics g, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY)
    {
        // The clip limits the whole image to the destination rectangle, and shifting the image by
        // dst - src lines the source rectangle up with it.
        g.setClip(dstX, dstY, srcWidth, srcHeight);
        g.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one tile into g, placed for the current drawPhase; for any other phase value, dx, dy
     * and the full tile size are used unchanged.
     */
    public final void drawTile(Graphics g, Image tile, int dx, int dy, int tileMode, short tileWidth, short tileHeight)
    {
        final int rightWidth = bufferWidth - offsetX;
        final int bottomHeight = bufferHeight - offsetY;

        // Clip rectangle; dx/dy stay the draw position
        int x = dx, y = dy, width = tileWidth, height = tileHeight;

        // Move the tile into the wrapped buffer and clip it to the strip part currently drawn.
        switch (drawPhase)
        {
            case 11:
                // Right strip: the view part starting at rightWidth is stored from buffer column
                // 0, so x moves left by rightWidth and the width is cut at offsetX. Example: width
                // 176 and offsetX 8 give rightWidth 168, so a tile at 168 goes to 0.
                dx -= rightWidth;
                x = dx;
                if (dx + tileWidth > offsetX)
                    width = offsetX - x;

                // First piece: rows shift down by offsetY, where the view's top edge sits in the
                // buffer.
                dy += offsetY;
                y = dy;
                if (dy < offsetY)
                {
                    y = offsetY;
                    height -= offsetY - y;
                }
                break;

            case 12:
                dx -= rightWidth;
                x = dx;
                if (dx + tileWidth > offsetX)
                    width = offsetX - x;

                // Second piece: rows from bottomHeight onward are stored from buffer row 0, so the
                // tile moves up and is cut at offsetY.
                dy -= bottomHeight;
                y = dy;
                if (dy + tileHeight > offsetY)
                    height = offsetY - y;
                break;

            case 21:
                // Left strip: columns shift right by offsetX, where the view's left edge sits in
                // the buffer.
                dx += offsetX;
                x = dx;
                if (dx < offsetX)
                {
                    x = offsetX;
                    width -= offsetX - x;
                }

                dy += offsetY;
                y = dy;
                if (dy < offsetY)
                {
                    y = offsetY;
                    height -= offsetY - y;
                }
                break;

            case 22:
                dx += offsetX;
                x = dx;
                if (dx < offsetX)
                {
                    x = offsetX;
                    width -= offsetX - x;
                }

                dy -= bottomHeight;
                y = dy;
                if (dy + tileHeight > offsetY)
                    height = offsetY - y;
                break;

            case 31:
                // Bottom and top strips reuse the same shifts: the tens digit picks the row shift
                // (3 subtracts bottomHeight, 4 adds offsetY), and the units digit picks the column
                // shift (1 adds offsetX, 2 subtracts rightWidth).
                dy -= bottomHeight;
                y = dy;
                if (dy + tileHeight > offsetY)
                    height = offsetY - y;

                dx += offsetX;
                x = dx;
                if (dx < offsetX)
                {
                    x = offsetX;
                    width -= offsetX - x;
                }
                break;

            case 32:
                dy -= bottomHeight;
                y = dy;
                if (dy + tileHeight > offsetY)
                    height = offsetY - y;

                dx -= rightWidth;
                x = dx;
                if (dx + tileWidth > offsetX)
                    width = offsetX - x;
                break;

            case 41:
                dy += offsetY;
                y = dy;
                if (dy < offsetY)
                {
                    y = offsetY;
                    height -= offsetY - y;
                }

                dx += offsetX;
                x = dx;
                if (dx < offsetX)
                {
                    x = offsetX;
                    width -= offsetX - x;
                }
                break;

            case 42:
                dy += offsetY;
                y = dy;
                if (dy < offsetY)
                {
                    y = offsetY;
                    height -= offsetY - y;
                }

                dx -= rightWidth;
                x = dx;
                if (dx + tileWidth > offsetX)
                    width = offsetX - x;
                break;

            default:
                break;
        }

        // dx and dy stay the drawing position; x, y, width and height only limit which part of the
        // tile shows.
        g.setClip(x, y, width, height);

        // DRAW THE TILE
        if (tileMode == 0)
        {
            // Normal
            g.drawImage(tile, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
        else if (tileMode == 1)
        {
            // Flipped horizontal
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Modes 1 to 3 use Nokia's DirectGraphics, which flips or rotates the image while
            // drawing it; mode 0 uses plain MIDP drawing.
            dg.drawImage(tile, dx, dy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        else if (tileMode == 2)
        {
            // Flipped vertical
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(tile, dx, dy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        }
        else if (tileMode == 3)
        {
            // Rotated 180 degrees
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(tile, dx, dy, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
        }
        else
            System.out.println("Error!! Map:drawBufferTileTemp()");
    }

    /**
     * After this, the next create() builds a new buffer with the renderer and size it is given.
     */
    public final static void reset()
    {
        instance = null;
    }
}
