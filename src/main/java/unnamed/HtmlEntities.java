/*
 * Provides one lazily built lookup table from entity names to the single characters they stand
 * for. getEntity returns null for any name that is not registered. Names are bare and
 * case-sensitive, so "amp" gives '&' while "&amp;" or "AMP" give null.
 */
package unnamed;

import java.util.Hashtable;

public final class HtmlEntities {
  
  /**
   * Filled only by the constructor; no method removes or changes entries afterwards.
   */
  private Hashtable entities= new Hashtable();
  
  private static HtmlEntities instance;

  public static synchronized HtmlEntities getInstance() {
    if (instance == null) {
      instance= new HtmlEntities();
    }
    
    return instance;
  }
  
  public final Character getEntity(String name) {
    return (Character)entities.get(name);
  }

  /**
   * Runs once, from getInstance; a name added twice would keep its last value.
   */
  private HtmlEntities() {
    // General punctuation
    addEntity("ldquo", (char) 8220);
    addEntity("mdash", (char) 8212);
    addEntity("ndash", (char) 8211);
    addEntity("lsquo", (char) 8216);
    addEntity("rsquo", (char) 8217);
    addEntity("sbquo", (char) 8218);
    addEntity("bdquo", (char) 8222);
    addEntity("hellip", (char) 8230);
    addEntity("rdquo", (char) 8221);
    
    // Functional
    addEntity("darr", (char) 8595); // down arrow
    addEntity("uarr", (char) 8593);
    addEntity("rarr", (char) 8594);
    
    // Standard entities
    addEntity("quot", '"');
    addEntity("amp", '&');
    addEntity("apos", '\'');
    addEntity("lt", '<');
    addEntity("gt", '>');
    
    // Whitespace
    addEntity("nbsp", ' '); // non-breaking space, shown as a plain space
    addEntity("shy", ' '); // soft hyphen. Ignore.
    
    // Latin-1 punctuation and symbols
    addEntity("cent", (char) 162);
    addEntity("pound", (char) 163);
    addEntity("curren", (char) 164);
    addEntity("yen", (char) 165);
    addEntity("brvbar", (char) 166);
    addEntity("sect", (char) 167);
    addEntity("uml", (char) 168);
    addEntity("copy", (char) 169);
    addEntity("ordf", (char) 170);
    addEntity("laquo", (char) 171);
    addEntity("not", (char) 172);
    addEntity("reg", (char) 174);
    addEntity("macr", (char) 175);
    addEntity("deg", (char) 176);
    addEntity("plusmn", (char) 177);
    addEntity("sup2", (char) 178);
    addEntity("sup3", (char) 179);
    addEntity("acute", (char) 180);
    addEntity("micro", (char) 181);
    addEntity("para", (char) 182);
    addEntity("middot", (char) 183);
    addEntity("cedil", (char) 184);
    addEntity("sup1", (char) 185);
    addEntity("ordm", (char) 186);
    addEntity("raquo", (char) 187);
    addEntity("frac14", (char) 188);
    addEntity("frac12", (char) 189);
    addEntity("frac34", (char) 190);
    
    // Greek characters
    addEntity("Alpha", '\u0391');
  }
  
  /**
   * The char is wrapped in a Character because Hashtable holds only objects.
   */
  private void addEntity(String name, char value) {
    entities.put(name, new Character(value));
  }
}
