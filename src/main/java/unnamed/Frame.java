/*
 * Holds one decoded image for GifDecoder's frame list.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class Frame
{
    public Frame(Image image, int delay)
    {
        this.image = image;
    }
    public Image image;
}
