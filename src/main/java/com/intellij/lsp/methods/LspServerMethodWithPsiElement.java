/*
 * Base for requests anchored at a PSI element. It keeps the element, finds its file and document,
 * and picks an offset inside the element, all under one read action. That offset is handed to a
 * params factory such as the static builders in LspServerMethod. A null result means no request
 * can be built, because the project is disposed, the element is invalid, or there is no file or
 * document.
 */
package com.intellij.lsp.methods;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LspServerMethodWithPsiElement<LanguageServerValue, PlatformValue>
  extends LspServerMethodWithReturnValue<LanguageServerValue, PlatformValue> {
  /**
   * The element can become invalid after construction, so each use checks validity again instead
   * of relying on the check done at creation.
   */
  private final @NotNull PsiElement myPsiElement;

  protected LspServerMethodWithPsiElement(@NotNull PsiElement psiElement) {
    myPsiElement = psiElement;
  }

  protected final @NotNull Project getProject() {
    return myPsiElement.getProject();
  }

  protected final boolean isValid() {
    return myPsiElement.isValid();
  }

  protected final @Nullable PsiFile getContainingFile() {
    return myPsiElement.getContainingFile();
  }

  protected final @NotNull PsiElement getPsiElement() {
    return myPsiElement;
  }

  protected final @Nullable TextDocumentPositionParams createPositionParams() {
    return createPositionParams(LspServerMethod::createPositionParams);
  }

  protected final @Nullable DefinitionParams createDefinitionParams() {
    return createPositionParams(LspServerMethod::createDefinitionParams);
  }

  protected final @Nullable HoverParams createHoverParams() {
    return createPositionParams(LspServerMethod::createHoverParams);
  }

  protected final <T extends TextDocumentPositionParams> @Nullable T createPositionParams(@NotNull TextDocumentPositionParamsFunction<T> paramsSupplier) {
    // Everything runs in one read action, so the validity checks and the offset computation see
    // the same PSI and document state.
    return ReadAction.compute(() -> {
      Project project = getProject();
      if (project.isDisposed() || !isValid()) {
        return null;
      }

      PsiFile psiFile = getContainingFile();
      if (psiFile == null) {
        return null;
      }

      Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
      if (document == null) {
        return null;
      }

      PsiElement psiElement = getPsiElement();
      TextRange textRange = psiElement.getTextRange();
      // a position inside the element; empty elements use their end offset
      int offset = textRange.getLength() < 1 ? textRange.getEndOffset() : textRange.getStartOffset() + 1;

      // For an element spanning 10 to 15 the offset is 11, one past its start; an empty element at
      // 10 uses 10.
      return paramsSupplier.compute(psiFile, document, offset);
    });
  }

  /**
   * Matches the shape of the static createXxxParams builders, so each can be passed as a method
   * reference.
   */
  protected interface TextDocumentPositionParamsFunction<T extends TextDocumentPositionParams> {
    T compute(@NotNull PsiFile psiFile, @NotNull Document document, int offset);
  }
}
