/*
 * Serves three generated pictures and one broken file from a local site, then steps the global
 * image mode through 1, 2 and 0 with main-menu keys, reloading the page each time and checking
 * which pictures load. The mode is static on BrowserScreen, so the first test depends on the first
 * run's mode 1 and on the order of its steps. A second test feeds a two-colour indexed GIF with a
 * transparent index straight to GifDecoder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;

/** PNG, GIF and JPEG on a page in each image mode; view, pan and copy an image's address. */
public class ImagesTest {
	static Site site;

	@BeforeClass
	public static void start() throws Exception {
		// bad.png is served as image/png but its body is plain text, so its decode fails.
		site = new Site().page("/p.png", "image/png", picture("png", 40, 30)).page("/g.gif", "image/gif", picture("gif", 50, 20))
				.page("/j.jpg", "image/jpeg", picture("jpg", 36, 44)).page("/bad.png", "image/png", "not a picture".getBytes())
				.page("/img.html", "<html><title>Pics</title><body>Pictures<br/><img src=\"p.png\"/><br/><img src=\"g.gif\"/><br/>"
						+ "<img src=\"/j.jpg\"/><br/><img src=\"bad.png\"/><br/><a href=\"img.html\">link</a></body></html>");
		Phone.browser("127.0.0.1:9");
	}

	/**
	 * Encodes a w by h RGB gradient in the given ImageIO format; the tests then check only the
	 * decoded width and height.
	 */
	static byte[] picture(String format, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, (x * 6) << 16 | (y * 5) << 8 | 0x40);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/**
	 * imageIndexes maps the nth picture of the page to its position in widgets: 0 is the PNG, 1
	 * the GIF, 2 the JPEG and 3 the broken file.
	 */
	static ImageItem image(PageData p, int n) {
		return (ImageItem) p.widgets.elementAt(((Integer) p.imageIndexes.elementAt(n)).intValue());
	}

	/** Presses # * (main menu: image mode) and * (reload), then waits for the page. */
	static PageData nextMode(int mode, PageData old) throws Exception {
		Phone.key('#');
		Phone.key('*');
		// The mode is checked before the reload, so # * alone changes BrowserScreen.imageMode.
		assertEquals(mode, BrowserScreen.imageMode);
		Phone.key('*');
		// A new PageData object plus loadState 0 marks the finished reload.
		Phone.until("reloaded", () -> Phone.page() != old && SSC.hb.currentTab.loadState == 0);
		return Phone.page();
	}

	@Test
	public void imagesInEachModeViewPanAndCopy() throws Exception {
		// mode 1 (the first run's): pictures wait for a click
		assertEquals(1, BrowserScreen.imageMode);
		PageData p1 = Phone.open(site.url("/img.html"));
		// In mode 1 each picture keeps the homeIcon placeholder; key 5 on item 1 loads only the
		// GIF, width 50, and p.png is never requested.
		assertSame(BrowserScreen.homeIcon, image(p1, 1).image);
		Phone.focus(1);
		Phone.key('5');
		Phone.until("clicked picture loaded", () -> image(p1, 1).image.getWidth() == 50);
		assertSame(BrowserScreen.homeIcon, image(p1, 0).image);
		assertEquals(0, site.count("/p.png"));

		// mode 2: no pictures at all
		PageData p2 = nextMode(2, p1);
		assertTrue(p2.imageIndexes.isEmpty());

		// mode 0: every picture loads; a broken one is marked refused
		PageData p = nextMode(0, p2);
		// Waits until the JPEG has width 36 and the broken file shows rightIcon, after which the
		// three real sizes are checked.
		Phone.until("images loaded", () -> image(p, 2).image.getWidth() == 36 && image(p, 3).image == BrowserScreen.rightIcon);
		int[][] sizes = {{40, 30}, {50, 20}, {36, 44}};
		for (int i = 0; i < 3; i++) {
			assertEquals(sizes[i][0], image(p, i).image.getWidth());
			assertEquals(sizes[i][1], image(p, i).image.getHeight());
		}

		// select the JPEG: the viewer opens, pans, and # copies its address
		PageItem item = Phone.focus(2);
		assertEquals(1, item.kind);
		Phone.key('5');
		ImageViewCanvas view = (ImageViewCanvas) Phone.waitFor(ImageViewCanvas.class);
		// Keys 6 and 8 pan the view; # leaves the viewer and puts the image address into the
		// static clipboard.
		view.keyPressed('6');
		view.keyPressed('8');
		view.keyPressed('#');
		Phone.waitFor(BrowserScreen.class);
		assertEquals(site.url("/j.jpg"), BrowserScreen.clipboard);
	}

	@Test
	public void rule_gifDecoderKeepsTransparentPixelsSeeThrough() throws Exception {
		// a 2x1 GIF: index 0 transparent, index 1 red
		java.awt.image.IndexColorModel colours = new java.awt.image.IndexColorModel(8, 2, new byte[] {0, (byte) 255}, new byte[2], new byte[2], 0);
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, colours);
		img.getRaster().setSample(1, 0, 0, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "gif", out);
		GifDecoder decoder = new GifDecoder();
		decoder.read(new java.io.ByteArrayInputStream(out.toByteArray()));
		int[] rgb = new int[2];
		decoder.getFrame(0).getRGB(rgb, 0, 2, 0, 0, 2, 1);
		// The transparent pixel must decode with alpha 0, and the red one as opaque ARGB
		// 0xFFFF0000.
		assertEquals(0, rgb[0] >>> 24);
		assertEquals(0xFFFF0000, rgb[1]);
	}
}
