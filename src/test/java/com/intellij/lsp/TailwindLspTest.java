/*
 * Runs the Tailwind integration against the fixture project and the real server. The project is
 * loaded and index.html opened before any test, and every test shares the static file, document
 * and first descriptor. Completion goes through the platform service with a plain editor, and
 * offsets are found by searching the document text. Some tests edit the shared document or close
 * and reopen the file, so later tests can see those changes.
 */
package com.intellij.lsp;

import com.google.gson.Gson;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.tailwind.lsp.TailwindLspServerSupportProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.ConfigurationItem;
import org.eclipse.lsp4j.ConfigurationParams;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Tailwind jobs, against the fixture project and the real server, started once for all tests.
 */
class TailwindLspTest {
  static PsiFile file;
  static Document document;

  @BeforeAll
  static void openFixture() throws InterruptedException {
    Project project = ProjectManager.getInstance().loadAndOpenProject("src/test/fixture");
    file = LspServerManagerTest.open(project, LocalFileSystem.getInstance().findFileByPath("src/test/fixture/index.html"));
    document = FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
    // Tests send requests right away, so setup waits until the server has answered initialize.
    LspServerManagerTest.waitFor(() -> descriptor().getServerCapabilities() != null);
  }

  static List<LookupElementBuilder> complete(int offset) {
    List<LookupElementBuilder> items = new ArrayList<>();
    CompletionParameters parameters = new CompletionParameters(file, new Editor(document), offset);
    // The cast expects every added element to be a LookupElementBuilder; any other kind throws
    // ClassCastException.
    CompletionService.getCompletionService().performCompletion(parameters, element -> items.add((LookupElementBuilder)element));
    return items;
  }

  static int after(String text) {
    // Gives the offset just past the first occurrence of the text; when the text is absent, the
    // result is its length minus one.
    return document.getText().indexOf(text) + text.length();
  }

  static LspServerDescriptor descriptor() {
    // Takes the first descriptor that the manager reports for the file.
    return LspServerManager.getServerDescriptors(file).iterator().next();
  }

  @Test
  void completesColoursAfterVariant() {
    List<LookupElementBuilder> items = complete(after("hover:bg-re"));
    LookupElementBuilder red = items.stream().filter(item -> item.getLookupString().equals("bg-red-500")).findFirst().orElseThrow();
    assertEquals("rgb(239, 68, 68)", red.getTypeText());
    assertEquals("#ef4444", red.getIcon().toString());
    // The variant before the colon is left out of matching, so all items start with "bg-re".
    // bg-red-500 shows its colour as rgb type text and as an icon whose string is the hex value.
    assertTrue(items.stream().allMatch(item -> item.getLookupString().startsWith("bg-re")), items.toString());
  }

  @Test
  void resolvedDetailComesFromServer() {
    CompletionItem first = (CompletionItem)complete(after("hover:bg-re")).get(0).getObject();
    assertNull(first.getDetail());
    // Completion items arrive without detail, which the client asked to be left to resolve, and
    // resolving the first one fetches CSS from the server.
    assertTrue(descriptor().getResolvedCompletionItem(first).getDetail().contains("background-color"));
  }

  @Test
  void editsReachServer() {
    int offset = after("<p class=\"");
    document.insertString(offset, "bg-red-500");
    // The insert changes only the local document. A hover at that offset naming the class's rule
    // shows that the edit reached the server.
    assertTrue(descriptor().getHoverInformation(file.findElementAt(offset)).contains(".bg-red-500"));
  }

  static List<String> matched(String prefix) {
    List<String> matched = new ArrayList<>();
    // Runs the descriptor's filter over two fixed items under the given prefix and collects the
    // lookup strings it adds.
    CompletionResultSet result = new CompletionResultSet(new PrefixMatcher(prefix), item -> matched.add(item.getLookupString()));
    descriptor().processCompletionItems(result, List.of(new CompletionItem("bg-red-500"), new CompletionItem("text-left")));
    return matched;
  }

