package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalrenex.SSC;

public class NoGatewayTest {
	/** Auto mode with the gateway closed falls back to direct and keeps it; a body over the limit and a type it can't show are refused. */
	@Test
	public void autoModeFallsBackToDirectAndRefusesWhatItCannotShow() throws Exception {
		String site = new Site().page("/page", "text/html", new byte[100]).page("/big", "text/html", new byte[90000])
				.page("/file", "application/octet-stream", new byte[100]).url("");
		Phone.browser("127.0.0.1:9");
		Phone.go(site + "/page", true);
		Phone.waitPage("/page");
		assertEquals(2, BrowserScreen.networkMode);

		Phone.go(site + "/big", true);
		Phone.waitPage("/big");
		assertTrue(SSC.hb.currentTab.getVisibleText(false).indexOf("90000") > 0);
		Phone.go(site + "/file", true);
		Phone.waitFor(ExternalPageForm.class);
	}
}
