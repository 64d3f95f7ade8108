/*
 * Runs the browser against the MiscTest site, opens c.html so its reply sets a cookie, and types a
 * value into its text field. It then checks that both record stores are still empty and presses 1,
 * # and * to leave. It polls up to 100 times at 50 ms for MicroEmulator to drop the MIDlet's
 * context. Finally it reads record 1 of each store, whose text joins host or page address to name
 * and value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.jalrenex.SSC;

/** In its own JVM: '*' on the exit prompt ends the MIDlet and saves cookies and form values. */
public class ExitTest {
	@Test
	public void exitSavesCookiesAndFormValues() throws Exception {
		String base = MiscTest.site().url("/");
		Phone.browser("127.0.0.1:9");
		SSC.hb.currentTab.open(base + "c.html");
		Phone.waitPage("c.html");
		Phone.key('5');
		((NoteEditor) Phone.waitFor(NoteEditor.class)).setString("alice");
		Phone.command("* \u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c");
		Phone.waitFor(BrowserScreen.class);
		RecordStore cookies = RecordStore.openRecordStore("sscookie", true), input = RecordStore.openRecordStore("ssinput", true);
		assertEquals(0, cookies.getNumRecords() + input.getNumRecords()); // nothing kept before the exit
		cookies.closeRecordStore();
		input.closeRecordStore();
		Phone.key('1');
		Phone.key('#');
		Phone.key('*');
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(SSC.midlet) != null; i++) Thread.sleep(50);
		assertNull(MIDletBridge.getMIDletContext(SSC.midlet)); // destroyed and gone
		assertEquals("127.0.0.1__|__sid_|||_k42", Phone.record("sscookie", 1));
		assertEquals(base + "__|__user_|||_alice", Phone.record("ssinput", 1));
	}
}
