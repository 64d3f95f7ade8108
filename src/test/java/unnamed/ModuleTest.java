/*
 * Checks that the start page and the search page load from the gateway on first use and are stored
 * in record stores history105 and search100. It then stops the gateway and clears ResourceCache,
 * so the second visit can only be served from those stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.Gateway;

public class ModuleTest {
	@Test
	public void startAndSearchPagesComeFromTheNetworkOnceThenFromTheRecordStore() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress for the
		// browser's gateway setting.
		HttpServer gateway = Gateway.start(0);
		Phone.browser("127.0.0.1:" + gateway.getAddress().getPort());
		Phone.settings(1, 0, true);
		Phone.key('0');
		assertEquals("Official start page", Phone.waitPage("ss://rms/history105").title);
		Phone.key('#');
		Phone.key('5');
		assertEquals("Search", Phone.waitPage("ss://rms/search100").title);
		RecordStore rs = RecordStore.openRecordStore("history105", false);
		assertTrue(new String(rs.getRecord(1), "UTF-8").startsWith("<html><head><title>Official start page"));
		rs.closeRecordStore();

		// With the gateway gone and the in-memory cache emptied, the record stores are the only
		// place the reloaded pages can come from.
		gateway.stop(0);
		ResourceCache.clear();
		Phone.key('0');
		PageData home = Phone.waitPage("ss://rms/history105");
		assertEquals("Search", Phone.linkTexts(home).get(0));
		Phone.key('#');
		Phone.key('5');
		assertEquals("Search", Phone.waitPage("ss://rms/search100").title);
	}
}
