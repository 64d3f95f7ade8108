package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.jalrenex.SSC;
import com.sun.net.httpserver.HttpServer;

public class NoGatewayTest {
	/** Auto mode with the gateway closed falls back to direct and keeps it; a body over the limit and a type it can't show are refused. */
	@Test
	public void autoModeFallsBackToDirectAndRefusesWhatItCannotShow() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = new byte[path.equals("/big") ? 90000 : 100];
			ex.getResponseHeaders().set("Content-Type", path.equals("/file") ? "application/octet-stream" : "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		s.start();
		String site = "http://127.0.0.1:" + s.getAddress().getPort();
		Phone.browser("127.0.0.1:9");
		Phone.go(site + "/page", true);
		Phone.waitPage("/page");
		assertEquals(2, BrowserScreen.zoomLevel);

		Phone.go(site + "/big", true);
		Phone.waitPage("/big");
		assertTrue(SSC.hb.currentTab.getVisibleText(false).indexOf("90000") > 0);
		Phone.go(site + "/file", true);
		Phone.waitFor(ExternalPageForm.class);
	}
}
