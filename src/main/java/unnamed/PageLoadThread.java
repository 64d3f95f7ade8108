/*
 * Loads one page of a local text file on its own thread and passes it, wrapped as markup, to the
 * view's loadHtml. All state lives in static fields of TextPageLoader. The constructor stores url,
 * page, view and flags there on the caller's thread, and run() then reads them. On first open,
 * run() works out the charset from the file's first bytes. A page that directly follows the one
 * before reads on from the open stream, while any other page reopens the file through seekTo and
 * skipContinuation. Any exception shows an error page instead.
 */
package unnamed;

import java.io.IOException;

final class PageLoadThread extends Thread {

    /**
     * Runs on the caller's thread. A new URL resets charset to -1 so that run() detects it again.
     * previousPage lets run() spot a step to the next page.
     */
    public PageLoadThread(final String url, final int page, final BrowserCanvas view, final boolean detectEncoding) {
        if (!TextPageLoader.getUrl().equals(url)) {
            TextPageLoader.setCharset(-1);
        }
        TextPageLoader.setUrl(url);
        TextPageLoader.setPreviousPage(TextPageLoader.getPage());
        TextPageLoader.setPage(page);
        TextPageLoader.setView(view);
        TextPageLoader.setDetectEncoding(detectEncoding);
    }

