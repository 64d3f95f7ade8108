/*
 * Drives a local site's forms through phone keys: edit and pick open the editor or the choice list
 * of one page item and commit the change. One test fills every field, submits GET and POST, checks
 * what the input history, notes and saved values keep, then walks a WML card. State carries across
 * steps: the sshistory record written early, the password note and the saved sign-in values are
 * read back later in the same test, so its steps must keep this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;

/** Form fields through the editor and lists, GET and POST, saved values, a WML card. */
public class FormsTest {
	/**
	 * Built once for the class; count and last on it report the requests the browser made.
	 */
	static Site site;

	@BeforeClass
	public static void start() throws Exception {
		// The radio buttons of one name share a single page item, and the hidden field gets no
		// item but is still submitted as h=1.
		site = new Site().page("/form.html", "<html><title>Form</title><body><form action=\"/get\" method=\"get\">"
				+ "Name <input type=\"text\" name=\"user\"/><br/>Password <input type=\"password\" name=\"pass\"/><br/>"
				+ "<input type=\"checkbox\" name=\"agree\" value=\"yes\"/>Agree<br/>"
				+ "<input type=\"radio\" name=\"color\" value=\"r\"/>Red<input type=\"radio\" name=\"color\" value=\"g\"/>Green<br/>"
				+ "<select name=\"city\"><option value=\"m\">Moscow</option><option value=\"b\">Beijing</option></select><br/>"
				+ "<select name=\"tags\" multiple=\"true\"><option value=\"a\">A</option><option value=\"b\">B</option>"
				+ "<option value=\"c\">C</option></select><input type=\"hidden\" name=\"h\" value=\"1\"/>"
				+ "<input type=\"submit\" name=\"go\" value=\"Send\"/></form>"
				+ "<form action=\"/post\" method=\"post\"><input type=\"text\" name=\"q\"/><input type=\"submit\"/></form></body></html>")
				.page("/get", "<p>got</p>").page("/post", "<p>posted</p>")
				.page("/again.html", "<form action=\"/get\"><input name=\"user\"/><input type=\"password\" name=\"pass\"/>"
						+ "<input name=\"plain\"/></form>")
				.page("/card.wml", "text/vnd.wap.wml", ("<wml><card id=\"c\" title=\"Card\"><p>Word <input name=\"w\"/>"
						+ "<select name=\"nav\"><option onpick=\"/a.wml\">To A</option></select>"
						+ "<anchor>Send<go href=\"/wml\" method=\"post\"><postfield name=\"w\" value=\"$(w)\"/>"
						+ "<postfield name=\"x\" value=\"$(nosuch)\"/></go></anchor><anchor><prev/>Back</anchor>"
						+ "<anchor>Get<go href=\"/wml?a=$w&amp;b=$(w)\"/></anchor></p></card></wml>").getBytes())
				.page("/a.wml", "text/vnd.wap.wml", "<wml><card title=\"A\"><p>Page A <anchor><prev/>Back</anchor></p></card></wml>".getBytes())
				.page("/wml", "text/vnd.wap.wml", "<wml><card title=\"Done\"><p>ok</p></card></wml>".getBytes());
		Phone.browser("127.0.0.1:9");
	}

	/** Opens the editor on page item n (key 5), types the text and confirms it. */
	static NoteEditor edit(int n, String text) throws Exception {
		Phone.waitFor(BrowserScreen.class);
		Phone.focus(n);
		Phone.key('5');
		NoteEditor e = (NoteEditor) Phone.waitFor(NoteEditor.class);
		// With null text the editor stays open so the caller can run its own commands on it;
		// otherwise the wait for the browser screen makes sure a following focus acts on the page,
		// not the editor.
		if (text != null) {
			e.setString(text);
			Phone.command("* \u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c");
			Phone.waitFor(BrowserScreen.class);
		}
		return e;
	}

