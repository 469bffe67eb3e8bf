/*
 * A scrollable, multi-column list widget that holds strings with per-cell colours, optional sprite
 * icons and per-item flags, draws them in one of several layouts chosen by listType, and moves a
 * visible window and a cursor in response to directional input. The constructor sizes parallel
 * arrays (items, colors, textOffsets and filled by cell; icons, iconTypes, checked and marked by
 * item) and creates a ProgressBar when more rows exist than fit on screen. Navigation state is
 * topIndex, the first visible cell, plus selectedRow, the cursor's offset inside the window.
 * moveUp, moveDown, setSelectedIndex and the vertical directions of getNeighbor change them and
 * then pass topIndex / columnCount to the scroll bar. paint reads the same state, and resize,
 * setAutoHeight and removeItem rebuild the scroll bar from the current geometry.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemList extends UiWidget {

   /**
    * Scales a 5-pixel gap from the 176-pixel reference width to UiWidget.baseWidth with integer
    * division, e.g. baseWidth 240 gives 5*240/176 = 6; being static, it is fixed once when the
    * class is initialised.
    */
   public static final byte ICON_GAP = (byte)(5 * UiWidget.baseWidth / 176);
   
   public byte rowHeight = 15;            // Each row within the ItemList has this height (in pixels)

   public short columnWidth = 35;        // Each column within the ItemList has this width (in pixels)

   private String[] items = (String[])null;            // Contains the String contents of the ItemList

   /**
    * Counted in rows: the constructor multiplies it by columnCount for the per-cell arrays, while
    * icons, checked and marked get one slot per row.
    */
   private int itemCount = 0;         // The number of Strings this ItemList can store (it can contain less)

   private int columnCount = 0;         // 3 to create a three-column ItemList, for example

   /**
    * paint handles 0 and 6 as text grids, 1 as icons with an optional title, 2 with an outlined
    * cursor, 3 with row lines and sideways-scrolling selected text, 5 with check and mark frames,
    * and 7 with drawn check boxes; navigation in getNeighbor treats 2, 3, 5 and 7 as cursor lists.
    */
   private byte listType = 0;            // Selects how the list is laid out, drawn and navigated

   private byte backgroundStyle = 0;        // Style handed to the background frame drawing

   private int[] colors = null;           // Contains the colors associated with the items

   /**
    * Also counted in rows; layout 0 shows visibleCount * columnCount cells at once.
    */
   private int visibleCount = 0;           // How many items are visible when drawn on-screen

   private ProgressBar scrollBar = null;          // A ProgressBar element used to nudge through the entries

                          // of the ItemList (ONLY if itemCount > visibleCount)

   private int topIndex = 0;          // The first visible item

   /**
    * Offset from topIndex, not an absolute index: with topIndex 4 and selectedRow 2 the selected
    * item is 6, as getSelectedIndex computes.
    */
   private int selectedRow = 0;          // Currently highlighted item

   public String title = null;       // If the user wants to create a title on top of the ItemList

   private SpriteSheet[] icons = null; // Every entry in the ItemList may have an associated sprite

   private byte iconSpacing = 5;          // Amount of pixels between the graphic and its caption

   private byte[] iconTypes = null; // What graphic (frame index) the icon contains

   public boolean showBackground = true;  // Draws or doesn't draw the background

   /**
    * paint wraps this to 0 above 10000, and animTick / 3 % 2 switches the cursor sprite between
    * frames 0 and 1 every three paints.
    */
   private int animTick = 0;          // Animation counter for the selection cursor

   /**
    * When true, resize grows the height to fit visibleCount rows, and setAutoHeight sets it to
    * exactly that.
    */
   private boolean autoHeight = true;   // The default value. The ItemList can resize itself, vertically!

   public boolean centered = false;

   private boolean[] checked;         // Whether each item is drawn with its checked icon frame

   private boolean[] marked;        // Whether each item additionally shows the mark icon

   /**
    * Allocated only by the constructor for listType 7; layout 7 reads it for each drawn row.
    */
   private boolean filled[] = null;     // When drawing this list, we sometimes want to specify that some

                          // items are boolean values -- used in checkbox lists

   public boolean exitRequested = false; // This boolean gets set when the user moves down past the end of

                          // the list and is linked to "linkUp"

   public int[] skipIndices = null;     // A list of items which should be "skipmarked": navigating
                          // up and down should skip these items

   private int[] textOffsets;           // Used to animate scrolling of the text


   /**
    * Sizes are in screen pixels; itemCount and columnCount decide the array lengths, and
    * visibleCount decides whether a scroll bar is needed.
    */
   public ItemList(int x, int y, int width, int height, int itemCount, int columnCount,
             int visibleCount, byte backgroundStyle, byte listType) {
      super(x, y, width, height);
      
      //First destroy the previous ones
      if((itemCount != 0) && (columnCount != 0)) {
         textOffsets = null;
         textOffsets = new int[itemCount * columnCount];
      }
      
      this.itemCount = itemCount;
      this.columnCount = columnCount;
      this.visibleCount = visibleCount;
      
      // With itemCount 0 items stays null, which isEmpty and getItemCount report as an empty list
      // and paint treats as nothing to draw.
      if(itemCount != 0)
         items = new String[itemCount * columnCount];
      else
         items = null;
      
      colors = new int[itemCount * columnCount];
      icons = new SpriteSheet[itemCount];
      iconTypes = new byte[itemCount];
      this.listType = listType;
      this.backgroundStyle = backgroundStyle;
      
      // The bar occupies the 4-pixel strip at the right edge; its height is converted back to the
      // 208-pixel reference, e.g. height 100 on baseHeight 320 gives 100*208/320 = 65, and
      // setRange receives the total and visible row counts.
      if(visibleCount < itemCount) {
         scrollBar = new ProgressBar(x + this.width - 4, y,
            4, this.height * 208 / UiWidget.baseHeight, (byte)0, false);
         scrollBar.setRange(itemCount, visibleCount);
      }
      
      checked = new boolean[itemCount];
      marked = new boolean[itemCount];
      exitRequested = false;
      
      // Only the check-box layout keeps a fill flag per cell.
      if(listType == 7)
         filled = new boolean[itemCount * columnCount];
   }

   /**
    * Moves the scroll bar as well, so it keeps sitting 4 pixels inside the right edge.
    */
   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
      
      if(scrollBar != null)
         scrollBar.setPosition(this.x + this.width - 4, this.y);
   }

   /**
    * columnWidth and rowHeight are given in 176x208 reference units and scaled to the screen, e.g.
    * 35 on baseWidth 240 becomes 35*240/176 = 47. Width and height only ever grow here: each
    * becomes the larger of its current value and what the columns or visible rows need.
    */
   public final void resize(short columnWidth, byte rowHeight, boolean switchBackBuffer) {
      this.columnWidth = (short)(columnWidth * UiWidget.baseWidth / 176);
      this.rowHeight = (byte)(rowHeight * UiWidget.baseHeight / 208);
      
      // Layouts 1, 5 and 6 keep their current size; only the cell metrics change for them.
      switch(listType) {
      case 0:
         this.width = (columnCount * this.columnWidth) > this.width ? columnCount * this.columnWidth : this.width;
         if(autoHeight)
            this.height = visibleCount * this.rowHeight > this.height ? visibleCount * this.rowHeight : this.height;
         break;
         
      case 2:
      case 3:
      case 7:
         this.width = (columnCount * this.columnWidth) > this.width ? columnCount * this.columnWidth : this.width;
         if(autoHeight)
            this.height = visibleCount * this.rowHeight > this.height ? visibleCount * this.rowHeight : this.height;
         break;
      }
      
      int scaledWidth = (this.width * 176 / UiWidget.baseWidth);
      // The ProgressBar takes its height in reference units, hence the conversion back to the
      // 208-pixel scale.
      int scaledHeight = (this.height * 208 / UiWidget.baseHeight);
      
      // Replaces any existing scroll bar so it matches the new height, passing switchBackBuffer
      // through.
      if(visibleCount < itemCount) {
         scrollBar = new ProgressBar(x + this.width - 4, y,
            4, scaledHeight, (byte)0, switchBackBuffer);
         scrollBar.setRange(itemCount, visibleCount);
      }
   }

   /**
    * index is a cell index (row * columnCount + column); out-of-range indices are ignored without
    * error.
    */
   public final void setItem(String item, int index, int color) {
      if((index < items.length) && (index >= 0)) {
         items[index] = item;
         colors[index] = color;
      }
   }

   public final void setColor(int index, int color) {
      if((index < items.length) && (index >= 0))
         colors[index] = color;
   }

   /**
    * Has no bounds check, and icons and iconTypes have one slot per row, so index must be below
    * itemCount.
    */
   public final void setEntry(SpriteSheet performIcon, byte currentFrame, String item, int index, int c) {
      icons[index] = performIcon;
      colors[index] = c;
      items[index] = item;
      iconTypes[index] = currentFrame;
   }

   /**
    * Fills the first null cell; when every cell is taken the item is dropped without notice.
    */
   public final void addItem(String item, int color) {
      for(int k = 0; k < items.length; k++)
         if(items[k] == null) {
            items[k] = item;
            colors[k] = color;
            break;
         }
   }

   /**
    * For layouts 3, 5 and 7 nothing at all is drawn once visibleCount reaches 0, which removeItem
    * can cause by shrinking those lists.
    */
   public final void paint(Graphics g) {
      if(!((visibleCount <= 0) && ((listType == 3) || (listType == 5) || (listType == 7)))) {
         animTick++;
         animTick = animTick > 10000 ? 0 : animTick;
         
         if(showBackground)
            BorderFrame.drawStyled(g, x, y, width, height, backgroundStyle);
         
         if(items != null) {
            g.setColor(15718815);
            
            // The clip is saved because layout 3 and drawScrolledText narrow it per row, and it is
            // restored afterwards.
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            
            switch(listType) {
            case 0:
               // Here row counts cells, so the column is row % columnCount and the grid row is row
               // / columnCount; with columnCount 3, the fifth visible cell (row 4) lands at column
               // 1, row 1, i.e. x+5+columnWidth and y+2+rowHeight.
               int visibleItems = visibleCount * columnCount;
               for(int k = topIndex, row = 0; (k < visibleItems + topIndex) && ((topIndex + row) < items.length); k++, row++)
                  if(items[k] != null) {
                     g.setColor(colors[k]);
                     // Centered text is anchored with HCENTER at the column's midpoint instead of
                     // at x+5.
                     if(!centered)
                        g.drawString(items[k],
                           x + 5 + (row % columnCount) * columnWidth,
                           (y + 2) + (row / columnCount) * rowHeight, Graphics.LEFT | Graphics.TOP);
                     else
                        g.drawString(items[k],
                           (x + ((row % columnCount) * columnWidth)) +
                           (columnWidth >> 1),
                           (y + 2) + (row / columnCount) * rowHeight, Graphics.HCENTER | Graphics.TOP);
                  }
               break;
               
            case 1:
               int offset = 0;
               
               // A title pushes all rows down by 20 reference pixels scaled to the screen height.
               if(title != null) {
                  g.setColor(15653280);
                  g.drawString(title, (x + (width >> 1)), y + 4, Graphics.HCENTER | Graphics.TOP);
                  offset = 20 * UiWidget.baseHeight / 208;
               }
               
               // Leaves 16 pixels plus two iconSpacing gaps for the icon before each caption.
               for(int k = topIndex, row = 0; k < visibleCount + topIndex; k++, row++) {
                  if(icons[k] != null)
                     icons[k].drawFrame(g, x + iconSpacing, (y + 10) + row * rowHeight + offset, iconTypes[k], false);
                  
                  g.setColor(colors[k]);
                  if(items[k] != null)
                     g.drawString(items[k], (x + iconSpacing + 16) + iconSpacing,
                        (y + 4) + row * rowHeight + offset, Graphics.LEFT | Graphics.TOP);
               }
               break;
            
            case 2:
               // When everything fits, items are drawn from index 0 and topIndex is ignored;
               // otherwise only the window starting at topIndex is drawn.
               if(itemCount <= visibleCount) {
                  for(int k = 0; k < items.length; k++)
                     if(items[k] != null) {
                        g.setColor(colors[k]);
                        g.drawString(items[k], x + 10, (y + rowHeight - UiWidget.cellWidth) + k * rowHeight, Graphics.LEFT | Graphics.TOP);
                     }
               }
               else {
                  for(int k = topIndex, row = 0; k < topIndex + visibleCount; k++, row++)
                     if(items[k] != null) {
                        g.setColor(colors[k]);
                        g.drawString(items[k], x + 10, (y + rowHeight - UiWidget.cellWidth) + row * rowHeight, Graphics.LEFT | Graphics.TOP);
                     }
               }
               
               // The cursor outline is sized to the selected text's width plus 3 pixels and to the
               // font cell height.
               if(visible) {
                  g.setColor(16770362);
                  g.drawRect(x + 8, (y + rowHeight - UiWidget.cellWidth - 1) + selectedRow * rowHeight,
                     UiWidget.font.stringWidth(items[getSelectedIndex()]) + 3, UiWidget.cellWidth + 3);
               }
               
               break;
            
            case 3:
               g.setColor(6377522);
               
               for(int k = 0; k < visibleCount; k++)
                  g.drawLine(x, y + rowHeight * (k + 1), x + width, y + rowHeight * (k + 1));
               
               // The selected row is drawn first, with the animated cursor and a brightened colour
               // through drawScrolledText; the loops below then skip that row unless neither
               // visible nor selected is set.
               if(visible || selected) {
                  if(Sprites.MISC[27] != null)
                     Sprites.MISC[27].drawFrame(g, x + 4, y + 2 + ((rowHeight - Sprites.MISC[27].frameHeight) >> 1) + rowHeight * selectedRow, animTick / 3 % 2, false);
                  
                  if(items[topIndex + selectedRow] != null) {
                     // Brighten each color channel of the selected item, clamped to 0xff
                     int c[] = new int[3];
                     int cx = colors[topIndex + selectedRow];
                     
                     // Each channel is masked in place; for example 0x10C0F0 gives blue 0xF0+0x50
                     // clamped to 0xFF, green 0xC0+0x50 clamped to 0xFF, red 0x10+0x50 = 0x60, so
                     // 0x60FFFF is used.
                     for(int m = 0; m < c.length; m++) {
                        final int shiftAmount = ((m) << 3);
                        c[m] = (cx & (((int)0xff) << shiftAmount));
                        c[m] += 0x50 << shiftAmount;
                        c[m] = c[m] > (((int)0xff) << shiftAmount) ? ((0xff) << shiftAmount) : c[m];
                     }
                     
                     g.setColor(c[0] | c[1] | c[2]);
                     drawScrolledText(g, topIndex + selectedRow, x + 14, (y + rowHeight - UiWidget.cellWidth) + selectedRow * rowHeight, width - 16, rowHeight,
                              Graphics.LEFT | Graphics.TOP);
                  }
               }
               
               // drawScrolledText left its own clip in place, so the saved clip is restored before
               // the other rows are drawn.
               g.setClip(clipX, clipY, clipWidth, clipHeight);
               
               if(itemCount <= visibleCount) {
                  for(int k = 0; k < items.length; k++)
                     if(((k != topIndex + selectedRow) || (visible == false && selected == false)) &&
                        items[k] != null) {
                        g.setColor(colors[k]);
                        g.setClip(x + 14, y + rowHeight - UiWidget.cellWidth + k * rowHeight, width - 16, rowHeight);
                        g.drawString(items[k], x + 14, y + rowHeight - UiWidget.cellWidth + k * rowHeight, Graphics.LEFT | Graphics.TOP);
                     }
               }
               else {
                  for(int k = topIndex, row = 0; k < topIndex + visibleCount; k++, row++)
                     if(((k != topIndex + selectedRow) || (visible == false && selected == false)) &&
                        items[k] != null) {
                        // Because the selected row is skipped while the cursor is shown, this
                        // highlight colour only appears when the widget is neither visible nor
                        // selected.
                        if(selectedRow == row)
                           g.setColor(16316576);
                        else
                           g.setColor(colors[k]);
                        
                        g.setClip(x + 14, y + rowHeight - UiWidget.cellWidth + row * rowHeight, width - 16, rowHeight);
                        g.drawString(items[k], x + 14, y + rowHeight - UiWidget.cellWidth + row * rowHeight, Graphics.LEFT | Graphics.TOP);
                     }
               }
               
               g.setClip(clipX, clipY, clipWidth, clipHeight);
               break;
            
            // Every row takes its frames from icons[0]: frame 1 when checked, otherwise 0, plus
            // frame 2 when marked, so icons[0] must be set before painting. With frameWidth 12 and
            // ICON_GAP 5, text starts at x + 10+5+12+5+12+5 = x+49.
            case 5:
               g.setColor(6377522);
               
               int drawWidth = width;
               
               // Row lines stop 4 pixels short when a scroll bar occupies the right edge.
               if(scrollBar != null)
                  drawWidth -= 4;
               
               for(int k = 0; k < visibleCount; k++)
                  g.drawLine(x, y + rowHeight * (k + 1), x + drawWidth, y + rowHeight * (k + 1));
               
               if(itemCount <= visibleCount) {
                  for(int k = 0; k < items.length; k++)
                     if(items[k] != null) {
                        int drawY = y + rowHeight - UiWidget.cellWidth + k * rowHeight;
                        
                        int frameIndex = 0;
                        
                        if(checked[k] == true) {
                           frameIndex = 1;
                        }
                        
                        icons[0].drawFrame(g, x + 10 + ICON_GAP, drawY, frameIndex, false);
                        
                        if(marked[k] == true)
                           icons[0].drawFrame(g, x + 10 + ICON_GAP + icons[0].frameWidth + ICON_GAP, drawY,
                              2, false);
                        
                        g.setColor(colors[k]);
                        g.drawString(items[k], x + 10 + ICON_GAP + icons[0].frameWidth + ICON_GAP +
                           icons[0].frameWidth + ICON_GAP, drawY, Graphics.LEFT | Graphics.TOP);
                     }
               }
               else
                  for(int k = topIndex, row = 0; k < topIndex + visibleCount; k++, row++)
                     if(items[k] != null) {
                        if(selectedRow == row)
                           g.setColor(16316576);
                        else
                           g.setColor(colors[k]);
                        
                        int drawY = y + rowHeight - UiWidget.cellWidth + row * rowHeight;
                        
                        int frameIndex = 0;
                        
                        if(checked[k] == true)
                           frameIndex = 1;
                        
                        icons[0].drawFrame(g, x + 10 + ICON_GAP, drawY, frameIndex, false);
                        
                        if(marked[k] == true)
                           icons[0].drawFrame(g, x + 10 + ICON_GAP + icons[0].frameWidth + ICON_GAP, drawY,
                              2, false);
                        
                        g.drawString(items[k], x + 10 + ICON_GAP + icons[0].frameWidth + ICON_GAP +
                           icons[0].frameWidth + ICON_GAP, drawY, Graphics.LEFT | Graphics.TOP);
                     }
               
               // After all rows are drawn, the cursor sprite and the selected caption in the
               // highlight colour are drawn again on top of its row.
               if(visible) {
                  if(Sprites.MISC[27] != null)
                     Sprites.MISC[27].drawFrame(g, x + ICON_GAP, y + 6 + rowHeight * selectedRow,
                        animTick / 3 % 2, false);
                  
                  if(items[topIndex + selectedRow] != null) {
                     g.setColor(16316576);
                     g.drawString(items[topIndex + selectedRow], x + 10 + ICON_GAP + icons[0].frameWidth + ICON_GAP +
                        icons[0].frameWidth + ICON_GAP, y + rowHeight - UiWidget.cellWidth + selectedRow * rowHeight,
                        Graphics.LEFT | Graphics.TOP);
                  }
               }
               
               break;
            
            case 6:
               // Stops at itemCount when fewer rows remain than fit: itemCount 10, topIndex 8,
               // visibleCount 5 gives 5 <= 2 false, so drawing ends at index 10.
               int bottomBound = (visibleCount <= itemCount - topIndex) ? visibleCount + topIndex : itemCount;
               
               for(int k = topIndex, row = 0; k < bottomBound; k++, row++)
                  if(items[k] != null) {
                     g.setColor(colors[k]);
                     if(!centered)
                        g.drawString(items[k],
                           x + 5 + (row % columnCount) * columnWidth,
                           y + 5 + (row / columnCount) * rowHeight, Graphics.LEFT | Graphics.TOP);
                     else
                        g.drawString(items[k],
                           (x + ((row % columnCount) * columnWidth)) +
                           (columnWidth >> 1),
                           (y + 3) + (row / columnCount) * rowHeight, Graphics.HCENTER | Graphics.TOP);
                  }
               break;
            
            // Each row gets an 8x8 outlined box at its left, and a filled 5x5 square inside it
            // when filled is set for that cell.
            case 7:
               g.setColor(6377522);
               
               for(int k = 0; k < visibleCount; k++)
                  g.drawLine(x, y + rowHeight * (k + 1), x + width, y + rowHeight * (k + 1));
               
               if(itemCount <= visibleCount) {
                  for(int k = 0; k < items.length; k++)
                     if(items[k] != null) {
                        g.setColor(colors[k]);
                        g.drawString(items[k], x + 14, y + rowHeight - UiWidget.cellWidth + k * rowHeight, Graphics.LEFT | Graphics.TOP);
                        
                        if(filled[k] == true) {
                           g.drawRect(x + 2, y + rowHeight - UiWidget.cellWidth + k * rowHeight + 3, 8, 8);
                           g.fillRect(x + 4, y + rowHeight - UiWidget.cellWidth + k * rowHeight + 5, 5, 5);
                        }
                        else
                           g.drawRect(x + 2, y + rowHeight - UiWidget.cellWidth + k * rowHeight + 3, 8, 8);
                     }
               }
               else
                  for(int k = topIndex, row = 0; k < topIndex + visibleCount; k++, row++)
                     if(items[k] != null) {
                        g.setColor(colors[k]);
                        g.drawString(items[k], x + 14, y + rowHeight - UiWidget.cellWidth + row * rowHeight, Graphics.LEFT | Graphics.TOP);
                        
                        if(filled[k] == true) {
                           g.drawRect(x + 2, y + rowHeight - UiWidget.cellWidth + row * rowHeight + 3, 8, 8);
                           g.fillRect(x + 4, y + rowHeight - UiWidget.cellWidth + row * rowHeight + 5, 5, 5);
                        }
                        else
                           g.drawRect(x + 2, y + rowHeight - UiWidget.cellWidth + row * rowHeight + 3, 8, 8);
                     }
               
               // The selected row is drawn again in its brightened colour over what the loop drew.
               if(visible && items[topIndex + selectedRow] != null) {
                  // Brighten each color channel of the selected item, clamped to 0xff
                  int c[] = new int[3];
                  int cx = colors[topIndex + selectedRow];
                  
                  for(int m = 0; m < c.length; m++) {
                     final int shiftAmount = ((m) << 3);
                     c[m] = (cx & (((int)0xff) << shiftAmount));
                     c[m] += 0x50 << shiftAmount;
                     c[m] = c[m] > (((int)0xff) << shiftAmount) ? ((0xff) << shiftAmount) : c[m];
                  }
                  
                  g.setColor(c[0] | c[1] | c[2]);
                  if(filled[topIndex + selectedRow] == true) {
                     g.drawRect(x + 2, y + rowHeight - UiWidget.cellWidth + selectedRow * rowHeight + 3, 8, 8);
                     g.fillRect(x + 4, y + rowHeight - UiWidget.cellWidth + selectedRow * rowHeight + 5, 5, 5);
                  }
                  else
                     g.drawRect(x + 2, y + rowHeight - UiWidget.cellWidth + selectedRow * rowHeight + 3, 8, 8);
                  
                  g.drawString(items[topIndex + selectedRow], x + 14, y + rowHeight - UiWidget.cellWidth + selectedRow * rowHeight,
                     Graphics.LEFT | Graphics.TOP);
               }
               
               break;
            }
            
            // Finally draw the ProgressBar element if we have one
            if(scrollBar != null && scrollBar.focusable == true)
               scrollBar.paint(g);
         }
      }
   }

   /**
    * Outside layout 2 only the window moves, by a whole grid row of columnCount cells; layout 2
    * moves the cursor first and scrolls only when it is already on the top row.
    */
   public final void moveUp() {
      if(listType != 2) {
         if(topIndex > 0)
            topIndex -= columnCount;
      }
      else {
         if(selectedRow > 0)
            selectedRow--;
         else {
            if(topIndex > 0)
               topIndex--;
         }
      }
      
      // Progress is reported in rows, hence topIndex / columnCount.
      if(scrollBar != null)
         scrollBar.setProgress((short)(topIndex / columnCount));
   }

   public final void moveDown() {
      if(listType != 2) {
         // Scrolls while another row lies below the window: with itemCount 10, visibleCount 4 and
         // columnCount 2, topIndex steps 0, 2, 4 … up to 12 (row 6), where 6+4 is no longer below
         // 10.
         if((topIndex / columnCount + visibleCount) < itemCount)
            topIndex += columnCount;
      }
      else {
         if(selectedRow < (visibleCount - 1))
            selectedRow++;
         else {
            if((topIndex + visibleCount) < itemCount)
               topIndex++;
         }
      }
      
      if(scrollBar != null)
         scrollBar.setProgress((short)(topIndex / columnCount));
   }

   /**
    * Combines the window start with the cursor offset; layouts that never move the cursor return
    * just topIndex.
    */
   public final int getSelectedIndex() {
      return topIndex + selectedRow;
   }

   /**
    * Shifts the later entries and colours down one cell and drops the last items slot. colors
    * keeps its length, and checked and marked are shifted in place.
    */
   public final void removeItem(int index) {
      int length;
      
      // A single remaining item empties the list entirely: items, checked and marked become null.
      if((length = items.length) != 1) {
         if(index != (length - 1))
            for(int k = index; k < (length - 1); k++) {
               items[k] = items[k + 1];
               colors[k] = colors[k + 1];
            }
         
         items[length - 1] = null;
         String[] temp = new String[items.length - 1];
         
         for(int k = 0; k < items.length - 1; k++)
            temp[k] = items[k];
         
         items = null;
         items = temp;
         
         itemCount--;
         
         // While enough rows remain to scroll, the window moves up one; otherwise the cursor moves
         // up, and layouts 3 and 5 also shrink by one row.
         if(itemCount >= visibleCount) {
            topIndex--;
            topIndex = topIndex < 0 ? 0 : topIndex;
         }
         else {
            selectedRow--;
            
            if(listType == 3 || listType == 5) {
               height -= rowHeight;
               visibleCount--;
            }
         }
         
         if(selectedRow < 0)
            selectedRow = 0;
         
         for(int k = index; k < checked.length - 1; k++) {
            checked[k] = checked[k + 1];
            marked[k] = marked[k + 1];
         }
      }
      else {
         items = null;
         checked = null;
         marked = null;
         
         if(listType == 3 || listType == 5) {
            height -= rowHeight;
            visibleCount--;
         }
      }
      
      // The scroll bar is rebuilt for the new counts, or dropped once everything fits.
      if(visibleCount < itemCount) {
         scrollBar = new ProgressBar(x + width - 4, y,
            4, height * 208 / UiWidget.baseHeight, (byte)0, false);
         scrollBar.setRange(itemCount, visibleCount);
      }
      else
         scrollBar = null;
   }

   /**
    * Reports the length of the items array (cells), which can differ from itemCount when
    * columnCount is above 1.
    */
   public final int getItemCount() {
      if(items == null)
         return 0;
      
      return items.length;
   }

   public final String getSelectedItem() {
      return items[getSelectedIndex()];
   }

   public final boolean isEmpty() {
      if(items == null)
         return true;
      
      return false;
   }

   /**
    * Enabling resets the height to exactly rowHeight * visibleCount, which can shrink it. This
    * scroll bar is placed at x+width+3, just outside the right edge, not at width-4 as elsewhere.
    */
   public final void setAutoHeight(boolean TF) {
      autoHeight = TF;
      
      if(autoHeight)
         height = rowHeight * visibleCount;
      
      scrollBar = null;
      
      if(visibleCount < itemCount) {
         scrollBar = new ProgressBar(x + width + 3, y,
            4, height * 208 / UiWidget.baseHeight, (byte)0, false);
         scrollBar.setRange(itemCount, visibleCount);
      }
   }

   public final int getSelectedColor() {
      return colors[getSelectedIndex()];
   }

   /**
    * Sets the width to the widest non-null string in UiWidget.font plus 16 pixels, so it can
    * shrink as well as grow; the scroll bar is not moved.
    */
   public final void fitWidth() {
      int temp = 0;
      
      for(int k = 0; k < items.length; k++) {
         int w;
         
         if(items[k] != null && (w = UiWidget.font.stringWidth(items[k])) > temp)
            temp = w;
      }
      
      width = temp + 16;
   }

   public final void setIcon(int index, SpriteSheet ss) {
      icons[index] = ss;
   }

   /**
    * Ignored once removeItem has emptied the list and nulled the flag arrays.
    */
   public final void setChecked(int index, boolean checked) {
      if(this.checked != null)
         this.checked[index] = checked;
   }

   public final void setMarked(int index, boolean mark) {
      if(marked != null)
         marked[index] = mark;
   }

   /**
    * Indices within the first screen keep the window at 0; later ones put the cursor on the bottom
    * row, e.g. visibleCount 5 and index 8 give selectedRow 4 and topIndex 4.
    */
   public final void setSelectedIndex(int index) {
      if(index < visibleCount) {
         topIndex = 0;
         selectedRow = index;
      }
      else {
         selectedRow = visibleCount - 1;
         topIndex = index - selectedRow;
      }
      
      if(visibleCount < itemCount && scrollBar != null)
         scrollBar.setProgress((short)(topIndex / columnCount));
   }

   /**
    * Direction 1 moves up and 2 moves down inside cursor-list layouts, returning null while the
    * move stays in the list, linkLeft when moving up from the very first row, and linkUp with
    * exitRequested set when moving down past the end; 3 and 4 just return linkRight and linkDown.
    * An empty list returns null for every direction.
    */
   public final UiWidget getNeighbor(byte directionCode) {
      if(items != null)
         switch(directionCode) {
         case 1:
            exitRequested = false;
            
            if((listType == 2) || (listType == 3) ||
               (listType == 5) || (listType == 7)) {
               if(selectedRow > 0) {
                  if(topIndex == 0) {
                     // A row just below a skipped index jumps over it: skipIndices {3} and
                     // selectedRow 4 move to 2. At selectedRow 2 or less the cursor stays put, and
                     // null is still returned.
                     if(skipIndices != null)
                        for(int k = 0; k < skipIndices.length; k++) {
                           if(selectedRow == skipIndices[k] + 1) {
                              if(selectedRow > 2)
                                 selectedRow = skipIndices[k] - 1;
                              
                              return null;
                           }
                        }
                  }
                  else
                     if(skipIndices != null)
                        for(int k = 0; k < skipIndices.length; k++) {
                           // Skip indices are absolute, so they are compared relative to the
                           // window: topIndex 3, skip 6 and selectedRow 4 match (6+1-3) and move
                           // to row 2, which is absolute index 5.
                           if(selectedRow == (skipIndices[k] + 1 - topIndex)) {
                              if(selectedRow > 2)
                                 selectedRow = (skipIndices[k] - 1 - topIndex);
                              else {
                                 if(selectedRow == 2)
                                    selectedRow = 0;
                                 else {
                                    selectedRow = 0;
                                    topIndex--;
                                 }
                              }
                              
                              return null;
                           }
                        }
                  
                  selectedRow--;
               }
               else {
                  // With the cursor on the top row the window scrolls instead, and the same jump
                  // is applied to topIndex.
                  if(topIndex > 0) {
                     if(skipIndices != null)
                        for(int k = 0; k < skipIndices.length; k++)
                           if(topIndex == skipIndices[k] + 1) {
                              if(topIndex > 2)
                                 topIndex = skipIndices[k] - 1;
                              else {
                                 topIndex = 0;
                                 setSelectedIndex(1);
                              }
                              
                              return null;
                           }
                     
                     topIndex--;
                  }
                  else
                     return linkLeft;
               }
            }
            else if(topIndex > 0)
               topIndex -= columnCount;
            
            if(scrollBar != null)
               scrollBar.setProgress((short)(topIndex / columnCount));
            
            // Resets the newly selected item's sideways scroll, so its text starts at the left
            // edge.
            textOffsets[topIndex + selectedRow] = 0;
            break;
         
         case 2:
            if((listType == 2) || (listType == 3) ||
               (listType == 5) || (listType == 7)) {
               // When all rows fit, only the cursor moves, and it stops at the last item.
               if(itemCount < visibleCount) {
                  if(selectedRow < (itemCount - 1)) {
                     if(skipIndices != null)
                        for(int k = 0; k < skipIndices.length; k++) {
                           // Jumps past a skipped index below: skipIndices {3} and selectedRow 2
                           // move to 4, unless that would pass the last item.
                           if(selectedRow == skipIndices[k] - 1) {
                              if(selectedRow < (itemCount - 2))
                                 selectedRow = skipIndices[k] + 1;
                              
                              return null;
                           }
                        }
                     
                     selectedRow++;
                  }
               }
               else {
                  if(selectedRow < (visibleCount - 1)) {
                     if(topIndex == 0) {
                        if(skipIndices != null)
                           for(int k = 0; k < skipIndices.length; k++) {
                              if(selectedRow == skipIndices[k] - 1) {
                                 if(selectedRow < (visibleCount - 2))
                                    selectedRow = skipIndices[k] + 1;
                                 else {
                                    // When the jump would land outside the window, the cursor
                                    // takes the bottom row and the window scrolls by one.
                                    selectedRow = visibleCount - 1;
                                    topIndex = 1;
                                 }
                                 
                                 return null;
                              }
                           }
                     }
                     else
                        if(skipIndices != null)
                           for(int k = 0; k < skipIndices.length; k++)
                              if(selectedRow == skipIndices[k] - 1 - topIndex) {
                                 selectedRow = (skipIndices[k] + 1 - topIndex);
                                 return null;
                              }
                     
                     selectedRow++;
                  }
                  else {
                     // At the bottom row the window scrolls until the last item is shown; one more
                     // step down requests exit.
                     if(topIndex < (itemCount - visibleCount)) {
                        if(skipIndices != null)
                           for(int k = 0; k < skipIndices.length; k++)
                              if(topIndex == skipIndices[k] - visibleCount) {
                                 if(topIndex < (itemCount - visibleCount - 1))
                                    topIndex = skipIndices[k] - visibleCount + 2;
                                 
                                 return null;
                              }
                        
                        topIndex++;
                     }
                     else {
                        exitRequested = true;
                        return linkUp;
                     }
                  }
               }
            }
            else if((topIndex / columnCount) < (itemCount - visibleCount))
               topIndex += columnCount;
            
            if(scrollBar != null)
               scrollBar.setProgress((short)(topIndex / columnCount));
            
            textOffsets[topIndex + selectedRow] = 0;
            break;
         
         case 3:
            return linkRight;
         
         case 4:
            return linkDown;
         }
      
      return null;
   }

   // Draws an item clipped to the given box, scrolling it sideways when it is wider than the box
   private void drawScrolledText(Graphics g, int index, int x, int y, int width, int height, int anchor) {
      int w;
      
      // Wider text moves 4 pixels left on each paint; once its right end has passed the box's left
      // edge (w + offset < 0) the offset resets to width, so with width 100 and w 150 it re-enters
      // at 96. Text that fits keeps offset 0.
      if((w = Sprites.FONTS[1].stringWidth(items[index])) > width) {
         if(w + textOffsets[index] < 0)
            textOffsets[index] = width;
         
         textOffsets[index] -= 4;
      }
      else
         textOffsets[index] = 0;
      
      // The clip is left narrowed to the box; the caller restores it.
      g.setClip(x, y, width, height);
      g.drawString(items[index], x + textOffsets[index], y, anchor);
   }
}
