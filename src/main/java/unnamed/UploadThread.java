/*
 * Runs a multipart POST off the calling thread: it wraps the request body for the stored URL as a
 * StoredItem marked multipart and passes it to the canvas's navigate.
 */
package unnamed;

public final class UploadThread extends Thread
{

    private BrowserCanvas listener;
    private String url;
    private HttpRequest builder;

    public UploadThread(BrowserCanvas c, String url, HttpRequest b)
    {
        listener = c;
        this.url = url;
        builder = b;
    }

    public final void run()
    {
        StoredItem si = new StoredItem(url, "POST", builder.getBody(), false, false, false);
        si.multipart = true;
        listener.navigate(si);
    }
}