	/** Opens the list of page item n (key 5) and picks the rows with these texts. */
	static void pick(int n, String... rows) throws Exception {
		Phone.waitFor(BrowserScreen.class);
		Phone.focus(n);
		Phone.key('5');
		SelectionList l = (SelectionList) Phone.waitFor(SelectionList.class);
		List<String> want = Arrays.asList(rows);
		// An implicit list only gets its wanted row selected, while a multiple list has every row
		// set to whether it is wanted, so rows picked by an earlier call are cleared.
		for (int i = 0; i < l.size(); i++)
			if (want.contains(l.getString(i)) || !isImplicit(l)) l.setSelectedIndex(i, want.contains(l.getString(i)));
		// An implicit list is committed by SELECT_COMMAND as a click would be; other lists need
		// the list's own command.
		if (isImplicit(l)) l.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
		else Phone.command("\u041e\u043f\u0440\u0435\u0434\u0435\u043b\u044f\u0442\u044c");
	}

	/**
	 * Reads SelectionList's private mode field by reflection and compares it with Choice.IMPLICIT.
	 */
	static boolean isImplicit(SelectionList l) throws Exception {
		java.lang.reflect.Field f = SelectionList.class.getDeclaredField("mode");
		f.setAccessible(true);
		return f.getInt(l) == Choice.IMPLICIT;
	}

