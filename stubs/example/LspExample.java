// The start: an example that plays the host editor. It loads plugin.xml, opens the project and the
// file, types the text at the offset when given, and prints what the plug-in gives at the caret.
package example;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.lsp.LspServerDescriptor;
import com.intellij.lsp.LspServerManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.lsp4j.CompletionItem;

public final class LspExample {
  public static void main(String[] args) {
    if (args.length < 3) {
      System.out.println("Usage: <project-dir> <file> <offset> [text]");
      return;
    }
    PluginManagerCore.loadPlugins();
    Project project = ProjectManager.getInstance().loadAndOpenProject(args[0]);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(args[1]);
    Document document = file == null ? null : FileDocumentManager.getInstance().getDocument(file);
    if (document == null) {
      System.out.println("No such file: " + args[1]);
      return;
    }
    int offset = Integer.parseInt(args[2]);
    if (offset < 0 || offset > document.getTextLength()) {
      System.out.println("Offset " + offset + " is past the end of the file (length " + document.getTextLength() + ")");
      return;
    }
    FileEditorManager editorManager = FileEditorManager.getInstance(project);
    editorManager.openFile(file, true);
    if (args.length > 3) {
      document.insertString(offset, args[3]);
      offset += args[3].length();
    }
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    Set<LspServerDescriptor> descriptors = LspServerManager.getServerDescriptors(psiFile);
    if (descriptors.isEmpty()) {
      System.out.println("The file has no language server");
      editorManager.closeFile(file);
      return;
    }
    LspServerDescriptor descriptor = descriptors.iterator().next();

    List<LookupElement> items = new ArrayList<>();
    CompletionService.getCompletionService().performCompletion(new CompletionParameters(psiFile, new Editor(document), offset), items::add);
    System.out.println("Language server: " + descriptor + ", " + (descriptor.getServerCapabilities() != null ? "running" : "not running"));
    System.out.println("Completion items: " + items.size());
    for (LookupElement item : items.subList(0, Math.min(10, items.size()))) {
      LookupElementBuilder builder = (LookupElementBuilder)item;
      System.out.println("  " + builder.getLookupString() + "  " + builder.getTypeText() + "  " + builder.getIcon());
    }
    if (!items.isEmpty() && ((LookupElementBuilder)items.get(0)).getObject() instanceof CompletionItem completionItem) {
      System.out.println("Resolved detail of " + completionItem.getLabel() + ": " + descriptor.getResolvedCompletionItem(completionItem).getDetail());
    }

    PsiElement beforeCaret = offset > 0 ? psiFile.findElementAt(offset - 1) : null;
    if (beforeCaret != null) {
      char typed = document.getText().charAt(offset - 1);
      boolean popup = CompletionContributor.forLanguage(psiFile.getLanguage()).stream()
        .anyMatch(contributor -> contributor.invokeAutoPopup(beforeCaret, typed));
      System.out.println("Typing '" + typed + "' opens the completion popup: " + popup);
      System.out.println("Hover on '" + beforeCaret.getText() + "': " + descriptor.getHoverInformation(beforeCaret));
    }

    System.out.println("Highlights: " + DaemonCodeAnalyzer.getInstance(project).getFileHighlights(psiFile));
    editorManager.closeFile(file);
    boolean stopped = ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive);
    System.out.println("File closed; its server " + (stopped ? "stopped" : "is still running"));
  }
}
