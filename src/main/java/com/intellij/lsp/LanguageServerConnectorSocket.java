/*
 * Reaches a server that already listens on a loopback port. open connects a socket to the
 * descriptor's port, both streams come from that socket, and close closes it, logging a failure as
 * a warning instead of throwing.
 */
package com.intellij.lsp;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

/**
 * Talks to a server that listens on a port of this machine's loopback address.
 */
final class LanguageServerConnectorSocket extends LanguageServerConnector {
  private static final Logger LOG = Logger.getInstance(LanguageServerConnectorSocket.class);
  private final @NotNull SocketModeDescriptor mySocketModeDescriptor;
  /**
   * Assigned by open; the stream getters and close assume that open has run.
   */
  private Socket mySocket;

  LanguageServerConnectorSocket(@NotNull LspServerDescriptor descriptor, @NotNull SocketModeDescriptor socketModeDescriptor) {
    super(descriptor);
    mySocketModeDescriptor = socketModeDescriptor;
  }

  @Override
  protected void open() throws IOException {
    // Throws an IOException when nothing listens on the port, so connect fails before any launcher
    // exists.
    mySocket = new Socket(InetAddress.getLoopbackAddress(), mySocketModeDescriptor.getPort());
  }

  @Override
  protected @NotNull InputStream getInputStream() throws IOException {
    return mySocket.getInputStream();
  }

  @Override
  protected @NotNull OutputStream getOutputStream() throws IOException {
    return mySocket.getOutputStream();
  }

  @Override
  protected void close() {
    try {
      // Closing a socket also closes both of its streams, which ends the launcher's read loop.
      mySocket.close();
    }
    catch (IOException e) {
      LOG.warn("Cannot close the socket: " + e.getMessage());
    }
  }
}
