/*
 * Shows one image full screen under three lines of text, and lets the user pan everything with
 * keys or by dragging. scrollX and scrollY offset all drawing. Key presses, key repeats and taps
 * all go through handleKey, which either changes the offsets or leaves for the browser, and then
 * repaints. paint redraws from the current offsets each time.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewCanvas extends Canvas
{
    private Image image;
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Pixels moved per key press. The constructor sets it to a tenth of the screen width, so 24 on
     * a 240-pixel screen.
     */
    private int scrollStep = 10;
    private int pointerX = 0;
    private int pointerY = 0;
    private long lastDragTime = 0L;
    /**
     * Set once a drag has moved the view, so the release that ends the drag is not treated as a
     * tap.
     */
    private boolean dragging = false;
    private String url = null;

    public ImageViewCanvas(Image img, String url)
    {
        setFullScreenMode(true);
        this.image = img;
        this.url = url;
        scrollStep = SSC.width / 10;
        repaint();
    }

    protected final void pointerPressed(int i, int j)
    {
        pointerX = i;
        pointerY = j;
        lastDragTime = System.currentTimeMillis();
    }

    protected final void pointerDragged(int i, int j)
    {
        // Drag events closer than 70 ms apart are dropped, and the next accepted one applies the
        // whole movement since the last stored point.
        if (System.currentTimeMillis() - lastDragTime > 70L)
        {
            lastDragTime = System.currentTimeMillis();
            dragging = true;
            scrollX += i - pointerX;
            pointerX = i;
            scrollY += j - pointerY;
            pointerY = j;
            repaint();
        }
    }

    protected final void pointerReleased(int i, int j)
    {
        if (!dragging)
        {
            // A tap without dragging acts like key 5, which returns to the browser.
            handleKey(53);
        }
        dragging = false;
    }

    private void handleKey(int keyCode)
    {
        if (keyCode == 0)
        {
            return;
        }
        int action = 0;
        try
        {
            // getGameAction throws for key codes the device does not map. action then stays 0, and
            // only the raw key code tests apply.
            action = getGameAction(keyCode);
        }
        catch (Exception exception) { }
        // Key codes are the MIDP codes for '2', '8', '4', '6', '#', '*', '7' and '5'. Up and left
        // move the content down and right by adding to the offsets.
        if (keyCode == 50 || action == 1)
        {
            scrollY += scrollStep;
        }
        else if (keyCode == 56 || action == 6)
        {
            scrollY -= scrollStep;
        }
        else if (keyCode == 52 || action == 2)
        {
            scrollX += scrollStep;
        }
        else if (keyCode == 54 || action == 5)
        {
            scrollX -= scrollStep;
        }
        else if (keyCode == 35)
        {
            SSC.midlet.returnHtmlBrowser();
            BrowserScreen.clipboard = url;
            BrowserScreen.showMessage(1000, "\u0410\u0434\u0440\u0435\u0441 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0438 \u0431\u044b\u043b \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d");
        }
        else if (keyCode == 42)
        {
            SSC.midlet.returnHtmlBrowser();
            ExternalPageForm form = new ExternalPageForm("\u0412\u044d\u0431 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430", url);
            SSC.display.setCurrent(form);
        }
        else if (keyCode == 55 || keyCode == 53 || action == 8)
        {
            SSC.midlet.returnHtmlBrowser();
        }
        repaint();
    }

    public final void keyReleased(int keyCode)
    {
    }

    /**
     * Held keys get the same handling, so holding a direction keeps scrolling.
     */
    public final void keyRepeated(int keyCode)
    {
        handleKey(keyCode);
    }

    public final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, SSC.width, SSC.height);
        g.setColor(0);
        g.setFont(BrowserScreen.font);
        g.fillRect(0, 0, SSC.width, SSC.height);
        g.setColor(BrowserScreen.bgColor);
        // Anchor 17 is HCENTER | TOP, so each line is centred on the screen middle shifted by
        // scrollX. The lines are stacked one rowHeight apart starting from scrollY + 2, with the
        // image below the third line.
        g.drawString("\u0414\u0432\u0438\u0433\u0430\u0439\u0442\u0435 \u0441\u0442\u0440\u0435\u043b\u043a\u0438, \u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f", scrollX + (SSC.width >> 1), scrollY + 2, 17);
        g.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 #, \u0447\u0442\u043e\u0431\u044b \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c URL-\u0430\u0434\u0440\u0435\u0441, \u0434\u043b\u044f \u0432\u0441\u0442\u0430\u0432\u043a\u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 *", scrollX + (SSC.width >> 1), scrollY + BrowserScreen.rowHeight + 2, 17);
        g.drawString("\u0412\u044b\u0441\u043e\u0442\u0430:".concat(String.valueOf(image.getHeight())).concat(" \u0428\u0438\u0440\u0438\u043d\u0430:").concat(String.valueOf(image.getWidth())), scrollX + (SSC.width >> 1), scrollY + (BrowserScreen.rowHeight << 1) + 2, 17);
        g.drawImage(image, scrollX + (SSC.width >> 1), scrollY + BrowserScreen.rowHeight * 3 + 2, 17);
    }

    protected final void sizeChanged(int w, int h)
    {
        SSC.updateScreen(w, h);
    }
}
