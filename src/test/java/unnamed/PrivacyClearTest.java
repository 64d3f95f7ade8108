/*
 * Fills a form field and clears private data through More options entry 2. It then closes the
 * browser and checks that the ssinput store stays empty, so the value is neither kept in FormStore
 * nor written back by the exit's save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.jalrenex.SSC;

/** More options 2 (privacy clear): saved form values stay gone, also after the exit's save. */
public class PrivacyClearTest {
	@Test
	public void clearedFormValuesAreNotWrittenBackAtExit() throws Exception {
		Site site = new Site().page("/login.html", "<form action=\"/in\"><input name=\"user\"/></form>");
		Phone.browser("127.0.0.1:9");
		Phone.open(site.url("/login.html"));
		FormsTest.edit(0, "alice");
		// FormStore keys a value by the site's root address and the field name.
		assertEquals("alice", FormStore.getInstance().get(site.url("/"), "user", false));

		Phone.moreOptions(2);
		Phone.waitFor(Alert.class);
		assertNull(FormStore.getInstance().get(site.url("/"), "user", false));

		// closeAll runs the exit path, whose save would otherwise write remembered form values
		// into ssinput.
		SSC.hb.closeAll();
		RecordStore rs = RecordStore.openRecordStore("ssinput", true);
		assertEquals(0, rs.getNumRecords());
		rs.closeRecordStore();
	}
}
