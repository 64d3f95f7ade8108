package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;

/** The settings form stores each field in ssinfo and applies it at once and at the next start. */
public class SettingsTest {
	/**
	 * The label of the form's save command, looked up by Phone.command.
	 */
	static final String SAVE = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c";

	@BeforeClass
	public static void start() throws Exception {
		Phone.browser("127.0.0.1:9");
	}

	static SettingsForm open() throws Exception {
		// Returning to the browser first makes the More options key presses reach the canvas,
		// whatever screen the previous step left shown.
		SSC.midlet.returnHtmlBrowser();
		Phone.waitFor(BrowserScreen.class);
		Phone.moreOptions(0);
		return (SettingsForm) Phone.waitFor(SettingsForm.class);
	}

	@Test
	public void savedFieldsAreStoredAndAppliedNowAndAfterRestart() throws Exception {
		String before = Phone.record("ssinfo", 1);
		SettingsForm f = open();
		assertEquals("\u0414\u0435\u043d\u044c \u0442\u0440\u0443\u0434\u0430 2011", ((TextField) f.get(0)).getString());
		((TextField) f.get(0)).setString("Trip");
		DateField date = (DateField) f.get(1);
		date.setDate(new Date(1735689600000L));
		// network, font, image mode, cookies, prefetch, transcoder, underline, start page, full screen
		int[] choice = {2, 3, 4, 5, 6, 7, 8, 10, 11}, pick = {2, 3, 2, 1, 1, 1, 1, 1, 0};
		// ChoiceGroup choice[i] gets option pick[i]; for example, field 3 (font) gets option 3.
		for (int i = 0; i < choice.length; i++) ((ChoiceGroup) f.get(choice[i])).setSelectedIndex(pick[i], true);
		// line spacing, margin, connections, page cache, image cache
		int[] text = {12, 13, 14, 15, 16};
		String[] value = {"7", "3", "4", "12", "300"};
		for (int i = 0; i < text.length; i++) ((TextField) f.get(text[i])).setString(value[i]);
		Phone.command(SAVE);
		Phone.waitFor(Alert.class);
		String colors = before.split("__\\|__")[1];
		// Digit 0 is network mode 2 and digit 10 is line spacing 7, as the restart check reads it.
		// The colour segment is copied from the old record because the form leaves it alone, and
		// the image cache 300 is stored as typed.
		String stored = "232111101473__|__" + colors + "__|__" + date.getDate().getTime() + "__|__Trip__|__12__|__300__|__";
		assertEquals(stored, Phone.record("ssinfo", 1));
		assertApplied(date.getDate().getTime());

		// a restart: the defaults are in force, then loadSettings reads the store
		SSC.hb.applySettings(StringUtil.split(before, "__|__"));
		assertEquals(before.charAt(10) - '0', BrowserScreen.rowSpacing);
		try {
			// loadSettings applies the stored record before its last step throws, so the
			// assertions that follow still see the saved values.
			SSC.hb.loadSettings();
		} catch (IllegalThreadStateException e) {
			// its last step starts the tick thread, which runs already in this JVM
		}
		assertApplied(date.getDate().getTime());
		// The reopened form is filled from the store: the title, font option 3 and image cache
		// text "300" come back.
		f = open();
		assertEquals("Trip", ((TextField) f.get(0)).getString());
		assertEquals(3, ((ChoiceGroup) f.get(3)).getSelectedIndex());
		assertEquals("300", ((TextField) f.get(16)).getString());
	}

	static void assertApplied(long date) throws Exception {
		assertEquals(2, BrowserScreen.networkMode);
		assertEquals(Font.SIZE_LARGE | Font.STYLE_PLAIN, BrowserScreen.font.getSize() | BrowserScreen.font.getStyle());
		// The row height is the font height plus the saved line spacing of 7.
		assertEquals(BrowserScreen.font.getHeight() + 7, BrowserScreen.rowHeight);
		assertEquals(2, BrowserScreen.imageMode);
		assertEquals(false, BrowserScreen.cookiesEnabled); // cookies off
		assertEquals(false, BrowserScreen.readAhead); // no prefetch
		assertEquals(1, BrowserScreen.transcoder);
		assertEquals(false, BrowserScreen.officialStartPage); // own start page
		assertEquals(true, BrowserScreen.fullScreen); // full screen
		assertEquals(false, BrowserScreen.showUnderline); // no underline
		assertEquals(4, get(null, "poolSize"));
		assertEquals(3, BrowserScreen.sideMargin);
		assertEquals(12, BrowserScreen.maxWindows);
		// The image cache field is in thousands of bytes: 300 becomes 300000.
		assertEquals(300000L, BrowserScreen.imageCacheBytes);
		assertEquals(date, get(SSC.hb, "expiryTime"));
		assertEquals("Trip", get(SSC.hb, "eventTitle"));
	}

	/**
	 * Reads a BrowserScreen field that is not public; pass null for a static field or an instance
	 * for an instance field.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = BrowserScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void emptyOrZeroFieldsAreRefusedAndNothingStored() throws Exception {
		// The expected alert title for each round, paired by index with field and bad; the first
		// and last entries are the same string.
		String[] title = {"\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0445\u043e\u0434\u0430",
				"\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u044d\u0448\u0430 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f",
				"\u0412\u044d\u0431 \u043e\u0448\u0438\u0431\u043a\u0438 \u043a\u044d\u0448\u0430",
				"\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0442\u043d\u043e\u0433\u043e \u0432\u0445\u043e\u0434\u044f\u0449\u0435\u0433\u043e \u043e\u0442\u0441\u0447\u0435\u0442\u0430",
				"\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0445\u043e\u0434\u0430"};
		// Following the first test's mapping, these are connections, image cache, page cache,
		// title and margin.
		int[] field = {14, 16, 15, 0, 13};
		String[] bad = {"0", "", "0", "", ""};
		String stored = Phone.record("ssinfo", 1);
		int spacing = BrowserScreen.rowSpacing;
		for (int i = 0; i < field.length; i++) {
			// the options link of the start page opens the same list
			SSC.midlet.returnHtmlBrowser();
			// The form is reached by address here instead of by keys.
			SSC.hb.currentTab.open("ss://do/config");
			Phone.waitFor(MoreOptionsList.class);
			Phone.select(0);
			SettingsForm f = (SettingsForm) Phone.waitFor(SettingsForm.class);
			((TextField) f.get(12)).setString(String.valueOf((spacing + 1) % 10));
			((TextField) f.get(field[i])).setString(bad[i]);
			Phone.command(SAVE);
			assertEquals(title[i], ((Alert) Phone.waitFor(Alert.class)).getTitle());
			assertEquals(stored, Phone.record("ssinfo", 1));
			assertEquals(spacing, BrowserScreen.rowSpacing);
		}
	}
}
