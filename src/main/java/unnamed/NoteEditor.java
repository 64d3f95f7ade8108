/*
 * Full-screen text editor, with a requested maximum of 8000 characters, for a form field of the
 * browser's current tab. Defining writes the text back into the tab's edited field and records it
 * in FormStore by host and field name. It may also add the text to the "sshistory" record store,
 * and saving as a note adds it to "ssnote". NotePickerList reads both stores, and this editor
 * opens it to insert a history or note entry at the caret. Copy and paste go through the shared
 * BrowserScreen.clipboard.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class NoteEditor extends TextBox
  implements CommandListener
{
  private Command defineCommand = new Command("* Определить", Command.SCREEN, 1);
  private Command cancelCommand = new Command("* Отменен", Command.BACK, 1);
  private Command clearCommand = new Command("* Пустой", Command.SCREEN, 1);
  private Command copyCommand = new Command("* Копирование", Command.SCREEN, 1);
  private Command pasteCommand = new Command("* Вставить", Command.SCREEN, 1);
  private Command insertHistoryCommand = new Command("* Вставка истории", Command.SCREEN, 1);
  private Command insertMarkCommand = new Command("* Вставка отмечает,", Command.SCREEN, 1);
  private Command saveNoteCommand = new Command("* Сохраняет как отмечает", Command.SCREEN, 1);

  public NoteEditor(String paramString, int paramInt)
  {
    super("Редактирование входных", paramString, 8000, TextField.ANY);
    addCommand(this.defineCommand);
    addCommand(this.cancelCommand);
    addCommand(this.clearCommand);
    addCommand(this.copyCommand);
    addCommand(this.pasteCommand);
    addCommand(this.insertHistoryCommand);
    addCommand(this.insertMarkCommand);
    addCommand(this.saveNoteCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand == this.cancelCommand)
      SSC.midlet.returnHtmlBrowser();
    else if (paramCommand == this.defineCommand)
    {
      String str = getString();
      SSC.hb.currentTab.editedValue.setValue(str);
      SSC.hb.currentTab.editedValue.setLabel(str);
      // Control goes back to the browser before the text is stored, so the store work below runs
      // after the screen switch has been requested.
      SSC.midlet.returnHtmlBrowser();
      boolean bool = false;
      // Only a TextItem field carries the sensitive flag. Other fields are stored as not
      // sensitive.
      if ((SSC.hb.currentTab.editedValue instanceof TextItem))
        bool = ((TextItem)SSC.hb.currentTab.editedValue).password;
      FormStore.getInstance().put(SSC.hb.currentTab.getHostUrl(), SSC.hb.currentTab.editedValue.getName(), str, bool);
      // Only inputs shorter than 500 characters, and not sensitive, are added to the "sshistory"
      // store.
      if (!bool && str.length() < 500)
      {
        BrowserScreen.showMessage(1000, "Введите сохраненные истории");
        addToStore("sshistory", str);
      }
    }
    else if (paramCommand == this.clearCommand)
    {
      setString("");
    }
    else if (paramCommand == this.copyCommand)
    {
      BrowserScreen.clipboard = getString();
    }
    else if (paramCommand == this.pasteCommand)
    {
      try
      {
        String str = getString();
        // If StringUtil.insertAt or setString throws, for instance when the result exceeds the
        // box's capacity, the exception is swallowed and the text stays as it was.
        str = StringUtil.insertAt(str, BrowserScreen.clipboard, getCaretPosition());
        setString(str);
      }
      catch (Exception localException)
      {
      }
    }
    else if (paramCommand == this.insertHistoryCommand)
    {
      // Passing true opens the picker on the "sshistory" store, and false opens it on "ssnote".
      SSC.display.setCurrent(new NotePickerList(this, true));
    }
    else if (paramCommand == this.insertMarkCommand)
    {
      SSC.display.setCurrent(new NotePickerList(this, false));
    }
    else if (paramCommand == this.saveNoteCommand)
    {
      String str1 = getString();
      if (addToStore("ssnote", str1))
      {
        BrowserScreen.showAlert("Движимые", "Успешно увеличена запись");
      }
      else
      {
        BrowserScreen.showAlert("Движимые", "К сведению это содержание не может быть сделано");
      }
    }
  }

  /**
   * Adds a value to the single-record list in the named store and reports whether this worked.
   * Null, empty and "0" values are refused with false, since "0" is the marker of an empty list. A
   * store with no records is first seeded with "0" as record 1, so getRecord(1) has something to
   * read. The merged text comes from StringUtil.limitEntries with 10 as its limit. Any exception
   * yields false, and the store is closed in the finally block.
   */
  private static boolean addToStore(String paramString1, String paramString2)
  {
    RecordStore localRecordStore;
    if ((paramString2 == null) || (paramString2.length() == 0) || (paramString2.equals("0")))
      return false;
    localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(paramString1, true);
      if (localRecordStore.getNumRecords() <= 0)
      {
        byte[] initial = "0".getBytes();
        localRecordStore.addRecord(initial, 0, initial.length);
      }
      // These stores are read and written as UTF-8 through StringUtil, and NotePickerList reads them
      // the same way.
      String localObject = StringUtil.decodeUtf8(localRecordStore.getRecord(1));
      localObject = StringUtil.limitEntries(localObject, paramString2, 10);
      byte[] arrayOfByte = StringUtil.encodeUtf8(localObject);
      localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
    }
    catch (Exception localException)
    {
      return false;
    }
    finally
    {
      if (localRecordStore != null)
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Exception localException1)
        {
        }
    }
    return true;
  }
}
