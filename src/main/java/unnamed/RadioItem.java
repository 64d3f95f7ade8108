package unnamed;

import java.util.Hashtable;

/**
 * 解析form表单input所得来的组件对象
 *
 */
public final class RadioItem extends TextItem {

    public boolean multiple = false;
    public boolean onPick = false;
    public Hashtable options = new Hashtable();

    /**
     * 构建
     *
     * @param x      根部基准线
     * @param y      组件基准线
     * @param multiple 为"true"时可多选
     * @param name   组件名称
     */
    public RadioItem( int x, int y, String multiple, String name, String optionValue,int index) {
        super(x, y, name, null, index, false);
        // Case-insensitive "true" marks the item multiple and changes its label.
        if (multiple != null && multiple.toLowerCase().equals("true")) {
            defaultLabel = "【Доп.пар-ры】";
            this.multiple = true;
        } else {
            defaultLabel = "【Радио】";
            this.multiple = false;
        }
        // Resets label after defaultLabel changed, since TextItem copied the old default.
        label = defaultLabel;
        // Leaves the value "", as null becomes "".
        setValue(null);
    }

}
