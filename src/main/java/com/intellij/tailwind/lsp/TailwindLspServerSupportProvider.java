/*
 * Decides per file whether the Tailwind language server runs. A server is created only when the
 * project's interpreter is a local Node interpreter and Tailwind project info is found with a
 * package version at or above the LSP threshold. In that case the server is rooted at the
 * directory holding package.json, and any other case gets the empty descriptor.
 */
package com.intellij.tailwind.lsp;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lsp.LspServerDescriptor;
import com.intellij.lsp.LspServerSupportProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.tailwind.service.TailwindService;

import org.jetbrains.annotations.NotNull;

public class TailwindLspServerSupportProvider implements LspServerSupportProvider {
  @NotNull
  @Override
  public LspServerDescriptor getServerDescriptor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    NodeJsInterpreter node = NodeJsInterpreterManager.getInstance(project).getInterpreter();
    if (!(node instanceof NodeJsLocalInterpreter)) {
      return LspServerDescriptor.emptyDescriptor();
    }
    TailwindService.TailwindProjectInfo info = TailwindService.getTailwindProjectInfo(project, virtualFile);
    // A null info means no Tailwind project was found for this file, which is treated the same as
    // a version that is too old.
    if (info != null && info.myTailwindPackageVersion.isGreaterOrEqualThan(TailwindService.USE_LSP_STARTING_FROM_VERSION)) {
      return new TailwindLspServerDescriptor(project, info.myPackageJsonFile.getParent());
    }
    else {
      return LspServerDescriptor.emptyDescriptor();
    }
  }
}
