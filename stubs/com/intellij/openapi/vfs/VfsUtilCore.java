// Stand-in for the host editor's API: file URL helpers.
package com.intellij.openapi.vfs;

public final class VfsUtilCore {
  /**
   * "file:///x" (or "file:/x") gives "/x".
   */
  public static String urlToPath(String url) {
    if (url == null || !url.startsWith("file:")) return url;
    String path = url.substring("file:".length());
    return path.startsWith("//") ? path.substring(2) : path;
  }
}
