package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the type and address of a link and lets the user open it with the
 * phone's own handler.
 *
 */
public final class ExternalPageForm extends Form implements CommandListener {
    /* Command Back */
    private final Command backCommand = new Command("Назад", Command.BACK, 1);
    /* Command Open URL */
    private final Command callCommand = new Command("Вызов", Command.OK, 2);
    /* Text describing the page */

    private StringItem pageInfo = null;
    /**
     * Kept so the call command can open the same address that is shown.
     */
    private String url;

    /**
     * Constructor
     *
     * @param pagetype The type of the page, shown to the user
     * @param pageurl The url that this Form will refer to
     */
    public ExternalPageForm(String pagetype, String pageurl) {
        super("Вам нужно назвать эту страницу");
        url = pageurl;
        pageInfo = new StringItem(null, "Тип："+pagetype
        										+"\n"
        										+"Адрес："+pageurl
        										+"Выберите \"Вызов\" будет использована система браузера, чтобы открыть эту страницу! Некоторым телефонам, возможно, придется ждать в системе программы до окончания закрытия браузера!");
				
        append(pageInfo);

        addCommand(callCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command commandaction,
            Displayable displayable) {
        // Both commands return to the browser first, so after "Вызов" the browser screen is
        // current while the platform handles the address.
        SSC.midlet.returnHtmlBrowser();
        if (commandaction == callCommand) {
            BrowserScreen.showMessage(1000, "Отправить запрос на звонок");
            // The URL is passed to the midlet's openUrl after the short message; the form builds
            // no request itself.
            SSC.midlet.openUrl(url);
        } 
    }
}
