package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;

/** The page cache on and off (extra 2); the next page read ahead (settings). */
public class CacheTest {
	static Site site;

	@BeforeClass
	public static void start() throws Exception {
		site = new Site().page("/c.html", "<title>C</title><a href=\"d.html\">d</a>").page("/d.html", "<title>D</title>")
				.page("/ch1.html", "<p>Chapter one</p><a href=\"ch2.html\">\u4e0b\u4e00\u9875</a> <a href=\"d.html\">more</a>")
				.page("/ch2.html", "<title>Two</title><a href=\"ch3.html\">\u4e0b\u4e00\u9875</a>").page("/ch3.html", "<a href=\"ch4.html\">\u4e0b\u4e00\u9875</a>");
		Phone.browser("127.0.0.1:9");
	}

	/** Follows link n of the current page with keys. */
	static PageData follow(int n, String url) throws Exception {
		Phone.focus(n);
		Phone.key('5');
		return Phone.waitPage(url);
	}

	@Test
	public void cacheOnOffAndReadAhead() throws Exception {
		Phone.open(site.url("/c.html"));
		follow(0, "/d.html");
		Phone.key('7');
		Phone.waitPage("/c.html");
		follow(0, "/d.html");
		assertEquals(1, site.count("/c.html"));
		assertEquals(1, site.count("/d.html"));

		Phone.key('1');
		Phone.key('2');
		assertTrue(ResourceCache.disabled);
		Phone.key('7');
		Phone.waitPage("/c.html");
		follow(0, "/d.html");
		assertEquals(2, site.count("/c.html"));
		assertEquals(2, site.count("/d.html"));
		Phone.key('1');
		Phone.key('2');
		assertTrue(!ResourceCache.disabled);

		// read-ahead is on from the first run: the "next page" link is fetched before it is followed
		Phone.open(site.url("/ch1.html"));
		Phone.until("read ahead", () -> ResourceCache.getEntry(site.url("/ch2.html")) != null);
		assertEquals("Two", follow(0, "/ch2.html").title);
		Phone.until("read ahead", () -> site.count("/ch3.html") == 1);
		assertEquals(1, site.count("/ch2.html"));

		// read-ahead switched off in the settings
		SettingsForm form = SettingsTest.open();
		assertTrue(BrowserScreen.readAhead);
		((ChoiceGroup) form.get(6)).setSelectedIndex(1, true);
		Phone.command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c");
		Phone.waitFor(Alert.class);
		assertTrue(!BrowserScreen.readAhead);
		SSC.midlet.returnHtmlBrowser();
		Phone.open(site.url("/ch3.html?off"));
		Thread.sleep(1000);
		assertEquals(0, site.count("/ch4.html"));
	}

	@Test
	public void rule_imageCacheCountsEachImageOnceAndEmptiesWhenCleared() throws Exception {
		int limit = (int) BrowserScreen.imageCacheBytes;
		ResourceCache.addData(new CachedData("http://h/big.png", new byte[limit]));
		// the cache off (extra 2) clears it, then on again
		Phone.key('1');
		Phone.key('2');
		Phone.key('1');
		Phone.key('2');
		// an image seen again, as a page shown again adds it, then one that fills the cache
		ResourceCache.addData(new CachedData("http://h/a.png", new byte[10]));
		ResourceCache.addData(new CachedData("http://h/a.png", new byte[10]));
		ResourceCache.addData(new CachedData("http://h/b.png", new byte[limit - 15]));
		ResourceCache.addData(new CachedData("http://h/c.png", new byte[1]));
		assertNotNull(ResourceCache.getData("http://h/a.png"));
	}
}
