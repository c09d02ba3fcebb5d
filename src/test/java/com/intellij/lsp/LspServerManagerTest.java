/*
 * Tests the generic client end to end. Each test opens files of a project loaded from a shared
 * temporary directory, finds the server the manager attached to a file, and checks what the
 * in-test server recorded or what highlighting, hover, completion and definition return. Server
 * traffic is asynchronous, so tests poll with waitFor or bound calls with a timeout.
 * TestLanguageServer.SERVER is a shared static object, and tests clear its recording lists before
 * acting so that entries from earlier tests are not counted.
 */
package com.intellij.lsp;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lsp.methods.DidCloseMethod;
import com.intellij.lsp.methods.LspServerMethod;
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.intellij.lsp.TestLanguageServer.SERVER;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs of the generic client, through a test descriptor that the test plugin.xml hands in and the
 * in-test server on a loopback port.
 */
class LspServerManagerTest {
  /**
   * Because the field is static, JUnit makes one directory for the whole class, so all tests and
   * loaded projects share it.
   */
  @TempDir
  static Path dir;

  static VirtualFile create(String dirName, String fileName, String text) throws IOException {
    // Creates missing directories on the way; a file of the same name is overwritten.
    Path path = Files.createDirectories(dir.resolve(dirName)).resolve(fileName);
    Files.writeString(path, text);
    return LocalFileSystem.getInstance().findFileByPath(path.toString());
  }

  static PsiFile open(Project project, VirtualFile file) {
    FileEditorManager.getInstance(project).openFile(file, true);
    // Opens the file in an editor with focus, the step these tests use to bring a server up for a
    // file, and returns its PSI file.
    return PsiManager.getInstance(project).findFile(file);
  }

  static PsiFile open(String dirName, String fileName, String text) throws IOException {
    return open(ProjectManager.getInstance().loadAndOpenProject(dir.toString()), create(dirName, fileName, text));
  }

  static LspServer server(PsiFile file) {
    // Takes the first server for the file and throws NoSuchElementException when none applies.
    return LspServerManager.getInstance(file.getProject()).getServers(file.getVirtualFile()).iterator().next();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 200 times at 50 ms, about ten seconds, then asserts once more, so a timeout
    // fails with the condition false.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static String hover(LspServer server, PsiFile file) {
    // Runs the lookup on another thread and fails after five seconds, so a server that never
    // answers fails the test instead of hanging it.
    return assertTimeoutPreemptively(Duration.ofSeconds(5), () -> server.getDescriptor().getHoverInformation(file.findElementAt(0)));
  }

  @Test
  void diagnosticsReachHighlightingOverSocket() throws Exception {
    PsiFile file = open("with space", "diagnostics.txt", "a bad word\nodd\n");
    DaemonCodeAnalyzer daemon = DaemonCodeAnalyzer.getInstance(file.getProject());
    // Waits for both diagnostics the server publishes to reach highlighting.
    waitFor(() -> daemon.getFileHighlights(file).size() == 2);
    List<String> highlights = daemon.getFileHighlights(file).stream()
      .map(info -> info.startOffset + "-" + info.endOffset + " " + info.getSeverity() + " " + info.getDescription()).toList();
    assertEquals(List.of("2-5 ERROR bad", "11-14 WARNING odd"), highlights);

    // Highlighting that runs on shorter text before the server publishes again.
    FileDocumentManager.getInstance().getDocument(file.getVirtualFile()).replaceString(10, 15, "");
    daemon.restart(file);
    // Removing offsets 10 to 15 leaves "a bad word". The warning's line no longer exists, so its
    // start is clamped to the text length 10.
    assertEquals(List.of(2, 10), daemon.getFileHighlights(file).stream().map(info -> info.startOffset).toList());

    FileEditorManager.getInstance(file.getProject()).closeFile(file.getVirtualFile());
    daemon.restart(file);
    // After the close, a new highlighting run finds no diagnostics left for the file.
    assertEquals(List.<HighlightInfo>of(), daemon.getFileHighlights(file));
  }

