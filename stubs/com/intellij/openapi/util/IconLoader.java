// Stand-in for the host editor's API: icons from a plug-in's resources.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
  public static Icon getIcon(String path, Class<?> aClass) {
    return new ImageIcon(aClass.getResource(path), path);
  }
}
