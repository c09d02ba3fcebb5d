// Stand-in for the host editor's API: an editor showing a document.
package com.intellij.openapi.editor;

public class Editor {
  private final Document myDocument;

  public Editor(Document document) {
    myDocument = document;
  }

  public Document getDocument() {
    return myDocument;
  }
}
