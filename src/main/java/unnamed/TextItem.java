/*
 * Implements a text input field that shows only a one-line label and keeps the value for
 * submission separately, through FormValue. FileItem and RadioItem extend it. They change
 * defaultLabel after this constructor runs and reset label themselves.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Graphics;

/**
 * 解析form表单input所得来的组件对象
 *
 */
public class TextItem extends WidgetBase implements FormValue {
    private String name;
    private String value;
    public boolean password;
    public String defaultLabel = "【Ввод】";
    /**
     * The label is copied from defaultLabel during construction, so a subclass that changes
     * defaultLabel must also assign label.
     */
    public String label = this.defaultLabel;

    /**
     * 构建
     *
     * @param x     根部基准线
     * @param y     组件基准线
     * @param name  组件名称
     * @param value 组件值
     */
    public TextItem(int x, int y, String name, String value, int index, boolean password) {
        // Kind 21 is the same kind that CheckBoxItem uses.
        super(true, index, (byte) 21);
        this.name = name;
        this.password = password;
        if (value == null) {
            value = "";
        }
        this.value = value;
        // An item not at the line start moves one lineHeight down. drawAt draws at startY - topY.
        if (x > BrowserScreen.sideMargin) {
            this.startY = BrowserScreen.rowHeight + y;
        } else {
            this.startY = y;
        }
        // startX is 0 and drawAt adds sideMargin, so the label always starts at the margin.
        startX = 0;
        endX = 0;
        // endY is set one lineHeight below startY.
        endY = this.startY + BrowserScreen.rowHeight;
    }

    public final String getName() {
        return name;
    }

    public final void setValue(String value) {
        if (value == null) {
            value = "";
        }
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public final void drawAt(int topY, boolean isOnFocus, Graphics g) {
        topY -= BrowserScreen.rowOffset;
        if (isOnFocus) {
            g.setColor(BrowserScreen.selectColor);
            // The highlight is as wide as the current label text.
            g.fillRect(startX + BrowserScreen.sideMargin, startY - topY, BrowserScreen.textWidth(this.label), BrowserScreen.lineHeight);
            g.setColor(BrowserScreen.bgColor);
        } else {
            g.setColor(BrowserScreen.selectColor);
        }
        // The clip stops drawing sideMargin pixels short of the right edge, so a long label is cut
        // off there. The full-screen clip is restored afterwards for the next item.
        g.setClip(0, 0, SSC.width - BrowserScreen.sideMargin, SSC.height);
        g.drawString(this.label, startX + BrowserScreen.sideMargin, startY - topY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SSC.width, SSC.height);
    }

    public void setLabel(String value) {
        if (value == null) {
            value = "";
        }
        // The label is always defaultLabel plus the given text, so "abc" gives "【Ввод】abc" and
        // null gives just the default.
        this.label = (new StringBuffer()).append(this.defaultLabel).append(value).toString();
    }
}
