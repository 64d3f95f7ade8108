/*
 * Serializes three record stores into one UTF-8 byte array and rebuilds them from that text.
 * serialize writes a favorites section holding every record of "sscollect", then history and notes
 * sections holding only record 1 of "sswhis" and "ssnote". Each section is laid out as key, field
 * separator, body, section end. restore splits the text back into sections and routes each body by
 * its key: the favorites body replaces the whole store, while the history and notes bodies
 * overwrite record 1. Both directions use the separators and keys set in the constructor, so
 * restore only understands text built with those same values.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class FavoritesStore
{

    public final byte[] serialize()
    {
        // buf is a field reused across calls, so clearing it first keeps earlier output out of
        // this result.
        buf.setLength(0);
        buf.append(favoritesKey).append(fieldSeparator);
        RecordEnumeration iterator = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("sscollect", true);
            iterator = store.enumerateRecords(null, null, false);
            // The record separator is appended as the loop's update step, so it follows every
            // record, the last one included.
            for(; iterator.hasNextElement(); buf.append(recordSeparator))
            {
                byte data[] = store.getRecord(iterator.nextRecordId());
                String s = StringUtil.decodeUtf8(data);
                buf.append(s);
            }

        }
        catch(Exception e) { }
        finally
        {
            // Ending the section in finally keeps the layout intact when opening or reading the
            // store throws; the section then just has a partial or empty body.
            buf.append(sectionEnd);
            if(iterator != null)
                iterator.destroy();
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
        buf.append(historyKey).append(fieldSeparator);
        appendStore(buf, "sswhis");
        buf.append(notesKey).append(fieldSeparator);
        appendStore(buf, "ssnote");
        return StringUtil.encodeUtf8(buf.toString());
    }

    public final void restore(String s)
    {
        String ss[] = StringUtil.split(s, sectionEnd);
        for(int i = 0; i < ss.length; i++)
        {
            String ss1[] = StringUtil.split(ss[i], fieldSeparator);
            // A section must split into exactly a key and a body, and the key must be one of the
            // three known ones; anything else is skipped without error.
            if(ss1.length == 2){
                if(ss1[0].equals(favoritesKey))
                	restoreRecordStore(ss1[1], "sscollect");
                else 
                if(ss1[0].equals(historyKey))
                	writeStore(ss1[1], "sswhis");
                else 
                if(ss1[0].equals(notesKey))
                	writeStore(ss1[1], "ssnote");
            }
        }

    }

    /**
     * Appends the text of record 1 only, then the section end. A missing record makes getRecord
     * throw, and the swallowed exception leaves an empty body.
     */
    private void appendStore(StringBuffer buf, String storeName)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            byte data[] = null;
            String s = null;
            data = store.getRecord(1);
            s = StringUtil.decodeUtf8(data);
            buf.append(s);
        }
        catch(Exception e) { }
        finally
        {
            buf.append(sectionEnd);
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
    }

    private void restoreRecordStore(String regionvals, String regionname)
    {
        String journer[] = StringUtil.split(regionvals, recordSeparator);
        try
        {
            // Deleting first makes the restored favorites replace the old records instead of being
            // added to them. When there is no such store the delete throws and the exception is
            // ignored.
            RecordStore.deleteRecordStore(regionname);
        }
        catch(Exception e) { }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(regionname, true);
            // Pieces are added from last to first, so the last serialized piece is stored first.
            for(int i = journer.length - 1; i >= 0; i--)
            {
                byte data[] = null;
                data = StringUtil.encodeUtf8(journer[i]);
                store.addRecord(data, 0, data.length);
            }

        }
        catch(Exception e) { }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
    }

    private static void writeStore(String newData, String storeName)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            // setRecord needs record 1 to exist, so an empty store first gets a placeholder record
            // that the next line overwrites.
            if(store.getNumRecords() <= 0)
            {
                byte data[] = "0".getBytes();
                store.addRecord(data, 0, data.length);
            }
            byte data[] = StringUtil.encodeUtf8(newData);
            store.setRecord(1, data, 0, data.length);
        }
        catch(Exception e) { }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
    }

    private String sectionEnd;
    private String recordSeparator;
    private String fieldSeparator;
    private String favoritesKey;
    private String historyKey;
    private String notesKey;
    private StringBuffer buf;

    public FavoritesStore()
    {
        sectionEnd = "---+---";
        recordSeparator = "-*--";
        fieldSeparator = "-**--";
        favoritesKey = "soucang";
        historyKey = "lishi";
        notesKey = "bianjian";
        buf = new StringBuffer();
    }
}
