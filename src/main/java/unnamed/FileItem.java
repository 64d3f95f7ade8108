/*
 * Represents a file input as a TextItem with the label "【Файл】", where setLabel appends its text
 * only if the value contains a '/' after the first character.
 */
package unnamed;

/**
 * 解析form表单input(file类型)所得来的组件对象
 *
 */
public final class FileItem extends TextItem {
    public FileItem(int x, int y, String name, int index) {
        super(x, y, name, null, index, false);
        defaultLabel = "【Файл】";
        label = defaultLabel;
    }

    public final void setLabel(String value) {
        if (getValue().lastIndexOf('/') > 0) {
            value = (new StringBuffer()).append(defaultLabel).append(value).toString();
            label = value;
        }

    }
}
