/*
 * Holds the state of one loaded page: its URLs and title, refresh and focus settings, vectors of
 * widgets, items, markers and image indexes, and a variables table. The fields are package-private
 * and have no accessors. reset() empties the content so the object can be reused.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PageData {
  
  String url;
  
  /**
   * This is only the initial value; reset() sets the title to null and does not restore it.
   */
  String title= "\u0412\u044d\u0431-\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430";
  
  String directoryUrl;
  
  String hostUrl;
  
  String refreshUrl;
  
  int refreshItem= -1;
  
  int refreshTicks= -1;
  
  int focusIndex= -1;
  
  int focusWidget= -1;
  
  final Vector imageIndexes= new Vector();
  
  final Vector widgets= new Vector();
  
  final Vector markers= new Vector();
  
  final Vector items= new Vector();
  
  final Hashtable variables= new Hashtable();
  
  int nextPageWidget= -1;
  
  String nextPageUrl;
  
  int length;
  
  int offset;
  
  int itemCount= 0;
  
  int count= 0;
  
  boolean loaded= false;
  
  /**
   * Clears page content, but leaves the index fields, nextPageWidget, length, offset, itemCount, count and
   * loaded unchanged. Title becomes null, not its default.
   */
  final void reset() {
    // The collections are final, so they are emptied in place; the catch swallows any exception,
    // which would leave the later fields uncleared.
    try {
      this.imageIndexes.removeAllElements();
      this.widgets.removeAllElements();
      this.markers.removeAllElements();
      this.items.removeAllElements();
      this.variables.clear();
      this.url= null;
      this.title= null;
      this.directoryUrl= null;
      this.hostUrl= null;
      this.refreshUrl= null;
      this.nextPageUrl= null;
    } catch (Exception e) {}
  }
}
