package com.vmware.view.client.android.settings;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class EscapingProperties extends Properties {

  /**
   * Escapes characters in the string. Tab, carriage return, line feed and
   * form feed are written as "\t", "\r", "\n" and "\f"; the characters "\\#="
   * are preceded with a '\', as are spaces in keys and a leading space in
   * values. Also ensures that characters are output in the ASCII range (32 -
   * 126, inclusive). This means that UTF characters and extended ASCII
   * characters are output as unicode escapes (\\u0178 for example).
   * 
   * @param sb
   *          StringBuilder used for output
   * @param s
   *          String that contains unescaped characters
   * @param forKey
   *          Indicates if we need to escape space characters in the key
   */
  private void escape(StringBuilder sb, String s, boolean forKey) {
    int i = 0;

    // Only a value's first character gets its space escaped, because a Properties reader skips
    // whitespace before a value. Later spaces in a value are written as they are.
    if (!forKey && s.length() > 0 && s.charAt(i) == ' ') {
      sb.append("\\ ");
      i++;
    }

    for (; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\n':
        sb.append("\\n");
        break;
      case '\r':
        sb.append("\\r");
        break;
      case '\t':
        sb.append("\\t");
        break;
      case '\f':
        sb.append("\\f");
        break;

      default:
        if ("\\#=".indexOf(c) >= 0 || (forKey && " :!".indexOf(c) >= 0)) {
          sb.append('\\');
        }
        if (c >= ' ' && c <= '~') {
          sb.append(c);
        } else {
          String hex = Integer.toHexString(c);
          sb.append("\\u");
          for (int j = 0; j < 4 - hex.length(); j++) {
            sb.append("0");
          }
          sb.append(hex);
        }
      }
    }
  }

  /**
   * Writes the Properties to the stream. This method will write each key value
   * pair in the properties list to a separate line in the file. There is no,
   * specific order for the key-value pairs. All characters that are not in the
   * ASCII range 32-126 (inclusive) will be escaped with the unicode "\\uxxxx".
   * In addition, the characters "\\#=" will be preceded with a '\', as will
   * spaces in keys and a leading space in values. i.e. a space character " "
   * in a key will be written as the series of characters "\ ".
   * Comment lines of the form "#[string]\n" will be written if the comment
   * string argument is not null. After writing all the key-value pairs, the file
   * will be flushed but remain open.
   */
  @Override
  public synchronized void store(Writer writer, String comment)
      throws IOException {
    if (comment != null) {
      writer.write("#");
      writer.write(comment);
      // The comment text is written without escaping.
      writer.write(System.getProperty("line.separator"));
    }

    // One builder serves every entry. It is cleared after each write so each write holds just the
    // current line.
    StringBuilder sb = new StringBuilder(200);
    Iterator<Map.Entry<Object, Object>> entries = entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<Object, Object> entry = entries.next();
      // Keys and values are cast to String, so an entry of another type throws ClassCastException.
      escape(sb, (String)entry.getKey(), true);
      sb.append(' ');
      sb.append('=');
      sb.append(' ');
      escape(sb, (String)entry.getValue(), false);
      sb.append(System.getProperty("line.separator"));

      writer.write(sb.toString());
      sb.setLength(0);
    }

    // The writer is flushed but not closed; the caller keeps ownership of it.
    writer.flush();
  }
}
