/*
 * Tracks which language servers apply to each file open in a project's editors, and starts,
 * notifies and stops them as editors open and close. Each opened file's document gets this class
 * as a listener, and every edit becomes a did-change call sent to the servers for that file.
 * Servers are found through three lazily filled caches: file to descriptors (built from
 * language-keyed providers), file to servers, and descriptor to one shared server, so files with
 * equal descriptors share one server instance. When a file's last editor closes, its per-file
 * cache entries are dropped, and a server with no files left is stopped, possibly after a delay.
 * Incoming diagnostics queue a merged highlighting restart, and highlighting reads them back
 * through getDiagnostics.
 */
package com.intellij.lsp;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.concurrency.JobScheduler;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lsp.methods.DidChangeMethod;
import com.intellij.lsp.methods.LspServerMethodVoid;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LspServerManager implements FileEditorManagerListener, DocumentListener {
  /**
   * Providers whose class loader is not plugin-aware are kept unconditionally; the filter is
   * applied when the extension list for a language is built.
   */
  static final LanguageExtension<LspServerSupportProvider> EP =
    new LanguageExtension<>("com.intellij.lsp.serverSupportProvider") {
      @Override
      protected @NotNull List<LspServerSupportProvider> buildExtensions(@NotNull String stringKey, @NotNull Language key) {
        return ContainerUtil.filter(super.buildExtensions(stringKey, key), provider -> {
          ClassLoader classLoader = provider.getClass().getClassLoader();
          // providers from plugins are only accepted from the JetBrains vendor
          if (classLoader instanceof PluginAwareClassLoader) {
            String vendor = ((PluginAwareClassLoader)classLoader).getPluginDescriptor().getVendor();
            // The literal is compared first, so a null vendor gives false instead of throwing.
            return "JetBrains".equals(vendor);
          }
          return true;
        });
      }
  };
  private static final Logger LOG = Logger.getInstance(LspServerManager.class);
  private final @NotNull Project myProject;
  private final @NotNull PsiManager myPsiManager;
  private final @NotNull FileDocumentManager myFileDocumentManager;
  /**
   * Keeps a file from getting a second listener when it is opened in several editors; entries are
   * removed only when a document exists at close time.
   */
  private final @NotNull Set<VirtualFile> myVirtualFilesWithListeners = new HashSet<>();
  /**
   * An empty descriptor set is cached as well, so a file with no applicable provider is not
   * re-queried until its entry is removed in fileClosed.
   */
  private final @NotNull Map<VirtualFile, Set<LspServerDescriptor>> myFileToDescriptorMap = new ConcurrentHashMap<>();
  /**
   * Non-empty values are mutable sets, because getStartedServers removes malfunctioned servers
   * from them in place.
   */
  private final @NotNull Map<VirtualFile, Set<LspServer>> myFileToServerMap = new ConcurrentHashMap<>();
  /**
   * Holds one server per descriptor; an entry leaves only when doStopServerAndCleanup sees the
   * server actually stop.
   */
  private final @NotNull Map<LspServerDescriptor, LspServer> myDescriptorToServerMap = new ConcurrentHashMap<>();
  private final @NotNull MergingUpdateQueue myHighlightingQueue;

  public LspServerManager(@NotNull Project project) {
    myProject = project;
    myPsiManager = PsiManager.getInstance(myProject);
    myFileDocumentManager = FileDocumentManager.getInstance();
    // Updates are merged over a 300 ms window and run on the UI thread; the project is the parent
    // disposable, so the queue is disposed with it.
    myHighlightingQueue = new MergingUpdateQueue("Highlight restart queue", 300, true, null, myProject, null, true);
    FileEditorManager fileEditorManager = FileEditorManager.getInstance(myProject);
    // Files already open when the service is created never raise fileOpened, so they are replayed
    // here before subscribing.
    for (VirtualFile openFile : fileEditorManager.getOpenFiles()) {
      fileOpened(fileEditorManager, openFile);
    }
    project.getMessageBus().connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this);
    LOG.debug("Initialized manager for " + project);
  }

  @Override
  public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
    // An injected fragment is mapped to its host file, so servers and listeners always deal with
    // the real file.
    VirtualFile virtualFile = file instanceof VirtualFileWindow ? ((VirtualFileWindow)file).getDelegate() : file;
    Document document = myFileDocumentManager.getDocument(virtualFile);
    if (document == null) {
      return;
    }
    LOG.debug("Opening file: " + virtualFile);
    getStartedServers(virtualFile).forEach(it -> it.fileOpened(virtualFile));
    // add returns false for a file that is already listened, which prevents duplicate change
    // notifications.
    if (myVirtualFilesWithListeners.add(virtualFile)) {
      LOG.debug("Adding listener for ", virtualFile);
      document.addDocumentListener(this);
    }
    else {
      LOG.debug("Do not add listener, file is already listened");
    }
  }

  /**
   * Walks the file's cached server set: malfunctioned servers are dropped from it, startable ones
   * are started, and ones that are neither startable nor running are force-stopped. If any were
   * force-stopped, the file's set is discarded and the method calls itself to build and start a
   * replacement set.
   */
  @NotNull
  private Set<LspServer> getStartedServers(@NotNull VirtualFile virtualFile) {
    Set<LspServer> servers = getServers(virtualFile);
    boolean restart = false;
    for (Iterator<LspServer> iterator = servers.iterator(); iterator.hasNext(); ) {
      LspServer lspServer = iterator.next();
      // Removing through the iterator edits the cached set itself, so this server stays out of the
      // file's set until that set is rebuilt.
      if (lspServer.isMalfunctioned()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(lspServer + ": skipping server");
        }
        iterator.remove();
        continue;
      }
      if (lspServer.canBeStarted()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(lspServer + ": starting server");
        }
        lspServer.start();
      }
      else if (!lspServer.isRunning()) {
        restart = true;
        if (LOG.isDebugEnabled()) {
          LOG.debug(lspServer + ": cleaning up server");
        }
        // Forcing skips the descriptor's stop timeout, so the server is stopped and its descriptor
        // entry dropped before the retry below.
        stopServerAndCleanup(lspServer, true);
      }
    }
    if (!restart) return servers;
    // The stale servers have left the descriptor map; dropping the file's cached set makes
    // getServers create new ones, which are started as above.
    myFileToServerMap.remove(virtualFile);
    return getStartedServers(virtualFile);
  }

  /**
   * Uses getServers rather than getStartedServers, so no server is started here; a null or invalid
   * file, or a null method, does nothing.
   */
  public void invokeOnApplicableServers(@Nullable VirtualFile virtualFile, @Nullable LspServerMethodVoid method) {
    if (virtualFile == null || !virtualFile.isValid() || method == null) return;
    getServers(virtualFile).forEach(it -> it.invoke(method));
  }

  @Override
  public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile virtualFile) {
    // Runs on each editor closing; as long as another editor still shows the file, nothing is torn
    // down.
    FileEditor[] allFileEditors = source.getAllEditors(virtualFile);
    if (allFileEditors.length > 0) {
      LOG.debug("Do nothing, number of editors for: ", virtualFile, " is ", allFileEditors.length);
      return;
    }
    LOG.debug("Closing virtualFile ", virtualFile);
    Document document = myFileDocumentManager.getDocument(virtualFile);
    if (document != null) {
      LOG.debug("Removed listener for: ", virtualFile);
      document.removeDocumentListener(this);
      myVirtualFilesWithListeners.remove(virtualFile);
    }
    else {
      LOG.debug("Can't remove listener, no document for ", virtualFile);
    }
    // Fetched before both per-file entries are removed, so a later reopen recomputes descriptors
    // and servers from scratch.
    Set<LspServer> servers = getServers(virtualFile);
    myFileToServerMap.remove(virtualFile);
    myFileToDescriptorMap.remove(virtualFile);
    for (LspServer lspServer : servers) {
      // The returned value is treated as the number of files the server still has open; at zero
      // the stop is not forced, so the descriptor's timeout may delay it.
      if (lspServer.fileClosed(virtualFile) == 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(lspServer + ": looks like no more files opened, stopping");
        }
        stopServerAndCleanup(lspServer, false);
      }
    }
  }

  @Override
  public void beforeDocumentChange(@NotNull DocumentEvent event) {
    if (myProject.isDisposed()) return;
    DidChangeMethod didChangeMethod = DidChangeMethod.create(event);
    if (didChangeMethod != null) {
      LOG.debug("Propagating document change event: " + event);
      invokeOnApplicableServers(didChangeMethod.getVirtualFile(), didChangeMethod);
    }
  }

  @NotNull
  Set<LspServer> getServers(@Nullable VirtualFile file) {
    if (file == null) return Collections.emptySet();
    return myFileToServerMap.computeIfAbsent(file, it -> {
      Set<LspServerDescriptor> serverDescriptors = getServerDescriptors(it);
      return serverDescriptors.isEmpty() ? Collections.emptySet() :
             new HashSet<>(ContainerUtil.map(serverDescriptors, descriptor -> getServer(descriptor)));
    });
  }

  void diagnosticReceived(@NotNull VirtualFile virtualFile) {
    LOG.debug("Got diagnostics for " + virtualFile);
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        LOG.debug("Project disposed");
        return;
      }
      // A file with no cache entry was not opened through this manager, or has been closed, so its
      // diagnostics cause no restart.
      if (!myFileToServerMap.containsKey(virtualFile)) {
        LOG.debug("Looks like file is not opened with us: " + virtualFile);
      }
      else {
        LOG.debug("Queuing highlighting for: " + virtualFile);
        // The file is the update's identity, so several diagnostics for one file within the 300 ms
        // window lead to a single restart.
        myHighlightingQueue.queue(Update.create(virtualFile, () -> {
          // Checked again because the update runs later, after the read action has ended.
          if (myProject.isDisposed()) {
            return;
          }
          PsiFile psiFile = myPsiManager.findFile(virtualFile);
          if (psiFile == null) {
            LOG.debug("Unable to find a PsiFile for " + virtualFile);
            return;
          }
          LOG.debug("Restarting highlighting for a file: " + virtualFile);
          DaemonCodeAnalyzer.getInstance(myProject).restart(psiFile);
        }));
      }
    });
  }

  @NotNull
  List<HighlightInfo> getDiagnostics(@NotNull Document document, @NotNull VirtualFile virtualFile) {
    Set<LspServer> servers = myFileToServerMap.get(virtualFile);
    if (servers == null || servers.isEmpty()) return Collections.emptyList();
    List<HighlightInfo> highlightInfos = new ArrayList<>();
    servers.forEach(it -> it.processDiagnostics(document, virtualFile, highlightInfos::add));
    return highlightInfos;
  }

  /**
   * A forced stop, or a timeout of zero or less, stops at once. Otherwise the server's file count
   * is saved and a stop is scheduled. For example, with a timeout of 10 and a count of 3, the stop
   * runs after 10 seconds only if the count still reads 3; any change cancels it.
   */
  void stopServerAndCleanup(@NotNull LspServer serverToStop, boolean force) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(serverToStop + ": got stop server request; enforced=" + force);
    }
    int serverStopTimeout = serverToStop.getDescriptor().getServerStopTimeout();
    if (!force && serverStopTimeout > 0) {
      int currentState = serverToStop.getTotalFilesOpened();
      LOG.debug("Scheduled server stop in ", serverStopTimeout, " seconds with state ", currentState);
      JobScheduler.getScheduler().schedule(() -> {
        if (serverToStop.getTotalFilesOpened() == currentState) {
          doStopServerAndCleanup(serverToStop, false);
        }
        else {
          LOG.debug("Do not stop server, current state ", serverToStop.getTotalFilesOpened(), " scheduled with ", currentState);
        }
      }, serverStopTimeout, TimeUnit.SECONDS);
    }
    else {
      doStopServerAndCleanup(serverToStop, force);
    }
  }

  private void doStopServerAndCleanup(@NotNull LspServer serverToStop, boolean force) {
    // If stop reports false, the server stays cached and is reused for its descriptor.
    if (serverToStop.stop(force, false)) {
      LOG.debug(serverToStop + ": server stopped, removing from cache");
      myDescriptorToServerMap.remove(serverToStop.getDescriptor());
    }
    else {
      LOG.debug(serverToStop + ": server was not stopped");
    }
  }

  @NotNull
  private Set<LspServerDescriptor> getServerDescriptors(@NotNull VirtualFile file) {
    return myFileToDescriptorMap.computeIfAbsent(file, it -> {
      Set<LspServerDescriptor> descriptorsSet = new HashSet<>();
      for (LspServerSupportProvider provider : getProviders(file)) {
        LspServerDescriptor descriptor = provider.getServerDescriptor(myProject, file);
        if (!descriptor.isEmpty()) {
          descriptorsSet.add(descriptor);
        }
      }
      return descriptorsSet.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(descriptorsSet);
    });
  }

  @NotNull
  LspServer getServer(@NotNull LspServerDescriptor serverDescriptor) {
    return myDescriptorToServerMap.computeIfAbsent(serverDescriptor, lspServerDescriptor -> new LspServer(lspServerDescriptor));
  }

  private @NotNull List<LspServerSupportProvider> getProviders(@NotNull VirtualFile file) {
    // With no view provider, the file has no providers, and an empty descriptor set is cached for
    // it.
    FileViewProvider fileViewProvider = myPsiManager.findViewProvider(file);
    return fileViewProvider == null ? Collections.emptyList() : LspServerSupportProvider.getProviders(fileViewProvider.getBaseLanguage());
  }

  /**
   * All checks run in a read action; an invalid element, a disposed project, or a missing or
   * invalid file yields an empty set. Otherwise the project's manager is used, which caches
   * descriptors even for files never opened in an editor.
   */
  public static @NotNull Set<LspServerDescriptor> getServerDescriptors(@Nullable PsiElement element) {
    return ReadAction.compute(() -> {
      if (element == null || !element.isValid()) return Collections.emptySet();
      Project project = element.getProject();
      if (project.isDisposed()) return Collections.emptySet();
      VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
      if (virtualFile == null || !virtualFile.isValid()) return Collections.emptySet();
      return getInstance(project).getServerDescriptors(virtualFile);
    });
  }

  public static @NotNull LspServerManager getInstance(@NotNull Project project) {
    // The first call creates the per-project service, whose constructor subscribes to editor
    // events and replays the files already open.
    return project.getService(LspServerManager.class);
  }

  public static @NotNull LspServerManager getInstance(@NotNull PsiElement element) {
    return getInstance(element.getProject());
  }

  /**
   * Creating the service at startup is what installs its listeners; this is skipped for the
   * default project and when no provider is registered for any language.
   */
  public static class Starter implements StartupActivity {
    @Override
    public void runActivity(@NotNull Project project) {
      if (!project.isDefault() && EP.hasAnyExtensions()) {
        getInstance(project);
      }
    }
  }
}
