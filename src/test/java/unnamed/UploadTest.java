/*
 * Builds a memory card under a temporary home folder holding docs/note.txt, and serves a form with
 * a text field, two file inputs and a submit button on a recording Site. The test then picks the
 * file through the file browser and checks the multipart POST that the Site recorded. While the
 * browser's busy flag is set its list may be incomplete, so choose waits on that flag before
 * matching a row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A file input filled from the file browser is sent as multipart/form-data. */
public class UploadTest {
	static Site site;
	static File root;

	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		root = new File(home, ".microemulator/filesystem/card");
		new File(root, "docs").mkdirs();
		Files.write(new File(root, "docs/note.txt").toPath(), "line one\nline two\n".getBytes());
		// Set before the browser starts, so the emulator's file system root lies under this
		// temporary home.
		System.setProperty("user.home", home.getPath());
		site = new Site().page("/up.html", "<form action=\"/sent\" method=\"post\">Title <input type=\"text\" name=\"title\"/>"
				+ "<input type=\"file\" name=\"doc\"/><input type=\"file\" name=\"none\"/><input type=\"submit\" value=\"Up\"/></form>")
				.page("/sent", "<p>stored</p>");
		Phone.browser("127.0.0.1:9", Phone.FILES);
	}

	/** Chooses the row with this text in the file browser, once it is listed. */
	static void choose(FileBrowser fb, String row) throws Exception {
		// The private busy flag is read by reflection, and rows are only matched once it is false.
		java.lang.reflect.Field busy = FileBrowser.class.getDeclaredField("busy");
		busy.setAccessible(true);
		Phone.until("row " + row, () -> {
			if (busy.getBoolean(fb)) return false;
			for (int i = 0; i < fb.size(); i++)
				if (fb.getString(i).equals(row)) {
					fb.setSelectedIndex(i, true);
					return true;
				}
			return false;
		});
		// Fires the list's select command as a key press would, which opens a folder or, for a
		// file, fills the input.
		fb.commandAction(List.SELECT_COMMAND, fb);
	}

	@Test
	public void pickedFileIsPostedAsMultipart() throws Exception {
		Phone.open(site.url("/up.html"));
		FormsTest.edit(0, "my notes");
		Phone.focus(1);
		Phone.key('5');
		FileBrowser fb = (FileBrowser) Phone.waitFor(FileBrowser.class);
		choose(fb, "card/");
		choose(fb, "docs/");
		choose(fb, "note.txt");
		Phone.waitFor(BrowserScreen.class);
		// Page item 1 is the doc input, and its value is the path from the card root.
		assertEquals("/card/docs/note.txt", ((FileItem) ((PageItem) Phone.page().items.elementAt(1)).target).getValue());

		// the second file input is left empty: it is not sent
		Phone.focus(3);
		Phone.key('5');
		Phone.waitPage("/sent");
		Site.Hit up = site.last("/sent");
		assertEquals("POST", up.method);
		String boundary = "----WebKitFormBoundary8EDW7Pk8G6QlFYG5";
		assertEquals("multipart/form-data; boundary=" + boundary, up.headers.getFirst("Content-Type"));
		String body = up.text();
		assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nmy notes\r\n"));
		assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"note.txt\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nline one\nline two\n\r\n"));
		// The body must close with the final boundary and hold no part for the empty none input.
		assertTrue(body, body.endsWith("--" + boundary + "--\r\n") && !body.contains("\"none\""));
	}
}
