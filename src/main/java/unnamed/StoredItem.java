package unnamed;

/**
 * dirty always starts false. The other flags come from the caller.
 */
public final class StoredItem {
	String url;
	String contentType;
	byte[] data;
	boolean compressed = false;
	boolean persistent;
	boolean stored;
	boolean dirty;

	public StoredItem(String url, String contentType, byte[] data, boolean compressed, boolean persistent, boolean stored) {
		this.stored = stored;
		this.persistent = persistent;
		this.compressed = compressed;
		this.dirty = false;
		this.url = url;
		this.contentType = contentType;
		this.data = data;
	}
}
