/*
 * Manages the lifecycle of one language server and routes requests to it. The state moves from
 * CREATED to RUNNING through start, and from RUNNING to STOPPED or MALFUNCTIONED through stop.
 * Nothing returns to CREATED, so a stopped instance cannot be started again. Both invoke and
 * invokeSynchronously pass their command through queue, which runs it on a one-thread executor;
 * commands queued before the connection exists are held in a deferred list and moved to the
 * executor once connect succeeds. invokeSynchronously blocks its caller on a future that is
 * completed with null when the command is dropped or fails.
 */
package com.intellij.lsp;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lsp.methods.DidCloseMethod;
import com.intellij.lsp.methods.DidOpenMethod;
import com.intellij.lsp.methods.LspServerMethodVoid;
import com.intellij.lsp.methods.LspServerMethodWithReturnValue;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnstableApiUsage")
class LspServer {
    private static final Logger LOG = Logger.getInstance(LspServer.class);

    @NotNull
    private final LspServerDescriptor myDescriptor;

    /**
     * Number of files open right now; start and stop reset it to zero, and stop refuses a
     * non-forced stop while it is above zero.
     */
    @NotNull
    private final AtomicInteger myFilesOpened = new AtomicInteger(0);

    /**
     * Counts opens over the whole lifetime; nothing resets it.
     */
    @NotNull
    private final AtomicInteger myTotalFilesOpened = new AtomicInteger(0);

    @NotNull
    private final AtomicReference<State> myState = new AtomicReference<>(State.CREATED);

    @NotNull
    private final ExecutorService myCommandsExecutor;

    /**
     * Holds commands queued while the connector is still null; it is only touched inside
     * synchronized methods.
     */
    @NotNull
    private final List<Runnable> myDeferredCommands = new ArrayList<>(); // guarded by `this`

    /**
     * Set by the pooled thread in start once connect returns; volatile so that queue and
     * getCapabilities on other threads see it.
     */
    @Nullable
    private volatile LanguageServerConnector myLanguageServerConnector;


    LspServer(@NotNull LspServerDescriptor descriptor) {
        myDescriptor = descriptor;
        // With one thread, commands run one after another in submission order. A command from
        // invokeSynchronously waits on this thread for the server's reply, so later commands wait
        // until it finishes.
        myCommandsExecutor = AppExecutorUtil.createBoundedApplicationPoolExecutor("LSP Executor: " + descriptor, 1);
        debug("LSP server created");
    }

    @NotNull
    public LspServerDescriptor getDescriptor() {
        return myDescriptor;
    }

    int fileOpened(@NotNull VirtualFile virtualFile) {
        // Opening is only allowed while RUNNING; otherwise the count comes back unchanged, so 2
        // stays 2.
        if (!isRunning()) {
            error("Wrong state for opening virtualFile: " + virtualFile);
            return myFilesOpened.get();
        }
        debug("Opening file: " + virtualFile);
        invoke(DidOpenMethod.create(virtualFile, myDescriptor.getLanguageId(virtualFile)));
        myTotalFilesOpened.incrementAndGet();
        // Returns the new count of open files, so the first open turns 0 into 1.
        return myFilesOpened.incrementAndGet();
    }

    int getTotalFilesOpened() {
        return myTotalFilesOpened.get();
    }

    @Nullable
    ServerCapabilities getCapabilities() {
        // Null in CREATED, STOPPED and MALFUNCTIONED, and also in RUNNING until the connect thread
        // has set the connector; queue's commands use this to test whether the server can take
        // them.
        return isRunning() ? ObjectUtils.doIfNotNull(myLanguageServerConnector, LanguageServerConnector::getServerCapabilities) : null;
    }

