/*
 * Keeps a list of text items with a color for each, plus optional icons, check, mark and toggle
 * flags, and draws a scrolling window of them inside a bordered grid cell in one of several
 * numbered layout modes. Scroll state is the pair topIndex (the first item drawn) and selectedRow
 * (the highlighted row inside the window), and getSelectedIndex returns their sum. moveUp,
 * moveDown, selectIndex and getNeighbor change that pair and push topIndex / columns to the scroll
 * bar. A ProgressBar exists only while fewer rows are visible than there are items, and setSize,
 * removeItem and setAutoSize rebuild it when the geometry changes. paint reads the same pair on
 * each frame and advances a frame counter that animates the selection sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionList extends GridCell 
{

    /**
     * Scaled from the 176-pixel reference width with integer division: refWidth 176 gives 5, and
     * refWidth 240 gives 1200 / 176 = 6.
     */
    public static final byte padding         = (byte) ( (5 * refWidth) / 176 );	//constant value for extra spacing between elements in a cell
    /**
     * setSize replaces this with a value scaled from the 208 reference height. The field is a
     * byte, so a scaled height above 127 wraps negative.
     */
    public byte    rowHeight               = 22;		//number of pixels between rows

    /**
     * Replaced by setSize with a value scaled from the 176 reference width.
     */
    public short   columnWidth             = 35;		//number of pixels between columns

    /**
     * Sized numItems * cols. It stays null for an empty list, and isEmpty and getItemCount test
     * exactly that null.
     */
    private String[] items                 = null;		//the list of items to display
    /**
     * Compared against visibleCount to decide whether scrolling and a scroll bar are needed.
     * removeItem lowers it, but addItem leaves it unchanged.
     */
    private int      totalItems            = 0;		//the number of items in the list
    /**
     * Used as a divisor to turn topIndex into a scroll-bar row, so it must not be zero whenever a
     * scroll bar exists.
     */
    private int      columns               = 0;		//the number of colums of items
    /**
     * Chooses both the paint layout and the navigation path. paint handles modes 0, 1, 2, 3, 5, 6
     * and 7.
     */
    private byte     mode                  = 0;		//the draw/navigation mode
    private byte     borderStyle           = 0;		//border style that surrounds cell
    private int[]    itemColors            = null;	//array of text colors
    private int      visibleCount          = 0;		//number of items displayed at once

    /**
     * Null whenever all items fit in visibleCount rows, and every use checks for null first.
     */
    private ProgressBar scrollBar          = null;	//scroll bar object
    private int         topIndex           = 0;		//index of the first item being drawn
    /**
     * A screen row inside the window, from 0 to visibleCount - 1, not an item index.
     */
    private int         selectedRow        = 0;		//row of item that is selected
    public  String      title              = null;	//option list's title (mode 1)
    private Frame       icons[]            = null;	//option list's icons (modes 1 and 5)
    private byte        indent             = 5;		//option list's indent for icons (mode 1)
    private byte        iconStates[]       = null;	//option list's icons states (mode 1)
    public boolean      backgroundVisible  = true;	//whether or not to draw a background box around this cell
    /**
     * paint uses animFrame / 3 % 2, so the sprite frame flips every three paints.
     */
    private int         animFrame          = 0;		//number of frames rendered (for animation)
    private boolean     autoSize           = true;	//whether cell should max out area for visible items
    
    private boolean     centered           = false;	//draw text centered in cell instead of left aligned
    
	private boolean markedFlags[];										//the items drawn with an extra mark icon (mode 5)
	private boolean checkedFlags[];										//the items drawn with the checked icon frame (mode 5)
    
    public boolean toggles[] = null;	//per-item checkbox state (mode 7)
    
    public boolean activated = false;	//set when navigation moves down past the last item
    
    public int[] breakPoints = null;	//indices skipped over by up/down navigation
    
    /**
     * One entry per cell, holding a horizontal pixel offset. drawTextClipped moves it left, and
     * vertical navigation resets the newly selected entry to 0.
     */
    private int[] textScroll;	//horizontal scroll offset of each item's text
    
    // ====================================================================================
    public OptionList(int col, int row, int sizeX, int sizeY, int numItems, int cols, int vis, byte borderStyle, byte modeIndex) 
    {
    	// super receives sizeX and sizeY, which the rest of the class uses as the cell's width x
    	// and height y.
    	super(col, row, sizeX, sizeY);
    	
    	// Allocated only when both counts are nonzero. Navigation in getNeighbor writes into this
    	// array, so it needs a list built with items.
    	if(numItems != 0 && cols != 0) {
    		textScroll = null;
    		textScroll = new int[numItems * cols];
    	}
    	
    	totalItems = numItems;
    	columns = cols;
    	visibleCount = vis;

    	// An empty list keeps items null, which makes isEmpty true and makes paint draw only the
    	// border.
    	if(numItems != 0) {
    		items = new String[numItems * cols];
    	}
    	else {
    		items = null;
    	}

    	// Colors have one slot per cell, but icons and iconStates have one per row. setEntry and
    	// setIcon therefore accept only indices below numItems.
    	itemColors = new int[numItems * cols];
    	
		icons = new Frame[ numItems ];
		iconStates = new byte[ numItems ];
    	
        mode = modeIndex;
        this.borderStyle = borderStyle;
        
        //initialize progress bar to scroll list if necessary
        if ( vis < numItems ) 
        {
        	int sY;
        	// Converts the pixel height back into 208-reference units for the ProgressBar. For
        	// example, y 100 with refHeight 320 gives 20800 / 320 = 65.
        	sY = ( y * 208 ) / refHeight;
            // The bar is 4 pixels wide and sits flush against the cell's right edge at col + x -
            // 4.
            scrollBar = new ProgressBar( col + x - 4, row, 4, sY, (byte)0, false );
            scrollBar.setRange( numItems, vis );
        }
        
        // The check and mark flags hold one entry per row. removeItem shifts them along with the
        // items.
        checkedFlags = new boolean[numItems];
        markedFlags = new boolean[numItems];

    	activated = false;
        
        // Toggles exist only in mode 7. setToggle, isToggled and setAllToggles need a mode 7 list,
        // or they dereference null.
        if(modeIndex == 7) {
        	toggles = new boolean[numItems * cols];
        }
    }
    
    // ====================================================================================
    public final void setPosition(int col, int row) 
    {
    	this.col = col;
    	this.row = row;
    	
    	// Keeps the scroll bar attached to the right edge after the cell moves.
    	if ( scrollBar != null ) scrollBar.setPosition( this.col + x - 4, this.row );
    }
    
    //sizeY in 208 scale
    // ====================================================================================
	public final void setSize(short columnSize, byte rowSize, boolean arrows) 
    {
		// columnSize is given in 176-wide reference units and rowSize in 208-high units. With
		// refWidth 240, 35 becomes 8400 / 176 = 47. With refHeight 320, 22 becomes 7040 / 208 =
		// 33.
		columnWidth = (short) ( (columnSize * refWidth) / 176);
    	this.rowHeight = (byte) ( (rowSize * refHeight) / 208);
    
    	// Modes 2, 3, 7 and 0 grow the cell the same way, and the other modes keep their size.
    	// Sizes only grow here and never shrink.
    	switch ( mode ) 
    	{
        	case 2:
        	case 3:	
        	case 7:
        		// Widens the cell so that every column fits. For example, 3 columns at 47 pixels
        		// need at least 141.
        		if ( columns * columnWidth > x ) 
        		{
        			x = columns * columnWidth;
        		}

        		if ( autoSize ) 
        		{
        			// With autoSize, the height becomes at least visibleCount full rows: 4 rows of
        			// 33 pixels need 132.
        			y = (visibleCount * rowHeight > y ? visibleCount * rowHeight : y);
        		}
        		break;
    		case 0:
    			if ( columns * columnWidth > x ) 
    			{
        			x = columns * columnWidth;
        		}

    			if ( autoSize ) 
    			{
    				y = (visibleCount * rowHeight > y ? visibleCount * rowHeight : y);
    			}
    			break;
		}
    	
    	int sX, sY;
    	// The ProgressBar takes reference units, so the final width and height are scaled back
    	// before it is built.
    	sX = ( x * 176 ) / refWidth;
    	sY = ( y * 208 ) / refHeight;

        if ( visibleCount < totalItems ) 
        {
            // Builds a new bar each time, replacing any earlier one. This is where the arrows flag
            // reaches the bar.
            scrollBar = new ProgressBar( col + sX - 8, row, 4, sY, (byte)0, arrows );
            scrollBar.setRange( totalItems, visibleCount );
        }
    }
    
    // ====================================================================================
    public final void setItem( String text, int index, int color ) 
    {
        // Out-of-range indices are ignored silently instead of throwing.
        if ( index < items.length && index >= 0 ) 
        {
            items[ index ] = text;
            itemColors[ index ] = color;
        }
    }
    
    // ====================================================================================
    public final void setItemColor( int index, int color ) 
    {
        if ( index < items.length && index >= 0 ) 
        {
            itemColors[ index ] = color;
        }
    }
    
    // ====================================================================================
    public final void setEntry( Frame icon, byte frame, String itemText, int index, int color )
    {
    	// Unlike setItem there is no bounds check. The index must be below numItems, because icons
    	// and iconStates hold only one slot per row.
    	icons[ index ] = icon;
    	itemColors[ index ] = color;
    	items[ index ] = itemText;
    	iconStates[ index ] = frame;
    }
    
    // ====================================================================================
    public final void addItem(String text, int color) {
    	// Fills the first null slot. When every slot is taken the text is dropped. totalItems is
    	// not changed here.
    	for(int i = 0; i < items.length; i++) {
    		if(items[i] == null) {
    			items[i] = text;
    			itemColors[i] = color;
    			return;
    		}
    	}
    }
    
    // ====================================================================================
    public final void paint(Graphics g) 
    {
		// Modes 3, 5 and 7 draw nothing, not even the border, once removeItem has shrunk
		// visibleCount to zero.
		if ( visibleCount <= 0 && ( mode == 3 || mode == 5 || mode == 7 ) ) return;

    	animFrame++;
    	
    	// Reset to keep the counter bounded. At the reset the sprite frame sequence restarts from
    	// frame 0.
    	if ( animFrame > 10000 ) 
    	{
    		animFrame = 0;
    	}
    	
        if ( backgroundVisible ) 
        {
            // The border is drawn even when the list has no items.
            FocusFrame.drawFrame( g, col, row, x, y, borderStyle );
        }

    	if ( items != null ) 
    	{
        	g.setColor( 0xefd99f );
        	
        	// The clip is saved because mode 3 narrows it for each row and must put the caller's
        	// clip back.
        	int oldClipX = g.getClipX();
        	int oldClipY = g.getClipY();
        	int oldClipWidth = g.getClipWidth();
        	int oldClipHeight = g.getClipHeight();
        	
        	switch ( mode ) 
        	{
    			case 1:
    				// Vertical offset that pushes the rows below the title when there is one.
    				int offset = 0;
    	    		
	    			if ( title != null ) 
	    			{
	    				g.setColor( 0xeed9a0 );
	    				
			            g.drawString( title, col + (x >> 1 ), row + 4, Graphics.HCENTER | Graphics.TOP );
			            
						// The title takes 20 reference pixels: refHeight 320 gives 6400 / 208 =
						// 30.
						offset = (20 * refHeight) / 208;
			        }
    	    		
    				int count = 0;
    				
    		        // Reads visibleCount entries starting at topIndex, so topIndex + visibleCount
    		        // must not pass numItems.
    		        for(int i = topIndex; i < visibleCount + topIndex; i++) {
    		        	if(icons[i] != null) {
    		        		// The icon sits 10 pixels down and the text 4 pixels down, so they
    		        		// line up within the row. The text starts 16 pixels plus a second
    		        		// indent to the right of the icon.
    		        		icons[i].paint(g, col + indent, row + (10) + (count * rowHeight) + offset, iconStates[i], false);
    		        	}
    		        	g.setColor(itemColors[i]);
    		        	if(items[i] != null) g.drawString(items[i], col + indent + 16 + indent, row + (4) + (count * rowHeight) + offset, Graphics.LEFT | Graphics.TOP);
    		        	
    		        	count++;
    		        }
    	        	break;
    		    	
                case 0:
        			// t counts the cells drawn in this window. t % columns gives the column and t
        			// / columns the row: with 3 columns, t = 4 is column 1 of row 1.
        			int t = 0;
        			int lX = 5;
        			// A window holds one full grid row of columns for each visible row.
        			int w = columns * visibleCount;
        			
        			for(int i = topIndex; i < w + topIndex; i++) {
        				// topIndex + t equals i, so this stops reading past the end of items when
        				// the last grid row is partly filled.
        				if((topIndex + t) < items.length) {
        					if(items[i] != null) {
		        				g.setColor(itemColors[i]);
		        				// Left-aligned text starts 5 pixels into its column. The centered
		        				// variant anchors at the middle of the column instead.
		        				if(!centered) g.drawString(items[i], col + lX + ((t % columns) * columnWidth), row + (2) + ((t / columns) * rowHeight), Graphics.LEFT | Graphics.TOP);
		        				else g.drawString(items[i], col + ((t % columns) * columnWidth) + (columnWidth >> 1), row + (2) + ((t / columns) * rowHeight), Graphics.HCENTER | Graphics.TOP);
        					}
        				}
        				t++;
        			}
        			break;
        		case 6:
        			int _c = 0;
        			// Stops at totalItems so that a last window can be partial: totalItems 10,
        			// topIndex 8 and visibleCount 4 give _end 10 and draw two items.
        			int _end = totalItems - topIndex >= visibleCount ? topIndex + visibleCount : totalItems;
        			for(int _i = topIndex; _i < _end; _i++) {
    					if(items[_i] != null) {
	        				g.setColor(itemColors[_i]);
	        				// Uses the same grid arithmetic as mode 0, with a 5 pixel top margin,
	        				// or 3 pixels when centered.
	        				if(!centered) g.drawString(items[_i], col + 5 + ((_c % columns) * columnWidth), row + (5) + ((_c / columns) * rowHeight), Graphics.LEFT | Graphics.TOP);
	        				else g.drawString(items[_i], col + ((_c % columns) * columnWidth) + (columnWidth >> 1), row + (3) + ((_c / columns) * rowHeight), Graphics.HCENTER | Graphics.TOP);
    					}
        				_c++;
        			}
        			break;
                case 2:
                	{
                		// Draws only the window when items overflow. Otherwise every slot is drawn
                		// from index 0 and the scroll position is ignored.
                		if(totalItems > visibleCount) {
	                		int iterateNum = 0;
	                		
	                		for(int _i = topIndex; _i < topIndex + visibleCount; _i++) {
	                        	if(items[ _i ] != null) {
	                        		g.setColor( itemColors[ _i ] );
	                        		
	                                // Each line's top is placed _regSize above the bottom of its
	                                // row, so row n starts at row + rowHeight * (n + 1) -
	                                // _regSize.
	                                g.drawString( items[ _i ], col + 10, (row + rowHeight - GridCell._regSize) + (iterateNum * rowHeight), Graphics.LEFT | Graphics.TOP );
	                            }
	                        	
	                        	iterateNum++;
	                        }
                		} else {
	            			//draw all items
	            			for(int i=0; i < items.length; i++) {
	            	            if ( items[ i ] != null ) 
	            	            {
	            	                g.setColor( itemColors[ i ] );
	            	                
	            	                g.drawString( items[ i ], col + 10, (row + rowHeight - GridCell._regSize) + (i * rowHeight), Graphics.LEFT | Graphics.TOP );
	            	            }
	            			}
            			}
            			
            			if ( focused ) 
	                	{
	                		g.setColor( 0xffe53a );
	                		
	                        // The focus box surrounds only the selected text, measured with the
	                        // default font plus 3 pixels. It needs a non-null selected item.
	                        g.drawRect( col + 8, row + rowHeight - GridCell._regSize - 1 + (selectedRow * rowHeight), GridCell.defaultFont.stringWidth( items[ getSelectedIndex() ] ) + 3, GridCell._regSize + 3 );
	                    }
                	}
                break;
				case 3:
					g.setColor( 0x615032 );
					
					//draw thin line separators
					for( int j = 0; j < visibleCount; j++ ) 
					{
						// One separator under each visible row, at multiples of rowHeight.
						g.drawLine( col, row + (rowHeight * (j + 1)), col + x, row + (rowHeight * (j + 1)) );
					}
	            	
					// The selected row gets its own pass while focused or needing redraw: sprite
					// 27 and then brightened, scrolling text.
					if ( focused || needsRedraw ) 
					{
						if ( Game.sprites[ 27 ] != null ) 
	                	{
		            		// Centers the sprite vertically in the selected row. Frames 0 and 1
		            		// alternate every three paints.
		            		Game.sprites[ 27 ].paint( g, col + 4, row + 2 + ((rowHeight - Game.sprites[ 27 ].height) >> 1) + ( rowHeight * selectedRow), ( animFrame / 3) % 2, false );
		            	}
						
						if ( items[ topIndex + selectedRow ] != null ) 
						{
							// Lifts each 8-bit channel by 80 and caps it at 255. For example
							// 0x406080 becomes 0x90B0D0, and a channel at 0xC0 would reach 0x110
							// and be capped to 0xFF.
							int[] rgb = new int[3];
							int r = itemColors[topIndex + selectedRow];
							
							for(int i=0; i<rgb.length; i++) {
								int sh = i << 3;
								rgb[i] = (r & (0xff<<sh));
								rgb[i] += (80 << sh);
								rgb[i] = (rgb[i] > (0xff << sh)) ? (0xff << sh) : rgb[i];
							}
							
							g.setColor( rgb[0] | rgb[1] | rgb[2] );
	                    	
	                    	// Text wider than x - 16 is clipped and scrolled sideways a few pixels
	                    	// on each paint by drawTextClipped.
	                    	drawTextClipped( g, topIndex + selectedRow, col + 14, row + rowHeight - GridCell._regSize + (selectedRow * rowHeight), x - 16, rowHeight, Graphics.LEFT | Graphics.TOP );
	                	}
	            	}
					
					//restore old clip values
					g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
					
					// When everything fits, every slot is drawn at its own row, clipped to its row
					// so long text is cut. The selected row is skipped when it was already drawn
					// above.
					if ( totalItems <= visibleCount ) 
					{
						for(int i=0; i < items.length; i++) {
		            		if(!(i == topIndex + selectedRow && (focused || needsRedraw))) {
				                if(items[ i ] != null) {
				                    g.setColor( itemColors[ i ] );
				                    
				                    g.setClip(col + 14, row + rowHeight - GridCell._regSize + ( i * rowHeight ), x - 16, rowHeight);
				                    g.drawString( items[ i ], col + 14, row + rowHeight - GridCell._regSize + (i * rowHeight), Graphics.LEFT | Graphics.TOP );
				                }
		            		}
		            	}
					}
					else
					{
						int iterateNum = 0;
						
						for(int _i = topIndex; _i < topIndex + visibleCount; _i++) {
							// In the scrolling case the selected row is skipped only while
							// focused. Without focus it is drawn here in the fixed highlight
							// color.
							if(!(_i == topIndex + selectedRow && focused)) {
								if(items[ _i ] != null) {
									if(selectedRow == iterateNum) {
										g.setColor( 0xf8f8a0 );		
									} else {
										g.setColor( itemColors[ _i ] );
									}
									
									// Each row gets its own clip so text cannot spill into the
									// scroll bar or the next row.
									g.setClip(col + 14, row + rowHeight - GridCell._regSize + ( iterateNum * rowHeight ), x - 16, rowHeight);
			                    	g.drawString( items[ _i ], col + 14, row + rowHeight - GridCell._regSize + (iterateNum * rowHeight), Graphics.LEFT | Graphics.TOP );
			                    }
							}
							
							iterateNum++;
						}
					}
					
					//restore old clip values
					g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight );
				break;
				case 5: {
					g.setColor( 0x615032 );
					
					//leave room for the scroll bar
					int offsetX = x;
					
					if ( scrollBar != null ) 
					{
						offsetX -= 4;
					}
					
					//draw thin line separators
					for( int j = 0; j < visibleCount; j++ ) 
					{
						g.drawLine( col, row + (rowHeight * (j + 1)), col + offsetX, row + (rowHeight * (j + 1)) );
					}
					
					if ( totalItems <= visibleCount )
					{
						for(int i=0; i < items.length; i++) {
		                    if ( items[ i ] != null ) 
		                    {
		                    	// This local y shadows the cell height field inside this block
		                    	// only.
		                    	int y = ( row + rowHeight - GridCell._regSize + (i * rowHeight) );
		                    	// Frame 0 of icons[0] is drawn for unchecked rows and frame 1 for
		                    	// checked rows. Mode 5 therefore needs icons[0] set.
		                    	int frame = 0;
		                    	
		                    	if ( checkedFlags[ i ] ) 
		                    	{
		                    		frame = 1;
		                    	}
		                    	
								icons[ 0 ].paint( g, col + 10 + padding, y, frame, false );
								
								if ( markedFlags[ i ] ) 
								{
									// The mark uses frame 2 of the same icon, placed one icon
									// width plus padding further right.
									icons[ 0 ].paint( g, col + 10 + padding + icons[ 0 ].width + padding, y, 2, false );
								}
								
		                        g.setColor( itemColors[ i ] );
		                        
		                        // The text always leaves room for two icons, so its column lines
		                        // up whether or not a row is marked.
		                        g.drawString( items[ i ], col + 10 + padding + icons[ 0 ].width + padding + icons[ 0 ].width + padding, y, Graphics.LEFT | Graphics.TOP );
		                    }
		            	}
					}
					else {
						int iterateNum = 0;
						
						for(int _i = topIndex; _i < topIndex + visibleCount; _i++) {
							if(items[ _i ] != null) {
								if(selectedRow == iterateNum) {
									g.setColor( 0xf8f8a0 );		
								} else {
									g.setColor( itemColors[ _i ] );
								}
								
								int y = ( row + rowHeight - GridCell._regSize + (iterateNum * rowHeight) );
		                    	int frame = 0;
		                    	
								if ( checkedFlags[ _i ] ) 
								{
									frame = 1;
								}
								
								icons[ 0 ].paint( g, col + 10 + padding, y, frame, false );
								
								if ( markedFlags[ _i ] ) 
								{
									icons[ 0 ].paint( g, col + 10 + padding + icons[ 0 ].width + padding, y, 2, false );
								}
		                        
		                        g.drawString( items[ _i ], col + 10 + padding + icons[ 0 ].width + padding + icons[ 0 ].width + padding, y, Graphics.LEFT | Graphics.TOP );
		                    }
							
							iterateNum++;
						}
					}
					
					if ( focused ) 
					{
						if ( Game.sprites[ 27 ] != null ) 
	                	{
		            		// When focused, sprite 27 is drawn at the left padding of the selected
		            		// row, and the selected text is drawn again on top in the highlight
		            		// color.
		            		Game.sprites[ 27 ].paint( g, col + padding, row + 6 + ( rowHeight * selectedRow), ( animFrame / 3) % 2, false );
		            	}
						
						if ( items[ topIndex + selectedRow ] != null ) 
						{
							g.setColor( 0xf8f8a0 );
							
		                    g.drawString( items[ topIndex + selectedRow ], col + 10 + padding + icons[ 0 ].width + padding + icons[ 0 ].width + padding, row + rowHeight - GridCell._regSize + (selectedRow * rowHeight), Graphics.LEFT | Graphics.TOP );
		                	}
		            	}
				}
				break;
				case 7:
				{
    				g.setColor( 0x615032 );

					//draw thin line separators
					for( int j = 0; j < visibleCount; j++ ) 
					{
						// Mode 7 uses the same separators and text offset of 14 as mode 3, with a
						// checkbox at col + 2 in the gap.
						g.drawLine( col, row + (rowHeight * (j + 1)), col + x, row + (rowHeight * (j + 1)) );
					}
	            	
					if ( totalItems <= visibleCount )
					{
						for(int i=0; i < items.length; i++) {
		                    if ( items[ i ] != null ) 
		                    {
		                        g.setColor( itemColors[ i ] );
		                        
		                        g.drawString( items[ i ], col + 14, row + rowHeight - GridCell._regSize + (i * rowHeight), Graphics.LEFT | Graphics.TOP );
		                        
		                        //draw toggle
		                        if ( toggles[ i ] ) 
		                        { 
		                        	// Every row gets an 8x8 outline, and toggled rows also get a
		                        	// 5x5 fill inside it.
		                        	g.drawRect(col + 2, row + rowHeight - GridCell._regSize + (i * rowHeight) + 6, 8, 8);
		                        	
		                        	g.fillRect(col + 4, row + rowHeight - GridCell._regSize + (i * rowHeight) + 8, 5, 5);
		                        }
		                        else
		                        {
		                        	g.drawRect(col + 2, row + rowHeight - GridCell._regSize + (i * rowHeight) + 6, 8, 8);
		                        }
		                    }
		            	}
					}
					else {
						int _o = 0;
						
						for(int _i = topIndex; _i < topIndex + visibleCount; _i++) {
							if(items[ _i ] != null) {
		    					g.setColor( itemColors[ _i ] );
		    		    		
		    					g.drawString( items[ _i ], col + 14, row + rowHeight - GridCell._regSize + (_o * rowHeight), Graphics.LEFT | Graphics.TOP );
		    		    		
		    					//draw toggle
		    		            if ( toggles[ _i ] ) 
		    		            { 
		    		            	g.drawRect(col + 2, row + rowHeight - GridCell._regSize + (_o * rowHeight) + 6, 8, 8);
		                        	
		    		            	g.fillRect(col + 4, row + rowHeight - GridCell._regSize + (_o * rowHeight) + 8, 5, 5);
		    		            }
		    		            else
		    		            {
		    		            	g.drawRect(col + 2, row + rowHeight - GridCell._regSize + (_o * rowHeight) + 6, 8, 8);
		    		            }
	    					}
							
		    		    	_o++;
						}
					}
					
					if ( focused ) 
					{
						if ( items[ topIndex + selectedRow ] != null ) 
						{
							// Brightens the selected row's color by the same per-channel rule as
							// mode 3. Its checkbox and text are then drawn again over the plain
							// versions.
							int[] rgb = new int[3];
							int r = itemColors[topIndex + selectedRow];
							
							for(int i=0; i<rgb.length; i++) {
								int sh = i << 3;
								rgb[i] = (r & (0xff<<sh));
								rgb[i] += (80 << sh);
								rgb[i] = (rgb[i] > (0xff << sh)) ? (0xff << sh) : rgb[i];
							}
							
							g.setColor( rgb[0] | rgb[1] | rgb[2] );
		                    
	                    	if(toggles[topIndex + selectedRow]) {
	                        	g.drawRect(col + 2, row + rowHeight - GridCell._regSize + (selectedRow * rowHeight) + 6, 8, 8);
	                        	
	                        	g.fillRect(col + 4, row + rowHeight - GridCell._regSize + (selectedRow * rowHeight) + 8, 5, 5);
	                        }
	                        else
	                        {
	                        	g.drawRect(col + 2, row + rowHeight - GridCell._regSize + (selectedRow * rowHeight) + 6, 8, 8);
	                        }
	                    	
	                    	g.drawString( items[ topIndex + selectedRow ], col + 14, row + rowHeight - GridCell._regSize + (selectedRow * rowHeight), Graphics.LEFT | Graphics.TOP );
	                	}
	            	}
				}
    				break;
            }
        	
        	// The bar is drawn last so it stays on top of the row text.
        	if ( scrollBar != null && scrollBar.enabled ) 
        	{
                scrollBar.paint( g );
            }
    	}
    }
