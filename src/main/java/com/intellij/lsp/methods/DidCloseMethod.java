/*
 * Sends the LSP didClose notification for a single virtual file, using the document identifier
 * built by the base class.
 */
package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;
import com.intellij.openapi.vfs.VirtualFile;

import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DidCloseMethod extends LspServerMethodWithVirtualFile {

  private DidCloseMethod(@NotNull VirtualFile virtualFile) {
    super(virtualFile);
  }

  @Override
  public void invoke(@NotNull LanguageServer languageServer, @NotNull LspServerDescriptor serverDescriptor) {
    // This is a notification, so nothing comes back from the server and no server capability is
    // checked first.
    languageServer.getTextDocumentService().didClose(new DidCloseTextDocumentParams(createDocumentIdentifier()));
  }

  @Contract("null->null;!null->!null")
  @Nullable
  public static DidCloseMethod create(@Nullable VirtualFile virtualFile) {
    // A null file gives null and a non-null file always gives a method, matching the contract.
    return virtualFile == null ? null : new DidCloseMethod(virtualFile);
  }
}
