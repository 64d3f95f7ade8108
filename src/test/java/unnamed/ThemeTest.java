package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.jalrenex.SSC;

/** The theme editor picks, saves, resets and copies colours; the copied link applies them. */
public class ThemeTest {
	static ColorPickerCanvas picker() throws Exception {
		Phone.waitFor(MoreOptionsList.class);
		Phone.select(1);
		return (ColorPickerCanvas) Phone.waitFor(ColorPickerCanvas.class);
	}

	/** The stored theme's colours. */
	static String theme() throws Exception {
		String s = "";
		for (String c : Phone.record("ssinfo", 1).split("__\\|__")[1].split("/")) s += Integer.parseInt(c, 16) + " ";
		return s;
	}

	@Test
	public void pickSaveDefaultAndCopiedLinkApplies() throws Exception {
		Phone.browser("127.0.0.1:9");
		String defaults = theme();
		Phone.key('1');
		Phone.key('0');
		ColorPickerCanvas c = picker();
		int right = c.getKeyCode(Canvas.RIGHT), down = c.getKeyCode(Canvas.DOWN);
		// first colour: blue +3 coarse steps, then red +4
		for (int i = 0; i < 3; i++) c.keyPressed(right);
		c.keyPressed(down);
		c.keyPressed(down);
		for (int i = 0; i < 4; i++) c.keyPressed(right);
		Method value = ColorPickerCanvas.class.getDeclaredMethod("formatValue", int.class);
		value.setAccessible(true);
		assertEquals("128", value.invoke(c, 128));
		Phone.command("\u041d\u0435\u0445");
		assertEquals("80", value.invoke(c, 128));
		Phone.command("\u0422\u043e\u0447\u043d\u0430\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430");
		c.keyPressed(right);
		Phone.command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c");
		assertEquals(0x810060, BrowserScreen.textColor);
		String picked = 0x810060 + defaults.substring(defaults.indexOf(' '));
		assertEquals(picked, theme());

		// the editor opens on the stored colours; copy the theme link
		picker();
		Phone.command("\u041a\u043e\u043f\u0438\u044f");
		String link = BrowserScreen.clipboard;
		// back to the default palette, saved
		c = picker();
		Phone.command("\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e");
		Phone.command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c");
		assertEquals(0, BrowserScreen.textColor);
		assertEquals(defaults, theme());

		// opening the copied link applies its theme (gateway only, so no other host is tried)
		SSC.midlet.returnHtmlBrowser();
		BrowserScreen.networkMode = 1;
		SSC.hb.currentTab.open(link);
		assertEquals(0x810060, BrowserScreen.textColor);
		assertEquals(picked, theme());

		// with the settings record gone the editor opens on the default colours
		javax.microedition.rms.RecordStore.deleteRecordStore("ssinfo");
		Phone.key('1');
		Phone.key('0');
		picker();
	}
}
