/*
 * Default settings the Tailwind language server receives: the whole tree is sent as initialization
 * options, and the nested Editor and TailwindCSS objects answer per-section configuration
 * requests.
 */
package com.intellij.tailwind.lsp;

@SuppressWarnings("unused")
class TailwindInitializationOptions {
  /**
   * No Java code reads these fields; their names and values form the payload sent to the server.
   */
  private final Object userLanguages = new Object();
  private final Configuration configuration = new Configuration();

  private static class Configuration {
    private final Editor editor = new Editor();
    private final TailwindCSS tailwindCSS = new TailwindCSS();
  }

  static class Editor {
    private final int tabSize = 4;
  }

  static class TailwindCSS {
    private final boolean emmetCompletions = false;
    private final Object includeLanguages = new Object();
    private final boolean colorDecorators = false;
    private final boolean validate = false;
    private final Object experimental = new Object();
    private final boolean showPixelEquivalents = false;
    private final int rootFontSize = 16;
  }
}
