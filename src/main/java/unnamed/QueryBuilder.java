/*
 * Builds a form's query string. Each entry of params becomes key=value, and the pairs are joined
 * with '&'. A plain value is URL-encoded as a whole. A value containing '$' goes to expandParams,
 * which replaces each $name or $(name) reference with the URL-encoded value of the FormValue
 * stored under that name in the given table. The pairs follow the Hashtable's enumeration order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 将form表单参数拼接成key=value&的格式
 *
 */
public final class QueryBuilder {

   String method = "GET";

   Hashtable params = new Hashtable();

    /**
     * 转化成query形式
     */
    public final String toQueryString(Hashtable values) {
        Enumeration enumeration = this.params.keys();
        StringBuffer queryStringBuffer = new StringBuffer();

        while(enumeration.hasMoreElements()) {
            String key;
            String value = (String) this.params.get(key = (String)enumeration.nextElement());
            // An expanded value is not encoded again, so only the substituted field values are
            // encoded and the text around them stays as written.
            if(value.indexOf('$') >= 0) {
                value = expandParams(value, values);
            } else {
                value = StringUtil.urlEncode(value, false);
            }

            // Only pairs after the first get a leading '&', so {a:"1"} gives "a=1".
            if(queryStringBuffer.length() == 0) {
                queryStringBuffer.append(key).append('=').append(value);
            } else {
                queryStringBuffer.append('&').append(key).append('=').append(value);
            }
        }

        return queryStringBuffer.toString();
    }

    /**
     * 将$name或$(name)形式的参数替换为对应组件的值
     */
    public static String expandParams(String queryString, Hashtable values) {
        if(queryString != null && queryString.length() > 0) {
            int start;
            // Each pass rewrites the leftmost '$' reference, and the next pass searches the
            // rewritten string from the start.
            while((start = queryString.indexOf('$')) >= 0) {
                int close = queryString.indexOf(")", start);
                int amp = queryString.indexOf('&', start);

                String head = queryString.substring(0, start);
                String key;
                String tail;
                // The parenthesised form, '(' right after the '$', is tested before the
                // '&'-terminated one.
                if(close > start && queryString.charAt(start + 1) == '(') {
                    tail = queryString.substring(close + 1);
                    key = queryString.substring(start + 2, close);
                } else if(amp > start) {
                    tail = queryString.substring(amp);
                    key = queryString.substring(start + 1, amp);
                } else {
                    // With neither terminator, the rest of the string is the key.
                    tail = "";
                    key = queryString.substring(start + 1);
                }

                int colon;
                // Everything from the first ':' onward is dropped, so "$(q:8)" looks up "q".
                if((colon = key.indexOf(':')) >= 0) {
                    key = key.substring(0, colon);
                }

                Object field;
                // A key that is missing, or whose entry is not a FormValue, has its reference
                // removed, so "a=$z&b=1" becomes "a=&b=1".
                if((field = values.get(key)) instanceof FormValue) {
                    queryString = (new StringBuffer()).append(head).append(StringUtil.urlEncode(((FormValue)field).getValue(), false)).append(tail).toString();
                } else {
                    queryString = (new StringBuffer()).append(head).append(tail).toString();
                }
            }

            return queryString;
        } else {
            // A null or empty input gives "".
            return "";
        }
    }
}
