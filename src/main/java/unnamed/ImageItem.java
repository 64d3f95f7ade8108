package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片组件
 *
 */
public final class ImageItem extends WidgetBase {

    public Image image = null;
    public String src = null;
    private boolean tooNarrow = false;

    /**
     * 构造
     *
     * @param x     上部基准线
     * @param y     当前组件基准线
     * @param image  图片对象
     * @param src   图片地址
     */
    public ImageItem(int x, int y, Image image, int index, String src) {
        super(true, index, (byte) 1);
        this.src = src;
        this.image = image;
        // 2 px frame on each side: a 40x30 image gives boxWidth 44 and boxHeight 34.
        boxWidth = image.getWidth() + 4;
        boxHeight = image.getHeight() + 4;
        int heightExceeded = 0;
        // If the image fits after x + 2 it stays on this line. Otherwise it starts a new line at
        // the margin and heightExceeded adds one line.
        if (x + 2 + boxWidth < SSC.width) {
            this.startX = (x != 0) ? (x + 2) : BrowserScreen.sideMargin;
            this.startY = y;
        } else {
            this.startX = BrowserScreen.sideMargin;
            this.startY = BrowserScreen.rowHeight + y;
            heightExceeded = BrowserScreen.rowHeight;
        }
        this.endX = this.startX + this.boxWidth;
        // boxHeight is rounded up to whole lines. With lineHeight 20 and boxHeight 34, endY = startY +
        // 40 - 20 + heightExceeded.
        if (boxHeight % BrowserScreen.rowHeight == 0) {
            endY = this.startY + boxHeight - BrowserScreen.rowHeight + heightExceeded;
        } else {
            endY = this.startY + (boxHeight / BrowserScreen.rowHeight + 1) * BrowserScreen.rowHeight - BrowserScreen.rowHeight + heightExceeded;
        }
    }

    /**
     * Returns the extra height added, rounded down to whole lines. With endY - startY = 20, boxHeight
     * 54 and lineHeight 20, h is 20.
     */
    public final int setImage(Image image) {
        int h = 0;
        this.image = image;
        boxWidth = image.getWidth() + 4;
        boxHeight = image.getHeight() + 4;
        if (boxHeight > endY - startY) {
            h = boxHeight - endY + startY;
            if (h % BrowserScreen.rowHeight != 0) {
                h -= h % BrowserScreen.rowHeight;
            }
        }
        endY += h;
        // endY has already grown, but 0 is returned. Once set, tooNarrow stays true for this
        // item.
        if (boxWidth < 30) {
            tooNarrow = true;
            return 0;
        }
        return h;
    }

    public final void drawAt(int y, boolean isFocus, Graphics g) {
        y -= BrowserScreen.rowOffset;
        if (isFocus) {
            //聚焦,画对应选中背景的大矩形框,里面填充图片
            g.setColor(BrowserScreen.selectColor);
            // Focus draws a frame in selectColor and fills the inside with bgColor behind the
            // image.
            g.drawRect(startX, startY - y, boxWidth - 1, boxHeight - 1);
            g.setColor(BrowserScreen.bgColor);
            g.fillRect(startX + 2, startY - y + 2, boxWidth - 4, boxHeight - 4);
            // 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(image, startX + 2, startY + 2 - y, 20);
        } else {
            //未聚焦,只显示图片
            if (tooNarrow) {
                //图片很窄,裁剪
                g.setClip(startX, startY - y, BrowserScreen.leftIcon.getWidth() + 2, BrowserScreen.lineHeight);
            }
            g.drawImage(image, startX + 2, startY + 2 - y, 20);
            if (tooNarrow) {
                //恢复
                g.setClip(0, 0, SSC.width, SSC.height);
            }
        }
    }
}
