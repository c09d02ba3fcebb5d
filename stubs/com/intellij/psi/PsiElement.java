// Stand-in for the host editor's API: an element of a file's syntax tree; here a leaf, as PsiFile makes them.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public class PsiElement {
  private final PsiFile myFile;
  private final TextRange myTextRange;

  PsiElement(PsiFile file, TextRange textRange) {
    myFile = file == null ? (PsiFile)this : file;
    myTextRange = textRange;
  }

  public Project getProject() {
    return myFile.getProject();
  }

  public PsiFile getContainingFile() {
    return myFile;
  }

  public boolean isValid() {
    return myFile.getVirtualFile().isValid();
  }

  public TextRange getTextRange() {
    return myTextRange;
  }

  public String getText() {
    return myFile.getText().substring(myTextRange.getStartOffset(), myTextRange.getEndOffset());
  }
}
