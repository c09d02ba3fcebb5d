// Stand-in for the host editor's API: the document behind a syntax tree.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

public class PsiDocumentManager {
  PsiDocumentManager(Project project) {
  }

  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public Document getDocument(PsiFile file) {
    return FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
  }
}
