/*
 * Wraps a Hashtable of string keys to string values, with a public kind set by the constructor and
 * a mode that starts at 1.
 */
package unnamed;

import java.util.Hashtable;

public final class KeyValueHolder
{
    private Hashtable map;
    public int kind;
    public int mode;

    public KeyValueHolder(int i)
    {
        map = new Hashtable();
        kind = i;
        mode = 1;
    }

    public final void set(String key, String value)
    {
        map.put(key, value);
    }

    public final String get(String key)
    {
        return (String)map.get(key);
    }
    
}
