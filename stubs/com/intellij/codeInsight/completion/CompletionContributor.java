// Stand-in for the host editor's API: adds completion items; registered as completion.contributor.
package com.intellij.codeInsight.completion;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;

import java.util.List;

public abstract class CompletionContributor {
  public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
  }

  public boolean invokeAutoPopup(PsiElement position, char typeChar) {
    return false;
  }

  /**
   * The contributors registered for the language or for "any".
   */
  public static List<CompletionContributor> forLanguage(Language language) {
    return PluginManagerCore.getExtensions("com.intellij.completion.contributor").stream()
      .filter(extension -> List.of("any", language.getID()).contains(extension.attribute("language")))
      .map(extension -> extension.<CompletionContributor>createInstance("implementationClass"))
      .toList();
  }
}
