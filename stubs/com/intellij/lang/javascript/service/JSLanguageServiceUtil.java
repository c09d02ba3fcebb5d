// Stand-in for the host editor's API: files shipped with a plug-in.
package com.intellij.lang.javascript.service;

import java.io.File;
import java.net.URISyntaxException;

public final class JSLanguageServiceUtil {
  /**
   * The path resolved against the plug-in's home, two levels above the code source of the class
   * (target/classes gives the project's root).
   */
  public static File getPluginDirectory(Class<?> aClass, String path) {
    try {
      File classes = new File(aClass.getProtectionDomain().getCodeSource().getLocation().toURI());
      return new File(classes.getParentFile().getParentFile(), path);
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}
