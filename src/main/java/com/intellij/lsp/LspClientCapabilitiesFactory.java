/*
 * Builds a new ClientCapabilities object on each call, from fixed text document and workspace
 * settings that the client announces in initialize.
 */
package com.intellij.lsp;

import java.util.List;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.jetbrains.annotations.NotNull;

/**
 * What the client does: document sync, completion with resolve, hover, definition, diagnostics and
 * workspace configuration.
 */
final class LspClientCapabilitiesFactory {
  private final @NotNull LspServerDescriptor myDescriptor;

  LspClientCapabilitiesFactory(@NotNull LspServerDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @NotNull
  ClientCapabilities createClientCapabilities() {
    TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();
    // Turns off the willSave, willSaveWaitUntil and didSave notifications.
    textDocument.setSynchronization(new SynchronizationCapabilities(false, false, false));
    // Snippet support is off, so completion items are expected to contain plain text.
    CompletionItemCapabilities completionItem = new CompletionItemCapabilities(false);
    // Only detail and documentation may be left out of completion items and filled in later by
    // completionItem/resolve.
    completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(List.of("detail", "documentation")));
    textDocument.setCompletion(new CompletionCapabilities(completionItem));
    // The order gives the preference: markdown first, plain text as the fallback.
    textDocument.setHover(new HoverCapabilities(List.of(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT), false));
    textDocument.setDefinition(new DefinitionCapabilities(false));
    textDocument.setPublishDiagnostics(new PublishDiagnosticsCapabilities());
    WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
    // Lets the server ask for settings through workspace/configuration, which
    // LspLanguageClient.configuration answers.
    workspace.setConfiguration(true);
    // The third argument holds experimental capabilities and is left null.
    return new ClientCapabilities(workspace, textDocument, null);
  }
}
