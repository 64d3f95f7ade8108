/*
 * Builds a two-entry implicit menu. Each entry opens a UrlInputForm with this list as its parent,
 * passing true for the first entry and false for the second. The back command hands control to
 * SSC.midlet.returnHtmlBrowser().
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class AccessMethodList extends List implements CommandListener {
    private Command backCommand;

    public AccessMethodList() {
        super("\u041c\u0435\u0442\u043e\u0434 \u0434\u043e\u0441\u0442\u0443\u043f\u0430", List.IMPLICIT);
        this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
        addCommand(this.backCommand);
        append("\u0414\u043e\u0441\u0442\u0443\u043f \u043a WAP-\u0441\u0430\u0439\u0442\u0430\u043c", BrowserScreen.homeIcon);
        append("\u0422\u0440\u0430\u043d\u0437\u0438\u0442\u043d\u044b\u0435 WWW \u0441\u0430\u0439\u0442\u044b", BrowserScreen.leftIcon);
        setCommandListener(this);
    }

    /**
     * An IMPLICIT list reports a pick as List.SELECT_COMMAND, so that branch covers choosing an
     * entry. getSelectedIndex() yields -1 when nothing is selected, and the default case then
     * returns without changing the screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            UrlInputForm form = null;
            switch (getSelectedIndex()) {
                case 0:
                    form = new UrlInputForm(this, true);
                    break;
                case 1:
                    form = new UrlInputForm(this, false);
                    break;
                default:
                    return;
            }
            SSC.display.setCurrent(form);
        } else if (command == this.backCommand) {
            SSC.midlet.returnHtmlBrowser();
        }
    }
}
