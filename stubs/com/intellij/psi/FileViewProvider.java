// Stand-in for the host editor's API: what a file is written in.
package com.intellij.psi;

import com.intellij.lang.Language;

public class FileViewProvider {
  private final PsiFile myPsiFile;

  FileViewProvider(PsiFile psiFile) {
    myPsiFile = psiFile;
  }

  public Language getBaseLanguage() {
    return myPsiFile.getLanguage();
  }
}
