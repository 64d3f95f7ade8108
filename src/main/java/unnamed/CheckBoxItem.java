package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 解析form表单input所得来的组件对象
 *
 */
public final class CheckBoxItem extends WidgetBase implements FormValue {

    private String name;
    private String value;
    private String checkedText = "Да";
    private String uncheckedText = "Нет";
    public boolean checked = false;

    /**
     * 构建
     *
     * @param x      根部基准线
     * @param y      组件基准线
     * @param name   组件名称
     * @param value  组件值
     * @param extra  为"checked"时默认选中
     */
    public CheckBoxItem(int x, int y, String name, String value, String extra, int align) {
        super(true, align, (byte) 21);
        this.name = name;

        // Only the exact lowercase "checked" starts the box selected.
        if (extra != null && extra.equals("checked")) {
            checked = true;
        }

        if (value == null) {
            value = "";
        }

        this.value = value;
        // Same rule as TextItem: past the margin, the item drops one lineHeight.
        if (x > BrowserScreen.softKeyMargin) {
            this.x = BrowserScreen.rowHeight + y;
        } else {
            this.x = y;
        }

        // Drawn at the left margin, with height set to margin + checkBoxWidth.
        id = BrowserScreen.softKeyMargin;
        height = id + BrowserScreen.checkBoxWidth;
        // Unlike TextItem, width adds no extra lineHeight to x.
        width = this.x;
    }

    public final String getName() {
        return name;
    }

    /**
     * The stored value is independent of checked; getValue returns it either way.
     */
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
            g.fillRect(id, x - topY, BrowserScreen.checkBoxWidth, BrowserScreen.lineHeight);
            g.setColor(BrowserScreen.textColor);
        } else {
            g.setColor(BrowserScreen.selectColor);
        }

        if (checked) {
            g.drawString(checkedText, id, x - topY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(uncheckedText, id, x - topY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Does nothing; the Да/Нет text is fixed.
     */
    public final void setLabel(String value) {

    }
}