// ====================================================================================================
    public final void moveUp() 
    {
    	// In mode 2 the cursor moves inside the window first, and the window scrolls one item only
    	// when the cursor is already on row 0.
    	if(mode == 2) {
        	if(selectedRow > 0) {
        		selectedRow--;
        	} else if(topIndex > 0) topIndex--;
    	} else {
	    	// Other modes have no cursor movement here and scroll by one whole grid row of columns
	    	// items.
	    	if(topIndex > 0) topIndex -= columns;
    	}
    	
    	// Progress is counted in grid rows: topIndex 6 with 3 columns reports 2.
    	if(scrollBar != null) scrollBar.setProgress( (short)( topIndex / columns ));
    }
// ====================================================================================================
    public final void moveDown() 
    {
    	if(mode == 2) {
        	// The cursor stops at the last visible row or the last item, whichever comes first.
        	// After that the window scrolls by one.
        	if(selectedRow < visibleCount - 1 && selectedRow < totalItems - 1) {
        		selectedRow++;
        	} else if(topIndex + visibleCount < totalItems) topIndex++;
    	} else {
	    	// Compares the grid row index plus the window height against totalItems before
	    	// scrolling a grid row down.
	    	if(topIndex / columns + visibleCount < totalItems) topIndex += columns;
    	}
    	
    	if(scrollBar != null) scrollBar.setProgress( (short)( topIndex / columns ));
    }    
