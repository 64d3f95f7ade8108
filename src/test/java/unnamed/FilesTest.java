package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalrenex.SSC;

/** The file browser (main 7) and the text reader: pages, next, previous, jump; UTF-8 and GB2312. */
public class FilesTest {
	static String text = "";

	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		File root = new File(home, ".microemulator/filesystem/card");
		new File(root, "books").mkdirs();
		new File(home, ".microemulator/filesystem/other").mkdirs();
		for (int i = 0; text.length() < 1000; i++)
			text += "\u7b2c" + i + "\u884c\u4e2d\u6587 ";
		Files.write(new File(root, "books/ru.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "books/cn.txt").toPath(), "ab \u4e2d\u6587\u4e66 cd".getBytes(Charset.forName("GB2312")));
		Files.write(new File(root, "page.html").toPath(), "<html><title>Local</title><body>Saved page</body></html>".getBytes());
		// UTF-8 pages of 2048 bytes: jump.txt's first ends on a single byte, end.txt's in a character it finishes last
		String cn = "\u4e2d\u6587\u4e2d\u6587", a = new String(new char[2030]).replace('\0', 'a');
		Files.write(new File(root, "jump.txt").toPath(), (cn + a + "aaaaaa\u7b2c\u4e8c\u9875 tail").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "end.txt").toPath(), (cn + a + "\u4e09\u56db\u4e94").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "song.mp3").toPath(), new byte[] {1, 2, 3});
		System.setProperty("user.home", home.getPath());
		Phone.browser("127.0.0.1:9", Phone.FILES);
	}

	static FileBrowser browser() throws Exception {
		Phone.waitFor(BrowserScreen.class);
		Phone.key('#');
		Phone.key('7');
		return (FileBrowser) Phone.waitFor(FileBrowser.class);
	}

	/** The rows once the folder is listed. */
	static String rows(FileBrowser fb, String dir) throws Exception {
		Phone.until("listed " + dir, () -> fb.getTitle().equals(dir));
		String[] r = new String[fb.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = fb.getString(i);
		return Arrays.toString(r);
	}

	static String shown(PageData p) {
		StringBuilder b = new StringBuilder();
		for (Object o : p.widgets)
			if (o instanceof TextRun) b.append(((TextRun) o).visibleText(-1));
		return b.toString();
	}

	@Test
	public void browseFoldersAndReadTextFiles() throws Exception {
		FileBrowser fb = browser();
		assertEquals("[card/, other/]", rows(fb, "/"));
		UploadTest.choose(fb, "card/");
		String card = rows(fb, "/card/");
		assertTrue("folders first: " + card, card.startsWith("[.., books/, ") && card.contains("page.html") && card.contains("song.mp3"));
		UploadTest.choose(fb, "books/");
		assertEquals(12 + 8, rows(fb, "/card/books/").length());
		UploadTest.choose(fb, "..");
		rows(fb, "/card/");

		// an unsupported type gives its alert
		UploadTest.choose(fb, "song.mp3");
		Phone.waitFor(Alert.class);
		SSC.display.setCurrent(fb);

		UploadTest.choose(fb, "page.html");
		assertEquals("Local", Phone.waitPage("page.html").title);

		// UTF-8 text in pages of 2048 bytes: next, previous, jump to page 2
		fb = browser();
		UploadTest.choose(fb, "books/");
		UploadTest.choose(fb, "ru.txt");
		PageData p1 = Phone.waitPage("ru.txt?page=1");
		assertTrue(shown(p1), shown(p1).contains(text.substring(0, 100)) && shown(p1).contains("1/2"));
		Phone.follow("\u0421\u043b\u0435\u0434.");
		PageData p2 = Phone.waitPage("ru.txt?page=2");
		assertTrue(shown(p2), shown(p2).contains("2/2") && shown(p2).contains(text.trim().substring(text.length() - 20)));
		Phone.follow("\u041f\u0440\u0435\u0434.");
		Phone.waitPage("ru.txt?page=1");
		FormsTest.edit(Phone.page().items.size() - 2, "2");
		Phone.focus(Phone.page().items.size() - 1);
		Phone.key('5');
		Phone.waitPage("ru.txt?page=2");

		// GB2312 text is found as such and decoded
		fb = browser();
		rows(fb, "/card/books/");
		UploadTest.choose(fb, "cn.txt");
		String cn = shown(Phone.waitPage("cn.txt?page=1"));
		assertTrue(cn, cn.contains("ab \u4e2d\u6587\u4e66 cd"));

		// a page opened by its number starts where the page before it ends
		String jump = shown(Phone.open("ff://text//card/jump.txt?page=2"));
		assertTrue(jump, jump.contains("\u7b2c\u4e8c\u9875 tail"));
		// the last page ends inside multibyte text and still loads whole
		String end = shown(Phone.open("ff://text//card/end.txt?page=1"));
		assertTrue(end, end.contains("a\u4e09\u56db\u4e94"));
	}
}
