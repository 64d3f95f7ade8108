package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import stubs.Gateway;

public class NetworkTest {
	private static String site;
	private static volatile String forwardedFor;

	/** The gateway stand-in and a site: /moved (302 to /zipped, sets a cookie), /zipped (gzip, shows the cookie it got), /wait (Refresh header), /plain; the rest 404. */
	@BeforeClass
	public static void start() throws Exception {
		HttpServer gateway = Gateway.start(0);
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			forwardedFor = ex.getRequestHeaders().getFirst("X-Forwarded-For");
			String path = ex.getRequestURI().getPath();
			byte[] body = ("<html><head><title>" + path.substring(1) + " " + ex.getRequestHeaders().getFirst("Cookie")
					+ "</title></head><body><p>This is the page at " + path + "</p></body></html>").getBytes("UTF-8");
			Headers h = ex.getResponseHeaders();
			h.set("Content-Type", "text/html; charset=utf-8");
			int code = 200;
			if (path.equals("/moved")) {
				code = 302;
				h.set("Location", "/zipped");
				h.set("Set-Cookie", "seen=yes; path=/");
			} else if (path.equals("/zipped")) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				GZIPOutputStream z = new GZIPOutputStream(b);
				z.write(body);
				z.close();
				body = b.toByteArray();
				h.set("Content-Encoding", "gzip");
			} else if (path.equals("/wait")) {
				h.set("Refresh", "1; url=plain?after");
			} else if (!path.equals("/plain")) {
				code = 404;
			}
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		s.start();
		site = "http://127.0.0.1:" + s.getAddress().getPort();
		Phone.browser("127.0.0.1:" + gateway.getAddress().getPort());
	}

	@Test
	public void autoModeGoesThroughTheGatewayWithRedirectGzipAndCookie() throws Exception {
		Phone.settings(0, 0, false);
		Phone.go(site + "/moved", true);
		assertEquals("zipped seen=yes", Phone.waitPage("/moved").title);
		assertEquals("127.0.0.1", forwardedFor);
		assertEquals(1, BrowserScreen.zoomLevel);
	}

	@Test
	public void typedWwwAddressGoesThroughEachTranscoder() throws Exception {
		for (int www = 0; www < 3; www++) {
			Phone.settings(1, www, false);
			Phone.go(site + "/plain?t" + www, false);
			assertTrue(Phone.waitPage("t" + www).title.startsWith("plain"));
		}
	}

	@Test
	public void directModeLeavesTheGatewayOut() throws Exception {
		Phone.settings(2, 0, false);
		Phone.go(site + "/plain?direct", true);
		Phone.waitPage("/plain?direct");
		assertNull(forwardedFor);
	}

	@Test
	public void missingPageShowsTheErrorPage() throws Exception {
		Phone.settings(1, 0, false);
		Phone.go(site + "/missing", true);
		Phone.waitPage("/missing");
		assertTrue(SSC.hb.currentTab.getVisibleText(false).indexOf("404") > 0);
	}

	@Test
	public void refreshHeaderMovesOnAfterItsDelay() throws Exception {
		Phone.settings(1, 0, false);
		Phone.go(site + "/wait", true);
		Phone.waitPage("/plain?after");
	}

	@Test
	public void backupThenRestoreBringsBackDeletedBookmarkAndNote() throws Exception {
		Phone.settings(1, 0, false);
		RecordStore rs = RecordStore.openRecordStore("sscollect", true);
		byte[] bookmark = StringUtil.encodeUtf8("Site__|__" + site + "/plain");
		rs.addRecord(bookmark, 0, bookmark.length);
		rs.closeRecordStore();
		rs = RecordStore.openRecordStore("ssnote", true);
		rs.addRecord("a note__|__".getBytes(), 0, 11);
		rs.closeRecordStore();
		Phone.moreOptions(4);
		Phone.waitPage("/o/backup.jsp");
		Phone.follow("Back up now");
		Phone.waitPage("/o/backupok.jsp");
		RecordStore.deleteRecordStore("sscollect");
		RecordStore.deleteRecordStore("ssnote");

		Phone.follow("Restore it");
		for (int i = 0; i < 200 && RecordStore.openRecordStore("ssnote", true).getNumRecords() == 0; i++)
			Thread.sleep(50);
		rs = RecordStore.openRecordStore("sscollect", true);
		assertEquals(new String(bookmark, "UTF-8"), StringUtil.decodeUtf8(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())));
		assertEquals(1, rs.getNumRecords());
		rs = RecordStore.openRecordStore("ssnote", true);
		assertEquals("a note__|__", new String(rs.getRecord(1)));
	}

	@Test
	public void forumLoginStoresTheSessionIdThatBbsAddressesCarry() throws Exception {
		Phone.settings(1, 0, false);
		Phone.go("pt.example/waploginchk.asp?u=ann&p=secret", true);
		Phone.waitPage("/bbs/index.asp?u=ann&sid=");
		RecordStore rs = RecordStore.openRecordStore("bbsid", false);
		String sid = new String(rs.getRecord(1));
		rs.closeRecordStore();
		Phone.follow("Board 1");
		assertEquals("http://pt.example/bbs/index.asp?b=1&sid=" + sid, Phone.waitPage("?b=1").url);
		assertTrue(SSC.hb.currentTab.getVisibleText(false).indexOf("Signed in as ann") >= 0);
	}
}
