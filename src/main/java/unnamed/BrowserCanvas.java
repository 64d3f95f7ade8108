package unnamed;

import com.jalrenex.SSC;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

     public final class BrowserCanvas
{
    /**
     * The page being shown. setPage replaces it and dispose sets it to null. After that, paint
     * returns at once, and any other method that reads page must not be called.
     */
    private PageData page = new PageData();

    /**
     * StoredItem requests in visit order. setPage appends each fresh navigation, and
     * trimForwardHistory drops entries past historyIndex before a new request is loaded.
     */
    private Vector history = new Vector();

    /**
     * Values used here: 0 idle, 2 loading and 3 waiting on a timed redirect. Any nonzero value
     * makes paint draw the status bar and makes buildRequest refuse user actions unless it is only
     * resolving a target.
     */
    public byte loadState = 2;

    /**
     * The request behind the page being shown or loaded. navigate sets it only after any text-file
     * position has been saved, because saveHistoryEntry reads the outgoing URL from this field.
     */
    private StoredItem request;

    /**
     * Position of the current entry in history. It is -1 when history is empty, and goBack and
     * goForward move it before replaying an entry.
     */
    private int historyIndex = 0;

    /**
     * Text drawn after the clock in the status bar while loadState is nonzero. Load stages, the
     * image counter and the redirect delay overwrite it.
     */
    public String statusText = "Пожалуйста, подождите...";

    /**
     * Reset to autoRefreshInterval on every activation in buildRequest, and drawn in the bottom
     * bar whenever the interval is positive.
     */
    public int autoRefreshCountdown = 0;

    public int autoRefreshInterval = 0;

    /**
     * Redirect target copied from the page in setPage and then resolved against the page's host
     * and directory URLs. A redirect counts as armed only when this is non-null and refreshTicks
     * is not negative.
     */
    String refreshUrl = null;

    /**
     * Redirect delay in ticks, or -1 when no redirect is armed. The status text shows half of it,
     * so 10 ticks read as 5. cancelRefresh and cancelLoading reset it to -1.
     */
    int refreshTicks = -1;

    int refreshItem = -1;

    /**
     * Length of the scroll track. paint recomputes it on every scrollbar draw as the screen height
     * minus twice BrowserScreen.bottomOffset.
     */
    private static int scrollBarLength = SSC.height - 2;

    /**
     * Width in pixels of the scrollbar thumb drawn at the right edge.
     */
    private static int scrollBarWidth = 4;

    /**
     * Number of image items whose data has not arrived yet. setPage raises it once per image item,
     * and onImageLoaded lowers it once per item it fills. When it reaches 0, loadState returns to
     * idle.
     */
    private int pendingImages = 0;

    /**
     * Image URLs already queued during one setPage pass, so that items sharing a src cause one
     * fetch. It is emptied after the pass.
     */
    private Vector requestedImages = new Vector();

    /**
     * True while a history entry is being replayed. It stops setPage from appending history and
     * skips image fetches, next-page prefetch and redirect arming. navigate also skips trimming,
     * and loadRequest allows a cache hit even for POST requests. setPage clears it at the end.
     */
    boolean fromHistory = false;

    /**
     * Form control (radio list or text item) opened in a separate screen by buildRequest.
     */
    public FormValue editedValue = null;

    private String rmsName = null;

    /**
     * Set after jumps such as pageUp, pageDown, toggleScrollEnd and anchor links, which can leave
     * the focused item off screen. The next moveFocusUp or moveFocusDown then picks an item by
     * position instead of stepping from the old focus.
     */
    private boolean needsRelayout = false;

    /**
     * Scratch reference reused by the paint and hitTest loops, cleared at the end of paint.
     */
    private WidgetBase tempItem = null;

    /**
     * Scratch reference to the marker band being painted, also cleared at the end of paint.
     */
    private Range tempRegion = null;

    /**
     * Flipped on every paint while loading, so the status marker alternates between " >" and "> ".
     */
    private boolean cursorOn = false;

    /**
     * Set when a link whose URL does not start with the current host URL is activated. paint then
     * tints the status bar with accentColor, and setPage clears it.
     */
    private boolean leavingHost = false;

    public final String getHostUrl()
    {
        return page.hostUrl;
    }

    /**
     * Acts on the focused image item. The cast runs before kind is checked, so this must only be
     * called while the focus is an item whose target is an ImageItem.
     */
    final void handleImageMenu(boolean openLink)
    {
        PageItem currentItem = currentItem();

        ImageItem image = (ImageItem) (currentItem.target);

        // With openLink set, the image's link URL is opened as an ordinary GET navigation.
        if (openLink)
        {
            open(currentItem.url);

            return;
        }

        if (currentItem.kind == 1)
        {
            // An item showing BrowserScreen.leftIcon is fetched again with the status set to
            // loading, instead of being opened in the viewer.
            if (image.image == BrowserScreen.leftIcon)
            {
                statusText = "Получает указанное изображение";

                loadState = 2;

                fetchImage(image.src);

                return;
            }

            // Any other image is shown full screen with its source URL.
            ImageViewCanvas imageCanvas =
                new ImageViewCanvas(image.image, image.src);

            SSC.display.setCurrent(imageCanvas);
        }
    }

    final void setPage(PageData pageData)
    {
        // A new page clears the off-host tint left by the link that led here.
        leavingHost = false;

        page = pageData;

        // Only fresh navigations are recorded. Replays keep the index that goBack or goForward
        // already moved, so the list is not duplicated.
        if (!fromHistory)
        {
            history.addElement(request);

            historyIndex = history.size() - 1;
        }

        SSC.hb.touchState = 5;

        SSC.hb.needsRepaint = true;

        // The image phase is skipped when the page has no images, when BrowserScreen.imageMode is
        // 1, or when a history entry is being replayed, and the page becomes idle at once.
        if (page.imageIndexes.isEmpty() || BrowserScreen.imageMode == 1 || fromHistory)
        {
            loadState = 0;

            BrowserScreen.animating = false;
        }

        else
        {
            // For each image widget, cached bytes are applied at once through onImageLoaded, and
            // other URLs are queued once. With images [X, X, Y] and only Y cached, the counter
            // goes 1, 2, 3, back to 2 when Y is applied, and to 0 later when X's single response
            // fills both X items.
            for (int index = 0; index < page.imageIndexes.size(); ++index)
            {
                ImageItem imageItem =
                    (ImageItem) getItem(
                        ((Integer) page.imageIndexes.elementAt(index)).intValue());

                CachedData cached =
                    ResourceCache.getData(imageItem.src);

                // The counter is raised before a cached image is applied, so the decrement inside
                // onImageLoaded matches this item and cannot be swallowed by the zero guard.
                ++pendingImages;

                if (cached != null)
                {
                    onImageLoaded(cached.data, cached.url);
                }

                else if (!requestedImages.contains(imageItem.src))
                {
                    requestedImages.addElement(imageItem.src);

                    fetchImage(imageItem.src);
                }
            }

            // Duplicate suppression covers this pass only, so a later page that uses the same URL
            // fetches it again unless ResourceCache holds it.
            requestedImages.removeAllElements();

            // Every image was served from the cache, so the page is idle.
            if (pendingImages == 0)
            {
                loadState = 0;
            }

            else
            {
                statusText =
                    "Иметь" + pendingImages + "Фото для загрузки";
            }
        }

        // Prefetch runs only on a page's first display, without a redirect and outside history
        // replay. A cached copy has loaded already set, so reopening it does not prefetch again.
        if (!page.loaded && (page.refreshUrl == null) && !fromHistory)
        {
            // page.nextPageWidget is -1 when no next-page link was found. Otherwise its text run
            // is flagged as prefetched, and a GET for page.nextPageUrl is queued unless that page
            // is already cached or the cache is disabled.
            if (page.nextPageWidget != -1)
            {
                TextRun stringItem =
                    (TextRun) getItem(page.nextPageWidget);

                stringItem.prefetched = true;

                PageData cacheEntry =
                    ResourceCache.getEntry(page.nextPageUrl);

                if ((cacheEntry == null) && !ResourceCache.disabled)
                {
                    StoredItem cachedRequest =
                        new StoredItem(page.nextPageUrl, "GET", null, false, true, false);

                    BrowserScreen.fetchQueue.addElement(
                        new PageTarget(cachedRequest, this));
                }
            }
        }

        if (!fromHistory)
        {
            // A redirect on the new page replaces the stored one. Without one, the earlier
            // refreshUrl and refreshTicks stay in place until cancelRefresh or cancelLoading
            // clears them.
            if ((page.refreshTicks >= 0) && (page.refreshUrl != null))
            {
                refreshUrl = page.refreshUrl;

                refreshTicks = page.refreshTicks;

                refreshItem = page.refreshItem;
            }

            // An armed redirect puts the tab in state 3 and resolves the target to an absolute
            // URL. It also adds this tab to BrowserScreen.pendingList and turns animation on. With
            // refreshTicks 6, the status shows 3.
            if ((refreshTicks >= 0) && (refreshUrl != null))
            {
                loadState = 3;

                statusText =
                    "Задержка" + (refreshTicks >> 1) + "Второй сдвиг";

                refreshUrl =
                    PageParser.resolveUrl(refreshUrl, page.hostUrl, page.directoryUrl);

                BrowserScreen.pendingList.addElement(this);

                BrowserScreen.animating = true;
            }

            SSC.hb.repaint();
        }

        // Marking the page loaded makes later cache hits on the same PageData skip the prefetch
        // step above.
        page.loaded = true;

        fromHistory = false;

        SSC.hb.repaint();

        // Assigned inside the condition below, and read only after the indexOf check has passed.
        int index;

        // remember the session id handed out by the login page, in the redirect it set up above
        if (page.url.startsWith("http://pt.example/waploginchk.asp")
            && (refreshTicks >= 0) && (refreshUrl != null)
            && ((index = refreshUrl.indexOf("&sid=")) > 0)
            && (index != refreshUrl.length()))
        {
            // The text after "&sid=" is kept, so 5 is that marker's length. For a redirect ending
            // "x.asp?a=1&sid=AB12", the bytes of "AB12" are stored.
            byte[] data =
                refreshUrl.substring(index + 5, refreshUrl.length()).getBytes();

            RecordStore store = null;

            try
            {
                store = RecordStore.openRecordStore("bbsid", true);

                if (store.getNumRecords() <= 0)
                {
                    store.addRecord(data, 0, data.length);

                    BrowserScreen.showMessage(5000,
                        "Автоматически Войти следующий раз");
                }

                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }

            catch (Exception e)
            {
            }

            finally
            {
                try
                {
                    if (store != null)
                    {
                        store.closeRecordStore();
                    }
                }

                catch (Exception closeErr)
                {
                }
            }
        }
    }

