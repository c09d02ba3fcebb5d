// Stand-in for the host editor's API: what can be disposed.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