// ====================================================================================================
    public final int getSelectedIndex() 
    {
        // The selected item index is the window start plus the row within the window.
        return topIndex + selectedRow;
    }
// ====================================================================================================
    public final void removeItem( int index ) 
    {
    	int oldLength;
    	
    	// A list of one item is emptied completely instead of shrunk.
    	if( ( oldLength = items.length ) != 1 ) 
    	{
    		if( index != oldLength - 1 ) 
    		{
	    		//shift up the elements past index
	    		for(int i = index; i < oldLength - 1; i++) 
	    		{
	    			items[i] = items[i + 1];
	    			itemColors[i] = itemColors[i + 1];
	    		}
    		}
    		
    		//clear the last slot, its item has already been shifted up
    		items[oldLength-1] = null;
    		
    		// Copies into an array one shorter, so items.length and getItemCount drop by one.
    		// itemColors keeps its length.
    		String temp[] = new String[items.length - 1];
    		
    		for(int i = 0; i < items.length - 1; i++) 
    		{
    			temp[i] = items[i];
    		}
    		
    		//set the old itemlist to null for cleanup
    		items = null;
    		items = temp;
    		
    		totalItems--;
    		
    		// While enough items remain to fill the window, the window scrolls up by one, clamped
    		// at 0, so it stays full. For example, totalItems 5 with visibleCount 4 drops to 4 and
    		// topIndex goes down by 1.
    		if ( totalItems >= visibleCount ) 
    		{
    			topIndex--;
    			topIndex = topIndex < 0 ? 0 : topIndex;
    		}
    		else 
    		{
    			// Once the items no longer fill the window, the cursor moves up instead. Modes 3
    			// and 5 also shrink by one row: with 3 items left and 4 rows, y loses one
    			// rowHeight and visibleCount becomes 3.
    			selectedRow--;
    			
	    		if ( mode == 3 || mode == 5 ) 
	    		{
	    			//shrink the cell boundaries
	    			y -= rowHeight;
	    			visibleCount--;
	    		}
    		}
    		
    		
    		// Keeps the cursor from going negative after the decrement when it was already on row
    		// 0.
    		if(selectedRow < 0) selectedRow = 0;
    		
    		// Keeps the check and mark flags aligned with the shifted items. The last flag slot
    		// keeps its old value.
    		for(int i=index; i<checkedFlags.length - 1; i++) 
    		{
    			checkedFlags[i] = checkedFlags[i+1];
    			markedFlags[i] = markedFlags[i+1];
    		}
    	} 
    	else 
    	{
    		// Null items makes isEmpty true. Null flags turn setChecked and setMarked into no-ops.
    		items = null;
    		
    		checkedFlags = null;
    		markedFlags = null;
    		
    		if ( mode == 3 || mode == 5 ) 
    		{
    			//shrink the cell boundaries
    			y -= rowHeight;
    			visibleCount--;
    		}
    	}
    	
    	//fix the scrollbar's range
    	if ( visibleCount < totalItems )
    	{ 
    		int sY;
    		sY = ( y * 208 ) / refHeight;
            scrollBar = new ProgressBar( x + col - 4, row, 4, sY, (byte)0, false );
            scrollBar.setRange( totalItems, visibleCount );
        }
    	else {
        	scrollBar = null;
        }
    }
    
    // ====================================================================================
    public final int getItemCount() 
	{
		// Counts slots, that is numItems * cols minus any removals, not totalItems.
		if ( items == null ) 
		{
			return 0;
		}
		else
			return items.length;
    }
    
    // ====================================================================================
    public final String getSelectedItem() 
	{
    	// Indexes items with the selection, so it throws on an emptied list.
    	return items[getSelectedIndex()];
    }
    
    // ====================================================================================
    public final boolean isEmpty() 
	{
    	if ( items == null ) 
    	{
    		return true;
    	}
    	else
    		return false;
    }
    
    // ====================================================================================
    public final void setAutoSize(boolean set) 
	{
    	autoSize = set;
    	
    	if ( autoSize ) 
    	{
    		// Unlike setSize, this sets the height exactly to visibleCount rows, so it can shrink
    		// the cell.
    		y = (rowHeight * visibleCount);
    	}
    	
    	scrollBar = null;
    	
    	if ( visibleCount < totalItems )
    	{ 
    		int sY;
    		sY = ( y * 208 ) / refHeight;
            // The bar is rebuilt just outside the right edge, at x + col + 3.
            scrollBar = new ProgressBar( x + col + 3, row, 4, sY, (byte)0, false );
            scrollBar.setRange( totalItems, visibleCount );
        }
    }
    
    // ====================================================================================
    public final int getSelectedColor() 
	{
    	return itemColors[getSelectedIndex()];
    }
    
    // ====================================================================================
    public final void fitWidth() 
	{
    	int w 		= 0;
    	int maxW 	= 0;
    	
    	// Every slot is measured with the default font, so each slot should hold a string first.
    	for(int i=0; i < items.length; i++) {
    		w = GridCell.defaultFont.stringWidth( items[ i ] );
    		
    		//determine smallest width needed to fit all text
    		if ( w > maxW ) 
    		{
    			maxW = w;
    		}
    	}
    	
    	// The new width is the widest text plus 16 pixels of margin.
    	x = maxW + 16;
    }
    
    // ====================================================================================
    public final void setIcon( int index, Frame icon ) 
	{
    	icons[ index ] = icon;
    }
    
    // ====================================================================================
    public final void setChecked( int index, boolean flag ) 
	{
    	//only works for mode 5
    	if ( checkedFlags != null ) 
    	{
    		checkedFlags[ index ] = flag;
    	}
    }
    
    // ====================================================================================
    public final void setMarked( int index, boolean flag ) 
	{
    	//only works for mode 5
    	if ( markedFlags != null ) 
    	{
    		markedFlags[ index ] = flag;
    	}
    }
    
    // ====================================================================================
    public final void selectIndex( int index ) 
	{
    	// An index inside the first window selects its row with no scrolling. Any later index puts
    	// the cursor on the last visible row and scrolls so the item sits there: visibleCount 4
    	// and index 9 give selectedRow 3 and topIndex 6. totalItems does not limit the index.
    	if ( index < visibleCount ) 
    	{
    		selectedRow = index;
    		topIndex = 0;
    	}
    	else {
    		selectedRow = visibleCount - 1;
    		topIndex = index - selectedRow;
    	}
    	
    	if ( visibleCount < totalItems && scrollBar != null ) 
    	{ 
    		// The bar is updated only when it exists and the list overflows.
    		scrollBar.setProgress( (short)( topIndex / columns ));
    	}
    }
    
    // ====================================================================================
    public final void setToggle(int index, boolean on) {
    	toggles[index] = on;
    }
    
    public final boolean isToggled(int index) {
    	return toggles[index];
    }
    
    // ====================================================================================
    public final void setAllToggles(boolean on) 
	{
    	// Sets every toggle slot, one per cell.
    	for(int i = 0; i < toggles.length; i++) {
    		toggles[i] = on;
    	}
    }
    
    // ====================================================================================
    public final void setBreakPoints(int[] index) 
	{
    	breakPoints = new int[index.length];
    	
    	// A break index that is currently selected pushes the selection to the following index
    	// before the break is recorded.
    	for(int i = 0; i < index.length; i++) {
    		breakPoints[i] = -1;

	    	if(getSelectedIndex() == index[i]) {
	    		selectIndex(index[i] + 1);
	    	}

    		breakPoints[i] = index[i];
    	}
    }
    
    /**
     * Handles arrow navigation. It returns null when the move was consumed inside the list, and
     * otherwise returns the neighboring cell for that direction. Break points are skipped so the
     * cursor never rests on them.
     */
    public final GridCell getNeighbor(byte direction) {
    	if(items != null) {
            switch ( direction ) {
	            case 1: //north
	            	// activated is cleared on any north move and set only when a south move leaves
	            	// the list.
	            	activated = false;
	
	                if(mode == 2 || mode == 3 || mode == 5 || mode == 7 ) {
	                	if(selectedRow > 0) {
	                		// With the window at the top, a row directly below a break jumps to
	                		// the row above it. For example, break 3 and row 4 go to row 2. When
	                		// selectedRow is 2 or less the cursor stays where it is.
	                		if(topIndex == 0) {
	                			if(breakPoints != null)
	                			for(int i = 0; i < breakPoints.length; i++) {
	                				if(selectedRow == breakPoints[i] + 1) {
	                    				selectedRow = selectedRow > 2 ? breakPoints[i] - 1 : selectedRow;
	                    				return null;
	                    			}
	                    		}
	                		} else {
	                			if(breakPoints != null)
	                			for(int i = 0; i < breakPoints.length; i++) {
	                				// With the window scrolled, the break's screen row is its
	                				// index minus topIndex. From row 2 the cursor goes to row 0,
	                				// and from row 1 it goes to row 0 while the window scrolls up
	                				// one, which skips the break at the top.
	                				if(selectedRow == breakPoints[i] + 1 - topIndex) {
	                    				if(selectedRow > 2) {
	                    					selectedRow = breakPoints[i] - 1 - topIndex;
	                    				} else if(selectedRow == 2) {
	                    					selectedRow = 0;
	                    				} else {
	                    					selectedRow = 0;
	                    					topIndex--;
	                    				}
	                    				
	                    				return null;
	                    			}
	                    		}
	                		}
	                		
	                		selectedRow--;
	                	} else if(topIndex > 0) {
	                		if(breakPoints != null)
	                		for(int i = 0; i < breakPoints.length; i++) {
	                			// A break just above the window makes the window jump two items
	                			// up. Near the top the list resets to the start with row 1
	                			// selected.
	                			if(topIndex == breakPoints[i] + 1) {
	                				if(topIndex > 2) {
	                					topIndex = breakPoints[i] - 1;
	                				} else {
                						topIndex = 0;
                						selectIndex(1);
	                				}
	                				return null;
	                			}
	                		}
	                		
	                		topIndex--;
	                	} else return north;
	                } else {
	                	if ( topIndex > 0 ) {
	                		// Grid modes scroll a whole grid row and never leave the cell going
	                		// north.
	                		topIndex -= columns;
	                	}
	                }

	                if(scrollBar != null) scrollBar.setProgress( (short)( topIndex / columns ));

	    			// Restarts the sideways scrolling of the newly selected text from its left
	    			// edge.
	    			textScroll[topIndex + selectedRow] = 0;
            	break;
	            case 2: //south
	                if(mode == 2 || mode == 3 || mode == 5 || mode == 7 ) {
	                	// When the list is shorter than the window, only the cursor moves. A break
	                	// right below jumps it two rows, unless that would pass the last item, in
	                	// which case it stays.
	                	if(totalItems < visibleCount) {
	                		if(selectedRow < totalItems - 1) {
	                			if(breakPoints != null)
	                			for(int i = 0; i < breakPoints.length; i++) {
	                				if(selectedRow == breakPoints[i] - 1) {
	                					selectedRow = selectedRow < totalItems - 2 ? breakPoints[i] + 1 : selectedRow;
	                					return null;
	                				}
	                			}
	                			
	                			selectedRow++;
	                		} else {
	                			// Moving south from the last item flags activated and hands
	                			// control to the south neighbor.
	                			activated = true;
	                			return south;
	                		}
	                	} else {
		                	if(selectedRow < visibleCount - 1) {
		                		if(topIndex == 0) {
		                			if(breakPoints != null)
		                			for(int i = 0; i < breakPoints.length; i++) {
		                				if(selectedRow == breakPoints[i] - 1) {
		                					// If the break is the last visible row, the window
		                					// scrolls one instead: visibleCount 4, break 3 and row
		                					// 2 give row 3 with topIndex 1, which is item 4.
		                					if(selectedRow < visibleCount - 2) {
		                						selectedRow = breakPoints[i] + 1;
		                					} else {
		                						selectedRow = visibleCount - 1;
		                						topIndex = 1;
		                					}
		                        			return null;
		                				}
		                			}
		                		} else {
		                			if(breakPoints != null)
		                			for(int i = 0; i < breakPoints.length; i++) {
		                				// With the window scrolled, the break is matched by its
		                				// screen row and the cursor jumps two rows past it.
		                				if(selectedRow == breakPoints[i] - 1 - topIndex) {
		                					selectedRow = breakPoints[i] + 1 - topIndex;
		                        			return null;
		                				}
		                			}
		                		}
		                		
		                    	selectedRow++;
		                	} else if(topIndex < totalItems - visibleCount) {
		                		if(breakPoints != null)
		                		for(int i = 0; i < breakPoints.length; i++) {
		                			// A break entering at the bottom makes the window scroll two
		                			// items. For example, visibleCount 4, totalItems 10, break 6
		                			// and topIndex 2 give topIndex 4, so item 7 is selected and 6
		                			// is skipped.
		                			if(topIndex == breakPoints[i] - visibleCount) {
		                				topIndex = topIndex < totalItems - visibleCount - 1 ? breakPoints[i] - visibleCount + 2 : topIndex;
		                				return null;
		                			}
		                		}
		                		
		                    	topIndex++;
		                	} else {
		                		activated = true;
		                		return south;
		                	}
	                	}
	                } else {
	                	// Grid modes scroll one grid row down while the grid row index is below
	                	// totalItems - visibleCount.
	                	if ( topIndex / columns < totalItems - visibleCount ) {
	                		topIndex += columns;
	                	}
	                }

	                if(scrollBar != null) scrollBar.setProgress( (short)( topIndex / columns ));

	    			textScroll[topIndex + selectedRow] = 0;
            	break;
	            case 3: //west
	            	return west;
	            case 4: //east
	            	return east;
            }
    	}
    	
    	return null;
    }

    private void drawTextClipped(Graphics g, int selected, int x, int y, int width, int height, int style) {
		// Measured with Game.fonts[1]. The offset changes only when the text is wider than the
		// clip.
		int stringWidth = Game.fonts[ 1 ].stringWidth( items[ selected ] );
		
		if ( stringWidth > width ) 
		{
			// Once the text has moved fully out on the left, it restarts at the right edge. With
			// width 100 and text 150, the offset steps 0, -4, ..., -152, and the next call resets
			// it to 100 and then 96.
			if ( (stringWidth + textScroll[selected]) < 0 ) 
			{
				textScroll[selected] = width;
			}
			//shift the text
			textScroll[selected] -= 4;
	    }
		else {
			textScroll[selected] = 0;
		}
    	
        // Narrows the clip to the row and leaves it narrowed, so the caller must restore the clip
        // afterwards.
        g.setClip(x, y, width, height);
        g.drawString( items[ selected ], x + textScroll[selected], y, style );
    }
}
