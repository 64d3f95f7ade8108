/*
 * An abstract base for drawable items, holding a link flag, a kind byte and public position and
 * box fields; subclasses supply drawAt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class WidgetBase
{

    public boolean link;
    public byte kind;
    public int startX;
    public int startY;
    public int y;
    public int endY;
    public int endX;
    public int boxWidth;
    public int boxHeight;

    protected WidgetBase(boolean link, int index, byte kind)
    {
        this.link = link;
        this.kind = kind;
    }

    public abstract void drawAt(int i, boolean flag, Graphics g);
}
