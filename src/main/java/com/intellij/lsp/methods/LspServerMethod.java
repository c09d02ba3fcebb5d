/*
 * Static helpers that convert between the IDE's model and LSP protocol values. They map virtual
 * files to URIs and back, and document offsets to zero-based line/character positions and back.
 * They also build ranges, versioned identifiers, content-change events and position-based request
 * params. createUri and findFileByUri form a round trip, as do createPosition and
 * getElementByLocation. Subclasses build requests from these helpers rather than constructing
 * protocol objects directly.
 */
package com.intellij.lsp.methods;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.net.URI;

import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LspServerMethod {
  private static final Logger LOG = Logger.getInstance(LspServerMethod.class);

  protected static @Nullable PsiElement getElementByLocation(@NotNull Project project,
                                                             @NotNull Location location) {
    // PSI and document lookups run inside a read action, so this may be called from any thread.
    return ReadAction.compute(() -> {
      VirtualFile virtualFile = findFileByUri(location.getUri());
      if (virtualFile == null || !virtualFile.isValid()) return null;

      PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
      if (psiFile == null) return null;

      Position startPosition = location.getRange().getStart();
      int line = startPosition.getLine();
      // A start line of -1 is taken to mean the location names the whole file, so the file itself
      // is returned.
      if (line == -1) return psiFile;

      Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
      if (document == null) return null;

      // For example, a start at character 5 on a line beginning at offset 40 gives offset 45. This
      // adds directly because LSP characters count UTF-16 units, the same units Java chars use.
      int offset = document.getLineStartOffset(line) + startPosition.getCharacter();
      return psiFile.findElementAt(offset);
    });
  }

  public static @NotNull String createUri(@NotNull VirtualFile virtualFile) {
    // File.toURI yields a file: URI with an absolute, percent-encoded path.
    return new File(virtualFile.getPath()).toURI().toString();
  }

  /**
   * The file a server's URI names. Its path comes percent-encoded, as createUri writes it, and getPath() decodes it.
   */
  public static @Nullable VirtualFile findFileByUri(@NotNull String uriString) {
    // URI.create throws IllegalArgumentException for a malformed string. URIs with any scheme
    // other than file give null.
    URI uri = URI.create(uriString);
    return "file".equals(uri.getScheme()) ? LocalFileSystem.getInstance().findFileByPath(uri.getPath()) : null;
  }

  protected static @NotNull VersionedTextDocumentIdentifier createVersionedIdentifier(@NotNull Document document,
                                                                                      @NotNull VirtualFile virtualFile) {
    // The long modification stamp is narrowed to int, which keeps only its low 32 bits.
    return new VersionedTextDocumentIdentifier(createUri(virtualFile), (int)document.getModificationStamp());
  }

  /**
   * {@code oldRange} is the changed range of the text before the change, which the document no longer holds.
   */
  protected static @NotNull TextDocumentContentChangeEvent createDocumentContentChangeEvent(@NotNull DocumentEvent documentEvent,
                                                                                            @NotNull Range oldRange,
                                                                                            @NotNull TextDocumentSyncKind syncKind) {
    // Incremental mode sends the old range, the old length and the inserted text. Full mode, and
    // any unknown mode after an error is logged, falls through to sending the whole current text.
    switch (syncKind) {
      case Incremental -> {
        return new TextDocumentContentChangeEvent(
          oldRange,
          documentEvent.getOldLength(),
          documentEvent.getNewFragment().toString()
        );
      }
      case Full -> {
        break;
      }
      default -> {
        LOG.error("Unknown sync kind: " + syncKind + " falling back to " + TextDocumentSyncKind.Full);
      }
    }

    return new TextDocumentContentChangeEvent(documentEvent.getDocument().getText());
  }

  protected static @NotNull Range createRange(@NotNull Document document, int startOffset, int length) {
    // The end position is computed from startOffset + length, so a zero length gives a range whose
    // start and end are equal.
    return new Range(createPosition(document, startOffset), createPosition(document, startOffset + length));
  }

  protected static @NotNull Position createPosition(@NotNull Document document, int offset) {
    int line = document.getLineNumber(offset);

    // Line and character are both zero-based; offset 45 on a line starting at 40 gives character
    // 5.
    return new Position(line, offset - document.getLineStartOffset(line));
  }

  protected static @NotNull TextDocumentPositionParams createPositionParams(@NotNull PsiFile psiFile,
                                                                            @NotNull Document document,
                                                                            int offset) {
    // This and the two factories below share one signature, so they can be passed as method
    // references to TextDocumentPositionParamsFunction.
    return new TextDocumentPositionParams(
      createDocumentIdentifier(psiFile.getVirtualFile()),
      createPosition(document, offset)
    );
  }

  protected static @NotNull DefinitionParams createDefinitionParams(@NotNull PsiFile psiFile,
                                                                    @NotNull Document document,
                                                                    int offset) {
    return new DefinitionParams(
      createDocumentIdentifier(psiFile.getVirtualFile()),
      createPosition(document, offset)
    );
  }

  protected static @NotNull HoverParams createHoverParams(@NotNull PsiFile psiFile,
                                                          @NotNull Document document,
                                                          int offset) {
    return new HoverParams(
      createDocumentIdentifier(psiFile.getVirtualFile()),
      createPosition(document, offset)
    );
  }

  /**
   * Carries no version, unlike createVersionedIdentifier, for requests that only need to name the
   * file.
   */
  protected static @NotNull TextDocumentIdentifier createDocumentIdentifier(@NotNull VirtualFile virtualFile) {
    return new TextDocumentIdentifier(createUri(virtualFile));
  }
}
