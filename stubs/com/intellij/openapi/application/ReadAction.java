// Stand-in for the host editor's API: read actions; each document takes its own lock for reads.
package com.intellij.openapi.application;

import java.util.function.Supplier;

public final class ReadAction {
  public static void run(Runnable action) {
    action.run();
  }

  public static <T> T compute(Supplier<T> action) {
    return action.get();
  }
}
