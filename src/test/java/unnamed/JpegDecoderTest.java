/*
 * Encodes a 37 by 21 grey image and a colour image of the same size with ImageIO, decodes each
 * with JpegDecoder, and compares the result pixel by pixel with ImageIO's own decode of the same
 * bytes. The mean absolute difference per channel must stay under 6, so small rounding differences
 * between the two decoders pass while wrong sizes or colour conversion fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class JpegDecoderTest {

	@BeforeClass
	public static void initEmulator() throws Exception {
		Phone.start("127.0.0.1:9");
	}

	@Test
	public void decodesGreyAndColour() throws Exception {
		BufferedImage grey = new BufferedImage(37, 21, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage colour = new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 21; y++)
			for (int x = 0; x < 37; x++) {
				grey.getRaster().setSample(x, y, 0, x * 6 + y * 2);
				colour.setRGB(x, y, x * 6 << 16 | y * 12 << 8 | 250 - x * 3 - y * 4); // chroma changes smoothly: no edges to upsample
			}
		checkDecode(jpeg(grey));
		checkDecode(jpeg(colour));
	}

	private static byte[] jpeg(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ImageIO.write(image, "jpg", out));
		return out.toByteArray();
	}

	private static void checkDecode(byte[] data) throws Exception {
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
		Image image = new JpegDecoder(data).decode();
		int w = expected.getWidth(), h = expected.getHeight();
		assertEquals(w, image.getWidth());
		assertEquals(h, image.getHeight());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		boolean grey = expected.getType() == BufferedImage.TYPE_BYTE_GRAY;// its getRGB would gamma-convert
		long error = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// A grey sample is copied into all three channels by multiplying by 0x010101, so
				// 100 becomes 0x646464.
				int e = grey ? expected.getRaster().getSample(x, y, 0) * 0x010101 : expected.getRGB(x, y);
				for (int shift = 0; shift < 24; shift += 8)
					error += Math.abs((rgb[y * w + x] >> shift & 0xFF) - (e >> shift & 0xFF));
			}
		// The sum over three channels is divided by 3*w*h: an error of 2 in every channel of every
		// pixel gives a mean of 2.
		double mean = error / (3.0 * w * h);
		assertTrue("mean abs error " + mean, mean < 6);
	}
}
