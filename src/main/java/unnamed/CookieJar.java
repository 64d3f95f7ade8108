/*
 * Keeps cookies in memory as a table from host or domain to a table of name-value pairs. The table
 * is loaded from the "sscookie" record store when the single instance is created, and save()
 * writes it back. receiveCookies feeds Set-Cookie style headers through parseSetCookie and
 * putCookie into the table, and applyCookies walks it to build one Cookie request header from
 * every stored domain that matches the connection host. Record store failures are swallowed, so a
 * broken store gives a partial or empty jar instead of an error.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class CookieJar {
  
  /**
   * Created lazily by getInstance and dropped by clearInstance; save() checks it, so once it is
   * cleared, an older reference no longer saves anything.
   */
  private static CookieJar instance= null;
  
  // Map of key of host, and value of Hashtable of name-value pairs
  private final Hashtable cookies= new Hashtable();
  
  /**
   * Each record is the host followed by "__|__name_|||_value" for every pair, so
   * "example.com__|__sid_|||_42" loads as host example.com with sid=42. A segment that does not
   * split into exactly two parts is skipped. Any exception stops loading but keeps what was
   * already read, and finally releases the enumeration and closes the store.
   */
  private CookieJar() {
    RecordStore store= null;
    RecordEnumeration enumeration= null;
    try {
      store= RecordStore.openRecordStore("sscookie", true);
      enumeration= store.enumerateRecords(null, null, true);
      while (enumeration.hasNextElement()) {
        byte buffer[]= store.getRecord(enumeration.nextRecordId());
        String cookie= new String(buffer);
        String split[]= StringUtil.split(cookie, "__|__");
        Hashtable nv= new Hashtable();
        for (int i= 1; i < split.length; i++) {
          String nv2[]= StringUtil.split(split[i], "_|||_");
          if (nv2.length == 2) {
            nv.put(nv2[0], nv2[1]);
          }
        }
        cookies.put(split[0], nv);
      }
    } catch (Exception e) {
      
    } finally {
      if (enumeration != null) {
        enumeration.destroy();
      }
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }
  
  /**
   * The first call shows a short status message and then loads the jar from the record store;
   * later calls return the same object until clearInstance.
   */
  public synchronized static CookieJar getInstance() {
    if (instance == null) {
      BrowserScreen.showMessage(1000, "\u5f00\u542fCookie\u4e2d");
      instance= new CookieJar();
    }
      
    return instance;
  }
  
  public synchronized static void clearInstance() {
    instance= null;
  }
  
  /**
   * Replaces the whole store: it is deleted and recreated, then one record is written for each
   * host that has at least one pair, in the format the constructor reads. An empty jar returns
   * before the delete, so the stored records stay as they were.
   */
  public synchronized final void save() {
    if (instance == null) {
      return;
    }
    RecordStore store=null;
    try {
      if (cookies.isEmpty()) {
        return;
      }
      RecordStore.deleteRecordStore("sscookie");
      store= RecordStore.openRecordStore("sscookie", true);
      String key= null;
      Hashtable hosthash= null;
      Enumeration names= null;
      Enumeration values= cookies.elements();
    
      // keys() and elements() are walked side by side, pairing each host with its table by
      // position; names and hostValues below are paired the same way.
      Enumeration allHosts= cookies.keys();
      while (allHosts.hasMoreElements()) {
        StringBuffer every= new StringBuffer();
        key= (String)allHosts.nextElement();
        hosthash= (Hashtable)values.nextElement();
        every.append(key);
        Enumeration hostValues= hosthash.elements();
        if (!hosthash.isEmpty()) {
          names= hosthash.keys();
          while (names.hasMoreElements()) {
            String name= (String)names.nextElement();
            String value= (String)hostValues.nextElement();
            every.append("__|__");
            every.append(name);
            every.append("_|||_");
            every.append(value);
          }
          byte buffer[]= every.toString().getBytes();
          store.addRecord(buffer, 0, buffer.length);
        }
      }
    } catch (Exception e) {
      
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }
  
  private synchronized void parseSetCookie(String host, String cookie) {
    String domain= "";
    String ds= "domain=";
    String cookiel= cookie.toLowerCase();
    int doffset;
    if ((doffset= cookiel.indexOf(ds)) >= 0) {
      doffset+= ds.length();
      int dend;
      if ((dend= cookiel.indexOf(";", doffset)) > 0) {
        domain= cookiel.substring(doffset, dend);
      } else {
        domain= cookiel.substring(doffset, cookiel.length());
      }
    }
    if (domain.length() > 0) {
      String d= domain.startsWith(".") ? domain.substring(1) : domain;
      if (!domainMatches(host, domain) || (d.indexOf('.') <= 0 && !d.equals(host.toLowerCase()))) {
        domain= "";
      }
    }
    if (domain.length() == 0) {
      domain= host;
    }
    String split[]= StringUtil.split(cookie, ";");
    String name;
    String value;
    String t;
    String tl;
    int index;
    // Known attributes are matched by lowercase prefix and skipped. Any other part needs an '='
    // that is neither first nor last, so flags without a value such as HttpOnly are dropped. Names
    // and values keep their original case.
    for (int i= 0; i < split.length; i++) {
      t= split[i].trim();
      tl= t.toLowerCase();
      if (tl.startsWith("expires")) {
        
      } else if (tl.startsWith("path=")) {
        
      } else if (tl.startsWith("domain=")) {
        
      } else if (tl.startsWith("max-age=")) {
        
      } else if (tl.startsWith("secure=")) {
        
      } else {
        index= t.indexOf('=');
        if (index > 0 && index < t.length() - 1) {
          name= t.substring(0, index);
          value= t.substring(index + 1);
          putCookie(domain, name, value);
        }
      }
    }
  }
  
  /**
   * An empty name or value is ignored; a repeated name for the same host overwrites the earlier
   * value.
   */
  private synchronized void putCookie(String host, String name, String value) {
    if (name.length() > 0 && value.length() > 0) {
      Hashtable nv= (Hashtable)cookies.get(host);
      if (nv == null) {
        nv= new Hashtable();
        cookies.put(host, nv);
      }
      nv.put(name, value);
    }
  }
  
  /**
   * Cookies are neither sent nor received unless BrowserScreen.cookiesEnabled is set.
   */
  public static synchronized void applyCookies(HttpConnection connection) throws IOException {
    if (!BrowserScreen.cookiesEnabled) {
      return;
    }
    // Every stored key whose domain matches the connection host contributes, so a cookie kept
    // under ".example.com" is also sent to a.example.com. Pairs are joined with ';' and no space,
    // and the header is set only when something was collected.
    StringBuffer allCookies= new StringBuffer();
     
    Enumeration hosts= getInstance().cookies.keys();
    String host;
    Hashtable hosthash;
    while (hosts.hasMoreElements()) {
      host= (String)hosts.nextElement();
      if (domainMatches(connection.getHost(), host)) {
        hosthash= (Hashtable)getInstance().cookies.get(host);
        if (hosthash != null) {
          getInstance().appendCookies(allCookies, hosthash);
        }
      }
    }
    
    if (allCookies.length() > 0) {
      connection.setRequestProperty("Cookie", allCookies.toString());
    }
  }
  
  /**
   * Header keys are read by index until getHeaderFieldKey returns null. Keys that start with
   * set-cookie or contain x-nokiacookie, in any case, are parsed against the connection host.
   */
  public static void receiveCookies(HttpConnection connection) throws IOException {
    if (!BrowserScreen.cookiesEnabled) {
      return;
    }
    String key;
    for (int i= 0; ((key= connection.getHeaderFieldKey(i)) != null); i++) {
      String lck= key.toLowerCase();
      if (lck.startsWith("set-cookie") || (lck.indexOf("x-nokiacookie") != -1)) {
        getInstance().parseSetCookie(connection.getHost(), connection.getHeaderField(i));
      }
    }
  }
  
  /**
   * Compares without regard to case after dropping one leading dot from the domain. Host
   * a.example.com matches example.com or .example.com, but badexample.com does not, because a '.'
   * must come before the domain. Null input or an empty domain gives false.
   */
  private static boolean domainMatches(String host, String domain) {
    if (host == null || domain == null) {
      return false;
    }
    String h= host.toLowerCase();
    String d= domain.toLowerCase();
    if (d.startsWith(".")) {
      d= d.substring(1);
    }
    if (d.length() == 0) {
      return false;
    }
    return h.equals(d) || h.endsWith("." + d);
  }
  
  /**
   * Appends name=value for each pair and puts ';' before a pair only when buf already holds text,
   * giving for example a=1;b=2.
   */
  private synchronized void appendCookies(StringBuffer buf, Hashtable hosthash) {
    Enumeration names= hosthash.keys();
    while (names.hasMoreElements()) {
      String name= (String)names.nextElement();
      String value= (String)hosthash.get(name);
      String nameValue= name + "=" + value;
      if (buf.length() > 0) {
        buf.append(';');
      }
      buf.append(nameValue);
    }
  }
}
