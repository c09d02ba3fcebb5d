// Stand-in for the host editor's API: CSS colour values.
package com.intellij.psi.css.impl.util;

import java.awt.Color;

public final class CssPsiColorUtil {
  /**
   * "239, 68, 68" or "239 68 68" gives that colour; null unless three integers from 0 to 255.
   */
  public static Color getColorInRGBsFunctions(String args) {
    String[] parts = args.trim().split("\\s*,\\s*|\\s+");
    if (parts.length != 3) return null;
    int[] rgb = new int[3];
    for (int i = 0; i < 3; i++) {
      if (!parts[i].matches("\\d{1,3}")) return null;
      rgb[i] = Integer.parseInt(parts[i]);
      if (rgb[i] > 255) return null;
    }
    return new Color(rgb[0], rgb[1], rgb[2]);
  }
}
