/*
 * Lists the entries of the "ssnote" or "sshistory" record store, so that one can be inserted into
 * a NoteEditor at its caret or deleted. loadItems reads record 1 and splits it on "__|__". It
 * fills both the list rows and the items array, which commandAction indexes by the selected row.
 * After a delete the store is rewritten and the rows are rebuilt by calling loadItems again.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class NotePickerList extends List
  implements CommandListener
{
  /**
   * Null until the first successful load; after that, its leading entries line up with the visible
   * rows.
   */
  private String[] items = null;
  private final Command backCommand = new Command("Назад", Command.BACK, 1);
  private final Command deleteCommand = new Command("Удалить", Command.SCREEN, 1);
  private NoteEditor editor;
  private String storeName = "ssnote";

  public NotePickerList(NoteEditor paramNoteEditor, boolean paramBoolean)
  {
    super("Используйте заметки", List.IMPLICIT);
    this.editor = paramNoteEditor;
    if (paramBoolean)
    {
      setTitle("История");
      this.storeName = "sshistory";
    }
    loadItems();
    addCommand(this.backCommand);
    addCommand(this.deleteCommand);
    setCommandListener(this);
  }

  private void loadItems()
  {
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(this.storeName, true);
      if (localRecordStore.getNumRecords() <= 0)
      {
        byte[] initial = "0".getBytes();
        localRecordStore.addRecord(initial, 0, initial.length);
      }
      // Entries are stored in one record, separated by "__|__"; "0" marks an empty store
      String localObject = StringUtil.decodeUtf8(localRecordStore.getRecord(1));
      this.items = StringUtil.split(localObject, "__|__");
    }
    catch (Exception localException)
    {
    }
    finally
    {
      try
      {
        if (localRecordStore != null)
          localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
    }
    if (this.items == null)
      return;
    // Shown entries are moved to the front of items, so a row's index is its entry's index.
    int row = 0;
    for (int i = 0; i < this.items.length; i++)
    {
      if (this.items[i].equals("0"))
        continue;
      this.items[row++] = this.items[i];
      // Entries longer than 8 characters are cut for display, e.g. an 11-character entry shows its
      // first 8 characters plus "...", with a different icon from short entries.
      if (this.items[i].length() > 8)
        append(new StringBuffer().append(this.items[i].substring(0, 8)).append("...").toString(), BrowserScreen.leftIcon);
      else
        append(this.items[i], BrowserScreen.homeIcon);
    }
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    // The size() > 0 check guards getSelectedIndex, which returns -1 on an empty list.
    if ((paramCommand == SELECT_COMMAND) && (size() > 0))
    {
      int i = getSelectedIndex();
      NoteEditor localNoteEditor = this.editor;
      // This is the room left in the editor: with a maximum of 8000 and 7995 characters present, j
      // is 5, so a 10-character entry is cut to its first 5.
      int j = localNoteEditor.getMaxSize() - localNoteEditor.size();
      String str = this.items[i];
      // The entry is cut to the room left in the editor before insertion.
      if (str.length() > j)
        str = str.substring(0, j);
      str = StringUtil.insertAt(localNoteEditor.getString(), str, localNoteEditor.getCaretPosition());
      localNoteEditor.setString(str);
      localNoteEditor.setCommandListener(localNoteEditor);
      SSC.display.setCurrent(localNoteEditor);
    }
    else if (paramCommand == this.backCommand)
    {
      SSC.display.setCurrent(this.editor);
    }
    else if ((paramCommand == this.deleteCommand) && (size() > 0))
    {
      String str1 = this.items[getSelectedIndex()];
      RecordStore localRecordStore = null;
      try
      {
        localRecordStore = RecordStore.openRecordStore(this.storeName, true);
        String str2 = StringUtil.decodeUtf8(localRecordStore.getRecord(1));
        // Removal matches the entry text followed by the separator. When nothing is left, "0" is
        // written back as the empty marker.
        str2 = StringUtil.replaceAll(str2, new StringBuffer().append(str1).append("__|__").toString(), "");
        if (str2.length() == 0)
          str2 = "0";
        byte[] arrayOfByte = StringUtil.encodeUtf8(str2);
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
      catch (Exception localException)
      {
      }
      finally
      {
        try
        {
          if (localRecordStore != null)
            localRecordStore.closeRecordStore();
        }
        catch (Exception localException2)
        {
        }
      }
      // Rows are rebuilt from the store even when the write above failed, so the list reflects
      // what the store holds.
      deleteAll();
      loadItems();
    }
  }
}
