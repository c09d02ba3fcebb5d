// Stand-in for the host editor's API: the syntax trees of a project's files.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiManager {
  private final Project myProject;

  PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  public PsiFile findFile(VirtualFile file) {
    // A new PsiFile each call; the platform returns one cached file.
    return file.isValid() && !file.isDirectory() ? new PsiFile(myProject, file) : null;
  }

  public FileViewProvider findViewProvider(VirtualFile file) {
    PsiFile psiFile = findFile(file);
    return psiFile == null ? null : new FileViewProvider(psiFile);
  }
}
