/*
 * Asks for a web address, either in WAP mode or in WWW mode through a transcoding gateway chosen
 * by BrowserScreen.transcoder. It lists earlier addresses from the "sslwap" or "sslwww" record
 * store. Opening takes the typed address, or the selected history entry when the field is blank,
 * records it in history and loads it in the browser's current tab. History is kept in record 1 as
 * entries joined by "__|__", and delete removes an entry from both the choice group and the store.
 * Back returns to the screen given to the constructor.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class UrlInputForm extends Form
  implements CommandListener
{
  private final Command openCommand;
  private final Command backCommand;
  private final Command pasteCommand;
  private final Command copyCommand;
  private final Command deleteCommand;
  private final Command editCommand;
  private Displayable returnScreen;
  private TextField urlField;
  private ChoiceGroup historyGroup;
  private boolean wap;
  private String storeName;

  public UrlInputForm(Displayable paramDisplayable, boolean paramBoolean)
  {
    super("Пожалуйста, введите URL");
    this.openCommand = new Command("Открыть", Command.SCREEN, 1);
    this.backCommand = new Command("Назад", Command.BACK, 1);
    this.pasteCommand = new Command("* Вставить", Command.SCREEN, 1);
    this.copyCommand = new Command("* Копирование ", Command.SCREEN, 1);
    this.deleteCommand = new Command("Удалить", Command.SCREEN, 1);
    this.editCommand = new Command("Редактировать", Command.SCREEN, 1);
    this.urlField = null;
    this.wap = true;
    this.storeName = null;
    this.returnScreen = paramDisplayable;
    // This flag picks the field size, 800 characters for WAP and 120 for WWW, and it also picks
    // which history store is used.
    this.wap = paramBoolean;
    if (paramBoolean)
    {
      this.urlField = new TextField("Войти на WAP сайт：", null, 800, TextField.URL);
      this.storeName = "sslwap";
    }
    else
    {
      String str;
      // Any transcoder other than 0 or 1 gets the third title.
      switch (BrowserScreen.transcoder)
      {
      case 0:
        str = "Транзит в Байду";
        break;
      case 1:
        str = "Транзит в Google";
        break;
      default:
        str = "Транзит через China Mobile";
      }
      setTitle(str);
      this.urlField = new TextField("Сайты типа WWW：", null, 120, TextField.URL);
      this.storeName = "sslwww";
    }
    append(this.urlField);
    this.historyGroup = new ChoiceGroup("История：", Choice.EXCLUSIVE);
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(this.storeName, true);
      if (localRecordStore.getNumRecords() <= 0)
      {
        byte[] arrayOfByte = "0".getBytes();
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
      // History here is decoded with the platform default charset, unlike the UTF-8 handling of
      // the note stores.
      String record = new String(localRecordStore.getRecord(1));
      String[] arrayOfString = StringUtil.split(record, "__|__");
      for (int i = 0; i < arrayOfString.length; i++)
      {
        // Entries that are empty or begin with "0" are skipped, which also hides the "0" marker of
        // an empty store.
        if ((arrayOfString[i].startsWith("0")) || (arrayOfString[i].length() <= 0))
          continue;
        this.historyGroup.append(arrayOfString[i], BrowserScreen.homeIcon);
      }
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
      catch (Exception localException1)
      {
      }
    }
    // The choice group is only added when it has entries; otherwise a placeholder item is shown.
    // The commands below check size() before they use the selection.
    if (this.historyGroup.size() > 0)
    {
      append(this.historyGroup);
    }
    else
    {
      append(new StringItem("Входные записи：", "Нет"));
    }
    addCommand(this.openCommand);
    addCommand(this.backCommand);
    addCommand(this.editCommand);
    addCommand(this.deleteCommand);
    addCommand(this.pasteCommand);
    addCommand(this.copyCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand == this.openCommand)
    {
      if (this.urlField.getString().trim().equals(""))
      {
        if (this.historyGroup.size() > 0)
        {
          // A blank field falls back to the selected history entry, so a stored address can be
          // opened without typing.
          navigate(this.historyGroup.getString(this.historyGroup.getSelectedIndex()));
        }
        else
        {
          BrowserScreen.showAlert("Системная строка:", "Ни один юридический вэб сайт!");
        }
      }
      else
        navigate(this.urlField.getString());
    }
    else if (paramCommand == this.backCommand)
    {
      SSC.display.setCurrent(this.returnScreen);
    }
    else if (paramCommand == this.pasteCommand)
    {
      // BrowserScreen.clipboard is shared with NoteEditor's copy and paste.
      this.urlField.setString(BrowserScreen.clipboard);
    }
    else if (paramCommand == this.copyCommand)
    {
      BrowserScreen.clipboard = this.urlField.getString();
    }
    else if (paramCommand == this.editCommand)
    {
      if (this.historyGroup.size() > 0)
      {
        String str = this.historyGroup.getString(this.historyGroup.getSelectedIndex());
        this.urlField.setString(str);
      }
    }
    else if ((paramCommand == this.deleteCommand) && (this.historyGroup.size() > 0))
    {
      String str1 = this.historyGroup.getString(this.historyGroup.getSelectedIndex());
      // The row leaves the choice group before the store is touched, so it disappears from the
      // form even if the store update fails.
      this.historyGroup.delete(this.historyGroup.getSelectedIndex());
      RecordStore localRecordStore = null;
      try
      {
        localRecordStore = RecordStore.openRecordStore(this.storeName, true);
        String str2 = new String(localRecordStore.getRecord(1));
        str2 = StringUtil.replaceAll(str2, new StringBuffer().append(str1).append("__|__").toString(), "");
        // If nothing remains, "0" is written so the empty marker is kept.
        if (str2.length() == 0)
          str2 = "0";
        localRecordStore.setRecord(1, str2.getBytes(), 0, str2.getBytes().length);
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
    }
  }

  /**
   * Saves the address to history, passing 25 as the limit to StringUtil.limitEntries, before any
   * scheme or gateway is added. History therefore keeps the address as typed. Store errors are
   * ignored, and loading goes ahead anyway.
   */
  private void navigate(String paramString)
  {
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(this.storeName, true);
      String str = new String(localRecordStore.getRecord(1));
      str = StringUtil.limitEntries(str, paramString, 25);
      localRecordStore.setRecord(1, str.getBytes(), 0, str.getBytes().length);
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
      catch (Exception localException1)
      {
      }
    }
    if ((!paramString.startsWith("http")) && (!paramString.startsWith("ss:")) && (!paramString.startsWith("sms:")))
      paramString = new StringBuffer().append("http://").append(paramString).toString();
    // The browser screen is brought back first, and only then is its current tab read to load the
    // address.
    SSC.midlet.returnHtmlBrowser();
    BrowserCanvas localPage = SSC.hb.currentTab;
    if (this.wap)
    {
      paramString = paramString.trim();
    }
    else
    {
      paramString = paramString.trim();
      // Route the address through the selected transcoding gateway
      switch (BrowserScreen.transcoder)
      {
      case 0:
        // Gateways 0 and 1 receive the whole address, URL-encoded, as a query parameter value.
        paramString = new StringBuffer().append("http://gate.baidu.com/tc?from=opentc&src=").append(StringUtil.urlEncode(paramString, false)).toString();
        break;
      case 1:
        paramString = new StringBuffer().append("http://www.google.cn/gwt/n?hl=zh-CN&output=wml&u=").append(StringUtil.urlEncode(paramString, false)).toString();
        break;
      case 2:
        if (paramString.startsWith("http://"))
          paramString = paramString.substring(7, paramString.length());
        paramString = new StringBuffer().append("http://a.139.com/").append(paramString).toString();
      }
    }
    localPage.open(paramString);
  }
}
