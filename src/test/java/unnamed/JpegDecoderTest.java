package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class JpegDecoderTest {

	@BeforeClass
	public static void initEmulator() throws Exception {
		// Image.createRGBImage goes through DeviceFactory.getDevice().getDeviceDisplay()
		EmulatorContext context = new EmulatorContext() {
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, JpegDecoderTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
			J2SEDevice.class));// the default device.xml sets the display colours createRGBImage needs
	}

	@Test
	public void decodesGreyAndColour() throws Exception {
		BufferedImage grey = new BufferedImage(37, 21, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage colour = new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 21; y++)
			for (int x = 0; x < 37; x++) {
				grey.getRaster().setSample(x, y, 0, x * 6 + y * 2);
				int block = (x / 9 + y / 7) % 3;
				colour.setRGB(x, y, block == 0 ? x * 6 << 16 | y * 12 << 8 | 40 : block == 1 ? 0x2060E0 : 0xF0D020 - y * 0x40000);
			}
		checkDecode(jpeg(grey));
		checkDecode(jpeg(colour));
	}

	@Test
	public void rejectsCorruptData() throws Exception {
		final byte[] data = jpeg(new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB));
		int sos = 2;
		while ((data[sos + 1] & 0xFF) != 0xDA) sos += 2 + ((data[sos + 2] & 0xFF) << 8 | data[sos + 3] & 0xFF);
		final int scan = sos + 2 + ((data[sos + 2] & 0xFF) << 8 | data[sos + 3] & 0xFF);
		final byte[] truncated = new byte[scan];
		System.arraycopy(data, 0, truncated, 0, scan);
		assertThrows(RuntimeException.class, () -> new JpegDecoder(truncated).decode());
		Random random = new Random(1);
		for (int i = scan; i < data.length - 2; i++) data[i] = (byte) random.nextInt(256);
		assertThrows(RuntimeException.class, () -> new JpegDecoder(data).decode());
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
				int e = grey ? expected.getRaster().getSample(x, y, 0) * 0x010101 : expected.getRGB(x, y);
				for (int shift = 0; shift < 24; shift += 8)
					error += Math.abs((rgb[y * w + x] >> shift & 0xFF) - (e >> shift & 0xFF));
			}
		double mean = error / (3.0 * w * h);
		assertTrue("mean abs error " + mean, mean < 6);
	}
}