    @Override
    public final void run() {
        try {
            // Twenty bytes hold the two- or three-byte marks tested below and give containsUtf8 a
            // small sample.
            final byte[] head = new byte[20];
            if (TextPageLoader.getCharset() == -1) {
                TextPageLoader.openAt(0, TextPageLoader.getUrl());
                final int readLen = TextPageLoader.getStream().read(head);
                // Takes the first two bytes as one big-endian number. 65279 and 65534 keep that
                // value and select the two 16-bit decoders below; any other value is replaced.
                TextPageLoader.setCharset((head[0] & 255) << 8 | (head[1] & 255));
                if (TextPageLoader.getCharset() != 65534 && TextPageLoader.getCharset() != 65279) {
                    // -17, -69, -65 are the signed forms of 0xEF 0xBB 0xBF. Such a file gets
                    // charset 82, which seekTo opens three bytes in and decode handles like 8.
                    if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
                        TextPageLoader.setCharset(82);
                    } else if (TextPageLoader.containsUtf8(head, readLen, false)) {
                        TextPageLoader.setCharset(8);
                    } else {
                        TextPageLoader.setCharset(2312);
                    }
                }
                // The page is one-based, and seekTo wants the number of pages to skip, hence page
                // - 1. seekTo reopens the file, so the bytes just read into head are read again.
                seekTo(TextPageLoader.getPage() - 1, TextPageLoader.getUrl());
                if (TextPageLoader.getPage() != 1) {
                    skipContinuation();
                }
            } else if (TextPageLoader.getPage() != TextPageLoader.getPreviousPage() + 1 || TextPageLoader.getStream() == null) {
                seekTo(TextPageLoader.getPage() - 1, TextPageLoader.getUrl());
                skipContinuation();
            }

            switch (TextPageLoader.getCharset()) {
                // Reads big-endian pairs: bytes 0x00 0x41 give (0 << 8) | 0x41 = 'A'. With a
                // 2048-byte page, a page holds whole two-byte characters, so no boundary fix-up is
                // done.
                case 65279: {
                    final byte[] buffer = new byte[TextPageLoader.getPageSize()];
                    final StringBuffer text = new StringBuffer();
                    final int readLen = TextPageLoader.getStream().read(buffer);
                    for (int j = 0; j < readLen; j += 2) {
                        text.append((char) ((buffer[j] & 255) << 8 | (buffer[j + 1] & 255)));
                    }
                    TextPageLoader.getView().loadHtml(TextPageLoader.buildPageHtml(text.toString()), TextPageLoader.getPageLink(), TextPageLoader.isDetectEncoding());
                    return;
                }
                // Reads little-endian pairs: 0x41 0x00 give 0x41 | (0x00 << 8) = 'A'. The & 65280
                // keeps only the high byte after the sign-extending shift.
                case 65534: {
                    final StringBuffer buffer2 = new StringBuffer();
                    final byte[] buffer3 = new byte[TextPageLoader.getPageSize()];
                    final int readLen2 = TextPageLoader.getStream().read(buffer3);
                    int k = 0;
                    while (k < readLen2) {
                        buffer2.append((char) (buffer3[k++] & 255 | ((buffer3[k++] << 8) & 65280)));
                    }
                    TextPageLoader.getView().loadHtml(TextPageLoader.buildPageHtml(buffer2.toString()), TextPageLoader.getPageLink(), TextPageLoader.isDetectEncoding());
                    return;
                }
                default: {
                    // trailingBytes bytes of this page were already consumed by the previous
                    // decode or by skipContinuation, so fewer are read and the page still ends at
                    // page * pageSize. With 2 carried over, 2046 bytes are read. A count as large
                    // as the page is not subtracted.
                    int readLen = TextPageLoader.getPageSize();
                    if (TextPageLoader.getTrailingBytes() < readLen) {
                        readLen -= TextPageLoader.getTrailingBytes();
                    }
                    if (TextPageLoader.isDetectEncoding()) {
                        final byte[] buffer = new byte[readLen];
                        readLen = TextPageLoader.getStream().read(buffer);
                        TextPageLoader.getView().loadHtml(TextPageLoader.buildPageHtml(TextPageLoader.decode(buffer, readLen)), TextPageLoader.getPageLink(), TextPageLoader.isDetectEncoding());
                        return;
                    }
                    // With detection off, the whole file goes into one fileSize-byte buffer and is
                    // shown without the page wrapper. A single three-byte sequence anywhere picks
                    // 8, otherwise 2312, and this happens before decode runs.
                    final byte[] buffer = new byte[(int) TextPageLoader.getFileSize()];
                    readLen = TextPageLoader.getStream().read(buffer);
                    if (TextPageLoader.containsUtf8(buffer, buffer.length, true)) {
                        TextPageLoader.setCharset(8);
                    } else {
                        TextPageLoader.setCharset(2312);
                    }
                    TextPageLoader.getView().loadHtml(TextPageLoader.decode(buffer, readLen), TextPageLoader.getPageLink(), TextPageLoader.isDetectEncoding());
                    return;
                }
            }
        } catch (Exception ex) {
            // The url follows the error card as plain text.
            TextPageLoader.getView().loadHtml(new StringBuffer().append(TextPageLoader.buildPageHtml("Нет содержимое этой страницы или ошибка чтения файла.<br/>")).append(TextPageLoader.getUrl()).toString(), TextPageLoader.getPageLink(), TextPageLoader.isDetectEncoding());
            return;
        }
    }

    // Skips what the page before ran on past its end: seekTo stops on that page's last byte, and
    // when it is a high byte, TextPageLoader.decode read on through the next single byte.
    private static void skipContinuation() throws IOException {
        if (TextPageLoader.getCharset() == 65534 || TextPageLoader.getCharset() == 65279 || TextPageLoader.getPage() == 1) {
            return;
        }
        int i = TextPageLoader.getStream().read();
        int skipped = 0;
        // read() gives 0..255, or -1 at end of file, so -1 also stops the loop. 255 counts as a
        // single byte, as it does in decode.
        while (i >= 128 && i != 255) {
            i = TextPageLoader.getStream().read();
            ++skipped;
        }
        // The page is then read that much shorter, so it ends on its own boundary.
        TextPageLoader.setTrailingBytes(skipped);
    }

    /**
     * Reopens the file past its byte order mark and skips whole pages. page is zero-based here and
     * capped by the file size: with 5000 bytes and pageSize 2048, page 5 skips 2 * 2048 = 4096
     * bytes, one less for single-byte text, whose skipContinuation reads that last byte.
     */
    private static void seekTo(final int page, final String url) throws IOException {
        switch (TextPageLoader.getCharset()) {
            case 8:
            case 2312: {
                TextPageLoader.openAt(0, url);
                break;
            }
            case 65279:
            case 65534: {
                TextPageLoader.openAt(2, url);
                break;
            }
            case 82: {
                TextPageLoader.openAt(3, url);
                break;
            }
        }
        int pages = page;
        if (pages * TextPageLoader.getPageSize() > TextPageLoader.getFileSize()) {
            pages = (int) (TextPageLoader.getFileSize() / TextPageLoader.getPageSize());
        }
        if (pages > 0) {
            TextPageLoader.getStream().skip(pages * TextPageLoader.getPageSize() - (TextPageLoader.getCharset() == 65534 || TextPageLoader.getCharset() == 65279 ? 0 : 1));
        }
    }
}
