// Stand-in for the host editor's API: icons filled with a colour, named by it (#rrggbb).
package com.intellij.xml.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class ColorIconCache {
  private static final ColorIconCache INSTANCE = new ColorIconCache();

  public static ColorIconCache getIconCache() {
    return INSTANCE;
  }

  /**
   * Builds a new icon on every call, whereas the editor's cache keeps and reuses one icon per
   * colour and size.
   */
  public Icon getIcon(Color color, int size) {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, size, size);
      }

      @Override
      public int getIconWidth() {
        return size;
      }

      @Override
      public int getIconHeight() {
        return size;
      }

      @Override
      public String toString() {
        return String.format("#%06x", color.getRGB() & 0xFFFFFF);
      }
    };
  }
}
