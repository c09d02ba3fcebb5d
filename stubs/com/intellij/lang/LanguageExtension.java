// Stand-in for the host editor's API: an extension point whose extensions are registered per language.
package com.intellij.lang;

import com.intellij.ide.plugins.PluginManagerCore;

import java.util.List;

public class LanguageExtension<T> {
  private final String myName;

  public LanguageExtension(String epName) {
    myName = epName;
  }

  /**
   * Returns only extensions whose language attribute equals this ID, whereas the platform also
   * gathers those of the language's base languages.
   */
  public List<T> allForLanguage(Language language) {
    return buildExtensions(language.getID(), language);
  }

  public boolean hasAnyExtensions() {
    return !PluginManagerCore.getExtensions(myName).isEmpty();
  }

  protected List<T> buildExtensions(String stringKey, Language key) {
    return PluginManagerCore.getExtensions(myName).stream()
      .filter(extension -> stringKey.equals(extension.attribute("language")))
      .map(extension -> extension.<T>createInstance("implementationClass"))
      .toList();
  }
}