    private synchronized void queue(@Nullable BiConsumer<? super LanguageServer, ? super LspServerDescriptor> serverConsumer,
                                    @NotNull Runnable onDrop) {
        // A null method queues nothing, and onDrop is not run.
        if (serverConsumer == null) return;
        // Checks are made when the command runs, not when it is queued: a disposed project stops
        // the server, and a server without capabilities (stopped, or not yet connected) drops the
        // command. A dropped command runs onDrop, so that a caller waiting for it is answered.
        Runnable wrappedCommand = () -> {
            if (getDescriptor().getProject().isDisposed()) {
                debug("Project is disposed, stopping Lsp server");
                myDescriptor.stopServer();
                onDrop.run();
                return;
            }
            if (hasCapabilities()) {
                serverConsumer.accept(getLanguageServer(), myDescriptor);
            } else {
                debug("Dropping queued action, server not running");
                onDrop.run();
            }
        };
        if (!isRunning() && !canBeStarted()) {
            // A stopped or malfunctioned server runs no more commands: this one drops itself now.
            wrappedCommand.run();
            return;
        }
        // Deferred commands are flushed first so that, on the FIFO executor, they run before this
        // newer command.
        if (myLanguageServerConnector != null) {
            queueDeferredCommands();
            myCommandsExecutor.execute(wrappedCommand);
            return;
        }

        debug("Preserving command for deferred execution");
        // Reached in CREATED, or in RUNNING while start is still connecting; start's thread moves
        // these to the executor.
        myDeferredCommands.add(wrappedCommand);
    }

    /**
     * Synchronized with queue and stop, so no command is added to the list while it is being moved
     * or dropped.
     */
    private synchronized void queueDeferredCommands() {
        if (myDeferredCommands.isEmpty()) return;
        debug("Moving deferred commands to the queue");
        myDeferredCommands.forEach(myCommandsExecutor::submit);
        myDeferredCommands.clear();
    }

    boolean canBeStarted() {
        return myState.get() == State.CREATED;
    }

    boolean isMalfunctioned() {
        return myState.get() == State.MALFUNCTIONED;
    }

    public boolean isRunning() {
        return myState.get() == State.RUNNING;
    }

    private boolean hasCapabilities() {
        return getCapabilities() != null;
    }

    int fileClosed(@NotNull VirtualFile virtualFile) {
        debug("Closing file: " + virtualFile);
        // When not running, no didClose is sent and the count is returned as it is, since stop has
        // already zeroed it.
        if (!isRunning()) return myFilesOpened.get();
        invoke(DidCloseMethod.create(virtualFile));
        // The client's stored diagnostics for the file are cleared right away, without waiting for
        // the queued didClose to be sent.
        ObjectUtils.consumeIfNotNull(myLanguageServerConnector,
                connector -> connector.getLanguageClient().dropDiagnostics(virtualFile));
        return myFilesOpened.decrementAndGet();
    }

    void processDiagnostics(@NotNull Document document, @NotNull VirtualFile virtualFile, @NotNull Consumer<? super HighlightInfo> infoConsumer) {
        ObjectUtils.consumeIfNotNull(myLanguageServerConnector,
                connector -> connector.getLanguageClient().processDiagnostics(document, virtualFile, infoConsumer));
    }

    void invoke(@Nullable LspServerMethodVoid method) {
        debug("Invoking " + method);
        // The onDrop is empty because no caller waits for a void method.
        queue(method, () -> {});
    }

    @Nullable
    <LanguageServerResult, PlatformResult>
    PlatformResult invokeSynchronously(@Nullable LspServerMethodWithReturnValue<LanguageServerResult, PlatformResult> method) {
        if (method == null) {
            return null;
        }
        debug("Invoking synchronously: " + method);

        // Captured on the calling thread so that the command, running on the executor thread, can
        // check this caller's cancellation.
        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        CompletableFuture<PlatformResult> result = new CompletableFuture<>();
        queue((server, descriptor) -> {
            CompletableFuture<LanguageServerResult> serverResponseFuture = method.invokeLanguageServerMethod(server, myDescriptor);
            // A method may return no future, for example when it has nothing to send; the caller
            // then gets null.
            if (serverResponseFuture == null) {
                result.complete(null);
                return;
            }

            try {
                // Waits for the reply and throws if the indicator is canceled. The catch then
                // cancels the server request and completes with null, as it also does when get or
                // mapping fails or shutdownNow interrupts the wait.
                ApplicationUtil.runWithCheckCanceled(serverResponseFuture, indicator);
                result.complete(method.mapLanguageServerResponse(serverResponseFuture.get(), myDescriptor));
            } catch (Exception e) {
                serverResponseFuture.cancel(true);
                result.complete(null);
            }
        }, () -> result.complete(null));
        try {
            // Cancelling the indicator ends this wait with null; the queued command may still run
            // later, and its result is then ignored.
            ApplicationUtil.runWithCheckCanceled(result, indicator);
            return result.get();
        } catch (Exception ignore) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Gives, for example, "descriptor(RUNNING;2)" and prefixes every log message.
        return myDescriptor + "(" + myState.get() + ";" + myFilesOpened.get() + ")";
    }

