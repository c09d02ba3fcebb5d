// Stand-in for the host editor's API: delivers each message to the handlers subscribed to its topic.
package com.intellij.util.messages;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> myHandlers = new ConcurrentHashMap<>();

  public MessageBusConnection connect() {
    return new MessageBusConnection() {
      @Override
      public <L> void subscribe(Topic<L> topic, L handler) {
        // Handlers are never removed; the platform drops them when the connection is disconnected
        // or disposed.
        myHandlers.computeIfAbsent(topic, it -> new CopyOnWriteArrayList<>()).add(handler);
      }
    };
  }

  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      for (Object handler : myHandlers.getOrDefault(topic, List.of())) {
        method.invoke(handler, args);
      }
      return null;
    }));
  }
}
