package unnamed;

/**
 * A queued request and the tab it loads into.
 */
public final class PageTarget {
	StoredItem item;
	BrowserCanvas canvas;

	PageTarget(StoredItem item, BrowserCanvas canvas) {
		this.item = item;
		this.canvas = canvas;
	}
}
