// Stand-in for the host editor's API: annotations of the maker's package; no checks.
package org.jetbrains.annotations;

public final class ApiStatus {
  public @interface Internal {
  }
}
