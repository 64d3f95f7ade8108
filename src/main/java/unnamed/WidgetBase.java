package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class WidgetBase
{

    public boolean visible;
    public byte align;
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    public int depth;
    public int boxHeight;

    protected WidgetBase(boolean b, int i, byte byte0)
    {
        visible = b;
        align = byte0;
    }

    public abstract void drawAt(int i, boolean flag, Graphics g);
}
