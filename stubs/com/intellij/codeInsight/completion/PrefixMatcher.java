// Stand-in for the host editor's API: matches lookup strings that start with the prefix, ignoring case.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public class PrefixMatcher {
  private final String myPrefix;

  public PrefixMatcher(String prefix) {
    myPrefix = prefix;
  }

  public String getPrefix() {
    return myPrefix;
  }

  public boolean prefixMatches(LookupElement element) {
    return element.getLookupString().regionMatches(true, 0, myPrefix, 0, myPrefix.length());
  }
}
