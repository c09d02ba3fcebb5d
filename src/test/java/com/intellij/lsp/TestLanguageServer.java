/*
 * Runs one LSP4J server for the whole test JVM, listening on a loopback port that the OS picks,
 * and gives each accepted connection its own launcher. The client of the most recent connection is
 * the one that diagnostics go to. Provider points descriptors at that port through socket mode,
 * except for a root named "broken". The server records what clients send into the public lists,
 * and answers hover and definition requests with whatever the tests last stored in the volatile
 * fields. The same object also serves as the text document service and the workspace service.
 */
package com.intellij.lsp;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.*;

/**
 * A language server on a loopback port, for the jobs of the generic client that the Tailwind server
 * never triggers. On didOpen it publishes an error and a warning for the file.
 */
final class TestLanguageServer implements LanguageServer, TextDocumentService, WorkspaceService {
  /**
   * Created eagerly when the class loads, so the socket and the accept thread exist before any
   * descriptor asks for the port.
   */
  static final TestLanguageServer SERVER = new TestLanguageServer();
  /**
   * Port 0 lets the OS choose a free port; getLocalPort gives the actual one.
   */
  final ServerSocket serverSocket;
  /**
   * Copy-on-write lists, because LSP4J adds to them on its listener threads while a test thread
   * reads them.
   */
  final List<String> languageIds = new CopyOnWriteArrayList<>();
  final List<CompletionContext> completionContexts = new CopyOnWriteArrayList<>();
  final List<TextDocumentContentChangeEvent> changes = new CopyOnWriteArrayList<>();
  /**
   * Volatile because a test writes hover and definition on its own thread while the JSON-RPC
   * thread reads them; a null value is sent back as a null result.
   */
  volatile Hover hover;
  volatile Either<List<? extends Location>, List<? extends LocationLink>> definition;
  /**
   * Only the proxy of the latest connection is kept, so an earlier client stops getting
   * diagnostics once another one connects.
   */
  private volatile LanguageClient client;

  private TestLanguageServer() {
    try {
      serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // Loops until accept throws, for example after the socket is closed, and then ends the thread.
    Thread thread = new Thread(() -> {
      while (true) {
        try {
          Socket socket = serverSocket.accept();
          Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(this, socket.getInputStream(), socket.getOutputStream());
          client = launcher.getRemoteProxy();
          // startListening listens on a thread of its own, so the loop goes straight back to
          // accept the next connection.
          launcher.startListening();
        }
        catch (IOException e) {
          return;
        }
      }
    });
    // A daemon thread, so the accept loop never keeps the test JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Hands in a descriptor per directory, as another plug-in would. A directory named "broken" gets
   * a server that ends a moment after it starts, without answering; one named "delayed" stops a
   * second after its last file closes.
   */
  public static final class Provider implements LspServerSupportProvider {
    @Override
    public LspServerDescriptor getServerDescriptor(Project project, VirtualFile file) {
      return new LspServerDescriptorBase(project, file.getParent()) {
        @Override
        public GeneralCommandLine createStdioServerStartingCommandLine() {
          // A process that exits on its own after 0.3 seconds and never speaks LSP.
          return new GeneralCommandLine("sleep", "0.3");
        }

        @Override
        public SocketModeDescriptor getSocketModeDescriptor() {
          // Null means no socket mode for a root named "broken"; every other root gets the shared
          // SERVER's port, so all of them talk to one instance.
          return getRoot().getName().equals("broken") ? null : new SocketModeDescriptor(SERVER.serverSocket.getLocalPort());
        }

        @Override
        public int getServerStopTimeout() {
          // 1 for a root named "delayed", 0 for every other root.
          return getRoot().getName().equals("delayed") ? 1 : 0;
        }
      };
    }
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
    ServerCapabilities capabilities = new ServerCapabilities();
    TextDocumentSyncOptions sync = new TextDocumentSyncOptions();
    // Incremental sync makes the client send ranged edits, which didChange stores as they arrive.
    sync.setChange(TextDocumentSyncKind.Incremental);
    capabilities.setTextDocumentSync(sync);
    // True turns on resolve support, and "." is the only trigger character; completionContexts
    // lets a test see how each request was triggered.
    capabilities.setCompletionProvider(new CompletionOptions(true, List.of(".")));
    capabilities.setHoverProvider(true);
    capabilities.setDefinitionProvider(true);
    return CompletableFuture.completedFuture(new InitializeResult(capabilities));
  }

  @Override
  public void didOpen(DidOpenTextDocumentParams params) {
    // The language ID is recorded before the diagnostics go out, so a test that has seen the
    // diagnostics can also read the ID.
    languageIds.add(params.getTextDocument().getLanguageId());
    client.publishDiagnostics(new PublishDiagnosticsParams(params.getTextDocument().getUri(), List.of(
      new Diagnostic(new Range(new Position(0, 2), new Position(0, 5)), "bad", DiagnosticSeverity.Error, "test"),
      new Diagnostic(new Range(new Position(1, 0), new Position(1, 3)), "odd", DiagnosticSeverity.Warning, "test"))));
  }

  @Override
  public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
    completionContexts.add(params.getContext());
    // Always answers with one item labelled "item", whatever the position or prefix.
    return CompletableFuture.completedFuture(Either.forLeft(List.of(new CompletionItem("item"))));
  }

  @Override
  public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem unresolved) {
    // A null result, so resolving adds nothing to the item.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<Hover> hover(HoverParams params) {
    return CompletableFuture.completedFuture(hover);
  }

  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {
    return CompletableFuture.completedFuture(definition);
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Does nothing, so the shared server and its accept thread keep running for later tests.
   */
  @Override
  public void exit() {
  }

  @Override
  public TextDocumentService getTextDocumentService() {
    return this;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return this;
  }

  @Override
  public void didChange(DidChangeTextDocumentParams params) {
    // Keeps every change event of each notification, in arrival order; no text is updated from
    // them.
    changes.addAll(params.getContentChanges());
  }

  @Override
  public void didClose(DidCloseTextDocumentParams params) {
  }

  @Override
  public void didSave(DidSaveTextDocumentParams params) {
  }

  @Override
  public void didChangeConfiguration(DidChangeConfigurationParams params) {
  }

  @Override
  public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
  }
}
