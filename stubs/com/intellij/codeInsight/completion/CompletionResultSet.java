// Stand-in for the host editor's API: takes the completion items that match its prefix.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.function.Consumer;

public class CompletionResultSet {
  private final PrefixMatcher myPrefixMatcher;
  private final Consumer<? super LookupElement> myConsumer;

  public CompletionResultSet(PrefixMatcher prefixMatcher, Consumer<? super LookupElement> consumer) {
    myPrefixMatcher = prefixMatcher;
    myConsumer = consumer;
  }

  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  public CompletionResultSet withPrefixMatcher(String prefix) {
    // Always builds a plain PrefixMatcher; the platform clones the current matcher with the new
    // prefix, keeping its kind.
    return new CompletionResultSet(new PrefixMatcher(prefix), myConsumer);
  }

  public void addElement(LookupElement element) {
    if (myPrefixMatcher.prefixMatches(element)) myConsumer.accept(element);
  }
}
