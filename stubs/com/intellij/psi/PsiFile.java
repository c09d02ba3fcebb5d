// Stand-in for the host editor's API: a file's syntax tree. Its leaves are runs of characters other than
// whitespace, quotes, '<', '>' and '='; each of those characters, and each whitespace run, is a leaf too.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile extends PsiElement {
  private static final String SINGLE_CHARACTER_LEAVES = "\"'<>=";
  private final Project myProject;
  private final VirtualFile myVirtualFile;

  PsiFile(Project project, VirtualFile virtualFile) {
    super(null, null);
    myProject = project;
    myVirtualFile = virtualFile;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  public Language getLanguage() {
    // Built from the upper-cased extension, not taken from the file type as in the platform.
    return new Language(StringUtil.notNullize(myVirtualFile.getExtension()).toUpperCase());
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, getText().length());
  }

  @Override
  public String getText() {
    // Reads the document directly, so it never lags uncommitted changes as the platform's syntax
    // tree can.
    return FileDocumentManager.getInstance().getDocument(myVirtualFile).getText();
  }

  public PsiElement findElementAt(int offset) {
    String text = getText();
    if (offset < 0 || offset >= text.length()) return null;
    int kind = kind(text.charAt(offset));
    if (kind == 2) return new PsiElement(this, new TextRange(offset, offset + 1));
    int start = offset;
    int end = offset + 1;
    while (start > 0 && kind(text.charAt(start - 1)) == kind) start--;
    while (end < text.length() && kind(text.charAt(end)) == kind) end++;
    return new PsiElement(this, new TextRange(start, end));
  }

  private static int kind(char c) {
    return Character.isWhitespace(c) ? 1 : SINGLE_CHARACTER_LEAVES.indexOf(c) >= 0 ? 2 : 0;
  }
}
