/*
 * Implements a checkbox form field that exposes its name and value through FormValue, so that
 * QueryBuilder.expandParams can read the value. getValue returns the stored value whether or not
 * the box is checked. The box draws as the text "Да" or "Нет" depending on checked.
 */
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
    public CheckBoxItem(int x, int y, String name, String value, String extra, int index) {
        // Kind 21 is the same kind that TextItem passes.
        super(true, index, (byte) 21);
        this.name = name;

        // The match is exact and case-sensitive, so only "checked" pre-selects the box.
        if (extra != null && extra.equals("checked")) {
            checked = true;
        }

        if (value == null) {
            value = "";
        }

        this.value = value;
        // An item that does not start at the margin moves down one row. With rowHeight 20 and y
        // 40, startY becomes 60.
        if (x > BrowserScreen.sideMargin) {
            this.startY = BrowserScreen.rowHeight + y;
        } else {
            this.startY = y;
        }

        // Drawn at the left margin, with endX set to margin + checkBoxWidth.
        startX = BrowserScreen.sideMargin;
        endX = startX + BrowserScreen.checkBoxWidth;
        // Unlike TextItem, endY adds no extra lineHeight to startY.
        endY = this.startY;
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
        // Subtracting rowOffset from topY draws the item rowOffset pixels lower than startY - topY
        // alone would.
        topY -= BrowserScreen.rowOffset;
        if (isOnFocus) {
            g.setColor(BrowserScreen.selectColor);
            // When focused, the item fills a checkBoxWidth by lineHeight box in selectColor and
            // draws the text in bgColor. When not focused, it draws the text in selectColor.
            g.fillRect(startX, startY - topY, BrowserScreen.checkBoxWidth, BrowserScreen.lineHeight);
            g.setColor(BrowserScreen.bgColor);
        } else {
            g.setColor(BrowserScreen.selectColor);
        }

        if (checked) {
            g.drawString(checkedText, startX, startY - topY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(uncheckedText, startX, startY - topY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The texts are fixed, so this setLabel ignores its argument.
     */
    public final void setLabel(String value) {

    }
}
