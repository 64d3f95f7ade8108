package unnamed;

import com.jalrenex.SSC;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 显示文本的组件对象,按宽度分成多行
 *
 */
public final class TextRun extends WidgetBase {

    public boolean prefetched = false;
    public boolean visited = false;
    private Vector lines;

    /**
     * 构建
     *
     * @param x      上部基线
     * @param y      当前组件基线
     * @param value  组件值
     */
    public TextRun(int x, int y, String value, boolean link, int index, byte kind) {
        super(link, index, kind);

        //判断是否超过区域,超过则换行
        if (x + 2 + BrowserScreen.lineHeight + (BrowserScreen.sideMargin << 1) > SSC.width) {
            this.startY = y + 1 * BrowserScreen.rowHeight;
            this.startX = BrowserScreen.sideMargin;
        } else {
            this.startY = y;
            this.startX = (x == 0) ? BrowserScreen.sideMargin : (x + 2);
        }

        //分割成多行
        this.lines = HttpRequest.wrapText(null, value, SSC.width - this.startX - BrowserScreen.sideMargin, 1);
        String line = null;
        if (this.lines != null) {
            line = (String) this.lines.elementAt(0);
        }
        // When the first line does not hold the whole value, the rest is wrapped again at full
        // width (screen minus both margins), with the first result passed in.
        if (line == null || !line.equals(value)) {
            line = value.substring(value.indexOf(line) + line.length());
            this.lines = HttpRequest.wrapText(this.lines, line, SSC.width - (BrowserScreen.sideMargin << 1), -1);
        }

        // One line: boxWidth is its width, and endX is its right edge from startX. Several lines: the
        // last line starts at the margin, so endX = margin + width of the last line.
        if (this.lines.size() < 2) {
            this.boxWidth = BrowserScreen.textWidth((String) this.lines.elementAt(0));
            this.endX = this.startX + this.boxWidth;
        } else {
            this.boxWidth = BrowserScreen.textWidth((String) this.lines.elementAt(this.lines.size() - 1));
            this.endX = BrowserScreen.sideMargin + this.boxWidth;
        }

        // boxHeight counts lines after the first: 3 lines at lineHeight 20 give 40, and endY is
        // the top of the last line.
        this.boxHeight = (this.lines.size() - 1) * BrowserScreen.rowHeight;
        this.endY = this.startY + this.boxHeight;
    }

    /**
     * 获取文本
     *
     * @param currentTopY 小于0时返回全部文本,否则只返回屏幕内的行
     */
    public final String visibleText(int currentTopY) {
        // A negative currentTopY returns every line. Otherwise only lines whose top lies in
        // [currentTopY, currentTopY + screen height]. Lines are joined with no separator.
        if (this.lines.isEmpty()) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        for (int lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
            if (currentTopY < 0) {
                buffer.append((String) this.lines.elementAt(lineIndex));
            } else if (this.startY + lineIndex * BrowserScreen.rowHeight >= currentTopY && this.startY + lineIndex * BrowserScreen.rowHeight <= currentTopY + SSC.height) {
                buffer.append((String) this.lines.elementAt(lineIndex));
            }
        }

        return buffer.toString();
    }

    public final void drawAt(int topY, boolean focus, Graphics g) {
        //默认文本颜色,聚焦选中颜色
        int color1 = BrowserScreen.textColor;
        int color2 = BrowserScreen.bgColor;
        topY -= BrowserScreen.rowOffset;
        if (link) {
            if (focus) {
                color1 = BrowserScreen.bgColor;
                if (visited) {
                    color2 = BrowserScreen.pressColor;
                } else {
                    if (prefetched) {
                        color2 = BrowserScreen.frameColor;
                    } else {
                        color2 = BrowserScreen.selectColor;
                    }
                }
            } else if (visited) {
                color1 = BrowserScreen.pressColor;
            } else if (prefetched) {
                color1 = BrowserScreen.frameColor;
            } else {
                color1 = BrowserScreen.selectColor;
            }
        } else if (kind != 16) {
            if (kind == 26) {
                color1 = BrowserScreen.accentColor;
            }
        }

        //超过移动距离且分成多行的情况
        int curLineIndex = 0;
        // Skips lines scrolled above the top. With topY 100, startY 40 and lineHeight 20, drawing
        // starts at line 3.
        if (lines.size() > 1 && topY > startY) {
            curLineIndex= (topY - startY) / BrowserScreen.rowHeight;
        }
        for (int j = curLineIndex; j < lines.size(); j++) {
            if (j == 0) {
                if (focus) {//如果被选中
                    g.setColor(color2);
                    if (lines.size() > 1) //若当前组件分成两行以上
                    {
                        // A wrapped first line is highlighted to the right margin; a single line
                        // only as far as its text width (boxWidth).
                        g.fillRoundRect(startX - 1, startY - topY, SSC.width - startX - BrowserScreen.sideMargin + 2, BrowserScreen.lineHeight, 4, 4); //填充一整行
                    } else {
                        g.fillRoundRect(startX - 1, startY - topY, boxWidth + 2, BrowserScreen.lineHeight, 4, 4);
                    }
                }
                g.setColor(color1);
                //左上角开始
                g.drawString((String) lines.elementAt(j), startX, startY - topY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Drawing stops at the first line whose top is below the screen; the first line is
                // never tested.
                if (startY + j * BrowserScreen.rowHeight - topY > SSC.height) { //到了下方屏幕外
                    return;
                }
                if (focus) {
                    g.setColor(color2);
                    if (j == lines.size() - 1) { //到了最后一行
                        // The last line's highlight uses boxWidth, which is that line's width.
                        g.fillRoundRect(BrowserScreen.sideMargin - 1, startY + j * BrowserScreen.rowHeight - topY, boxWidth + 2, BrowserScreen.lineHeight, 4, 4);
                    } else { //中间行
                        g.fillRoundRect(BrowserScreen.sideMargin - 1, startY + j * BrowserScreen.rowHeight - topY, SSC.width - (BrowserScreen.sideMargin << 1) + 2, BrowserScreen.lineHeight, 4, 4);
                    }
                }
                g.setColor(color1);
                //往下画
                g.drawString((String) lines.elementAt(j), BrowserScreen.sideMargin, startY + j * BrowserScreen.rowHeight - topY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
