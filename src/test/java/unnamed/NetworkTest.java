/*
 * Checks how pages travel over the network, depending on the network mode digit written by
 * Phone.settings. A local Site is reached through the gateway started in @BeforeClass or directly,
 * and its request log shows the headers each request carried. The tests cover redirects, gzip,
 * cookies, transcoders, error pages, the Refresh header, backup and restore of record stores, a
 * forum session id and a body cut short. All tests share one browser and one site, so each test
 * sets its own settings before it loads anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;
import com.sun.net.httpserver.HttpServer;

import stubs.Gateway;

public class NetworkTest {
	/**
	 * Shared by every test; last and count read the requests it has received.
	 */
	private static Site site;

	/** The gateway stand-in and a site: /moved (302 to /zipped, sets a cookie), /zipped (gzip), /wait (Refresh header), /plain; the rest 404. */
	@BeforeClass
	public static void start() throws Exception {
		HttpServer gateway = Gateway.start(0);
		// The body is gzipped ahead of time, and closing the stream writes the gzip trailer before
		// toByteArray takes the bytes.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(zipped);
		z.write("<html><head><title>zipped</title></head><body><p>This page came gzipped</p></body></html>".getBytes("UTF-8"));
		z.close();
		// Each reply call attaches a status and header name/value pairs to the page path just
		// declared; the relative Refresh target plain?after resolves against /wait to
		// /plain?after.
		site = new Site().page("/moved", "<p>moved</p>").reply("/moved", 302, "Location", "/zipped", "Set-Cookie", "seen=yes; path=/")
				.page("/zipped", "text/html; charset=utf-8", zipped.toByteArray()).reply("/zipped", 200, "Content-Encoding", "gzip")
				.page("/wait", "<p>wait</p>").reply("/wait", 200, "Refresh", "1; url=plain?after")
				.page("/plain", "<html><head><title>plain</title></head><body><p>This is the page at /plain</p></body></html>");
		Phone.browser("127.0.0.1:" + gateway.getAddress().getPort());
	}

	@Test
	public void autoModeGoesThroughTheGatewayWithRedirectGzipAndCookie() throws Exception {
		// Mode 0 is auto; after a load through the reachable gateway the browser settles on
		// networkMode 1.
		Phone.settings(0, 0, false);
		Phone.go(site.url("/moved"), true);
		assertEquals("zipped", Phone.waitPage("/moved").title);
		// The cookie set on the 302 reply must come back on the follow-up request for /zipped.
		assertEquals("seen=yes", site.last("/zipped").headers.getFirst("Cookie"));
		// The header is present only when the request went through the gateway; direct mode
		// expects it to be null.
		assertEquals("127.0.0.1", site.last("/moved").headers.getFirst("X-Forwarded-For"));
		assertEquals(1, BrowserScreen.networkMode);
	}

	@Test
	public void typedWwwAddressGoesThroughEachTranscoder() throws Exception {
		// The t0, t1 and t2 queries make each address distinct, so waitPage matches the new load
		// and not the previous round's page.
		for (int www = 0; www < 3; www++) {
			Phone.settings(1, www, false);
			Phone.go(site.url("/plain?t" + www), false);
			assertTrue(Phone.waitPage("t" + www).title.startsWith("plain"));
		}
	}

	@Test
	public void directModeLeavesTheGatewayOut() throws Exception {
		Phone.settings(2, 0, false);
		Phone.go(site.url("/plain?direct"), true);
		Phone.waitPage("/plain?direct");
		assertNull(site.last("/plain?direct").headers.getFirst("X-Forwarded-For"));
	}

	@Test
	public void missingPageShowsTheErrorPage() throws Exception {
		Phone.settings(1, 0, false);
		Phone.go(site.url("/missing"), true);
		Phone.waitPage("/missing");
		// The check uses indexOf > 0, so "404" must appear after the first character of the
		// visible text.
		assertTrue(SSC.hb.currentTab.getVisibleText(false).indexOf("404") > 0);
	}

	@Test
	public void refreshHeaderMovesOnAfterItsDelay() throws Exception {
		Phone.settings(1, 0, false);
		Phone.go(site.url("/wait"), true);
		// waitPage polls up to 300 × 50 ms = 15 s, well past the one-second Refresh delay.
		Phone.waitPage("/plain?after");
	}

	@Test
	public void backupThenRestoreBringsBackDeletedBookmarkAndNote() throws Exception {
		Phone.settings(1, 0, false);
		RecordStore rs = RecordStore.openRecordStore("sscollect", true);
		// Bookmark records hold a name and an address joined by "__|__", encoded as UTF-8.
		byte[] bookmark = StringUtil.encodeUtf8("Site__|__" + site.url("/plain"));
		rs.addRecord(bookmark, 0, bookmark.length);
		rs.closeRecordStore();
		rs = RecordStore.openRecordStore("ssnote", true);
		// "a note__|__" is 11 ASCII bytes, so the whole string is stored.
		rs.addRecord("a note__|__".getBytes(), 0, 11);
		rs.closeRecordStore();
		Phone.moreOptions(4);
		Phone.waitPage("/o/backup.jsp");
		Phone.follow("Back up now");
		Phone.waitPage("/o/backupok.jsp");
		// Deleting both stores means that any content present after the restore must have been
		// recreated by it.
		RecordStore.deleteRecordStore("sscollect");
		RecordStore.deleteRecordStore("ssnote");

		Phone.follow("Restore it");
		// Polls up to 200 × 50 ms = 10 s; opening with create set to true makes a missing store
		// read as empty instead of throwing.
		for (int i = 0; i < 200 && RecordStore.openRecordStore("ssnote", true).getNumRecords() == 0; i++)
			Thread.sleep(50);
		rs = RecordStore.openRecordStore("sscollect", true);
		// The record id comes from an enumeration rather than being assumed to be 1 in the
		// recreated store.
		assertEquals(new String(bookmark, "UTF-8"), StringUtil.decodeUtf8(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
		assertEquals(1, rs.getNumRecords());
		rs = RecordStore.openRecordStore("ssnote", true);
		assertEquals("a note__|__", new String(rs.getRecord(1)));
	}

	@Test
	public void forumLoginStoresTheSessionIdThatBbsAddressesCarry() throws Exception {
		Phone.settings(1, 0, false);
		Phone.go("pt.example/waploginchk.asp?u=ann&p=secret", true);
		// The match stops at "sid=", so any session id value satisfies it; the id itself is read
		// from bbsid next.
		Phone.waitPage("/bbs/index.asp?u=ann&sid=");
		RecordStore rs = RecordStore.openRecordStore("bbsid", false);
		String sid = new String(rs.getRecord(1));
		rs.closeRecordStore();
		Phone.follow("Board 1");
		// Following the link must append the stored id as the sid parameter.
		assertEquals("http://pt.example/bbs/index.asp?b=1&sid=" + sid, Phone.waitPage("?b=1").url);

		// a refused sign-in (no redirect) shows its page and stores no session id
		RecordStore.deleteRecordStore("bbsid");
		Phone.go("pt.example/waploginchk.asp?u=ann&p=", true);
		assertEquals("Forum", Phone.waitPage("&p=").title);
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, so both cases count as no bbsid.
		assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("bbsid"));
	}

	@Test
	public void bodyCutOffShowsTheReadError() throws Exception {
		java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (java.net.Socket s = server.accept()) {
				// The chunk header announces 0x10 = 16 bytes but only 10 follow, and
				// try-with-resources then closes the socket, so the gzip body ends early.
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Encoding: gzip\r\n"
						+ "Transfer-Encoding: chunked\r\n\r\n10\r\n0123456789").getBytes());
			} catch (Exception e) {
			}
		}).start();
		// Direct mode makes the browser connect straight to this socket.
		Phone.settings(2, 0, false);
		Phone.go("127.0.0.1:" + server.getLocalPort() + "/cut", true);
		Phone.waitPage("/cut");
		String shown = SSC.hb.currentTab.getVisibleText(false);
		// On failure the assertion message shows the whole screen text next to the expected
		// read-error text.
		assertTrue(shown, shown.contains("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f"));
		server.close();
	}
}
