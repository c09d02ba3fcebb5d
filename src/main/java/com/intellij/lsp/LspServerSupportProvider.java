/*
 * Declares the provider contract that supplies a server descriptor for a project and file, and
 * looks up the providers registered for a language.
 */
package com.intellij.lsp;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public interface LspServerSupportProvider {
  @NotNull LspServerDescriptor getServerDescriptor(@NotNull Project project, @NotNull VirtualFile file);

  static @NotNull List<LspServerSupportProvider> getProviders(@NotNull Language language) {
    // The lookup goes through the manager's extension, so its vendor filter applies here.
    return LspServerManager.EP.allForLanguage(language);
  }
}
