package unnamed;

import com.jalrenex.SSC;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {
    private String number;
    private String text;
    /**
     * When true, the message is counted before sending and the count goes into the result text.
     */
    private boolean countSegments;
    private final SmsForm form;

    SmsSender(SmsForm form, String number,
            String text, boolean countSegments) {
        this.form = form;
        this.number = number;
        this.text = text;
        this.countSegments = countSegments;
    }

    public final void run() {
        String result = "";

        try {
            String address;
            TextMessage message;
            this.form.connection = (MessageConnection) Connector
                    .open(address = new StringBuffer().append("sms://")
                            .append(this.number).toString());
            (message = (TextMessage) this.form.connection
                    .newMessage("text")).setAddress(address);
            message.setPayloadText(this.text);
            if (this.countSegments) {
                int segments;
                try {
                    segments = this.form.connection
                            .numberOfSegments(message);
                } catch (Exception e) {
                    segments = -1;
                }

                // A failed count leaves -1, which is not 0, so the message is still sent; only a
                // count of exactly 0 skips sending.
                if (segments == 0) {
                    result = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
                } else {
                    // The success text is set before send, so if send throws, the catch block
                    // replaces it with the failure text.
                    result = new StringBuffer()
                            .append("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e")
                            .append(segments).append("\u0421\u0442\u0430\u0442\u044c\u044f")
                            .toString();
                    this.form.connection.send(message);
                }
            } else {
                this.form.connection.send(message);
                result = "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
            }
        } catch (Exception e) {
            result = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
        } finally {
            SSC.midlet.returnHtmlBrowser();
            BrowserScreen.showMessage(1000, result);

            try {
                // Clearing recipient puts the form back on the edit-mode branch of commandAction;
                // any exception from the close is ignored.
                this.form.recipient = null;
                this.form.connection.close();
            } catch (Exception e) {
                ;
            }

        }

    }
}
