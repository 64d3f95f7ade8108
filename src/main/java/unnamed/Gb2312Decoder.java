/*
 * Lazily created singleton that turns double-byte encoded text into a String using a 15228-byte
 * lookup table read from /gb2u.dat. Bytes below 0x80 pass through as chars. A byte with the high
 * bit set starts a pair, and the pair's row and column select a big-endian 16-bit char in the
 * table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Gb2312Decoder
{

	public static Gb2312Decoder getInstance()
    {
        if(instance == null)
            instance = new Gb2312Decoder();
        return instance;
    }

	/**
	 * Any load failure is ignored and leaves the table as allocated.
	 */
	private Gb2312Decoder()
    {
        try
        {
            InputStream is = getClass().getResourceAsStream("/gb2u.dat");
            new DataInputStream(is).readFully(b2u);
            is.close();
        }
        catch (Exception e) {}
    }

	private static int unsignedByte(byte u)
    {
        if(u < 0)
            return u + 256;
        else
            return u;
    }

	public final String decode(byte bytes[], int offset, int length)
    {
        StringBuffer sb = new StringBuffer();
        int i = offset;
        while(i < offset + length)
            if(bytes[i] >= 0)
            {
                sb.append((char)bytes[i++]);
            }
            else
            if(i + 1 == offset + length)
            {
                // a lead byte with nothing after it
                sb.append('?');
                i++;
            }
            else
            {
                // Adding 256 moves the signed bytes into 128..255, and subtracting 161 makes 0xA1
                // index 0. For example, the bytes 0xB0 0xA1 give y = 15 and x = 0.
                int y = 256 + bytes[i++];
                int x = 256 + bytes[i++];
                y = (y - 160) - 1;
                x = (x - 160) - 1;
                // Rows 0..8 index the table directly, with 94 entries per row and two bytes per
                // entry; y = 0, x = 0 reads bytes 0 and 1.
                if(y < 9)
                {
                    int ix = (y * 94 + x) * 2;
                    // Negative or oversized indexes become '?'. For example, a lead byte of 0x80
                    // gives y = -33 and so a negative ix.
                    if(ix < 15227 && ix >= 0)
                    {
                        int n = unsignedByte(b2u[ix]) << 8 | unsignedByte(b2u[ix + 1]);
                        sb.append((char)n);
                    }
                    else
                    {
                        sb.append('?');
                    }
                }
                else
                if(y >= 9 && y <= 14)
                {
                    // Rows 9..14 have no table entries and each yields a '\0' char.
                    sb.append('\0');
                }
                else
                if(y > 14)
                {
                    // Rows above 14 shift down by 6 to close the gap left by rows 9..14, so 0xB0
                    // 0xA1 (y = 15) reads at (9 * 94 + 0) * 2 = 1692.
                    y -= 6;
                    int ix = (y * 94 + x) * 2;
                    if(ix < 15227 && ix >= 0)
                    {
                        int n = unsignedByte(b2u[ix]) << 8 | unsignedByte(b2u[ix + 1]);
                        sb.append((char)n);
                    }
                    else
                    {
                        sb.append('?');
                    }
                }
                else
                {
                    sb.append('\0');
                }
            }
        return sb.toString();
    }

	private static Gb2312Decoder instance = null;
    private byte b2u[] = new byte[15228];
}
