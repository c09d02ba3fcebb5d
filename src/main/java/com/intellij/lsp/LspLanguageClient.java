/*
 * Serves as the launcher's local service. Diagnostics the server publishes are stored per file in
 * a concurrent map and the manager is told about the file. Highlighting later calls
 * processDiagnostics, which turns the stored list into highlight infos against the document's
 * current text. Requests from the server are answered at once: configuration comes from the
 * descriptor, registration and message requests get empty answers, and messages go to the log.
 * dropDiagnostics forgets a file's list.
 */
package com.intellij.lsp;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.lsp.methods.LspServerMethod;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.services.LanguageClient;
import org.jetbrains.annotations.NotNull;

/**
 * The client side of a server connection: answers the server's requests and keeps the diagnostics
 * it publishes for each file until they are turned into highlighting.
 */
class LspLanguageClient implements LanguageClient {
  private static final Logger LOG = Logger.getInstance(LspLanguageClient.class);
  private final @NotNull LspServerDescriptor myDescriptor;
  /**
   * The launcher's reader thread writes here while highlighting threads read. Each publish
   * replaces the file's whole list.
   */
  private final @NotNull Map<VirtualFile, List<Diagnostic>> myDiagnostics = new ConcurrentHashMap<>();

  LspLanguageClient(@NotNull LspServerDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @Override
  public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
    VirtualFile file = LspServerMethod.findFileByUri(diagnostics.getUri());
    // Diagnostics whose URI matches no virtual file are dropped, not stored.
    if (file == null) return;
    myDiagnostics.put(file, diagnostics.getDiagnostics());
    // The manager is told only after the map has been updated, so anything it triggers already
    // sees the new list.
    myDescriptor.getManager().diagnosticReceived(file);
  }

  void processDiagnostics(@NotNull Document document, @NotNull VirtualFile file, @NotNull Consumer<? super HighlightInfo> consumer) {
    // A file with no stored list yields no highlights.
    for (Diagnostic diagnostic : myDiagnostics.getOrDefault(file, List.of())) {
      // A diagnostic without a severity counts as an error. The other levels move one step down
      // the platform's scale: Information becomes a weak warning and Hint becomes information.
      HighlightInfoType type = diagnostic.getSeverity() == null ? HighlightInfoType.ERROR : switch (diagnostic.getSeverity()) {
        case Error -> HighlightInfoType.ERROR;
        case Warning -> HighlightInfoType.WARNING;
        case Information -> HighlightInfoType.WEAK_WARNING;
        case Hint -> HighlightInfoType.INFORMATION;
      };
      consumer.accept(HighlightInfo.newHighlightInfo(type)
                        .range(getOffset(document, diagnostic.getRange().getStart()), getOffset(document, diagnostic.getRange().getEnd()))
                        .descriptionAndTooltip(diagnostic.getMessage())
                        .create());
    }
  }

  private static int getOffset(@NotNull Document document, @NotNull Position position) {
    // The diagnostics may be older than the text: a position past its end stands for its end.
    if (position.getLine() > document.getLineNumber(document.getTextLength())) return document.getTextLength();
    return Math.min(document.getLineStartOffset(position.getLine()) + position.getCharacter(), document.getTextLength());
  }

  void dropDiagnostics(@NotNull VirtualFile file) {
    // Until the server publishes again, highlighting finds no list for the file and shows nothing
    // from this server.
    myDiagnostics.remove(file);
  }

  @Override
  public CompletableFuture<List<Object>> configuration(ConfigurationParams configurationParams) {
    return CompletableFuture.completedFuture(myDescriptor.configuration(configurationParams));
  }

  @Override
  public CompletableFuture<Void> registerCapability(RegistrationParams params) {
    // Dynamic registrations get an empty answer and are not recorded.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void telemetryEvent(Object object) {
  }

  @Override
  public void showMessage(MessageParams messageParams) {
    LOG.info(myDescriptor + ": " + messageParams.getMessage());
  }

  @Override
  public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
    // The request is logged like a plain message and answered with null, which means no action was
    // chosen.
    showMessage(requestParams);
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void logMessage(MessageParams message) {
    // Log messages go to debug level, below the info level that showMessage uses.
    LOG.debug(myDescriptor + ": " + message.getMessage());
  }
}
