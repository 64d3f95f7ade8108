/*
 * Builds a settings screen from the stored browser configuration and writes the edited values back
 * to the same store. The constructor reads record 1 of the "ssinfo" record store and splits it
 * into parts. It fills nine choice groups and six entry fields from those parts, then lays them
 * out and registers itself as the command listener. commandAction checks the inputs on save, packs
 * them back into the same delimited layout, hands the parts to SSC.hb.applySettings and overwrites
 * record 1. The slot order of the leading digit run is shared by the read in the constructor and
 * the write in commandAction, so the two must change together.
 */
package unnamed;

import com.jalrenex.SSC;

import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The form is its own command listener, so all of its editing state lives in the fields below and
 * survives between the constructor's load and a later save.
 */
public final class SettingsForm extends Form implements CommandListener {
    /**
     * Each of these nine groups owns one single-digit slot of the stored digit run. Every group
     * has at most seven options, so its selected index is always 0 to 6 and is written as exactly
     * one character.
     */
    private ChoiceGroup cookieChoice;
    private ChoiceGroup networkChoice;
    private ChoiceGroup imageModeChoice;
    private ChoiceGroup wwwModeChoice;
    private ChoiceGroup startPageChoice;
    private ChoiceGroup fontChoice;
    private ChoiceGroup underlineChoice;
    private ChoiceGroup readAheadChoice;
    private ChoiceGroup fullScreenChoice;
    /**
     * Holds the countdown moment; its getDate().getTime() value in milliseconds is what the save
     * writes to part 2.
     */
    private DateField reportDateField;
    /**
     * This field and the two after it are one-character numeric fields, because each fills one
     * digit slot (config[9], config[10], config[11]) of the run.
     */
    private TextField poolSizeField;
    private TextField textSpacingField;
    private TextField marginField;
    private TextField reportNameField;
    private TextField imageCacheField;
    private TextField webCacheField;
    /**
     * This item only shows a caution between the groups; nothing reads it back on save.
     */
    private StringItem warningItem;
    /**
     * The screen that opened this form; the back command makes it current again.
     */
    private Displayable previousDisplay;
    /**
     * The back and save commands are compared by identity in commandAction, so they must be the
     * same instances that are added to the form.
     */
    private final Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
    private final Command saveCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", Command.OK, 1);
    /**
     * Stays null until the constructor reads part 1 of the record.
     */
    private String colors = null;

