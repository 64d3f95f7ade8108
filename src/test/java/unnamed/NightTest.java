package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Night mode (extra 5) and brightness (extra *) change the colours and the backlight level. */
public class NightTest {
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** The last level the backlight stand-in printed, -1 for none. */
	static int light() {
		String s = out.toString();
		int i = s.lastIndexOf("DeviceControl.setLights 0 ");
		return i < 0 ? -1 : Integer.parseInt(s.substring(i + 26, s.indexOf('\n', i)).trim());
	}

	@Test
	public void nightModeAndBrightness() throws Exception {
		Phone.browser("127.0.0.1:9");
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true) {
			public void println(String s) {
				super.println(s);
				console.println(s);
			}
		});
		String stored = Phone.record("ssinfo", 1);
		int day = BrowserScreen.textColor;
		Phone.key('1');
		Phone.key('5');
		assertEquals(0x3F4955, BrowserScreen.textColor);
		assertEquals(0x0B0C10, BrowserScreen.bgColor);
		assertEquals(10, light());
		Phone.key('1');
		Phone.key('5');
		assertEquals(day, BrowserScreen.textColor);
		assertEquals(80, light());
		assertEquals(stored, Phone.record("ssinfo", 1));

		// brightness steps 4 -> 5 -> 0 (wraps), backlight at step*20
		Phone.key('1');
		Phone.key('*');
		assertEquals(100, light());
		Phone.key('1');
		Phone.key('*');
		assertEquals(0, light());
	}
}
