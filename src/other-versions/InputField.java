import javax.microedition.lcdui.Graphics;

/**
 * Text entry cell with four modes. Text and password use multi-tap letters, while numeric and year
 * take one digit per key. When painting, col and row act as the pixel origin and x and y as the
 * width and height.
 */
public final class InputField extends GridCell {

    ///////////////////
    // data members //
    ///////////////////
    public StringBuffer text;
    public StringBuffer maskedText;
    
    ////////////
    // modes //
    ////////////
    public static final byte TYPE_TEXT = 0;
    public static final byte TYPE_PASSWORD = 1;
    public static final byte TYPE_NUMERIC = 2;
    public static final byte TYPE_YEAR = 3;
    
    ///////////
    // state //
    ///////////
    public final void resetColor() { cursorColor = 0xEED9A0; }
    
    /////////////////
    // data members //
    /////////////////////////
    private int cursorTick = 0;                 // animates cursor when active
    private int maxLength = 0;                  // maximum number of characters
    private int lastKey = -1;                   // stores the last key pressed
    private int multiTapIndex = 0;              // used for moving between sub-keys
    private long multiTapTimeout = 1000;  // how long before a new letter is entered
    private long lastKeyTime = 0;               // time the last key was pressed
    private long maxValue = -1;                  // [ TYPE_NUMERIC ] highest valid value
    private long minValue = 0;                   // [ TYPE_NUMERIC ] lowest valid value
    private byte arrowDirection = 0;            // arrow frame drawn for TYPE_YEAR
    private static char maskChar = '*';         // used for character hiding in TYPE_PASSWORD
    private byte inputMode = TYPE_TEXT;         // mode of this input field
    public static String[] multiTapKeys = { "0", "1,.+_)(*&^%$#@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    public static String digitKeys = "0123456789";
    public boolean rightAligned = false;        // right aligns text in the cell
    public int cursorColor = 0xEED9A0;          // cursor color
    private byte maskTimer = 0;          // used to show the last character for TYPE_PASSWORD
    private int cursorX = 0;             // cursor x position, kept between paints
    

    ///////////////////////////
    // contructor and methods //
    ///////////////////////////
    public InputField(int col, int row, int w, int h, int maxLength, byte mode, String defaultText) {
    	super(col, row, w, h);
        // Year mode always gets 10 characters, whatever maxLength was passed.
        if (mode == TYPE_YEAR) maxLength = 10;
        text = new StringBuffer(defaultText);
        // A width of 0 sizes the field to the default text plus 6 px of padding.
        if (w == 0) w = font.stringWidth(defaultText) + 6;
        // The width is scaled from a 176 px reference, e.g. w 88 with refWidth 240 gives 120.
        x = w * refWidth / 176;
        y = defaultHeight;
        // Text and password fields are 3 px taller to fit the bevelled border drawn in paint.
        if (mode == TYPE_TEXT || mode == TYPE_PASSWORD) y += 3;
        // maxLength is clamped to at least 1.
        this.maxLength = (maxLength > 0 ) ? maxLength : 1 ;
        inputMode = mode;
        if (mode == TYPE_PASSWORD) {
            maskedText = new StringBuffer();
            // The masked copy starts with one mask character per default character.
            for (int i = 0; i < text.length(); i++) maskedText.append(maskChar);
        } else if (mode == TYPE_YEAR || mode == TYPE_NUMERIC) {
        	long max = 0;
            // This builds a number of all ones with maxLength digits, so times 9 gives the largest
            // value that fits, e.g. maxLength 3 gives 111, then 999.
            for (int i = 0; i < this.maxLength; i++) max = (max * 10) + 1;
            maxValue = max * 9;
            // Year mode replaces that limit with a fixed ten-digit ceiling, matching its forced
            // maxLength of 10.
            if (mode == TYPE_YEAR) maxValue = 1999999999;
        }
    }
    
    public final void setArrowDirection( byte dir ) {
        // Only 0 and 1 are accepted; any other value keeps the previous direction.
        if (dir < 0 || dir > 1) return;
        arrowDirection = dir;
    }
    
    /**
     * visibleTextWidth stays 0 for any mode the switch does not handle, and the cursor position
     * depends on it.
     */
    public final void paint(Graphics g) {
        
        int visibleTextWidth = 0;
        
        // fill with black first
        g.setColor(0x000000);
        g.fillRect(col, row, x, y);

        // switch on input mode
        switch (inputMode) {
        
            case TYPE_TEXT:
            case TYPE_PASSWORD:
            
                // draw boundary rect
                g.setColor(0x8C7446);
                g.drawRect(col, row, x, y);
                g.setColor(0xAF915D);
                g.drawRect(col + 1, row + 1, x - 1, y - 1);
                g.setColor(0xEFD99F);
                g.fillRect(col + 2, row + 2, x - 1, y - 1);

                // draw text
                g.setColor(0x0E0A05);
                String str;
                if (inputMode == TYPE_PASSWORD) {
                    if (maskTimer > 0) {
                        maskTimer--;
                        // Once the countdown set by appendChar runs out (10 paints), the last
                        // revealed character is hidden again.
                        if (maskTimer == 0 && maskedText.length() > 0) maskedText.setCharAt(maskedText.length() - 1, maskChar);
                    }
                    int startIndex = 0;
                    int len = maskedText.toString().trim().length();
                    str = maskedText.toString().trim();
                    visibleTextWidth = font.stringWidth(str);
                    // Leading characters are dropped until the text plus 5 px of padding fits, so
                    // the newest input stays visible. The index bound stops the loop on empty or
                    // unfittable text.
                    while (visibleTextWidth + 5 > x && startIndex <= len - 1) {
                        startIndex++;
                        str = maskedText.toString().substring(startIndex).trim();
                        visibleTextWidth = font.stringWidth(str);
                    }
                    g.drawString(str, col + 4, row + 3, 20);
                    
                } else {
                    int startIndex = 0;
                    int len = text.toString().trim().length();
                    str = text.toString().trim();
                    visibleTextWidth = font.stringWidth(str);
                    while(visibleTextWidth + 5 > x && startIndex <= len - 1) {
                        startIndex++;
                        str = text.toString().substring(startIndex).trim();
                        visibleTextWidth = font.stringWidth(str);
                    }
                    g.drawString(str, col + 4, row + 3, 20);
                }
                break;
                
            case TYPE_NUMERIC:
            case TYPE_YEAR: {
            
                // draw frame around field
                FocusFrame.drawFrame(g, col, row, x, y, (byte) 0);
                
                // setup color
                g.setColor(cursorColor);
                
                // draw text value
                int startIndex = 0;
                int len = text.toString().trim().length();
                String str1 = text.toString().trim();
                visibleTextWidth = font.stringWidth(str1);
                
                // Same scrolling as the text modes, but with 4 px of padding.
                while (visibleTextWidth + 4 > x && startIndex <= len - 1) {
                    startIndex++;
                    str1 = text.toString().substring(startIndex).trim();
                    visibleTextWidth = font.stringWidth(str1);
                }
                
                if (inputMode == TYPE_NUMERIC) {
                    if (rightAligned) {
                        g.drawString(str1, col + x - visibleTextWidth, row, 20);
                    } else {
                        g.drawString(str1, col + 4, row, 20);
                    }
                } else {
                    // draw arrow
                    Game.arrowFrames[8].drawFrame(g, col + 2, row + 5, arrowDirection, false);
                    if (rightAligned) {
                        g.drawString(str1, col + x - visibleTextWidth, row, 20);
                    } else {
                        // The extra 7 px leave room for the arrow frame drawn at col + 2.
                        g.drawString(str1, 4 + 7 + col, row, 20);
                    }
                }
                
            } // end TYPE_NUMERIC / TYPE_YEAR
            
            break;
            
        }

        // draw cursor if focused
        if (focused) {
        
            // half the time, draw the cursor
            if (++cursorTick > 5) cursorTick = 0;
            if (cursorTick < 3) {
                if (inputMode == TYPE_PASSWORD){
                    // When the text overflows, cursorX keeps its last value, so the cursor stays
                    // near the right edge.
                    if (visibleTextWidth + 4 <= x) cursorX = (col + 3) + visibleTextWidth + 2;
                } else {
                    if (visibleTextWidth + 4 <= x) cursorX = (col + 3) + visibleTextWidth + 2;
                }
                if (inputMode == TYPE_NUMERIC) {
                    g.setColor(cursorColor);
                    g.drawLine(cursorX, (row + 3) + 3, cursorX, ((row + 12) + 3));
                } else if (inputMode == TYPE_YEAR) {
                    g.setColor(cursorColor);
                    // The year cursor is shifted 7 px to follow its text offset.
                    g.drawLine(cursorX + 7, (row + 3) + 3, cursorX + 7, ((row + 12) + 3));
                } else {
                    g.setColor(0x0E0A05);
                    g.drawLine(cursorX, (row + 4) + 3, cursorX, ((row + 14) + 3));
                }
            }
        }
    }
    
    ////////
    // clear text
    ////////
    private void clearText() {
        text.delete(0, text.length());
        if (inputMode == TYPE_PASSWORD) maskedText.delete(0, maskedText.length());
    }
    
    ////////
    // add a character
    ////////
    private void appendChar(char c) {
        // Characters beyond maxLength are dropped silently.
        if (text.length() < maxLength) {
            if ((inputMode == TYPE_YEAR || inputMode == TYPE_NUMERIC) && text.length() == 1 && text.toString() == "0") {
                text.deleteCharAt(0);
            }
            text.append(c);
            
            // update the masked text
            if (inputMode == TYPE_PASSWORD) {
            	int len = 0;
                maskedText.delete(0, maskedText.length());
                len = text.length();
                // All but the newest character are masked; the newest shows until maskTimer
                // expires.
                for (int i = 0; i < len - 1; i++) maskedText.append(maskChar);
                if (len > 0) maskedText.append(text.charAt(text.length() - 1));
                maskTimer = 10;
            } else if (inputMode == TYPE_YEAR || inputMode == TYPE_NUMERIC ) {
            	// Going through a long also strips leading zeros, e.g. "007" is stored as "7".
            	// Values above maxValue are clamped to it.
            	long val = Long.parseLong(text.toString());
                if (maxValue >= 0) {
                    try {
                        if ((val = Long.parseLong(text.toString())) > maxValue) {
                            setValue(Long.toString(maxValue));
                        } else {
                            setValue(Long.toString(val));
                        }
                    } catch (Exception e) {}
                }
                // Values below minValue are raised to minValue.
                if (val < minValue) {
                    setValue(minValue + "");
                }
            }
        }
    }
    
    ////////
    // delete a character
    ////////
    public final void backspace() {
        if (text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
            if (inputMode == TYPE_PASSWORD) {
                maskedText.deleteCharAt(maskedText.length() - 1);
            } else if (inputMode == TYPE_NUMERIC || inputMode == TYPE_YEAR) {
                // A numeric field is never left empty, e.g. with min 0, deleting "5" leaves "0".
                if(text.length() == 0 || parseValue() < minValue) setValue(minValue + "");
            }
        }
        // Resetting the multi-tap state makes the next key press start a new character instead of
        // cycling the old one.
        cursorTick = 0;
        lastKey = -1;
        multiTapIndex = 0;
    }
    
    ////////
    // set text value
    ////////
    public final void setText(String s) {
    	
        // Null or empty input clears both buffers.
        if (s == null || s.length() == 0) {
            clearText();
            return;
            
        }
        // reset buffer and add new text
        text.delete(0, text.length());
        text.append(s);
        if (inputMode == TYPE_PASSWORD) {
            maskedText.delete(0, maskedText.length());
            for (int i = 0; i < text.length(); i++) maskedText.append(maskChar);
        }
        
    }
    
    ////////
    // set value
    ////////
    public final void setValue(String numVal) {
    	
        if (numVal == null || numVal.length() == 0) {
            clearText();
            return;
            
        }
        
        // if this is a numeric input field, check for invalid chars
        else if (inputMode == TYPE_NUMERIC) {
            // Any non-digit rejects the whole string and leaves the text unchanged, e.g. "-5" is
            // ignored. Year mode skips this check.
            for (int i = 0; i < numVal.length(); i++) {
                if (!Character.isDigit(numVal.charAt(i))) return;
            }
        }

        // reset buffer and add new text
        text.delete(0, text.length());
        text.append(numVal);
    }
    
    ////////
    // override setFocused
    ////////
    public final void setFocused(boolean b) {
        // A focus change restarts the cursor blink and ends any multi-tap sequence.
        super.setFocused(b);
        cursorTick = 0;
        lastKey = -1;
        multiTapIndex = 0;
    }
    
    ////////////////////
    // get text value
    ////////////////////
    public final String getText() {
        return text.toString();
    }
    
    ////////////
    // key press
    ////////////
    public final void pressKey(int key) {
    	
        // Only keys 0 to 9 do anything; other codes fall through with no effect.
        for(int i = 0; i < 10; i++) {
            if (i == key) {
                // if text mode, handle as multitap, otherwise handle as direct entry
                if (inputMode == TYPE_TEXT || inputMode == TYPE_PASSWORD) {
                
                    // if last entered key is the same as the current key, and the tap timeout has
                    // not expired, update the currently entered char
                    if (lastKey == key && System.currentTimeMillis() - lastKeyTime <= multiTapTimeout) {
                    	
                        // remove the existing last character in the buffer and replace it
                        if (text.length() > 0) text.deleteCharAt(text.length() - 1);
                        // Repeated taps within multiTapTimeout (1000 ms) cycle through the letters
                        // and wrap around, e.g. on key 2: a, b, c, 2, a.
                        if (++multiTapIndex >= multiTapKeys[i].length()) multiTapIndex = 0;
                        appendChar(multiTapKeys[i].charAt(multiTapIndex));
                    } else {
                    	
                        // allow this method to be repeatedly called, but don't allow a 
                        // new character to be added once the max has been reached
                        multiTapIndex = 0;
                        // At maxLength, lastKey is cleared so a repeat of the same key cannot
                        // replace the last character.
                        if (text.length() < maxLength) {
                            appendChar(multiTapKeys[i].charAt(multiTapIndex));
                            lastKey = key;
                        } else {
                            lastKey = -1;
                        }
                    }
                    
                    // set the new last key pressed time
                    lastKeyTime = System.currentTimeMillis();
                } else {
                
                    // no multitap in digit entry mode
                    appendChar(digitKeys.charAt(i));
                    
                }
                return;
            }
        }
    }
    
    /**
     * Direction 3 acts as backspace instead of moving, and returning null keeps focus here.
     */
    public final GridCell getNeighbor( byte direction ) {
        // the only difference here is the backspace button
        if (direction == 3) {
            backspace();
            return null;
        } else {
            return super.getNeighbor(direction);
        }
    }
    
    // value limit methods
    public final void setMaxValue(long val) {
        // Negative limits are ignored.
        if (val >= 0) maxValue = val; else return;
    }
    
    public final void setMinValue(long val) {
        // A minimum is accepted only if it is below maxValue and a single digit.
        if (val < maxValue && val < 9) minValue = val; else return;
    }
    
    // parse as an integer
    public final int parseValue() {
        try {
            if (text.toString().trim().equals("")) return 0;
            long v = Long.parseLong(text.toString());
            return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
        } catch(Exception e) { return 0; }
    }
}
