/*
 * Keeps two static caches in insertion order. One holds pages (PageData) and is capped at
 * BrowserScreen.maxWindows entries; the other holds fetched data (CachedData) and is capped at
 * BrowserScreen.imageCacheBytes of total data length. Both evict from the front, which is the
 * oldest end, and re-adding an entry moves it to the back. While disabled is set, adds do nothing
 * and lookups return null.
 */
package unnamed;

import java.util.Vector;

public final class ResourceCache {
	private static Vector entries = new Vector();
	private static Vector dataEntries = new Vector();
	private static long totalSize = 0L;
	public static boolean disabled = false;
 	
	public static void clear() {
		entries.removeAllElements();
		dataEntries.removeAllElements();
		totalSize = 0L;
		System.gc();
	}// clear
	
	public static synchronized void addData(CachedData entry) {
		if (disabled) return;
		// The budget is checked before the new entry is counted, so the total can go over it by
		// that entry until the next add.
		while (totalSize > BrowserScreen.imageCacheBytes && !dataEntries.isEmpty()) {
			totalSize -= ((CachedData)dataEntries.elementAt(0)).data.length;
			dataEntries.removeElementAt(0);
		}//while
		// an image kept already leaves, with its size, before it is added again
		CachedData old = getData(entry.url);
		if (old != null) totalSize -= old.data.length;
		dataEntries.removeElement(entry);
		dataEntries.addElement(entry);
		totalSize += entry.data.length;
	}//addData
	
	public static synchronized void addEntry(PageData pd) {
		if (disabled) return;
		BrowserCanvas page = null;
		PageData tmppd = null;
		boolean removable = false;
		// An evicted page is reset only when no open tab is showing its URL.
		while (entries.size() > BrowserScreen.maxWindows) {
			tmppd = (PageData)entries.elementAt(0);
			for (int i=0; i < BrowserScreen.tabs.size(); i++) {
				page = ((BrowserCanvas)BrowserScreen.tabs.elementAt(i));
				if (page.getUrl() != null && page.getUrl().equals(tmppd.url)) { 
					removable = false; 
					break; 
				}//if
				else removable = true;
			}//for
			entries.removeElementAt(0);
			if (removable) tmppd.reset();
		}//while
		// An older page with the same URL is removed and reset, so each URL appears once.
		for (int i=0; i < entries.size(); i++) {
			tmppd = (PageData)entries.elementAt(i);
			if (pd.url.equals(tmppd.url)) {
				entries.removeElementAt(i);
				tmppd.reset();
				break;
			}//if
		}//for
		entries.addElement(pd);
	}// addEntry

	public static synchronized CachedData getData(String url) {
		if (disabled) return null;
		CachedData entry = null;
		CachedData cd = null;
		int sz = dataEntries.size();
		for (int i=0; i < sz; i++) {
			cd = (CachedData)dataEntries.elementAt(i);
			if (url.equals(cd.url)) { entry = cd; break; }
		}//for
		return entry;
	}//getData
	
	public static synchronized PageData getEntry(String url) {
		if (disabled) return null;
		int sz = entries.size();
		PageData pd = null;
		PageData entry = null;
		for (int i = 0; i < sz; i++) {
			pd = (PageData)entries.elementAt(i);
			if (url.equals(pd.url)) {entry = pd; break;}
		}//for
		return entry;
	}//getEntry
}
