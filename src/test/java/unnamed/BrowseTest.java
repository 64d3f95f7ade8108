package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jalrenex.SSC;

/** Browsing through the keys and menus of BrowserScreen, on pages from a local server (direct mode). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {
	static final String OPEN = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c", OK = "\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c",
			PASTE = "* \u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", BACK = "\u041d\u0430\u0437\u0430\u0434",
			EDIT = "\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c", DELETE = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c";
	static final int STAR = 42, HASH = 35;
	static final CountDownLatch slow = new CountDownLatch(1);
	static Site site;
	static String base;

	static void page(String path, String title, String body) {
		// A body that starts with <meta stays in the head, so it must close the head and open the
		// body itself, as the /r page does.
		site.page(path, "<html><head><title>" + title + "</title>" + (body.startsWith("<meta") ? "" : "</head><body>") + body + "</body></html>");
	}

	@BeforeClass
	public static void start() throws Exception {
		site = new Site();
		page("/a", "Page A", "<p>Hello from page A with text</p><a href=\"/b\">To B</a><br/><a href=\"/c\">To C</a><br/><a href=\"/long\">Long</a>");
		page("/b", "Page B", "<p>This is page B here</p><a href=\"/c\">To C</a>");
		page("/c", "Page C", "<p>Page C, see http://127.0.0.1/x for more</p><a href=\"/a\">To A</a>");
		StringBuilder lines = new StringBuilder();
		// Sixty paragraphs make /long taller than the screen, which job2's scrolling checks need.
		for (int i = 0; i < 60; i++) lines.append("<p>Line number ").append(i).append(" of the page</p>");
		page("/long", "Long", lines + "<a href=\"/a\">End</a>");
		page("/form", "Form", "<form action=\"/b\"><input type=\"text\" name=\"q\" value=\"x\"/><input type=\"submit\" value=\"Go\"/></form>");
		page("/slow", "Slow", "<p>late</p>");
		// The /slow answer is tied to the latch, which job2 counts down only after the load has
		// been stopped.
		site.hold("/slow", slow);
		page("/r", "Redirect", "<meta http-equiv=\"refresh\" content=\"3;url=/gone\"/></head><body><img src=\"/img\"/><p>moving</p>");
		site.page("/img", "image/png", new byte[0]);
		base = site.url("");
		Phone.browser("127.0.0.1:9");
	}

	/** Key presses on the browser, once it is on screen. */
	static void keys(int... codes) throws Exception {
		Phone.waitFor(BrowserScreen.class);
		for (int c : codes) Phone.key(c);
	}

	/** Opens the address and puts the focus on its first link. */
	static PageData open(String path) throws Exception {
		SSC.hb.currentTab.open(base + path);
		Phone.waitPage(path);
		keys(50, 50, 50);
		return Phone.page();
	}

	static TextField field(int i) {
		// Throws ClassCastException, failing the test, if the current screen is not a Form or item
		// i is not a TextField.
		return (TextField) ((Form) Phone.current()).get(i);
	}

	/** Leaves the Alert on screen for the given screen, as its dismiss key would. */
	static void dismiss(javax.microedition.lcdui.Displayable back) throws Exception {
		Phone.waitFor(Alert.class);
		SSC.display.setCurrent(back);
		Phone.waitFor(back.getClass());
	}

	static void browser() throws Exception {
		SSC.midlet.returnHtmlBrowser();
		Phone.waitFor(BrowserScreen.class);
	}

	static UrlInputForm addressForm() throws Exception {
		Phone.waitFor(BrowserScreen.class);
		// Hash then 0 opens the access method list, and its first entry leads to the address form.
		keys(HASH, 48);
		Phone.waitFor(AccessMethodList.class);
		Phone.select(0);
		return (UrlInputForm) Phone.waitFor(UrlInputForm.class);
	}

	@Test
	public void job1_typedAddressesAreKeptAndOffered() throws Exception {
		UrlInputForm f = addressForm();
		Phone.command(OPEN); // nothing typed, nothing kept yet: refused
		dismiss(f);
		field(0).setString(base + "/a");
		Phone.command(OPEN);
		Phone.waitPage("/a");
		addressForm();
		field(0).setString(base + "/b");
		Phone.command(OPEN);
		Phone.waitPage("/b");
		addressForm();
		// Item 1 of the form lists kept addresses newest first, so /b, typed last, comes before
		// /a.
		ChoiceGroup kept = (ChoiceGroup) ((Form) Phone.current()).get(1);
		assertEquals(2, kept.size());
		assertEquals(base + "/b", kept.getString(0));
		kept.setSelectedIndex(1, true); // an empty field opens the chosen one
		Phone.command(OPEN);
		Phone.waitPage("/a");
	}

	@Test
	public void job2_moveAroundAndThroughPages() throws Exception {
		open("/a");
		keys(56, 56, 50); // focus down twice, up once: "To C"
		keys(53);
		Phone.waitPage("/c");
		keys(55);
		Phone.waitPage("/a");
		keys(57);
		Phone.waitPage("/c");
		keys(55);
		// Going back restores the focus the page had when it was left: index 1, the To C link.
		assertEquals(1, Phone.waitPage("/a").focusIndex);
		keys(56, 53);
		PageData p = Phone.waitPage("/long");
		keys(54, 54);
		// As the offsets show, each 6 scrolls down by height_move and 4 scrolls back up by one
		// step.
		assertEquals(2 * SSC.height_move, p.offset);
		keys(52);
		assertEquals(SSC.height_move, p.offset);
		// Hash then 9 jumps to the last screen and, pressed again, back to the top.
		keys(HASH, 57);
		assertEquals(p.length - SSC.height_move, p.offset);
		keys(HASH, 57);
		assertEquals(0, p.offset);
		int before = site.count("/long");
		// Star reloads the page, so the server sees one more request for /long.
		keys(STAR);
		Phone.waitPage("/long");
		assertEquals(before + 1, site.count("/long"));
		keys(55);
		Phone.waitPage("/a");
		SSC.hb.currentTab.open(base + "/slow");
		Phone.until("asked", () -> site.count("/slow") == 1);
		// Hash then 3 stops the load, leaving loadState 0 before the held answer is released.
		keys(HASH, 51);
		assertEquals(0, SSC.hb.currentTab.loadState);
		slow.countDown(); // the late answer does not replace the page
		Thread.sleep(1000);
		assertEquals(base + "/a", Phone.page().url);
	}

	@Test
	public void job3_tabs() throws Exception {
		keys(49, 54); // close the others: one tab left
		open("/a");
		BrowserCanvas first = SSC.hb.currentTab;
		// Hash then 1 opens a new current tab on the start page; 3 then returns to the first tab.
		keys(HASH, 49);
		Phone.waitPage("index.txt");
		assertEquals(2, BrowserScreen.tabs.size());
		keys(51);
		assertSame(first, SSC.hb.currentTab);
		keys(49, 49); // the focused link "To B" in a background tab
		assertEquals(3, BrowserScreen.tabs.size());
		assertSame(first, SSC.hb.currentTab);
		keys(51);
		Phone.waitPage("/b");
		// Hash then 6 closes the current tab, here the /b one, and the start page tab becomes
		// current.
		keys(HASH, 54);
		assertEquals(2, BrowserScreen.tabs.size());
		Phone.waitPage("index.txt");
		keys(49, 54);
		assertEquals(1, BrowserScreen.tabs.size());
		keys(HASH, 54); // the only tab stays
		assertEquals(1, BrowserScreen.tabs.size());
		Phone.waitPage("index.txt");
	}

	@Test
	public void job4_bookmarks() throws Exception {
		open("/b");
		// Hash then 4 opens the bookmark form, filled with the page's title and address.
		keys(HASH, 52);
		Phone.waitFor(BookmarkEditForm.class);
		assertEquals("Page B", field(0).getString());
		assertEquals(base + "/b", field(1).getString());
		Phone.command(OK);
		open("/c");
		keys(HASH, 52);
		Form f = (Form) Phone.waitFor(BookmarkEditForm.class);
		field(0).setString("");
		Phone.command(OK); // an empty name is refused, the form stays
		dismiss(f);
		field(0).setString("Cee");
		Phone.command(OK);
		keys(HASH, 50);
		List l = (List) Phone.waitFor(BookmarkList.class);
		assertEquals(2, l.size());
		// The list order is not assumed; b is whichever row holds Page B.
		int b = l.getString(0).equals("Page B") ? 0 : 1;
		Phone.select(b);
		Phone.waitPage("/b");
		keys(HASH, 50);
		l = (List) Phone.waitFor(BookmarkList.class);
		l.setSelectedIndex(1 - b, true);
		Phone.command(EDIT);
		Phone.waitFor(BookmarkEditForm.class);
		field(0).setString("Cee2");
		Phone.command(OK);
		Phone.waitFor(BookmarkList.class);
		assertEquals("Cee2", l.getString(1 - b));
		l.setSelectedIndex(b, true);
		// Deleting Page B leaves only the edited Cee2, which shows when the list is opened again.
		Phone.command(DELETE);
		Phone.command(BACK);
		keys(HASH, 50);
		l = (List) Phone.waitFor(BookmarkList.class);
		assertEquals(1, l.size());
		assertEquals("Cee2", l.getString(0));
		Phone.select(0);
		Phone.waitPage("/c");
	}

	@Test
	public void job5_closedTabsAreSavedAndReopened() throws Exception {
		// Each round opens a new tab, loads the path unless it is null, and closes the tab again,
		// so the saved list should get Long and Page C.
		for (String path : new String[] {"/c", "/long", null}) {
			keys(HASH, 49);
			Phone.waitPage("index.txt");
			if (path != null) open(path);
			keys(HASH, 54); // the start page (not http) is not saved
		}
		keys(48, 50, 50, 50, 56, 53); // home page, its link "Saved pages"
		List l = (List) Phone.waitFor(HistoryList.class);
		// The tab closed most recently is listed first.
		assertEquals("Long", l.getString(0));
		assertEquals("Page C", l.getString(1));
		for (int i = 0; i < l.size(); i++) assertNotEquals("Start page", l.getString(i));
		Phone.select(1);
		Phone.waitPage("/c");
		Phone.waitFor(BrowserScreen.class);
		// Opening this address shows the saved list directly; Page C, reopened above, is no longer
		// second.
		SSC.hb.currentTab.open("ss://do/his100");
		l = (List) Phone.waitFor(HistoryList.class);
		assertEquals("Long", l.getString(0));
		assertNotEquals("Page C", l.size() > 1 ? l.getString(1) : "");
		Phone.command(BACK);
	}

	static String copy(int item) throws Exception {
		keys(HASH, 56);
		Phone.waitFor(CopyListScreen.class);
		Phone.select(item);
		Phone.waitFor(Alert.class);
		browser();
		return BrowserScreen.clipboard;
	}

	@Test
	public void job6_copyAndPaste() throws Exception {
		open("/c");
		// On /c, item 7 gives the address found in the page text; on /a, whose text has none, it
		// gives the fixed message asserted below.
		assertTrue(copy(7).startsWith("http://127.0.0.1/x"));
		open("/a");
		assertEquals(base + "/a", copy(0));
		assertEquals("Page A", copy(1));
		assertEquals("To B", copy(3).trim());
		assertTrue(copy(5).contains("Hello from page A"));
		assertTrue(copy(6).contains("Hello from page A"));
		assertEquals("\u041d\u0438\u043a\u0430\u043a\u043e\u0439 \u0441\u0432\u044f\u0437\u0438. \u041d\u0435 \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u0438\u0437\u0432\u043b\u0435\u0447\u0435\u043d\u044b.", copy(7));
		// Item 2 is the focused link's address, and each form below must offer it through its
		// paste command.
		String link = copy(2);
		assertEquals(base + "/b", link);
		addressForm();
		Phone.command(PASTE);
		assertEquals(link, field(0).getString());
		Phone.command(BACK);
		browser();
		keys(HASH, 52);
		Phone.waitFor(BookmarkEditForm.class);
		Phone.command(PASTE);
		assertEquals(link, field(1).getString());
		Phone.command("\u041e\u0442\u043c\u0435\u043d\u0430");
		keys(49, 52);
		Phone.waitFor(SmsForm.class);
		Phone.command(PASTE);
		assertEquals(link, field(0).getString());
		Phone.command("* " + BACK);
		open("/form");
		// 5 on the focused text input opens the note editor, and the pasted link must end its
		// text.
		keys(53);
		TextBox t = (TextBox) Phone.waitFor(NoteEditor.class);
		Phone.command(PASTE);
		assertTrue(t.getString().endsWith(link));
		Phone.command("* \u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c");
		Phone.waitFor(BrowserScreen.class);
	}

	@Test
	public void rule_anAddressOpenedAgainMovesToTheTopOnceAndCanBeEditedOrDeleted() throws Exception {
		addressForm(); // after job 1: b was typed last, then a was opened again
		ChoiceGroup kept = (ChoiceGroup) ((Form) Phone.current()).get(1);
		assertEquals(2, kept.size());
		assertEquals(base + "/a", kept.getString(0));
		// Edit copies the selected kept address into the field without opening it.
		kept.setSelectedIndex(1, true);
		Phone.command(EDIT);
		assertEquals(base + "/b", field(0).getString());
		kept.setSelectedIndex(0, true);
		// After the delete and two backs, the address form opened again keeps only /b.
		Phone.command(DELETE);
		Phone.command(BACK);
		Phone.waitFor(AccessMethodList.class);
		Phone.command(BACK);
		addressForm();
		kept = (ChoiceGroup) ((Form) Phone.current()).get(1);
		assertEquals(1, kept.size());
		assertEquals(base + "/b", kept.getString(0));
		browser();
	}

	@Test
	public void rule_backOrForwardWithNowhereToGoKeepsTheNextPageInHistory() throws Exception {
		keys(HASH, 49);
		Phone.waitPage("index.txt");
		keys(55, 57); // first and last page of the new tab: nothing happens
		open("/b");
		keys(53);
		Phone.waitPage("/c");
		// Back from /c still reaches /b, so the earlier presses with nowhere to go did not drop
		// history.
		keys(55);
		Phone.waitPage("/b");
		keys(HASH, 54);
	}

	@Test
	public void rule_closeOthersKeepsTheCurrentTabAmongTabsOnTheSamePage() throws Exception {
		// 0 loads the start page in the current tab, so both tabs show index.txt before close
		// others.
		keys(48);
		Phone.waitPage("index.txt");
		keys(HASH, 49);
		Phone.waitPage("index.txt");
		BrowserCanvas current = SSC.hb.currentTab;
		keys(49, 54);
		assertEquals(1, BrowserScreen.tabs.size());
		assertSame(current, BrowserScreen.tabs.elementAt(0));
		assertSame(current, SSC.hb.currentTab);
		open("/a");
	}

	@Test
	public void rule_closedTabDropsItsPendingRedirect() throws Exception {
		keys(HASH, 49);
		Phone.waitPage("index.txt");
		keys(HASH, STAR, HASH, STAR); // pictures load at once: the tab is idle once its picture is in
		open("/r"); // and its redirect still counts down
		// The refresh on /r waits 3 seconds, so it is still pending when the tab is closed.
		assertEquals(1, BrowserScreen.pendingList.size());
		keys(HASH, 54);
		assertTrue(BrowserScreen.pendingList.isEmpty());
		open("/b");
	}
}