  @Test
  void didOpenSendsLanguageIdOfExtension() throws Exception {
    SERVER.languageIds.clear();
    Project project = ProjectManager.getInstance().loadAndOpenProject(dir.toString());
    // The ids are compared in opening order, so the didOpen notifications are expected to arrive
    // in the order the files were opened.
    for (String name : List.of("x.Blade.PHP", "A.TS", "foo.xyz")) open(project, create("socket", name, ""));
    waitFor(() -> SERVER.languageIds.size() == 3);
    // The expected ids show that case is ignored and that a name ending in .blade.php counts as
    // blade, while the unknown .xyz gets an empty id.
    assertEquals(List.of("blade", "typescript", ""), SERVER.languageIds);
  }

  @Test
  void editsReachServerAsIncrementalChanges() throws Exception {
    PsiFile file = open("socket", "change.txt", "a\nbc\nd");
    // Cleared after the file is open, so the single expected entry comes from the edit.
    SERVER.changes.clear();
    FileDocumentManager.getInstance().getDocument(file.getVirtualFile()).replaceString(1, 5, "X");
    waitFor(() -> SERVER.changes.size() == 1);
    assertEquals(new Range(new Position(0, 1), new Position(2, 0)), SERVER.changes.get(0).getRange());
    assertEquals("X", SERVER.changes.get(0).getText());
  }

  @Test
  void serverLifecycle() throws Exception {
    // A delayed stop happens only if no file was opened since it was scheduled.
    Project project = ProjectManager.getInstance().loadAndOpenProject(dir.toString());
    FileEditorManager editors = FileEditorManager.getInstance(project);
    PsiFile a = open(project, create("delayed", "a.txt", ""));
    LspServer delayed = server(a);
    editors.closeFile(a.getVirtualFile());
    // Closing the last file does not stop the server at once.
    assertTrue(delayed.isRunning());
    Thread.sleep(500);
    PsiFile b = open(project, create("delayed", "b.txt", ""));
    editors.closeFile(b.getVirtualFile());
    Thread.sleep(700);
    // 1200 ms after the first close the server still runs, because opening b at 500 ms voided that
    // stop. Only the stop scheduled by closing b ends it.
    assertTrue(delayed.isRunning());
    waitFor(() -> !delayed.isRunning());

    // A file whose cached server has stopped gets a new one when it opens.
    PsiFile e = open(project, create("restart", "e.txt", ""));
    LspServer stale = server(e);
    VirtualFile e2 = create("restart", "e2.txt", "");
    LspServerManager.getInstance(project).invokeOnApplicableServers(e2, DidCloseMethod.create(e2));
    editors.closeFile(e.getVirtualFile());
    // Unlike the delayed case above, the server has already stopped right after the close, with no
    // waiting.
    assertFalse(stale.isRunning());
    LspServer fresh = server(open(project, e2));
    // The new server is a different object from the stopped one that was cached.
    assertNotSame(stale, fresh);
    assertTrue(fresh.isRunning());

    // A server that fails to start is malfunctioned and not started again; requests made to it,
    // before or after the failure, get no answer at once.
    PsiFile c = open(project, create("broken", "c.txt", "x"));
    LspServer broken = server(c);
    assertEquals("", hover(broken, c));
    assertTrue(broken.isMalfunctioned());
    PsiFile c2 = open(project, create("broken", "c2.txt", "x"));
    // Another file in the same directory gets no server, yet the manager still returns the same
    // malfunctioned object for its descriptor.
    assertTrue(LspServerManager.getInstance(project).getServers(c2.getVirtualFile()).isEmpty());
    assertSame(broken, LspServerManager.getInstance(project).getServer(broken.getDescriptor()));
    assertEquals("", hover(broken, c2));
    assertTrue(broken.isMalfunctioned());

    // A disposed project stops the server on its next queued command, which gets no answer.
    PsiFile d = open(project, create("socket", "d.txt", "x"));
    LspServer server = server(d);
    // Waits until initialize has been answered, so the disposal below reaches a running server,
    // not one still starting.
    waitFor(() -> server.getCapabilities() != null);
    project.dispose();
    assertEquals("", hover(server, d));
    // The server stops asynchronously after that command, hence the polling.
    waitFor(() -> !server.isRunning());
  }

