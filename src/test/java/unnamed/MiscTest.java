/*
 * Drives one emulated browser through several features against a local site: the update prompt and
 * its ssupdata record, the more-options list, the calendar overlay shown while '#' is held, full
 * screen and the exit prompt, addresses handed to the platform, and touch input. A MicroEmulator
 * message listener collects each handed-on address in handed, which externalHandler waits on. The
 * tests share the browser started once in start() and the static BrowserScreen state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.jalrenex.SSC;

/** More options, calendar, full screen and exit prompt, the external handler, touch. */
public class MiscTest {
	/**
	 * The site's root address, from the same Site setup ExitTest uses.
	 */
	static String base;
	/** The addresses MicroEmulator was asked to hand to the platform (platformRequest). */
	static final Vector<String> handed = new Vector<String>();

	/** Pages: a.html (tel:, https:, b.html, a binary, 30 lines to scroll), b.html, c.html (a text field, sets a cookie), x.bin. */
	static Site site() throws Exception {
		// The 30 paragraphs make the page tall enough for the touch test to scroll it by 60.
		StringBuilder a = new StringBuilder("<html><head><title>/a.html</title></head><body><a href=\"tel:5551234\">Call</a><br/>"
				+ "<a href=\"https://127.0.0.1:9/s\">Secure</a><br/><a href=\"/b.html\">To B</a><br/><a href=\"/x.bin\">Binary</a><br/>");
		for (int i = 0; i < 30; i++) a.append("<p>line ").append(i).append("</p>");
		return new Site().page("/a.html", a + "B</body></html>").page("/b.html", "<html><head><title>/b.html</title></head><body>B</body></html>")
				.page("/c.html", "<form action=\"/b.html\"><input type=\"text\" name=\"user\"/></form>B")
				.reply("/c.html", 200, "Set-Cookie", "sid=k42; path=/").page("/x.bin", "application/octet-stream", new byte[] {1, 2});
	}

