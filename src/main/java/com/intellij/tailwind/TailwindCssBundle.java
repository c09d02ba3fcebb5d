/*
 * Looks up a message by key in the messages.TailwindCssBundle resource bundle and fills its
 * placeholders with MessageFormat.
 */
package com.intellij.tailwind;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's messages, from messages/TailwindCssBundle.properties.
 */
public final class TailwindCssBundle {
  private static final String BUNDLE = "messages.TailwindCssBundle";

  private TailwindCssBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    // A missing key throws MissingResourceException. The bundle is fetched on every call and
    // relies on ResourceBundle's own cache.
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
