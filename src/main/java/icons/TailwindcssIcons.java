/*
 * Holds the Tailwind icon, loaded once from a classpath resource, as a shared constant.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class TailwindcssIcons {
  public static final Icon Tailwind_16 = IconLoader.getIcon("/icons/tailwindcss.png", TailwindcssIcons.class);
}
