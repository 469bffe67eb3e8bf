/*
 * Editable one-line text box driven by number keys, with one of three modes chosen at
 * construction: 0 types letters by multi-tap, 1 does the same but paints a masked copy kept in
 * display, and 2 types digits capped by an optional maximum value. handleKey sends key 15 to
 * deleting the last character and other keys to handleKey2, which appends through appendChar.
 * paintAt draws the box and scrolls the text so its end stays visible; in mode 1 it also counts
 * down the brief reveal of the last typed character.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Widget
{
  public String text = "";
  /**
   * Masked copy of text for mode 1: every character is cursorChar except, briefly, the one just
   * typed.
   */
  public String display = "";
  private int maxLength = 12;
  
  /**
   * Code of the last key pressed, used for multi-tap; -1 means the next press always starts a new
   * character.
   */
  private int lastKey = -1;
  
  private int tapIndex = 0;
  private long multiTapTimeout = 1000L;
  private long lastKeyTime = 0L;
  /**
   * Largest number mode 2 allows; -1 means no limit.
   */
  private long maxValue = -1L;
  /**
   * Paints left before the last typed character in display is masked.
   */
  private int blinkCounter = 0;
  private static char cursorChar = '*';
  private byte mode = 0;
  

  /**
   * Characters cycled by repeated presses of each number key, indexed by the key's number.
   */
  public static String[] keyLetters = { 
	    "0", "1,.+_)(*&^%$#@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
  
  public static String digits = "0123456789";
  
  public byte[] keyCodes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  
  public boolean editable = true;
  



  public TextInputField(Widget parent, int width, byte mode)
  {
    super(parent);
    this.width = width;
    height = 20;
    this.mode = mode;
  }
  



  public final void paintAt(Graphics g, int x, int y)
  {
    g.setColor(15718815);
    g.fillRect(offsetX + x, y + super.y, width, height);
    
    if (super.focused) {
      g.setColor(16316576);
    } else {
      g.setColor(7231519);
    }
    
    g.drawRect(offsetX - 1 + x, y + super.y - 1, width + 
      2, height + 2);
    g.drawRect(offsetX - 1 + x, y + super.y - 1, width + 
      2, height + 2);
    


    g.setColor(0);
    

    // Mode 1 counts down once per paint, and when the count reaches 0 the visible last character
    // of display is replaced by cursorChar.
    if (mode == 1) {
      if (blinkCounter > 0) {
        blinkCounter -= 1;
        
        if ((blinkCounter == 0) && (display.length() > 0)) {
          display = (display.substring(0, display.length() - 1) + cursorChar);
        }
      }
      
      int len = display.toString().trim().length();
      String val = display.toString().trim();
      
      // Drops leading characters one at a time until the rest plus 5 pixels fits the width, so the
      // end of the text, where typing happens, stays visible.
      for (int i = 0; 
          
          (len > 0) && (i <= len - 1); 
          val = display.toString().substring(i).trim()) {
        int pw = DialogManager.font.stringWidth(val) + 5;
        
        if (pw <= width) {
          break;
        }
        i++;
      }
      

      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawString(val, offsetX + 4 + x, y + super.y + 3, 20);
    }
    else {
      int len = text.toString().trim().length();
      String val = text.toString().trim();
      
      for (int i = 0; 
          
          (len > 0) && (i <= len - 1); 
          val = text.toString().substring(i).trim()) {
        int pw = DialogManager.font.stringWidth(val) + 5;
        
        if (pw <= width) {
          break;
        }
        i++;
      }
      g.drawString(val, offsetX + x + 4, y + super.y + 2, 20);
    }
  }
  





  public final void paint(Graphics g)
  {
    paintAt(g, parent.offsetX, 
      parent.y);
  }
  
  /**
   * Acts on the first of keys 0 to 9 found down and ignores which.
   */
  private void handleKey2(int which)
  {
    for (int i = 0; i < 10; i++) {
      if (isKeyDown(keyCodes[i])) {
        byte keyCode = keyCodes[i];
        
        if ((mode == 0) || (mode == 1)) {
          // Pressing the same key again within multiTapTimeout (1000 ms) replaces the last
          // character with that key's next character. Example: key 2 pressed four times quickly
          // gives a, b, c, then 2, and a fifth press returns to a.
          if ((lastKey == keyCode) && (System.currentTimeMillis() - lastKeyTime <= multiTapTimeout))
          {
            if (text.length() > 0) {
              text = text.substring(0, text.length() - 1);
            }
            tapIndex += 1;
            if (tapIndex >= keyLetters[i].length()) {
              tapIndex = 0;
            }
            
            appendChar(keyLetters[i].charAt(tapIndex));

          }
          else
          {	
            tapIndex = 0;
            // A new character is added only below maxLength. When the text is full, setting
            // lastKey to -1 keeps the next press of the same key from overwriting the last
            // character.
            if (text.length() < maxLength) {
              appendChar(keyLetters[i].charAt(tapIndex));
              lastKey = keyCode;
            } else {
              lastKey = -1;
            }
          }
          

          lastKeyTime = System.currentTimeMillis();
        }
        else {
          // Mode 2 appends the plain digit, with no multi-tap.
          char c = digits.charAt(i);
          appendChar(c);
        }
        
        return;
      }
    }
  }
  
  private void appendChar(char c) {
    if (text.length() < maxLength) {
      text += c;
    }
    
    // Rebuilds display so every character but the newest shows as cursorChar, and starts a reveal
    // lasting 10 paints.
    if (mode == 1) {
      display = "";
      int len = text.length();
      for (int i = 0; i < len - 1; i++) {
        display += cursorChar;
      }
      
      if (len > 0) {
        display += text.charAt(text.length() - 1);
      }
      
      blinkCounter = 10;
    }
    else if (mode == 2) {
      
      // Clamps text to maxValue when a limit is set; text that doesn't parse as a long is left
      // unchanged.
      try
      {
        long val = 0L;
        val = Long.parseLong(text);
        if ((maxValue >= 0L) && (val > maxValue)) {
          text = (maxValue + "");
        }
      }
      catch (Exception e) {}
    }
  }
  
  public final void setText(String text)
  {
    this.text = text;
    // Unlike typing, this masks every character at once, with no reveal.
    if (mode == 1) {
      display = "";
      int len = this.text.length();
      for (int i = 0; i < len; i++) {
        display += cursorChar;
      }
    }
  }
  
  /**
   * Removes the last character from text and, in mode 1, from display, so the two stay the same
   * length.
   */
  private void deleteChar() {
    if (text.length() > 0) {
      if (text.length() <= 1) {
        text = "";
        if (mode == 1) {
          display = "";
        }
        
      }
      else {
        text = text.substring(0, text.length() - 1);
        
        if (mode == 1) {
          display = display.substring(0, display.length() - 1);
        }
      }
    }
  }
  
  public final void handleKey(int which) {
    if (editable) {
      if (isKeyDown(15)) {
        deleteChar();
        lastKey = -1;
      } else {
        handleKey2(0);
      }
    }
  }
  
  public final void setMaxValue(long maxValue) {
    if (mode == 2) {
      this.maxValue = maxValue;
    }
  }
  
  public final void setMaxLength(int maxLength)
  {
    // Values below 1 are ignored; a new length also lowers maxValue to fit that many digits.
    if (maxLength >= 1) {
      this.maxLength = maxLength;
      updateMaxValue(this.maxLength);
    }
  }
  
  /**
   * Building len ones and multiplying by 9 gives the largest len-digit number: len 3 gives 111,
   * then 999. An unset maxValue of -1 is never changed.
   */
  private void updateMaxValue(int len) {
    long val = 0L;
    
    for (int i = 0; i < len; i++) {
      val *= 10;
      val++;
    }
    
    if (maxValue > val * 9) {
      maxValue = (val * 9);
    }
  }
  
  /**
   * Returns -1 outside mode 2 or when text doesn't fit an int, and 0 for blank text, so a result
   * of -1 can mean either case.
   */
  public final int getValue()
  {
    if (mode != 2)
      return -1;
    if ((text == null) || (text.trim().equals("")))
      return 0;
    int val;
    try
    {
      val = Integer.parseInt(text);
    }
    catch (Exception ex)
    {
      return -1;
    }
    return val;
  }
}
