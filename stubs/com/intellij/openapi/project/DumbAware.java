// Stand-in for the host editor's API: marker of what may run while indexing.
package com.intellij.openapi.project;

public interface DumbAware {
}
