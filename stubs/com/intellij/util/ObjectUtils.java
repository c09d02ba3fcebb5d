// Stand-in for the host editor's API: null-handling helpers.
package com.intellij.util;

import java.util.function.Consumer;
import java.util.function.Function;

public final class ObjectUtils {
  public static <T> T notNull(T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static <T, R> R doIfNotNull(T value, Function<? super T, ? extends R> function) {
    return value == null ? null : function.apply(value);
  }

  public static <T> void consumeIfNotNull(T value, Consumer<? super T> consumer) {
    if (value != null) consumer.accept(value);
  }
}
