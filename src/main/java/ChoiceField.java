/*
 * A focusable widget that works in one of two modes: choosing one label from a fixed list (mode
 * 0), or raising and lowering a number (mode 1) that spends from a points pool shared by every
 * number-mode field. pollMessage reads two key codes, updates selectedIndex or value, and returns
 * an Event of type 4097 for targetId; it returns null when neither key is down. paintAt draws the
 * title line, then either option boxes two to a row or the current value. setPointsTotal must fill
 * the pool before any number field can rise above its starting value.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceField extends Widget
{
    private String[] options;
    private String title;
    /**
     * In choice mode pollMessage wraps this at both ends, so for a non-empty options array it
     * stays within 0 to options.length - 1.
     */
    public int selectedIndex = 0;
    private byte mode = 0;
    /**
     * In number mode value starts equal to minValue and never drops below it, and each step above
     * minValue costs one point from the shared pool.
     */
    public int value = 0;
    public int minValue = 0;
    /**
     * Static, so all number-mode fields draw on one pool.
     */
    private static int pointsLeft = 0;
    private static int pointsTotal = 0;

    public ChoiceField(Widget parent, int width, String title, String[] options)
    {
        this(parent, width, title);
        this.options = options;
        mode = 0;
        // Options fill two per row below the 40-pixel title, so each row after the first adds 20;
        // with five options i is 1 and height grows by 20 * (2 - 1 + 1) = 40, giving 80 for three
        // rows.
        if (this.options.length > 2)
        {
            int i = this.options.length % 2 == 0 ? 0 : 1;
            height += 20 * (this.options.length / 2 - 1 + i);
        }
    }

    public ChoiceField(Widget parent, int width, String title, int value)
    {
        this(parent, width, title);
        mode = 1;
        height = 20;
        this.value = value;
        minValue = value;
    }

    private ChoiceField(Widget parent, int width, String t)
    {
        super(parent);
        this.width = width;
        height = 40;
        title = t;
    }

    public final Event pollMessage()
    {
        // Key code 4 steps back: the choice wraps to the last option, and a number above minValue
        // gives its point back to the pool.
        if (isKeyDown(4))
        {
            if (mode == 0)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = options.length - 1;
                }
            }
            else
            {
                if (mode == 1)
                {
                    if (value > minValue)
                    {
                        value--;
                        pointsLeft++;
                    }
                }
            }
            // The event is returned even when nothing changed, such as a number already at
            // minValue.
            return new Event(targetId, 4097);
        }
        // Key code 6 steps forward: the choice wraps to index 0, and a number rises only while the
        // pool has a point left.
        if (isKeyDown(6))
        {
            if (mode == 0)
            {
                selectedIndex++;
                if (selectedIndex > options.length - 1)
                {
                    selectedIndex = 0;
                }
            }
            else
            {
                if (mode == 1)
                {
                    if (pointsLeft > 0)
                    {
                        pointsLeft--;
                        value++;
                    }
                }
            }
            return new Event(targetId, 4097);
        }
        return null;
    }

    public final void paintAt(Graphics g, int xOffset, int yOffset)
    {
        if (super.focused)
        {
            g.setColor(14995031);
        }
        else
        {
            g.setColor(10578742);
        }
        g.drawRect(offsetX + xOffset, y + yOffset, width, height);
        g.setColor(15718815);
        g.drawString(title, offsetX + xOffset, y + yOffset, 20);
        int itemX = offsetX + xOffset;
        int itemY = y + yOffset + 20;
        if (mode == 0)
        {
            int optCount = options.length;
            // Options are laid out two per row
            for (int i = 0; i < optCount; i++)
            {
                // Each even index starts a new row; for i = 3 the row is 1 + (3 >> 1) = 2, so the
                // option is drawn 40 pixels below y.
                if (i % 2 == 0)
                {
                    itemY = y + yOffset + 20 * (1 + (i >> 1));
                    itemX = offsetX + xOffset;
                }
                g.drawRect(itemX, itemY + 3, 8, 8);
                if (selectedIndex == i)
                {
                    g.fillRect(itemX + 2, itemY + 5, 5, 5);
                }
                itemX += 10;
                g.drawString(options[i], itemX, itemY, 20);
                itemX += GameScreen2.defaultFont.stringWidth(new StringBuffer().append(options[i]).append(5).toString());
            }
        }
        else
        {
            // Number mode draws the value on the title line, just right of the title text.
            g.drawString(new StringBuffer().append(value).append("").toString(), itemX + 10 + GameScreen2.defaultFont.stringWidth(title), y + yOffset, 20);
        }
    }


    public final int getY()
    {
        return y;
    }

    public static void setPointsTotal(int pts)
    {
        pointsLeft = pts;
        pointsTotal = pts;
    }

    public static int getPointsLeft()
    {
        return pointsLeft;
    }

    /**
     * Points this field has taken from the pool; after setPointsTotal(3) and two raises from 10,
     * value is 12 and this returns 2.
     */
    public final int remaining()
    {
        return value - minValue;
    }

    /**
     * True once any field has taken a point out of the pool.
     */
    public static boolean hasPointsSpent()
    {
        if (pointsLeft < pointsTotal)
        {
            return true;
        }
        return false;
    }
}