    /**
     * The constructor does all loading and layout at once, so the form shows the values stored at
     * the moment it is built, not any later change to the record.
     */
    public SettingsForm(Displayable parent) {
        super("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
        
        // Kept so the back command can return to the caller without knowing which screen it was.
        previousDisplay = parent;
        
        // \u043f\u043e\u043b\u044f \u0432\u044b\u0431\u043e\u0440\u0430
        String[] imageModeOptions = new String[3];
        imageModeOptions[0] = "\u041d\u0435\u043f\u043e\u0441\u0440\u0435\u0434\u0441\u0442\u0432\u0435\u043d\u043d\u043e \u043d\u0430";
        imageModeOptions[1] = "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043e\u0442\u043a\u0440\u044b\u0442\u044c";
        imageModeOptions[2] = "\u041f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e \u044d\u043a\u0440\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0439";
        
        // These three entries give wwwModeChoice the indices 0 to 2 that config[5] must match.
        String[] wwwModeOptions = new String[3];
        wwwModeOptions[0] = "\u0411\u0430\u0439\u0434\u0443"; // Baidu
        wwwModeOptions[1] = "Google";
        wwwModeOptions[2] = "China Mobile"; // \u4E2D\u56FD\u79FB\u52A8
        
        // Seven entries is the largest option count of any group, so the font index, 0 to 6, is
        // still one digit.
        String[] fontSizeOptions = new String[7];
        fontSizeOptions[0] = "\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e"; // Default
        fontSizeOptions[1] = "\u041d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0439"; // Small
        fontSizeOptions[2] = "\u0412"; // V (Medium)
        fontSizeOptions[3] = "\u0411\u043e\u043b\u044c\u0448\u043e\u0439"; // Large
        fontSizeOptions[4] = "\u041c\u0430\u043b\u044b\u0439 \u0433\u043e\u043b\u0443\u0431\u043e\u0439"; // Small Blue
        fontSizeOptions[5] = "\u0421\u044b\u0440\u043e\u0439"; // Raw
        fontSizeOptions[6] = "\u0411\u043e\u043b\u044c\u0448\u0438\u0435 \u0433\u043e\u043b\u0443\u0431\u044b\u0435"; // Large Blue
        
        // The network index stored in config[0] is the position in this array.
        String[] networkOptions = new String[3];
        networkOptions[0] = "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u043f\u043e\u0438\u0441\u043a"; // Automatic search
        networkOptions[1] = "CMWAP\u4ee3\u7406";
        networkOptions[2] = "CMNET\u76f4\u8fde";
        
        // This one array backs five groups. Index 0 is Yes and index 1 is No, so a stored 0 or 1
        // means the same thing for cookie, read-ahead, start page, full screen and underline.
        String[] yesNoOptions = new String[2];
        yesNoOptions[0] = "\u0411\u044b\u0442\u044c"; // Yes
        yesNoOptions[1] = "\u041d\u0435\u0442"; // No
        
        // \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u043a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442\u043e\u0432 \u0432\u044b\u0431\u043e\u0440\u0430
        networkChoice = new ChoiceGroup("\u0421\u0435\u0442\u044c", Choice.POPUP, networkOptions, null); // Network
        fontChoice = new ChoiceGroup("\u0422\u0435\u043f\u0435\u0440 \u0448\u0440\u0438\u0444\u0442\u0430", Choice.POPUP, fontSizeOptions, null); // Font size
        fullScreenChoice = new ChoiceGroup("\u042f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043f\u043e\u043b\u043d\u044b\u043c", Choice.POPUP, yesNoOptions, null); // Is full
        imageModeChoice = new ChoiceGroup("\u0420\u0435\u0436\u0438\u043c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f", Choice.POPUP, imageModeOptions, null); // Image mode
        cookieChoice = new ChoiceGroup("\u041e\u0442\u043a\u0440\u044b\u0442\u043e\u0435 Cookie", Choice.POPUP, yesNoOptions, null); // Opened cookie
        readAheadChoice = new ChoiceGroup("\u041d\u0435\u0437\u0430\u0432\u0438\u0441\u0438\u043c\u043e \u043e\u0442 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0438 \u043a \u0447\u0442\u0435\u043d\u0438\u044e", Choice.POPUP, yesNoOptions, null); // Independent of reading preparation
        wwwModeChoice = new ChoiceGroup("WWW\u8f6c\u5316\u65b9\u5f0f", Choice.POPUP, wwwModeOptions, null);
        startPageChoice = new ChoiceGroup("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435 \u043e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0442\u0430\u0440\u0442\u043e\u0432\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b", Choice.POPUP, yesNoOptions, null); // Use official start page
        underlineChoice = new ChoiceGroup("\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043f\u043e\u0434\u0447\u0435\u0440\u043a\u0438\u0432\u0430\u043d\u0438\u0435", Choice.POPUP, yesNoOptions, null); // Show underline
        
        // \u0447\u0442\u0435\u043d\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0438\u0437 \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0430 \u0437\u0430\u043f\u0438\u0441\u0435\u0439
        RecordStore rs = null;
        // config and parts stay null if the record cannot be read, since the catch below swallows
        // the failure.
        int[] config = null;
        String[] parts = null;
        
        try {
            // Passing true creates the store if it is absent. A newly created store has no record
            // 1, so getRecord then throws and control goes to the empty catch.
            rs = RecordStore.openRecordStore("ssinfo", true);
            // Record 1 holds UTF-8 text split on "__|__": [0] a run of single digits, [1]
            // colors, [2] countdown date in milliseconds, [3] countdown name, [4] web cache
            // size in pages, [5] image cache size in KB.
            parts = StringUtil.split(StringUtil.decodeUtf8(rs.getRecord(1)), "__|__");
            // config[0..8] are the choice indices in the order network, font, image mode, cookie,
            // read-ahead, WWW mode, start page, full screen, underline. config[9..11] are the
            // pool-size, line-spacing and margin digits. This order must match the appends in
            // commandAction.
            config = BrowserScreen.parseDigits(parts[0]);
        } catch (Exception ex) {}
        finally {
            // The store is closed even when reading failed, and a failure to close is ignored as
            // well.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex2) {}
        }
        
        // \u043e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438
        networkChoice.setSelectedIndex(config[0], true);
        // Each stored digit must be a valid index for its group. setSelectedIndex throws if it is
        // past the option count, for example a 3 in config[0], whose group has only three options.
        fontChoice.setSelectedIndex(config[1], true);
        imageModeChoice.setSelectedIndex(config[2], true);
        cookieChoice.setSelectedIndex(config[3], true);
        readAheadChoice.setSelectedIndex(config[4], true);
        wwwModeChoice.setSelectedIndex(config[5], true);
        startPageChoice.setSelectedIndex(config[6], true);
        fullScreenChoice.setSelectedIndex(config[7], true);
        underlineChoice.setSelectedIndex(config[8], true);
        
        // \u043f\u043e\u043b\u044f \u0432\u0432\u043e\u0434\u0430
        textSpacingField = new TextField("\u0420\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u043e\u0439 \u0441\u0442\u0440\u043e\u043a\u0438", 
            String.valueOf(config[10]), 1, TextField.NUMERIC); // Line spacing
            
        // With a size of 1 this field accepts a single digit, 0 to 9, which matches its one slot
        // in the run.
        marginField = new TextField("\u042d\u043a\u0440\u0430\u043d \u043f\u043e \u043b\u0435\u0432\u043e\u043c\u0443 \u0438 \u043f\u0440\u0430\u0432\u043e\u043c\u0443 \u043a\u0440\u0430\u044f\u043c", 
            String.valueOf(config[11]), 1, TextField.NUMERIC); // Margins
        
        // This form never edits colors. It is kept only so the save can write part 1 back
        // unchanged.
        colors = parts[1];
        
        // \u043e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043e\u0442\u0441\u0447\u0435\u0442
        try {
            // DATE mode shows only the calendar date, yet the stored value is the full millisecond
            // count from part 2.
            reportDateField = new DateField("\u041e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043e\u0442\u0441\u0447\u0435\u0442 \u0434\u0430\u0442\u044b", DateField.DATE); // Countdown date
            // A part 2 that is not a valid long throws here. The catch below swallows it, so the
            // rest of the form is still built.
            reportDateField.setDate(new Date(Long.parseLong(parts[2])));
            
            // The name comes from part 3 as stored. The field accepts any characters up to 20.
            reportNameField = new TextField("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435: \u043e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043e\u0442\u0441\u0447\u0435\u0442", 
                parts[3], 20, TextField.ANY); // Name: countdown
        } catch (Exception ex) {}
        
        // \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435
        warningItem = new StringItem(null, "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0442\u0449\u0430\u0442\u0435\u043b\u044c\u043d\u043e \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u0432\u0430\u0440\u0438\u0430\u043d\u0442\u044b!"); // Change these options carefully!
        
        // \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u043f\u043e\u043b\u044f
        poolSizeField = new TextField("\u041a\u0440\u0443\u043f\u043d\u0435\u0439\u0448\u0438\u0435 \u0441\u0435\u0442\u0438", 
            String.valueOf(config[9]), 1, TextField.NUMERIC); // Biggest networks
            
        // A size of 3 limits the page count to 999. It is shown from part 4 of the record.
        webCacheField = new TextField("\u0412\u044d\u0431 \u043a\u044d\u0448-\u043f\u0430\u043c\u044f\u0442\u0438 (\u0441\u0442\u0440\u0430\u043d\u0438\u0446)", 
            String.valueOf(parts[4]), 3, TextField.NUMERIC); // Web cache memory (pages)
            
        // A size of 4 limits the image cache to 9999 KB. It is shown from part 5.
        imageCacheField = new TextField("\u041a\u044d\u0448 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f(KB)", 
            String.valueOf(parts[5]), 4, TextField.NUMERIC); // Image cache (KB)
        
        // \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u043e\u0432
        this.append(reportNameField);
        this.append(reportDateField);
        this.append(networkChoice);
        this.append(fontChoice);
        this.append(imageModeChoice);
        this.append(cookieChoice);
        this.append(readAheadChoice);
        this.append(wwwModeChoice);
        this.append(underlineChoice);
        // The caution sits just above the start page, full screen, spacing, margin, pool and cache
        // entries, so it is shown before those settings.
        this.append(warningItem);
        this.append(startPageChoice);
        this.append(fullScreenChoice);
        this.append(textSpacingField);
        this.append(marginField);
        this.append(poolSizeField);
        this.append(webCacheField);
        this.append(imageCacheField);

        // Both commands reach commandAction through the listener set on the next lines.
        this.addCommand(backCommand);
        this.addCommand(saveCommand);
        this.setCommandListener(this);
    }

    /**
     * Save checks the inputs, builds the record string, may show an alert, and then stores and
     * applies the settings. Back only restores previousDisplay. Any exception during save is
     * swallowed, and the store is closed afterwards.
     */
    public final void commandAction(Command cmd, Displayable display) {
        if (cmd == saveCommand) {
            // Stays null if a check returns early, so the finally block skips closing a store that
            // was never opened.
            RecordStore rs = null;
            
            // The checks run in a fixed order, and the first failure shows its alert and returns
            // before the store is opened, so nothing is written.
            try {
                // \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0432\u0432\u043e\u0434\u0430
                if (poolSizeField.getString() == null || poolSizeField.getString().length() == 0 || poolSizeField.getString().charAt(0) == '0') {
                    // Reached for an empty pool size or a leading '0'. With one character allowed,
                    // only 1 to 9 pass.
                    BrowserScreen.showAlert("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0445\u043e\u0434\u0430", 
                        "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0447\u0438\u0441\u043b\u043e \u0432 \u0434\u0438\u0430\u043f\u0430\u0437\u043e\u043d\u0435 \u043e\u0442 1-9!"); // Please enter number 1-9
                    return;
                }
                
                // Line spacing and margin each fill one slot of the digit run, so neither may be
                // empty; 0 is allowed.
                if (textSpacingField.getString().length() == 0 || marginField.getString().length() == 0) {
                    // Reached when spacing or margin is empty. A value of 0 passes here, unlike
                    // the pool size.
                    BrowserScreen.showAlert("\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0445\u043e\u0434\u0430", 
                        "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0447\u0438\u0441\u043b\u043e \u043e\u0442 0 \u0434\u043e 9!"); // Please enter a number from 0 to 9
                    return;
                }
                
                // A '0' in the first position is rejected, so both "0" and "05" fail. For the
                // pool-size field above, whose size is 1, this leaves only 1 to 9.
                if (imageCacheField.getString() == null || imageCacheField.getString().length() == 0 || imageCacheField.getString().charAt(0) == '0') {
                    // Reached for an empty or zero-leading image cache: "0" and "050" fail, while
                    // "50" passes.
                    BrowserScreen.showAlert("\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u044d\u0448\u0430 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f", 
                        "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0447\u0438\u0441\u043b\u043e \u0431\u043e\u043b\u044c\u0448\u0435 0!"); // Please enter number > 0
                    return;
                }
                
                // The web cache follows the same rule as the image cache, so "0" and "07" are
                // rejected, while "7" is accepted.
                if (webCacheField.getString() == null || webCacheField.getString().length() == 0 || webCacheField.getString().charAt(0) == '0') {
                    BrowserScreen.showAlert("\u0412\u044d\u0431 \u043e\u0448\u0438\u0431\u043a\u0438 \u043a\u044d\u0448\u0430", 
                        "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u0447\u0438\u0441\u043b\u043e \u0431\u043e\u043b\u044c\u0448\u0435 0!"); // Please enter number > 0
                    return;
                }
                
                // Only emptiness is checked. The field's max size of 20 bounds the name's length.
                if (reportNameField.getString() == null || reportNameField.getString().length() == 0) {
                    // Reached when the countdown name is empty.
                    BrowserScreen.showAlert("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0442\u043d\u043e\u0433\u043e \u0432\u0445\u043e\u0434\u044f\u0449\u0435\u0433\u043e \u043e\u0442\u0441\u0447\u0435\u0442\u0430", 
                        "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0437\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u043e\u0442\u0441\u0447\u0435\u0442 \u0432 \u0441\u0442\u0440\u043e\u043a\u0435 \u0437\u0430\u044f\u0432\u043b\u0435\u043d\u0438\u0435!"); // Please fill in the countdown
                    return;
                }
                
                // \u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c\u044b\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a
                StringBuffer config = new StringBuffer();
                // Worked example: network 1, font 0, image mode 2, cookie 0, read-ahead 1, WWW
                // mode 0, start page 0, full screen 1, underline 0, then pool 5, spacing 2 and
                // margin 3 give "102010010523". That is twelve characters, one per slot, in the
                // order the constructor reads back as config[0..11].
                config.append(networkChoice.getSelectedIndex());
                config.append(fontChoice.getSelectedIndex());
                config.append(imageModeChoice.getSelectedIndex());
                config.append(cookieChoice.getSelectedIndex());
                config.append(readAheadChoice.getSelectedIndex());
                config.append(wwwModeChoice.getSelectedIndex());
                config.append(startPageChoice.getSelectedIndex());
                config.append(fullScreenChoice.getSelectedIndex());
                config.append(underlineChoice.getSelectedIndex());
                // These three strings are appended as typed. Their one-character limits keep the
                // run at twelve characters.
                config.append(poolSizeField.getString());
                config.append(textSpacingField.getString());
                config.append(marginField.getString());
                // The separator follows every part, including the last one after the image cache,
                // so the string always ends with "__|__".
                config.append("__|__");
                // The colors are written back exactly as read in the constructor, keeping part 1
                // unchanged.
                config.append(colors);
                config.append("__|__");
                // The date is stored as milliseconds, the same form the constructor parses with
                // Long.parseLong.
                config.append(reportDateField.getDate().getTime());
                config.append("__|__");
                config.append(reportNameField.getString());
                config.append("__|__");
                config.append(webCacheField.getString());
                config.append("__|__");
                config.append(imageCacheField.getString());
                config.append("__|__");
                
                // \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0444\u0430\u0439\u043b\u0430 \u0438\u043d\u0434\u0435\u043a\u0441\u0430
                if (startPageChoice.getSelectedIndex() == 1) {
                    // This runs only when the second option, No, is picked for the official start
                    // page. The choice is accepted only if the application bundles an "/index.txt"
                    // resource.
                    InputStream stream = getClass().getResourceAsStream("/index.txt");
                    if (stream == null) {
                        // Without that resource the save is abandoned after this alert, before the
                        // record store is opened.
                        BrowserScreen.showAlert("\u041f\u043e\u0433\u0440\u0435\u0448\u043d\u043e\u0441\u0442\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438", 
                            "\u0412\u044b \u0432\u044b\u0431\u0440\u0430\u043b\u0438 \u0434\u043b\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u043e\u0433\u043e \u0441\u0442\u0430\u0440\u0442\u043e\u0432\u0443\u044e \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443, \u043d\u043e \u043d\u0435 \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u044c \u043b\u044e\u0431\u044b\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0438\u0435 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b, \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u0440\u0438\u0439\u0442\u0438, \u0447\u0442\u043e\u0431\u044b \u0443\u0437\u043d\u0430\u0442\u044c \u0441\u043f\u043e\u0441\u043e\u0431 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u043d\u0430 \u043e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0445 \u0444\u043e\u0440\u0443\u043c\u0430\u0445! \u0418\u043b\u0438 \u043f\u043e\u0441\u043b\u0435 \u043e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u043d\u0430\u0447\u0430\u0442\u044c \u044d\u043a\u043e\u043d\u043e\u043c\u0438\u0442\u044c!"); // Error installation/Only official start page
                        return;
                    }
                    // The stream is only probed for existence and is closed at once without being
                    // read.
                    stream.close();
                    
                    // This alert is shown when a custom start page is chosen and the resource
                    // exists.
                    BrowserScreen.showAlert("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b", 
                        "\u041e\u0442\u043a\u0430\u0437 \u043e\u0442 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u0438: \u0412\u044b \u0440\u0435\u0448\u0438\u043b\u0438 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\n\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0443\u044e \u0441\u0442\u0430\u0440\u0442\u043e\u0432\u0443\u044e\n\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443, \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0435\n\u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u0435 \u0438\n\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0438\u0439 \u043a\u043e\u043d\u0442\u0435\u043d\u0442\n\u0441\u0442\u0430\u0440\u0442\u043e\u0432\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b \u043d\u0435 \u0438\u043c\u0435\u0435\u0442 \u043d\u0438\u043a\u0430\u043a\u043e\u0433\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f! \u0415\u0441\u043b\u0438 \u0432\u044b \u043d\u0435 \u0441\u043e\u0433\u043b\u0430\u0441\u043d\u044b, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043d\u0435\n\u0438\u0437\u043c\u0435\u043d\u044f\u0439\u0442\u0435 \u0432  \u044d\u0442\u043e\u0439 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435 \u043d\u0438\u0447\u0435\u0433\u043e. \u0412\u044b\n\u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f, \u0432 \u043c\u0430\u043a\u0435\u0442 \u0437\u0430\u043f\u0443\u0442\u0430\u043d\u043d\u044b\u043c, \u0430 \u0437\u0430\u0442\u0435\u043c \u043d\u0430\u0436\u043c\u0438\u0442\u0435\n\u043a\u043b\u0430\u0432\u0438\u0448\u0443 *, \u0447\u0442\u043e\u0431\u044b \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u043b\u0438 \u043f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c\n\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0435 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u0435!"); // Denial of responsibility
                } else {
                    // This alert is shown when the official start page is kept.
                    BrowserScreen.showAlert("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b", 
                        "\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f, \u0435\u0441\u043b\u0438\n\u0435\u0441\u0442\u044c \u0445\u0430\u043e\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u0435 \u0440\u0430\u0441\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435,\n\u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 *, \u0447\u0442\u043e\u0431\u044b \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u043b\u0438 \u043f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c\n\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0435 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u0435!"); // You can return if...
                }

                // \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435
                rs = RecordStore.openRecordStore("ssinfo", true);
                // The new string is split on the same separator the constructor uses, so
                // applySettings receives parts in the same layout that part 0 to part 5 have on
                // load.
                String configStr = config.toString();
                String[] newParts = StringUtil.split(configStr, "__|__");
                SSC.hb.applySettings(newParts);
                // The string is encoded as UTF-8, the same encoding the constructor decodes.
                byte[] data = StringUtil.encodeUtf8(configStr);
                // Record 1 is overwritten in place. setRecord throws if the store has no record 1,
                // and the catch below swallows that failure.
                rs.setRecord(1, data, 0, data.length);
            } catch (Exception ex) {
            } finally {
                // The store is closed whether the write succeeded or failed, and an error while
                // closing is ignored.
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception ex2) {}
            }
        } else if (cmd == backCommand) {
            // \u043e\u043f\u0446\u0438\u044f \u043d\u0430\u0437\u0430\u0434
            SSC.display.setCurrent(previousDisplay);
        }
    }
}
