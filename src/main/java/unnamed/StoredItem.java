package unnamed;

/**
 * multipart always starts false. The other flags come from the caller.
 */
public final class StoredItem {
	String url;
	String method;
	byte[] data;
	boolean reload = false;
	boolean prefetch;
	boolean image;
	boolean multipart;

	public StoredItem(String url, String method, byte[] data, boolean reload, boolean prefetch, boolean image) {
		this.image = image;
		this.prefetch = prefetch;
		this.reload = reload;
		this.multipart = false;
		this.url = url;
		this.method = method;
		this.data = data;
	}
}
