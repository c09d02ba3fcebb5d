// Stand-in for the host editor's API: a subscription to the message bus.
package com.intellij.util.messages;

public interface MessageBusConnection {
  <L> void subscribe(Topic<L> topic, L handler);
}
