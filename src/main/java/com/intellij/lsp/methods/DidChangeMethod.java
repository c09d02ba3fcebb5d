package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends one textDocument/didChange notification for a single document event.
 */
public final class DidChangeMethod extends LspServerDocumentMethod {
  
  private static final Logger LOG = Logger.getInstance(DidChangeMethod.class);

  @NotNull
  private final DocumentEvent myDocumentEvent;

  /**
   * The changed range of the text before the change. It is taken here, as the method is made before
   * the change (in beforeDocumentChange) and runs after it.
   */
  @NotNull
  private final Range myOldRange;

  private DidChangeMethod(@NotNull DocumentEvent documentEvent, @NotNull Document document, @NotNull VirtualFile virtualFile) {
    super(virtualFile, document);
    myDocumentEvent = documentEvent;
    myOldRange = createRange(document, documentEvent.getOffset(), documentEvent.getOldLength());
  }

  @Override
  public void invoke(@NotNull LanguageServer languageServer, @NotNull LspServerDescriptor serverDescriptor) {
    final ServerCapabilities capabilities = serverDescriptor.getServerCapabilities();
    // Before the server is initialized there are no capabilities. The change is then dropped with
    // a warning and is not queued.
    if (capabilities == null) {
      LOG.warn("Server is not yet initialized or not running");
      return;
    }
    Either<TextDocumentSyncKind, TextDocumentSyncOptions> syncType = capabilities.getTextDocumentSync();
    // The kind comes alone or inside the options; a server that gives neither wants no changes.
    TextDocumentSyncKind syncTypeKind = syncType == null ? null : syncType.isLeft() ? syncType.getLeft() : syncType.getRight().getChange();

    // None, or no kind at all, means the server does not want change notifications.
    if (syncTypeKind == null || syncTypeKind == TextDocumentSyncKind.None) {
      return;
    }

    languageServer.getTextDocumentService().didChange(
      new DidChangeTextDocumentParams(
        createVersionedIdentifier(),
        Collections.singletonList(createDocumentContentChangeEvent(myDocumentEvent, myOldRange, syncTypeKind))
      )
    );
  }

  @Contract("null->null")
  @Nullable
  public static DidChangeMethod create(@Nullable DocumentEvent documentEvent) {
    // An event whose old and new fragments are equal yields no method, so edits that change
    // nothing never reach the server.
    return documentEvent != null && !StringUtil.equals(documentEvent.getOldFragment(), documentEvent.getNewFragment())
           ? create(documentEvent.getDocument(), (document, virtualFile) -> new DidChangeMethod(documentEvent, document, virtualFile))
           : null;
  }
}