    // history record holds "title_|||_url" entries separated by "__|__"
    private void saveHistoryEntry()
    {
        // Stores the current title and request URL in record 1 of "sswhis", in the format given
        // above. Every failure is swallowed, and the store is always closed.
        RecordStore store = null;

        try
        {
            // Records only pages whose URL starts with http: or ff:.
            if ((page.url != null) && page.url.startsWith("http:") || page.url.startsWith("ff:"))
            {
                // A missing title falls back to the URL, and the title is cut to 15 characters.
                // That cut title is the key used to find an older entry, so two pages whose titles
                // share their first 15 characters replace each other.
                if ((page.title == null) || (page.title.length() == 0))
                {
                    page.title = page.url;
                }

                if (page.title.length() > 15)
                {
                    page.title = page.title.substring(0, 15);
                }

                store = RecordStore.openRecordStore("sswhis", true);

                // Record 1 is seeded with "0" on first use, so that getRecord(1) below always
                // finds a record.
                if (store.getNumRecords() <= 0)
                {
                    byte[] emptyRecord = "0".getBytes();

                    store.addRecord(emptyRecord, 0, emptyRecord.length);
                }

                String existing = StringUtil.decodeUtf8(store.getRecord(1));

                String prefix = page.title + "_|||_";

                // An older entry with the same title is cut out from its title up to and including
                // the next "__|__". For "A_|||_u1__|__B_|||_u2__|__" and title A, what remains is
                // "B_|||_u2__|__". If no delimiter follows, the old entry stays.
                int index = existing.indexOf(prefix);

                if (index != -1)
                {
                    int delimIndex = existing.indexOf("__|__", index);

                    if (delimIndex != -1)
                    {
                        String before = existing.substring(0, index);

                        String after = existing.substring(delimIndex + "__|__".length(), existing.length());

                        existing = before + after;
                    }
                }

                String newEntry = page.title + "_|||_" + request.url;

                // The new entry is merged into the remaining text by StringUtil.limitEntries with
                // a limit of 20, then written back as UTF-8.
                String updated = StringUtil.limitEntries(existing, newEntry, 20);

                byte[] encoded = StringUtil.encodeUtf8(updated);

                store.setRecord(1, encoded, 0, encoded.length);
            }

            return;
        }

        catch (Exception e)
        {
            return;
        }

        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }

