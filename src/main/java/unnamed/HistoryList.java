/*
 * Shows a saved history list read from record 1 of the sswhis record store and lets the user
 * reopen one entry in the browser's current tab. The constructor parses the record into two
 * parallel vectors, names and values, whose indexes match the list rows, so commandAction can map
 * the selected row back to its value. Restoring an entry also deletes it from the stored record.
 * Both actions return to the browser and empty the vectors.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class HistoryList extends List implements CommandListener {
    private final Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434",
            Command.BACK, 1);
    private final Command restoreCommand = new Command("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
            Command.SCREEN, 1);
    /**
     * Holds values in the same order as names and the list rows; a value starting with ff: gets a
     * different icon from the others.
     */
    private final Vector values = new Vector();
    private final Vector names = new Vector();
    private String storeName = "sswhis";

    public HistoryList() {
        super("\u0412\u0438\u0434\u0435\u043b\u0438 \u043b\u0438 \u0432\u044b \u043a\u043e\u0433\u0434\u0430 \u043e\u043a\u043d\u043e", List.IMPLICIT);
        RecordStore store = null;

        try {
            // The store is created if absent and seeded with the placeholder "0", so record 1
            // exists before getRecord(1) is read.
            store = RecordStore.openRecordStore(this.storeName,
                    true);
            if (store.getNumRecords() <= 0) {
                byte[] initial = "0".getBytes();
                store.addRecord(initial, 0, initial.length);
            }

            String content = StringUtil.decodeUtf8(store
                    .getRecord(1));
            // Record 1 holds entries joined by __|__, each being name_|||_value, so
            // "a_|||_x__|__b_|||_ff:y" gives two rows. Anything that does not split into exactly
            // two parts, such as the placeholder "0", is skipped, which keeps the vectors aligned
            // with the rows.
            String[] entries = StringUtil.split(content, "__|__");

            for (int i = 0; i < entries.length; ++i) {
                String[] parts;
                if ((parts = StringUtil.split(entries[i],
                        "_|||_")).length == 2) {
                    this.names.addElement(parts[0]);
                    this.values.addElement(parts[1]);
                    if (parts[1].startsWith("ff:")) {
                        this.append(parts[0], BrowserScreen.homeIcon);
                    } else {
                        this.append(parts[0], BrowserScreen.leftIcon);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is ignored, leaving whatever rows were added before it.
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

        this.addCommand(this.restoreCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command,
            Displayable displayable) {
        if (command == this.restoreCommand
                || command == List.SELECT_COMMAND) {
            // With no rows there is no selection, so there is no usable index into the vectors.
            if (this.size() <= 0) {
                return;
            }

            int selectedIndex = this.getSelectedIndex();
            String value = (String) this.values.elementAt(selectedIndex);
            SSC.hb.currentTab
                    .open(value);
            SSC.midlet.returnHtmlBrowser();
            RecordStore store = null;

            // remove the restored entry from the stored history
            try {
                store = RecordStore.openRecordStore(this.storeName,
                        true);
                // The exact name_|||_value__|__ text of the chosen entry is cut out; selecting a
                // in "a_|||_x__|__b_|||_ff:y__|__" leaves "b_|||_ff:y__|__".
                String content = StringUtil.replaceAll(
                        StringUtil.decodeUtf8(store.getRecord(1)),
                        new StringBuffer()
                                .append(
                                        (String) this.names
                                                .elementAt(selectedIndex))
                                .append("_|||_")
                                .append(
                                        (String) this.values
                                                .elementAt(selectedIndex))
                                .append("__|__")
                                .toString(), "");
                // An emptied record is written back as "0", the same placeholder the constructor
                // seeds, so record 1 never holds zero bytes.
                if (content.length() == 0) {
                    content = "0";
                }

                byte[] bytes = StringUtil.encodeUtf8(content);
                store.setRecord(1, bytes, 0, bytes.length);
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

            this.clearLists();
        } else if (command == this.backCommand) {
            SSC.midlet.returnHtmlBrowser();
            this.clearLists();
        }

    }

    private void clearLists() {
        this.values.removeAllElements();
        this.names.removeAllElements();
    }
}
