/*
 * A menu row that draws a name followed by one of three option styles picked by optionType: 0
 * draws every option with a marker on the selected one, 2 shows only the selected option between
 * two arrow icons, and any other type (1 in the input logic) shows a number between arrow icons.
 * Left and right input reaches getNeighbor, which moves the selection or, for type 1, trades
 * points between value and a static pool shared by every selector. startFlash arms counter and
 * state so the next two paint calls nudge the pressed arrow. Increments on type 1 fail until
 * setPool supplies points.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionSelector extends UiWidget
{

    private OptionSelector(int x, int y, int w, int h, String name) 
    {
            // The h argument is overwritten below, because height is forced to cellWidth + 2.
            // counter starts at 10, which is outside the flash range of 0 to 1, so no arrow is
            // nudged until startFlash runs.
            super(x, y, w, h);
            this.name = null;
            this.options = new Vector();
            value = 0;
            minValue = 0;
            counter = 10;
            state = 0;
            selected = 0;
            cnt = 0;
            cursorColor = 0xefd99e;
            focused = false;
            optionType = 0;
            shiny = 0;
            this.name = name;
            super.height = cellWidth + 2;
    }

    /**
     * byte0 becomes optionType: 0 draws a list with markers, 2 draws a single cycling choice, and
     * 1 draws a number fed from the shared pool.
     */
    public OptionSelector(int i, int j, int k, int l, String s, byte byte0)
    {
        this(i, j, k, l, s);
        optionType = byte0;
    }

    public final void addOption(String s)
    {
        // Null entries are dropped, but duplicate strings are kept as separate options.
        if(s != null)
        {
            options.addElement(s);
        }
    }

    public final void setBaseValue(int i)
    {
        // Setting both fields makes the current value the floor, so left presses in getNeighbor
        // can never bring value below it.
        minValue = i;
        value = i;
    }

    public final void activate()
    {
        // Only type 2 rows can gain focus. A focused row hides the pointer icon, uses cursorColor
        // for its text and makes the selected option blink.
        if(optionType == 2)
        {
            focused = true;
        }
    }

    public final void setHighlightColor(int i)
    {
        // The colour is ignored unless activate has already set focused.
        if(focused)
        {
            cursorColor = i;
        }
    }

    public final void paint(Graphics g)
    {
        int i = super.x;
        // cnt cycles 0 to 5. cnt / 3 gives frame 0 for counts 0 to 2 and frame 1 for counts 3 to
        // 5, so each pointer frame lasts three paints.
        if(++cnt > 5)
        {
            cnt = 0;
        }
        if(visible && !focused)
        {
            GameState.icons[17].draw(g, i - 13, super.y + 1 + iconYOffset, cnt / 3, false);
        }
        if(visible)
        {
            g.setColor(0xf9df16);
        } else
        {
            g.setColor(0x9d7d49);
        }
        // Focus overrides the normal and greyed-out colours chosen above.
        if(focused)
        {
            g.setColor(cursorColor);
        }
        g.drawString(name, i, super.y, 20);
        if(optionType == 0)
        {
            int j = i + (font.stringWidth(name) + padLarge);
            // Clamps selected in case options shrank after the selection was made.
            if(selected >= options.size())
            {
                selected = options.size() - 1;
            }
            // Each option moves x right by padSmall plus 9 for the marker, then by the text width
            // plus padMedium. With baseWidth 176 the text starts 14 px after its marker, and the
            // next marker starts 7 px after the text.
            for(int k = 0; k < options.size(); k++)
            {
                String s = (String)options.elementAt(k);
                GameState.icons[11].draw(g, j, super.y + 1 + iconYOffset, 0, false);
                if(k == selected)
                {
                    // The two overlapping rectangles draw a small cross-shaped dot inside the
                    // marker, in the current colour.
                    g.fillRect(j + 2, super.y + 4 + iconYOffset, 5, 3);
                    g.fillRect(j + 3, super.y + 3 + iconYOffset, 3, 5);
                }
                j += padSmall;
                j += 9;
                g.drawString(s, j, super.y, 20);
                j += font.stringWidth(s);
                j += padMedium;
            }

            return;
        }
        if(optionType == 2)
        {
            // Five extra pixels leave room for the left arrow. A focused row starts padLarge
            // further left to make up for the hidden pointer icon.
            int l = i + (font.stringWidth(name) + padLarge + 5);
            if(focused)
            {
                l -= padLarge;
            }
            if(selected >= options.size())
            {
                selected = options.size() - 1;
            }
            String s1 = (String)options.elementAt(selected);
            // State 3 means the last press was left. While counter is below 2, the left arrow is
            // drawn 2 px further out, and each paint adds one, so the nudge lasts two frames.
            if(counter < 2 && state == 3)
            {
                GameState.icons[22].draw(g, l - 2, super.y + 3 + iconYOffset, 0, false);
                counter++;
            } else
            {
                GameState.icons[22].draw(g, l, super.y + 3 + iconYOffset, 0, false);
            }
            l += 10;
            if(focused && visible)
            {
                // shiny cycles 0 to 4, and shiny / 2 is 0 only for 0 and 1. The text therefore
                // shows cursorColor for two frames, then the fixed yellow for three.
                shiny++;
                if(shiny > 4)
                {
                    shiny = 0;
                }
                if(shiny / 2 == 0)
                {
                    g.setColor(cursorColor);
                } else
                {
                    g.setColor(0xffe53a);
                }
            }
            g.drawString(s1, l, super.y, 20);
            l += font.stringWidth(s1) + 5;
            if(counter < 2 && state == 4)
            {
                GameState.icons[22].draw(g, l + 2, super.y + 3 + iconYOffset, 0, true);
                counter++;
            } else
            {
                GameState.icons[22].draw(g, l, super.y + 3 + iconYOffset, 0, true);
            }
            // Once the nudge has run for two frames, counter is parked at 10 so nothing moves
            // until startFlash sets it back to 0.
            if(counter >= 2)
            {
                counter = 10;
            }
            return;
        }
        // Numeric style: end caps use icon 22 frames 0 and 1, and the arrows use icon 21 frames 2
        // and 3 when pressed or 0 and 1 when idle.
        int i1 = i + (font.stringWidth(name) + padSmall - 2);
        GameState.icons[22].draw(g, i1, super.y + 3 + iconYOffset, 0, false);
        i1 += 7;
        if(counter < 2 && state == 3)
        {
            GameState.icons[21].draw(g, i1, super.y + 1 + iconYOffset, 2, false);
            counter++;
        } else
        {
            GameState.icons[21].draw(g, i1, super.y + 1 + iconYOffset, 0, false);
        }
        // A one-digit value gets one extra digit width, so 9 and 10 take the same space and the
        // right arrow stays in place.
        if(value < 10)
        {
            i1 += font.charWidth('0');
        }
        i1 += padSmall;
        i1 += 10;
        g.setColor(0xf9df16);
        g.drawString(value + "", i1, super.y, 20);
        i1 += font.stringWidth(value + "");
        i1 += padSmall;
        if(counter < 2 && state == 4)
        {
            GameState.icons[21].draw(g, i1, super.y + 1 + iconYOffset, 3, false);
            counter++;
        } else
        {
            GameState.icons[21].draw(g, i1, super.y + 1 + iconYOffset, 1, false);
        }
        i1 += 13;
        GameState.icons[22].draw(g, i1, super.y + 3 + iconYOffset, 1, false);
        if(counter >= 2)
        {
            counter = 10;
        }
    }

    public final String getSelectedOption()
    {
        // Returns null for an empty list. Otherwise it relies on selected being in range, which
        // paint and getNeighbor keep by clamping.
        if(options.size() == 0)
        {
            return null;
        } else
        {
            return (String)options.elementAt(selected);
        }
    }

    public final void setVisible(boolean visible1)
    {
        super.setVisible(visible1);
        // Restarts the pointer animation at its first frame whenever visibility changes.
        cnt = 0;
    }

    public final UiWidget getNeighbor(byte byte0)
    {
        // Codes 1 and 2 hand focus to the linked widget. Codes 3 and 4 change this widget and
        // return null, so focus stays here. Any other code also returns null.
        switch(byte0)
        {
        case 1: // '\001'
            return super.linkLeft;

        case 2: // '\002'
            return super.linkUp;

        case 3: // '\003'
            // List types move the selection and clamp it at 0. Only type 2 flashes, and only when
            // the index really moved.
            if(optionType != 1)
            {
                selected--;
                if(selected < 0)
                {
                    selected = 0;
                } else
                if(optionType == 2)
                {
                    startFlash(byte0);
                }
            } else
            {
                // For type 1, a left press stops at minValue and gives the point back to the
                // shared pool. With minValue 5, value 7 and pool 3, it gives value 6 and pool 4.
                if(value <= minValue)
                {
                    return null;
                }
                value--;
                poolRemaining++;
                startFlash(byte0);
            }
            return null;

        case 4: // '\004'
            if(optionType != 1)
            {
                selected++;
                if(selected >= options.size())
                {
                    selected = options.size() - 1;
                } else
                if(optionType == 2)
                {
                    startFlash(byte0);
                }
            } else
            {
                // A right press is capped at 999 and needs at least one point left in the pool.
                if(value >= 999)
                {
                    return null;
                }
                if(poolRemaining <= 0)
                {
                    return null;
                }
                value++;
                poolRemaining--;
                startFlash(byte0);
            }
            return null;
        }
        return null;
    }

    private void startFlash(byte byte0)
    {
        // Type 0 rows have no arrows, so they never flash.
        if(optionType == 1 || optionType == 2)
        {
            counter = 0;
            state = byte0;
        }
    }

    public final void setPool(int i)
    {
        // The pool is static, so the last type-1 selector to call this sets it for all of them.
        // poolInitial keeps the starting amount for isPoolBelowSaved.
        if(optionType == 1)
        {
            poolRemaining = i;
            poolInitial = poolRemaining;
        }
    }

    public static boolean isPoolBelowSaved()
    {
        // True once any points have been spent since the last setPool.
        if(poolRemaining < poolInitial)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static int getPool()
    {
        return poolRemaining;
    }

    public final void selectIndex(int i)
    {
        // Numeric rows have no list, so the call is ignored for them. Other types also ignore an
        // index at or past the option count.
        if(optionType == 1)
        {
            return;
        }
        if(options.size() > 0 && options.size() > i)
        {
            selected = i;
        }
    }

    public final byte getSelectedByte()
    {
        // Truncated to a byte, so the index is only exact below 128.
        return (byte)selected;
    }

    private String name;
    public Vector options;
    public int value;
    public int minValue;
    private byte counter;
    private byte state;
    /**
     * Spacings scale from a 176-pixel reference width. For example, a baseWidth of 240 gives
     * padLarge 13, padSmall 6 and padMedium 9 after integer division.
     */
    public static final byte padLarge = (byte)(10 * UiWidget.baseWidth / 176);
    public static final byte padSmall = (byte)(5 * UiWidget.baseWidth / 176);
    public static final byte padMedium = (byte)(7 * UiWidget.baseWidth / 176);
    private int selected;
    private int cnt;
    /**
     * Static, so it is shared by every selector. setPool fills it, and getNeighbor moves points in
     * and out.
     */
    private static int poolRemaining = 0;
    private int cursorColor;
    private boolean focused;
    private byte optionType;
    private static int poolInitial = 0;
    private byte shiny;
    /**
     * Vertical offset for every icon drawn here. Nothing in this class changes it from 0.
     */
    private static byte iconYOffset = 0;

}
