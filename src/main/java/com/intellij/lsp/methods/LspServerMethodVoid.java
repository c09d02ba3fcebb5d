/*
 * Base for LSP calls that return no result. Because it is a BiConsumer, an instance can be passed
 * wherever a consumer of a server and its descriptor is expected. Subclasses implement invoke, and
 * the final accept only forwards to it.
 */
package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;

import java.util.function.BiConsumer;

import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;

public abstract class LspServerMethodVoid extends LspServerMethod implements BiConsumer<LanguageServer, LspServerDescriptor> {
  public abstract void invoke(@NotNull LanguageServer languageServer, @NotNull LspServerDescriptor serverDescriptor);

  @Override
  public final void accept(@NotNull LanguageServer languageServer, @NotNull LspServerDescriptor serverDescriptor) {
    invoke(languageServer, serverDescriptor);
  }
}
