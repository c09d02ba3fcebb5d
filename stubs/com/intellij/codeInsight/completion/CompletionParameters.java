// Stand-in for the host editor's API: where completion was called.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

/**
 * Unlike the platform class, holds no position element, completion type or invocation count.
 */
public class CompletionParameters {
  private final PsiFile myOriginalFile;
  private final Editor myEditor;
  private final int myOffset;

  public CompletionParameters(PsiFile originalFile, Editor editor, int offset) {
    myOriginalFile = originalFile;
    myEditor = editor;
    myOffset = offset;
  }

  public PsiFile getOriginalFile() {
    return myOriginalFile;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public int getOffset() {
    return myOffset;
  }
}
