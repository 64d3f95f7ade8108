package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** HtmlScanner and PageParser turn a page into its items: link addresses resolved, image, field value, table cells. */
public class PageParserTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.browser("127.0.0.1:9");
	}

	@Test
	public void pageItemsCarryResolvedAddressesValuesAndCells() throws Exception {
		String html = "<html><head><title>Mixed</title></head><body><p>Some text</p><a href=\"/one\">first</a> "
				+ "<a href=\"two.html\">second</a><img src=\"pic.png\"/><form action=\"/f\"><input type=\"checkbox\" name=\"c\"/>"
				+ "<select name=\"s\"><option value=\"1\">One</option></select><input type=\"text\" name=\"t\" value=\"v\"/></form>"
				+ "<table><tr><td>left</td><td>right</td></tr></table></body></html>";
		PageData p = parse(html);
		assertEquals("Mixed", p.title);
		PageItem first = (PageItem) p.items.elementAt(0), second = (PageItem) p.items.elementAt(1);
		assertEquals("http://127.0.0.1:9/one", first.url);
		assertEquals("http://127.0.0.1:9/dir/two.html", second.url);
		assertEquals("second", ((TextRun) p.widgets.elementAt(second.itemIndex)).visibleText(-1));
		assertEquals("http://127.0.0.1:9/dir/pic.png", ((ImageItem) ((PageItem) p.items.elementAt(2)).target).src);
		assertEquals("v", ((TextItem) ((PageItem) p.items.elementAt(5)).target).getValue());

		// table cells stay separate runs of text
		List<String> texts = new ArrayList<String>();
		for (Object o : p.widgets)
			if (o instanceof TextRun) texts.add(((TextRun) o).visibleText(-1));
		assertEquals("[Mixed, Some text, first, second, left, right]", texts.toString());
	}

	static PageData parse(String html) throws Exception {
		return new PageParser().parseDocument(new HtmlScanner(false).parse(new ByteArrayInputStream(html.getBytes("UTF-8"))),
				"http://127.0.0.1:9/dir/page.html", "http://127.0.0.1:9/dir/page.html", "text/html");
	}

	@Test
	public void rule_ordinaryMarkupKeepsItsAddressesNamesAndWords() throws Exception {
		StringBuilder unclosed = new StringBuilder("<a href=\"/open\">open ");
		for (int i = 0; i < 50000; i++) unclosed.append("<b>x</b>");
		PageData p = parse("<p>two\nlines</p><a href=/dir/next.html title=n>Next</a> <a href=..>Up</a>"
				+ "<input checked name=\"q\" value=\"v\"/>" + unclosed + "end");
		// unquoted addresses keep their slashes; ".." is the parent folder
		assertEquals("http://127.0.0.1:9/dir/next.html", ((PageItem) p.items.elementAt(0)).url);
		assertEquals("http://127.0.0.1:9/", ((PageItem) p.items.elementAt(1)).url);
		// a valueless attribute does not take the next one's name
		assertEquals("q", ((TextItem) ((PageItem) p.items.elementAt(2)).target).getName());
		// a line break between words is a space; a link never closed keeps its text to the end
		assertEquals("two lines", ((TextRun) p.widgets.elementAt(0)).visibleText(-1));
		String last = ((TextRun) p.widgets.lastElement()).visibleText(-1);
		assertTrue(last, last.startsWith("open xx") && last.endsWith("xend"));
	}
}
