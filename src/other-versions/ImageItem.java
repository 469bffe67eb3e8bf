import javax.microedition.lcdui.Graphics;

/**
 * Cell showing a Frame either as a single frame (FRAME) or by cycling through a frame list (ANIM).
 */
public final class ImageItem extends GridCell {
	
    /////////////
    // statics //
    /////////////
    public static final byte FRAME = 0;
    public static final byte ANIM = 1;
    
    ///////////////////
    // shared state //
    ///////////////////
    public static byte stateA = 0;
    public static byte stateB = 0;
    
    ///////////////////
    // data members //
    ///////////////////
    private byte kind = FRAME;              // frame or anim
    public Frame image = null;       // image reference
    private Frame altImage = null;   // alternate image
    private byte altFrame = 0;              // frame to show in the alt image
    
    public byte frame = 0;                  // which frame are we on? for anims
    private byte tick = 0;                  // animation tick counter
    private byte period = 2;                // ticks per frame cycle
    public boolean bordered = false;        // bordered mode?
    private boolean hasAltImage = false;    // is set when alt image is specified
    public boolean flipped = false;         // should we flip the image?
    public Menu overlay = null;      // menu to draw over this item
    private byte[] frames = null;           // list of frames for anim
    public boolean navigable = false;       // restricts navigation to neighboring ImageItems
    public boolean highlighted = false;    // draws a box around the item (for Grids)
    public byte overlayIndex = -1;       // the overlay index in Game.overlayCounts and Game.overlayFrames
    public byte badgeIndex = 0;          // specified badge frame to draw (0 = none)
    public boolean showBadge = true;             // set this to false to hide the badge

    ///////////////////////////////
    // constructor and accessors //
    ///////////////////////////////
    public ImageItem(int col, int row, int w, int h, Frame img, byte type)
    {
        super(col,row,w,h);
        kind = type;
        setImage(img);
    } // end constructor

    public final void setImage(Frame img) {
        image = img;
        if (image != null) {
            // Size is the image scaled from a 176x208 reference plus 1 px. A null image keeps the
            // size given to GridCell.
            x = image.width * refWidth / 176 + 1;
            y = image.height * refHeight / 208 + 1;
        }
    } // end setImage()
    
    public final void setAltImage( Frame image, byte frame ) {
        hasAltImage = true;
        altImage = image;
        altFrame = frame;
    }
    
    public final void paint(Graphics g) {
        tick++;
        // 120 is a multiple of the default period of 2, so the frame cadence stays even when tick
        // wraps.
        if (tick >= 120) tick = 0;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        switch(kind) {
        
            case FRAME:
            
                if (bordered) FocusFrame.drawFrame(g, col, row, x, y, (byte) 0);
            
                // if using an alternate image, draw it :D
                if (hasAltImage && altImage != null) {
                    // Centering uses the main image's size, so a main image must be set whenever
                    // an alt image is shown.
                    altImage.drawFrame(g, col + ((x - image.width) >> 1) + 1, row + ((y - image.height) >> 1) + 1, altFrame, false);
                    // overlayIndex must be valid here. overlayFrames is 1-based, hence the minus
                    // 1.
                    if (image != null && Game.overlayCounts[overlayIndex] > 0)
                        image.drawFrame(g, col + ((x - image.width) >> 1) + 1, row + ((y - image.height) >> 1) + 1, Game.overlayFrames[overlayIndex] - 1, false);
                }
                
                // otherwise draw the main image
                else if (image != null && frame >= 0) image.drawFrame(g, col + ((x - image.width) >> 1) + 1, row + ((y - image.height) >> 1) + 1, frame, flipped);
                
                // draw the badge if specified
                if (badgeIndex > 0 && showBadge) TextUtil.drawBadge( g, badgeIndex, col + x - 8, row + y - 7 );
                
                // check for highlight
                if (highlighted) {
                    g.setColor(0xEAEEA3);
                    g.drawRect(col, row, x, y);
                }
            
            break;
            
            case ANIM:
                // The animation moves one frame every period ticks and wraps at the end of the
                // list.
                if (frames == null) break;
                if (tick % period == 0) frame++;
                if (frame >= frames.length)	frame = 0;
                if (image != null) {
                	// A negative entry means "draw that frame mirrored", e.g. -3 draws frame 3
                	// flipped. Frame 0 cannot be flipped this way.
                	if (frames[frame] < 0) {
                        image.drawFrame(g, col, row, -frames[frame], true);
                	} else {
                        image.drawFrame(g, col, row, frames[frame], false);
                	}
                }
            break;
            
        }
        
        // if focused, draw a flashing box around this component
        if (focused) {
            g.setColor(0xFFE53A);
            // The focus box alternates between the outer edge and a 1 px inset on each paint,
            // which makes it flash.
            if (tick % 2 == 0) g.drawRect(col, row, x, y);
            else g.drawRect(col + 1, row + 1, x - 2, y - 2);
        }
        
        // draw the overlay if needed
        if (overlay != null) overlay.paint(g);
    }
    
    ////////////////////
    // overlay method //
    ////////////////////
    public final void setOverlay(Menu m) {
        // A null menu only clears the overlay. Otherwise the menu is placed near the item's right
        // side, kept inside the 176 px width and above the bottom, then given focus.
        overlay = m;
        if (overlay == null) return;
        int startX = col + x - 20;
        // E.g. a menu 60 px wide cannot start to the right of 111.
        if (startX > 176 - overlay.x - 5) startX = 176 - overlay.x - 5;
        int startY = row + 6 + defaultHeight;
        if (startY > Game.screenHeight - defaultHeight - 7 - overlay.y) startY = Game.screenHeight - defaultHeight - 7 - overlay.y;
        overlay.setPosition( startX, startY );
        overlay.setFocused( true );
    }
    
    /////////////////////////////
    // override getNeighbor //
    /////////////////////////////
    public final GridCell getNeighbor( byte direction ) {
    
        // Directions 1 and 2 move south or north, or move the menu selection while an overlay is
        // open. 3 and 4 are blocked while an overlay is open. navigable limits moves to ImageItem
        // neighbors.
        switch (direction) {
        
            case 1:
                if (overlay == null) {
                    if (navigable) {
                        if (south instanceof ImageItem) return south;
                        else return null;
                    }
                    else return south;
                } else {
                	overlay.selectNext();
                }
            // After a menu selection change, null is returned so focus stays on this item.
            break;
            
            case 2:
                if (overlay == null) {
                    if (navigable) {
                        if (north instanceof ImageItem) return north;
                        else return null;
                    }
                    else return north;
                } else {
                    overlay.selectPrevious();
                }
            break;
            
            case 3:
                if (overlay != null) {
                    return null;
                } else if (navigable) {
                    if (east instanceof ImageItem) return east;
                    else return null;
                } else return east;
                
            case 4:
                if (overlay != null) {
                    return null;
                } else if (navigable) {
                    if (west instanceof ImageItem) return west;
                    else return null;
                } else return west;

        }
        return null;
    }
}
