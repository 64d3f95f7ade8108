/*
 * Shows a folder listing as an implicit List and passes each folder change or chosen file to a new
 * FileLoadThread, with true for listings and false for a plain file. One instance is kept. The
 * constructor reads the last folder from record store "sscfile" and starts loading it, and
 * saveLastPath writes a folder back to that store. Every getInstance call clears the static owner,
 * so setOwner has to come after it. While busy is true (set through setBusy), every command is
 * ignored.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class FileBrowser extends List implements CommandListener {

    /**
     * Static, so one value is shared across all uses of the browser; getOwner reads it back and
     * getInstance resets it to null.
     */
    private static TextItem owner = null;
    /**
     * Both suffix lists are upper-case, and the accessors at the end hand out these very arrays,
     * so a change to an element is seen by every caller.
     */
    private final String[] textExtensions = {".TXT", ".LOG", ".INI", ".INC"};
    private final String[] webExtensions = {".WML", ".HTML", ".XML", ".HTM"};
    private boolean busy = false;
    private Command closeCommand = null;
    private Command selectCommand = null;
    private FileIconCache icons = null;
    /**
     * Prefix that a selected name is appended to; the ".." step below always leaves it ending in
     * "/".
     */
    private String currentPath = null;
    private static FileBrowser instance = null;

    public static FileBrowser getInstance() {
        if (instance == null) {
            instance = new FileBrowser();
        }
        // Cleared on each call, so an owner from an earlier use does not carry over.
        owner = null;
        return instance;
    }

    private FileBrowser() {
        super("Портативный файловый браузер", List.IMPLICIT);
        currentPath = loadLastPath();
        icons = new FileIconCache();
        closeCommand = new Command("Близко", Command.EXIT, 1);
        selectCommand = new Command("Выбрать", Command.ITEM, 1);
        addCommand(closeCommand);
        addCommand(selectCommand);
        setCommandListener(this);
        // Starts listing the remembered folder at once, while the list is still empty.
        new FileLoadThread(this, currentPath, true).start();
    }

    public static void setOwner(final TextItem item) {
        owner = item;
    }

    /**
     * Record 1 of "sscfile" holds the last folder. An empty store is seeded with "/" and any
     * failure yields "/". If opening failed, store is null and the close throws into the
     * ignored catch.
     */
    private static String loadLastPath() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("sscfile", true);
            // In a new store the first record added gets ID 1, which is the record read on the
            // next line.
            if (store.getNumRecords() == 0) {
                final byte[] bytes = "/".getBytes();
                store.addRecord(bytes, 0, bytes.length);
            }
            return StringUtil.decodeUtf8(store.getRecord(1));
        } catch (Exception ex) {
            return "/";
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    public final void commandAction(final Command cmd, final Displayable disp) {
        if (busy) {
            return;
        }
        if (cmd == closeCommand) {
            SSC.midlet.returnHtmlBrowser();
            return;
        }
        if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {
            // An empty list has nothing to select, so the root folder is loaded instead.
            if (size() == 0) {
                new FileLoadThread(this, "/", true).start();
                return;
            }
            final String filename;
            // Folder entries end with "/". The name is appended to currentPath, and this branch
            // does not change currentPath itself.
            if ((filename = getString(getSelectedIndex())).endsWith("/")) {
                new FileLoadThread(this, new StringBuffer().append(currentPath).append(filename).toString(), true).start();
                return;
            }
            if (filename.endsWith("..")) {
                final int j;
                // Searching from length - 2 skips the trailing slash. "/e/books/" finds the "/" at
                // index 2 and becomes "/e/". "/e/" finds index 0 and becomes "/". "/" searches
                // from -1, finds nothing and stays "/".
                if ((j = currentPath.lastIndexOf('/', currentPath.length() - 2)) != -1) {
                    currentPath = currentPath.substring(0, j + 1);
                } else {
                    currentPath = "/";
                }
                new FileLoadThread(this, currentPath, true).start();
                return;
            }
            // Any other entry is taken as a file inside currentPath and passed with false.
            new FileLoadThread(this, new StringBuffer().append(currentPath).append(filename).toString(), false).start();
        }
    }

    static boolean setBusy(final FileBrowser browser, final boolean value) {
        return browser.busy = value;
    }

    static void saveLastPath(final FileBrowser browser, final String path) {
        RecordStore store = null;
        String filename = path;
        try {
            store = RecordStore.openRecordStore("sscfile", true);
            if (filename.startsWith("file://")) {
                filename = filename.substring("file://".length(), filename.length());
            }
            final byte[] bytes = StringUtil.encodeUtf8(filename);
            store.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    static String setCurrentPath(final FileBrowser browser, final String path) {
        return browser.currentPath = path;
    }

    static FileIconCache getIcons(final FileBrowser browser) {
        return browser.icons;
    }

    static TextItem getOwner() {
        return owner;
    }

    static String[] getWebExtensions(final FileBrowser browser) {
        return browser.webExtensions;
    }

    static String[] getTextExtensions(final FileBrowser browser) {
        return browser.textExtensions;
    }
}
