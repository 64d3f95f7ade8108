/*
 * Lets the user edit a theme of fourteen packed 0xRRGGBB colours, read from hex text separated by
 * '|' or '/' and written back as '/'-separated hex. Key presses and touches all go through
 * keyPressed, which either moves between swatches or adjusts the blue, green or red byte of the
 * current colour by the step. It copies each edit into the swatch array, and paint only reads that
 * state. Menu commands switch radix and step by swapping paired commands, save the string through
 * SSC.hb.changeTheme, copy it to BrowserScreen.clipboard, or load the default table.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorPickerCanvas extends Canvas implements CommandListener {
    private Display display;
    private Displayable previousScreen;
    private final Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
    private final Command saveCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", Command.SCREEN, 1);
    private final Command copyCommand = new Command("\u041a\u043e\u043f\u0438\u044f", Command.SCREEN, 1);
    private final Command defaultCommand = new Command("\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e", Command.SCREEN, 1);
    private final Command decimalCommand = new Command("\u0414\u0435\u0441\u044f\u0442\u0438\u0447\u043d\u044b\u0439", Command.SCREEN, 1);
    private final Command hexCommand = new Command("\u041d\u0435\u0445", Command.SCREEN, 1);
    private final Command coarseCommand = new Command("\u0413\u0440\u0443\u0431\u044b\u0439", Command.SCREEN, 1);
    private final Command fineCommand = new Command("\u0422\u043e\u0447\u043d\u0430\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430", Command.SCREEN, 1);
    private int canvasWidth;
    private int canvasHeight;
    private Font font;
    private int valueWidth;
    private int fontHeight;
    /**
     * The colour being edited; the constructor and keyPressed keep it equal to
     * swatches[selectedSwatch].
     */
    private int currentColor;
    /**
     * Base used to print channel values; setRadix only accepts 10 or 16.
     */
    private int radix = 10;
    /**
     * Amount added per key press to the selected channel: 32 in coarse mode and 1 in fine mode.
     */
    private int step = 32;
    /**
     * -1 means the swatch strip has focus; 0, 1 and 2 pick the blue, green and red byte, matching
     * the shift selectedChannel*8 used in keyPressed.
     */
    private int selectedChannel = 0;
    private int selectedSwatch;
    /**
     * One slot per entry of labels; paint divides the canvas width by this length.
     */
    private int[] swatches = new int[14];
    private String[] labels = {
        "\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0438",
        "\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0444\u043e\u043d",
        "\u041a\u043b\u044e\u0447\u0435\u0432\u044b\u0439 \u0441\u043b\u043e\u0432\u0430",
        "\u041f\u043e\u0434\u0447\u0435\u0440\u043a\u043d\u0443\u0442\u044c \u0446\u0432\u0435\u0442",
        "\u041e\u0442\u043a\u0430\u0437 \u0444\u043e\u0442\u043e",
        "\u0422\u0435\u043a\u0441\u0442 \u0441\u0441\u044b\u043b\u043a\u0438",
        "\u041f\u0435\u0440\u0435\u0439\u0434\u0438\u0442\u0435 \u043f\u043e \u0441\u0441\u044b\u043b\u043a\u0430\u043c",
        "\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0440\u0430\u043c\u043a\u0438",
        "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0444\u043e\u043d\u0430",
        "\u0421\u0441\u044b\u043b\u0430\u044e\u0442\u0441\u044f \u043d\u0430 \u0444\u043e\u043d\u0435 \u0410",
        "\u0424\u043e\u043d \u0410 \u0412 \u0441\u0441\u044b\u043b\u043a\u0443",
        "\u0421\u043f\u0435\u0446. \u0446\u0432\u0435\u0442 \u0444\u043e\u043d\u0430",
        "\u0410\u043b\u044c\u0442\u0435\u0440\u043d\u0430\u0442\u0438\u0432\u043d\u044b\u0435 \u0446\u0432\u0435\u0442\u0430",
        "\u041f\u043b\u043e\u0449\u0430\u0434\u044c \u0432\u0432\u043e\u0434\u0430"
    };

    public ColorPickerCanvas(Display display2, String str, Displayable parent) {
        String[] parts;
        this.display = display2;
        this.previousScreen = parent;
        // 124 is the code of '|'. A '|' after the first character selects it as the separator,
        // otherwise '/' is used, which is the form toSwatchString writes. Each part is parsed as
        // hex, and slots without a part stay 0.
        if (str.indexOf(124) > 0) {
            parts = StringUtil.split(str, "|");
        } else {
            parts = StringUtil.split(str, "/");
        }
        for (int i = 0; i < parts.length; i++) {
            this.swatches[i] = Integer.parseInt(parts[i], 16);
        }
        addCommand(this.backCommand);
        addCommand(this.saveCommand);
        addCommand(this.copyCommand);
        addCommand(this.defaultCommand);
        addCommand(this.hexCommand);
        addCommand(this.fineCommand);
        setCommandListener(this);
        this.selectedChannel = 0;
        this.selectedSwatch = 0;
        // Only the first swatch is masked to its low 24 bits and written back, so that swatch and
        // currentColor start equal.
        this.currentColor = this.swatches[this.selectedSwatch] & 16777215;
        this.swatches[this.selectedSwatch] = this.currentColor;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.font = Font.getDefaultFont();
        this.fontHeight = this.font.getHeight();
        // Three digits is the widest decimal channel value; this width also sets the left margin
        // of the bars.
        this.valueWidth = this.font.stringWidth("999");
    }

    /**
     * The three accessors unpack 0xRRGGBB, so 0x102030 gives red 16, green 32 and blue 48.
     */
    private int redComponent() {
        return (this.currentColor >> 16) & 255;
    }

    private int greenComponent() {
        return (this.currentColor >> 8) & 255;
    }

    private int blueComponent() {
        return this.currentColor & 255;
    }

    public final void paint(Graphics graphics) {
        // The height minus 6 is split into four rows. For a 240x320 canvas, fontH = 78 and swatchW
        // = 240/14 = 17, so the strip spans 238 pixels and swatchAreaX = 1 centres it. The top row
        // previews currentColor and the second row holds the swatches.
        int fontH = (this.canvasHeight - 6) / 4;
        int swatchW = this.canvasWidth / this.swatches.length;
        int swatchH = fontH;
        int swatchTop = fontH + 4;
        int swatchAreaX = (this.canvasWidth - (this.swatches.length * swatchW)) / 2;
        int swatchAreaW = (swatchW * this.swatches.length) - 1;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setColor(this.currentColor);
        graphics.fillRect(swatchAreaX, 0, swatchAreaW, swatchH);
        // When the strip has focus (channel -1), the preview and the selected swatch get a black
        // frame with a white inner frame. Otherwise the frame is drawn in the fill colour and does
        // not show.
        graphics.setColor(this.selectedChannel < 0 ? 0 : this.currentColor);
        graphics.drawRect(swatchAreaX, 0, swatchAreaW - 1, swatchH - 1);
        if (this.selectedChannel < 0) {
            graphics.setColor(16777215);
            graphics.drawRect(swatchAreaX + 1, 1, swatchAreaW - 3, swatchH - 3);
        }
        graphics.setColor(16777215);
        // The selected swatch's label is drawn with anchor 20 (TOP|LEFT) over a white strip laid
        // across the preview.
        graphics.fillRect(6, 6, this.canvasWidth - 13, this.fontHeight);
        graphics.setColor(16711680);
        graphics.drawString(this.labels[this.selectedSwatch], 8, 6, 20);
        for (int i = 0; i < this.swatches.length; i++) {
            graphics.setColor(this.swatches[i]);
            // The selected swatch is raised 4 pixels above its neighbours.
            int yOff = i == this.selectedSwatch ? 4 : 0;
            graphics.fillRect(swatchAreaX + (i * swatchW), swatchTop - yOff, swatchW - 1, fontH);
            if (i == this.selectedSwatch) {
                graphics.setColor(this.selectedChannel < 0 ? 0 : this.currentColor);
                graphics.drawRect(swatchAreaX + (i * swatchW), (swatchTop - yOff) - 1, swatchW - 2, fontH + 1);
                if (this.selectedChannel < 0) {
                    graphics.setColor(16777215);
                    graphics.drawRect(swatchAreaX + (i * swatchW) + 1, swatchTop - yOff, swatchW - 4, fontH - 1);
                }
            }
        }
        // Three bars follow, top to bottom blue, green, red, each one text line plus 2 high. The
        // fill is proportional to the byte, so barW 200 and blue 128 fill 200*128/255 = 100
        // pixels.
        int barTop = swatchTop + fontH + 2;
        int barH = this.fontHeight + 2;
        int barW = (swatchW * this.swatches.length) - this.valueWidth - 2;
        int barX = this.valueWidth + 2;
        int barY = barTop + 2;
        int barY2 = barY + barH;
        int barY3 = barY2 + barH;
        graphics.setColor(0, 0, 255);
        graphics.fillRect(barX, barY, (barW * blueComponent()) / 255, barH - 2);
        // A black outline marks the channel being edited; the index compared here is the
        // selectedChannel value for that bar.
        graphics.setColor(this.selectedChannel == 0 ? 0 : 10526975);
        graphics.drawRect(barX, barY, barW - 1, (barH - 2) - 1);
        graphics.setColor(16777215);
        graphics.drawRect(barX + 1, barY + 1, barW - 3, (barH - 2) - 3);
        graphics.setColor(0, 255, 0);
        graphics.fillRect(barX, barY2, (barW * greenComponent()) / 255, barH - 2);
        graphics.setColor(this.selectedChannel == 1 ? 0 : 10551200);
        graphics.drawRect(barX, barY2, barW - 1, (barH - 2) - 1);
        graphics.setColor(16777215);
        graphics.drawRect(barX + 1, barY2 + 1, barW - 3, (barH - 2) - 3);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(barX, barY3, (barW * redComponent()) / 255, barH - 2);
        graphics.setColor(this.selectedChannel == 2 ? 0 : 16752800);
        graphics.drawRect(barX, barY3, barW - 1, (barH - 2) - 1);
        graphics.setColor(16777215);
        graphics.drawRect(barX + 1, barY3 + 1, barW - 3, (barH - 2) - 3);
        graphics.setFont(this.font);
        graphics.setColor(0, 0, 0);
        // Anchor 40 is RIGHT|BOTTOM, so each value ends at valueWidth and sits on the lower edge
        // of its own bar: blue at barY2, green at barY3, red one bar further down.
        graphics.drawString(formatValue(blueComponent()), this.valueWidth, barY2, 40);
        graphics.drawString(formatValue(greenComponent()), this.valueWidth, barY3, 40);
        graphics.drawString(formatValue(redComponent()), this.valueWidth, barY3 + barH, 40);
    }

    /**
     * Any base other than 10 or 16 throws; commandAction only passes those two.
     */
    private void setRadix(int r) {
        if (r == 10 || r == 16) {
            this.radix = r;
            repaint();
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Steps outside 1..128 are ignored. No repaint is needed because the step is not drawn.
     */
    private void setStep(int s) {
        if (s > 0 && s <= 128) {
            this.step = s;
        }
    }

    /**
     * Hex values below 16 are padded to two digits, so 5 gives "05" while 200 gives "c8"; decimal
     * values are not padded.
     */
    private String formatValue(int i) {
        String s = Integer.toString(i, this.radix);
        if (this.radix == 10 || s.length() >= 2) {
            return s;
        }
        return "0" + s;
    }

    /**
     * A held key repeats the same adjustment.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Dragging repeats the release action at each new point, so a moving finger keeps stepping.
     */
    protected final void pointerDragged(int i, int i2) {
        pointerReleased(i, i2);
    }

    // Touch regions are mapped onto the pseudo key codes handled in keyPressed
    protected final void pointerReleased(int i, int i2) {
        // The bottom quarter of the screen acts as down and the top quarter as up. The middle band
        // is split into a right half (increase) and a left half (decrease). Sizes come from
        // SSC.height and SSC.width, not from the canvas.
        if (i2 > (SSC.height / 4) * 3) {
            keyPressed(5555);
        } else if (i2 < SSC.height / 4) {
            keyPressed(1111);
        } else if (i > SSC.width / 2) {
            keyPressed(2222);
        } else {
            keyPressed(3333);
        }
    }

    protected final void keyPressed(int keyCode) {
        int delta = 0;
        // Codes above 1000 are the pseudo codes sent by pointerReleased and skip getGameAction. 1,
        // 2, 5 and 6 are the MIDP game actions UP, LEFT, RIGHT and DOWN.
        int action = keyCode > 1000 ? keyCode : getGameAction(keyCode);
        switch (action) {
            case 1:
            case 1111:
                // Up and down only move focus and leave delta at 0, so no byte changes.
                this.selectedChannel--;
                break;
            case 2:
            case 3333:
                delta = -1;
                break;
            case 5:
            case 2222:
                delta = 1;
                break;
            case 6:
            case 5555:
                this.selectedChannel++;
                break;
            default:
                return;
        }
        // Focus is clamped to -1..2, so up from the strip or down from red stays where it is.
        if (this.selectedChannel < -1) {
            this.selectedChannel = -1;
        }
        if (this.selectedChannel > 2) {
            this.selectedChannel = 2;
        }
        if (this.selectedChannel >= 0) {
            // Example: currentColor 0x102030, green selected (shift 8), step 32, delta +1. Then
            // cmp = 32 and ncmp = 64, the inverted mask clears bits 8..15, and the result is
            // 0x104030. A byte of 240 plus 32 is capped at 255.
            int cmp = (this.currentColor >> (this.selectedChannel << 3)) & 255;
            int ncmp = cmp + (this.step * delta);
            if (ncmp < 0) {
                ncmp = 0;
            }
            if (ncmp > 255) {
                ncmp = 255;
            }
            this.currentColor = (this.currentColor & ((255 << (this.selectedChannel << 3)) ^ -1)) | (ncmp << (this.selectedChannel << 3));
            // Writing the colour back keeps the swatch in step, so paint and toSwatchString see
            // the edit.
            this.swatches[this.selectedSwatch] = this.currentColor;
        } else {
            // With the strip focused, left and right move the selection, clamped to 0..13. The
            // current colour is then reloaded from the selected swatch.
            this.selectedSwatch += delta;
            if (this.selectedSwatch < 0) {
                this.selectedSwatch = 0;
            }
            if (this.selectedSwatch >= this.swatches.length) {
                this.selectedSwatch = this.swatches.length - 1;
            }
            this.currentColor = this.swatches[this.selectedSwatch];
        }
        repaint();
    }

    /**
     * Writes each swatch as unpadded lowercase hex followed by '/', then drops the trailing slash.
     * For example {0, 0xff, ...} begins "0/ff". The constructor parses this form back.
     */
    private String toSwatchString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.swatches.length; i++) {
            sb.append(Integer.toHexString(this.swatches[i])).append('/');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Radix and step switch by swapping a command pair, so only the command for the other setting
     * is on the menu. The constructor adds hex and fine to match the starting radix 10 and step
     * 32.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == this.backCommand) {
            this.display.setCurrent(this.previousScreen);
        } else if (c == this.decimalCommand) {
            setRadix(10);
            removeCommand(this.decimalCommand);
            addCommand(this.hexCommand);
        } else if (c == this.hexCommand) {
            setRadix(16);
            removeCommand(this.hexCommand);
            addCommand(this.decimalCommand);
        } else if (c == this.fineCommand) {
            setStep(1);
            removeCommand(this.fineCommand);
            addCommand(this.coarseCommand);
        } else if (c == this.coarseCommand) {
            setStep(32);
            removeCommand(this.coarseCommand);
            addCommand(this.fineCommand);
        } else if (c == this.saveCommand) {
            SSC.hb.changeTheme(toSwatchString());
            this.display.setCurrent(this.previousScreen);
        } else if (c == this.copyCommand) {
            // The copy action stores the swatch string, after a fixed prefix, in
            // BrowserScreen.clipboard.
            BrowserScreen.clipboard = "http://pt.example/theme/" + toSwatchString();
            this.display.setCurrent(this.previousScreen);
        } else if (c == this.defaultCommand) {
            // The reset action gives the strip focus, installs the default table and then sends
            // pseudo keys. The three ups keep focus at -1 and reload currentColor from the new
            // table. Right then left move the selection away and back, so swatch 0 goes to 1 and
            // returns to 0, with a repaint at each step.
            this.selectedChannel = -1;
            this.swatches = new int[]{0, 16514047, 16732954, 11184810, 10066329, 1602765, 13639824, 39219, 13434777, 14676475, 11722741, 16775385, 16578977, 16768477};
            keyPressed(1111);
            keyPressed(1111);
            keyPressed(1111);
            keyPressed(2222);
            keyPressed(3333);
        }
    }
}
