// Stand-in for the host editor's API: turns parts of markdown lines into HTML in place: fenced code
// blocks into escaped <pre><code>, '#' headers into <hN>, runs of '-' or '*' items into <ul><li>.
package com.intellij.util.text;

import com.intellij.openapi.util.text.HtmlChunk;

import java.util.List;

public final class MarkdownUtil {
  public static void replaceCodeBlock(List<String> lines) {
    int start = -1;
    for (int i = 0; i < lines.size(); i++) {
      if (!lines.get(i).trim().startsWith("```")) continue;
      if (start < 0) {
        start = i;
        continue;
      }
      StringBuilder code = new StringBuilder();
      for (int j = start + 1; j < i; j++) code.append(j > start + 1 ? "\n" : "").append(lines.get(j));
      lines.subList(start, i + 1).clear();
      lines.add(start, HtmlChunk.text(code.toString()).wrapWith("code").wrapWith("pre").toString());
      i = start;
      start = -1;
    }
  }

  public static void replaceHeaders(List<String> lines) {
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      int level = 0;
      while (level < line.length() && line.charAt(level) == '#') level++;
      if (level > 0 && level <= 6 && line.length() > level && line.charAt(level) == ' ') {
        lines.set(i, "<h" + level + ">" + line.substring(level + 1).trim() + "</h" + level + ">");
      }
    }
  }

  public static void generateLists(List<String> lines) {
    boolean inList = false;
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      boolean item = line.startsWith("- ") || line.startsWith("* ");
      String html = item ? "<li>" + line.substring(2) + "</li>" : null;
      if (item && !inList) html = "<ul>" + html;
      if (!item && inList) lines.set(i - 1, lines.get(i - 1) + "</ul>");
      if (item) lines.set(i, html);
      inList = item;
    }
    if (inList) lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "</ul>");
  }
}
