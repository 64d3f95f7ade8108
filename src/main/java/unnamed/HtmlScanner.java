package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An HTML tag/text scanner.
 * Outputs the resulting tags/text into a sequential list using String objects
 * for text and KeyValueHolder objects for tags.
 * @see HtmlEntities
 */
public final class HtmlScanner {

  /**
   * Last character read by any helper; parseMarkup decides what follows a name or value from it,
   * so every reader must leave it on the stop character.
   */
  private char current;
  private boolean hasMore;

  private boolean doctype = false;

  /**
   * -1 means not collecting. An opening tag 16 sets 0 and parse() raises it to 1, so from the next
   * tag on it is positive.
   */
  private int ignoreDepth = -1;

  private boolean lenient = false;

  private TagTable tagTable;
  private Hashtable nameEnds;
  private Hashtable attrEnds;

  /**
   * Construct an HtmlScanner ready to parse a file.
   * @param lenient if control characters and line feeds in the text should be kept
   */
  public HtmlScanner(boolean lenient) {
    this.lenient = lenient;

    tagTable = TagTable.getInstance();

    nameEnds = new Hashtable();
    attrEnds = new Hashtable();

    // Only the keys matter, since readName calls containsKey; the stop character is consumed and
    // left in current.
    nameEnds.put(new Character('>'), new Character('>'));
    nameEnds.put(new Character(' '), new Character(' '));
    nameEnds.put(new Character('\t'), new Character('\t'));
    nameEnds.put(new Character('/'), new Character('/'));
    nameEnds.put(new Character('\r'), new Character('\r'));
    nameEnds.put(new Character('\n'), new Character('\n'));

    // Space is not a stop character, so a name can carry surrounding spaces; parseAttribute trims
    // it.
    attrEnds.put(new Character('='), new Character('='));
    attrEnds.put(new Character('/'), new Character('/'));
    attrEnds.put(new Character('>'), new Character('>'));
  }

  /**
   * Parse the HTML stream and generate KeyValueHolder objects for tags (and their
   * attributes) and Strings for text.
   * @param de the stream to parse
   * @return a Vector of KeyValueHolder objects (HTML tags and attributes) and String objects (text)
   */
  public final Vector parse(InputStream de) {
    Vector buffer = new Vector();
    hasMore = true;
    StringBuffer text = new StringBuffer();

    Utf8Reader in = new Utf8Reader(de);

    // Any exception ends scanning quietly; what was collected so far, plus pending text, is still
    // returned.
    try {
      while (hasMore) {
        if (readText(in, text, '<')) {
          parseMarkup(in, text, buffer);

          // Counts markup seen since tag 16 opened, so the tag right after it already finds a
          // positive depth.
          if (ignoreDepth >= 0)
            ignoreDepth++;
        }
      }
    } catch (Exception ie) {
      // ignore
    } finally {
      try {
        in.close();
      } catch (Exception e) {
        // ignore
      }
    }

    if (text.length() > 0)
    {
        buffer.addElement(text.toString());
    }
    return buffer;
  }

