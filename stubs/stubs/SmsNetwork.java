/*
 * Stand-in for the phone's SMS network: JSR-120 "sms://" connections, which MicroEmulator's own
 * org.microemu.cldc.sms.Connection leaves empty (open returns null). Loaded with
 * --impl stubs.SmsNetwork. Each message sent is recorded with its number, segment count and text
 * on the console and appended (UTF-8, one line each) to the file named by the system property
 * "sms.log" (default: sms.log in user.home). Never packed into the MIDlet jar.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {
	/** GSM 03.38 default alphabet (one septet each) and its extension table (two septets each). */
	private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String GSM_EXT = "\f^{}\\[~]|\u20ac";

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	/** "sms://" + number [":" port]; a client connection needs a number. */
	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		String address = name.substring("sms://".length());
		int colon = address.indexOf(':');
		if ((colon < 0 ? address : address.substring(0, colon)).length() == 0)
			throw new IllegalArgumentException("no number: " + name);
		return new SmsConnection(name);
	}

	/** Segments a text needs: 160 septets in one, 153 per part when split; UCS-2 70 / 67. */
	static int segments(String text) {
		int septets = 0;
		for (int i = 0; i < text.length() && septets >= 0; i++) {
			char c = text.charAt(i);
			septets = GSM.indexOf(c) >= 0 ? septets + 1 : GSM_EXT.indexOf(c) >= 0 ? septets + 2 : -1;
		}
		int length = septets >= 0 ? septets : text.length();
		int single = septets >= 0 ? 160 : 70, part = septets >= 0 ? 153 : 67;
		return length <= single ? 1 : (length + part - 1) / part;
	}

	static synchronized void record(String number, int segments, String text) throws IOException {
		String line = "SMS to " + number + " (" + segments + " segment" + (segments == 1 ? "" : "s") + "): "
				+ text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
		System.out.println(line);
		String file = System.getProperty("sms.log", System.getProperty("user.home") + "/sms.log");
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file, true);
		try {
			out.write((line + "\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	static final class SmsConnection implements MessageConnection {
		private final String address;
		private boolean closed;

		SmsConnection(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address);
		}

		public Message newMessage(String type, String address) {
			// Binary messages are refused here, though JSR-120 connections also accept
			// BINARY_MESSAGE, so only text can be made or sent through this stub.
			if (!TEXT_MESSAGE.equals(type))
				throw new IllegalArgumentException("only text messages: " + type);
			Text message = new Text();
			message.setAddress(address);
			return message;
		}

		public int numberOfSegments(Message message) {
			String text = ((TextMessage) message).getPayloadText();
			return segments(text == null ? "" : text);
		}

		public void send(Message message) throws IOException {
			if (closed)
				throw new IOException("connection closed");
			String to = message.getAddress();
			if (to == null || !to.startsWith("sms://") || to.length() == "sms://".length())
				throw new IllegalArgumentException("no number: " + to);
			String text = ((TextMessage) message).getPayloadText();
			text = text == null ? "" : text;
			((Text) message).timestamp = new Date();
			// Nothing goes out to a network: the message is only logged, and any ":port" after the
			// number stays in the logged number.
			record(to.substring("sms://".length()), segments(text), text);
		}

		public Message receive() throws IOException {
			throw new IOException("no incoming messages on a client connection");
		}

		public void setMessageListener(MessageListener listener) throws IOException {
			throw new IOException("no incoming messages on a client connection");
		}

		public void close() {
			closed = true;
		}
	}

	static final class Text implements TextMessage {
		private String address;
		private String payload;
		Date timestamp;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
