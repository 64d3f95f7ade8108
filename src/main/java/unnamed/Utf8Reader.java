package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/* Reader that decodes UTF-8, or two-byte sequences through Gb2312Decoder */

public final class Utf8Reader extends Reader {
	private InputStream input;
	public boolean utf8Mode = true; // otherwise, decode two-byte sequences with Gb2312Decoder
	private String decodedChars = null;
	private byte[] pendingBytes = null;
	private int pushbackCount = -1;
	private int[] pushbackStack = new int[2];

	public Utf8Reader(InputStream in) {
		this.input = in;
	}

	public final void close() throws IOException {
		input.close();
	}

	public final int read() throws IOException {
		int readRaw, third;
		if (utf8Mode) {
			if ((readRaw = readRawByte()) == -1)
				return readRaw;
			switch(readRaw >> 4) {
			//if first byte starts with a 0 bit, it is a 7-bit character
			case 0x0: case 0x1: case 0x2: case 0x3: case 0x4: case 0x5: case 0x6: case 0x7:
				return readRaw;

		//110 means its size is 8 to 11 bits. Read the second byte
			case 0xC: case 0xD:
				int readSecond;
				if (((readSecond = readRawByte()) & 0xC0) != 0x80) {
					pushBack(readSecond);
					return readRaw;
				}
				int c = (((readRaw & 0x1F) << 6) | (readSecond & 0x3F));
				return c;

		//1110 says its size is 12 to 16 bits. Get the second and third bytes
			case 0xE:
				if (((readSecond = readRawByte()) & 0xC0) != 0x80) {
					pushBack(readSecond);
					return readRaw;
				}
				// force reading the third byte regardless
				third = readRawByte();
				if ((readSecond & 0xC0) != 0x80 || (third & 0xC0) != 0x80) {
					pushBack(third);
					pushBack(readSecond);
					return readRaw;
				}
				return (((readRaw & 0xF) << 12) | ((readSecond & 0x3F) << 6) | (third & 0x3F));

			default:
				return readRaw;
			}
		} else {
			int a = input.read();
			if (a >= 0 && a < 0x80) return a;
			if (a == -1) return a;
			byte b = (byte) input.read();
			if (b == -1) return a;
			// two bytes - use Gb2312 decoder
			pendingBytes = new byte[] { (byte) a, b };
			decodedChars = Gb2312Decoder.getInstance().decode(pendingBytes, 0, pendingBytes.length);
			char code = decodedChars.charAt(0);
			decodedChars = null;
			pendingBytes = null;
			return code;
		}// else
	}// read

	private int readRawByte() throws IOException {
		if (pushbackCount < 0)
			return input.read();
		else return pushbackStack[pushbackCount--];
	}// readRawByte

	private void pushBack(int b) {
		pushbackStack[++pushbackCount] = b;
	}// pushBack

	public final int read(char[] buf, int offset, int len) throws IOException {
		int c;
		if ((c = read()) < 0) return c;
		buf[offset] = (char) c;
		return 1;
	}// read[]
}
