/*
 * Holds the state of the one text file being paged, all in static fields shared with
 * PageLoadThread. That state is the open FileConnection and stream, file size and page count,
 * current and previous page, the charset code, and how many bytes the last page ran on.
 * startLoading marks the view as loading and starts a PageLoadThread, which drives openAt,
 * containsUtf8 and decode through the accessors here. buildPageHtml and getPageLink turn the
 * current url and page into the card markup and link that the view receives.
 */
package unnamed;

import com.jalrenex.SSC;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class TextPageLoader {

    private static FileConnection connection = null;
    private static long fileSize = 0;
    private static DataInputStream stream = null;
    private static String url = "";
    private static int page = 1;
    /**
     * -1 means not yet detected. PageLoadThread sets it from the file head and resets it to -1
     * when the url changes.
     */
    private static int charset = -1;
    private static boolean detectEncoding = true;
    private static int previousPage;
    private static BrowserCanvas view;
    /**
     * Bytes of the current page already consumed at the end of the previous one; PageLoadThread
     * reads that many fewer.
     */
    private static int trailingBytes = 0;
    private static long totalPages = 0;
    private static int pageSize = 2048;

    /**
     * A page of 0 or less is raised to 1 before PageLoadThread's constructor copies it. loadState
     * 2 and the status text are set on the caller's thread before the load starts.
     */
    public static synchronized void startLoading(byte mode, String url, int page, BrowserCanvas view, boolean detectEncoding) {
        view.loadState = 2;
        view.statusText = "Чтение текста ";
        if (page <= 0) {
            page = 1;
        }
        final PageLoadThread thread = new PageLoadThread(url, page, view, detectEncoding);
        thread.start();
    }

    /**
     * After a clean close both fields are null, which PageLoadThread's run treats as a reason to
     * reopen. Exceptions from either close are swallowed.
     */
    public static void closeStreams() {
        try {
            if (stream != null) {
                stream.close();
            }
            stream = null;
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (Exception ex) {
        }
    }

    static String getUrl() {
        return url;
    }

    static int setCharset(final int value) {
        return charset = value;
    }

    static String setUrl(final String value) {
        return url = value;
    }

    static int setPreviousPage(final int value) {
        return previousPage = value;
    }

    static int getPage() {
        return page;
    }

    static int setPage(final int value) {
        return page = value;
    }

    static BrowserCanvas setView(final BrowserCanvas value) {
        return view = value;
    }

    static boolean setDetectEncoding(final boolean value) {
        return detectEncoding = value;
    }

    static int getCharset() {
        return charset;
    }

    /**
     * Whatever was open is closed first, so this class holds one connection at a time. Any
     * failure, a checked IOException included, is thrown on unchanged through rethrow.
     */
    static void openAt(final long offset, final String url) {
        try {
            closeStreams();
            connection = (FileConnection) Connector.open(url);
            if (connection.exists()) {
                fileSize = connection.fileSize();
                // Example: 5000 bytes with pageSize 2048 gives 4999 / 2048 + 1 = 3. This is only
                // updated when the file exists.
                totalPages = (fileSize - 1) / pageSize + 1;
            }
            stream = connection.openDataInputStream();
            if (offset > 0) {
                stream.skip(offset);
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    static DataInputStream getStream() {
        return stream;
    }

    // Counts three-byte UTF-8 sequences; more than three (or the first one when stopFirstUtf8 is set) means UTF-8.
    static boolean containsUtf8(final byte[] buffer, final int len, final boolean stopFirstUtf8) {
        int j = 0;
        for (int i = 0; i < len - 2; ++i) {
            // As signed Java bytes, -32..-17 are the lead bytes 0xE0..0xEF and -128..-65 are the
            // continuation bytes 0x80..0xBF. i stops below len - 2, so i + 2 stays inside len.
            if (buffer[i] >= -32 && buffer[i] <= -17 && buffer[i + 1] >= -128 && buffer[i + 1] <= -65 && buffer[i + 2] >= -128 && buffer[i + 2] <= -65) {
                ++j;
                if (stopFirstUtf8) {
                    return true;
                }
            }
        }
        return j > 3;
    }

    static int getPreviousPage() {
        return previousPage;
    }

    static int getPageSize() {
        return pageSize;
    }

    /**
     * Wraps content in a card titled with the file name. For a url ending in "/e/book.txt", the
     * title is "/book.txt", taken from the last '/' (47) on, and loadNext is the url less its
     * first seven characters. Page 1 gets a next link only; later pages get next and previous
     * links, then "page/totalPages". A closing form posts a typed page number back to the same
     * text link.
     */
    static String buildPageHtml(final String content) {
        final String position = new StringBuffer().append(page).append("/").append(totalPages).toString();
        final String loadNext = url.substring(7);
        String loadPreviousAndNext;
        if (page == 1) {
            loadPreviousAndNext = new StringBuffer().append("<a href=\"ff://text/").append(loadNext).append("?page=").append(page + 1).append("\">След.</a>").toString();
        } else {
            loadPreviousAndNext = new StringBuffer().append("<a href=\"ff://text/").append(loadNext).append("?page=").append(page + 1).append("\">След.</a>")
                    .append("|<a href=\"ff://text/").append(loadNext).append("?page=").append(page - 1).append("\">Пред.</a>").toString();
        }
        final int n;
        final String prompt = (n = url.lastIndexOf(47)) > 0 && n != url.length() ? url.substring(n, url.length()) : url;
        final StringBuffer buffer = new StringBuffer().append("<card title=\"").append(prompt).append("\"><p>").append(content).append("</p><p>").append(loadPreviousAndNext).append(position).append("<br/><a href=\"ss://do/new/books.example/o/ad.jsp?id=6&t=").append(System.currentTimeMillis()).append("\">Бесплатно скачать TXT роман</a>").append("<br/><a href=\"ss://do/file\">本地小说</a>|<a href=\"ss://do/config\">参数</a><br/>");
        final String hint = SSC.hb.hasPointerEvents() ? "Нажмите на пустую страницу автоматически" : "Переключение страниц правой кнопкой клавы";
        return buffer.append(new StringBuffer().append("<b>").append(hint).append("</b>").toString()).append("<br/><input name=\"page\"/><br/><anchor>跳转到此页<go href=\"").append("ff://text/").append(loadNext).append("\" method=\"get\"><postfield name=\"page\" value=\"$(page)\"/></go></anchor></p></card>").toString();
    }

    /**
     * Uses the link form of buildPageHtml, pointing at the current page; PageLoadThread passes it
     * to loadHtml with each page.
     */
    static String getPageLink() {
        return new StringBuffer().append("ff://text/").append(url.substring(7)).append("?page=").append(page).toString();
    }

    static boolean isDetectEncoding() {
        return detectEncoding;
    }

    static BrowserCanvas getView() {
        return view;
    }

    static int getTrailingBytes() {
        return trailingBytes;
    }

    static int setTrailingBytes(final int value) {
        return trailingBytes = value;
    }

    /**
     * len is what stream.read returned, so -1 means end of file and gives a message page.
     */
    static String decode(final byte[] buffer, final int len) throws IOException {
        if (len == -1) {
            return "Нет содержимого этой страницы или ошибка чтения файла.<br/>";
        }
        byte[] data;
        // Runs with detection on when the buffer's last byte is 0x80..0xFE, a signed value from
        // -128 to -2.
        if (detectEncoding && ((buffer[buffer.length - 1] >= 128) || (buffer[buffer.length - 1] <= -2))) {
            // Keep reading until a single-byte character so that no multibyte character is cut at the page end
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(buffer, 0, len);
            // End of file (-1) also ends the page. Example: 2048 bytes plus 3 read here give
            // trailingBytes 3.
            while (true) {
                final int trailing;
                if ((trailing = stream.read()) < 128 || trailing == 255) {
                    if (trailing >= 0) {
                        output.write(trailing);
                    }
                    data = output.toByteArray();
                    output.close();
                    trailingBytes = data.length - buffer.length;
                    break;
                }
                output.write(trailing);
            }
        } else {
            // only the len bytes read, fewer than the buffer holds on the last page; nothing ran on
            data = new byte[len];
            System.arraycopy(buffer, 0, data, 0, len);
            trailingBytes = 0;
        }
        // 2312 goes to Gb2312Decoder; every other code, 8 and 82 included, goes to
        // decodeUtf8Range.
        if (charset == 2312) {
            return Gb2312Decoder.getInstance().decode(data, 0, data.length);
        }
        return StringUtil.decodeUtf8Range(data, 0, data.length);
    }

    static long getFileSize() {
        return fileSize;
    }

    /**
     * The cast to the type parameter is erased, so checked exceptions pass out without wrapping.
     * The RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
        throw (T) thr;
    }
}
