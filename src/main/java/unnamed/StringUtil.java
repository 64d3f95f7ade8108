package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class StringUtil {
        public static boolean lightsAvailable = false;
        public static void setLights(int state) {
            try {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                DeviceControl.setLights(0,state);
                lightsAvailable = true;
            } catch(ClassNotFoundException e) {
                
            }
        }
	/** inserts the second string at the given index */
	public static String insertAt(String src, String s, int index) {
		if (src == null || index < 0 || index > src.length() || s == null) {
			if (src == null || s == null) return src;
			else return new StringBuffer(src).append(s).toString();
		}
		String before = src.substring(0,index);
		String after = src.substring(index);
		return new StringBuffer(before).append(s).append(after).toString();
	}// insertAt

	/** function takes in an integer that has up to 2 digits,
	the number is put into a string. If the integer is only
	1 digit then the printed number has a padded 0 before it.
	
	@param i the integer of up to 2 digits to pad with a 0
	@return string with the properly padded number
	*/
	public static String padNumber(int i) {
		if (Math.abs(i) < 10) return new StringBuffer().append(String.valueOf('0')).append(i).toString();
		else return String.valueOf(i);
	}// padNumber

	/** XORs the buffer in place with two repeating keys, one after the other.*/
	public static byte[] xorDecode(byte[] buf) {
		byte[] k1 = {83, 115, 67, 49, 57};
		byte[] k2 = {109, 48, 100, 117, 108, 101, 33};
		int len = buf.length;
		int k = 0;
		for (int j=0; j < len; j++) {
			buf[j] ^= k1[k];
			if(k == k1.length-1) k = -1;
			k++;
		}

		int m = 0;
		for (int n=0; n < len; n++) {
			buf[n] ^= k2[m];
			if(m == k2.length-1) m = -1;
			m++;
		}
		return buf;
	}//xorDecode

	/** splits the string on every occurrence of subStr, dropping empty parts.
	* @param s the string to split
	* @param subStr the separator
	* @return the non-empty parts
	*/
	public static String[] split(String s, String subStr) {
		Vector vSplit = new Vector();
		int fIndex = 0;
		int lIndex = 0;
		fIndex = s.indexOf(subStr);
		String subS = null;
		while (fIndex != -1) {
			subS = s.substring(lIndex,fIndex);
			if (subS.length() > 0) vSplit.addElement(subS);
			lIndex = fIndex + subStr.length();
			fIndex = s.indexOf(subStr, fIndex + subStr.length());
		}//while
		subS = s.substring(lIndex,s.length());
		if (subS.length() > 0) vSplit.addElement(subS);

		String[] strings = new String[vSplit.size()];
		for (int i=0; i < vSplit.size(); i++) {
			strings[i] = (String)vSplit.elementAt(i);
		}//for
		return strings;
	}// split

	public static String replaceAll(String origS, String pattern, String replace) {
		if (origS != null && pattern != null && replace != null) {
			StringBuffer finalResult = new StringBuffer("");
			int index = origS.indexOf(pattern);
			while (index != -1) {
				finalResult.append((index == 0) ? replace : new StringBuffer(origS.substring(0,index)).append(replace).toString());
				origS = origS.substring(index+pattern.length());
				index = origS.indexOf(pattern);
			}//while
			finalResult.append(origS);
			origS = finalResult.toString();
		} else return null;
		return origS;
	}//replaceAll

	/**
	* @param url the url to be turned into a directory String
	* @return the directory String
	*/
	public static String directoryUrl(String url) {
		if (url == null) return "";

		String directory;

		if (!url.startsWith("http://")) directory = new StringBuffer("http://").append(url).toString();
		else directory = url;

		int i = directory.length();

		//search backwards until finding the first / or \
		for (i--; i >= 0 && directory.charAt(i) != '/' && directory.charAt(i) != '\\'; i--) ;

		directory = directory.substring(0,i+1); //trim trailing characters

		//if the url has no /'s in it, return the url with a / appended
		if (directory.equals("http://")) directory = new StringBuffer().append(url).append('/').toString();

		return directory;
	}//directoryUrl

	public static String hostUrl(String url) {
		if (url == null) return "";

		if(url.startsWith("http://")) url = url.substring(7);

		String tmp;
		int length = url.length();
		if (length == 0) return "";
		int index = 0;
		//look for the first '/'
		while (index < length && url.charAt(index) != '/' && url.charAt(index) != '\\') index++;

		if (index < length) tmp = url.substring(0,index+1);
		else tmp = new StringBuffer().append(url).append('/').toString();

		//if there is a question mark in the host name, remove it
		if ((index = tmp.indexOf('?')) > 0) 
			tmp = new StringBuffer(tmp.substring(0,index)).append('/').toString();

		tmp = new StringBuffer().append("http://").append(tmp).toString();

		return tmp;
	}//hostUrl

	/** returns the subString before the = and
	* appends to it the encoded rest of the
	* string passed in, starting at the =.  Used in looking at a
	* url, the substring is the query name and
	* the value after the = is the query value.
	*/
	public static String encodeQueryValue(String query) {
		int index;
		if((index = query.indexOf('=')) > 0) {
			index = query.indexOf('=');
			String queryName = query.substring(0,index);
			query = query.substring(index);
			return new StringBuffer(queryName).append(urlEncode(query,true)).toString();
		} else
			return query;
	}

	/** a utility method for encoding url's.  Passed in a string
	 * and returns that string with some characters replaced,
	 * escaped or dropped.
	 * @param s the string to be encoded for url fetching.
	 * @param params whether the string includes a url query string
	 *               that should not be encoded.
	 */
	public static String urlEncode(String s, boolean params) {
		try {
			int leng = s.length();
			char c = ' ';
			int utfval;
			StringBuffer sb = new StringBuffer();

			for(int i=0; i < leng; i++) {
				c = s.charAt(i);
				utfval = c;
				if(utfval >= 0 && utfval < 128) {
					switch(c) {
						case 32: sb.append("+"); break;
						case 35: { if(params) sb.append('#'); else sb.append("%23"); break; }
						case 37: { if(params) sb.append('%'); else sb.append("%25"); break; }
						case 38: { if(params) sb.append('&'); else sb.append("%26"); break; }
						case 60: sb.append(""); break;
						case 62: sb.append(""); break;
						case 94: sb.append(""); break;
						case 123: sb.append(""); break;
						case 125: sb.append(""); break;
						case 92: sb.append(""); break;
						case 43: sb.append(""); break;
						case 126: sb.append("%7E"); break;
						case 61: { if(params) sb.append('='); else sb.append("%3D"); break; }
						case 39: sb.append("%27"); break;
						case 95: sb.append('_'); break;
						case 93: sb.append(""); break; // ]
						case 91: sb.append(""); break; // [
						case 47: { if(params) sb.append('/'); else sb.append("%2F"); break; }
						case 58: sb.append("%3A"); break;
						default: sb.append(c);
					}
				}//if b/n 0 and 128
				else if(utfval>127 && utfval < 2048) {
					byte[] bbuf = encodeUtf8(String.valueOf(c));
					String hex;
					sb.append('%');
					hex = toHex(new byte[] {bbuf[0]});
					sb.append(hex);
					sb.append('%');
					hex = toHex(new byte[] {bbuf[1]});
					sb.append(hex);
				}//if b/n 128 and 2048
				else if(utfval>2047 && utfval < 65536) {
					byte[] bbuf = encodeUtf8(String.valueOf(c));
					String hex;
					sb.append('%');
					hex = toHex(new byte[] {bbuf[0]});
					sb.append(hex);
					sb.append('%');
					hex = toHex(new byte[] {bbuf[1]});
					sb.append(hex);
					sb.append('%');
					hex = toHex(new byte[] {bbuf[2]});
					sb.append(hex);
				}//if b/n 2048 and 65536
				else if(utfval>65535 && utfval < 1048575) {
					byte[] bbuf = encodeUtf8(String.valueOf(c));
					String hex;
					sb.append('%');
					hex = toHex(new byte[] {bbuf[0]});
					sb.append(hex);
					sb.append('%');
					hex = toHex(new byte[] {bbuf[1]});
					sb.append(hex);
					sb.append('%');
					hex = toHex(new byte[] {bbuf[2]});
					sb.append(hex);
					sb.append('%');
					hex = toHex(new byte[] {bbuf[3]});
					sb.append(hex);
				}//if b/n 65536 and 1048575
			}//for-loop

			return sb.toString();
		}catch(Exception e) {
			return "";
		}
	}//urlEncode(String)

	private static String toHex(byte[] b) {
		//converts given byte array to hex chars
		String s = null;
		char[] hex = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		int upper;
		int lower;
		if(b != null && b.length > 0) {
			StringBuffer buf = new StringBuffer(b.length << 1);
			for(int i=0; i < b.length; i++) {
				upper = b[i] & 0xF0;
				upper = upper >>> 4;
				upper = upper & 0x0F;
				lower = b[i] & 0x0F;
				buf.append(hex[upper]);
				buf.append(hex[lower]);
			}
			s = new String(buf);
		}

		return s;
	}//toHex(byte[])

	/************************************************************************
		ENCODING / DECODING STRINGS
	 ************************************************************************/

	/** converts a byte array of utf8 characters into a unicode string. */
	public static String decodeUtf8(byte [] sBytes) {
		return decodeUtf8Range(sBytes,0,sBytes.length);
	}

	public static String decodeUtf8Range(byte [] sBytes, int start, int end) {	
		StringBuffer sb = new StringBuffer();

		int i = 0;

		for(i=start; i < end; i++) {
			int nUnicode;
			if((sBytes[i] & 0x80) == 0) {
				// 1 byte - 7 bits
				nUnicode = (int)sBytes[i];
			} else if((sBytes[i] & 0xe0) == 0xc0) {
				// 2 bytes - 11 bits
				nUnicode = (((int)sBytes[i++] & 0x1f) << 6);
				nUnicode = (nUnicode | ((int)sBytes[i] & 0x3f));
			} else if((sBytes[i] & 0xf0) == 0xe0) {
				// 3 bytes - 16 bits
				nUnicode = (((int)sBytes[i++] & 0xf) << 12);
				nUnicode = (nUnicode | (((int)sBytes[i++] & 0x3f) << 6));
				nUnicode = (nUnicode | ((int)sBytes[i] & 0x3f));
			} else if((sBytes[i] &0xf8) == 0xf0 ) {
				// 4 bytes - 21 bits
				nUnicode = (((int)sBytes[i++] & 0x7) << 18);
				nUnicode = (nUnicode | (((int)sBytes[i++] & 0x3f) << 12));
				nUnicode = (nUnicode | ((int)sBytes[i++] & 0x3f) << 6);
				nUnicode = (nUnicode | ((int)sBytes[i] & 0x3f));
			} else {
				nUnicode = 45; // substitute character
			}//if utf8code not recognized

			// above 16 bits: the high surrogate first, then the low one
			if(nUnicode > 0xffff) {
				sb.append((char)(0xd7c0 + (nUnicode >> 10)));
				nUnicode = 0xdc00 | (nUnicode & 0x3ff);
			}
			sb.append((char)nUnicode);
		}//for

		return sb.toString();
	}// decodeUtf8Range

	/** converts a unicode string to utf8. */
	public static byte[] encodeUtf8(String sUnicode) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			int leng = sUnicode.length();
			char c = ' ';
			int utfval;
			for(int i = 0; i < leng; i++) {
				c = sUnicode.charAt(i);
				utfval = c;
				if(utfval >= 0 && utfval < 128){
					bOut.write((byte)utfval);
				}//if b/n 0 and 128
				else if(utfval>127 && utfval < 2048) {
					bOut.write((byte)(((utfval >>> 6) & 0x1F) | (byte)0xC0));
					bOut.write((byte)((utfval & 0x3F)|0x80));
				}//if b/n 128 and 2048
				else if(utfval>2047 && utfval < 65536) {
					bOut.write((byte)(((utfval >>> 12) & 0x0F)|(byte)0xE0));
					bOut.write((byte)(((utfval >>> 6) & 0x3F)|0x80));
					bOut.write((byte)((utfval & 0x3F)|0x80));
				}//if b/n 2048 and 65536
				else if(utfval>65535 && utfval < 1048575) {
					bOut.write((byte)(((utfval >>> 18) & 0x07)|(byte)0xF0));
					bOut.write((byte)(((utfval >>> 12) & 0x3F)|0x80));
					bOut.write((byte)(((utfval >>> 6) & 0x3F)|0x80));
					bOut.write((byte)((utfval & 0x3F)|0x80));
				}
			}//for-loop
		
			bOut.flush();
		}catch(Exception e) { }
		return bOut.toByteArray();
	}// encodeUtf8

	public static boolean containsAny(String[] subStrings, String in) {
		for (int i=0; i < subStrings.length; i++) {
			if (in.indexOf(subStrings[i]) >= 0) return true;
		}//for
		return false;
	}//containsAny

	public static String limitEntries(String origS, String newS, int maxEntries) {
		if (origS.equals("0")) return new StringBuffer(newS).append("__|__").toString();
		//single entry replace
		origS = StringUtil.replaceAll(origS,new StringBuffer(newS).append("__|__").toString(),"");
		//put new entry at top of list
		String newStr = new StringBuffer(newS).append("__|__").append(origS).toString();
		//put all entries in string array
		String[] strings = StringUtil.split(newStr,"__|__");
		if (strings.length > maxEntries) {
			//if over maxEntries, get the size to maxEntries just the top entries
			newStr = "";
			for (int i=0; i < maxEntries; i++) {
				newStr = new StringBuffer(newStr).append(strings[i]).append("__|__").toString();
			}//for
		}//if
		return newStr;
	}//limitEntries
}
