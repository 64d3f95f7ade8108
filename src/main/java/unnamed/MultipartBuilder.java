/*
 * Builds a multipart/form-data request body as bytes. buildBody splits a query string into plain
 * fields and reads each chosen file from the file system. It then joins the field parts, the file
 * parts and the closing delimiter, all using the same fixed boundary string. Plain fields are
 * collected in a static table that each call clears first, so all calls share that state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MultipartBuilder
{

    private static Hashtable params = new Hashtable();

    public static byte[] buildBody(String paramString, Hashtable hashtable)
    {
        String str1 = paramString;
        byte abyte0[] = null;
        byte abyte1[] = null;
        params.clear();
        String s;
        // Walks the query string one pair at a time, splitting each pair at its first '='. For
        // "a=1&b=2" it stores a to 1, moves on to "b=2", finds no '&', stores b to 2 and stops. A
        // repeated name keeps its last value.
        for (; str1.length() > 0; str1 = str1.substring(str1.indexOf('&') + 1))
        {
            if (str1.indexOf('&') == -1)
            {
                s = str1.substring(0, str1.length());
                params.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
                break;
            }
            s = str1.substring(0, str1.indexOf('&'));
            params.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }

        String s2;
        for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
        {
            String s1 = (String)enumeration.nextElement();
            // Each TextItem value is taken as a file path. Empty or one-character values are
            // skipped, as are files readFile cannot load.
            if ((s2 = ((TextItem)hashtable.get(s1)).getValue()) != null && s2.length() > 1)
            {
                String s3 = baseName(s2);
                if ((abyte1 = readFile(s2)) != null)
                {
                    abyte0 = concat(abyte0, encodeFile(s1, s3, abyte1));
                }
            }
        }

        // Fields come first, then files. When there are neither, concat's null handling leaves
        // only the closing delimiter.
        return appendClosing(encodeFields(params), abyte0);
    }

    private static byte[] readFile(String s)
    {
        FileConnection fileconnection = null;
        DataInputStream datainputstream = null;
        byte abyte0[] = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            byte abyte1[] = new byte[2000];
            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file://").append(s).toString());
            long l;
            // A file is refused only when it is both larger than free memory and over 500000
            // bytes, so a 600000-byte file with more free memory than that is still read.
            if ((l = fileconnection.fileSize()) > Runtime.getRuntime().freeMemory() && l > 500000L)
            {
                BrowserScreen.showMessage(5000, "\u6587\u4ef6\u8fc7\u5927\u8bf7\u91cd\u9009");
                return null;
            }
            datainputstream = fileconnection.openDataInputStream();
            int i = 0;
            // Copies the file in 2000-byte chunks until read returns -1.
            while ((i = datainputstream.read(abyte1, 0, abyte1.length)) != -1)
            {
                bytearrayoutputstream.write(abyte1, 0, i);
            }
            abyte0 = bytearrayoutputstream.toByteArray();
        }
        catch (Exception exception)
        {
            // Any failure while opening or reading makes the file count as unreadable, and the
            // finally block still closes the streams.
            return null;
        }
        finally
        {
            try
            {
                bytearrayoutputstream.close();
                if (datainputstream != null)
                {
                    datainputstream.close();
                }
                if (fileconnection != null)
                {
                    fileconnection.close();
                }
            }
            catch (Exception exception1) { }
        }
        return abyte0;
    }

    private static byte[] appendClosing(byte abyte0[], byte abyte1[])
    {
        byte abyte2[] = null;
        byte abyte4[] = null;
        String s = "----WebKitFormBoundary8EDW7Pk8G6QlFYG5";
        StringBuffer stringbuffer = new StringBuffer();
        // The closing delimiter is the boundary with "--" on both sides, followed by CRLF.
        stringbuffer.append("--").append(s).append("--\r\n");
        abyte4 = StringUtil.encodeUtf8(stringbuffer.toString());
        try
        {
            abyte2 = concat(concat(abyte0, abyte1), abyte4);
        }
        catch (Exception exception)
        { }
        return abyte2;
    }

    private static byte[] encodeFields(Hashtable hashtable)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String s2 = "----WebKitFormBoundary8EDW7Pk8G6QlFYG5";
        byte abyte0[] = null;

        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements())
        {
            String key = (String)enumeration.nextElement();
            String value = (String)hashtable.get(key);
            // Each field becomes its own part: a delimiter line, a Content-Disposition header with
            // the name, a blank line, then the value and CRLF.
            stringbuffer.append("--").append(s2).append("\r\n");
            stringbuffer.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n").append("\r\n").append(value).append("\r\n");
        }

        try
        {
            // With no fields the result stays null, which concat treats as nothing to add.
            if (stringbuffer.length() > 0)
            {
                abyte0 = StringUtil.encodeUtf8(stringbuffer.toString());
            }
        }
        catch (Exception exception)
        { }
        return abyte0;
    }

    private static byte[] encodeFile(String fieldName, String fileName, byte abyte0[])
    {
        String s = "----WebKitFormBoundary8EDW7Pk8G6QlFYG5";
        String contentType = "application/octet-stream";
        StringBuffer sb1 = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        byte result[] = null;
        byte abyte2[] = null;
        sb1.append("--").append(s).append("\r\n");
        // A file part carries the field name, the file's base name and a generic binary type,
        // followed by the bytes and then a CRLF before the next delimiter.
        sb1.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; ").append("filename=\"").append(fileName).append("\"\r\n").append("Content-Type: ").append(contentType).append("\r\n\r\n");
        sb2.append("\r\n");
        try
        {
            byte abyte3[] = StringUtil.encodeUtf8(sb1.toString());
            byte abyte4[] = StringUtil.encodeUtf8(sb2.toString());
            byte abyte5[] = abyte3;
            abyte2 = abyte0;
            byte abyte6[] = abyte4;
            byte abyte7[] = new byte[abyte5.length + abyte2.length + abyte6.length];
            abyte7 = concat(abyte7 = concat(abyte5, abyte2), abyte6);
            result = abyte7;
        }
        catch (Exception exception)
        { }
        return result;
    }

    private static byte[] concat(byte abyte0[], byte abyte1[])
    {
        // Null stands for an empty piece, and the other array is returned as is, not copied.
        if (abyte0 == null)
        {
            return abyte1;
        }
        if (abyte1 == null)
        {
            return abyte0;
        }
        int i = abyte0.length;
        int j = abyte1.length;
        byte abyte2[] = new byte[i + j];
        System.arraycopy(abyte0, 0, abyte2, 0, i);
        System.arraycopy(abyte1, 0, abyte2, i, j);
        return abyte2;
    }

    private static String baseName(String path)
    {
        try
        {
            if (path != null)
            {
                // Keeps the text after the last '/', so "/e:/pics/a.jpg" gives "a.jpg". With no
                // '/' the index is -1, and the whole path is kept.
                path = path.substring(path.lastIndexOf(47) + 1, path.length());
            }
        }
        catch (Exception exception)
        { }
        return path;
    }
}
