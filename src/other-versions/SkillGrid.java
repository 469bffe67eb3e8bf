/*
 * Draws a scrollable grid of slots and moves a cursor through it. Each slot's data sits at the
 * same index, row*columns+column, in a set of parallel arrays. The constructor with a flag array
 * sets gridMode 1, which marks cells from caller-supplied booleans on 40-unit cells. The other
 * constructor sets gridMode 0, which allocates the per-slot arrays on 18-unit cells and draws
 * icons, level badges and overlays. getNeighbor moves cursorIndex inside the visible window and
 * shifts scrollRow at its edges. getSelectedIndex turns that pair into the absolute slot that
 * every getSelected and setSelected accessor reads.
 */
import javax.microedition.lcdui.Graphics;

/*******************************************************************************
 * FUNCTION: Skill grid display widget. Shows a 2D grid of skill slots
 *           (locked/unlocked, with icons, levels, and names). Supports
 *           scrolling, cursor selection, and context menu (option popup).
 *
 * INPUTS:   various via setSlot(byte, short, byte, byte, String, byte, short, byte, byte),
 *           setSelectedIndex(byte), clearSelectedSlot(), swapSlots(short,short)
 * OUTPUTS:  paint via paint(Graphics)
 *
 * DEPENDS:  SpriteSheet, ProgressBar, OptionMenu, Storage, PanelPainter, FrameTimer
 ******************************************************************************/
public final class SkillGrid extends UiWidget {
    /**
     * Index of the first grid row shown. getSelectedIndex adds scrollRow*columns to cursorIndex to
     * get the absolute slot.
     */
    private short     scrollRow;
    /**
     * Cursor slot relative to the top visible row, not to the whole grid, so paint draws the
     * cursor from it without subtracting scrollRow.
     */
    private short     cursorIndex;
    
    /**
     * Exists only when the grid has more rows than it shows; every use checks for null first.
     */
    private ProgressBar scrollBar;
    /**
     * While non-null, getNeighbor sends up and down to it and blocks the other directions. paint
     * draws it last so it sits over the grid.
     */
    public OptionMenu   popup;
    /**
     * Read only in gridMode 1, where each true entry gets frame 0 drawn at its cell.
     */
    public boolean[] selectedFlags;
    private byte totalRows;
    private byte columns;
    
    private byte      visibleRows;
    private SpriteSheet cellRenderer;
    public  byte cellWidth2;
    public  byte cellHeight2;
    /**
     * 1 for the flag constructor and 0 for the item constructor; paint switches its cell content
     * on it.
     */
    private byte      gridMode;
    /**
     * Bumped once per paint and wrapped at 10000. Its parity alternates the cursor outline between
     * two sizes.
     */
    private int frameCounter;
    /**
     * Slot id; 0 means empty, which paint skips and findEmptySlot looks for. This and the
     * following arrays are allocated only by the item constructor, so in gridMode 1 they stay
     * null.
     */
    public short[] itemIds;
    public byte[] itemIcons;
    public byte[] itemLevels;
    public String[] itemNames;
    public byte[] itemTiers;
    public short[] itemCodes;
    /**
     * A false entry makes paint draw the shared overlay image over that slot's icon.
     */
    public boolean[] slotAvailable;
    public byte[] itemFlags;
    /**
     * A low nibble of 1 means the slot is not ready; otherwise the high nibble is the state
     * reported by getSelectedState.
     */
    public byte[] itemStates;
    public byte     slotGroup;
    /**
     * Absolute slot index of the hover outline, or -1 for none. paint subtracts scrollRow from its
     * row.
     */
    public byte hoverIndex;
    /**
     * When set, up and down stop at the grid edge instead of returning a linked widget. It also
     * lets the hover outline show.
     */
    public boolean navigationLocked;
    /**
     * While set, getNeighbor returns null at once and the cursor does not move.
     */
    public boolean inputBlocked;
    public boolean hasFocus;
    public boolean showSelection;
    public boolean markedMode;
    /**
     * A marked slot shows its level badge even when isUsable rejects its code.
     */
    public boolean[] slotMarked;

