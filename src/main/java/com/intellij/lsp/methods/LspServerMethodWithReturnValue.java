package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request whose answer of type S from the server is mapped to a value P for the platform.
 */
public abstract class LspServerMethodWithReturnValue<S, P> extends LspServerMethod {
  /**
   * Null means that no request was sent.
   */
  public abstract @Nullable CompletableFuture<S> invokeLanguageServerMethod(@NotNull LanguageServer languageServer,
                                                                            @NotNull LspServerDescriptor serverDescriptor);

  public abstract @Nullable P mapLanguageServerResponse(@Nullable S response, @NotNull LspServerDescriptor serverDescriptor);
}
