/*
 * Runs a single page or image request on its own thread. load records the target item and canvas,
 * then starts run, which loops while a pending item exists. Each pass opens an HTTP connection,
 * either through SSC.gateway with the real host in X-Online-Host or straight to the URL, and
 * dispatches on the status code: bodies go to the parser, to the canvas as image bytes, or to the
 * record store, while redirects and retries replace pending so the loop runs again. cancel works
 * from other threads, closeConnection follows every attempt, and traffic byte counters on
 * BrowserScreen are shared by all fetchers.
 */
package unnamed;

import com.jalrenex.SSC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class PageFetcher extends Thread {
	/**
	 * The item given to load, kept for the whole run: redirects copy its reload, prefetch and
	 * image flags, the proxy fallback restarts it, and images are delivered under its URL even
	 * after a redirect.
	 */
	private StoredItem original = null;
	/**
	 * The item the next loop pass fetches; null ends the loop. load, redirects and retries set it,
	 * while cancel and each finished request clear it.
	 */
	private StoredItem pending = null;
	/**
	 * Lowercased Content-Type of the current response, passed to the parser and reset by
	 * closeConnection.
	 */
	private String contentType = null;
	/**
	 * The connection and its two streams belong to one loop pass and are closed in the finally
	 * block before the next pass opens new ones.
	 */
	private HttpConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Volatile because cancel runs on another thread and writes it without taking the monitor that
	 * run holds for the whole loop.
	 */
	private volatile boolean running = true;
	/**
	 * While true, a 200 response whose Server header carries a certain marker, or an image request
	 * answered with text or wml, causes one refetch of the same item; only load sets it back to
	 * true.
	 */
	private boolean checkServerHeader = true;
	/**
	 * Allows one fallback from the gateway to a direct connection in automatic mode; cleared when
	 * that retry is queued and set again once the fallback also fails.
	 */
	private boolean proxyRetry = true;
	/**
	 * Starts true, so automatic mode first tries the gateway; modes 1 and 2 force it on each pass,
	 * while mode 0 keeps whatever the last fallback left.
	 */
	private boolean useGateway = true;
	/**
	 * Content-type fragments the parser can show; a page response whose type matches none of them,
	 * as judged by StringUtil.containsAny, goes to ExternalPageForm and its body is never read.
	 */
	private static final String[] displayableTypes = { "wap", "8", "html",
			"txt", "xml" };

	/**
	 * Canvas that receives status text, parsed pages, images and refresh settings; set by load
	 * before start.
	 */
	BrowserCanvas view = null;

	/**
	 * Appended to every connection URL; static, so every fetcher shares it, and modes 1 and 2
	 * reset it to empty.
	 */
	private static String urlSuffix = "";

	/**
	 * Holds this fetcher's monitor for the whole loop. Each pass handles one request and then
	 * sleeps 500 ms, and the loop stops once a pass leaves pending null.
	 */
	public final synchronized void run() {
		running = true;
		while (pending != null) {
			// Snapshot of the item for this pass, since the handlers below overwrite pending with
			// the next item or null.
			final StoredItem task = pending;
			// A cancel that lands between passes is seen here: pending is cleared, so the loop
			// ends after the sleep.
			if (!running) {
				pending = null;
			} else {
				// Decide what connection type to use
				if (BrowserScreen.networkMode == 0) {
					// Status text is written only for page requests so that background image loads
					// don't overwrite the page's status line.
					if (!original.image) {
						view.statusText = "\u0412 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0432\u044b\u0431\u043e\u0440 \u0441\u0435\u0442\u0438";
					}
				} else if (BrowserScreen.networkMode == 1) {
					if (!original.image)
						view.statusText = "\u0410\u0433\u0435\u043d\u0442\u0441\u043a\u0430\u044f \u0441\u0435\u0442\u044c";

					useGateway = true;
					urlSuffix = "";

				} else if (BrowserScreen.networkMode == 2) {
					if (!original.image)
						view.statusText = "Direct Connect \u0441\u0435\u0442\u0438.";
					useGateway = false;
					urlSuffix = "";

				}
				final String url = task.url;
				String portNumber = null;
				// Stays 801 in the final error message when the failure happens before
				// getResponseCode returns.
				int responseCode = 801;

				try {

					if (task == null || url == null || url.trim().length() <= 0) {
						showErrorPage("\u042d\u0442\u0430 \u0441\u0441\u044b\u043b\u043a\u0430 \u043d\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0441\u0435\u0442\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u0438\u0435 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b!");
					} else {
						final String requestMethod = task.method;
						final byte[] postContent = task.data;

						String host = url;
						String path = null;
						String urlchecker = null;

						if (host.toLowerCase().startsWith("http://"))
							host = host.substring(7);

						// The path starts at the first '/' or '?', whichever comes first. For
						// "a.com?x=1/b", '?' at 5 beats '/' at 9, so host is "a.com" and path
						// becomes "/?x=1/b" after the slash is prefixed.
						int pathIndex = host.indexOf('/');
						int queryIndex = host.indexOf('?');
						if (queryIndex > 0) {
							if (pathIndex <= 0 || queryIndex < pathIndex) {
								pathIndex = queryIndex;
							}
						}

						if (pathIndex > 0) {
							path = host.substring(pathIndex);
							host = host.substring(0, pathIndex);
							if (path.length() > 0 && path.charAt(0) != '/')
								path = '/' + path;
						} else {
							path = "/";
						}
						// The port is split off only after the path is cut, so a colon inside the
						// path is not mistaken for one; "a.com:8080" gives host "a.com" and port
						// "8080", and no colon means "80".
						int portIndex = host.indexOf(':');
						if (portIndex >= 0) {
							portNumber = host.substring(portIndex + 1);
							host = host.substring(0, portIndex);
						}

						if (portNumber == null)
							portNumber = "80";

						String connectionUrl;
						// Through the gateway only the path is kept and the host travels in
						// X-Online-Host; a direct connection uses the URL exactly as given, scheme
						// and port included.
						if (useGateway) {
							// the request goes through the WAP gateway, the real host is sent in X-Online-Host
							connectionUrl = "http://" + SSC.gateway + path;
						} else {
							connectionUrl = url;
						}
						// POST opens read-write and sets both body headers before any output is
						// opened, since HttpConnection accepts request properties only before the
						// request is sent.
						if (requestMethod.equals("POST")) {
							connection = (HttpConnection) Connector.open(connectionUrl
									+ urlSuffix, Connector.READ_WRITE, true);
							// The multipart boundary is fixed here, so a multipart body in
							// task.data must have been built with this same boundary.
							if(task.multipart)
							{
								connection.setRequestProperty(
									       "Content-Type",
									      "multipart/form-data; boundary=----WebKitFormBoundary8EDW7Pk8G6QlFYG5");
							}
							else
							{
								connection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
							}


							// Content-Length is 0 when the item carries no body.
							connection
									.setRequestProperty(
											"Content-Length",
											Integer.toString(postContent == null ? 0
													: postContent.length));
						} else {

							connection = (HttpConnection) Connector.open(connectionUrl
									+ urlSuffix, Connector.READ, true);
						}


						// Stored cookies are attached while the connection is still in its setup
						// state, before the body or response is touched.
						CookieJar.applyCookies(connection);


						connection.setRequestMethod(requestMethod);
						// The port is added to X-Online-Host only when it isn't 80: host "a.com"
						// with port "8080" sends "a.com:8080".
						if (useGateway) {
							if (portNumber.equals("80")) {
								connection.setRequestProperty("X-Online-Host", host);
							} else {
								connection.setRequestProperty("X-Online-Host", host + ":" +portNumber);
							}
						}

						connection.setRequestProperty("Accept", "text/vnd.wap.wml,*/*");
						connection.setRequestProperty("Accept-Encoding",
								"gzip;q=1.0, identity;q=0.8");
						// The Referer is the canvas's current page URL, not the URL being fetched.
						connection
								.setRequestProperty("Referer", view.getPageUrl());



						if ("POST".equals(requestMethod) && postContent != null) {
							// Sizes under 1000 bytes show the exact count, larger ones whole kB by
							// integer division: 999 shows 999, 2500 shows "2 kB".
							if(postContent.length/1000 == 0)
							{
								view.statusText = "\u53d1" + (postContent.length%1000) + "\u0411\u0430\u0439\u0442";
							}
							else
							{
								view.statusText = "\u53d1" + (postContent.length/1000) + " kB";
							}

							outputStream = connection.openOutputStream();
							outputStream.write(postContent);
							// Each POST adds its body length plus the fixed per-request overhead
							// to the direct traffic counter.
							BrowserScreen.directBytes += postContent.length + BrowserScreen.requestOverheadBytes;

						}
						// Sends the request and reads the status line; after this point no request
						// property may be set.
						responseCode = connection.getResponseCode();
						String locationRedirect;
						String refreshHeader;
						switch (responseCode) {
						case HttpConnection.HTTP_OK: {
							// In automatic mode a success fixes the mode that worked, gateway 1 or
							// direct 2, and persists it so later requests skip automatic
							// selection.
							if (BrowserScreen.networkMode == 0 && responseCode > 150) {
								// remember the connection type that worked
								if(useGateway)
									BrowserScreen.networkMode = 1;
								else
									BrowserScreen.networkMode = 2;

								saveNetworkMode(BrowserScreen.networkMode);
							}

							String headerType;
							// When the Server header carries the marker, pending is set back to
							// this task and the switch is left, so the same item is fetched once
							// more after the 500 ms pause; clearing checkServerHeader prevents a
							// second repeat.
							if (checkServerHeader
									&& (headerType = connection
											.getHeaderField("Server")) != null) {
								if (headerType.indexOf("WebLogic") >= 0) {
									checkServerHeader = false;
									view.statusText = "\u041e\u043f\u0435\u0440\u0430\u0442\u043e\u0440 \u0441\u0434\u0432\u0438\u0433\u0430";
									pending = task;
									break;
								}
							}
							// refresh action
							if ((refreshHeader = connection.getHeaderField("Refresh")) != null) {

								int delimiter1 = refreshHeader.indexOf(';');
								int delimiter2 = refreshHeader.indexOf("=");
								if (delimiter1 > 0 && delimiter2 > 0) {
									try {

										view.refreshTicks = Integer
												.parseInt(refreshHeader.substring(0,
														delimiter1)) << 1;
										view.refreshUrl = refreshHeader
												.substring(delimiter2 + 1,
														refreshHeader.length());
									} catch (Exception ex) {
									}
								}
							}

							// If the header is absent, toLowerCase throws NullPointerException,
							// which the NullPointerException handler below turns into an error
							// page.
							contentType = connection.getHeaderField("Content-Type")
									.toLowerCase();

							// An image request answered with text or wml gets the same single
							// refetch as the Server-header case above.
							if (original.image && checkServerHeader) {
								int textIndex = contentType.indexOf("text");
								if (textIndex >= 0
										|| contentType.indexOf("wml") >= 0) {
									checkServerHeader = false;
									view.statusText = "\u041e\u043f\u0435\u0440\u0430\u0442\u043e\u0440 \u0441\u0434\u0432\u0438\u0433\u0430";
									pending = task;

									break;
								}
							}

							// Image requests skip this test, so any content type is treated as
							// image bytes.
							if (!StringUtil.containsAny(displayableTypes,contentType)
									&& !original.image) {
								pending = null;
								if (running) {
									final ExternalPageForm externalDetails = new ExternalPageForm(
											contentType, url);
									SSC.display
											.setCurrent(externalDetails);
									view.cancelLoading();

								}
								break;
							}

							// -1 means the length is unknown; it then passes the size check below
							// and is added as-is to the traffic counters.
							int contentLength = -1;
							try {
								String lengthHeader = connection
										.getHeaderField("Content-Length");
								if (lengthHeader != null && lengthHeader.length() > 0) {
									contentLength = Integer.parseInt(lengthHeader);
									if (contentLength / 1000 == 0) {
										view.statusText = "\u6536"
												+ (contentLength % 1000) + "\u0411\u0430\u0439\u0442";
									} else {
										view.statusText = "\u6536"
												+ (contentLength / 1000) + " kB";
									}
								}

							} catch (Exception pollException) {
								contentLength = -1;
							}

							// encoding if available
							String encoding = connection
									.getHeaderField("Content-Encoding");

							// Cookies from the response are stored before the body is read, so a
							// redirect or follow-up request already carries them.
							CookieJar
									.receiveCookies(connection);

							inputStream = connection.openInputStream();

							// oversized or empty body
							if (contentLength > 80000 || contentLength ==0) {
								if (original.image) {
									pending = null;
									if (running) {
										view.onImageLoaded(new byte[] { (byte) 0 },
												url);
										BrowserScreen.showMessage(1500, "\u0420\u0430\u0437\u043c\u0435\u0440 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043f\u0440\u0435\u0432\u044b\u0441\u0438\u043b \u043b\u0438\u043c\u0438\u0442");
									}
								} else {

									showErrorPage("\u0414\u043b\u0438\u043d\u0430 \u0441\u043f\u0438\u043d\u043a\u0438:" + contentLength
											+ "\u0411\u0430\u0439\u0442! <br/> \u0420\u0430\u0437\u043c\u0435\u0440 \u043f\u0440\u0435\u0432\u044b\u0448\u0430\u0435\u0442 \u043f\u0440\u0435\u0434\u0435\u043b, \u044d\u0442\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443! <br/>  \u041e\u0448\u0438\u0431\u043a\u0430 URL:" + url);
								}
							}
							/*
							 * restore or backup data from the sync server, stored
							 * under ss://rms/
							 */
							else if (url.startsWith("http://backup.example/store/")) {
								// The text between the prefix and ".jsp" names the operation: for
								// "<prefix>bookmarks.jsp" it is "bookmarks". "restor" restores
								// favorites, and any other name is stored as a record under that
								// name.
								int start = "http://backup.example/store/".length();
								int end = url.indexOf(".jsp");
								String ab = url.substring(start, end);


								if (ab.equals("restor")) {
									FavoritesStore restorStore = new FavoritesStore();

									// The body is undone in a fixed order: XOR-decoded, then
									// gunzipped, then read as UTF-8, so the server must apply the
									// reverse steps.
									String er = StringUtil.decodeUtf8(GzipUtil
											.gunzip(StringUtil
													.xorDecode(readStreamBytes())));
									restorStore.restore(er);

									BrowserScreen.showMessage(2000, "\u0423\u0441\u043f\u0435\u0448\u043d\u043e\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445");

									view.loadState = 0;

								} else {
									// Other names are stored as inflated bytes and then opened
									// from the local record, except when the request was for an
									// image or a prefetch.
									BrowserCanvas.saveRecord(GzipUtil.gunzip(StringUtil
											.xorDecode(readStreamBytes())), ab);
									if (!original.image && !original.prefetch)
										view.open("ss://rms/" + ab,
												task.reload);

								}
								// compressed traffic record
								BrowserScreen.compressedBytes += contentLength + BrowserScreen.requestOverheadBytes;
								pending = null;
							} else if (original.image) {
								pending = null;
								if (running) {
									BrowserScreen.imageBytes += contentLength + BrowserScreen.requestOverheadBytes;
									if (encoding != null
											&& encoding.toLowerCase().indexOf(
													"gzip") >= 0) {
										view.onImageLoaded(
												GzipUtil.gunzip(readStreamBytes()),
												original.url);
									} else {
										view.onImageLoaded(readStreamBytes(),
												original.url);
									}
								}
							} else {
								// traffic calculation part
								if (encoding != null
										&& encoding.toLowerCase().indexOf("gzip") >= 0) {
									BrowserScreen.compressedBytes += contentLength + BrowserScreen.requestOverheadBytes;
									parseBytes(GzipUtil
											.gunzip(readStreamBytes()));
								} else {
									BrowserScreen.cachedBytes += contentLength + BrowserScreen.requestOverheadBytes;
									parseStream(inputStream);
								}
							}
							break;
						}

						// All five codes share one path: cookies are saved, the Location header is
						// resolved, and a new GET item without a body and with the original flags
						// becomes pending. When Location equals the current URL, pending stays
						// null and the loop ends; a missing Location throws NullPointerException.
						case HttpConnection.HTTP_MOVED_TEMP:
						case HttpConnection.HTTP_MOVED_PERM:
						case HttpConnection.HTTP_SEE_OTHER:
						case HttpConnection.HTTP_NOT_MODIFIED:
						case HttpConnection.HTTP_TEMP_REDIRECT:

								CookieJar
										.receiveCookies(connection);
								pending = null;

								locationRedirect = connection.getHeaderField("Location");

								if (!locationRedirect.equals(url)) {
									view.statusText = "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u0435 \u0440\u0443\u043b\u0435\u0432\u043e\u0435 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435";
									String hostUrl = StringUtil.hostUrl(url);
									final int queryIndex2 = url.indexOf('?');
									if (queryIndex2 != -1) {
										urlchecker = url.substring(0, queryIndex2);
									} else {
										urlchecker = url;
									}
									final String dirUrl = StringUtil
											.directoryUrl(urlchecker);

									pending = new StoredItem(PageParser.resolveUrl(
											locationRedirect, hostUrl, dirUrl), "GET",
											null, original.reload,
											original.prefetch, original.image);
								}

							break;

						// Images report their URL as the message. Codes below 500 other than 400
						// get one message with the code, and 500 to 599 get another. A code of 600
						// or more leaves response null, which StringBuffer.append writes as
						// "null".
						default: {
							String response = null;
							if (original.image) {
								response = task.url;
							} else if (responseCode == HttpConnection.HTTP_BAD_REQUEST) {
								response = "  [\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435] \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 <br/> \u041d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432 \u043c\u043e\u0436\u0435\u0442 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0442\u044c \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435; \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u043c\u0438, \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b\u043c\u0438 \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u043c  JAVA. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 \u0441\u0435\u0442\u0438. <br/> \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"1+0\", \u0437\u0430\u0442\u0435\u043c \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432\", \u0441\u0435\u0442\u044c \u0432\u0440\u0443\u0447\u043d\u0443\u044e \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u043d\u0430 \"CMNET \u043f\u0440\u044f\u043c\u043e\u0439\", \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c\". \u0412\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043a \u044d\u0442\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"*\" \u0434\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.";
							} else if (responseCode < HttpConnection.HTTP_INTERNAL_ERROR) {
								response = "\u041a\u043e\u0434 \u043e\u0448\u0438\u0431\u043a\u0438:" + responseCode
										+ "<br/>\u042d\u0442\u0430 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 <br/>"
										+ "  [\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435] \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 <br/> \u041d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432 \u043c\u043e\u0436\u0435\u0442 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0442\u044c \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435; \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u043c\u0438, \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b\u043c\u0438 \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u043c  JAVA. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 \u0441\u0435\u0442\u0438. <br/> \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"1+0\", \u0437\u0430\u0442\u0435\u043c \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432\", \u0441\u0435\u0442\u044c \u0432\u0440\u0443\u0447\u043d\u0443\u044e \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u043d\u0430 \"CMNET \u043f\u0440\u044f\u043c\u043e\u0439\", \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c\". \u0412\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043a \u044d\u0442\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"*\" \u0434\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.";
							} else if (responseCode < 600) {
								response = "\u041a\u043e\u0434 \u043e\u0448\u0438\u0431\u043a\u0438:"
										+ responseCode
										+ "<br/>\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435: \u0448\u043b\u044e\u0437 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u043e\u0432 \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d! \u0418\u043b\u0438 \u043e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430! \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u043f\u043e\u0437\u0436\u0435!<br/>"
										+ "  [\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435] \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 <br/> \u041d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432 \u043c\u043e\u0436\u0435\u0442 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0442\u044c \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435; \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u043c\u0438, \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b\u043c\u0438 \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u043c  JAVA. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 \u0441\u0435\u0442\u0438. <br/> \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"1+0\", \u0437\u0430\u0442\u0435\u043c \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432\", \u0441\u0435\u0442\u044c \u0432\u0440\u0443\u0447\u043d\u0443\u044e \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u043d\u0430 \"CMNET \u043f\u0440\u044f\u043c\u043e\u0439\", \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c\". \u0412\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043a \u044d\u0442\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"*\" \u0434\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.";
							}

							showErrorPage(response);
							pending = null;
							break;
						}
						}
					}

				} catch (SecurityException e) {

					showErrorPage("\u0412\u0430\u0448\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0442\u0438 \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u043e, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0435 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u0435 \u0438 \u0441\u0435\u0442\u0435\u0432\u044b\u0435, \u043a\u043e\u0433\u0434\u0430 \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u043e \u0432\u044b\u0431\u0440\u0430\u0442\u044c \"\u0434\u0430\"!");
					pending = null;

				} catch (IllegalArgumentException e) {
						showErrorPage("URL \u0444\u043e\u0440\u043c\u0430\u0442 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f? <br/> [\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u0435] \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 <br/> \u041d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432 \u043c\u043e\u0436\u0435\u0442 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0442\u044c \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435; \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u043c\u0438, \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b\u043c\u0438 \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u043c  JAVA. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 \u0441\u0435\u0442\u0438. <br/> \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"1+0\", \u0437\u0430\u0442\u0435\u043c \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432\", \u0441\u0435\u0442\u044c \u0432\u0440\u0443\u0447\u043d\u0443\u044e \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u043d\u0430 \"CMNET \u043f\u0440\u044f\u043c\u043e\u0439\", \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c\". \u0412\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043a \u044d\u0442\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"*\" \u0434\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
					pending = null;


				} catch (NullPointerException e) {

						showErrorPage("\u0412\u0440\u0443\u0447\u043d\u0443\u044e \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0438 \u043f\u0440\u0435\u043a\u0440\u0430\u0442\u0438\u0442\u044c \u0441\u0432\u044f\u0437\u044c!  \u041d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u044b, \u044d\u0442\u043e \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u0432\u0435\u0441\u0442\u0438 \u043a \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u0435 \u0441\u0438\u0441\u0442\u0435\u043c\u044b!");

				} catch (Exception e) {

					// in automatic mode, retry once without the gateway
					if (BrowserScreen.networkMode == 0 && proxyRetry) {
						useGateway = false;
						proxyRetry = false;
						view.statusText = "\u041d\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043f\u0440\u043e\u043a\u0441\u0438-";
						pending = original;
					} else {
						proxyRetry = true;
						showErrorPage("\u041e\u0431\u0440\u0430\u0442\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0443\u043a\u0430\u0436\u0438\u0442\u0435: <br/>"
								+ responseCode + '_' + e.getMessage() + "<br/>");
						pending = null;
					}

				} finally {
					// Runs after every pass, retries included, so the next pass opens fresh
					// streams and starts with a null contentType.
					closeConnection();
				}
			}

			// Pause between passes, also taken after the last pass before the loop exits.
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
		pending = null;
		// The fetcher removes itself from the shared pool once no work remains.
		BrowserScreen.fetcherPool.removeElement(this);
	}

	/**
	 * Synchronized like run, so run cannot enter its loop until load has set every field and
	 * returned. Thread.start throws IllegalThreadStateException on a second call, so each fetcher
	 * serves one load.
	 */
	public final synchronized void load(PageTarget t) {
		original = t.item;
		view = t.canvas;
		pending = original;
		checkServerHeader = true;
		running = true;

		start();

	}

	/**
	 * Not synchronized, so it takes effect while run holds the monitor. The request in flight
	 * still finishes, but the delivery paths that check running drop its result.
	 */
	public final void cancel() {
		running = false;
		pending = null;



	}

	/**
	 * Wraps a byte array for parseStream; any exception is swallowed, so a parser failure shows
	 * nothing.
	 */
	private void parseBytes(byte[] bytes) {
		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(bytes);
			parseStream(stream);
			stream.close();

		} catch (Exception e) {
		}
	}
	/*************************
	* Builds and shows a local error page
	**************************
	*/
	private void showErrorPage(final String message) {

		// Wraps the message in a WML card with back, refresh, open and home links, encodes it as
		// UTF-8 and sends it through the normal parse path, so it shows like any fetched page and
		// is cached the same way.
		parseBytes(StringUtil.encodeUtf8(new StringBuffer().append(
						"<card title=\"\u041d\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e \u0441\u0435\u0439\u0447\u0430\u0441?\"><p>")
				.append(message)
				.append("</p><p><anchor ><prev/>\u041e\u0442\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u0435</anchor>|")
				.append("<a href=\"ss://do/refresh\">\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c</a>|")
				.append("<a href=\"ss://do/open\">\u0412\u044b\u0437\u043e\u0432</a><br/>")

				.append("<a href=\"ss://rms/history105\">\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043d\u0430 \u0433\u043b\u0430\u0432\u043d\u0443\u044e</a>")
				.append("</p></card>").toString()));
	}

	/**
	 * Does nothing after a cancel. lastCount moves 0, 1, 2 on successive calls, and on the call
	 * that finds 2 a history page opens and the counter drops to -1, where it stays.
	 */
	private void parseStream(InputStream stream) {
		if (!running)
			return;
		if (BrowserScreen.lastCount >= 0) {
			if (BrowserScreen.lastCount >= 2) {
				view.open("ss://do/history2");
				BrowserScreen.lastCount = -1;
			} else {
				BrowserScreen.lastCount++;
			}
		}

		// Image requests that reach here, such as error pages built for images, get a one-byte
		// placeholder instead of parsed content.
		if (original.image) {
			pending = null;
			view.onImageLoaded(new byte[] { (byte) 0 }, original.url);
			return;
		}

		PageParser parser = new PageParser();
		HtmlScanner scanner = new HtmlScanner(false);
		Vector tokens = scanner.parse(stream);

		view.statusText = "\u041e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442\u0441\u044f";
		// pending still holds the current item, possibly a redirect target, and supplies the
		// second URL, so it must be cleared only after this call.
		final PageData page = parser.parseDocument(tokens, original.url,pending.url,
				contentType);
		pending = null;

		if (page != null) {
			// A prefetch is discarded when the canvas already shows that URL; otherwise the page
			// is cached, and only non-prefetch loads reach the canvas, with a reload first popping
			// the history entry it replaces.
			if (original.prefetch && view.getUrl().equals(original.url))
				return;

			ResourceCache.addEntry(page);
			if (original.prefetch)
				BrowserScreen.showMessage(500, "\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0447\u0442\u0435\u043d\u0438\u044f");
			else {
				if (original.reload) {
					view.popHistory();
				}

				view.setPage(page);
			}
		} else {
			// A null page cancels loading, and the message is shown only if the fetch was not
			// cancelled.
			view.cancelLoading();
			if (running)
				BrowserScreen.showMessage(2000, "\u041d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u044d\u0442\u0443 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443?");
		}
	}

	/**
	 * Reads the whole body into memory in 200-byte chunks. Any read error becomes a
	 * RuntimeException, which run's general handler treats like a connection failure, including
	 * the proxy fallback.
	 */
	private byte[] readStreamBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[200];
			int len = 0;
			while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len);
			}
			byte[] bytes = out.toByteArray();
			return bytes;

		} catch (Exception e) {
			// a read error fails the request, as a connection error does
			throw new RuntimeException("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438 \u043f\u0440\u0438 \u0447\u0442\u0435\u043d\u0438\u0438 \u0434\u0430\u043d\u043d\u044b\u0445");
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Rewrites the first character of record 1 in the "ssinfo" store with the mode digit: "0abc"
	 * with mode 2 becomes "2abc". Any failure, such as a missing record, is ignored and the mode
	 * is then kept only in memory.
	 */
	private static void saveNetworkMode(final int mode) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("ssinfo", true);
			String info = StringUtil.decodeUtf8(rs.getRecord(1));
			// the first character of the record holds the connection type
			info = mode + info.substring(1);
			byte[] record = StringUtil.encodeUtf8(info);
			rs.setRecord(1, record, 0, record.length);

		} catch (Exception e) {

		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each close has its own try block so that one failure doesn't skip the others; a field is
	 * reset to null only when its close succeeds.
	 */
	private void closeConnection() {
		if (contentType != null)
			contentType = null;

		if (outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (Exception e) {
			}
		}

		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (Exception e) {
			}
		}

		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (Exception e) {
			}
		}
	}

}
