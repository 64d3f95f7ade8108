/*
 * Lets the user add a new bookmark or edit an existing one, stored as a name and URL pair in the
 * "sscollect" record store. The first constructor builds an add form. The second builds an edit
 * form tied to a record id, a row index and the BookmarkList that opened it. On OK, the pair is
 * written as one UTF-8 record, either appended or written over the given record. After that the
 * code shows a short message, or the parent list refreshes its row. Paste fills the URL field from
 * BrowserScreen.clipboard. Cancel and a stored OK leave the form, returning to the browser after
 * an add or to the parent list after an edit.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class BookmarkEditForm extends Form
    implements CommandListener
{

    public BookmarkEditForm(String s, String s1)
    {
        super("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u0432 \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0438?"); 
        // These defaults mark add mode; commandAction chooses between adding and editing only by
        // whether parentList is null.
        recordId = -1;
        listIndex = -1;
        parentList = null;
        buildForm(s, s1);
    }

    public BookmarkEditForm(String s, String s1, int i, int j, BookmarkList bookmarklist)
    {
        super("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C \u044D\u0442\u0443 \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0443?"); 
        recordId = -1;
        listIndex = -1;
        parentList = null;
        buildForm(s, s1);
        // These are set after buildForm, which never reads them. recordId must name an existing
        // record in "sscollect", or setRecord throws and the failure alert is shown.
        recordId = i;
        parentList = bookmarklist;
        listIndex = j;
    }

    private void buildForm(String s, String s1)
    {
        // Only the prefilled name is cut to its first 30 characters, so a 45-character title
        // starts as 30; the field still accepts up to 50 typed characters.
        if(s.length() > 30)
            s = s.substring(0, 30);
        nameField = new TextField("\u0418\u043C\u044F \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0438:", s, 50, TextField.ANY);
        // An initial URL longer than 800 characters makes the TextField constructor throw
        // IllegalArgumentException.
        urlField = new TextField("\u041D\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u0443\u043A\u0430\u0437\u0430\u0442\u0435\u043B\u044C \u043C\u044B\u0448\u0438 \u043D\u0430 URL:", s1, 800, TextField.ANY);
        append(nameField);
        append(urlField);
        // The commands are static, so every form shares the same objects, and commandAction tells
        // them apart by identity.
        addCommand(cancelCommand);
        addCommand(okCommand);
        addCommand(pasteCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            bookmarkName = nameField.getString();
            bookmarkUrl = urlField.getString();
            // Both fields must be non-empty; a field holding only spaces still passes this check.
            if(bookmarkName.length() > 0 && bookmarkUrl.length() > 0)
            {
                RecordStore recordstore = null;
                try
                {
                    // The true flag creates the store if it does not exist yet.
                    recordstore = RecordStore.openRecordStore("sscollect", true);
                    // A record holds the name and the URL joined by "__|__"
                    byte abyte0[] = StringUtil.encodeUtf8((new StringBuffer()).append(bookmarkName).append("__|__").append(bookmarkUrl).toString());
                    // In add mode the store picks the new record id; in edit mode the record at
                    // recordId is replaced in place.
                    if(parentList == null)
                        recordstore.addRecord(abyte0, 0, abyte0.length);
                    else
                        recordstore.setRecord(recordId, abyte0, 0, abyte0.length);
                }
                catch(Exception exception)
                {
                    // nothing was stored: the form stays up with the failure alert
                    BrowserScreen.showAlert("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0443 \u043D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C", exception.toString());
                    return;
                }
                finally
                {
                    // This runs both after a stored record and after the early return in the catch
                    // block; errors from closing are ignored.
                    try
                    {
                        if(recordstore != null)
                            recordstore.closeRecordStore();
                    }
                    catch(Exception exception2) { }
                }
                // Reached only when the record was stored.
                if(parentList == null)
                    BrowserScreen.showMessage(1000, "\u0417\u0430\u043A\u043B\u0430\u0434\u043A\u0430 \u0443\u0441\u043F\u0435\u0448\u043D\u043E \u0434\u043E\u0431\u0430\u0432\u043B\u0435\u043D\u0430");
                else
                    parentList.updateItem(bookmarkName, bookmarkUrl, listIndex);
            } else
            {
                // Empty input stores nothing and keeps the form up so the user can correct it.
                BrowserScreen.showAlert("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0443 \u043D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C", "\u041F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430, \u043E\u0442\u043C\u0435\u0442\u044C\u0442\u0435, \u0447\u0442\u043E\u0431 \u043D\u0435 \u0431\u044B\u043B\u043E \u043F\u0443\u0441\u0442\u043E\u0433\u043E");
                return;
            }
        } else
        if(command == pasteCommand)
        {
            // Replaces the whole URL field, not just the cursor position, and keeps the form on
            // screen.
            urlField.setString(BrowserScreen.clipboard);
            return;
        }
        // Reached after Cancel or after a stored OK, never after a failed save or a paste.
        if(parentList == null)
            SSC.midlet.returnHtmlBrowser();
        else
            SSC.display.setCurrent(parentList);
    }

    private TextField nameField;
    private TextField urlField;
    /**
     * Hold the values of the last OK; they are only read within that same call.
     */
    private String bookmarkName;
    private String bookmarkUrl;
    private int recordId;
    private int listIndex;
    private BookmarkList parentList;
    private static final Command cancelCommand = new Command("\u041E\u0442\u043C\u0435\u043D\u0430", Command.BACK, 1);
    private static final Command okCommand = new Command("\u041E\u043F\u0440\u0435\u0434\u0435\u043B\u0438\u0442\u044C", Command.OK, 1);
    private static final Command pasteCommand = new Command("* \u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044C", Command.SCREEN, 1);


}
