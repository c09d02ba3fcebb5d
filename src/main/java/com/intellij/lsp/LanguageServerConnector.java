/*
 * Opens a connection through streams that subclasses supply, connects the descriptor's client and
 * a proxy for the server with an lsp4j launcher, and blocks until the server answers initialize.
 * Each subclass implements open, the two stream getters and close. connect calls open first, so
 * the getters can rely on what open sets up. The server proxy, client and capabilities are
 * assigned during connect and read through the getters afterwards. disconnect cancels the read
 * loop and then calls close.
 */
package com.intellij.lsp;

import com.intellij.execution.ExecutionException;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Connects to a language server over a pair of streams and performs the initialize handshake.
 */
abstract class LanguageServerConnector {
  protected final @NotNull LspServerDescriptor myDescriptor;
  private LspLanguageClient myLanguageClient;
  private LanguageServer myLanguageServer;
  private ServerCapabilities myServerCapabilities;
  /**
   * Future of the launcher's read loop: it completes when the server's output ends, and cancelling
   * it stops the reading.
   */
  private Future<Void> myListening;

  protected LanguageServerConnector(@NotNull LspServerDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  protected abstract void open() throws ExecutionException, IOException;

  protected abstract @NotNull InputStream getInputStream() throws IOException;

  protected abstract @NotNull OutputStream getOutputStream() throws IOException;

  protected abstract void close();

  /**
   * Stops listening to the server before the connection is closed.
   */
  final void disconnect() {
    // Null when connect never reached startListening, for example when open threw. cancel(true)
    // asks for the reader thread to be interrupted before the streams are closed.
    if (myListening != null) myListening.cancel(true);
    close();
  }

  @NotNull
  LanguageServerConnector connect() throws Exception {
    // Must come before the stream getters, which read what open creates.
    open();
    myLanguageClient = myDescriptor.createLanguageClient();
    Launcher<? extends LanguageServer> launcher = new Launcher.Builder<LanguageServer>()
      .setLocalService(myLanguageClient)
      .setRemoteInterface(myDescriptor.getServerClass())
      .setInput(getInputStream())
      .setOutput(getOutputStream())
      .setExecutorService(AppExecutorUtil.getAppExecutorService())
      .create();
    // Reading starts before the first request is sent, so the answer to initialize can arrive.
    myListening = launcher.startListening();
    myLanguageServer = launcher.getRemoteProxy();
    CompletableFuture<InitializeResult> initialize = myLanguageServer.initialize(myDescriptor.createInitializeParams());
    // Listening ends when the server closes its output, as when its process ends; no answer can come then.
    AppExecutorUtil.getAppExecutorService().execute(() -> {
      try {
        myListening.get();
      }
      catch (Exception ignore) {
      }
      // completeExceptionally has no effect on a future that has already completed. This step only
      // fails a handshake that is still pending, which unblocks the get below.
      initialize.completeExceptionally(new IOException("The language server closed the connection"));
    });
    // Blocks the calling thread until the answer comes. A failure, including the IOException set
    // above, arrives wrapped in java.util.concurrent.ExecutionException, not the platform
    // ExecutionException imported here.
    myServerCapabilities = initialize.get().getCapabilities();
    // The protocol requires the initialized notification to follow the answer to initialize, never
    // to come before it.
    myLanguageServer.initialized(new InitializedParams());
    return this;
  }

  @Nullable
  LanguageServer getLanguageServer() {
    return myLanguageServer;
  }

  @NotNull
  LspLanguageClient getLanguageClient() {
    return myLanguageClient;
  }

  @Nullable
  ServerCapabilities getServerCapabilities() {
    return myServerCapabilities;
  }
}
