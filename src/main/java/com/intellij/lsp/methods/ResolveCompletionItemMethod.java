/*
 * Sends a completion-item resolve request for one item, so the server can fill in details left out
 * of the initial completion list. Instances come only from create, which wraps the given item.
 * invokeLanguageServerMethod sends that item unchanged. mapLanguageServerResponse passes the
 * server's item back as it is, including null, without merging it with the original.
 */
package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ResolveCompletionItemMethod extends LspServerMethodWithReturnValue<CompletionItem, CompletionItem> {
  /**
   * The item is sent to the server exactly as it was passed to create.
   */
  private final @NotNull CompletionItem myCompletionItem;

  private ResolveCompletionItemMethod(@NotNull CompletionItem completionItem) {
    myCompletionItem = completionItem;
  }

  @Override
  public @Nullable CompletableFuture<CompletionItem> invokeLanguageServerMethod(@NotNull LanguageServer languageServer,
                                                                                @NotNull LspServerDescriptor serverDescriptor) {
    return languageServer.getTextDocumentService().resolveCompletionItem(myCompletionItem);
  }

  @Override
  public @Nullable CompletionItem mapLanguageServerResponse(@Nullable CompletionItem completionItem,
                                                            @NotNull LspServerDescriptor serverDescriptor) {
    return completionItem;
  }

  public static @NotNull ResolveCompletionItemMethod create(@NotNull CompletionItem completionItem) {
    return new ResolveCompletionItemMethod(completionItem);
  }
}
