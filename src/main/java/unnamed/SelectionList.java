/*
 * Shows the values of a key-to-label Hashtable as a list and writes the chosen keys back to the
 * current tab. In single-choice modes a selection either opens the key as an address, when
 * pageMode is set, or sets the tab's edited field to the key with the row text as its label. In
 * MULTIPLE mode the define command joins all checked keys, and their labels, with ';'. Rows come
 * from elements(), and keys are found by walking keys() to the same position, so both enumerations
 * must run in the same order.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SelectionList extends List
  implements CommandListener
{
  private Command backCommand = new Command("Назад", Command.BACK, 1);
  private Command defineCommand = new Command("Определять", Command.OK, 1);
  private boolean pageMode;
  private int mode;
  private Hashtable options;

  public SelectionList(Hashtable paramHashtable, int paramInt, boolean paramBoolean)
  {
    super("Пожалуйста, выберите желаемый", paramInt);
    this.pageMode = paramBoolean;
    this.options = paramHashtable;
    this.mode = paramInt;
    // Only MULTIPLE mode needs an explicit define command; the other modes act on SELECT_COMMAND.
    if (paramInt == Choice.MULTIPLE)
      addCommand(this.defineCommand);
    addCommand(this.backCommand);
    Enumeration localEnumeration = paramHashtable.elements();
    while (localEnumeration.hasMoreElements())
      append((String)localEnumeration.nextElement(), null);
    setCommandListener(this);
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    Enumeration localEnumeration;
    int i;
    if ((paramCommand == SELECT_COMMAND) && (this.mode != Choice.MULTIPLE))
    {
      localEnumeration = this.options.keys();
      i = getSelectedIndex();
      int j = 0;
      // Walks keys() to position i. Earlier keys are skipped with nextElement, so the key read
      // when j == i belongs to the selected row.
      while (localEnumeration.hasMoreElements())
        if (j == i)
        {
          if (this.pageMode)
            SSC.hb.currentTab.open((String)localEnumeration.nextElement());
          else
          {
            SSC.hb.currentTab.editedValue.setValue((String)localEnumeration.nextElement());
            SSC.hb.currentTab.editedValue.setLabel(getString(i));
          }
          break;
        }
        else
        {
          j++;
          localEnumeration.nextElement();
        }
      SSC.midlet.returnHtmlBrowser();
    }
    else if (paramCommand == this.defineCommand)
    {
      boolean[] arrayOfBoolean = new boolean[size()];
      getSelectedFlags(arrayOfBoolean);
      StringBuffer localStringBuffer1 = new StringBuffer();
      StringBuffer localStringBuffer2 = new StringBuffer();
      localEnumeration = this.options.keys();
      i = 0;
      int j = 0;
      while (localEnumeration.hasMoreElements())
      {
        if (arrayOfBoolean[i])
        {
          // The separator goes before every checked item except the first, e.g. checked rows 0 and
          // 2 give "k0;k2" as the value and "l0;l2" as the label.
          if (j++ > 0)
          {
            localStringBuffer1.append(';');
            localStringBuffer2.append(';');
          }
          localStringBuffer1.append((String)localEnumeration.nextElement());
          localStringBuffer2.append(getString(i));
        }
        else
        {
          localEnumeration.nextElement();
        }
        i++;
      }
      SSC.hb.currentTab.editedValue.setValue(localStringBuffer1.toString());
      SSC.hb.currentTab.editedValue.setLabel(localStringBuffer2.toString());
      SSC.midlet.returnHtmlBrowser();
    }
    else if (paramCommand == this.backCommand)
    {
      SSC.midlet.returnHtmlBrowser();
    }
  }
}