    /**
     * Builds the gridMode 1 grid from the caller's flag array, with cells scaled from a 40-unit
     * cell on a 176x208 base. The size of 10 passed to super is replaced below once the cell size
     * is known.
     */
    public SkillGrid(final int left, final int top, final byte rowCount, final byte columnCount, final byte shownRows, final boolean[] flags, final SpriteSheet spriteSheet) {
        super(left + 2, top + 2, 10, 10);
        this.scrollRow = 0;
        this.cursorIndex = 0;
        this.scrollBar = null;
        this.popup = null;
        this.selectedFlags = null;
        this.totalRows = 0;
        this.columns = 0;
        this.visibleRows = 0;
        this.cellRenderer = null;
        this.cellWidth2 = 18;
        this.cellHeight2 = 18;
        this.gridMode = 0;
        this.frameCounter = 0;
        this.itemIds = null;
        this.itemIcons = null;
        this.itemLevels = null;
        this.itemNames = null;
        this.itemTiers = null;
        this.itemCodes = null;
        this.slotAvailable = null;
        this.itemFlags = null;
        this.itemStates = null;
        this.slotGroup = 0;
        this.hoverIndex = -1;
        this.navigationLocked = false;
        this.inputBlocked = false;
        this.hasFocus = false;
        this.showSelection = false;
        this.markedMode = false;
        this.slotMarked = null;
        this.gridMode = 1;
        // Scaling example: baseWidth 240 gives 40*240/176 = 54 by integer division, which is above
        // 40, so it is bumped to 55.
        this.cellWidth2 = (byte)(40 * UiWidget.baseWidth / 176);
        this.cellHeight2 = (byte)(40 * UiWidget.baseHeight / 208);
        // The extra pixel is added only when the screen is larger than the base and the size grows
        // beyond 40.
        if (this.cellWidth2 > 40) {
            ++this.cellWidth2;
        }
        if (this.cellHeight2 > 40) {
            ++this.cellHeight2;
        }
        this.totalRows = rowCount;
        this.columns = columnCount;
        this.selectedFlags = flags;
        this.visibleRows = shownRows;
        super.width = columnCount * this.cellWidth2;
        super.height = shownRows * this.cellHeight2;
        // A scroll bar appears only when rows are hidden. It sits 6 pixels right of the grid, with
        // range rowCount of which shownRows are visible.
        if (this.visibleRows < rowCount) {
            (this.scrollBar = new ProgressBar(left + super.width + 3 + 3, top, 4, super.height + 4, (byte)0, false)).setRange(rowCount, shownRows);
        }
        this.cellRenderer = spriteSheet;
    }
    
