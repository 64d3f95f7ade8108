/*
 * Collects a refresh interval in seconds for the browser's current tab and applies it when the OK
 * command fires. Every command, OK or back, ends by returning to the HTML browser. The interval is
 * written to the tab and also decides whether the tab is in the shared
 * BrowserScreen.autoRefreshTabs vector.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form that sets the current tab's auto-refresh interval in seconds and adds the tab to, or
 * removes it from, BrowserScreen.autoRefreshTabs.
 */
public final class AutoRefreshForm extends Form
  implements CommandListener
{
  private static final Command okCommand;
  private static final Command backCommand;
  private TextField intervalField = null;

  static
  {
    okCommand = new Command("Определять ", Command.SCREEN, 1);
    backCommand = new Command("Назад", Command.BACK, 1);
  }

  public AutoRefreshForm()
  {
    super("Автообновление");
    this.intervalField = new TextField("Введите интервал обновления (в секундах), введите 0, чтобы остановить текущее окно автоматически обновлять интервалом в 60 секунд или более лучше, иначе он быстро потребляет трафик!", "0", 4, TextField.NUMERIC);
    append(this.intervalField);
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand == okCommand)
    {
      // An empty field counts as 0.
      int i = this.intervalField.getString().length() == 0 ? 0 : Integer.parseInt(this.intervalField.getString());
      SSC.hb.currentTab.autoRefreshInterval = i;
      // The countdown restarts from the full interval, so a new value counts from now rather than
      // from an earlier countdown.
      SSC.hb.currentTab.autoRefreshCountdown = i;
      if (BrowserScreen.autoRefreshTabs == null)
        BrowserScreen.autoRefreshTabs = new Vector();
      if (i > 0)
      {
        // Removing before adding keeps the tab in the vector only once, at its end, even when OK
        // is pressed again with another positive interval.
        BrowserScreen.autoRefreshTabs.removeElement(SSC.hb.currentTab);
        BrowserScreen.autoRefreshTabs.addElement(SSC.hb.currentTab);
      }
      else
      {
        BrowserScreen.autoRefreshTabs.removeElement(SSC.hb.currentTab);
      }
    }
    SSC.midlet.returnHtmlBrowser();
  }
}
