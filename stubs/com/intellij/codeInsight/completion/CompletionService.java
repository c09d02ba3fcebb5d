// Stand-in for the host editor's API: runs the registered contributors for a completion. The prefix is
// the text before the caret back to whitespace or a quote.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.function.Consumer;

public class CompletionService {
  private static final CompletionService INSTANCE = new CompletionService();

  public static CompletionService getCompletionService() {
    return INSTANCE;
  }

  public void performCompletion(CompletionParameters parameters, Consumer<? super LookupElement> consumer) {
    CharSequence text = parameters.getEditor().getDocument().getCharsSequence();
    int start = parameters.getOffset();
    while (start > 0 && !Character.isWhitespace(text.charAt(start - 1)) && "\"'".indexOf(text.charAt(start - 1)) < 0) start--;
    CompletionResultSet result = new CompletionResultSet(new PrefixMatcher(text.subSequence(start, parameters.getOffset()).toString()), consumer);
    for (CompletionContributor contributor : CompletionContributor.forLanguage(parameters.getOriginalFile().getLanguage())) {
      contributor.fillCompletionVariants(parameters, result);
    }
  }
}