    /**
     * Builds the gridMode 0 item grid and allocates one entry per slot, rowCount*columnCount in
     * all, in each parallel array.
     */
    public SkillGrid(final int left, final int top, final byte rowCount, final byte columnCount, final byte shownRows, final SpriteSheet spriteSheet) {
        super(left + 2, top + 2, 10, 10);
        this.scrollRow = 0;
        this.cursorIndex = 0;
        this.scrollBar = null;
        this.popup = null;
        this.selectedFlags = null;
        this.totalRows = 0;
        this.columns = 0;
        this.visibleRows = 0;
        this.cellRenderer = null;
        this.cellWidth2 = 18;
        this.cellHeight2 = 18;
        this.gridMode = 0;
        this.frameCounter = 0;
        this.itemIds = null;
        this.itemIcons = null;
        this.itemLevels = null;
        this.itemNames = null;
        this.itemTiers = null;
        this.itemCodes = null;
        this.slotAvailable = null;
        this.itemFlags = null;
        this.itemStates = null;
        this.slotGroup = 0;
        this.hoverIndex = -1;
        this.navigationLocked = false;
        this.inputBlocked = false;
        this.hasFocus = false;
        this.showSelection = false;
        this.markedMode = false;
        this.slotMarked = null;
        this.gridMode = 0;
        this.totalRows = rowCount;
        this.columns = columnCount;
        this.visibleRows = shownRows;
        // This width still uses the default 18-unit cell, and the scroll bar below is placed from
        // it; width and height are recomputed after scaling.
        super.width = columnCount * this.cellWidth2;
        super.height = shownRows * this.cellHeight2;
        if (this.visibleRows < rowCount) {
            (this.scrollBar = new ProgressBar(left + super.width - 4, top, 4, super.height + 4, (byte)0, false)).setRange(rowCount, shownRows);
        }
        this.cellRenderer = spriteSheet;
        final int slotCount = rowCount * columnCount;
        this.itemIds = new short[slotCount];
        this.itemIcons = new byte[slotCount];
        this.itemLevels = new byte[slotCount];
        this.itemNames = new String[slotCount];
        this.slotAvailable = new boolean[slotCount];
        this.itemTiers = new byte[slotCount];
        this.itemCodes = new short[slotCount];
        this.itemFlags = new byte[slotCount];
        this.itemStates = new byte[slotCount];
        this.slotMarked = new boolean[slotCount];
        // New boolean arrays start false, so flipping each entry makes every slot available at the
        // start.
        for (int i = slotCount - 1; i >= 0; --i) {
            this.slotAvailable[i] = !this.slotAvailable[i];
        }
        // Names start as empty strings, not null; getSelectedName turns an empty name into three
        // spaces when read.
        for (int j = slotCount - 1; j >= 0; --j) {
            this.itemNames[j] = "";
        }
        // Example: baseWidth 240 gives 18*240/176 = 24, which is above 18, so the cell becomes 25
        // wide.
        this.cellWidth2 = (byte)(18 * UiWidget.baseWidth / 176);
        this.cellHeight2 = (byte)(18 * UiWidget.baseHeight / 208);
        if (this.cellWidth2 > 18) {
            ++this.cellWidth2;
        }
        if (this.cellHeight2 > 18) {
            ++this.cellHeight2;
        }
        super.width = columnCount * this.cellWidth2;
        super.height = shownRows * this.cellHeight2;
    }
    
    /* Reposition the grid on screen, also moving the scroll bar to match */
    public final void setPosition(final int newX, final int newY) {
        // Sets x and y as given, without the +2 offset the constructors add. The scroll bar
        // follows to the grid's right edge, 2 pixels higher.
        super.x = newX;
        super.y = newY;
        if (this.scrollBar != null) {
            this.scrollBar.setPosition(super.x + super.width, super.y - 2);
        }
    }

