// Stand-in for the host editor's API: the progress of the calling thread's task. The stand-in runs
// no cancellable tasks, so no thread has an indicator.
package com.intellij.openapi.progress;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public ProgressIndicator getProgressIndicator() {
    return null;
  }

  public static void checkCanceled() {
  }
}
