/*
 * Shows a message with yes and no commands. Either answer returns to the browser through
 * SSC.midlet.returnHtmlBrowser(), shows a notice through BrowserScreen.showMessage and stores the
 * choice as one byte in record 1 of the "ssupdata" record store. A yes answer also refreshes
 * SSC.hb.currentTab unless SSC.hb.firstRun is set.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public final class UpdatePromptForm extends Form implements CommandListener {
    private final Command yesCommand = new Command("\u0414\u0430", Command.OK, 1);
    private final Command noCommand = new Command("\u041d\u0435\u0442", Command.BACK, 1);
    private StringItem messageItem = null;

    public UpdatePromptForm() {
        super("\u041d\u0443\u0436\u043d\u0430 \u0434\u043b\u044f \u0430\u0432\u0442\u043e\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f?");
        messageItem = new StringItem(null, "\u0414\u043e\u0431\u0440\u043e \u043f\u043e\u0436\u0430\u043b\u043e\u0432\u0430\u0442\u044c \u0432 \u043c\u043e\u044e \u0440\u0430\u0431\u043e\u0442\u0443, \"\u043f\u043e\u0440\u0442\u0430\u0442\u0438\u0432\u043d\u044b\u0439 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\", \u044d\u0442\u043e \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e \u0438 \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u043e. \u0415\u0441\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u0442\u044c \"\u0414\u0430\" \u0432 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435 \u043a\u0430\u0436\u0434\u044b\u0439 \u0440\u0430\u0437 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b \u0441\u0435\u0442\u0438 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438, \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u00ab\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0439 \u0433\u043e\u0440\u044f\u0447\u0435 \u0442\u043e\u0447\u043a\u0435\"; \u0415\u0441\u043b\u0438 \u0432\u044b \u0432\u044b\u0431\u0435\u0440\u0435\u0442\u0435 \"\u041d\u0435\u0442\" \u0431\u0443\u0434\u0435\u0442 \u0438\u043d\u043e\u0433\u0434\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u0442\u044c \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443. \u041f\u043e\u0441\u043b\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0433\u043e \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u044f \u043c\u043e\u0436\u0435\u0442\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u044d\u0442\u0443 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443.");
        append(messageItem);
        addCommand(yesCommand);
        addCommand(noCommand);
        setCommandListener(this);
    }

    /**
     * Every command first returns to the browser. Whether the command is yesCommand then decides
     * which notice is shown and which byte is stored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        SSC.midlet.returnHtmlBrowser();
        // saved stays 1 for yes and becomes 2 for any other command, which here can only be no.
        int saved = 1;
        RecordStore store = null;
        if (command == yesCommand) {
            BrowserScreen.showMessage(3000, "\u0413\u043e\u0440\u044f\u0447\u0438\u0435 \u043a\u043b.");
            // On first run no refresh happens; on later runs the current tab is reloaded right
            // away.
            if (!SSC.hb.firstRun) {
                SSC.hb.currentTab.refresh();
            }
        } else {
            BrowserScreen.showMessage(3000, "\u0413\u043e\u0440\u044f\u0447\u0438\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0432\u0440\u0435\u043c\u044f \u043e\u0442 \u0432\u0440\u0435\u043c\u0435\u043d\u0438");
            saved = 2;
        }
        // record 1 holds the chosen update mode: 1 = automatic, 2 = occasional
        try {
            // Passing true creates the store if it does not exist yet. setRecord then overwrites
            // record 1 with the single byte.
            store = RecordStore.openRecordStore("ssupdata", true);
            store.setRecord(1, new byte[]{ (byte) saved }, 0, 1);
        } catch (Exception e) {
        } finally {
            // The finally block closes the store whether or not the write succeeded, and a failure
            // while closing is ignored as well.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }
}
