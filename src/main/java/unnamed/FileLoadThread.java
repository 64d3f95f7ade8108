/*
 * Background thread that either lists a directory into the file browser or opens a chosen file. In
 * folder mode it marks the browser busy, lists the file-system roots for "/" or the directory's
 * entries otherwise, and appends folders before files, with icons picked by extension. It then
 * puts the path back as the title and saves it as the last path. In file mode it hands the path to
 * the browser's owner if there is one, opens web or text files by extension in the current HTML
 * tab, or shows an alert for any other type. The busy flag is cleared at the end of run.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class FileLoadThread extends Thread
{

    public FileLoadThread(FileBrowser browser, String path, boolean folder)
    {
        this.browser = browser;
        this.path = path;
        fBrowseFolder = folder;
    }

	public final void run()
    {
        FileBrowser.setBusy(browser, true);
        if(fBrowseFolder)
        {
            browser.setTitle("\u041e\u0442\u043a\u0440\u044b\u0442\u044b\u0435, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...");
            String dir = path;
            FileConnection fileconn = null;
            // The path is recorded and the list cleared before listing, so a failed listing leaves
            // an empty list with this path as current.
            FileBrowser.setCurrentPath(browser, dir);
            browser.deleteAll();
            try
            {
                Enumeration filelist = null;
                // The pseudo-path "/" stands for the list of file-system roots, which gets no ".."
                // entry.
                if(dir.equals("/"))
                    filelist = FileSystemRegistry.listRoots();
                else
                {
                    fileconn = (FileConnection)Connector.open((new StringBuffer()).append("file://").append(dir).toString());
                    filelist = fileconn.list();
                    // Each non-root directory gets a ".." entry first, shown with the folder icon.
                    browser.append("..", FileBrowser.getIcons(browser).getIcon("/"));
                }
                // folders are listed first, files after them
                Vector otherList = new Vector();
                while (filelist.hasMoreElements())
                {
                	String fileName = (String)filelist.nextElement();
                    // Directory names from list and listRoots end with "/", so they are appended
                    // at once, and plain files are held back for a second pass.
                    if (fileName.endsWith("/"))
                    	browser.append(fileName, FileBrowser.getIcons(browser).getIcon("/"));
                    else 
                    	otherList.addElement(fileName);
                }

                for (Enumeration i = otherList.elements(); i.hasMoreElements();)
                {
                    String fileName = (String)i.nextElement();
                    // The icon key is the lower-cased text after the last dot: "a.TXT" looks up
                    // "txt". A name without a dot gives lastIndexOf -1, so the whole name is used,
                    // and "README" looks up "readme".
                    browser.append(fileName, FileBrowser.getIcons(browser).getIcon(fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase()));
                }
                
                otherList.removeAllElements();
                // With an empty listing this call throws, and the exception is ignored, leaving no
                // selection.
                browser.setSelectedIndex(0, true);
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    if (fileconn != null)
                        fileconn.close();
                }
                catch (Exception e)
                {
                }
            }

            // The waiting text in the title is replaced by the directory even when listing failed.
            browser.setTitle(dir);
            FileBrowser.saveLastPath(browser, path);
        } 
        else
        {
            // Suffix checks run against the upper-cased path, so only upper-case entries in the
            // extension lists can match.
            String url = path.toUpperCase();
            try
            {
                // An owner, when set, takes the chosen path as both its value and its label, and
                // the file is not opened; control then returns to the HTML browser.
                if(FileBrowser.getOwner() != null)
                {
                    FileBrowser.getOwner().setValue(path);
                    FileBrowser.getOwner().setLabel(path);
                    SSC.midlet.returnHtmlBrowser();
                } 
                else
                if(endsWithAny(url, FileBrowser.getWebExtensions(browser)))
                {
                    SSC.hb.currentTab.open((new StringBuffer()).append("ff://xml/").append(path).toString());
                    SSC.midlet.returnHtmlBrowser();
                }
                else
                if(endsWithAny(url, FileBrowser.getTextExtensions(browser)))
                {
                    SSC.hb.currentTab.open((new StringBuffer()).append("ff://text/").append(path).toString());
                    SSC.midlet.returnHtmlBrowser();
                }
                else
                {
                    BrowserScreen.showAlert("\u0421\u0438\u0441\u0442\u0435\u043c\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430\uff1a",
                            "\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0435 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u0435\n\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e TXT\n\u0444\u0430\u0439\u043b\u044b \u0438 \u0432\u0435\u0431-\u0441\u0442\u0440\u0430\u043d\u0438\u0446, \u0447\u0442\u043e\u0431\u044b\n\u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u0430\u0439\u043b!");
                }
            }
            catch (Exception ex)
            {
            }
        }
        FileBrowser.setBusy(browser, false);
    }

    /**
     * Returns true at the first matching suffix; an empty array gives false.
     */
    private static boolean endsWithAny(String sth, String as[])
    {
        for(int i = 0; i < as.length; i++)
            if(sth.endsWith(as[i]))
                return true;

        return false;
    }

    private FileBrowser browser;
    private String path;
    private boolean fBrowseFolder;
}
