package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** HtmlScanner and PageParser turn a page into its items: link addresses resolved, image, field value, table cells. */
public class PageParserTest {
	@Test
	public void pageItemsCarryResolvedAddressesValuesAndCells() throws Exception {
		Phone.browser("127.0.0.1:9");
		String html = "<html><head><title>Mixed</title></head><body><p>Some text</p><a href=\"/one\">first</a> "
				+ "<a href=\"two.html\">second</a><img src=\"pic.png\"/><form action=\"/f\"><input type=\"checkbox\" name=\"c\"/>"
				+ "<select name=\"s\"><option value=\"1\">One</option></select><input type=\"text\" name=\"t\" value=\"v\"/></form>"
				+ "<table><tr><td>left</td><td>right</td></tr></table></body></html>";
		PageData p = new PageParser().parseDocument(new HtmlScanner(false).parse(new ByteArrayInputStream(html.getBytes("UTF-8"))),
				"http://127.0.0.1:9/dir/page.html", "http://127.0.0.1:9/dir/page.html", "text/html");
		assertEquals("Mixed", p.title);
		PageItem first = (PageItem) p.tables.elementAt(0), second = (PageItem) p.tables.elementAt(1);
		assertEquals("http://127.0.0.1:9/one", first.text);
		assertEquals("http://127.0.0.1:9/dir/two.html", second.text);
		assertEquals("second", ((StringItem2) p.images.elementAt(second.itemIndex)).visibleText(-1));
		assertEquals("http://127.0.0.1:9/dir/pic.png", ((ImageItem) ((PageItem) p.tables.elementAt(2)).target).altText);
		assertEquals("v", ((TextItem) ((PageItem) p.tables.elementAt(5)).target).getValue());

		// table cells stay separate runs of text
		List<String> texts = new ArrayList<String>();
		for (Object o : p.images)
			if (o instanceof StringItem2) texts.add(((StringItem2) o).visibleText(-1));
		assertEquals("[Mixed, Some text, first, second, left, right]", texts.toString());
	}
}
