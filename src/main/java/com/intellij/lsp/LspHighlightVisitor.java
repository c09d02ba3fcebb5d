/*
 * Plugs into the daemon's highlighting pass. For each file that has a virtual file and a document,
 * it asks the project's server manager for that file's diagnostics and adds them to the holder.
 * visit does nothing for single elements.
 */
package com.intellij.lsp;

import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the diagnostics that the file's servers published to the file's highlighting.
 */
final class LspHighlightVisitor implements HighlightVisitor {
  @Override
  public boolean suitableForFile(@NotNull PsiFile file) {
    // Files without a virtual file, such as ones that exist only in memory, cannot be matched to
    // diagnostics and are skipped.
    return file.getVirtualFile() != null;
  }

  @Override
  public void visit(@NotNull PsiElement element) {
  }

  @Override
  public boolean analyze(@NotNull PsiFile file, boolean updateWholeFile, @NotNull HighlightInfoHolder holder, @NotNull Runnable action) {
    VirtualFile virtualFile = file.getVirtualFile();
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    if (document != null) {
      LspServerManager.getInstance(file.getProject()).getDiagnostics(document, virtualFile).forEach(holder::add);
    }
    // The action runs even when there is no document and nothing was added, so the rest of the
    // pass still runs.
    action.run();
    return true;
  }

  @Override
  public @NotNull HighlightVisitor clone() {
    // A new instance serves as the clone because the visitor holds no state.
    return new LspHighlightVisitor();
  }
}