	@Test
	public void fieldsSubmitSaveAndWml() throws Exception {
		PageData p = Phone.open(site.url("/form.html"));
		// Nine items: indexes 0 to 8 are user, pass, agree, color, city, tags, the Send button,
		// then q and the POST form's button, which is why later steps focus 6 and 8.
		int[] kinds = new int[p.items.size()];
		for (int i = 0; i < kinds.length; i++)
			kinds[i] = ((PageItem) p.items.elementAt(i)).kind;
		assertEquals("[21, 21, 3, 5, 5, 5, 8, 21, 8]", Arrays.toString(kinds));

		edit(0, "\u0418\u0432\u0430\u043d");
		// the password comes from the input history (rows skip the empty marker), then is kept as a note
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("sshistory", false);
		// Record 1 of sshistory is replaced by text starting with 0 and ending in an empty entry
		// after the name; row 0 of the picker must be the name.
		byte[] marked = StringUtil.encodeUtf8("0__|__\u0418\u0432\u0430\u043d__|__");
		rs.setRecord(1, marked, 0, marked.length);
		rs.closeRecordStore();
		// Null text leaves the password editor open so the history and note commands can be run on
		// it.
		NoteEditor e = edit(1, null);
		Phone.command("* \u0412\u0441\u0442\u0430\u0432\u043a\u0430 \u0438\u0441\u0442\u043e\u0440\u0438\u0438");
		NotePickerList h = (NotePickerList) Phone.waitFor(NotePickerList.class);
		assertEquals("\u0418\u0432\u0430\u043d", h.getString(0));
		Phone.select(h, 0);
		Phone.waitFor(NoteEditor.class);
		// Row 0 put the name into the editor, and 7 is appended, giving the password value sent
		// below.
		e.setString(e.getString() + "7");
		Phone.command("* \u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442 \u043a\u0430\u043a \u043e\u0442\u043c\u0435\u0447\u0430\u0435\u0442");
		Phone.waitFor(Alert.class);
		// The note command answers with an Alert, so the test makes the editor current again
		// before confirming.
		SSC.display.setCurrent(e);
		Phone.waitFor(NoteEditor.class);
		Phone.command("* \u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c");
		Phone.waitFor(BrowserScreen.class);
		// a password is not kept in the input history
		assertEquals("0__|__\u0418\u0432\u0430\u043d__|__", Phone.record("sshistory", 1));

		// Key 5 on item 2 toggles the checkbox, which the query later shows as agree=yes.
		Phone.focus(2);
		Phone.key('5');
		pick(3, "Green");
		// one option of several is its value alone
		pick(5, "A");
		assertEquals("a", ((RadioItem) ((PageItem) p.items.elementAt(5)).target).getValue());
		pick(4, "Beijing");
		// Picking again re-sets every row, so A stays, C is added and B is left out, and the name
		// repeats in the query as tags=a and tags=c.
		pick(5, "A", "C");
		Phone.focus(6);
		Phone.key('5');
		Phone.waitPage("/get?");
		// Each pair is checked with contains, so their order is not fixed; non-ASCII values arrive
		// as UTF-8 percent escapes.
		String q = site.last("/get?").uri;
		for (String part : new String[] {"user=%D0%98%D0%B2%D0%B0%D0%BD", "pass=%D0%98%D0%B2%D0%B0%D0%BD7", "agree=yes", "color=g",
				"city=b", "tags=a", "tags=c", "h=1", "go=Send"})
			assertTrue(part + " in " + q, q.contains(part));
		assertTrue(q, !q.contains("tags=b"));

		// POST with a Chinese word from the note list (the note is the editor text kept above)
		Phone.open(site.url("/form.html"));
		NoteEditor e2 = edit(7, null);
		e2.setString("old");
		Phone.command("* \u041f\u0443\u0441\u0442\u043e\u0439");
		assertEquals("", e2.getString());
		// a history entry is cut to the room the editor has left
		e2.setString(new String(new char[e2.getMaxSize() - 2]).replace('\0', 'a'));
		Phone.command("* \u0412\u0441\u0442\u0430\u0432\u043a\u0430 \u0438\u0441\u0442\u043e\u0440\u0438\u0438");
		NotePickerList full = (NotePickerList) Phone.waitFor(NotePickerList.class);
		Phone.select(full, 0);
		Phone.waitFor(NoteEditor.class);
		assertTrue(e2.getString().length() == e2.getMaxSize() && e2.getString().contains("\u0418\u0432"));
		// The note is added after this text and its trailing space; form encoding turns that space
		// into + in the body asserted below.
		e2.setString("\u4e2d\u6587 ");
		Phone.command("* \u0412\u0441\u0442\u0430\u0432\u043a\u0430 \u043e\u0442\u043c\u0435\u0447\u0430\u0435\u0442,");
		NotePickerList notes = (NotePickerList) Phone.waitFor(NotePickerList.class);
		Phone.select(notes, 0);
		Phone.waitFor(NoteEditor.class);
		Phone.command("* \u041e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c");
		Phone.waitFor(BrowserScreen.class);
		Phone.focus(8);
		Phone.key('5');
		Phone.waitPage("/post");
		Site.Hit post = site.last("/post");
		assertEquals("POST", post.method);
		// The POST body is form-encoded with the same UTF-8 escapes as the GET query.
		assertEquals("application/x-www-form-urlencoded", post.headers.getFirst("Content-Type"));
		assertEquals("q=%E4%B8%AD%E6%96%87+%D0%98%D0%B2%D0%B0%D0%BD7", post.text());

		// saved values come back on another page of the site: only sign-in fields are kept
		PageData again = Phone.open(site.url("/again.html"));
		// Items 0 and 1 are filled with the name and the password as submitted, although
		// again.html is a different page of the same site.
		assertEquals("\u0418\u0432\u0430\u043d", ((TextItem) ((PageItem) again.items.elementAt(0)).target).getValue());
		assertEquals("\u0418\u0432\u0430\u043d7", ((TextItem) ((PageItem) again.items.elementAt(1)).target).getValue());

		// WML: onpick opens its page, <prev/> goes back, go/postfield posts the input
		PageData card = Phone.open(site.url("/card.wml"));
		assertEquals("Card", card.title);
		// Picking the onpick option opens /a.wml; key 5 there follows its prev anchor back to the
		// card.
		pick(1, "To A");
		Phone.waitPage("/a.wml");
		Phone.key('5');
		Phone.waitPage("/card.wml");
		edit(0, "hi there");
		// Item 2 is the Send anchor after the input and the select; its go posts both postfields.
		Phone.focus(2);
		Phone.key('5');
		Phone.waitPage("/wml");
		assertEquals("POST", site.last("/wml").method);
		// a placeholder naming no field is sent empty
		List<String> pairs = Arrays.asList(site.last("/wml").text().split("&"));
		assertTrue(pairs.toString(), pairs.size() == 2 && pairs.contains("w=hi+there") && pairs.contains("x="));
		// a bare placeholder before a parenthesised one in the address
		Phone.open(site.url("/card.wml"));
		edit(0, "hi");
		// Item 4 is the Get anchor, whose address uses both $w and $(w); each is replaced by the
		// input, giving a=hi&b=hi.
		Phone.focus(4);
		Phone.key('5');
		Phone.waitPage("/wml?");
		assertEquals("/wml?a=hi&b=hi", site.last("/wml?").uri);
	}
}
