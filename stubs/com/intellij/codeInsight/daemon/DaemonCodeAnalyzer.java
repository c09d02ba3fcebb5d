// Stand-in for the host editor's API: re-highlights a file by running the registered highlight
// visitors over it, and keeps each file's current highlights.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaemonCodeAnalyzer {
  private final Map<VirtualFile, List<HighlightInfo>> myHighlights = new ConcurrentHashMap<>();

  DaemonCodeAnalyzer(Project project) {
  }

  public static DaemonCodeAnalyzer getInstance(Project project) {
    return project.getService(DaemonCodeAnalyzer.class);
  }

  /**
   * The platform's restart only marks the file for highlighting later in the background; this stub
   * runs the visitors at once, on the calling thread, and replaces the stored highlights.
   */
  public void restart(PsiFile file) {
    List<HighlightInfo> highlights = new ArrayList<>();
    for (PluginManagerCore.Extension extension : PluginManagerCore.getExtensions("com.intellij.highlightVisitor")) {
      HighlightVisitor visitor = extension.<HighlightVisitor>createInstance("implementation").clone();
      if (!visitor.suitableForFile(file)) continue;
      HighlightInfoHolder holder = new HighlightInfoHolder();
      // Visits only the file element itself, where platform highlighting passes visit each element
      // of the file.
      visitor.analyze(file, true, holder, () -> visitor.visit(file));
      highlights.addAll(holder.getInfos());
    }
    myHighlights.put(file.getVirtualFile(), highlights);
  }

  public List<HighlightInfo> getFileHighlights(PsiFile file) {
    return myHighlights.getOrDefault(file.getVirtualFile(), List.of());
  }
}
