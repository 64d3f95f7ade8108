package unnamed;

/**
 * An image kept in ResourceCache.
 */
public final class CachedData {
	String url;
	byte[] data;

	CachedData(String url, byte[] data) {
		this.url = url;
		this.data = data;
	}

	/** Entries for the same address are the same image. */
	public boolean equals(Object o) {
		return o instanceof CachedData && ((CachedData) o).url.equals(url);
	}
}
