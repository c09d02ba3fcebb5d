// Stand-in for the host editor's API: string helpers.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class StringUtil {
  public static String toLowerCase(String text) {
    return text == null ? null : text.toLowerCase(Locale.ROOT);
  }

  public static String notNullize(String text) {
    return text == null ? "" : text;
  }

  public static boolean containsChar(String text, char c) {
    return text.indexOf(c) >= 0;
  }

  public static boolean equals(CharSequence s1, CharSequence s2) {
    return s1 == null ? s2 == null : s2 != null && s1.toString().contentEquals(s2);
  }

  /**
   * The parts of the text between separators, each with its separator unless excludeSeparator.
   */
  public static List<String> split(String text, String separator, boolean excludeSeparator, boolean excludeEmptyStrings) {
    List<String> result = new ArrayList<>();
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf(separator, start);
      int next = end < 0 ? text.length() : end + separator.length();
      String part = text.substring(start, end >= 0 && excludeSeparator ? end : next);
      if (!excludeEmptyStrings || !part.isEmpty()) result.add(part);
      start = next;
    }
    return result;
  }

  public static String join(Collection<String> strings, String separator) {
    return String.join(separator, strings);
  }
}
