// Stand-in for the host editor's API: waiting for a future; with no cancellable tasks
// (see ProgressManager) it just waits.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.progress.ProgressIndicator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class ApplicationUtil {
  public static <T> T runWithCheckCanceled(Future<T> future, ProgressIndicator indicator) throws ExecutionException, InterruptedException {
    return future.get();
  }
}
