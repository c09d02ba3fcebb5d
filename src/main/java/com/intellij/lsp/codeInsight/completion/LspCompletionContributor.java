/*
 * Bridges editor completion to language servers. For each server descriptor attached to the file
 * that opts into generic completion, it fetches completion items and passes them to the result
 * set. It also decides whether a typed character should open the completion popup. Both paths walk
 * the descriptors from LspServerManager and check for cancellation between servers.
 */
package com.intellij.lsp.codeInsight.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.lsp.LspServerDescriptor;
import com.intellij.lsp.LspServerManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Feeds completion items of LSP servers that use generic completion into the default completion infrastructure.
 */
public final class LspCompletionContributor extends CompletionContributor implements DumbAware {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {

    final PsiFile originalFile = parameters.getOriginalFile();
    for (final LspServerDescriptor serverDescriptor : LspServerManager.getServerDescriptors(originalFile)) {
      if (serverDescriptor.useGenericCompletion()) {
        // Checked before each server request, so a cancelled completion stops before the next
        // server is contacted.
        ProgressManager.checkCanceled();
        serverDescriptor.processCompletionItems(result, serverDescriptor.getCompletionItems(parameters));
      }
    }
  }

  @Override
  public boolean invokeAutoPopup(@NotNull PsiElement position, char typeChar) {
    for (final LspServerDescriptor serverDescriptor : LspServerManager.getServerDescriptors(position)) {
      ProgressManager.checkCanceled();
      // The first generic-completion server that accepts the typed character opens the popup, and
      // later servers are not asked.
      if (serverDescriptor.useGenericCompletion() && serverDescriptor.shouldInvokeGenericCompletion(position, typeChar)) {
        return true;
      }
    }
    // Reached when no server claimed the character, including when the element has no descriptors
    // at all.
    return false;
  }
}
