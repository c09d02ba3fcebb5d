// Stand-in for the host editor's API: the cancellation state of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
}