  /**
   * Internal method to parse HTML markup.
   * @param in the Utf8Reader to use for input
   * @param text the StringBuffer to use for output of text
   * @param buffer the Vector to use for output of tags (KeyValueHolder objects)
   * @exception IOException if an exception occurs on the underlying stream
   */
  private void parseMarkup(Utf8Reader in, StringBuffer text, Vector buffer) throws IOException {
    String tag = null;
    boolean isClose = false;

    // nextChar skips spaces and control characters, so "< b>" still reads tag b; it yields 0 at
    // end of input.
    current = nextChar(in);

    if (current == '!') {
      // comment or declaration
      char c;

      if ((c = (char)in.read()) == '-') {
        if ((char)in.read() == '-') {
          skipUntil(in, "-->");
          return;
        }
      } else if (c == 'D' || c == 'd') {
        char n;

        // Only the first two letters after '!' are checked, so any "<!do..." counts; later scripts
        // are then skipped unread.
        if ((n = (char)in.read()) == 'O' || n == 'o') {
          doctype = true;
        }
      }

      readUntil(in, '>');
      return;
    } else if (current == '/') {
      // closing tag
      isClose = true;
      tag = readUntil(in, '>');
    } else if (current == '?') {
      StringBuffer temp = new StringBuffer();

      readText(in, temp, '>');
      String codepage = temp.toString().trim();

      // A "gb" after the first character of the trimmed declaration turns off UTF-8 decoding for
      // the rest of the stream.
      if(codepage.indexOf("gb") > 0){
        in.utf8Mode = false;
       }
      return; // ignore <? ...> unless the codepage is one we need to change for
    } else {
      // nextChar already consumed the first letter, so it is put back in front of the rest of the
      // name.
      tag = new StringBuffer().append(current).append(readName(in, nameEnds)).toString();
    }

    int tagId = tagTable.lookup(tag);

    // A closing tag was read through '>' by readUntil, so current is already '>' and nothing is
    // skipped.
    if (tagId == 0) {
      // skip unknown tag
      if (current != '>') {
        skipUntil(in, ">");
      }

      return;
    } else {
      KeyValueHolder attr = new KeyValueHolder(tagId);

      if (isClose) {
        // mode 2: closing tag
        attr.mode = 2;
      }

      if (current == ' ' || current == '\t' || current == '\r' || current == '\n') {
        parseAttribute(in, attr);
      }

      // Whatever parseAttribute stopped on, the rest of the tag is consumed up to '>'.
      if (current != '>') {
        if (!isClose && current == '/') {
          // mode 3: self-closing tag
          attr.mode = 3;
        }

        readUntil(in, '>');
      }

      // skipUntil matches case-insensitively, so "</STYLE>" also ends the skip; the body never
      // reaches the output.
      if (tagId == 23 && attr.mode == 1) {
        // don't want style markup since we don't support it
        skipUntil(in, "</style>");
        return;
      } else if (tagId == 24 && attr.mode == 1) {
        handleScript(in, buffer);
        return;
      } else if (tagId == 36 && attr.mode == 1) {
        // want none of this
        skipUntil(in, "</object>");
        return;
      } else if (tagId == 2 && attr.mode != 2) {
        String contentType = attr.get("content");
        String charSet = attr.get("charset");

        if (contentType != null) {
          if (contentType.toLowerCase().indexOf("charset=gb") >= 0) {
            in.utf8Mode = false;
          }

          // The holder is emitted only when it has content; a charset-only form changes decoding
          // alone.
          buffer.addElement(attr);
        }

        if (charSet != null && charSet.toLowerCase().indexOf("gb") >= 0) {
          in.utf8Mode = false;
        }

        return; // only added above, when it has content
      } else if (tagId == 16) {
        // an opening tag 16 starts collecting the following content, anything else ends it
        if (attr.mode == 1) {
          ignoreDepth = 0;
        } else {
          ignoreDepth = -1;
        }
      }

      // Every tag but 20 is dropped, and parse() reads on, until some tag sets the depth to -1;
      // text read meanwhile stays in one run, emitted before that tag.
      if (ignoreDepth > 0) {
        if (tagId == 20) {
          ignoreDepth = -1;
        } else {
          // the text is kept for the run
          return;
        }
      }

      // Text before the tag is flushed ahead of it so output keeps input order; the buffer is then
      // reused.
      if (text.length() > 0) {
        buffer.addElement(text.toString());
        text.delete(0, text.length());
      }

      buffer.addElement(attr);
    }
  }

  /**
   * Internal method to parse HTML attributes, e.g. the href in IMG or A.
   * @param in the Utf8Reader to use for input
   * @param attr the KeyValueHolder to use for attributes
   * @exception IOException if an exception occurs on the underlying stream
   */
  private void parseAttribute(Utf8Reader in, KeyValueHolder attr) throws IOException {
    String name = null;

    while (true) {
      boolean isLast = false;

      name = readName(in, attrEnds);

      String currentName = name.trim().toLowerCase();
      // Valueless attributes before this one, as in "checked name=", are left out of its name.
      currentName = currentName.substring(currentName.lastIndexOf(' ') + 1);

      if (currentName.length() == 0) {
        break;
      }

      // current holds the stop character here, so this branch only runs when the name ended at end
      // of input.
      if (isWhitespace(current)) {
        // possible space between name and '='
        current = nextChar(in);
      }

      // an attribute without a value ends the attribute list
      if (current == '=') {
        StringBuffer valueBuff = new StringBuffer();

        current = nextChar(in);

        char stopChar = current;

        while (true) {
          // At end of input the partial value is not stored.
          if (!hasMore) {
            isLast = true;
            break;
          }

          // treat tabs as spaces
          if (current == '\t') {
            current = ' ';
          }

          switch (current) {
            case ' ':
              // A space ends this value but not the list; the next pass reads another name.
              attr.set(currentName,valueBuff.toString());
              break;
            case '>':
              attr.set(currentName, valueBuff.toString());
              isLast = true;
              break;
            case '"':
            case '\'':
              // A quote opens a quoted value only as its first character; readText decodes
              // entities up to the matching quote.
              if (valueBuff.length() == 0) {
                readText(in, valueBuff, current);

                attr.set(currentName, valueBuff.toString());
              } else {
                // a quote inside an unquoted value is dropped
                int ch = in.read();

                current = (char) ch;

                if (ch < 0) {
                  hasMore = false;
                }

                // keep reading the value
                continue;
              }
              break;
            default:
              valueBuff.append(current);

              int ch = in.read();

              current = (char) ch;

              if (ch < 0) {
                hasMore = false;
              }

              // keep reading the value
              continue;
          }

          break; // the value is complete
        }
      } else {
        isLast = true;
      }

      if (isLast) {
        break;
      }
    }
  }

