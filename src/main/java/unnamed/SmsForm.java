/*
 * Offers SMS entry in two modes, chosen by the constructor used. One is an edit form with message
 * and phone fields plus a choice of numbers saved in record 1 of the ssphone store. The other is a
 * confirmation form for a message and recipient supplied by the caller, and a non-null recipient
 * makes commandAction treat the form that way. Sending is handed to SmsSender threads, which share
 * this form's connection and recipient fields and reset recipient afterwards. Numbers sent from
 * the edit form are written back to the store through saveNumber.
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
import javax.wireless.messaging.MessageConnection;

public final class SmsForm extends Form implements CommandListener {
    private StringItem noteItem;
    private TextField phoneField;
    private TextField messageField;
    /**
     * Message body, set only by the confirmation-mode constructor.
     */
    private String body;
    /**
     * Package-visible so SmsSender can clear it once a send finishes; a non-null value selects the
     * confirmation branch in commandAction.
     */
    String recipient = null;
    private final Command backCommand = new Command("* \u041d\u0430\u0437\u0430\u0434",
            Command.BACK, 1);
    private final Command sendCommand = new Command("* \u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c",
            Command.OK, 1);
    private final Command insertCommand = new Command(
            "* \u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", Command.SCREEN, 1);
    private final Command countCommand = new Command("* \u0420\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u043d\u043e",
            Command.SCREEN, 1);
    private final Command clearCommand = new Command("* \u041f\u0443\u0441\u0442\u043e\u0439",
            Command.SCREEN, 1);
    private ChoiceGroup recordChoice;
    /**
     * This form never reads it itself; SmsSender opens, uses and closes the connection through
     * this field.
     */
    MessageConnection connection = null;
    private String storeName = "ssphone";

    /**
     * Builds the edit form; a null text or number starts its field empty. The message field
     * accepts up to 999 characters and the phone field 20.
     */
    public SmsForm(String text, String number, byte flag) {
        super("\u041f\u043e\u043b\u0435 \u0432\u0432\u043e\u0434\u0430 SMS");
        this.messageField = new TextField("\u0421\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435 \u0421\u041c\u0421:",
                text == null ? "" : text, 999, TextField.ANY);
        this.phoneField = new TextField("\u041d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430:",
                number == null ? "" : number, 20, TextField.PHONENUMBER);
        this.noteItem = new StringItem(
                "\u041f\u0440\u0438\u043c\u0435\u0447\u0430\u043d\u0438\u0435\uff1a",
                "\u041d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u044b \u043d\u0435 \u043c\u043e\u0433\u0443\u0442 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u044d\u0442\u0443 \u0444\u0443\u043d\u043a\u0446\u0438\u044e! \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430,\n\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \"\u0420\u0430\u0441\u0447\u0435\u0442\"\n\u0444\u0443\u043d\u043a\u0446\u0438\u044f \u0432\u044b\u0447\u0438\u0441\u043b\u044f\u0435\u0442\n\u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0441\u0442\u0430\u0442\u0435\u0439! \u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c\n\u044d\u043a\u0432\u0438\u0432\u0430\u043b\u0435\u043d\u0442\u043d\u0430 \n\u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u0432\u0440\u0443\u0447\u043d\u0443\u044e!");
        this.append(this.messageField);
        this.append(this.phoneField);
        this.recordChoice = new ChoiceGroup("\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439\uff1a", Choice.EXCLUSIVE);
        String[] records = null;
        RecordStore store = null;

        try {
            // Creating the store and seeding "0" makes sure record 1 exists for getRecord(1).
            store = RecordStore.openRecordStore(
                    this.storeName, true);
            if (store.getNumRecords() <= 0) {
                byte[] initial = "0".getBytes();
                store.addRecord(initial, 0, initial.length);
            }

            String content = StringUtil
                    .decodeUtf8(store.getRecord(1));
            // Saved numbers are joined by __|__; the "0" placeholder comes back as an entry of its
            // own and is filtered out below.
            records = StringUtil.split(content, "__|__");
        } catch (Exception e) {
            ;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                ;
            }

        }

        for (int i = 0; i < records.length; ++i) {
            if (!records[i].equals("0")) {
                // The icon depends on the third character of the entry, a digit below 5 or not.
                if (records[i].length() > 2 && records[i].charAt(2) < '5') {
                    this.recordChoice.append(records[i],
                            BrowserScreen.leftIcon);
                } else {
                    this.recordChoice.append(records[i],
                            BrowserScreen.homeIcon);
                }
            }
        }

        // With no saved numbers a plain item is shown instead, but recordChoice still exists with
        // size 0, which the send path checks.
        if (this.recordChoice.size() > 0) {
            this.append(this.recordChoice);
        } else {
            this.append(new StringItem("\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439\uff1a", "\u041d\u0435\u0442 "));
        }

        this.append(this.noteItem);
        this.addCommand(this.backCommand);
        this.addCommand(this.sendCommand);
        this.addCommand(this.insertCommand);
        this.addCommand(this.countCommand);
        this.addCommand(this.clearCommand);
        this.setCommandListener(this);
    }

    /**
     * Builds the confirmation form: the supplied body and recipient appear in a notice, and only
     * send and back are offered. The text fields and recordChoice are not created in this mode.
     */
    public SmsForm(String body, String recipient) {
        super("\u0412\u0430\u0436\u043d\u043e!");
        this.body = body;
        this.recipient = recipient;
        this.noteItem = new StringItem(null,
                "\u042d\u0442\u043e \u0432\u0435\u0431-\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u044b\u0445 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439." + body + "\u201d\u041a\u043e\u043c\u0443\u201c" + recipient
                        + "\u3002\n106 \u0432 \u043d\u0430\u0447\u0430\u043b\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u0430 \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0439 \u043f\u043b\u0430\u0442\u0430 \u0421\u043e\u0433\u043b\u0430\u0441\u0438\u0442\u0435\u0441\u044c \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \"\u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c\", \u043d\u0435 \u0441\u043e\u0433\u043b\u0430\u0441\u043d\u044b, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \"\u043d\u0430\u0437\u0430\u0434\".");
        this.append(this.noteItem);
        this.addCommand(this.sendCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Confirmation mode sends the stored body to the stored recipient without counting
        // segments, so SmsSender reports a plain result.
        if (this.recipient != null) {
            if (command == this.backCommand) {
                SSC.midlet.returnHtmlBrowser();
            } else if (command == this.sendCommand) {
                (new SmsSender(this, this.recipient,
                        this.body, false)).start();
            }

        } else if (command == this.backCommand) {
            SSC.midlet.returnHtmlBrowser();
        } else {
            int length;
            // Insert appends BrowserScreen.clipboard and truncates to the field's maximum. For
            // example, 990 typed characters plus 20 from the clipboard give 1010, cut to 999, so
            // setString never gets more than the field accepts.
            if (command == this.insertCommand) {
                length = this.messageField.getMaxSize();
                String text = this.messageField.getString()
                        + BrowserScreen.clipboard;
                if (text.length() > length) {
                    text = text.substring(0, length);
                }

                this.messageField.setString(text);
            } else if (command == this.clearCommand) {
                this.messageField.setString("");
            } else {
                if (command == this.countCommand) {
                    length = this.messageField.getString().length();
                    // one message segment per 70 characters
                    int parts = length / 70;
                    // Rounds up: 141 characters give 141 / 70 = 2 with remainder 1, so 3 parts; an
                    // empty message gives 0.
                    if (length % 70 != 0) {
                        ++parts;
                    }

                    BrowserScreen.showAlert(
                            "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b",
                            new StringBuffer()
                                    .append("\u0412\u0441\u0435\u0433\u043e \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432")
                                    .append(length)
                                    .append("; \u0443\u0441\u043b\u043e\u0432\u043d\u043e \u0440\u0430\u0437\u0434\u0435\u043b\u0438\u0442\u044c \u043d\u0430")
                                    .append(parts)
                                    .append("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0421\u041c\u0421").toString());
                } else if (command == this.sendCommand) {
                    // A phone entry of at most one character, or an empty message, means the typed
                    // number is not used. A saved number can then stand in, but only if the
                    // message is not empty; otherwise an alert is shown.
                    if (this.phoneField.getString().length() <= 1
                            || this.messageField.getString().length() <= 0) {
                        if (this.recordChoice.size() > 0
                                && this.messageField.getString().length() > 0) {
                            // The text of the selected saved entry is used as the number itself
                            // and is saved again, so it goes through the same
                            // StringUtil.limitEntries update as a typed number.
                            int selectedIndex = this.recordChoice
                                    .getSelectedIndex();
                            String number = this.recordChoice.getString(selectedIndex);
                            this.saveNumber(number);
                            (new SmsSender(this, number,
                                    this.messageField.getString(), true))
                                    .start();
                        } else {
                            BrowserScreen.showAlert("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u0437\u0430\u0434\u0430\u043d \u043d\u0435\u0432\u0435\u0440\u043d\u043e? ",
                                    "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u043e\u043c\u0435\u0440 \u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u043c\u043e\u0435 \u0441\u043d\u043e\u0432\u0430\uff1f");
                        }
                    } else {
                        // A typed number is stored first and then sent with segment counting, so
                        // the result message reports the count.
                        this.saveNumber(this.phoneField.getString());
                        (new SmsSender(this,
                                this.phoneField.getString(),
                                this.messageField.getString(), true))
                                .start();
                    }
                }
            }
        }
    }

    /**
     * Rewrites record 1 of ssphone with what StringUtil.limitEntries returns for the current
     * content, the new number and 10. Unlike the constructor, it reads and writes the record with
     * the platform default encoding rather than through StringUtil.decodeUtf8 and encodeUtf8.
     */
    private void saveNumber(String number) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(this.storeName,
                    true);
            if (store.getNumRecords() <= 0) {
                byte[] initial = "0".getBytes();
                store.addRecord(initial, 0, initial.length);
            }

            String content = new String(store.getRecord(1));
            content = StringUtil.limitEntries(content, number, 10);
            store.setRecord(1, content.getBytes(), 0,
                    content.getBytes().length);
        } catch (Exception e) {
            // Storage failures are ignored, so a send still goes ahead when the number could not
            // be saved.
            ;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                ;
            }

        }

    }
}
