/*
 * Drives the browser's message form through the SMS stub loaded at class start, which appends one
 * line per sent message to a temporary log, and the tests read that log to see what was sent. The
 * tests run in name order and share both the log and the saved number, so the later ones count new
 * lines from a snapshot taken before they act.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Text messages through the SMS network stand-in (stubs.SmsNetwork), which logs each one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test starts with no saved number
public class SmsTest {
	static final String SEND = "* \u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
	static final String REFUSED = "\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u0437\u0430\u0434\u0430\u043d \u043d\u0435\u0432\u0435\u0440\u043d\u043e? ";
	static File log;
	static Site site;

	@BeforeClass
	public static void start() throws Exception {
		log = File.createTempFile("sms", ".log");
		log.deleteOnExit();
		// Set before the browser starts, so the stub's record method appends to this temporary
		// file rather than its default in user.home.
		System.setProperty("sms.log", log.getPath());
		site = new Site().page("/to", "<a href=\"sms:5550001?body=Hi page\">go</a>").page("/nobody", "<a href=\"sms:?body=nobody\">go</a>");
		// Loads the SMS stub through --impl, so sms: connections open SmsConnection objects that
		// log each message.
		Phone.browser("127.0.0.1:9", "--impl", "stubs.SmsNetwork");
	}

	/**
	 * Polls about every 50 ms, up to 100 times (roughly 5 s), until the log holds at least this
	 * many lines, then returns all of them.
	 */
	static List<String> waitLog(int lines) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<String> l = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
			if (l.size() >= lines) return l;
			Thread.sleep(50);
		}
		throw new AssertionError("messages not sent: " + Files.readAllLines(log.toPath()));
	}

	/**
	 * From the browser screen, key 1 then key 4 open a blank message form.
	 */
	static SmsForm compose() throws Exception {
		Phone.waitFor(BrowserScreen.class);
		Phone.key('1');
		Phone.key('4');
		return (SmsForm) Phone.waitFor(SmsForm.class);
	}

	@Test
	public void composeCountInsertClearSendAndOfferSavedNumber() throws Exception {
		SmsForm f = compose();
		// Form item 0 is the message text and item 1 the typed number; item 2, read later, is the
		// choice of saved numbers.
		TextField text = (TextField) f.get(0), number = (TextField) f.get(1);
		// no saved number yet: a message without a number is refused
		text.setString("Hi");
		Phone.command(SEND);
		assertEquals(REFUSED, ((Alert) Phone.waitFor(Alert.class)).getTitle());
		BrowseTest.dismiss(f);
		// The insert command appends the clipboard to the text, so "Hi" plus " there" gives "Hi
		// there".
		BrowserScreen.clipboard = " there";
		Phone.command("* \u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c");
		assertEquals("Hi there", text.getString());
		Phone.command("* \u0420\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d\u043e");
		// The count alert must show 8, the length of "Hi there", and after it 1, each with a
		// non-digit on both sides.
		assertTrue(((Alert) Phone.waitFor(Alert.class)).getString().matches(".*\\D8\\D.*\\D1\\D.*"));
		BrowseTest.dismiss(f);
		Phone.command("* \u041f\u0443\u0441\u0442\u043e\u0439");
		assertEquals("", text.getString());
		text.setString("Hello");
		number.setString("5551234");
		Phone.command(SEND);
		assertEquals("SMS to 5551234 (1 segment): Hello", waitLog(1).get(0));

		// next time the number is offered and used when none is typed
		f = compose();
		ChoiceGroup saved = (ChoiceGroup) f.get(2);
		assertEquals("5551234", saved.getString(saved.getSelectedIndex()));
		((TextField) f.get(0)).setString("Again");
		Phone.command(SEND);
		assertEquals("SMS to 5551234 (1 segment): Again", waitLog(2).get(1));
		// an empty message is refused even with a saved number
		f = compose();
		Phone.command(SEND);
		assertEquals(REFUSED, ((Alert) Phone.waitFor(Alert.class)).getTitle());
		// Still two lines, so the refused empty message was not logged.
		assertEquals(2, waitLog(2).size());
		BrowseTest.dismiss(f);
		// a short typed number is saved and offered too
		((TextField) f.get(0)).setString("Short");
		((TextField) f.get(1)).setString("12");
		Phone.command(SEND);
		assertEquals("SMS to 12 (1 segment): Short", waitLog(3).get(2));
		saved = (ChoiceGroup) compose().get(2);
		// The newly saved short number is listed first, ahead of 5551234.
		assertEquals("12", saved.getString(0));
		Phone.command("* \u041d\u0430\u0437\u0430\u0434");
	}

	@Test
	public void pageLinkAsksThenSendsAndNoNumberFails() throws Exception {
		int before = Files.readAllLines(log.toPath()).size();
		SmsForm f = openLink("/to");
		// Opening the link only fills the form, and nothing is sent before the send command.
		assertEquals(0, Files.readAllLines(log.toPath()).size() - before);
		Phone.command(SEND);
		assertEquals("SMS to 5550001 (1 segment): Hi page", waitLog(before + 1).get(before));
		Phone.waitFor(BrowserScreen.class);
		// the network refuses an address without a number: the confirmed send fails, nothing arrives
		f = openLink("/nobody");
		Phone.command(SEND);
		// The failed send clears recipient; wait up to about 5 s for that before checking that no
		// line was added.
		for (int i = 0; i < 100 && f.recipient != null; i++) Thread.sleep(50);
		assertEquals(null, f.recipient);
		assertEquals(before + 1, Files.readAllLines(log.toPath()).size());
	}

	static SmsForm openLink(String path) throws Exception {
		Phone.waitFor(BrowserScreen.class);
		Phone.open(site.url(path));
		// Key 5 follows the page's link, which opens the message form filled from the sms:
		// address.
		Phone.key('5');
		return (SmsForm) Phone.waitFor(SmsForm.class);
	}

	@Test
	public void tellAFriend() throws Exception {
		int before = Files.readAllLines(log.toPath()).size();
		Phone.waitFor(BrowserScreen.class);
		Phone.moreOptions(5);
		SmsForm f = (SmsForm) Phone.waitFor(SmsForm.class);
		((TextField) f.get(1)).setString("5552222");
		Phone.command(SEND);
		String line = waitLog(before + 1).get(before);
		// The text starts with a character outside the GSM alphabet, so the stub counts it in
		// UCS-2: 70 characters fit in one segment and 67 per part beyond that, so a text of 71 to
		// 134 characters gives 2.
		assertTrue(line, line.startsWith("SMS to 5552222 (2 segments): \u042f ") && line.endsWith("/o/ssllq.jsp"));
	}
}
