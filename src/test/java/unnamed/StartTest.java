/*
 * Checks that a first start, once the disclaimer is accepted, shows the start page with four links
 * in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstRunShowsDisclaimerThenStartPage() throws Exception {
		Phone.browser("127.0.0.1:9");
		PageData page = Phone.page();
		assertEquals("Start page", page.title);
		// linkTexts keeps only kind-16 items, trimmed.
		assertEquals(Arrays.asList("Bookmarks", "Saved pages", "Files", "Options"), Phone.linkTexts(page));
	}
}
