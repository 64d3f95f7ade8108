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
}
