/*
 * Holds a RequestParams plus one extra name/value pair and gives out the URL, method, query and
 * multipart body built from them. It also has wrapText, which splits a message into lines no wider
 * than a pixel width, as measured by BrowserScreen.charWidth.
 */
package unnamed;

import java.util.Vector;

/**
* request built from RequestParams plus one extra name/value query pair
*/
public class HttpRequest  {
	private RequestParams base = null;
	private String value = null;
	private String name = null;

	boolean multipart = false;
	
	HttpRequest(RequestParams base, String value, String name) {
		this.base = base;
		this.multipart = base.multipart;
		this.value = value;
		this.name = name;
	}// constructor
	
	final String toQuery() {

		StringBuffer query = new StringBuffer(base.buildQuery(true)); // url query
		// The extra pair is added only when the name is non-empty, and its value is fully escaped.
		if (name != null && name.length() > 0) {
			query.append('&').append(name).append('=').append(StringUtil.urlEncode(value, false));
		}
		return query.toString();
	}// toQuery
	
	final String getUrl() { return base.url; }
	final String getMethod() { return base.method; }
	final byte[] getBody() { return MultipartBuilder.buildBody(base.buildQuery(false), base.fileFields); }
	
	private HttpRequest() {
	}// private constructor
	
	/**
	 * Breaks before the character that would push the running width past width, or at a newline,
	 * which is left out of the line. Adds to lines and creates it when null. A maxLines of -1
	 * means no limit; when the limit is reached, the method returns before the remaining text is
	 * added.
	 */
	public static Vector wrapText(Vector lines, String message, int width, int maxLines) {
		if (lines == null) lines = new Vector();
		int startIndex = 0;
		int offset = 0;
		int leng = 0;
		for (int i = 0; i < message.length(); i++) {
			offset ++;
			leng += BrowserScreen.charWidth(message.charAt(i));
			if(i+1 < message.length() &&
			(leng + BrowserScreen.charWidth(message.charAt(i+1)) > width || (message.charAt(i) == '\n'))) {
				if (message.charAt(i) == '\n')
					lines.addElement(message.substring(startIndex, i));
				else
					lines.addElement(message.substring(startIndex, i+1));
				startIndex = i + 1;
				leng = 0;
				if (maxLines != -1 && lines.size() >= maxLines) return lines;
			}// if

		}// for
		lines.addElement(message.substring(startIndex, offset));
		return lines;
	}//wrapText
}