  @Test
  void completionRules() {
    assertEquals(List.of("bg-red-500"), matched("md:hover:bg-re"));
    assertEquals(List.of("bg-red-500", "text-left"), matched("hover:"));
    // Variants up to the last colon are dropped before matching: "md:hover:bg-re" keeps "bg-re",
    // "hover:" keeps an empty prefix that matches both items, and a leading colon with no variant
    // matches nothing.
    assertEquals(List.of(), matched(":bg-re"));
    PsiElement position = file.findElementAt(document.getText().indexOf("text-center"));
    CompletionContributor contributor = CompletionContributor.forLanguage(file.getLanguage()).get(0);
    assertTrue(contributor.invokeAutoPopup(position, ':'));
    assertTrue(contributor.invokeAutoPopup(position, 'a'));
    // Auto popup opens after a colon or a letter in a class list, but not after "#".
    assertFalse(contributor.invokeAutoPopup(position, '#'));
  }

  @Test
  void settingsAnswerWorkspaceConfiguration() throws Exception {
    List<ConfigurationItem> items = new ArrayList<>();
    for (String section : List.of("tailwindCSS", "other", "editor")) {
      ConfigurationItem item = new ConfigurationItem();
      item.setSection(section);
      items.add(item);
    }
    List<Object> answer = descriptor().createLanguageClient().configuration(new ConfigurationParams(items)).get();
    assertEquals("[{\"emmetCompletions\":false,\"includeLanguages\":{},\"colorDecorators\":false,\"validate\":false," +
                 "\"experimental\":{},\"showPixelEquivalents\":false,\"rootFontSize\":16},{},{\"tabSize\":4}]", new Gson().toJson(answer));
    assertEquals(List.of(), descriptor().getElementDefinitions(file.findElementAt(0)));
  }

  @Test
  void noServerWithoutNodeOrTailwind3(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("old/node_modules/tailwindcss"));
    Files.writeString(dir.resolve("old/package.json"), "{\"devDependencies\": {\"tailwindcss\": \"^2.2.0\"}}");
    Files.writeString(dir.resolve("old/node_modules/tailwindcss/package.json"), "{\"version\": \"2.2.19\"}");
    Files.writeString(dir.resolve("old/a.html"), "");
    Files.createDirectories(dir.resolve("plain"));
    Files.writeString(dir.resolve("plain/package.json"), "{\"dependencies\": {\"left-pad\": \"1.3.0\"}}");
    Files.writeString(dir.resolve("plain/b.html"), "");
    LspServerSupportProvider provider = new TailwindLspServerSupportProvider();
    Project project = file.getProject();
    // The old package installs tailwindcss 2.2.19 and the plain one does not list it, so neither
    // file gets a descriptor.
    assertTrue(provider.getServerDescriptor(project, LocalFileSystem.getInstance().findFileByPath(dir + "/old/a.html")).isEmpty());
    assertTrue(provider.getServerDescriptor(project, LocalFileSystem.getInstance().findFileByPath(dir + "/plain/b.html")).isEmpty());
    // An empty interpreter property keeps the fixture from getting a descriptor too. The property
    // is cleared in finally so a failed assertion cannot leave later tests without one.
    System.setProperty("nodejs.interpreter", "");
    try {
      assertTrue(provider.getServerDescriptor(project, file.getVirtualFile()).isEmpty());
    }
    finally {
      System.clearProperty("nodejs.interpreter");
    }
    assertFalse(provider.getServerDescriptor(project, file.getVirtualFile()).isEmpty());
  }

  @Test
  void closingLastFileEndsServerProcess() throws Exception {
    FileEditorManager editors = FileEditorManager.getInstance(file.getProject());
    long before = ProcessHandle.current().children().filter(ProcessHandle::isAlive).findFirst().orElseThrow().pid();
    editors.closeFile(file.getVirtualFile());
    // The live pid taken just before is assumed to be the server. The count is checked right after
    // closeFile, so the process must be gone by the time it returns.
    assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
    LspServerManagerTest.open(file.getProject(), file.getVirtualFile());
    LspServerManagerTest.waitFor(() -> descriptor().getServerCapabilities() != null);
    // After reopening, a process with another pid serves the file, and completion works through
    // it.
    assertNotEquals(before, ProcessHandle.current().children().filter(ProcessHandle::isAlive).findFirst().orElseThrow().pid());
    assertFalse(complete(after("text")).isEmpty());
  }
}