    @NotNull
    private LanguageServer getLanguageServer() {
        // Only reached after hasCapabilities was true, which needs a non-null connector.
        return Objects.requireNonNull(myLanguageServerConnector).getLanguageServer();
    }

    private void debug(@NotNull String message) {
        // The check avoids building the decorated string when debug logging is off.
        if (LOG.isDebugEnabled()) LOG.debug(decorateMessage(message));
    }

    @NotNull
    private String decorateMessage(@NotNull String message) {
        return toString() + ": " + message + "; thread: " + Thread.currentThread().getName();
    }

    private void error(@NotNull String message) {
        LOG.error(decorateMessage(message));
    }

    @SuppressWarnings("unused")
    private void error(@NotNull Throwable e) {
        LOG.error(decorateMessage(e.getMessage()), e);
    }

    private void warn(@NotNull Throwable e) {
        LOG.warn(decorateMessage(e.getMessage()));
    }

    synchronized void start() {
        // Only a CREATED server starts; a second call, or a call after stop, just logs.
        if (!myState.compareAndSet(State.CREATED, State.RUNNING)) {
            debug("Attempt to start server in wrong state");
            return;
        }
        debug("Starting LSP server.");
        myFilesOpened.set(0);
        // Connecting happens off the caller's thread. Commands queued meanwhile see a null
        // connector and are deferred.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            debug("Starting LanguageServer.");
            try {
                SocketModeDescriptor socketModeDescriptor = myDescriptor.getSocketModeDescriptor();
                myLanguageServerConnector =
                        (socketModeDescriptor == null ? new LanguageServerConnectorStdio(myDescriptor) :
                         new LanguageServerConnectorSocket(myDescriptor, socketModeDescriptor))
                                .connect();
                queueDeferredCommands();
            } catch (Exception e) {
                warn(e);
                // A forced stop marks the server MALFUNCTIONED and drops the deferred commands,
                // which answers their waiting callers.
                stop(true, true);
            }
        });
    }

    /**
     * Returns {@code false} without stopping if {@code force} is not set and files are still open;
     * otherwise stops the server (if running) and returns {@code true}.
     */
    @SuppressWarnings("UnusedReturnValue")
    synchronized boolean stop(boolean force, boolean malfunction) {
        if (!force && myFilesOpened.get() > 0) {
            debug("Attempt to gracefully stop server with unclosed files.");
            return false;
        }
        // Setting the state before the dropped commands run makes hasCapabilities false in each,
        // so they run onDrop and do not reach the server. From CREATED, STOPPED or MALFUNCTIONED
        // nothing changes, and true is still returned.
        if (!myState.compareAndSet(State.RUNNING, malfunction ? State.MALFUNCTIONED : State.STOPPED)) {
            debug("Attempt to stop server in wrong state.");
            return true;
        }

        debug("Stopping server");
        myFilesOpened.set(0);
        List<Runnable> droppedCommands = new ArrayList<>(myDeferredCommands);
        myDeferredCommands.clear();
        // Interrupts the running command; the queued ones and the deferred ones never reach the
        // server now, so each is run to drop itself, which answers its waiting caller.
        droppedCommands.addAll(myCommandsExecutor.shutdownNow());
        droppedCommands.forEach(Runnable::run);
        // Sends shutdown and then exit to the server, and only after that disconnects.
        ObjectUtils.consumeIfNotNull(myLanguageServerConnector, connector -> {
            ObjectUtils.consumeIfNotNull(connector.getLanguageServer(), languageServer -> {
                languageServer.shutdown();
                languageServer.exit();
            });
            connector.disconnect();
        });
        return true;
    }

    public enum State {
        CREATED,
        RUNNING,
        STOPPED,
        MALFUNCTIONED
    }
}
