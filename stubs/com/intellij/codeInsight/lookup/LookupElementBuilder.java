// Stand-in for the host editor's API: a completion item with its object, type text and icon.
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;

public final class LookupElementBuilder extends LookupElement {
  private final Object myObject;
  private final String myLookupString;
  private String myTypeText;
  private Icon myIcon;

  private LookupElementBuilder(Object object, String lookupString) {
    myObject = object;
    myLookupString = lookupString;
  }

  public static LookupElementBuilder create(String lookupString) {
    return new LookupElementBuilder(lookupString, lookupString);
  }

  public static LookupElementBuilder create(Object object, String lookupString) {
    return new LookupElementBuilder(object, lookupString);
  }

  /**
   * Changes and returns this same builder, whereas the platform's builder is immutable and returns
   * a new copy.
   */
  public LookupElementBuilder withTypeText(String typeText) {
    myTypeText = typeText;
    return this;
  }

  /**
   * The grayed flag is ignored in this stub.
   */
  public LookupElementBuilder withTypeText(String typeText, boolean grayed) {
    return withTypeText(typeText);
  }

  public LookupElementBuilder withIcon(Icon icon) {
    myIcon = icon;
    return this;
  }

  public Object getObject() {
    return myObject;
  }

  @Override
  public String getLookupString() {
    return myLookupString;
  }

  public String getTypeText() {
    return myTypeText;
  }

  public Icon getIcon() {
    return myIcon;
  }
}
