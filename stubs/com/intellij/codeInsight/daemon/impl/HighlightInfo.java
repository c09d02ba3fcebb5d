// Stand-in for the host editor's API: one highlight of a range of a file.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;

public class HighlightInfo {
  public final int startOffset;
  public final int endOffset;
  private final HighlightSeverity mySeverity;
  private final String myDescription;

  private HighlightInfo(HighlightSeverity severity, int startOffset, int endOffset, String description) {
    mySeverity = severity;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    myDescription = description;
  }

  public static Builder newHighlightInfo(HighlightInfoType type) {
    return new Builder(type.getSeverity(null));
  }

  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public String getDescription() {
    return myDescription;
  }

  @Override
  public String toString() {
    return mySeverity + " " + startOffset + "-" + endOffset + ": " + myDescription;
  }

  public static final class Builder {
    private final HighlightSeverity mySeverity;
    private int myStartOffset;
    private int myEndOffset;
    private String myDescription;

    private Builder(HighlightSeverity severity) {
      mySeverity = severity;
    }

    public Builder range(int start, int end) {
      myStartOffset = start;
      myEndOffset = end;
      return this;
    }

    public Builder descriptionAndTooltip(String description) {
      myDescription = description;
      return this;
    }

    /**
     * Never returns null here, unlike the platform, where a highlight info filter can reject the
     * info and create gives null.
     */
    public HighlightInfo create() {
      return new HighlightInfo(mySeverity, myStartOffset, myEndOffset, myDescription);
    }
  }
}
