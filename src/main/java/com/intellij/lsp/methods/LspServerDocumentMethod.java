/*
 * Adds the file's Document to the one-file method, so subclasses can build versioned identifiers
 * from both. The static create finds the file a document belongs to and passes the document and
 * the file to a factory, such as a subclass constructor.
 */
package com.intellij.lsp.methods;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.BiFunction;

import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A notification about a file's document.
 */
public abstract class LspServerDocumentMethod extends LspServerMethodWithVirtualFile {
  private final @NotNull Document myDocument;

  protected LspServerDocumentMethod(@NotNull VirtualFile virtualFile, @NotNull Document document) {
    super(virtualFile);
    myDocument = document;
  }

  protected final @NotNull Document getDocument() {
    return myDocument;
  }

  protected final @NotNull VersionedTextDocumentIdentifier createVersionedIdentifier() {
    return createVersionedIdentifier(myDocument, getVirtualFile());
  }

  /**
   * Null when the document belongs to no file.
   */
  protected static @Nullable <T> T create(@NotNull Document document, @NotNull BiFunction<Document, VirtualFile, T> factory) {
    // For a document with no file behind it, FileDocumentManager gives null and the factory is
    // never called.
    VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
    return virtualFile == null ? null : factory.apply(document, virtualFile);
  }
}
