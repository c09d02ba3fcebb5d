// Stand-in for the host editor's API: a piece of HTML.
package com.intellij.openapi.util.text;

public class HtmlChunk {
  private final String myHtml;

  HtmlChunk(String html) {
    myHtml = html;
  }

  public static HtmlChunk text(String text) {
    return new HtmlChunk(escape(text));
  }

  public HtmlChunk wrapWith(String tagName) {
    return new HtmlChunk("<" + tagName + ">" + myHtml + "</" + tagName + ">");
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  public String toString() {
    return myHtml;
  }
}
