/*
 * Shows each bookmark stored in "sscollect" as a list of names and lets the user open, edit or
 * delete one. The constructor reads every record once and splits it on "__|__". It keeps three
 * parallel sequences aligned by index: the List rows hold names, urls holds URLs and recordIds
 * holds record ids. commandAction uses the selected index into all three. A delete removes the
 * entry from all three and then from the store. BookmarkEditForm calls updateItem to refresh a row
 * after it overwrites that row's record.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BookmarkList extends List
    implements CommandListener
{

    public BookmarkList()
    {
        // Selecting an entry fires List.SELECT_COMMAND.
        super("\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0442\u0435 \u0437\u0430\u043A\u043B\u0430\u0434\u043A\u0438", List.IMPLICIT);
        backCommand = new Command("\u041D\u0430\u0437\u0430\u0434", Command.BACK, 1);
        openCommand = new Command("\u0417\u0430\u043A\u0440\u044B\u0442\u044C", Command.SCREEN, 1);
        editCommand = new Command("\u0420\u0435\u0434\u0430\u043A\u0442\u0438\u0440\u043E\u0432\u0430\u0442\u044C", Command.SCREEN, 1);
        deleteCommand = new Command("\u0423\u0434\u0430\u043B\u0438\u0442\u044C", Command.SCREEN, 1);
        urls = new Vector();
        recordIds = new Vector();
        storeName = "sscollect";
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try
        {
            // Authmode 1 is RecordStore.AUTHMODE_ANY and the last flag makes the store writable,
            // so other MIDlet suites may access it.
            recordstore = RecordStore.openRecordStore(storeName, true, 1, true);
            // With no filter or comparator, every record is enumerated in an order the store
            // chooses.
            recordenumeration = recordstore.enumerateRecords(null, null, true);
            do
            {
                if(!recordenumeration.hasNextElement())
                    break;
                int i = recordenumeration.nextRecordId();
                byte abyte0[] = recordstore.getRecord(i);
                String s = StringUtil.decodeUtf8(abyte0);
                // A record holds the name and the URL joined by "__|__"
                String as[] = StringUtil.split(s, "__|__");
                // A record that does not split into exactly two parts gets no row. Row indexes
                // therefore need not match record ids, which is why recordIds is kept.
                if(as.length == 2)
                {
                    // All three appends happen together, so index i in urls, recordIds and the
                    // List always refers to the same record.
                    urls.addElement(as[1]);
                    recordIds.addElement(new Integer(i));
                    append(as[0], null);
                }
            } while(true);
        }
        catch(Exception exception) { }
        finally
        {
            if(recordenumeration != null)
                recordenumeration.destroy();
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
        addCommand(editCommand);
        addCommand(deleteCommand);
        addCommand(openCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // openCommand opens the selected bookmark exactly as selecting it does.
        if(command == openCommand || command == List.SELECT_COMMAND)
        {
            // On an empty list getSelectedIndex would return -1, so nothing is done.
            if(super.size() <= 0)
                return;
            int i = super.getSelectedIndex();
            String s = (String)urls.elementAt(i);
            SSC.hb.currentTab.open(s);
            SSC.midlet.returnHtmlBrowser();
            clearLists();
        } else
        if(command == backCommand)
        {
            SSC.midlet.returnHtmlBrowser();
            clearLists();
        } else
        if(command == editCommand)
        {
            if(super.size() <= 0)
                return;
            int j = super.getSelectedIndex();
            // The form receives the row's name, URL, record id and index, which lets it overwrite
            // the record and then call updateItem with the same index.
            BookmarkEditForm bookmarkeditform = new BookmarkEditForm(super.getString(j), (String)urls.elementAt(j), ((Integer)recordIds.elementAt(j)).intValue(), j, this);
            SSC.display.setCurrent(bookmarkeditform);
        } else
        if(command == deleteCommand)
        {
            if(super.size() <= 0)
                return;
            int k = super.getSelectedIndex();
            if(k < 0)
                return;
            // The record id is read before the entry is removed, because the removals shift every
            // later index down by one.
            int l = ((Integer)recordIds.elementAt(k)).intValue();
            urls.removeElementAt(k);
            recordIds.removeElementAt(k);
            super.delete(k);
            RecordStore recordstore = null;
            try
            {
                // The record is deleted from the store only after the row and both vectors have
                // dropped it.
                recordstore = RecordStore.openRecordStore(storeName, true);
                recordstore.deleteRecord(l);
            }
            catch(Exception exception)
            {
                return;
            }
            finally
            {
                try
                {
                    if(recordstore != null)
                        recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
            }
        }
    }

    private void clearLists()
    {
        urls.removeAllElements();
        recordIds.removeAllElements();
    }

    /**
     * Takes the new name s, the URL s1 and the row index i. recordIds stays unchanged because
     * setRecord keeps the record id.
     */
    final void updateItem(String s, String s1, int i)
    {
        urls.setElementAt(s1, i);
        super.set(i, s, null);
    }

    private final Command backCommand;
    private final Command openCommand;
    private final Command editCommand;
    private final Command deleteCommand;
    private final Vector urls;
    private final Vector recordIds;
    /**
     * Must match the store name that BookmarkEditForm writes to, or edits and additions would go
     * to a different store.
     */
    private String storeName;
}
