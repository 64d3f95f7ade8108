/*
 * Opens a meta-refresh page and a WML ontimer page in one tab and waits for each to move on by
 * itself. It then opens a second tab and sets it to reload every second through the extra 7 form.
 * The site's request count shows that reloads happen and that they stop once that tab is closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;

/** Auto-refresh (extra 7), meta refresh and WML ontimer; closing a refreshing tab. */
public class RefreshTest {
	static Site site;

	@BeforeClass
	public static void start() throws Exception {
		site = new Site().page("/count.html", "<p>counted</p>").page("/after.html", "<title>After</title>")
				.page("/meta.html", "<html><head><meta http-equiv=\"refresh\" content=\"1;url=after.html\"/></head><body>wait</body></html>")
				.page("/timer.wml", "text/vnd.wap.wml", "<wml><card ontimer=\"/after.wml\" title=\"T\"><timer value=\"10\"/><p>wait</p></card></wml>".getBytes())
				.page("/after.wml", "text/vnd.wap.wml", "<wml><card title=\"Later\"><p>moved on</p></card></wml>".getBytes());
		Phone.browser("127.0.0.1:9");
	}

	@Test
	public void refreshesCountDownAndMoveOn() throws Exception {
		SSC.hb.currentTab.open(site.url("/meta.html"));
		assertEquals("After", Phone.waitPage("/after.html").title);
		SSC.hb.currentTab.open(site.url("/timer.wml"));
		assertEquals("Later", Phone.waitPage("/after.wml").title);

		// a second tab reloads its page every second
		BrowserCanvas first = SSC.hb.currentTab;
		Phone.key('#');
		Phone.key('1');
		// The new tab replaces currentTab asynchronously, so the test waits for the switch.
		Phone.until("new tab", () -> SSC.hb.currentTab != first);
		Phone.waitPage("index.txt");
		Phone.open(site.url("/count.html"));
		Phone.key('1');
		Phone.key('7');
		AutoRefreshForm form = (AutoRefreshForm) Phone.waitFor(AutoRefreshForm.class);
		((TextField) form.get(0)).setString("1");
		Phone.command("\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u044f\u0442\u044c ");
		Phone.waitFor(BrowserScreen.class);
		// At least 3 requests means the first load plus at least two reloads.
		Phone.until("reloaded twice", () -> site.count("/count.html") >= 3);

		// closing it (main 6) leaves the browser working, and the page is no longer fetched
		Phone.key('#');
		Phone.key('6');
		assertSame(first, SSC.hb.currentTab);
		// The count is sampled, then compared again after 1.5 s, which is longer than the
		// one-second interval, so a reload that survived the close would raise it.
		int count = site.count("/count.html");
		Thread.sleep(1500);
		assertEquals(count, site.count("/count.html"));
		// Loading another page shows that the remaining tab still works.
		Phone.open(site.url("/after.html?again"));
	}
}
