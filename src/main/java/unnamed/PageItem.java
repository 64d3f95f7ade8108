package unnamed;

/**
 * One focusable thing on a page. kind: 1 image, 3 checkbox, 5 select/radio, 8 submit,
 * 10 WML go, 16 link, 21 text or file input.
 */
public final class PageItem {
	int kind;
	/** index of its widget in page.widgets */
	int itemIndex;
	/** link or action URL, "prev" for <prev/> */
	String url;
	/** the widget or request it acts on */
	Object target;
}
