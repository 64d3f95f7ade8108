/*
 * Builds one small square icon per kind of file when constructed, and maps lower-case extensions
 * to them, with "/" standing for folders and "" for a name without an extension. getIcon looks the
 * key up and falls back to the unknown icon. Size, colours and font are read from BrowserScreen at
 * construction time, so later changes there do not reach icons already made.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileIconCache {

    private Image folderIcon;
    private Image unknownIcon;
    private Image textIcon;
    private Image audioIcon;
    private Image pngIcon;
    private Image jpegIcon;
    private Image videoIcon3gp;
    private Image aviIcon;
    private Image wmvIcon;
    private Image mpegIcon;
    private Image archiveIcon;
    private Image webIcon;
    private Image xmlIcon;
    private Image cIcon;
    private Image cppIcon;
    private Image headerIcon;
    /**
     * Several keys share one Image: html, htm and wml all map to webIcon, and mpeg, mpg and mp4 to
     * mpegIcon. Entries are only added in the constructor.
     */
    private Hashtable iconsByExtension = new Hashtable();

    /**
     * Draws a lineHeight square filled with color. Unless letter is a space, it then draws the
     * letter in white (16777215 is 0xFFFFFF) at the top-left corner, since anchor 20 is
     * Graphics.TOP | Graphics.LEFT. The folder icon passes a space and so is a plain block.
     */
    private static Image createIcon(final int color, final char letter) {
        final Image image;
        final Graphics graphics = (image = Image.createImage(BrowserScreen.lineHeight, BrowserScreen.lineHeight)).getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, BrowserScreen.lineHeight, BrowserScreen.lineHeight);
        if (letter != ' ') {
            graphics.setColor(16777215);
            graphics.setFont(BrowserScreen.font);
            graphics.drawChar(letter, 0, 0, 20);
        }
        return image;
    }

    public FileIconCache() {
        this.folderIcon = createIcon(BrowserScreen.accentColor, ' ');
        this.unknownIcon = createIcon(BrowserScreen.lineColor, '?');
        this.archiveIcon = createIcon(BrowserScreen.lineColor, '压');
        this.audioIcon = createIcon(BrowserScreen.lineColor, '音');
        this.pngIcon = createIcon(BrowserScreen.lineColor, '图');
        this.jpegIcon = createIcon(BrowserScreen.lineColor, '图');
        this.videoIcon3gp = createIcon(BrowserScreen.lineColor, '影');
        this.aviIcon = createIcon(BrowserScreen.lineColor, '影');
        this.wmvIcon = createIcon(BrowserScreen.lineColor, '影');
        this.mpegIcon = createIcon(BrowserScreen.lineColor, '影');
        this.textIcon = createIcon(BrowserScreen.frameColor, '文');
        this.webIcon = createIcon(BrowserScreen.frameColor, '网');
        this.xmlIcon = createIcon(BrowserScreen.frameColor, '网');
        this.cIcon = createIcon(BrowserScreen.lineColor, 'S');
        this.cppIcon = createIcon(BrowserScreen.lineColor, 'S');
        this.headerIcon = createIcon(BrowserScreen.lineColor, 'S');
        // Hashtable matches keys exactly, so "TXT" or "Png" find nothing here and get the unknown
        // icon.
        iconsByExtension.put("/", folderIcon);
        iconsByExtension.put("", unknownIcon);
        iconsByExtension.put("txt", textIcon);
        iconsByExtension.put("c", cIcon);
        iconsByExtension.put("cpp", cppIcon);
        iconsByExtension.put("h", headerIcon);
        iconsByExtension.put("html", webIcon);
        iconsByExtension.put("htm", webIcon);
        iconsByExtension.put("wml", webIcon);
        iconsByExtension.put("xml", xmlIcon);
        iconsByExtension.put("zip", archiveIcon);
        iconsByExtension.put("jar", archiveIcon);
        iconsByExtension.put("mp3", audioIcon);
        iconsByExtension.put("wma", audioIcon);
        iconsByExtension.put("mid", audioIcon);
        iconsByExtension.put("wav", audioIcon);
        iconsByExtension.put("gif", pngIcon);
        iconsByExtension.put("png", pngIcon);
        iconsByExtension.put("jpg", jpegIcon);
        iconsByExtension.put("jpeg", jpegIcon);
        iconsByExtension.put("3gp", videoIcon3gp);
        iconsByExtension.put("avi", aviIcon);
        iconsByExtension.put("wmv", wmvIcon);
        iconsByExtension.put("mpeg", mpegIcon);
        iconsByExtension.put("mpg", mpegIcon);
        iconsByExtension.put("mp4", mpegIcon);
    }

    /**
     * A missing key returns unknownIcon, the same Image stored under "". A null ext makes
     * Hashtable.get throw NullPointerException.
     */
    public final Image getIcon(final String ext) {
        final Image icon;
        if ((icon = (Image) iconsByExtension.get(ext)) == null) {
            return unknownIcon;
        }
        return icon;
    }
}
