/*
 * Keeps remembered form field values in a Hashtable keyed by form name plus field name, loaded
 * from and written back to a record store. getInstance builds the single instance on first use,
 * reading every record as a key and value joined by a separator. put and get touch only the map,
 * and nothing reaches storage until save rewrites the whole store. Only field names matched by
 * isSensitiveKey, or calls marked explicit, are stored or looked up.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class FormStore
{
	/**
	 * Maps the combined form and field key to the remembered value.
	 */
	private final Hashtable values;    
	private static FormStore instance = null;
    private String storeName = "ssinput";
    
	private FormStore()
	{
		values = new Hashtable();
		String []values;
		byte []b;
		RecordEnumeration re = null;
		RecordStore rs = null;
		try
		{
			String s;
			rs = RecordStore.openRecordStore(storeName, true);
			re = rs.enumerateRecords(null, null, true);
			while (re.hasNextElement())
			{
				b = rs.getRecord(re.nextRecordId());
				s = StringUtil.decodeUtf8(b);
				// Each record holds one entry as UTF-8 text, and the first two pieces of the split
				// become key and value.
				values = StringUtil.split(s, "_|||_");
				this.values.put(values[0], values[1]);
			}
		}
		catch (Exception e)
		{}
		finally
		{
			// A failure part way through keeps the entries loaded so far, and this cleanup still
			// runs.
			if (re != null)
			{
				re.destroy();
			}
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception ignored)
				{}
			}
		}
	}
	
	public final void put(String form, String key, String value, boolean explicit)
	{
		// Null or empty values are not stored, so an existing entry is never overwritten with an
		// empty one.
		if (key != null && (isSensitiveKey(key) || explicit) && value != null && value.length() > 0)
		{
            StringBuffer sb = new StringBuffer();
            sb.append(form);
            sb.append("__|__");
            sb.append(key);
			this.values.put(sb.toString(), value);
		}
    }

	public static synchronized FormStore getInstance()
	{
		if (instance == null)
		{
			BrowserScreen.showMessage(1000, "\u0412\u043a\u043b. \u0430\u0432\u0442\u043e \u0444\u043e\u0440\u043c\u044b");
			instance = new FormStore();
		}
		return instance;
	}

	/**
	 * The next getInstance reloads from the record store.
	 */
	public static synchronized void clearInstance()
	{
		instance = null;
	}

	public final String get(String form, String key, boolean explicit)
	{
		// Field names that are not sensitive return null unless the caller asks explicitly, the
		// same rule put applies.
		if (!isSensitiveKey(key) && !explicit)
		{
			return null;
		}
        StringBuffer sb = new StringBuffer();
        sb.append(form);
        sb.append("__|__");
        sb.append(key);
		return (String) this.values.get(sb.toString());
	}

	private static boolean isSensitiveKey(String key)
	{
		// The match is a case-insensitive substring test: "UserName" becomes "username", which
		// contains "user", so it returns true.
		String[] possibleMatches = {"mobile", "user", "log", "pass", "pwd", "qq", "email", "login"};
		String normalized = key.toLowerCase();
		int i = 0;
		while (i < possibleMatches.length)
		{
			if (normalized.indexOf(possibleMatches[i]) != -1)
			{
				return true;
			}
			i++;
		}
		return false;
	}

    public final void save()
	{
		if (instance != null)
		{
			RecordStore rs = null;
			try
			{
				if (values.isEmpty())
				{
					if (rs != null)
					{
						try
						{
							rs.closeRecordStore();
						}
						catch (Exception ignored)
						{}
					}
					this.values.clear();
				}
				else
				{
					// The old store is dropped and every entry is written afresh as key, separator
					// and value in UTF-8, so records never pile up across saves.
					RecordStore.deleteRecordStore(storeName);
					rs = RecordStore.openRecordStore(storeName, true);
					Enumeration keys = this.values.keys();
					while (keys.hasMoreElements())
					{
						String key = (String) keys.nextElement();
						String value = (String) this.values.get(key);
                        StringBuffer sb = new StringBuffer();
                        sb.append(key);
                        sb.append("_|||_");
                        sb.append(value);
						byte[] b = StringUtil.encodeUtf8(sb.toString());
						rs.addRecord(b, 0, b.length);
					}
				}
			}
			catch (Exception ignored)
			{}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					}
					catch (Exception ignored)
					{}
				}
				// The map is emptied after every save attempt, whether or not writing succeeded.
				this.values.clear();
			}
		}
	}
}