  /**
   * Internal method to read text until the given character or '<' is read;
   * interprets character entities and normalizes space as it's reading.
   * @param in the Utf8Reader to use for input
   * @param text the StringBuffer to use for output
   * @param quoteChar the character that ends the text besides '<'
   * @return true if there is more text, false if at EOF
   * @exception IOException if an exception occurs on the underlying stream
   */
  private boolean readText(Utf8Reader in,
       StringBuffer text,
       char quoteChar) throws IOException {
    HtmlEntities entities = HtmlEntities.getInstance();

    char last = 0;
    boolean inEntity = false;
    boolean isNumber = false;
    boolean isHex = false;

    StringBuffer entity = new StringBuffer();

    while (true) {
      int is = in.read();

      // Without lenient every control character but tab, line feed and carriage return is
      // dropped; with lenient only end of input is handled here.
      if (is < ' ' && !lenient && !isWhitespace((char)is) || lenient && is == -1) {
        if (is == -1) {
          break;
        } else {
          continue;
        }
      }

      current = (char)is;

      // A tab, and without lenient a line break, is a space; a lenient tab survives the
      // control-character filter below as one.
      if (current == '\t' || !lenient && current < ' ') {
        current = ' ';
      }

      if (lenient) {
        if (current < ' ' && current != '\n') {
          continue;
        }
      }

      if (inEntity) {
        if (current == ';') {
          inEntity = false;

          Character entityC = null;

          if (isNumber) {
            try {
              int value;

              if (isHex) {
                // isHex is set by an "x" after "#", so "&#x41;" is parsed in base 16 to 65, while
                // "&#65;" is parsed in base 10.
                value = Integer.parseInt(entity.toString(), 16);
              } else {
                value = Integer.parseInt(entity.toString());
              }

              // The cast keeps only the low 16 bits of the value.
              entityC = new Character((char)value);
            } catch (NumberFormatException nfe) {
              // do nothing
            }

            isNumber = false;
            isHex = false;
          } else {
            entityC = entities.getEntity(entity.toString());
          }

          // Unknown names and results below a space are written back literally, e.g. "&foo;" stays
          // "&foo;".
          if (entityC == null || entityC.charValue() < ' ') {
            text.append('&');
            text.append(entity.toString());
            text.append(';');
          } else {
            text.append(entityC);
          }

          entity.delete(0, entity.length());  // clear contents
        } else if (isWhitespace(current)) {
          inEntity = false;
          isNumber = false;
          isHex = false;
          text.append('&');
          text.append(entity);
          text.append(current);

          entity.delete(0, entity.length());  // clear contents
        } else if (current == '#' && last == '&') {
          isNumber = true;
        } else if (isNumber) {
          if (last == '#' && Character.toLowerCase(current) == 'x') {
            isHex = true;
          } else {
            entity.append(current);
          }
        } else if (current == quoteChar || current == '<') {
          // entities do not have to terminate with a semicolon
          text.append('&');

          if (entity.length() > 0) {
            text.append(entity);
          }

          return true;
        } else {
          entity.append(current);
        }
      } else {
        // The stop character is consumed but not appended; callers find it in current.
        if (current == quoteChar || current == '<') {
          return true;
        } else if (current == '&') {
          inEntity = true;
        } else if (lenient) {
          text.append(current);
        } else if (current != ' ') {
          text.append(current);
        } else if (last != ' ') {
          text.append(current);
        }
      }

      last = current;
    }

    // End of input: text read so far, an unfinished entity included, stays in the buffer for the
    // caller to flush.
    if (inEntity) {
      text.append('&');
      text.append(entity);
    }
    hasMore = false;
    return false;
  }

  private static boolean isWhitespace(char ch) {
    return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
  }

