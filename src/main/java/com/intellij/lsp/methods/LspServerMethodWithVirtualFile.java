/*
 * Holds the one file that a method concerns. It builds that file's identifier and URI by passing
 * the file to the static helpers of the same names, and gives a readable toString.
 */
package com.intellij.lsp.methods;

import com.intellij.openapi.vfs.VirtualFile;

import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;

/**
 * A notification about one file.
 */
public abstract class LspServerMethodWithVirtualFile extends LspServerMethodVoid {
  private final @NotNull VirtualFile myVirtualFile;

  protected LspServerMethodWithVirtualFile(@NotNull VirtualFile virtualFile) {
    myVirtualFile = virtualFile;
  }

  public final @NotNull VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  protected final @NotNull TextDocumentIdentifier createDocumentIdentifier() {
    return createDocumentIdentifier(myVirtualFile);
  }

  protected final @NotNull String createVirtualFileUri() {
    return createUri(myVirtualFile);
  }

  @Override
  public String toString() {
    // Names the concrete subclass and the file, for example DidCloseMethod(file), in logs.
    return getClass().getSimpleName() + "(" + myVirtualFile + ")";
  }
}