  @Test
  void completionContextNamesTriggerCharacterOnlyAfterOne() throws Exception {
    PsiFile file = open("socket", "complete.txt", "x. xa");
    SERVER.completionContexts.clear();
    // Offset 2 is just after the dot of "x. xa" and offset 5 is after "xa". The first request
    // follows a trigger character and the second does not.
    for (int offset : new int[]{2, 5}) {
      Editor editor = new Editor(FileDocumentManager.getInstance().getDocument(file.getVirtualFile()));
      CompletionService.getCompletionService().performCompletion(new CompletionParameters(file, editor, offset), element -> {});
    }
    assertEquals(CompletionTriggerKind.TriggerCharacter, SERVER.completionContexts.get(0).getTriggerKind());
    assertEquals(".", SERVER.completionContexts.get(0).getTriggerCharacter());
    assertEquals(CompletionTriggerKind.Invoked, SERVER.completionContexts.get(1).getTriggerKind());
  }

  @Test
  void hoverContentsBecomeHtml() throws Exception {
    PsiFile file = open("socket", "hover.txt", "word");
    LspServerDescriptor descriptor = server(file).getDescriptor();
    SERVER.hover = new Hover(new MarkupContent(MarkupKind.MARKDOWN, "# Title\n- one\n- two\n\n```\na<b\n```"));
    // Markdown becomes HTML with a heading, a list and a code block, and the "<" inside the code
    // is escaped.
    assertEquals("<html><body><h1>Title</h1>\n\n<ul><li>one</li>\n<li>two</li></ul>\n\n<pre><code>a&lt;b</code></pre>\n</body></html>",
                 descriptor.getHoverInformation(file.findElementAt(0)));
    SERVER.hover = new Hover(List.of(Either.forLeft("plain"), Either.forRight(new MarkedString("css", "a<b"))));
    // Marked strings are joined with no separator: plain text as it is, and a language-tagged
    // string as an escaped pre block.
    assertEquals("<html><body>plain<pre>a&lt;b</pre></body></html>", descriptor.getHoverInformation(file.findElementAt(0)));
  }

  @Test
  void unresolvedCompletionItemStaysAsItWas() throws Exception {
    LspServerDescriptor descriptor = server(open("socket", "resolve.txt", "")).getDescriptor();
    CompletionItem item = new CompletionItem("label");
    item.setDetail("detail");
    // The item's own detail is still there after the resolve call.
    assertEquals("detail", descriptor.getResolvedCompletionItem(item).getDetail());
  }

  @Test
  void definitionsFromLocationsOnly() throws Exception {
    PsiFile file = open("with space", "definition.txt", "first\nthe second");
    LspServerDescriptor descriptor = server(file).getDescriptor();
    // A valid URI cannot hold the raw space of "with space", so this checks that the location's
    // URI leads back to the file.
    String uri = LspServerMethod.createUri(file.getVirtualFile());
    Range range = new Range(new Position(1, 5), new Position(1, 5));
    SERVER.definition = Either.forLeft(List.of(new Location(uri, range)));
    List<PsiElement> definitions = descriptor.getElementDefinitions(file.findElementAt(0));
    assertEquals(List.of("second"), definitions.stream().map(PsiElement::getText).toList());
    SERVER.definition = Either.forRight(List.of(new LocationLink(uri, range, range)));
    // LocationLink answers give no elements; only plain Location lists are turned into elements.
    assertEquals(List.of(), descriptor.getElementDefinitions(file.findElementAt(0)));
  }
}
