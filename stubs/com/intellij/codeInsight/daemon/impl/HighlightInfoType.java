// Stand-in for the host editor's API: the kinds of highlights, each with its severity.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.psi.PsiElement;

public interface HighlightInfoType {
  HighlightInfoType ERROR = element -> HighlightSeverity.ERROR;
  HighlightInfoType WARNING = element -> HighlightSeverity.WARNING;
  HighlightInfoType WEAK_WARNING = element -> HighlightSeverity.WEAK_WARNING;
  HighlightInfoType INFORMATION = element -> HighlightSeverity.INFORMATION;

  HighlightSeverity getSeverity(PsiElement psiElement);
}
