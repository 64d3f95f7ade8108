/*
 * Decodes a baseline JPEG held in a byte array into a MIDP Image. decodeImage walks the markers in
 * file order, storing quantization tables, Huffman tables and frame geometry in fields. Each scan
 * then decodes its blocks into per-component sample planes padded to whole MCUs, and toImage turns
 * those planes into ARGB pixels. Malformed input ends with the IllegalArgumentException thrown by
 * fail.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/*
* Baseline JPEG decoder (huffman, 8-bit, grey or YCbCr), entropy data read through BitTrie/IntStack
*/
public final class JpegDecoder {
	private static final int[] ZIGZAG = {
		0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
		12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };
	private static final int[] COS = new int[64];// COS[u*8+x] = C(u)/2 * cos((2x+1)u*pi/16) << 12

	static {
		// Entries are rounded to the nearest integer; for u = 0 each is round(4096 * sqrt(1/8)) =
		// 1448, so every sum of eight products carries a 2^12 scale that idct removes.
		for (int u = 0; u < 8; u++)
			for (int x = 0; x < 8; x++)
				COS[u*8+x] = (int)Math.floor(4096 * (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2*x+1) * u * Math.PI / 16) + 0.5);
	}// static

	private final byte[] data;
	/**
	 * values holds the whole file as ints; during a scan, size is the index of the byte being read
	 * and head the bit within it, counted from the top bit.
	 */
	private final IntStack in = new IntStack();
	/**
	 * Indexed by table id 0 to 3 and kept in the zigzag order of the file, which is how
	 * decodeBlock indexes them.
	 */
	private final int[][] quant = new int[4][];
	private final BitTrie[] dcTables = new BitTrie[4];
	private final BitTrie[] acTables = new BitTrie[4];
	private final int[] block = new int[64];
	private final int[] tmp = new int[64];
	private IntTriple[] comps;// first = id, second = h, third = v
	/**
	 * pred is the running DC value of each component, reset at each scan and restart; strides is
	 * each plane's width in samples, a whole number of MCUs.
	 */
	private int[] compQuant, pred, strides;
	private byte[][] planes;
	private int width, height, hmax, vmax, mcusX, mcusY, restart;

	public JpegDecoder(byte[] data) {
		this.data = data;
	}// constructor

	public Image decode() {
		synchronized (BitTrie.class) {// BitTrie.lastValue is static
			return decodeImage();
		}
	}// decode

	private static void fail(String why) {
		throw new IllegalArgumentException(why);
	}// fail

	private Image decodeImage() {
		// Widening each byte to an unsigned int once means later reads need no masking.
		int[] v = new int[data.length];
		for (int i = 0; i < v.length; i++) v[i] = data[i] & 0xFF;
		in.values = v;
		if (v[0] != 0xFF || v[1] != 0xD8) fail("not a JPEG");
		boolean scanned = false;
		int pos = 2;
		while (pos < v.length) {
			if (v[pos] != 0xFF) fail("bad marker");
			int m = v[pos+1];
			pos += 2;
			if (m == 0xFF) { pos--; continue; }// fill byte
			if (m == 0xD9) break;
			if (m == 0x01 || m >= 0xD0 && m <= 0xD8) continue;// markers without length
			// The length field counts its own two bytes, so end is the first byte after the
			// segment; markers not matched below are skipped to end.
			int p = pos + 2, end = pos + (v[pos] << 8 | v[pos+1]);
			if (m == 0xC0 || m == 0xC1) readFrame(p);
			else if (m >= 0xC2 && m <= 0xCF && m != 0xC4) fail("unsupported JPEG type");
			else if (m == 0xC4) readHuffman(p, end);
			else if (m == 0xDB) readQuant(p, end);
			else if (m == 0xDD) restart = v[p] << 8 | v[p+1];
			else if (m == 0xDA) { end = readScan(p); scanned = true; }
			pos = end;
		}// while
		if (!scanned) fail("no image data");
		return toImage();
	}// decodeImage

	private void readQuant(int p, int end) {
		int[] v = in.values;
		while (p < end) {
			// The high nibble selects 8-bit (0) or 16-bit entries; for 16-bit, the first p++ takes
			// the high byte and the loop's p++ the low one.
			int precision = v[p] >> 4, id = v[p++] & 15;
			int[] q = quant[id] = new int[64];
			for (int k = 0; k < 64; k++, p++)
				q[k] = precision == 0 ? v[p] : v[p++] << 8 | v[p];
		}// while
	}// readQuant

	private void readHuffman(int p, int end) {
		int[] v = in.values;
		while (p < end) {
			// The 16 bytes after the class/id byte count the codes of each length, and the symbols
			// follow from p + 17, so s walks the symbols while len and n walk the counts.
			int type = v[p] >> 4, id = v[p] & 15, s = p + 17;
			BitTrie t = new BitTrie();
			for (int len = 1; len <= 16; len++)
				for (int n = v[p+len]; n > 0; n--)
					if (!t.insert(len, v[s++])) fail("bad huffman table");
			(type == 0 ? dcTables : acTables)[id] = t;
			p = s;
		}// while
	}// readHuffman

	private void readFrame(int p) {
		int[] v = in.values;
		int n = v[p+5];
		height = v[p+1] << 8 | v[p+2];
		width = v[p+3] << 8 | v[p+4];
		if (v[p] != 8) fail("unsupported JPEG precision");
		comps = new IntTriple[n];
		compQuant = new int[n];
		for (int i = 0; i < n; i++, p += 3) {
			IntTriple c = comps[i] = new IntTriple();
			c.first = v[p+6];
			c.second = v[p+7] >> 4;
			c.third = v[p+7] & 15;
			compQuant[i] = v[p+8] & 3;
			if (c.second > hmax) hmax = c.second;
			if (c.third > vmax) vmax = c.third;
		}// for
		// MCU counts are rounded up: width 100 with hmax 2 gives (100 + 15) / 16 = 7.
		mcusX = (width + 8*hmax - 1) / (8*hmax);
		mcusY = (height + 8*vmax - 1) / (8*vmax);
		planes = new byte[n][];
		strides = new int[n];
		pred = new int[n];
		for (int i = 0; i < n; i++) {
			// Because a plane covers whole MCUs, it can be larger than the picture; sample reads
			// only the part inside it.
			strides[i] = mcusX * comps[i].second * 8;
			planes[i] = new byte[strides[i] * mcusY * comps[i].third * 8];
		}// for
	}// readFrame

	// decodes one scan, returns the position after its entropy coded data
	private int readScan(int p) {
		int[] v = in.values;
		int n = v[p++];
		if (comps == null || n < 1 || n > comps.length) fail("bad SOS");
		IntTriple[] scan = new IntTriple[n];// first = component index, second = dc table, third = ac table
		for (int i = 0; i < n; i++, p += 2) {
			IntTriple s = scan[i] = new IntTriple();
			s.first = -1;
			for (int c = 0; c < comps.length; c++)
				if (comps[c].first == v[p]) s.first = c;
			s.second = v[p+1] >> 4;
			s.third = v[p+1] & 15;
			if (s.first < 0 || s.second > 3 || s.third > 3 || dcTables[s.second] == null || acTables[s.third] == null
				|| quant[compQuant[s.first]] == null) fail("bad SOS");
		}// for
		// A sequential scan has spectral start 0, end 63 and no approximation bits; anything else
		// fails.
		if (v[p] != 0 || v[p+1] != 63 || v[p+2] != 0) fail("not a baseline scan");
		in.size = p + 3;
		in.head = 0;
		int blocksX = mcusX, blocksY = mcusY;
		if (n == 1) {// non-interleaved: one block per MCU
			IntTriple c = comps[scan[0].first];
			// A single-component scan covers only that component's blocks: width 100, h 1 and hmax
			// 2 give ceil(100 / 2) = 50 samples, so (50 + 7) / 8 = 7 blocks across.
			blocksX = ((width * c.second + hmax - 1) / hmax + 7) / 8;
			blocksY = ((height * c.third + vmax - 1) / vmax + 7) / 8;
		}// if
		for (int i = 0; i < pred.length; i++) pred[i] = 0;
		for (int m = 0, total = blocksX * blocksY; m < total; m++) {
			// After every restart MCUs, the reader moves to a byte boundary and skips fill bytes
			// and one RSTn marker, and the DC predictions start again from 0.
			if (restart > 0 && m > 0 && m % restart == 0) {
				align();
				p = in.size;
				if (v[p] != 0xFF) fail("missing restart marker");
				while (v[p] == 0xFF) p++;
				if ((v[p] & 0xF8) != 0xD0) fail("missing restart marker");
				in.size = p + 1;
				for (int i = 0; i < pred.length; i++) pred[i] = 0;
			}// if
			int mx = m % blocksX, my = m / blocksX;
			for (int i = 0; i < n; i++) {
				int ci = scan[i].first;
				int h = n == 1 ? 1 : comps[ci].second, bv = n == 1 ? 1 : comps[ci].third;
				for (int by = 0; by < bv; by++)
					for (int bx = 0; bx < h; bx++) {
						decodeBlock(ci, dcTables[scan[i].second], acTables[scan[i].third]);
						// The block's top-left sample lies at block row times 8 sample rows times
						// stride, plus block column times 8.
						idct(planes[ci], ((my*bv + by) * strides[ci] + mx*h + bx) * 8, strides[ci]);
					}// for
			}// for
		}// for
		align();
		return in.size;
	}// readScan

	private void decodeBlock(int ci, BitTrie dc, BitTrie ac) {
		int[] b = block, q = quant[compQuant[ci]];
		for (int k = 0; k < 64; k++) b[k] = 0;
		int s = huffman(dc);
		pred[ci] += receive(s);
		b[0] = pred[ci] * q[0];
		for (int k = 1; k < 64; k++) {
			int rs = huffman(ac);
			s = rs & 15;
			// A zero size ends the block unless the symbol is 0xF0, which skips 16 zeros: k += 15
			// plus the loop's k++.
			if (s == 0) {
				if (rs != 0xF0) break;// end of block
				k += 15;
				continue;
			}// if
			// The high nibble counts the zero coefficients before this one; q[k] is read in zigzag
			// order, and ZIGZAG[k] places the value in natural order.
			k += rs >> 4;
			if (k > 63) fail("bad AC coefficients");
			b[ZIGZAG[k]] = receive(s) * q[k];
		}// for
	}// decodeBlock

	private int huffman(BitTrie t) {
		if (!t.decode(in)) fail("unexpected marker in scan");
		return BitTrie.lastValue;
	}// huffman

	// reads s magnitude bits at the stack position and extends them to a signed value
	private int receive(int s) {
		int r = 0;
		for (int i = 0; i < s; i++) {
			r = r << 1 | (in.values[in.size] >> (7 - in.head)) & 1;
			if (++in.head == 8) nextByte();
		}// for
		// Values below half the range are negative: s = 3 with bits 010 gives r = 2 < 4, so the
		// result is 2 - 8 + 1 = -5.
		return s == 0 || r >= 1 << (s-1) ? r : r - (1 << s) + 1;
	}// receive

	private void nextByte() {
		int[] v = in.values;
		int p = in.size;
		// Leaving a 0xFF data byte also skips the 0x00 stuffed after it and any 0xFF fill before
		// that byte; any other byte means a marker and fails.
		if (v[p++] == 0xFF) {
			while (v[p] == 0xFF) p++;
			if (v[p++] != 0) fail("unexpected marker in scan");
		}// 0xFF must be followed by 0x00
		in.size = p;
		in.head = 0;
	}// nextByte

	private void align() {
		if (in.head != 0) nextByte();
	}// align

	private void idct(byte[] plane, int off, int stride) {
		int[] b = block, t = tmp;
		for (int y = 0; y < 64; y += 8)
			for (int x = 0; x < 8; x++) {
				int s = 0;
				for (int u = 0; u < 8; u++) s += COS[u*8+x] * b[y+u];
				t[y+x] = (s + 256) >> 9;
			}// rows, 3 fraction bits kept
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				int s = 0;
				for (int u = 0; u < 8; u++) s += COS[u*8+y] * t[u*8+x];
				// The column sums carry 2^12 * 2^3 = 2^15, removed with rounding; adding 128
				// undoes the level shift, and the result is clamped to 0..255.
				s = ((s + 16384) >> 15) + 128;
				plane[off + y*stride + x] = (byte)(s < 0 ? 0 : s > 255 ? 255 : s);
			}// columns
	}// idct

	private Image toImage() {
		int[] argb = new int[width * height];
		boolean rgb = comps.length == 3 && comps[0].first == 'R' && comps[1].first == 'G' && comps[2].first == 'B';// no YCbCr transform
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) {
				// With any component count other than three, component 0 is used as grey for all
				// channels.
				int r = sample(0, x, y), g = r, b = r;
				if (rgb) {
					g = sample(1, x, y);
					b = sample(2, x, y);
				} else if (comps.length == 3) {
					int cb = sample(1, x, y) - 128, cr = sample(2, x, y) - 128;
					// Fixed-point factors are scaled by 65536, with 32768 added for rounding: cr =
					// 10 adds (918810 + 32768) >> 16 = 14 to red.
					r += (91881 * cr + 32768) >> 16;
					g += (-22554 * cb - 46802 * cr + 32768) >> 16;
					b += (116130 * cb + 32768) >> 16;
					r = r < 0 ? 0 : r > 255 ? 255 : r;
					g = g < 0 ? 0 : g > 255 ? 255 : g;
					b = b < 0 ? 0 : b > 255 ? 255 : b;
				}// if
				argb[i] = 0xFF000000 | r << 16 | g << 8 | b;
			}// for
		return Image.createRGBImage(argb, width, height, false);
	}// toImage

	// component c at picture pixel (x, y), subsampled components repeated
	private int sample(int c, int x, int y) {
		// Coordinates are scaled by the component's sampling factor over the maximum: v 1, vmax 2
		// and y 5 read row 5 * 1 / 2 = 2.
		return planes[c][y * comps[c].third / vmax * strides[c] + x * comps[c].second / hmax] & 0xFF;
	}// sample
}
