/*
 * Shows an implicit list of eight things to copy from the current browser tab: page URL, page
 * title, link URL, selected text under two entries, visible text in two forms, and the first link
 * found in the screen text. Picking an entry stores the result in BrowserScreen.clipboard and
 * shows an alert that names the entry and the copied content. The back command returns to the
 * browser view without copying.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Copies a chosen piece of the current tab into BrowserScreen.clipboard, which serves as the
 * clipboard.
 */
public final class CopyListScreen extends List implements CommandListener {
  
  /**
   * commandAction compares this by identity to tell leaving apart from selecting.
   */
  private Command backCommand;
  
  /**
   * The order of the appended entries fixes the indexes used by the switch in commandAction, so
   * adding or moving an entry must be matched there.
   */
  public CopyListScreen() {
    super("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u0443\u0436\u043d\u0443\u044e \u043a\u043e\u043f\u0438\u044e", List.IMPLICIT);
    backCommand= new Command("\u041d\u0430\u0437\u0430\u0434", 
      Command.BACK, 1);
    this.addCommand(backCommand);
    this.append("\u042d\u0442\u0430 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 URL", BrowserScreen.homeIcon);
    this.append("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b", BrowserScreen.homeIcon);
    this.append("URL \u0441\u0441\u044b\u043b\u043a\u0438", BrowserScreen.rightIcon);
    this.append("\u0422\u0435\u043a\u0441\u0442 \u0441\u0441\u044b\u043b\u043a\u0438", BrowserScreen.rightIcon);
    this.append("\u0410\u0434\u0440\u0435\u0441 \u043a\u0430\u0440\u0442\u0438\u043d\u043a\u0438", BrowserScreen.rightIcon);
    this.append("\u041f\u043e\u043b\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442", BrowserScreen.leftIcon);
    this.append("\u042d\u043a\u0440\u0430\u043d\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442", BrowserScreen.leftIcon);
    this.append("\u0418\u0437\u0432\u043b\u0435\u0447\u0435\u043d\u0438\u0435 \u0441\u0441\u044b\u043b\u043a\u0438", BrowserScreen.leftIcon);
    
    this.setCommandListener(this);
  }
  
  /**
   * In an IMPLICIT list, picking an entry arrives as List.SELECT_COMMAND, and getSelectedIndex
   * tells which entry was picked.
   */
  public void commandAction(Command c, Displayable d) {
    String recorded= null;
    if (c == backCommand) {
      SSC.midlet.returnHtmlBrowser();
    } else if (c == List.SELECT_COMMAND) {
      int index= getSelectedIndex();
      switch (index) {
        case 0:
          recorded= SSC.hb.currentTab.getPageUrl(); break;
        case 1:
          recorded= SSC.hb.currentTab.getPageTitle(); break;
        case 2:
          recorded= SSC.hb.currentTab.getLinkUrl(); break;
        case 3:
        // Entries 3 and 4 both copy the selected text.
        case 4:
          recorded= SSC.hb.currentTab.getSelectedText(); break;
        case 5:
          recorded= SSC.hb.currentTab.getVisibleText(false); break;
        case 6:
          recorded= SSC.hb.currentTab.getVisibleText(true); break;
        case 7:
          String text= SSC.hb.currentTab.getVisibleText(true);
          int pos= text.indexOf("http");
          if (pos >= 0) {
            // the link ends at the first space, control or non-Latin-1 character
            for (int i= pos; i < text.length(); i++) {
              char c2= text.charAt(i);
              if (c2 > 255 || c2 <= ' ') {
                recorded= text.substring(pos, i);
                break;
              }
            }
            // If no ending character was found, the link runs to the end of the text.
            if (recorded == null) {
              recorded= text.substring(pos, text.length());
            }
          } else {
            recorded= "\u041d\u0438\u043a\u0430\u043a\u043e\u0439 \u0441\u0432\u044f\u0437\u0438. \u041d\u0435 \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u0438\u0437\u0432\u043b\u0435\u0447\u0435\u043d\u044b.";
          }
          break;
        default:
          // keep the previously copied content
          recorded= BrowserScreen.clipboard;
          break;
      }
      // Set before the alert is built, so the alert shows the new clipboard content.
      BrowserScreen.clipboard= recorded;
      SSC.hb.showAlert("\u0423\u0441\u043f\u0435\u0448\u043d\u0430\u044f \u0440\u0435\u043f\u043b\u0438\u043a\u0430\u0446\u0438\u044f"+getString(index), 
        "\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u044b\u0431\u0440\u0430\u0442\u044c, \u0447\u0442\u043e\u0431\u044b \u0432\u0432\u0435\u0441\u0442\u0438 \"* \u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c\" \u0432 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0438. "+
        "\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f:"+BrowserScreen.clipboard);
    }
  }
}
