/*
 * Draws a one-line text box and edits its contents from the keys 0 to 9, in one of four input
 * modes held in inputMode. Modes 0 and 1 take letters by multi-tap: pressKey cycles through
 * keyLetters when the same key is pressed again within multiTapTimeout, and mode 1 mirrors text
 * into maskedText so only the newest character shows briefly. Modes 2 and 3 take digits, and
 * appendChar clamps the number between minValue and maxValue through setValidatedText. paint
 * scrolls the text by dropping leading characters until it fits and draws a blinking cursor; it
 * also advances the mask and blink counters, so those timings count paint calls.
 */
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField extends UiWidget {

    public StringBuffer text = null;

    /**
     * Created only in mode 1 and kept the same length as text, one mask character per character
     * except that the newest may show briefly.
     */
    public StringBuffer maskedText = null;

    /**
     * Counts paint calls from 0 to 5; the cursor is drawn while it is below 3, so it is on for 3
     * of every 6 frames.
     */
    private int blinkCounter = 0;

    private int maxLength = 0;

    /**
     * The key whose letter the next quick press replaces, or -1 when the next press must start a
     * new character.
     */
    private int lastKey = -1;

    private int keyRepeatIndex = 0;

    /**
     * Milliseconds within which a repeat press of the same key cycles the last letter instead of
     * adding one.
     */
    private long multiTapTimeout = 1000L;

    private long lastKeyTime = 0L;

    /**
     * -1 means no upper limit; appendChar clamps only when this is 0 or more.
     */
    private long maxValue = -1L;

    private long minValue = 0L;

    private byte iconFrame = 0;

    private static char maskChar = '*';

    private byte inputMode = 0;

    public static String[] keyLetters = new String[] { "0", "1,.+_)(*&^%$#@",
            "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    public static String digits = "0123456789";

    public boolean rightAligned = false;

    /**
     * Color for the numeric modes; resetColor restores this default.
     */
    public int textColor = 15653280;

    /**
     * Set to 10 when a character is typed in mode 1 and counted down once per paint; at 0 the
     * visible last character is replaced by the mask.
     */
    private byte maskFlashTimer = 0;

    /**
     * Kept between frames, so when the text overflows the box the cursor stays where it was last
     * placed.
     */
    private int cursorX = 0;

    public final void resetColor() {
        this.textColor = 15653280;
    }

    public MultiTapTextField(int x, int y, int width, int height, int length,
            byte mode, String initialText) {
        super(x, y, width, height);
        // Mode 3 always allows 10 digits regardless of length.
        if (mode == 3) {
            length = 10;
        }

        this.text = new StringBuffer(initialText);
        // A zero width is measured from the initial text plus 6, before scaling.
        if (width == 0) {
            width = UiWidget.font.stringWidth(initialText) + 6;
        }

        // Width is given for a 176-pixel base and scaled; for example 88 becomes 120 when
        // baseWidth is 240.
        this.width = width * UiWidget.baseWidth / 176;
        this.height = UiWidget.cellWidth;
        if (mode == 0 || mode == 1) {
            this.height += 3;
        }

        // maxLength is at least 1, so a zero or negative length still allows one character.
        this.maxLength = length > 0 ? length : 1;
        this.inputMode = mode;
        if (mode == 1) {
            this.maskedText = new StringBuffer();
            int count = this.text.length();

            for (int i = 0; i < count; ++i) {
                this.maskedText.append(maskChar);
            }
        } else if (mode == 3 || mode == 2) {
            // Builds maxLength ones and multiplies by 9, the largest number with that many digits:
            // length 3 gives 111 and maxValue 999. Mode 3 replaces this with 1999999999, which
            // still fits an int for getIntValue.
            long ones = 0L;

            for (int i = 0; i < this.maxLength; ++i) {
                ones *= 10L;
                ++ones;
            }

            this.maxValue = ones * 9L;
            if (mode == 3) {
                this.maxValue = 1999999999L;
            }
        }

    }

    public final void setIconFrame(byte frame) {
        // Only frames 0 and 1 are accepted; other values are ignored.
        if (frame < 0 || frame > 1) {
            return;
        }

        this.iconFrame = frame;
    }

    public final void paint(Graphics g) {
        int textWidth = 0;
        g.setColor(0);
        g.fillRect(this.x, this.y, this.width, this.height);
        int start;
        int length;
        switch (this.inputMode) {
            case 0:
            case 1:
                g.setColor(9204806);
                g.drawRect(this.x, this.y, this.width, this.height);
                g.setColor(11506013);
                g.drawRect(this.x + 1, this.y + 1, this.width - 1,
                        this.height - 1);
                g.setColor(15718815);
                g.fillRect(this.x + 2, this.y + 2, this.width - 1,
                        this.height - 1);
                g.setColor(920069);
                if (this.inputMode == 1) {
                    // The mask timer is advanced by painting, so a typed character stays readable
                    // for 10 paints.
                    if (this.maskFlashTimer > 0) {
                        --this.maskFlashTimer;
                        if (this.maskFlashTimer == 0
                                && this.maskedText.length() > 0) {
                            this.maskedText.setCharAt(
                                    this.maskedText.length() - 1, maskChar);
                        }
                    }

                    length = this.maskedText.toString().trim().length();
                    start = 0;
                    String shown = this.maskedText.toString().trim();

                    // Drops one more leading character, then re-trims and re-measures, until the
                    // text plus 4 pixels of padding fits or every character is gone; text 60
                    // pixels wide in a 40-pixel box loses characters from the front until at most
                    // 36 pixels remain.
                    for (textWidth = UiWidget.font.stringWidth(shown); textWidth
                            + 4 > this.width
                            && start <= length - 1; textWidth = UiWidget.font
                            .stringWidth(shown)) {
                        ++start;
                        shown = this.maskedText.toString().substring(start).trim();
                    }

                    g.drawString(shown, this.x + 4, this.y + 3, 20);
                } else {
                    length = this.text.toString().trim().length();
                    start = 0;
                    String shown = this.text.toString().trim();

                    for (textWidth = UiWidget.font.stringWidth(shown); textWidth
                            + 4 > this.width && start <= length - 1; textWidth = UiWidget.font
                            .stringWidth(shown)) {
                        ++start;
                        shown = this.text.toString().substring(start).trim();
                    }

                    g.drawString(shown, this.x + 4, this.y + 3, 20);
                }
                break;
            case 2:
            case 3:
                BorderFrame.drawStyled(g, this.x, this.y, this.width,
                        this.height, (byte) 0);
                g.setColor(this.textColor);
                length = this.text.toString().trim().length();
                start = 0;
                String shown = this.text.toString().trim();

                for (textWidth = UiWidget.font.stringWidth(shown); textWidth + 4 > this.width
                        && start <= length - 1; textWidth = UiWidget.font.stringWidth(shown)) {
                    ++start;
                    shown = this.text.toString().substring(start).trim();
                }

                if (this.inputMode == 2) {
                    if (this.rightAligned) {
                        // Right alignment places the text so its end meets the right edge.
                        g.drawString(shown, this.x + this.width - textWidth,
                                this.y + 2, 20);
                    } else {
                        g.drawString(shown, this.x + 4, this.y + 2, 20);
                    }
                } else {
                    // Mode 3 draws the icon at the left and shifts the text 7 pixels right to
                    // clear it.
                    GameState.icons[8].drawFrame(g, this.x + 2, this.y + 5,
                            this.iconFrame, false);
                    if (this.rightAligned) {
                        g.drawString(shown, this.x + this.width - textWidth,
                                this.y + 2, 20);
                    } else {
                        g.drawString(shown, this.x + 7 + 4, this.y + 2, 20);
                    }
                }
        }

        //闪烁的光标
        if (this.visible) {
            ++this.blinkCounter;
            if (this.blinkCounter > 5) {
                this.blinkCounter = 0;
            }

            if (this.blinkCounter < 3) {
                if (this.inputMode == 1) {
                    // cursorX moves to just after the text only when the text fits; otherwise the
                    // previous position is reused.
                    if (textWidth + 4 <= this.width) {
                        this.cursorX = this.x + 3 + textWidth + 2;
                    }
                } else if (textWidth + 4 <= this.width) {
                    this.cursorX = this.x + 3 + textWidth + 2;
                }

                if (this.inputMode == 2) {
                    g.setColor(this.textColor);
                    g.drawLine(this.cursorX, this.y + 3, this.cursorX,
                            this.y + 12);
                } else if (this.inputMode == 3) {
                    g.setColor(this.textColor);
                    // The 7-pixel shift matches the text offset after the mode 3 icon.
                    g.drawLine(this.cursorX + 7, this.y + 3, this.cursorX
                            + 7, this.y + 12);
                } else {
                    g.setColor(920069);
                    g.drawLine(this.cursorX, this.y + 4, this.cursorX,
                            this.y + 14);
                }

            }
        }
    }

    private void clearText() {
        this.text.delete(0, this.text.length());
        if (this.inputMode == 1) {
            this.maskedText.delete(0, this.maskedText.length());
        }
    }

    private void appendChar(char ch) {
        // Characters beyond maxLength are ignored.
        if (this.text.length() < this.maxLength) {
            if ((this.inputMode == 3 || this.inputMode == 2)
                    && this.text.length() == 1
                    && this.text.toString() == "0") {
                this.text.deleteCharAt(0);
            }

            this.text.append(ch);
            if (this.inputMode == 1) {
                // Rebuilds the mask as mask characters for all but the newest character, which
                // stays visible until maskFlashTimer runs out.
                this.maskedText.delete(0, this.maskedText.length());
                int length = this.text.length();

                for (int i = 0; i < length - 1; ++i) {
                    this.maskedText.append(maskChar);
                }

                if (length > 0) {
                    this.maskedText.append(this.text.charAt(this.text.length() - 1));
                }

                this.maskFlashTimer = 10;
            } else if (this.inputMode == 3 || this.inputMode == 2) {
                // Numeric modes re-parse the text and clamp it: with maxValue 500 and maxLength 4,
                // typing 6, 0, 0 gives 600, which is replaced by 500. A value below minValue is
                // then raised to minValue.
                long value = Long.parseLong(this.text.toString());
                if (this.maxValue >= 0L) {
                    try {
                        value = Long.parseLong(this.text.toString());
                        if (value > this.maxValue) {
                            this.setValidatedText(Long.toString(this.maxValue));
                        } else {
                            this.setValidatedText(Long.toString(value));
                        }
                    } catch (Exception e) {
                    }
                }

                if (value < this.minValue) {
                    this.setValidatedText(this.minValue + "");
                }
            }

        }
    }

    public final void backspace() {
        // Removes the last character, and its mask in mode 1; in numeric modes an empty result or
        // one below minValue becomes minValue, so deleting the only digit of 5 with minValue 0
        // leaves 0.
        if (this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
            if (this.inputMode == 1) {
                this.maskedText.deleteCharAt(this.maskedText.length() - 1);
            } else if ((this.inputMode == 2 || this.inputMode == 3)
                    && (this.text.length() == 0 || this.getIntValue() < this.minValue)) {
                this.setValidatedText(this.minValue + "");
            }
        }

        this.blinkCounter = 0;
        // Clearing lastKey makes the next press start a new character instead of cycling the one
        // just deleted.
        this.lastKey = -1;
        this.keyRepeatIndex = 0;
    }

    public final void setText(String value) {
        // Replaces the text without checks; in mode 1 the whole value is masked with no character
        // left visible.
        if (value == null || value.length() == 0) {
            this.clearText();
        } else {
            this.text.delete(0, this.text.length());
            this.text.append(value);
            if (this.inputMode == 1) {
                this.maskedText.delete(0, this.maskedText.length());
                for (int i = 0; i < value.length(); ++i) {
                    this.maskedText.append(maskChar);
                }
            }
        }
    }

    public final void setValidatedText(String value) {
        if (value == null || value.length() == 0) {
            this.clearText();
        } else {
            // In mode 2 a value with any non-digit is rejected and the text is left unchanged;
            // maskedText is not touched here.
            if (this.inputMode == 2) {
                int length = value.length();

                for (int i = 0; i < length; ++i) {
                    if (!Character.isDigit(value.charAt(i))) {
                        return;
                    }
                }
            }

            this.text.delete(0, this.text.length());
            this.text.append(value);
        }
    }

    public final void setVisible(boolean visible) {
        // Showing or hiding restarts the blink and ends any multi-tap sequence.
        super.setVisible(visible);
        this.blinkCounter = 0;
        this.lastKey = -1;
        this.keyRepeatIndex = 0;
    }

    public final String getText() {
        return this.text.toString();
    }

    /**
     * 多击输入：超时内重复按同一键时切换该键的下一个字符
     */
    public final void pressKey(int key) {
        // Only keys 0 to 9 match; any other key does nothing.
        for (int i = 0; i < 10; ++i) {
            if (i == key) {
                if (this.inputMode == 0 || this.inputMode == 1) {
                    // A repeat within the timeout replaces the last character with the next letter
                    // of that key, wrapping: key 2 pressed quickly five times gives a, b, c, 2,
                    // then a again. This also works at maxLength, since deleting first makes room.
                    if (this.lastKey == key
                            && System.currentTimeMillis() - this.lastKeyTime <= this.multiTapTimeout) {
                        if (this.text.length() > 0) {
                            this.text.deleteCharAt(this.text.length() - 1);
                        }
                        ++this.keyRepeatIndex;
                        if (this.keyRepeatIndex >= keyLetters[i].length()) {
                            this.keyRepeatIndex = 0;
                        }
                        this.appendChar(keyLetters[i].charAt(this.keyRepeatIndex));
                    } else {
                        // A new key or a late press starts at the first letter; when the text is
                        // full, lastKey becomes -1 so the next press is not taken as a repeat.
                        this.keyRepeatIndex = 0;
                        if (this.text.length() < this.maxLength) {
                            this.appendChar(keyLetters[i].charAt(this.keyRepeatIndex));
                            this.lastKey = key;
                        } else {
                            this.lastKey = -1;
                        }
                    }

                    this.lastKeyTime = System.currentTimeMillis();
                    return;
                }

                // Modes 2 and 3 add the key's digit directly.
                this.appendChar(digits.charAt(i));
                return;
            }
        }

    }

    public final UiWidget getNeighbor(byte direction) {
        // Direction 3 is taken as backspace and returns null, so focus does not move.
        if (direction == 3) {
            this.backspace();
            return null;
        } else {
            return super.getNeighbor(direction);
        }
    }

    public final void setMaxValue(long value) {
        // Negative limits are ignored, so the unlimited default of -1 cannot be restored here.
        if (value < 0L) {
            return;
        }
        this.maxValue = value;
    }

    public final void setMinValue(long value) {
        // A minimum is accepted only when it is below both maxValue and 9; with maxValue at -1 no
        // minimum can be set.
        if (value < this.maxValue && value < 9L) {
            this.minValue = value;
        }
    }

    public final int getIntValue() {
        // Blank text, or text that does not parse as an int, gives 0.
        try {
            if (this.text.toString().trim().equals("")) {
                return 0;
            } else {
                int value = 0;
                return value = Integer.parseInt(this.text.toString());
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
