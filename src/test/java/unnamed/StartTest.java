package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstRunShowsDisclaimerThenStartPage() throws Exception {
		Phone.start("127.0.0.1:9");
		Phone.waitFor(DisclaimerForm.class);
		Phone.command("\u0421\u043e\u0433\u043b\u0430\u0448\u0430\u0442\u044c\u0441\u044f");
		PageData page = Phone.waitPage("index.txt");
		assertEquals("Start page", page.title);
		assertEquals(Arrays.asList("Bookmarks", "Saved pages", "Files", "Options"), Phone.linkTexts(page));
	}
}
