package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Method, URL, form parameters and file fields for one request.
 */
public final class RequestParams {
  
  boolean multipart = false;
  
  String method = "GET";
  
  String url;
  
  Hashtable params = new Hashtable();
  
  Hashtable fileFields = new Hashtable();
  
  /**
   * Builds name=value pairs joined by '&', in table order rather than insertion order. encode
   * controls encoding of single values, but the split values of a select are always encoded.
   */
  public final String buildQuery(boolean encode) {
    Enumeration enumeration = params.keys();
    StringBuffer buffer = new StringBuffer();
    Object value;
    String value1;
    for (; enumeration.hasMoreElements(); ) {
      String name = (String) enumeration.nextElement();
      value1 = null;
      value = params.get(name);
      if (value instanceof RadioItem) {
        // several selected values are joined by ';', each one is sent as its own pair
        if ((value1 = ((FormValue) value).getValue()).indexOf(';') > 0) {
          String strArray[]= StringUtil.split(value1, ";");
          for (int j2=0; j2 < strArray.length; j2++) {
            strArray[j2]= StringUtil.urlEncode(strArray[j2], false);
            if (buffer.length() == 0) {
              buffer.append(name).append('=').append(strArray[j2]);
            } else {
              buffer.append('&').append(name).append('=').append(strArray[j2]);
            }
          }
          continue;
        }
      } else if (value instanceof FormValue) {
        value1 = ((FormValue) value).getValue();
      } else if (value instanceof String) {
        value1 = (String) value;
      }
    
      // Unchecked check boxes are left out.
      if (value instanceof CheckBoxItem && !((CheckBoxItem) value).checked) {
          continue;
      }
      if (encode) {
          value1 = StringUtil.urlEncode(value1, false);
      }
      if (buffer.length() == 0) {
          buffer.append(name).append('=').append(value1);
          continue;
      }
      buffer.append('&').append(name).append('=').append(value1);
    }
    
    return buffer.toString();
  }
}
