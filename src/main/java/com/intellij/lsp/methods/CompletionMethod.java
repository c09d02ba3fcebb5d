/*
 * Builds an LSP textDocument/completion request from the platform's completion parameters and
 * flattens the server's reply into a plain item list. The request carries the file identifier, the
 * caret position in the editor document, and a context whose trigger kind depends on the character
 * just before the caret. The server may answer with either a bare list or a CompletionList, and in
 * both cases the caller receives only the items.
 */
package com.intellij.lsp.methods;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.lsp.LspServerDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionContext;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CompletionMethod extends LspServerMethodWithReturnValue<Either<List<CompletionItem>, CompletionList>, List<CompletionItem>> {

  /**
   * Every part of the request reads from this object: the original file, the editor document and
   * the caret offset.
   */
  @NotNull
  private final CompletionParameters myCompletionParameters;

  private CompletionMethod(@NotNull CompletionParameters completionParameters) {
    myCompletionParameters = completionParameters;
  }

  @Nullable
  @Override
  public CompletableFuture<Either<List<CompletionItem>, CompletionList>> invokeLanguageServerMethod(@NotNull LanguageServer languageServer,
                                                                                                    @NotNull LspServerDescriptor serverDescriptor) {
    return languageServer.getTextDocumentService().completion(createCompletionParams(serverDescriptor));
  }

  @NotNull
  private CompletionParams createCompletionParams(@NotNull LspServerDescriptor lspServerDescriptor) {
    return new CompletionParams(
      createDocumentIdentifier(myCompletionParameters.getOriginalFile().getVirtualFile()),
      createPosition(myCompletionParameters.getEditor().getDocument(), myCompletionParameters.getOffset()),
      createContext(lspServerDescriptor)
    );
  }

  @NotNull
  private CompletionContext createContext(@NotNull LspServerDescriptor lspServerDescriptor) {
    Editor editor = myCompletionParameters.getEditor();
    Document document = editor.getDocument();
    CharSequence text = document.getCharsSequence();
    int offset = myCompletionParameters.getOffset();
    // Stays zero when no character precedes the caret, which covers an empty document or a caret
    // at offset 0.
    char completionCharacter = 0;
    // An offset at or past the end falls back to the last character, so charAt never reads out of
    // range. For example, text "a." with offset 2 yields '.', while offset 1 takes the else branch
    // and yields 'a'.
    if (text.length() > 0 && offset >= text.length()) {
      completionCharacter = text.charAt(text.length() - 1);
    } else if (offset > 0) {
      completionCharacter = text.charAt(offset - 1);
    }
    // Only a character the server declares as a trigger is reported as TriggerCharacter along with
    // the character itself; otherwise the request is marked as an explicit invocation.
    return lspServerDescriptor.isCompletionTriggerCharacter(completionCharacter)
           ? new CompletionContext(CompletionTriggerKind.TriggerCharacter, String.valueOf(completionCharacter))
           : new CompletionContext(CompletionTriggerKind.Invoked);
  }

  @Override
  public @Nullable List<CompletionItem> mapLanguageServerResponse(@Nullable Either<List<CompletionItem>, CompletionList> completionListWrapper, @NotNull LspServerDescriptor serverDescriptor) {
    if (completionListWrapper == null) {
      return null;
    }
    // getLeft is null when the server answered with a CompletionList, so the bare-list form is
    // tried first.
    List<CompletionItem> completionItems = completionListWrapper.getLeft();
    if (completionItems != null) {
      return completionItems;
    }
    // Only the CompletionList's items are returned; its other fields do not reach the caller.
    return completionListWrapper.getRight().getItems();
  }

  @Contract("null->null")
  @Nullable
  public static CompletionMethod create(@Nullable CompletionParameters completionParameters) {
    // A null parameter object yields no method, as the declared contract states.
    return completionParameters == null ? null : new CompletionMethod(completionParameters);
  }
}