	@BeforeClass
	public static void start() throws Exception {
		base = site().url("/");
		// Only messages carrying the marker text after position 0 count, and the text after "URL:
		// " is stored as the address.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				if (text.indexOf("handle the following URL: ") > 0) handed.add(text.substring(text.indexOf("URL: ") + 5));
			}
		});
		Phone.browser("127.0.0.1:9");
	}

	static int updateMode() throws Exception {
		// A missing record 1 is added as 0, so a fresh store reads as mode 0 instead of failing on
		// getRecord.
		RecordStore rs = RecordStore.openRecordStore("ssupdata", true);
		if (rs.getNumRecords() == 0) rs.addRecord(new byte[] {0}, 0, 1);
		int b = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return b;
	}

	static void waitHanded(String url) throws Exception {
		// Polls up to 100 times at 50 ms; remove both proves the address arrived and drops it, so
		// the next check needs a new hand-off.
		for (int i = 0; i < 100 && !handed.contains(url); i++) Thread.sleep(50);
		assertTrue(url + " in " + handed, handed.remove(url));
	}

	/** The calendar's time line: hours, minutes, the day of the week (Sunday shown apart). */
	static String clock() {
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK is 1 for Sunday, so d is 0 for Sunday, which gets a fixed character, and 1
		// to 6 for Monday to Saturday.
		int d = c.get(Calendar.DAY_OF_WEEK) - 1;
		return String.format("\n%02d:%02d\u041d\u0435\u0434\u0435\u043b\u044f%s\n", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), d == 0 ? "\u65e5" : "" + d);
	}

	/** Build issue: the first-start prompt stores No as 2 and Yes as 1 in ssupdata, then shows the browser. */
	@Test
	public void updatePromptStoresChoice() throws Exception {
		updateMode(); // record 1 as a start makes it (LoadTask)
		String[] labels = {"\u041d\u0435\u0442", "\u0414\u0430"};
		for (int i = 0; i < 2; i++) {
			// The first label stores 2 and the second 1, hence 2 - i, and after each choice SSC.hb
			// must be current again.
			SSC.display.setCurrent(new UpdatePromptForm());
			Phone.waitFor(UpdatePromptForm.class);
			Phone.command(labels[i]);
			assertEquals(2 - i, updateMode());
			assertSame(SSC.hb, Phone.waitFor(BrowserScreen.class));
		}
	}

	/** More options 3 switches the stored update mode 1 <-> 2; 6 shows the version the JAD and manifest carry. */
	@Test
	public void moreOptionsUpdateModeAndHelp() throws Exception {
		int mode = updateMode();
		MoreOptionsList list = Phone.moreOptions(3);
		// The expected value comes from the mode read just before, so the test passes from either
		// starting mode; any mode other than 1 expects 1.
		assertEquals(mode == 1 ? 2 : 1, mode = updateMode());
		Phone.select(list, 3);
		assertEquals(mode == 1 ? 2 : 1, mode = updateMode());
		Phone.select(list, 6);
		// The version is MIDlet-Version from target/browser.jad, followed by a fixed character;
		// the loop polls up to 5 s for an Alert containing it.
		String version = "\u0432\u0435\u0440\u0441\u0438\u044f: "
				+ new java.util.Properties() {{ load(new java.io.FileReader("target/browser.jad")); }}.getProperty("MIDlet-Version") + "\u041e";
		for (int i = 0; i < 100 && !(Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().indexOf(version) > 0); i++)
			Thread.sleep(50);
		assertTrue(((Alert) Phone.current()).getString().indexOf(version) > 0);
		SSC.midlet.returnHtmlBrowser();
	}

	/** Holding '#' shows date, time, the countdown to the settings' date, tabs and memory. */
	@Test
	public void calendarOverlay() throws Exception {
		Phone.key('#');
		// keyRepeated stands for holding '#', which shows the overlay.
		SSC.hb.keyRepeated('#');
		// The clock is read before the screen, and the minute may turn between the reads, so
		// either the earlier time or a fresh one is accepted.
		String before = clock(), text = Phone.screenText();
		Calendar now = Calendar.getInstance();
		// Whole days since a fixed instant in epoch milliseconds; integer division by 86400000
		// drops the part of the current day.
		long days = (System.currentTimeMillis() - 1304179200000L) / 86400000L;
		assertTrue(text, text.indexOf(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "\n") >= 0);
		assertTrue(text, text.indexOf(before) >= 0 || text.indexOf(clock()) >= 0);
		assertTrue(text, text.indexOf("\u0414\u0435\u043d\u044c \u0442\u0440\u0443\u0434\u0430 2011\n\u041f\u0440\u043e\u0448\u0435\u043b" + days + "\u5929\n") > 0);
		// The 1-based position of the current tab over the tab count must appear twice, the first
		// time followed by memory in k.
		String tabs = (BrowserScreen.tabs.indexOf(SSC.hb.currentTab) + 1) + "/" + BrowserScreen.tabs.size();
		assertTrue(text, text.matches("(?s).*\n" + tabs + " \\d+/\\d+k\n" + tabs + "\n.*"));
		// Key 5 closes the overlay, so its date line is gone.
		Phone.key('5');
		assertFalse(Phone.screenText().indexOf("2011\n") >= 0);
	}

	/** Main '#' toggles full screen; extra '#' shows the exit prompt with traffic, '#' goes back. */
	@Test
	public void fullScreenAndExitPrompt() throws Exception {
		// height_move grows in full screen, and the bar with the back label disappears; two more
		// '#' presses restore both.
		int rows = SSC.height_move;
		String back = "\u041d\u0430\u0437\u0430\u0434\n";
		assertTrue(Phone.screenText().indexOf(back) >= 0);
		Phone.key('#');
		Phone.key('#');
		assertTrue(SSC.height_move > rows);
		assertFalse(Phone.screenText().indexOf(back) >= 0);
		Phone.key('#');
		Phone.key('#');
		assertEquals(rows, SSC.height_move);
		assertTrue(Phone.screenText().indexOf(back) >= 0);
		// Extra menu then '#' opens the exit prompt without leaving.
		Phone.key('1');
		Phone.key('#');
		String text = Phone.screenText();
		assertTrue(text, text.indexOf("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0431\u0440\u0430\u0443\u0437\u0435\u0440?\n") >= 0);
		// Traffic is (directBytes + cachedBytes) / 1000 by integer division, so 12345 plus 3000
		// bytes shows 15KB.
		assertTrue(text, text.indexOf("\u0434\u043e\u0441\u0442\u0443\u043f\u0430:"
				+ (BrowserScreen.directBytes + BrowserScreen.cachedBytes) / 1000 + "KB\n") > 0);
		assertTrue(text, text.indexOf("*-\u0412\u044b\u0445\u043e\u0434\n#-\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c\n") >= 0);
		Phone.key('#');
		assertFalse(Phone.screenText().indexOf("\u0417\u0430\u043a\u0440\u044b\u0442\u044c") >= 0);
	}

	/** tel: and https: links, non-page content and extra 3 go to the form, whose call hands the address on. */
	@Test
	public void externalHandler() throws Exception {
		// Key 0 opens the start page index.txt; extra 3 there leaves the browser current because
		// the address is not http.
		Phone.key('0');
		Phone.waitPage("index.txt");
		Phone.key('1');
		Phone.key('3');
		assertSame(SSC.hb, Phone.current()); // the start page is not http: no form
		Phone.open(base + "a.html");
		String[] targets = {"tel:5551234", "https://127.0.0.1:9/s", base + "x.bin", base + "a.html"};
		for (String url : targets) {
			// a.html itself goes through extra 3, while each link target is reached by focusing
			// its link and pressing 5.
			if (url.endsWith("a.html")) {
				Phone.key('1');
				Phone.key('3');
			} else {
				Phone.focus(url);
				Phone.key('5');
			}
			Phone.waitFor(ExternalPageForm.class);
			// The form's call command must hand exactly this address on, which waitHanded checks.
			Phone.command("\u0412\u044b\u0437\u043e\u0432");
			Phone.waitFor(BrowserScreen.class);
			waitHanded(url);
		}
	}

	/** Tap a link, swipe back/forward, drag to scroll, hold for a background tab, the button bar. */
	@Test
	public void touch() throws Exception {
		Phone.open(base + "a.html");
		int[] p = Phone.pointOf(base + "b.html");
		SSC.hb.pointerPressed(p[0], p[1]);
		SSC.hb.pointerReleased(p[0], p[1]);
		Phone.waitPage("b.html");
		int w = SSC.width, h = SSC.height;
		// A swipe from left to right goes back, and one from right to left goes forward.
		SSC.hb.pointerPressed(10, h / 2);
		SSC.hb.pointerReleased(w - 40, h / 2);
		Phone.waitPage("a.html");
		SSC.hb.pointerPressed(w - 40, h / 2);
		SSC.hb.pointerReleased(10, h / 2);
		Phone.waitPage("b.html");
		Phone.open(base + "a.html");
		// Pressing, waiting 100 ms and dragging up 60 pixels scrolls the page offset by the same
		// 60; the reverse drag returns it to 0.
		SSC.hb.pointerPressed(w / 2, h - 40);
		Thread.sleep(100);
		SSC.hb.pointerDragged(w / 2, h - 100);
		SSC.hb.pointerReleased(w / 2, h - 100);
		assertEquals(60, Phone.page().offset);
		SSC.hb.pointerPressed(w / 2, h - 100);
		Thread.sleep(100);
		SSC.hb.pointerDragged(w / 2, h - 40);
		SSC.hb.pointerReleased(w / 2, h - 40);
		assertEquals(0, Phone.page().offset);
		int tabs = BrowserScreen.tabs.size();
		p = Phone.pointOf(base + "b.html");
		SSC.hb.pointerPressed(p[0], p[1]);
		java.lang.reflect.Field taps = BrowserScreen.class.getDeclaredField("tapCount");
		taps.setAccessible(true);
		// The private tapCount is polled until it reaches 2, up to 5 s, before release; the hold
		// then adds a tab after the current one that loads b.html while the current tab stays on
		// a.html.
		for (int i = 0; i < 100 && taps.getInt(SSC.hb) < 2; i++) Thread.sleep(50);
		SSC.hb.pointerReleased(p[0], p[1]);
		assertEquals(tabs + 1, BrowserScreen.tabs.size());
		assertTrue(Phone.page().url.endsWith("a.html"));
		BrowserCanvas tab = (BrowserCanvas) BrowserScreen.tabs.elementAt(BrowserScreen.tabs.indexOf(SSC.hb.currentTab) + 1);
		for (int i = 0; i < 100 && !(base + "b.html").equals(tab.getUrl()); i++) Thread.sleep(50);
		assertEquals(base + "b.html", tab.getUrl());
		// Pressing the lowest button shows the main menu's items, and release leaves the menu with
		// its '#' hint; a tap at the very corner closes it, and the background tab still exists.
		int y = h - BrowserScreen.bottomOffset - 2; // the lowest button: the main menu
		SSC.hb.pointerPressed(w - 2, y);
		assertTrue(Phone.screenText().matches("(?s).*\u041e\u0432\u043e\u0449\u0438\n\u041a\u0438\u0441\u0442\u044c\n\u041f\u0435\u0440\u0432\u044b\u0439\n\u041e\u043a\u043d\u043e\n.*"));
		SSC.hb.pointerReleased(w - 2, y);
		assertTrue(Phone.screenText().indexOf("#-\u041f\u043e\u043b\u043d. \u044d\u043a\u0440.\n") >= 0);
		SSC.hb.pointerPressed(w - 2, h - 2);
		SSC.hb.pointerReleased(w - 2, h - 2);
		assertFalse(Phone.screenText().indexOf("#-\u041f\u043e\u043b\u043d") >= 0);
		assertNotEquals(-1, BrowserScreen.tabs.indexOf(tab));
	}
}
