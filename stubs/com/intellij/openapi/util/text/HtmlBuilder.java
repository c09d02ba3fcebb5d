// Stand-in for the host editor's API: builds HTML, escaping text.
package com.intellij.openapi.util.text;

public class HtmlBuilder {
  private final StringBuilder myHtml = new StringBuilder();

  public HtmlBuilder append(String text) {
    myHtml.append(HtmlChunk.escape(text));
    return this;
  }

  public HtmlBuilder append(HtmlChunk chunk) {
    myHtml.append(chunk);
    return this;
  }

  public HtmlBuilder appendRaw(String html) {
    myHtml.append(html);
    return this;
  }

  public HtmlChunk wrapWithHtmlBody() {
    return new HtmlChunk(myHtml.toString()).wrapWith("body").wrapWith("html");
  }

  @Override
  public String toString() {
    return myHtml.toString();
  }
}
