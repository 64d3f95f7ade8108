package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PageData {
  
  String url;
  
  String title= "\u0412\u044d\u0431-\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430";
  
  String description;
  
  String keywords;
  
  String charset;
  
  int linkIndex= -1;
  
  int imageIndex= -1;
  
  int formIndex= -1;
  
  int tableIndex= -1;
  
  final Vector links= new Vector();
  
  final Vector images= new Vector();
  
  final Vector forms= new Vector();
  
  final Vector tables= new Vector();
  
  final Hashtable attributes= new Hashtable();
  
  int position= -1;
  
  String text;
  
  int length;
  
  int offset;
  
  int depth= 0;
  
  int count= 0;
  
  boolean loaded= false;
  
  /**
   * Clears page content, but leaves the index fields, position, length, offset, depth, count and
   * loaded unchanged. Title becomes null, not its default.
   */
  final void reset() {
    try {
      this.links.removeAllElements();
      this.images.removeAllElements();
      this.forms.removeAllElements();
      this.tables.removeAllElements();
      this.attributes.clear();
      this.url= null;
      this.title= null;
      this.description= null;
      this.keywords= null;
      this.charset= null;
      this.text= null;
    } catch (Exception e) {}
  }
}
