/*
 * Shows a block of text in a bordered grid cell, wrapping it into lines and drawing a window of
 * visibleLines lines that starts at offset. setText builds both a plain and a colored wrapping,
 * resets offset and adds a scroll bar when the lines overflow. paint draws whichever wrapping
 * colored selects. scrollUp and scrollDown, also reached through getNeighbor, move offset by one
 * line and keep the bar in step.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableText extends GridCell {
    
    private ProgressBar scrollBar = null;
    
    public  String     text      = null;
    
    public  short      offset   = 0;
    private short      lineCount = 0,
                       visibleLines = 0;
    
    private String[]   wrappedLines = null,
                       plainLines   = null;
    
    public  boolean    colored   = true;
    public  int        lineColor = 0x7F663D;
    
    private boolean    noBorder  = false;
    
    // Wrapea el texto para imprimir.
    public ScrollableText(int col, int row, int width, int height, String text) {
        super(col, row, width, height);
        setText(text);
    }
    
    // Set no borde
    public final void setBorder(boolean bordered) {
        noBorder = !bordered;
    }
    
    public final void setText(String text) {
        this.text = null; this.text = text;
        if (this.text == null)
            this.text = " ";
            
        wrappedLines = null;
        // Both wrappings use x - 6 as the width; text is drawn from col + 4 and the bar takes 4
        // pixels at the right edge.
        plainLines = TextUtil.wrapText(this.text, x - 6, font);
        
        wrappedLines = TextUtil.wrapColoredText(this, this.text, x - 6, font);
        
        scrollBar = null;
        offset = 0;
        // colored is read only here and in paint, so changing it after setText leaves lineCount
        // taken from the other wrapping.
        if (colored) {
            lineCount = (short) wrappedLines.length;
            // Each row takes defaultHeight + 1 pixels inside a 4 pixel margin; y = 100 and
            // defaultHeight = 15 give 96 / 16 = 6 rows.
            visibleLines = (short) ((y - 4) / (defaultHeight + 1));
        }
        else {
            lineCount = (short) plainLines.length;
            visibleLines = (short) ((y - 4) / (defaultHeight + 1));
        }
        
        // The bar exists only when lines overflow; every later use checks it for null.
        if (visibleLines < lineCount) {
            scrollBar = new ProgressBar(
                    col + x - 4, 
                    row,
                    4, 
                    y * 208 / GridCell.screenHeight, 
                    (byte) 0, false);
            scrollBar.setRange(lineCount, visibleLines);
        }
    }
    
    public final void setPosition(int x, int y) {
        col = x;
        row = y;
        // Keeps the bar on the cell's right edge after a move.
        if (scrollBar != null) scrollBar.setPosition(col + this.x - 4, row);
    }
        
    public final void paint(Graphics g) {
        if (!focused)
            g.setColor(0xFFF000);
        else g.setColor(0xFFFFFF); // Focus
        
        if (!noBorder)
        FocusFrame.drawFrame(g, col, row, x, y, (byte) 0);
        
        int statply  = 0;
        if (!colored) {
            statply  = plainLines.length;
            if (statply > visibleLines)
                statply  = offset + visibleLines;
            for (int i = offset, yy = 0; i < statply; i++, yy++) {
                g.drawString(plainLines[i], col + 4, row + 4 + (yy * (defaultHeight)), 20);
            }
        }
        else {
            statply  = wrappedLines.length;
            if (statply > visibleLines)
                statply  = offset + visibleLines;

            for (int i = offset, yy = 0; i < statply; i++, yy++) {
                int xx = 0;
                char lineChars[] = wrappedLines[i].toCharArray();      
                for (int c = 0; c < lineChars.length; c++) {
                    // para imprimir colores correctamente.
                    if (cells[i][c] == 0)
                        g.setColor(lineColor);
                    else
                        g.setColor(0x00FF00);
                        
                    g.drawChar(lineChars[c], col + xx + 4, row + 4 + (yy * (defaultHeight + 1)), 20);
                    // Characters are drawn one by one, so the pen moves by each character's own
                    // width.
                    xx += font.charWidth(lineChars[c]);
                }   
            }   
        }
        
        if (scrollBar != null) scrollBar.paint(g);
    }

    public final GridCell getNeighbor(byte direction) {
        switch (direction) {
            case 1: scrollUp(); break;
            case 2: scrollDown(); break;
        }
        
        // Always returns null; directions 1 and 2 only scroll.
        return null;
    }

    public final void scrollUp() {
        if (offset > 0)
            offset--;
        if (scrollBar != null) scrollBar.setProgress(offset);
    }
    
    public final void scrollDown() {
        // Stops once the last line is on the bottom row; 10 lines and 6 rows allow offsets up to
        // 4.
        if (offset + visibleLines < lineCount)
            offset++;
        if (scrollBar != null) scrollBar.setProgress(offset);
    }
    
    public final boolean fitsAll() {
        if (lineCount > visibleLines)
            return false;
        return true;
    }
    
    public final boolean atEnd() {
        if (offset + visibleLines < lineCount)
            return false;
        return true;
    }
    
    public final boolean atTop() {
        if (offset == 0)
            return true;
        return false;
    }
    
}
