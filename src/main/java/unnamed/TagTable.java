/*
 * Builds one shared hashtable, created on first getInstance, from a space-separated list of name
 * and id pairs. lookup trims and lowercases the name before the lookup, so "  BR " finds 1.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Tag names to the ids that HtmlScanner and PageParser switch on; 0 is an unknown tag.
 */
public final class TagTable {
	private static TagTable instance;
	private Hashtable ids = new Hashtable();

	private TagTable() {
		// line breaks: 1,3,4,6,8,9,32,33,34,40; emphasis: 10,11,14,15,19,21,38; 5 no action
		String names = "br 1 p 3 div 4 center 4 blockquote 4 pre 4 dl 4 tr 6 li 8 dt 8 dd 8 h1 9 h2 9 h3 9 h4 9 h5 9 h6 9 ul 32 ol 33 table 34 hr 40 "
				+ "b 10 i 11 u 14 strong 15 em 19 big 21 small 38 "
				+ "meta 2 a 16 img 20 style 23 script 24 form 25 input 26 select 27 textarea 30 title 35 object 36 option 37 "
				+ "card 39 timer 41 onevent 42 go 43 anchor 44 postfield 45 prev 46 "
				+ "html 5 head 5 body 5 td 5 th 5 tbody 5 thead 5 span 5 font 5 label 5 wml 5 template 5 do 5 noop 5 refresh 5";
		String[] parts = StringUtil.split(names, " ");
		// Words are taken two at a time, and the i + 1 bound skips a trailing word with no id.
		for (int i = 0; i + 1 < parts.length; i += 2) ids.put(parts[i], Integer.valueOf(parts[i + 1]));
	}// constructor

	public static synchronized TagTable getInstance() {
		if (instance == null) instance = new TagTable();
		return instance;
	}// getInstance

	public int lookup(String name) {
		Integer id = (Integer)ids.get(name.trim().toLowerCase());
		return id == null ? 0 : id.intValue();
	}// lookup
}
