package com.intellij.lsp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A descriptor for one server per project root. Providers build a new descriptor for every file,
 * so equal class, project and root mean the same server.
 */
public abstract class LspServerDescriptorBase extends LspServerDescriptor {
  private final @NotNull Project myProject;
  private final @NotNull VirtualFile myRoot;

  protected LspServerDescriptorBase(@NotNull Project project, @NotNull VirtualFile root) {
    myProject = project;
    myRoot = root;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  protected @NotNull VirtualFile getRoot() {
    return myRoot;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LspServerDescriptorBase other = (LspServerDescriptorBase)o;
    return myProject.equals(other.myProject) && myRoot.equals(other.myRoot);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), myProject, myRoot);
  }
}
