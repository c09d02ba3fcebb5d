package com.intellij.lsp;

/**
 * How to reach a server over TCP: the port of a server listening on this machine's loopback address.
 */
public final class SocketModeDescriptor {
  private final int myPort;

  public SocketModeDescriptor(int port) {
    myPort = port;
  }

  public int getPort() {
    return myPort;
  }
}