            catch (Exception closeErr)
            {
            }
        }
    }

    /**
     * Drops the last history entry, whatever historyIndex pointed at, and leaves the index on the
     * new last entry. The index is -1 when the list becomes empty.
     */
    final void popHistory()
    {
        historyIndex = history.size() - 1;

        if (historyIndex >= 0)
        {
            history.removeElementAt(historyIndex);

            --historyIndex;
        }
    }

    /**
     * Queues an image GET through the same fetchQueue path as pages. The last StoredItem flag is
     * set only for these image requests.
     */
    private void fetchImage(String imageUrl)
    {
        StoredItem loadRequest =
            new StoredItem(imageUrl, "GET", null, false, false, true);

        BrowserScreen.fetchQueue.addElement(
            new PageTarget(loadRequest, this));
    }

    /**
     * Decodes the bytes once and installs the image in every image item with the same src, then
     * re-flows the layout around each one.
     */
    final void onImageLoaded(byte[] data, String imageUrl)
    {
        Image image = decodeImage(data);

        for (int index = 0; index < page.imageIndexes.size(); ++index)
        {
            int widgetIndex =
                ((Integer) page.imageIndexes.elementAt(index)).intValue();

            ImageItem imageItem = (ImageItem) getItem(widgetIndex);

            // Items using the same URL all receive this response, which is why setPage fetches
            // each URL only once.
            if (imageItem.src.equals(imageUrl))
            {
                // setImage returns a height change, and everything below the image moves by it. If
                // it returns 40 for widget 4, widgets 5 onward move 40 pixels down, as do markers
                // starting below the image's top, and page.length grows by 40.
                int sizeDelta = imageItem.setImage(image);

                // shift everything laid out below the image
                for (int i = widgetIndex + 1; i < page.widgets.size(); ++i)
                {
                    WidgetBase item = getItem(i);

                    item.startY += sizeDelta;

                    item.endY += sizeDelta;
                }

                // Only markers that start strictly below the image's top are moved, so a band that
                // begins on the image's own line stays where it is.
                for (int markerIndex = 0; markerIndex < page.markers.size(); ++markerIndex)
                {
                    Range range = (Range) page.markers.elementAt(markerIndex);

                    if (range.start > imageItem.startY)
                    {
                        range.start += sizeDelta;
                    }
                }

                page.length += sizeDelta;

                // The guard keeps the counter at 0 when an image arrives after cancelLoading has
                // already reset it.
                if (pendingImages > 0)
                {
                    --pendingImages;
                }
            }
        }

        // The raw bytes are cached under their URL, so setPage on a later page with the same src
        // applies them without a fetch.
        ResourceCache.addData(new CachedData(imageUrl, data));

        // Loading ends when the last pending image arrives. Until then, the status shows the
        // number still outstanding.
        if (pendingImages == 0)
        {
            loadState = 0;

            BrowserScreen.animating = false;
        }

        else
        {
            statusText =
                "Иметь" + pendingImages + "Фото для загрузки";
        }

        SSC.hb.repaint();
    }

    /**
     * Clears an armed redirect only when the tab is idle. During a load or a redirect wait (state
     * 3), it shows a message and leaves the redirect in place. refreshUrl is kept, but a
     * refreshTicks of -1 disarms it.
     */
    private void cancelRefresh()
    {
        if (loadState != 0)
        {
            BrowserScreen.showMessage(1000,
                "Пожалуйста, прекратите связь");
        }

        else
        {
            refreshTicks = -1;

            refreshItem = -1;
        }
    }

    /**
     * Plain GET with every StoredItem flag off, so a cached copy may be used.
     */
    public final void open(String url)
    {
        navigate(new StoredItem(url, "GET", null, false, false, false));
    }

    /**
     * GET whose reload flag is chosen by the caller. A true flag makes loadRequest skip the cache
     * lookup.
     */
    public final void open(String url, boolean reload)
    {
        navigate(new StoredItem(url, "GET", null, reload, false, false));
    }

    /**
     * Always sets the reload flag, so the page is fetched again and never taken from
     * ResourceCache.
     */
    public final void openUncached(String url)
    {
        navigate(new StoredItem(url, "GET", null, true, false, false));
    }

    public final void navigate(StoredItem nextItem)
    {
        while (true)
        {
            if (nextItem == null)
            {
                return;
            }

            String url = nextItem.url;

            // In-page anchors are not loaded. The view jumps to the top and the focus is re-picked
            // on the next move. A URL must have at least one character, because charAt(0) is read
            // first.
            if (url.charAt(0) == '#')
            {
                page.offset = 0;

                needsRelayout = true;

                return;
            }

            else if (url.equals("prev"))
            {
                // The pseudo-URL "prev" acts like the back key.
                goBack();

                return;
            }

            else if (url.startsWith("https://")
                || url.startsWith("tel:") || url.startsWith("wtai:"))
            {
                // Secure pages and telephone links are handed to ExternalPageForm instead of being
                // loaded in the tab.
                ExternalPageForm externalForm =
                    new ExternalPageForm(
                        "Веб-сайт или коммутируемого шифрования", url);

                SSC.display.setCurrent(externalForm);

                return;
            }

            else if (url.startsWith("sms:"))
            {
                // For "sms:123?body=hi", separatorIndex is 7, the body is "hi" and the number is
                // "123". When the marker is missing or nothing follows it, everything after "sms:"
                // goes to the other SmsForm constructor with a 0 flag.
                int separatorIndex = url.indexOf("?body=");

                if ((separatorIndex > 0)
                    && (separatorIndex + 6 < url.length()))
                {
                    SmsForm smsForm =
                        new SmsForm(url.substring(separatorIndex + 6),
                            url.substring(4, separatorIndex));

                    SSC.display.setCurrent(smsForm);

                    return;
                }

                else
                {
                    SmsForm smsForm =
                        new SmsForm(null, url.substring(4), (byte) 0);

                    SSC.display.setCurrent(smsForm);

                    return;
                }
            }

            else if (url.startsWith("http://pt.example/theme/"))
            {
                // The 24-character prefix is removed, and the rest is passed to changeTheme.
                SSC.hb.changeTheme(url.substring(24));

                return;
            }

            else if (url.startsWith("ss://do/"))
            {
                // Internal commands. Apart from backup, none of them change request or history.
                if (url.equals("ss://do/refresh"))
                {
                    refresh();

                    return;
                }

                else if (url.startsWith("ss://do/open"))
                {
                    if (url.equals("ss://do/open"))
                    {
                        SSC.hb.showWebPage(request.url);
                    }

                    else
                    {
                        SSC.hb.showWebPage(url.substring(12, url.length()));
                    }

                    return;
                }

                else if (url.equals("ss://do/backup"))
                {
                    // The serialized favorites become the body of a POST to the backup URL, with a
                    // fresh t value each time. continue sends it through the dispatch again, where
                    // it falls through to ordinary loading.
                    FavoritesStore backup = new FavoritesStore();

                    byte[] data = backup.serialize();

                    // dispatch again as a POST carrying the backup data
                    nextItem =
                        new StoredItem("http://ssl.pt-cn.example/o/backupok.jsp?t="
                            + System.currentTimeMillis(), "POST", data, false, false,
                            false);

                    continue;
                }

                else if (url.equals("ss://do/co"))
                {
                    BookmarkList bookmarks = new BookmarkList();

                    SSC.display.setCurrent(bookmarks);

                    return;
                }

                else if (url.equals("ss://do/file"))
                {
                    FileBrowser fileBrowser = FileBrowser.getInstance();

                    SSC.display.setCurrent(fileBrowser);

                    return;
                }

                else if (url.equals("ss://do/site"))
                {
                    AccessMethodList methodList = new AccessMethodList();

                    SSC.display.setCurrent(methodList);

                    return;
                }

                else if (url.equals("ss://do/config"))
                {
                    MoreOptionsList options = new MoreOptionsList();

                    SSC.display.setCurrent(options);

                    return;
                }

                else if (url.startsWith("ss://do/bbs/"))
                {
                    String bbsPath = url.substring(12, url.length());

                    RecordStore store = null;

                    String sid = null;

                    try
                    {
                        store = RecordStore.openRecordStore("bbsid", true);

                        if (store.getNumRecords() > 0)
                        {
                            // Uses the platform default charset, matching the getBytes call that
                            // stored the id in setPage.
                            sid = new String(store.getRecord(1));
                        }
                    }

                    catch (Exception e)
                    {
                    }

                    finally
                    {
                        try
                        {
                            if (store != null)
                            {
                                store.closeRecordStore();
                            }
                        }

                        catch (Exception closeErr)
                        {
                        }
                    }

                    String bbsUrl = "http://pt.example/" + bbsPath;

                    if (sid != null)
                    {
                        BrowserScreen.showMessage(2000,
                            "Автоматический вход игроков в общество");

                        bbsUrl = bbsUrl + "&sid=" + sid;
                    }

                    else
                    {
                        BrowserScreen.showMessage(3000,
                            "Вы не прошли портативных социальной");
                    }

                    open(bbsUrl);

                    return;
                }

                else if (url.startsWith("ss://do/new"))
                {
                    if (url.equals("ss://do/new"))
                    {
                        SSC.hb.openTab(request.url);
                    }

                    else
                    {
                        SSC.hb.openTab("http://" + url.substring(12));
                    }

                    return;
                }

                else if (url.equals("ss://do/his100"))
                {
                    HistoryList historyList = new HistoryList();

                    SSC.display.setCurrent(historyList);

                    return;
                }

                else if (url.equals("ss://do/site"))
                {
                    AccessMethodList methodList = new AccessMethodList();

                    SSC.display.setCurrent(methodList);

                    return;
                }

                else if (url.equals("ss://do/history2"))
                {
                    // The history module is requested with the client version and screen width and
                    // queued directly. It bypasses request and history, so the current page stays
                    // the tab's current entry.
                    StoredItem historyRequest =
                        new StoredItem("http://ssl.pt-cn.example/ssllq/history105.jsp?t="
                            + System.currentTimeMillis(), "POST", ("v=" + SSC.version
                            + "&w=" + SSC.width).getBytes(), false, true, false);

                    BrowserScreen.fetchQueue.addElement(
                        new PageTarget(historyRequest, this));

                    return;
                }

                return;
            }

            break;
        }

        // leaving a text file saves the reading position
        if ((request != null) && request.url.startsWith("ff://text/"))
        {
            int currentDotIndex = request.url.lastIndexOf(46);

            int nextUrlDotIndex = nextItem.url.lastIndexOf(46);

            // A target with no dot that is not a text file is compared as a whole, so leaving for
            // it always saves.
            if (nextUrlDotIndex == -1
                && !nextItem.url.startsWith("ff://text/"))
            {
                nextUrlDotIndex = nextItem.url.length();
            }

            if (currentDotIndex > 0 && nextUrlDotIndex > 0)
            {
                String currentPrefix =
                    request.url.substring(0, currentDotIndex);

                String nextPrefix =
                    nextItem.url.substring(0, nextUrlDotIndex);

                if (!currentPrefix.equals(nextPrefix))
                {
                    BrowserScreen.showMessage(1000,
                        "Автоматически сохранять ваш прогресс");

                    saveHistoryEntry();
                }
            }
        }

        // The request is replaced only after the save above, because saveHistoryEntry reads the
        // outgoing request URL.
        request = nextItem;

        // A fresh navigation discards the forward entries, and setPage appends the new request
        // later. Replays keep the list intact.
        if (!fromHistory)
        {
            trimForwardHistory();
        }

        // Reloading an RMS page passes the reload flag on. Non-reload RMS URLs reach the same
        // loadRequest branch through the final else.
        if (request.reload && request.url.startsWith("ss://rms/"))
        {
            loadRequest(request.reload);

            return;
        }

        else if (request.url.startsWith("ff://xml/"))
        {
            TextPageLoader.startLoading((byte) 1,
                "file://"
                    + request.url.substring(9, request.url.length()), 0,
                this, false);

            return;
        }

        else if (request.url.startsWith("ff://text/"))
        {
            int pageMarker = request.url.indexOf("?page=");

            String filePath = request.url;

            int pageNumber = 0;

            if ((pageMarker > 0)
                && (pageMarker + 6 != request.url.length()))
            {
                filePath = filePath.substring(10, pageMarker);

                try
                {
                    pageNumber =
                        Integer.parseInt(request.url.substring(pageMarker + 6));
                }

                catch (Exception e)
                {
                    pageNumber = 0;
                }
            }

            else
            {
                filePath = request.url.substring(10);
            }

            TextPageLoader.startLoading((byte) 1, "file://" + filePath,
                pageNumber, this, true);

            return;
        }

        else
        {
            // Everything else goes to loadRequest without forcing a reload.
            loadRequest(false);

            return;
        }
    }

    /**
     * Parses an HTML string as a page, using url both as the page address and as the parse base.
     * loaded is set before setPage, so no next-page prefetch happens, and a null parse result is
     * ignored.
     */
    public final void loadHtml(String html, String url, boolean lenient)
    {
        byte[] htmlData = StringUtil.encodeUtf8(html);

        InputStream inputStream = new ByteArrayInputStream(htmlData);

        HtmlScanner scanner = new HtmlScanner(lenient);

        PageParser parser = new PageParser();

        PageData pageData =
            parser.parseDocument(scanner.parse(inputStream), url, url, "text");

        if (pageData != null)
        {
            pageData.loaded = true;

            setPage(pageData);
        }
    }

    /**
     * Keeps a single record under storeName: the first write adds it and later writes overwrite
     * record 1. Null or empty data is skipped, and store errors are swallowed.
     */
    static void saveRecord(byte[] recordData, String storeName)
    {
        if ((recordData != null) && (recordData.length != 0))
        {
            RecordStore store = null;

            try
            {
                store = RecordStore.openRecordStore(storeName, true);

                if (store.getNumRecords() <= 0)
                {
                    store.addRecord(recordData, 0, recordData.length);
                }

                else
                {
                    store.setRecord(1, recordData, 0, recordData.length);
                }

                return;
            }

            catch (Exception e)
            {
                return;
            }

            finally
            {
                try
                {
                    if (store != null)
                    {
                        store.closeRecordStore();
                    }
                }

                catch (Exception closeErr)
                {
                }
            }
        }
    }

    private void loadRequest(boolean reload)
    {
        loadState = 2;

        BrowserScreen.animating = true;

        SSC.hb.repaint();

        PageData loadedPage = null;

        // The cache is consulted for history replays and for plain GETs without a reload. A POST
        // is looked up only when it is being replayed from history.
        if (fromHistory
            || (!reload && !request.reload && request.method.equals("GET")))
        {
            loadedPage = ResourceCache.getEntry(request.url);
        }

        if (loadedPage != null)
        {
            setPage(loadedPage);

            return;
        }

        else if (request.url.startsWith("ss://file/"))
        {
            loadState = 2;

            BrowserScreen.animating = true;

            SSC.hb.repaint();

            String filePath =
                request.url.substring(9, request.url.length());

            InputStream fileStream =
                getClass().getResourceAsStream(filePath);

            HtmlScanner scanner = new HtmlScanner(false);

            PageParser parser = new PageParser();

            PageData fileRecord =
                parser.parseDocument(scanner.parse(fileStream), request.url, request.url, "text");

            try
            {
                if (fileStream != null)
                {
                    fileStream.close();
                }
            }

            catch (Exception closeErr)
            {
            }

            // An unparsable bundled page stops all loading for this tab and shows an error.
            if (fileRecord == null)
            {
                cancelLoading();

                BrowserScreen.showMessage(5000,
                    "Главная ошибка в формате!");

                return;
            }

            setPage(fileRecord);

            // Caching the parsed page lets later GETs of the same URL skip parsing.
            ResourceCache.addEntry(page);

            return;
        }

        else if (request.url.startsWith("ss://rms/"))
        {
            // The reload flag is captured before the store is read, because it decides both the
            // server request and the fromHistory setting below.
            boolean requestReload = request.reload;

            loadState = 2;

            BrowserScreen.animating = true;

            SSC.hb.repaint();

            rmsName = request.url.substring(9, request.url.length());

            RecordStore store = null;

            ByteArrayInputStream inputStream = null;

            loadedPage = null;

            try
            {
                store = RecordStore.openRecordStore(rmsName, true);

                // empty store: fetch the module from the server first
                if (store.getNumRecords() <= 0)
                {
                    // Three known store names get their own install notice; the history store
                    // shows its notice only when not reloading. Any name then gets a POST to the
                    // server named after the store, with the client version and width, and the
                    // reload flag passed on.
                    if (rmsName.equals("history105"))
                    {
                        if (!requestReload)
                        {
                            BrowserScreen.showMessage(6000,
                                "Инициализация впервые в ...");
                        }
                    }

                    else if (rmsName.equals("search100"))
                    {
                        BrowserScreen.showMessage(5000,
                            "Установите модуль поиска...");
                    }

                    else if (rmsName.equals("index100"))
                    {
                        BrowserScreen.showMessage(5000,
                            "Установка веб-модуля...");
                    }

                    StoredItem storedItem =
                        new StoredItem(
                            "http://ssl.pt-cn.example/ssllq/" + rmsName
                                + ".jsp", "POST", ("v=" + SSC.version
                                + "&w=" + SSC.width).getBytes(),
                            requestReload, false, false);

                    BrowserScreen.fetchQueue.addElement(
                        new PageTarget(storedItem, this));

                    // The tab stays loading while the request waits in the queue. The finally
                    // block still closes the store.
                    loadState = 2;

                    return;
                }

                // Record 1 holds the whole page markup, which is parsed like a downloaded
                // document.
                byte[] rmsData = store.getRecord(1);

                inputStream = new ByteArrayInputStream(rmsData);

                HtmlScanner scanner = new HtmlScanner(false);

                PageParser parser = new PageParser();

                loadedPage =
                    parser.parseDocument(scanner.parse(inputStream), request.url, request.url, "text");
            }

            catch (Exception e)
            {
            }

            finally
            {
                try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }

                    if (store != null)
                    {
                        store.closeRecordStore();
                    }
                }

                catch (Exception closeErr)
                {
                }
            }

            // A store that cannot be read or parsed cancels loading and shows an error.
            if (loadedPage == null)
            {
                cancelLoading();

                BrowserScreen.showMessage(5000, "Без этой страницы?");
            }

            else
            {
                loadedPage.loaded = true;

                // A reload from the store is treated as a replay, so setPage adds no duplicate
                // history entry and skips images, prefetch and redirects. setPage clears the flag.
                fromHistory = requestReload;

                setPage(loadedPage);

                ResourceCache.addEntry(page);
            }

            return;
        }

        else
        {
            // Network requests are queued for BrowserScreen's fetchers, tagged with this tab so
            // cancelLoading can find them.
            statusText = "Очередь сети";

            BrowserScreen.fetchQueue.addElement(
                new PageTarget(request, this));

            return;
        }
    }

    /**
     * Removes entries past historyIndex from the end. With 5 entries and index 2, two are removed,
     * leaving 3 entries and index 2.
     */
    private void trimForwardHistory()
    {
        int historyEnd = history.size();

        for (int index = historyIndex + 1; index < historyEnd; ++index)
        {
            history.removeElementAt(history.size() - 1);
        }

        historyIndex = history.size() - 1;
    }

    /**
     * Replays the previous entry. fromHistory tells navigate not to trim and setPage not to
     * append, and the cache is allowed for any method. Nothing happens at the first entry.
     */
    final void goBack()
    {
        BrowserScreen.showMessage(500, "Назад");

        cancelRefresh();

        if (historyIndex > 0)
        {
            fromHistory = true;

            --historyIndex;

            loadState = 2;

            navigate((StoredItem) history.elementAt(historyIndex));
        }
    }

    /**
     * Replays the next entry under the same rules as goBack. Nothing happens at the last entry.
     */
    final void goForward()
    {
        BrowserScreen.showMessage(500, "Продвижение");

        cancelRefresh();

        if (historyIndex < history.size() - 1)
        {
            fromHistory = true;

            ++historyIndex;

            loadState = 2;

            navigate((StoredItem) history.elementAt(historyIndex));
        }
    }

    /**
     * Scrolls two rows down, stopping at page.length minus SSC.height_move. With rowHeight 16,
     * height_move 280 and length 600, an offset of 300 goes to 320 rather than 332. Pages that fit
     * on screen never scroll.
     */
    private void scrollDown()
    {
        if (page.length > SSC.height_move)
        {
            if (page.offset + (BrowserScreen.rowHeight << 1) >= page.length
                - SSC.height_move)
            {
                page.offset = page.length - SSC.height_move;
            }

            else
            {
                page.offset += BrowserScreen.rowHeight << 1;
            }
        }
    }

    /**
     * Scrolls two rows up, stopping at 0.
     */
    private void scrollUp()
    {
        int newOffset = page.offset - (BrowserScreen.rowHeight << 1);

        if (newOffset >= 0)
        {
            page.offset = newOffset;
        }

        else
        {
            page.offset = 0;
        }
    }

    // in widget mode, move to the next row and pick the item closest to the current column
    private int findNextFocus(int index, boolean forward,
        boolean widgetMode)
    {
        // Without widget mode, focus steps one item and stays at the first or last item at the
        // ends.
        if (!widgetMode)
        {
            if (forward)
            {
                if (index == (page.itemCount - 1))
                {
                    return index;
                }

                else
                {
                    return index + 1;
                }
            }

            else
            {
                if (index == 0)
                {
                    return index;
                }

                else
                {
                    return index - 1;
                }
            }
        }

        else
        {
            // Widget mode moves by rows. The current item's x position is the column to match, and
            // its y position marks the row being left.
            int baseIndex =
                ((PageItem) page.items.elementAt(index)).itemIndex;

            int focusX = getItem(baseIndex).startX;

            int baseY =
                getItem(baseIndex).startY;

            int currentIndex = index;

            if (forward)
            {
                // Walks forward to the first item at least lineHeight lower. If there is none,
                // focus stays where it is.
                while (true)
                {
                    if (currentIndex == (page.itemCount - 1))
                    {
                        currentIndex = index;

                        break;
                    }

                    ++currentIndex;

                    if ((getItem(
                        ((PageItem) page.items.elementAt(currentIndex)).itemIndex).startY
                        - baseY) >= BrowserScreen.lineHeight)
                    {
                        break;
                    }
                }

                if (currentIndex != index)
                {
                    // Walks along the new row while the x distance to the column keeps falling.
                    // With the column at 40 and row items at x 0, 30 and 60, the distances are 40,
                    // 10 and 20, so the item at 30 is chosen. 9999 lets the first candidate
                    // through.
                    int prevDelta = 9999;

                    int prevY =
                        getItem(
                            ((PageItem) page.items.elementAt(currentIndex)).itemIndex).startY;

                    for (; currentIndex != page.itemCount; ++currentIndex)
                    {
                        int candidateItem =
                            ((PageItem) page.items.elementAt(currentIndex)).itemIndex;

                        int candidateX =
                            getItem(candidateItem).startX;

                        int candidateY =
                            getItem(candidateItem).startY;

                        if ((candidateY - prevY) >= BrowserScreen.lineHeight)
                        {
                            return currentIndex - 1;
                        }

                        int delta =
                            Math.abs(candidateX - focusX);

                        if (delta > prevDelta)
                        {
                            return currentIndex - 1;
                        }

                        prevDelta = delta;

                    }

                    // The list ended while still on the target row, so its last item is chosen.
                    return currentIndex - 1;
                }

                else
                {
                    return currentIndex;
                }
            }

            // Backward move: walks back to the first item at least lineHeight higher, staying put
            // if there is none.
            while (true)
            {
                if (currentIndex == 0)
                {
                    currentIndex = index;

                    break;
                }

                --currentIndex;

                if ((baseY
                    - getItem(
                        ((PageItem) page.items.elementAt(currentIndex)).itemIndex).startY) >= BrowserScreen.lineHeight)
                {
                    break;
                }
            }

            // Walks back along that row from its last item while the x distance falls. Reaching
            // another row, a growing distance or the start of the list steps forward one to the
            // best item.
            if (currentIndex != index)
            {
                int prevDelta = 9999;

                int prevY =
                    getItem(
                        ((PageItem) page.items.elementAt(currentIndex)).itemIndex).startY;

                while (true)
                {
                    if (currentIndex == -1)
                    {
                        ++currentIndex;

                        break;
                    }

                    int candidateItem =
                        ((PageItem) page.items.elementAt(currentIndex)).itemIndex;

                    int candidateX =
                        getItem(candidateItem).startX;

                    int candidateY =
                        getItem(candidateItem).startY;

                    if ((prevY - candidateY) >= BrowserScreen.lineHeight)
                    {
                        ++currentIndex;

                        break;
                    }

                    int delta =
                        Math.abs(candidateX - focusX);

                    if (delta > prevDelta)
                    {
                        ++currentIndex;

                        break;
                    }

                    prevDelta = delta;

                    --currentIndex;
                }
            }

            return currentIndex;
        }
    }

    /**
     * Unclamped shift of the scroll offset. clampScroll can bring the offset back in range
     * afterwards.
     */
    final void scrollBy(int amount)
    {
        page.offset += amount;
    }

    final int getScrollY()
    {
        return page.offset;
    }

    final void setScrollY(int offset)
    {
        page.offset = offset;
    }

    /**
     * Puts the offset back in range. A page no taller than SSC.height, or a negative offset,
     * resets it to 0. Otherwise it is capped at page.length minus SSC.height_move.
     */
    final void clampScroll()
    {
        if ((page.length > SSC.height) && (page.offset >= 0))
        {
            if ((page.offset + SSC.height_move) > page.length)
            {
                page.offset = page.length - SSC.height_move;
            }
        }

        else
        {
            page.offset = 0;
        }
    }

    /**
     * First rounds the offset up to a row boundary, then moves one screen up, stopping at 0. With
     * rowHeight 16, offset 250 and height_move 240, it goes to 256 and then 16.
     */
    final void pageUp()
    {
        int lineRemainder = page.offset % BrowserScreen.rowHeight;

        if (lineRemainder != 0)
        {
            page.offset +=
                (BrowserScreen.rowHeight - lineRemainder);
        }

        if ((page.offset - SSC.height_move) < 0)
        {
            page.offset = 0;
        }

        else
        {
            page.offset -= SSC.height_move;
        }

        needsRelayout = true;
    }

    /**
     * Rounds the offset down to a row boundary before moving one screen, so pages stay aligned to
     * the separator lines.
     */
    final void pageDown()
    {
        int lineRemainder = page.offset % BrowserScreen.rowHeight;

        if (lineRemainder != 0)
        {
            page.offset -= lineRemainder;
        }

        if (page.length <= SSC.height_move)
        {
            return;
        }

        // When the next screen would reach the last one, the view snaps to the end. On a text file
        // already at the end with focus on item 0, the item at index 0 is activated through
        // buildRequest to load the next part.
        if ((page.offset + SSC.height_move) >= (page.length - SSC.height_move))
        {
            if (page.offset == page.length - SSC.height_move)
            {
                // at the end of a text file, continue with the next part
                if (request.url.startsWith("ff://text/")
                    && (page.focusIndex == 0))
                {
                    fromHistory = false;

                    navigate(buildRequest(false));
                }
            }

            else
            {
                // With length 1000, height_move 280 and offset 500, the check 780 >= 720 holds, so
                // the offset goes straight to 720.
                page.offset = page.length - SSC.height_move;
            }
        }

        else
        {
            page.offset += SSC.height_move;
        }

        needsRelayout = true;
    }

    /**
     * With no focusable items, the up key just scrolls.
     */
    final void moveFocusUp(boolean widgetMode)
    {
        if (page.itemCount == 0)
        {
            scrollUp();

            return;
        }

        PageItem currentFocus =
            (PageItem) page.items.elementAt(page.focusIndex);

        int itemIndex = currentFocus.itemIndex;

        int focusY =
            getItem(itemIndex).startY;

        int focusEndY =
            getItem(itemIndex).endY;

        // After a jump, a focus that still overlaps the band between the bottomOffset margins
        // steps normally. Otherwise items are scanned from the last down to index 1; one whose top
        // lies in the visible band takes the focus, while the two bands above it also move the
        // offset by two rows.
        if (needsRelayout)
        {
            if ((focusY < (page.offset + SSC.height
                - BrowserScreen.bottomOffset))
                && (focusEndY > (page.offset + BrowserScreen.bottomOffset)))
            {
                focusUp(findNextFocus(page.focusIndex, false,
                    widgetMode));
            }

            else
            {
                int tabCount = page.items.size();

                for (int index = tabCount - 1; index > 0; --index)
                {
                    int itemY =
                        getItem(
                            ((PageItem) page.items.elementAt(index)).itemIndex).startY;

                    if (itemY < (page.offset + BrowserScreen.bottomOffset
                        - (BrowserScreen.rowHeight << 1)))
                    {
                        needsRelayout = true;

                        page.offset += BrowserScreen.rowHeight << 1;

                        break;
                    }

                    else if (itemY < (page.offset + BrowserScreen.bottomOffset))
                    {
                        page.focusIndex = index;

                        page.offset += BrowserScreen.rowHeight << 1;

                        break;
                    }

                    else if (itemY < (page.offset + BrowserScreen.bottomOffset + (SSC.height - (2 * BrowserScreen.bottomOffset))))
                    {
                        page.focusIndex = index;

                        break;
                    }
                }
            }

            needsRelayout = false;
        }

        else
        {
            focusUp(findNextFocus(page.focusIndex, false, widgetMode));
        }

        // Keeps page.focusWidget in step with the new focus index, for painting.
        updateFocusLine();
    }

    /**
     * With no focusable items, the down key just scrolls.
     */
    final void moveFocusDown(boolean widgetMode)
    {
        if (page.itemCount == 0)
        {
            scrollDown();

            return;
        }

        PageItem currentFocus =
            (PageItem) page.items.elementAt(page.focusIndex);

        int itemIndex = currentFocus.itemIndex;

        int focusY =
            getItem(itemIndex).startY;

        int focusEndY =
            getItem(itemIndex).endY;

        if (needsRelayout)
        {
            // Cleared first, so the scan below can set it again when it only scrolls.
            needsRelayout = false;

            if ((focusY < (page.offset + SSC.height
                - BrowserScreen.bottomOffset))
                && (focusEndY > (page.offset + BrowserScreen.bottomOffset)))
            {
                focusDown(findNextFocus(page.focusIndex, true,
                    widgetMode));
            }

            else
            {
                // Scans items from the top. The first one at or below the top margin decides: far
                // below the band takes focus and scrolls two rows; just below the band scrolls two
                // rows and leaves needsRelayout set for the next press; inside the band simply
                // takes focus. If none qualify, only the focus line is refreshed.
                int tabCount = page.items.size();

                int index = 0;

                while (true)
                {
                    if (index >= tabCount)
                    {
                        updateFocusLine();

                        return;
                    }

                    int itemY =
                        getItem(
                            ((PageItem) page.items.elementAt(index)).itemIndex).startY;

                    if (itemY > (page.offset + BrowserScreen.bottomOffset
                        + (SSC.height - (2 * BrowserScreen.bottomOffset))
                        + (BrowserScreen.rowHeight << 1)))
                    {
                        page.focusIndex = index;

                        page.offset += BrowserScreen.rowHeight << 1;

                        updateFocusLine();

                        return;
                    }

                    else if (itemY >= (page.offset + BrowserScreen.bottomOffset
                        + (SSC.height - (2 * BrowserScreen.bottomOffset))))
                    {
                        needsRelayout = true;

                        page.offset += BrowserScreen.rowHeight << 1;

                        updateFocusLine();

                        return;
                    }

                    else if (itemY >= (page.offset + BrowserScreen.bottomOffset))
                    {
                        page.focusIndex = index;

                        updateFocusLine();

                        return;
                    }

                    ++index;
                }
            }
        }

        else
        {
            focusDown(findNextFocus(page.focusIndex, true, widgetMode));
        }

        updateFocusLine();
    }

    /**
     * Focus moves to the target when the view is already at the end, or when the target's top lies
     * within the screen minus two rows. Otherwise the view scrolls two rows first, so long gaps
     * between links are scrolled through. A target equal to the current focus also scrolls.
     */
    private void focusDown(int itemIndex)
    {
        int focusY =
            getItem(((PageItem) page.items.elementAt(itemIndex)).itemIndex).startY;

        if (page.focusIndex != itemIndex)
        {
            if (page.offset == (page.length - SSC.height_move))
            {
                page.focusIndex = itemIndex;

                return;
            }

            else if (focusY <= (page.offset + SSC.height
                - (BrowserScreen.rowHeight << 1)))
            {
                page.focusIndex = itemIndex;

                return;
            }
        }

        scrollDown();
    }

    /**
     * The load state is forced to 0 so that buildRequest does not refuse with its busy message.
     * The request it returns is sent straight to navigate.
     */
    final void activateItem(int targetIndex)
    {
        loadState = 0;

        page.focusIndex = targetIndex;

        navigate(buildRequest(false));
    }

    /**
     * Focus moves up when the view is at the top, or when the target's top is at least two rows
     * below the view's top. Otherwise the view scrolls up two rows first.
     */
    private void focusUp(int itemIndex)
    {
        int focusY =
            getItem(((PageItem) page.items.elementAt(itemIndex)).itemIndex).startY;

        if (page.focusIndex != itemIndex)
        {
            if (page.offset == 0)
            {
                page.focusIndex = itemIndex;

                return;
            }

            else if (focusY >= (page.offset + (BrowserScreen.rowHeight << 1)))
            {
                page.focusIndex = itemIndex;

                return;
            }
        }

        scrollUp();
    }

    /**
     * Maps the focus index in page.items to a layout index in page.widgets. paint compares that
     * index to highlight the focused widget.
     */
    private void updateFocusLine()
    {
        if (page.focusIndex >= 0)
        {
            page.focusWidget =
                ((PageItem) page.items.elementAt(page.focusIndex)).itemIndex;
        }
    }

    /**
     * Stops every network activity of this tab and disarms any redirect.
     */
    final void cancelLoading()
    {
        loadState = 0;

        PageTarget currentTarget = null;

        // drop this tab's queued requests
        for (int index = BrowserScreen.fetchQueue.size(); --index >= 0;)
        {
            currentTarget =
                (PageTarget) BrowserScreen.fetchQueue.elementAt(index);

            if (currentTarget.canvas == this)
            {
                BrowserScreen.fetchQueue.removeElementAt(index);
            }
        }

        // Fetchers already working for this tab are asked to cancel.
        for (int index = 0; index < BrowserScreen.fetcherPool.size(); ++index)
        {
            PageFetcher fetcher =
                (PageFetcher) BrowserScreen.fetcherPool.elementAt(index);

            if (fetcher.view == this)
            {
                fetcher.cancel();
            }
        }

        pendingImages = 0;

        BrowserScreen.showMessage(1000,
            "Успешно разорвать соединение");

        refreshTicks = -1;

        refreshItem = -1;

        fromHistory = false;
    }

    /**
     * Only an idle tab with a request can refresh. Web pages reload bypassing the cache. RMS pages
     * first delete their store, so loadRequest finds it empty and requests it from the server
     * again. Other ss: pages are not refreshed.
     */
    public final void refresh()
    {
        if ((request != null) && (loadState == 0))
        {
            if (!page.url.startsWith("ss:"))
            {
                request.reload = true;

                loadRequest(true);
            }

            else if (page.url.startsWith("ss://rms/"))
            {
                MoreOptionsList.deleteStore(rmsName);

                fromHistory = false;

                request.reload = true;

                loadRequest(true);
            }
        }
    }

    /**
     * With resolveTarget set, link and form items only return the StoredItem they would load.
     * Without it, the action is carried out; for link items the returned request still has to be
     * passed to navigate. Items handled on the spot return null, and a busy tab returns null after
     * a message.
     */
    final StoredItem buildRequest(boolean resolveTarget)
    {
        // This local shadows the request field and holds only the value to return.
        StoredItem request = null;

        if ((loadState != 0) && !resolveTarget)
        {
            BrowserScreen.showMessage(1000,
                "Пожалуйста, прекратите сетей");
        }

        else
        {
            PageItem currentItem = currentItem();

            if (currentItem == null)
            {
                return null;
            }

            // Any activation restarts the auto-refresh countdown.
            autoRefreshCountdown = autoRefreshInterval;

            // collect garbage every few activations
            if (BrowserScreen.gcCounter == BrowserScreen.gcInterval)
            {
                // The counter runs from 0 up to gcInterval, so collection happens on every
                // (gcInterval + 1)th activation. With an interval of 4, the fifth activation
                // collects and resets the counter.
                BrowserScreen.gcCounter = 0;

                System.gc();
            }

            else
            {
                ++BrowserScreen.gcCounter;
            }

            // Activating an item clears an armed redirect if the tab is idle.
            cancelRefresh();

            switch (currentItem.kind)
            {
                case 1:
                {
                    String linkUrl = currentItem.url;

                    ImageItem imageItem = (ImageItem) currentItem.target;

                    // BrowserScreen.rightIcon is also what decodeImage returns when decoding
                    // fails, so such items only show a message. Items showing homeIcon fetch their
                    // image on demand.
                    if (imageItem.image == BrowserScreen.rightIcon)
                    {
                        BrowserScreen.showMessage(1500,
                            "Изображения для отказа");
                    }

                    else if (imageItem.image == BrowserScreen.homeIcon)
                    {
                        statusText = "Получает указанное изображение";

                        loadState = 2;

                        fetchImage(imageItem.src);
                    }

                    else if (imageItem.image != null)
                    {
                        // A decoded image with a link offers a three-entry list. A decoded image
                        // without a link opens in the viewer.
                        if (linkUrl != null)
                        {
                            SSC.hb.setList(new String[] {
                                "2-открытие изображений",
                                "5-открыть ссылку", "8-отменить" });
                        }

                        else
                        {
                            ImageViewCanvas imageViewer =
                                new ImageViewCanvas(imageItem.image,
                                    imageItem.src);

                            SSC.display.setCurrent(imageViewer);
                        }
                    }

                    break;
                }

                case 3:
                {
                    CheckBoxItem checkBox =
                        (CheckBoxItem) currentItem.target;

                    // Checkboxes toggle in place, without any request.
                    checkBox.checked = !checkBox.checked;

                    break;
                }

                case 5:
                {
                    RadioItem radioItem = (RadioItem) currentItem.target;

                    // The list allows several picks when the control is multiple, and closes on a
                    // single pick otherwise. The control is stored in editedValue.
                    SelectionList selectionList =
                        new SelectionList(radioItem.options,
                            radioItem.multiple ? Choice.MULTIPLE : Choice.IMPLICIT, radioItem.onPick);

                    editedValue = radioItem;

                    SSC.display.setCurrent(selectionList);

                    break;
                }

                case 8:
                {
                    HttpRequest httpRequest =
                        (HttpRequest) currentItem.target;

                    String requestBody = httpRequest.toQuery();

                    String requestUrl = httpRequest.getUrl();

                    String requestMethod = httpRequest.getMethod();

                    // A GET form appends its query with '?' or '&'. "a.jsp" with "x=1" gives
                    // "a.jsp?x=1", and "a.jsp?s=2" gives "a.jsp?s=2&x=1".
                    if (requestMethod.equals("GET"))
                    {
                        if (requestBody.length() > 0)
                        {
                            if (requestUrl.indexOf('?') < 0)
                            {
                                requestUrl += '?' + requestBody;
                            }

                            else
                            {
                                requestUrl += '&' + requestBody;
                            }
                        }

                        if (resolveTarget)
                        {
                            request =
                                new StoredItem(requestUrl, requestMethod, null, false,
                                    false, false);
                        }

                        else
                        {
                            open(requestUrl);
                        }
                    }

                    else
                    {
                        StoredItem storedRequest = null;

                        // Multipart forms are sent by an UploadThread. storedRequest stays null,
                        // so resolving returns null and navigate(null) does nothing.
                        if (httpRequest.multipart)
                        {
                            UploadThread uploadThread =
                                new UploadThread(this, requestUrl, httpRequest);

                            uploadThread.start();
                        }

                        else
                        {
                            storedRequest =
                                new StoredItem(requestUrl, "POST", requestBody.getBytes(),
                                    false, false, false);
                        }

                        if (resolveTarget)
                        {
                            request = storedRequest;
                        }

                        else
                        {
                            navigate(storedRequest);
                        }
                    }

                    break;
                }

                case 10:
                {
                    QueryBuilder queryBuilder =
                        (QueryBuilder) currentItem.target;

                    // Parameters are built from the page's variables. The action "prev" goes back
                    // instead of submitting, and other action URLs have variables expanded before
                    // the method decides between GET and POST.
                    String encodedParams =
                        queryBuilder.toQueryString(page.variables);

                    String formMethod = queryBuilder.method;

                    String actionUrl = currentItem.url;

                    if (actionUrl.equals("prev"))
                    {
                        goBack();
                    }

                    else
                    {
                        actionUrl =
                            QueryBuilder.expandParams(actionUrl, page.variables);

                        if (formMethod.equals("GET"))
                        {
                            if (encodedParams.length() > 0)
                            {
                                if (actionUrl.indexOf('?') < 0)
                                {
                                    actionUrl += '?' + encodedParams;
                                }

                                else
                                {
                                    actionUrl += '&' + encodedParams;
                                }
                            }

                            if (resolveTarget)
                            {
                                request =
                                    new StoredItem(actionUrl, formMethod, null, false,
                                        false, false);
                            }

                            else
                            {
                                open(actionUrl);
                            }
                        }

                        else
                        {
                            StoredItem storedRequest =
                                new StoredItem(actionUrl, "POST",
                                    encodedParams.getBytes(), false, false,
                                    false);

                            if (resolveTarget)
                            {
                                request = storedRequest;
                            }

                            else
                            {
                                navigate(storedRequest);
                            }
                        }
                    }

                    break;
                }

                case 16:
                {
                    TextRun stringItem =
                        (TextRun) getItem(currentItem.itemIndex);

                    // Marks the link as visited. A target outside the current host sets
                    // leavingHost, which tints the status bar until the next page arrives.
                    stringItem.visited = true;

                    String selectedUrl = currentItem.url;

                    if (!selectedUrl.startsWith(page.hostUrl))
                    {
                        leavingHost = true;
                    }

                    if (!resolveTarget)
                    {
                        statusText = "Очередь сети";
                    }

                    // Links always return their GET request, in both modes. The caller is expected
                    // to pass it to navigate.
                    return new StoredItem(selectedUrl, "GET", null, false,
                        false, false);
                }

                case 21:
                {
                    TextItem textItem = (TextItem) currentItem.target;

                    editedValue = textItem;

                    // File items open the shared file browser owned by this item. Other text items
                    // open a NoteEditor with their current value.
                    if (textItem instanceof FileItem)
                    {
                        FileBrowser fileBrowser =
                            FileBrowser.getInstance();

                        FileBrowser.setOwner(textItem);

                        SSC.display.setCurrent(fileBrowser);
                    }

                    else
                    {
                        NoteEditor noteEditor =
                            new NoteEditor(textItem.getValue(), 0);

                        SSC.display.setCurrent(noteEditor);
                    }

                    break;
                }
            }
        }

        // Stays null except for form requests built while resolving.
        return request;
    }

    final void dispose()
    {
        // History is saved first, because it reads page and request before both are released.
        saveHistoryEntry();

        // Unregisters from the redirect and auto-refresh lists, then drops page and form
        // references. paint returns early from then on.
        BrowserScreen.pendingList.removeElement(this);

        if (BrowserScreen.autoRefreshTabs != null)
        {
            BrowserScreen.autoRefreshTabs.removeElement(this);
        }

        history.removeAllElements();

        page = null;

        requestedImages.removeAllElements();

        editedValue = null;

        tempItem = null;

        tempRegion = null;
    }

    /**
     * Returns null when the page has no focusable items.
     */
    private PageItem currentItem()
    {
        return ((page.items.size() > 0)
            ? (PageItem) page.items.elementAt(page.focusIndex) : null);
    }

    /**
     * Indexes page.widgets by layout order, the index that PageItem.itemIndex and the marker and
     * focus code use.
     */
    private WidgetBase getItem(int index)
    {
        return (WidgetBase) page.widgets.elementAt(index);
    }

    // falls back to the GIF or JPEG decoder when the platform cannot decode the data
    private static Image decodeImage(byte[] data)
    {
        // A decoding exception is turned into BrowserScreen.rightIcon, the value the code below
        // checks for.
        Image image;

        try
        {
            image = Image.createImage(data, 0, data.length);
        }

        catch (Exception e)
        {
            image = BrowserScreen.rightIcon;
        }

        if (image == BrowserScreen.rightIcon)
        {
            try
            {
                // Only when the platform decoder failed is the first byte checked: 71 selects
                // GifDecoder and -1 selects JpegDecoder. Any other byte, or a failing decoder,
                // leaves rightIcon.
                if (data[0] == 71)
                {
                    GifDecoder decoder = new GifDecoder();

                    decoder.read(new ByteArrayInputStream(data));

                    // Only the first frame of a GIF is shown.
                    image = decoder.getFrame(0);
                }

                else if (data[0] == -1)
                {
                    JpegDecoder jpegDecoder = new JpegDecoder(data);

                    image = jpegDecoder.decode();
                }
            }

            catch (Exception e)
            {
                image = BrowserScreen.rightIcon;
            }
        }

        return image;
    }

    /**
     * Draws in layers: background, marker bands, pointer dots, row separators, scrollbar, widgets,
     * the focused image again, then the title bar and soft keys, the auto-refresh counter and the
     * status bar.
     */
    final void paint(Graphics g)
    {
        if (page == null)
        {
            return;
        }

        g.setClip(0, 0, SSC.width, SSC.height);

        g.setColor(BrowserScreen.bgColor);

        g.fillRect(0, 0, SSC.width, SSC.height);

        // Both loops stop at the first entry starting below the screen, so markers and widgets
        // must be kept in ascending start order.
        for (int index = 0; index < page.markers.size(); ++index)
        {
            tempRegion = (Range) page.markers.elementAt(index);

            if (tempRegion.start > (page.offset + SSC.height))
            {
                break;
            }

            if (tempRegion.start + tempRegion.height >= page.offset)
            {
                // Each band kind picks a colour from BrowserScreen. Kinds not listed keep the
                // colour set by the previous band.
                switch (tempRegion.kind)
                {
                    case 2:
                    case 5:
                    case 21:
                    {
                        g.setColor(BrowserScreen.highlightColor);

                        break;
                    }

                    case 12:
                    {
                        g.setColor(BrowserScreen.borderColor);

                        break;
                    }

                    case 13:
                    {
                        g.setColor(BrowserScreen.linkColor);

                        break;
                    }

                    case 14:
                    {
                        g.setColor(BrowserScreen.visitedColor);

                        break;
                    }

                    case 15:
                    {
                        g.setColor(BrowserScreen.iconColor);

                        break;
                    }

                    case 16:
                    {
                        g.setColor(BrowserScreen.borderColor);
                    }
                }

                // Bands span the full screen width, offset by the scroll position.
                g.fillRect(0, tempRegion.start - page.offset,
                    SSC.width, tempRegion.height);
            }
        }

        if (BrowserScreen.pointerSupported)
        {
            g.setColor(BrowserScreen.lineColor);

            // On pointer devices, four 6-pixel dots are stacked above the bottom margin at the
            // right edge, one row height plus 2 pixels apart.
            for (int rowIndex = 1; rowIndex < 5; ++rowIndex)
            {
                g.fillArc(SSC.width
                    - (BrowserScreen.rowHeight / 2) - 3,
                    SSC.height - (BrowserScreen.rowHeight
                        * rowIndex) - (rowIndex << 1)
                        + (BrowserScreen.rowHeight / 2) - 3
                        - BrowserScreen.bottomOffset, 6, 6, 0, 360);
            }
        }

        if (BrowserScreen.showUnderline)
        {
            // Separator lines move with the content by the part of a row that has been scrolled.
            // With rowHeight 16 and offset 37, the remainder is 5 and lines are drawn at y -6, 10,
            // 26 and so on.
            int remainder = page.offset % BrowserScreen.rowHeight;

            for (int rowIndex = 0; rowIndex * BrowserScreen.rowHeight < SSC.height;
                ++rowIndex)
            {
                g.drawImage(BrowserScreen.separatorImage,
                    0, (rowIndex * BrowserScreen.rowHeight) - 1
                        - remainder, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (SSC.hb.needsRepaint
            || !BrowserScreen.fullScreen)
        {
            if (page.length > 0)
            {
                scrollBarLength =
                    SSC.height
                        - (BrowserScreen.bottomOffset << 1);

                // 12-bit fixed point ratio of the track to the page length
                int scrollHeight =
                    ((scrollBarLength << 12) / page.length) * scrollBarLength
                        >> 12;

                if (scrollHeight < BrowserScreen.lineHeight)
                {
                    scrollHeight = BrowserScreen.lineHeight;
                }

                else if (scrollHeight > scrollBarLength)
                {
                    scrollHeight = scrollBarLength;
                }

                // Thumb position uses the same scaling. Offset 560 of 1120 gives 2048, and 2048
                // times 280 shifted back gives 140.
                int scrollY =
                    ((((page.offset << 12) / page.length) * scrollBarLength) >> 12);

                if ((scrollY + scrollHeight) > (SSC.height - 1))
                {
                    scrollY = SSC.height - scrollHeight;
                }

                g.setColor(BrowserScreen.frameColor);

                g.fillRect(SSC.width - scrollBarWidth, scrollY
                    + BrowserScreen.bottomOffset, scrollBarWidth,
                    scrollHeight + 2);
            }
        }

        g.setColor(BrowserScreen.bgColor);

        for (int index = 0; index < page.widgets.size(); ++index)
        {
            tempItem = (WidgetBase) page.widgets.elementAt(index);

            if (tempItem.startY > (page.offset + SSC.height))
            {
                break;
            }

            if (tempItem.endY >= page.offset)
            {
                // Each visible widget is drawn with a flag telling whether it is the focused
                // widget.
                tempItem.drawAt(page.offset,
                    (page.focusWidget == index), g);
            }
        }

        // A focused image is drawn once more after all other widgets, so it is painted over
        // anything that overlaps it.
        if ((page.focusWidget >= 0)
            && (page.widgets.size() > page.focusWidget))
        {
            tempItem = (WidgetBase) page.widgets.elementAt(page.focusWidget);

            if (tempItem instanceof ImageItem)
            {
                tempItem.drawAt(page.offset, true, g);
            }
        }

        if (!BrowserScreen.fullScreen)
        {
            g.setColor(BrowserScreen.frameColor);

            // Outside full-screen mode, bars are filled at the top and bottom. The title is
            // clipped short of the right edge by wideCharWidth and shows the tab's position, such
            // as "[2/3]Title" for the second of three tabs.
            g.fillRect(0, 0, SSC.width, BrowserScreen.rowHeight);

            g.fillRect(0, SSC.height - BrowserScreen.rowHeight,
                SSC.width, SSC.height);

            g.setClip(0, 0, SSC.width - BrowserScreen.wideCharWidth,
                BrowserScreen.rowHeight);

            g.setColor(BrowserScreen.bgColor);

            String tabLabel =
                '[' + String.valueOf(BrowserScreen.tabs.indexOf(this) + 1)
                    + '/' + BrowserScreen.tabs.size() + ']';

            tabLabel += page.title;

            g.drawString(tabLabel, 23, BrowserScreen.rowOffset,
                Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, SSC.width,
                SSC.height);

            BrowserScreen.drawSoftKeys(g, "Меню", "Назад");
        }

        // The countdown is drawn twice, one pixel apart, in lineColor and then accentColor.
        if (autoRefreshInterval > 0)
        {
            g.setColor(BrowserScreen.lineColor);

            int anchorX = (SSC.width >> 2) * 3;

            g.drawString(String.valueOf(autoRefreshCountdown),
                anchorX, SSC.height
                    - BrowserScreen.rowHeight + BrowserScreen.rowOffset,
                Graphics.HCENTER | Graphics.TOP);

            g.setColor(BrowserScreen.accentColor);

            g.drawString(String.valueOf(autoRefreshCountdown), anchorX + 1,
                (SSC.height - BrowserScreen.rowHeight)
                    + BrowserScreen.rowOffset + 1,
                Graphics.HCENTER | Graphics.TOP);
        }

        tempItem = null;

        tempRegion = null;

        // While busy, the bottom bar shows the clock, a blinking marker and the status text. A
        // redirect wait or off-host link uses accentColor for its frame. A box at the right, 6
        // plus twice wideCharWidth wide, holds the cancel label.
        if (loadState != 0)
        {
            String statusMsg = statusText;

            Calendar calendar =
                Calendar.getInstance(BrowserScreen.timeZone);

            int hours = calendar.get(Calendar.HOUR_OF_DAY);

            int minutes = calendar.get(Calendar.MINUTE);

            if ((loadState == 3) || leavingHost)
            {
                g.setColor(BrowserScreen.accentColor);
            }

            else
            {
                g.setColor(BrowserScreen.frameColor);
            }

            g.fillRect(0, SSC.height
                - BrowserScreen.rowHeight - 2,
                SSC.width, BrowserScreen.rowHeight + 2);

            g.setColor(BrowserScreen.textColor);

            g.fillRect(0, SSC.height
                - BrowserScreen.rowHeight,
                (SSC.width - 6)
                    - (BrowserScreen.wideCharWidth
                        + BrowserScreen.wideCharWidth),
                BrowserScreen.rowHeight);

            g.setColor(BrowserScreen.borderColor);

            g.fillRect(
                (SSC.width - 6)
                    - (BrowserScreen.wideCharWidth
                        + BrowserScreen.wideCharWidth),
                SSC.height - BrowserScreen.rowHeight,
                6 + (BrowserScreen.wideCharWidth
                    + BrowserScreen.wideCharWidth), BrowserScreen.rowHeight);

            g.setColor(BrowserScreen.bgColor);

            // The clip stops the status text 5 pixels before the cancel box.
            g.setClip(0, SSC.height - BrowserScreen.rowHeight,
                ((SSC.width - 6)
                    - (BrowserScreen.wideCharWidth
                        + BrowserScreen.wideCharWidth) - 5),
                BrowserScreen.rowHeight);

            g.drawString(StringUtil.padNumber(hours) + ':'
                + StringUtil.padNumber(minutes)
                + (cursorOn ? " >" : "> ") + statusMsg, 3,
                SSC.height - BrowserScreen.rowHeight
                    + (BrowserScreen.rowSpacing >> 1),
                Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, SSC.width, SSC.height);

            g.setColor(BrowserScreen.frameColor);

            g.drawString("Отмена",
                (SSC.width - 3)
                    - (BrowserScreen.wideCharWidth
                        + BrowserScreen.wideCharWidth),
                SSC.height - BrowserScreen.rowHeight
                    + (BrowserScreen.rowSpacing >> 1),
                Graphics.LEFT | Graphics.TOP);

            // Flipped once per paint, so the marker changes on every repaint during loading.
            cursorOn = !cursorOn;
        }
    }

    final String getPageUrl()
    {
        return (((page.url != null)
            && page.url.startsWith("http://")
            && (page.url.indexOf("pt-cn.example/o/") < 0)) ? page.url
                : ("http://pt-cn.example/index.jsp?sid=" + System.currentTimeMillis()
                    % 10000L));
    }

    /**
     * Jumps to the end, or back to the top when already at the end. With length 1000 and
     * height_move 280, it toggles between offsets 720 and 0.
     */
    final void toggleScrollEnd()
    {
        if (page.offset == (page.length - SSC.height_move))
        {
            page.offset = 0;
        }

        else
        {
            page.offset = page.length - SSC.height_move;
        }

        needsRelayout = true;
    }

    final String getPageTitle()
    {
        // Pages without a title get a fixed default label.
        return ((page.title == null) ? "Веб-страница" : page.title);
    }

    final String getUrl()
    {
        return page.url;
    }

    final String getLinkUrl()
    {
        // Returns an empty string when there is no focusable item, or the focused item's URL,
        // which may be null.
        PageItem currentItem = currentItem();

        return ((currentItem == null) ? "" : currentItem.url);
    }

    /**
     * Converts the tap to page coordinates and focuses the first item hit, returning its index in
     * page.items or -1. All bounds are strict, so a tap exactly on an edge misses.
     */
    final int hitTest(int x, int y)
    {
        int adjustedY = y + page.offset;

        for (int index = 0; index < page.items.size(); ++index)
        {
            tempItem =
                (WidgetBase) page.widgets.elementAt(
                    ((PageItem) page.items.elementAt(index)).itemIndex);

            // A single-line item is hit within one row height below its top, between startX and
            // endX.
            if (tempItem.startY == tempItem.endY)
            {
                if ((adjustedY > tempItem.startY)
                    && (adjustedY < (tempItem.startY + BrowserScreen.rowHeight))
                    && (x > tempItem.startX) && (x < tempItem.endX))
                {
                    page.focusIndex = index;

                    return index;
                }
            }

            else if (((adjustedY > tempItem.startY) && (adjustedY < (tempItem.startY + BrowserScreen.rowHeight)) && (x > tempItem.startX))
                || ((adjustedY > tempItem.endY)
                    && (adjustedY < (tempItem.endY + BrowserScreen.rowHeight))
                    && (x < tempItem.endX))
                || ((adjustedY > (tempItem.startY + BrowserScreen.rowHeight))
                && (adjustedY < tempItem.endY)))
            {
                page.focusIndex = index;

                return index;
            }
        }

        return -1;
    }

    final String getSelectedText()
    {
        PageItem currentItem = currentItem();

        if (currentItem == null)
        {
            return "";
        }

        // Image items give their source URL and link items their full text. Anything else gives an
        // empty string.
        switch (currentItem.kind)
        {
            case 1:
            {
                ImageItem imageItem = (ImageItem) currentItem.target;

                return imageItem.src;
            }

            case 16:
            {
                TextRun stringItem =
                    (TextRun) getItem(currentItem.itemIndex);

                return stringItem.visibleText(-1);
            }

            default:
            {
                return "";
            }
        }
    }

    /**
     * Joins the text runs, one per line. With visibleOnly, only runs whose start or end lies on
     * screen count, and only their on-screen text is used. Runs of 10 characters or fewer are left
     * out.
     */
    final String getVisibleText(boolean visibleOnly)
    {
        if (page.widgets.isEmpty())
        {
            return "";
        }

        else
        {
            StringBuffer textBuffer = new StringBuffer();

            TextRun stringItem = null;

            String itemText = null;

            for (int index = 0; index < page.widgets.size(); ++index)
            {
                Object element;

                if ((element = page.widgets.elementAt(index)) instanceof TextRun)
                {
                    stringItem = (TextRun) element;

                    if (visibleOnly)
                    {
                        if (((stringItem.startY >= page.offset) && (stringItem.startY <= (page.offset + SSC.height)))
                            || ((stringItem.endY >= page.offset) && (stringItem.endY <= (page.offset + SSC.height))))
                        {
                            itemText = stringItem.visibleText(page.offset);
                        }

                        else
                        {
                            continue;
                        }
                    }

                    else
                    {
                        itemText = stringItem.visibleText(-1);
                    }

                    if (itemText.length() > 10)
                    {
                        textBuffer.append(itemText).append('\n');
                    }
                }
            }

            // Text longer than 8000 characters is cut back to its first 7000.
            if (textBuffer.length() > 8000)
            {
                textBuffer.delete(7000, textBuffer.length());
            }

            return textBuffer.toString();
        }
    }
}
