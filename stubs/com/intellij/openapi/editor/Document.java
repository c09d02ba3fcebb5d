// Stand-in for the host editor's API: the text of a file in the editor.
// A change holds the document's lock while it notifies listeners and applies the text, and reads
// take the same lock, as the editor's write action keeps readers out.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Document {
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();
  private String myText;
  private long myModificationStamp = 1;

  public Document(String text) {
    myText = text;
  }

  public synchronized String getText() {
    return myText;
  }

  public CharSequence getCharsSequence() {
    return getText();
  }

  public int getTextLength() {
    return getText().length();
  }

  public synchronized long getModificationStamp() {
    return myModificationStamp;
  }

  public synchronized int getLineNumber(int offset) {
    int line = 0;
    for (int i = myText.indexOf('\n'); i >= 0 && i < offset; i = myText.indexOf('\n', i + 1)) line++;
    return line;
  }

  public synchronized int getLineStartOffset(int line) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      offset = myText.indexOf('\n', offset) + 1;
      if (offset == 0) throw new IndexOutOfBoundsException("Wrong line: " + line);
    }
    return offset;
  }

  public void insertString(int offset, CharSequence text) {
    replaceString(offset, offset, text);
  }

  public synchronized void replaceString(int startOffset, int endOffset, CharSequence text) {
    DocumentEvent event = new DocumentEvent(this, startOffset, myText.substring(startOffset, endOffset), text);
    myListeners.forEach(listener -> listener.beforeDocumentChange(event));
    myText = myText.substring(0, startOffset) + text + myText.substring(endOffset);
    myModificationStamp++;
    myListeners.forEach(listener -> listener.documentChanged(event));
  }

  public void addDocumentListener(DocumentListener listener) {
    myListeners.add(listener);
  }

  public void removeDocumentListener(DocumentListener listener) {
    myListeners.remove(listener);
  }
}