    /* Writes all fields for one cell slot in a single call */
    public final void setSlot(final byte index, final short itemId, final byte icon, final byte level, final String name, final byte tier, final short code, final byte flag, final byte state) {
        // Every field is reset and then written. An out-of-range index, or the null arrays of
        // gridMode 1, throws on the first write, so nothing changes and the exception is only
        // printed. A successful write also marks the slot available.
        try {
            this.itemIds[index] = 0;
            this.itemIcons[index] = 0;
            this.itemLevels[index] = 0;
            this.itemNames[index] = null;
            this.itemTiers[index] = 0;
            this.itemCodes[index] = 0;
            this.itemFlags[index] = 0;
            this.itemStates[index] = 0;
            this.itemIds[index] = itemId;
            this.itemIcons[index] = icon;
            this.itemLevels[index] = level;
            this.itemNames[index] = name;
            this.itemTiers[index] = tier;
            this.itemCodes[index] = code;
            this.itemFlags[index] = flag;
            this.itemStates[index] = state;
            this.slotAvailable[index] = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Wrapping keeps the counter from overflowing; 10000 is even, so the blink parity carries
        // on across the wrap.
        if (++this.frameCounter >= 10000) {
            this.frameCounter = 0;
        }
        // Both modes draw the same styled background.
        switch (this.gridMode) {
            case 0: {
                PanelPainter.drawStyled(graphics, super.x, super.y, super.width, super.height, (byte)1);
                break;
            }

            case 1:{
                PanelPainter.drawStyled(graphics, super.x, super.y, super.width, super.height, (byte)1);
                break;
            }
        }
        // Clipping to the grid keeps separators and cell content inside its bounds.
        graphics.setClip(super.x, super.y, super.width, super.height);
        // Draws visibleRows-1 row separators and columns-1 column separators. Anchor 20 is the
        // MIDP TOP|LEFT value.
        for (int i = 1; i < this.visibleRows; ++i) {
            GameState.sprites[6].drawFrameMode(graphics, super.x + 1, super.y + i * this.cellHeight2, 20, 0);
        }
        for (int j = 1; j < this.columns; ++j) {
            GameState.sprites[7].drawFrameMode(graphics, super.x + j * this.cellWidth2, super.y + 1, 20, 0);
        }
        switch (this.gridMode) {
            case 0: {
                if (this.cellRenderer != null && this.itemIds != null && this.itemLevels != null) {
                    // Visits only the slots of visible rows. Example: with columns 4, scrollRow 2
                    // and visibleRows 3, k runs from 8 to 19, capped at the array length.
                    for (int k = this.scrollRow * this.columns; k < (this.scrollRow + this.visibleRows) * this.columns && k < this.itemIds.length; ++k) {
                        if (this.itemIds[k] > 0) {
                            if (this.itemIcons[k] > 0) {
                                // Centres the icon frame in the cell; the subtraction happens
                                // before the shift. Example: cell 25 and frame 20 give (5>>1)+1 =
                                // 3, used for both axes.
                                final int inset = (this.cellWidth2 - this.cellRenderer.frameWidth >> 1) + 1;
                                final int cellX = super.x + inset + k % this.columns * this.cellWidth2;
                                // Subtracting scrollRow rows puts the first visible row at the
                                // grid top.
                                final int cellY = super.y + inset + k / this.columns * this.cellHeight2 - this.scrollRow * this.cellHeight2;
                                // Icons are stored 1-based so that 0 can mean no icon, hence the
                                // frame index icon-1.
                                this.cellRenderer.drawFrame(graphics, cellX, cellY, this.itemIcons[k] - 1, false);
                                if (this.slotMarked[k] || (this.isUsable(k) && this.itemLevels[k] > 0)) {
                                    // Subtracting inset returns to the cell's corner, so the badge
                                    // lands 9 pixels from the right edge and 7 from the bottom.
                                    Storage.drawLevelBadge(graphics, this.itemLevels[k], cellX - inset + this.cellWidth2 - 9, cellY - inset + this.cellHeight2 - 7);
                                }
                                if (!this.slotAvailable[k]) {
                                    // The overlay image is loaded from the resource package on
                                    // first use and cached in a static shared with FrameTimer.
                                    if (FrameTimer.skillPanelImage == null) {
                                        FrameTimer.skillPanelImage = Storage.createImage(Storage.readResource("/uiuse.pkg", "skillpanle.png"));
                                    }
                                    graphics.drawImage(FrameTimer.skillPanelImage, cellX + 1, cellY + 1, 20);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 1:{
                if (this.cellRenderer != null) {
                    // Walks every flag, not only the visible rows, and offsets each cell by
                    // scrollRow. The clip set above hides cells outside the grid.
                    for (int l = 0; l < this.selectedFlags.length; ++l) {
                        if (this.selectedFlags[l]) {
                            this.cellRenderer.drawFrame(graphics, super.x + 2 + l % this.columns * this.cellWidth2, super.y + 2 + l / this.columns * this.cellHeight2 - this.scrollRow * this.cellHeight2, 0, false);
                        }
                    }
                    break;
                }
                break;
            }
        }
        // The clip is reset to the full screen so the outlines, scroll bar and popup drawn next
        // are not cut at the grid bounds.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        if ((this.hoverIndex != -1 && this.navigationLocked) || this.hasFocus || this.showSelection || this.markedMode) {
            // A hover slot in a row scrolled above the top is skipped.
            if (this.hoverIndex != -1 && this.hoverIndex / this.columns >= this.scrollRow) {
                graphics.setColor(15396515);
                graphics.drawRect(super.x + this.hoverIndex % this.columns * this.cellWidth2 + 1, super.y + (this.hoverIndex / this.columns - this.scrollRow) * this.cellHeight2 + 1, this.cellWidth2 - 2, this.cellHeight2 - 2);
            }
        }
        // The cursor shows only while the widget is visible. It is drawn at cursorIndex, which is
        // already relative to the window.
        if (this.visible) {
            graphics.setColor(16770362);
            // Even frames outline the whole cell and odd frames an outline inset by 1 pixel on
            // each side, so the cursor appears to pulse.
            if (this.frameCounter % 2 == 0) {
                graphics.drawRect(super.x + this.cursorIndex % this.columns * this.cellWidth2, super.y + this.cursorIndex / this.columns * this.cellHeight2, this.cellWidth2, this.cellHeight2);
            }
            else {
                graphics.drawRect(super.x + this.cursorIndex % this.columns * this.cellWidth2 + 1, super.y + this.cursorIndex / this.columns * this.cellHeight2 + 1, this.cellWidth2 - 2, this.cellHeight2 - 2);
            }
        }
        if (this.scrollBar != null) {
            this.scrollBar.paint(graphics);
        }
        if (this.popup != null) {
            this.popup.paint(graphics);
        }
    }
    
    /* Handle directional key input within the grid; while a popup is open,
       up/down navigate options and other keys return null (no bubbling up) */
    public final UiWidget getNeighbor(final byte direction) {
        // Returns the widget that focus moves to when a move leaves the grid, otherwise null.
        if (this.inputBlocked) {
            return null;
        }
        switch (direction) {
            case 4: {
                if (this.popup != null) {
                    return null;
                }
                // Direction 4 steps linearly through the window. At the last visible slot it
                // scrolls one row and moves the cursor back columns-1. Example with columns 4 and
                // visibleRows 2: cursor 7 becomes 4 with scrollRow+1, which is absolute slot
                // scrollRow*4+8, the next one.
                if (this.cursorIndex < this.columns * this.visibleRows - 1) {
                    ++this.cursorIndex;
                }
                else {
                    // At the last slot of the last page, direction 4 hands focus to linkDown.
                    if (this.scrollRow + this.visibleRows >= this.totalRows) {
                        return super.linkDown;
                    }
                    ++this.scrollRow;
                    this.cursorIndex -= (short)(this.columns - 1);
                }
                if (this.scrollBar != null) {
                    this.scrollBar.setProgress(this.scrollRow);
                    break;
                }
                break;
            }

            case 3:{
                if (this.popup != null) {
                    return null;
                }
                // Direction 3 reverses direction 4. At cursor 0 it scrolls up one row and jumps to
                // cursor columns-1, the absolute slot just before. At the very first slot it
                // returns linkRight.
                if (this.cursorIndex > 0) {
                    --this.cursorIndex;
                }
                else {
                    if (this.scrollRow <= 0) {
                        return super.linkRight;
                    }
                    --this.scrollRow;
                    this.cursorIndex += (short)(this.columns - 1);
                }
                if (this.scrollBar != null) {
                    this.scrollBar.setProgress(this.scrollRow);
                    break;
                }
                break;
            }

            case 1:{
                if (this.popup != null) {
                    this.popup.selectPrevious();
                    break;
                }
                // Direction 1 moves up a row inside the window first, then scrolls with the column
                // kept. At the top it returns linkLeft unless navigation is locked, in which case
                // nothing moves.
                if (this.cursorIndex / this.columns > 0) {
                    this.cursorIndex -= (short)this.columns;
                }
                else if (this.scrollRow > 0) {
                    --this.scrollRow;
                }
                else if (!this.navigationLocked) {
                    return super.linkLeft;
                }
                if (this.scrollBar != null) {
                    this.scrollBar.setProgress(this.scrollRow);
                    break;
                }
                break;
            }

            case 2:{
                if (this.popup != null) {
                    this.popup.selectNext();
                    break;
                }
                // Direction 2 moves down inside the window. The inner check stops the cursor
                // passing the last real row when the grid has fewer rows than the window.
                if (this.cursorIndex / this.columns < this.visibleRows - 1) {
                    if (this.cursorIndex / this.columns < this.totalRows - 1) {
                        this.cursorIndex += (short)this.columns;
                    }
                }
                else if (this.scrollRow + this.visibleRows < this.totalRows) {
                    ++this.scrollRow;
                }
                else if (!this.navigationLocked) {
                    return super.linkUp;
                }
                // After any move within the grid, the scroll bar is synced to the new scrollRow.
                if (this.scrollBar != null) {
                    this.scrollBar.setProgress(this.scrollRow);
                    break;
                }
                break;
            }
        }
        return null;
    }
    
    /* Absolute cursor index (row-scroll offset + column position) */
    public final byte getSelectedIndex() {
        // Example: scrollRow 2, columns 4 and cursorIndex 5 give slot 13. The byte cast wraps any
        // index above 127 to a negative value.
        return (byte)(this.scrollRow * this.columns + this.cursorIndex);
    }
    
    public final void setSelectedIndex(final byte index) {
        // Scrolls so the slot's row is at the top, with the cursor in the first window row.
        // Example: 13 with columns 4 gives scrollRow 3 and cursorIndex 1.
        this.scrollRow = (short)(index / this.columns);
        this.cursorIndex = (short)(index % this.columns);
    }
    
    /* Returns an empty-space placeholder for blank slots so callers never receive null */
    public final String getSelectedName() {
        // Missing names read as two spaces. An empty name is replaced in the array by three spaces
        // and returned. An index outside the array is logged and gives an empty string.
        try {
            if (this.itemNames == null) {
                return "  ";
            }
            if (this.itemNames[this.getSelectedIndex()] == null) {
                return "  ";
            }
            if (this.itemNames[this.getSelectedIndex()].length() == 0) {
                this.itemNames[this.getSelectedIndex()] = "   ";
            }
            return this.itemNames[this.getSelectedIndex()];
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            System.out.println(new StringBuffer().append("getCurrentName:").append(this.getSelectedIndex()).toString());
            ex.printStackTrace();
            return "";
        }
    }
    
    public final byte getSelectedLevel() {
        // A grid without item arrays (gridMode 1) reports 0 here and in the similar getters below.
        if (this.itemLevels == null) {
            return 0;
        }
        return this.itemLevels[this.getSelectedIndex()];
    }
    
    public final short getSelectedItemId() {
        if (this.itemIds == null) {
            return 0;
        }
        return this.itemIds[this.getSelectedIndex()];
    }
    
    public final byte getSelectedIcon() {
        if (this.itemIcons == null) {
            return 0;
        }
        return this.itemIcons[this.getSelectedIndex()];
    }
    
    public final byte getSelectedState() {
        if (this.itemCodes == null) {
            return 0;
        }
        // A low nibble of 1 wins and reports 1; otherwise the high nibble is returned. Example:
        // 0x31 gives 1 and 0x30 gives 3. The guard checks itemCodes, which is allocated together
        // with itemStates.
        if ((this.itemStates[this.getSelectedIndex()] & 0xF) == 0x1) {
            return 1;
        }
        return (byte)((this.itemStates[this.getSelectedIndex()] & 0xF0) >> 4);
    }
    
    public final void setSelectedState(final byte state) {
        if (this.itemCodes == null) {
            return;
        }
        // Stores the raw byte, so callers set both nibbles.
        this.itemStates[this.getSelectedIndex()] = state;
    }
    
    public final void clearSelectedSlot() {
        this.clearSlot(this.getSelectedIndex());
    }
    
    /**
     * Zeroing the id is what makes the slot empty. itemIcons and slotMarked keep their old values,
     * and the slot is left available.
     */
    public final void clearSlot(final int index) {
        this.itemIds[index] = 0;
        this.itemLevels[index] = 0;
        this.itemNames[index] = null;
        this.itemTiers[index] = 0;
        this.slotAvailable[index] = true;
        this.itemCodes[index] = 0;
        this.slotAvailable[index] = true;
        this.itemFlags[index] = 0;
        this.itemStates[index] = 0;
    }
    
    public final boolean isSelectedAvailable() {
        // No null guard, so a gridMode 1 grid throws here.
        return this.slotAvailable[this.getSelectedIndex()];
    }
    
    public final void swapSlots(final short first, final short second) {
        // Swaps every per-slot array except slotAvailable and slotMarked, which stay with the
        // position rather than the item.
        final short itemId = this.itemIds[first];
        final byte itemIcon = this.itemIcons[first];
        final String itemName = this.itemNames[first];
        final byte itemLevel = this.itemLevels[first];
        final byte itemTier = this.itemTiers[first];
        final short itemCode = this.itemCodes[first];
        final byte itemFlag = this.itemFlags[first];
        final byte itemState = this.itemStates[first];
        this.itemIds[first] = this.itemIds[second];
        this.itemIcons[first] = this.itemIcons[second];
        this.itemNames[first] = this.itemNames[second];
        this.itemLevels[first] = this.itemLevels[second];
        this.itemTiers[first] = this.itemTiers[second];
        this.itemCodes[first] = this.itemCodes[second];
        this.itemFlags[first] = this.itemFlags[second];
        this.itemStates[first] = this.itemStates[second];
        this.itemIds[second] = itemId;
        this.itemIcons[second] = itemIcon;
        this.itemNames[second] = itemName;
        this.itemLevels[second] = itemLevel;
        this.itemTiers[second] = itemTier;
        this.itemCodes[second] = itemCode;
        this.itemFlags[second] = itemFlag;
        this.itemStates[second] = itemState;
    }
    
    public final void showPopup(final OptionMenu popup) {
        // Passing null just closes the popup. Otherwise the popup is placed beside the selected
        // cell and shown.
        this.popup = popup;
        if (this.popup == null) {
            return;
        }
        // Example: x 10, cell 25, selected column 1 give rightX = 10+2+2*25 = 62. The popup goes
        // to the left of the cell only when rightX plus its width would pass the screen width.
        final int rightX = super.x + 2 + (this.getSelectedIndex() % this.columns + 1) * this.cellWidth2;
        final int leftX = rightX - 2 - this.cellWidth2 - ((UiWidget)this.popup).width;
        final int popupY = super.y + 2 + this.getSelectedIndex() / this.columns * this.cellHeight2 - this.scrollRow * this.cellHeight2;
        // The popup top is capped so its bottom stays cellWidth+7 pixels above the screen bottom.
        final int maxY = GameState.screenHeight - UiWidget.cellWidth - 7 - ((UiWidget)this.popup).height;
        this.popup.setPosition((((UiWidget)this.popup).width + rightX > GameState.screenWidth) ? leftX : rightX, (popupY < maxY) ? popupY : maxY);
        this.popup.setVisible(true);
    }
    
    public final byte findEmptySlot() {
        // Returns the first slot with id 0, or -1 when every slot is taken.
        for (byte index = 0; index < this.itemIds.length; ++index) {
            if (this.itemIds[index] == 0) {
                return index;
            }
        }
        return -1;
    }
    
    public final byte getLevel(final byte index) {
        // Only the upper bound is checked; an index past the grid reads as 0, and setLevel ignores
        // it.
        if (index < this.totalRows * this.columns) {
            return this.itemLevels[index];
        }
        return 0;
    }
    
    public final void setLevel(final byte index, final byte level) {
        if (index < this.totalRows * this.columns) {
            this.itemLevels[index] = level;
        }
    }
    
    public final void setAvailable(final byte index, final boolean available) {
        this.slotAvailable[index] = available;
    }
    
    public final byte getSelectedTier() {
        if (this.itemTiers != null) {
            final byte selectedIndex = this.getSelectedIndex();
            // Tiers outside 0..4 are reported as 0.
            if (this.itemTiers[selectedIndex] <= 4 && this.itemTiers[selectedIndex] >= 0) {
                return this.itemTiers[selectedIndex];
            }
            return 0;
        }
        else {
            return 0;
        }
    }
    
    public final short getSelectedCode() {
        if (this.itemCodes == null) {
            return 0;
        }
        return this.itemCodes[this.getSelectedIndex()];
    }
    
    public final byte getSelectedFlag() {
        return this.itemFlags[this.getSelectedIndex()];
    }
    
    public final byte getTier(final byte index) {
        return this.itemTiers[index];
    }
    
    public final boolean isSelectedFlagged() {
        return this.itemFlags[this.getSelectedIndex()] == 1;
    }
    
    public final byte getSelectedCategory() {
        // Maps the selected slot's code through itemCategory.
        return (byte)itemCategory(this.itemCodes[this.getSelectedIndex()]);
    }
    
    /* Map a skill code to a category id (0 for an empty code, 5 for any code
       not listed) */
    public static short itemCategory(final short code) {
        if ((code >= 101 && code <= 122) || (code >= 311 && code <= 321)) {
            return 1;
        }
        if (code != 201 && code != 308) {
            if ((code >= 221 && code <= 232) || code == 301 || code == 302 || code == 304 || code == 307 || code == 310 || code == 324 || code == 303 || code == 325 || code == 326 || (code >= 329 && code <= 335) || (code >= 338 && code <= 348) || code == 353 || code == 350 || code == 351 || code == 354 || code == 355 || code == 357 || code == 365 || code == 364 || code == 367) {
                return 2;
            }
            if (code == 211 || code == 323) {
                return 4;
            }
            if (code == 0) {
                return 0;
            }
            return 5;
        }
        else {
            return 3;
        }
    }
    
    public final boolean isSelectedUsable() {
        return this.isUsable(this.getSelectedIndex());
    }
    
    /* A slot is usable unless its code is on the excluded list or falls in
       category 1 */
    private boolean isUsable(final int index) {
        return (this.itemCodes[index] < 301 || this.itemCodes[index] > 303) && (this.itemCodes[index] < 305 || this.itemCodes[index] > 307) && this.itemCodes[index] != 322 && this.itemCodes[index] != 324 && this.itemCodes[index] != 325 && this.itemCodes[index] != 327 && this.itemCodes[index] != 328 && (this.itemCodes[index] < 331 || this.itemCodes[index] > 335) && (this.itemCodes[index] < 338 || this.itemCodes[index] > 340) && (this.itemCodes[index] < 342 || this.itemCodes[index] > 348) && itemCategory(this.itemCodes[index]) != 1 && this.itemCodes[index] != 353 && this.itemCodes[index] != 350 && this.itemCodes[index] != 351 && this.itemCodes[index] != 354 && this.itemCodes[index] != 355 && this.itemCodes[index] != 238 && this.itemCodes[index] != 239 && this.itemCodes[index] != 357 && this.itemCodes[index] != 365 && this.itemCodes[index] != 363 && this.itemCodes[index] != 367;
    }
    
    public final boolean isSelectedReady() {
        // A slot whose state low nibble is 1 is not ready.
        return this.getSelectedState() != 1;
    }
    
    /* Copy an item from slot from to slot to with level targetLevel; the source
       slot is cleared if sourceLevel==0, else it keeps sourceLevel as its level */
    public final void copySlot(final short from, final short to, final byte sourceLevel, final byte targetLevel) {
        this.itemIds[to] = this.itemIds[from];
        this.itemIcons[to] = this.itemIcons[from];
        this.itemNames[to] = this.itemNames[from];
        this.itemLevels[to] = targetLevel;
        this.itemTiers[to] = this.itemTiers[from];
        this.itemCodes[to] = this.itemCodes[from];
        this.itemFlags[to] = this.itemFlags[from];
        this.itemStates[to] = this.itemStates[from];
        if (sourceLevel == 0) {
            this.clearSlot(from);
        }
        else {
            this.itemLevels[from] = sourceLevel;
        }
    }
}