  /**
   * Internal method to look at JavaScript for a redirect
   * where the URL can be determined statically, e.g.:
   *
   * <pre>
   * &lt;script&gt;location.href="http://some-site/some-path";&lt;/script&gt;
   * &lt;script&gt;window.location.replace("http://some-site/some-path");&lt;/script&gt;
   * </pre>
   *
   * (but not more complex ones, e.g. those that use a JavaScript variable)
   *
   * If one is found, a KeyValueHolder with the redirect as "content" is added to the buffer.
   *
   * @param in the Utf8Reader to use for input
   * @param buffer the Vector to use for output
   * @exception IOException if an exception occurs on the underlying stream
   */
  private boolean handleScript(Utf8Reader in, Vector buffer) throws IOException {
    if (doctype) {
      // skip scripts after a doctype
      skipUntil(in, "</script>");
      return false;
    }

    StringBuffer scriptBuff = new StringBuffer();

    // read the script content
    while (hasMore && in.read() != '/') {
      readText(in, scriptBuff, '<');
    }

    // skip script close tag content
    for (int f=0; f<7; f++) {
      in.read();
    }

    String content = scriptBuff.toString().trim();

    if (content != null && content.length() > 5) {
      int elPos = content.indexOf(".location");

      if (elPos == -1) {
        // Matches "location.href" with no leading dot before it.
        elPos = content.indexOf("cation.href");
      }

      if (elPos != -1) {
        // the URL is the first quoted string after the location, closed by the same quote
        int qPos = content.indexOf('"', elPos);
        int sPos = content.indexOf('\'', elPos);

        if (qPos == -1 || (sPos != -1 && sPos < qPos)) {
          qPos = sPos;
        }

        if (qPos != -1) {
          int qePos = content.indexOf(content.charAt(qPos), qPos+1);

          if (qePos != -1) {
            String url = content.substring(qPos+1, qePos);

            // Shaped like a tag-2 holder, e.g. location.href="a.html" gives content
            // "0;URL=a.html".
            KeyValueHolder attr = new KeyValueHolder(2);

            attr.mode = 3;
            attr.set("content", "0;URL=" + url);

            buffer.addElement(attr);
          }
        }
      }
    }

    return false;
  }

  /**
   * Internal method to read a tag or attribute name to end.
   * @param in the Utf8Reader to use for input
   * @param endChars the Hashtable of possible ending characters for the name
   * @return the tag or attribute name
   * @exception IOException if an exception occurs on the underlying stream
   */
  private String readName(Utf8Reader in, Hashtable endChars) throws IOException {
    StringBuffer tag = new StringBuffer();
    int is;

    while (true) {
      is = in.read();

      current = (char)is;

      // Control characters are left out of the name; at end of input the loop stops on -1.
      if (endChars.containsKey(new Character(current))) {
        break;
      }

      if (is >= ' ')
      {
        tag.append(current);
      }

      if (is == -1) {
        break;
      }
    }

    if (is < 0) {
      hasMore = false;
    }

    return tag.toString();
  }

  /**
   * Internal method to skip forward until after an ending sequence of chars and
   * move the cursor to after them.
   * @param in the Utf8Reader to use for input
   * @param endChars the lower case sequence to skip past
   * @exception IOException if an exception occurs on the underlying stream
   */
  private void skipUntil(Utf8Reader in, String endChars) throws IOException {
    StringBuffer tag = new StringBuffer();
    int is;

    while (true) {
      is = in.read();

      // Control characters are ignored, so a line break inside the end sequence does not prevent a
      // match.
      if (is >= ' ') {
        current = (char)is;

        tag.append(Character.toLowerCase(current));

        // Keeps a sliding window as long as endChars, lower-cased, so endChars must be lower case
        // to ever match.
        if (tag.length() > endChars.length()) {
          tag.deleteCharAt(0);
        }

        if (endChars.compareTo(tag.toString()) == 0) {
          break;
        }
      }

      if (is == -1) {
        break;
      }
    }

    if (is < 0) {
      hasMore = false;
    }
  }

  /**
   * Internal method that reads until an ending char and moves the cursor to after it.
   * @param in the Utf8Reader to use for input
   * @param endChar the ending character
   * @return the text read before the ending character
   * @exception IOException if an exception occurs on the underlying stream
   */
  private String readUntil(Utf8Reader in, char endChar) throws IOException {
    StringBuffer tag = new StringBuffer();
    int is;

    while (true) {
      is = in.read();

      if (is >= ' ') {
        current = (char)is;

        // The end character is consumed but not returned.
        if (current == endChar) {
          break;
        }

        tag.append(current);
      }

      if (is == -1) {
        break;
      }
    }

    if (is < 0) {
      hasMore = false;
    }

    return tag.toString();
  }

  // Return the next character above a space, or 0 at the end of the input.
  private char nextChar(Utf8Reader in) throws IOException {
    // Once input has ended this returns 0 without reading again.
    while (hasMore) {
      int chInt = in.read();

      if (chInt < 0) {
        hasMore = false;

        break;
      } else if (chInt > 32) {
        return (char)chInt;
      }
    }

    return (char)0;
  }
}
