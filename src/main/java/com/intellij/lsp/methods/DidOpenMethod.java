/*
 * Sends an LSP didOpen notification carrying a file's URI, its language id and the full current
 * text of its document. The factory looks up the document for the file and returns null with a
 * warning when there is none. As a result, every instance holds a document.
 */
package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DidOpenMethod extends LspServerDocumentMethod {
  private static final Logger LOG = Logger.getInstance(DidOpenMethod.class);

  @NotNull
  private final String myLanguageId;

  private DidOpenMethod(@NotNull VirtualFile virtualFile, @NotNull Document document, @NotNull String languageId) {
    super(virtualFile, document);
    myLanguageId = languageId;
  }

  @Override
  public void invoke(@NotNull LanguageServer languageServer, @NotNull LspServerDescriptor serverDescriptor) {
    // The document's modification stamp, narrowed to int, serves as the version number. The whole
    // text is sent rather than a changed range.
    languageServer.getTextDocumentService().didOpen(
      new DidOpenTextDocumentParams(
        new TextDocumentItem(
          createVirtualFileUri(),
          myLanguageId,
          (int)getDocument().getModificationStamp(),
          getDocument().getText()
        )
      )
    );
  }

  @Nullable
  public static DidOpenMethod create(@NotNull VirtualFile virtualFile, @NotNull String languageId) {
    final Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    // Returning null lets callers skip the notification instead of sending one that has no text.
    if (document == null) {
      LOG.warn("No document for a " + virtualFile);
      return null;
    }
    return new DidOpenMethod(virtualFile, document, languageId);
  }
}
