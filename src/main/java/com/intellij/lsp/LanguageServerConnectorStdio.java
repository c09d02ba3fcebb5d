/*
 * Starts the server as a child process from the descriptor's command line and speaks the protocol
 * over the process's standard output and input. A pooled thread copies the process's standard
 * error into the debug log. close ends the process and waits for it to exit.
 */
package com.intellij.lsp;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the server's process and talks to it over its standard streams.
 */
final class LanguageServerConnectorStdio extends LanguageServerConnector {
  private static final Logger LOG = Logger.getInstance(LanguageServerConnectorStdio.class);
  private Process myProcess;

  LanguageServerConnectorStdio(@NotNull LspServerDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  protected void open() throws ExecutionException {
    // Throws when the process cannot be started, so connect fails before any stream is read.
    myProcess = myDescriptor.createStdioServerStartingCommandLine().createProcess();
    // The server's standard error is drained to the log, so that a full pipe never blocks it.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try (BufferedReader reader = myProcess.errorReader()) {
        // The stream ends when the process closes its error output, for example when it exits, and
        // that ends this thread too.
        reader.lines().forEach(line -> LOG.debug(line));
      }
      catch (IOException ignore) {
      }
    });
  }

  @Override
  protected @NotNull InputStream getInputStream() {
    return myProcess.getInputStream();
  }

  @Override
  protected @NotNull OutputStream getOutputStream() {
    return myProcess.getOutputStream();
  }

  @Override
  protected void close() {
    // destroy asks the process to end, and waitFor blocks until it has exited, so normally no
    // server process is left once close returns.
    myProcess.destroy();
    try {
      myProcess.waitFor();
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so callers still see it; close then returns without having
      // waited for the exit.
      Thread.currentThread().interrupt();
    }
  }
}
