/*
 * Describes one language server for a project: how to start it, how file names map to protocol
 * language ids, and how IDE requests become server calls. Subclasses supply the project, the root
 * folder and either a stdio command line or a socket mode descriptor, and the root feeds the
 * initialize parameters. Completion, hover, resolve and definition requests go through
 * invokeSynchronously to the server that the project's LspServerManager holds for this descriptor.
 * A shared empty instance stands for "no descriptor" and throws from every abstract member.
 */
package com.intellij.lsp;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.lsp.methods.CompletionMethod;
import com.intellij.lsp.methods.ElementDefinitionMethod;
import com.intellij.lsp.methods.HoverMethod;
import com.intellij.lsp.methods.LspServerMethod;
import com.intellij.lsp.methods.LspServerMethodWithReturnValue;
import com.intellij.lsp.methods.ResolveCompletionItemMethod;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.ConfigurationItem;
import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LspServerDescriptor {
  /**
   * Keys are lowercase extensions without the dot, so "App.TSX" is lowered to "tsx" and maps to
   * "typescriptreact"; any extension not listed yields an empty id.
   */
  private static final Map<String, String> FILE_EXTENSION_TO_LANGUAGE_ID = new HashMap<>();

  static {
    FILE_EXTENSION_TO_LANGUAGE_ID.put("css", "css");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("html", "html");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("js", "javascript");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("cjs", "javascript");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("jsx", "javascriptreact");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("json", "json");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("less", "less");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("njk", "njk");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("pcss", "postcss");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("rb", "ruby");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("scss", "scss");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("sass", "sass");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("svelte", "svelte");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("ts", "typescript");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("tsx", "typescriptreact");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("twig", "twig");
    FILE_EXTENSION_TO_LANGUAGE_ID.put("vue", "vue");
  }

  /**
   * Sentinel singleton recognised only by identity through isEmpty; each overridden member throws,
   * so callers must test isEmpty before using a descriptor.
   */
  private static final LspServerDescriptor EMPTY_DESCRIPTOR = new LspServerDescriptor() {
    @Override
    public @NotNull Project getProject() {
      throw new RuntimeException("Empty descriptor is not supposed to be used in regular manner");
    }

    @Override
    public @NotNull String getLanguageId(@NotNull VirtualFile file) {
      throw new RuntimeException("Empty descriptor is not supposed to be used in regular manner");
    }

    @Override
    public @NotNull GeneralCommandLine createStdioServerStartingCommandLine() {
      throw new RuntimeException("Empty descriptor is not supposed to be used in regular manner");
    }

    @Override
    public @Nullable SocketModeDescriptor getSocketModeDescriptor() {
      throw new RuntimeException("Empty descriptor is not supposed to be used in regular manner");
    }


    @Override
    protected @NotNull VirtualFile getRoot() {
      throw new RuntimeException("Empty descriptor is not supposed to be used in regular manner");
    }
  };

  /**
   * Built from the runtime class, so each subclass logs under its own name rather than under this
   * base class.
   */
  @NotNull
  protected final Logger LOG = Logger.getInstance(getClass());

  public abstract @NotNull Project getProject();

  /**
   * Identity comparison, so a subclass instance is never empty even if it overrides nothing.
   */
  public final boolean isEmpty() {
    return this == EMPTY_DESCRIPTOR;
  }

  @NotNull
  LspLanguageClient createLanguageClient() {
    return new LspLanguageClient(this);
  }

  public final @NotNull LspServerManager getManager() {
    return LspServerManager.getInstance(getProject());
  }

  /**
   * Looks up the server registered for this exact descriptor and hands it back to the manager for
   * stopping and cleanup.
   */
  final void stopServer() {
    LspServerManager serverManager = getManager();
    serverManager.stopServerAndCleanup(serverManager.getServer(this), true);
  }

  /**
   * Creates a command line for the stdio server starting through a process.
   */
  public abstract @NotNull GeneralCommandLine createStdioServerStartingCommandLine() throws ExecutionException;

  public abstract @Nullable SocketModeDescriptor getSocketModeDescriptor() throws ExecutionException;

  /**
   * The Blade check must come first because the extension of "view.blade.php" is "php", which the
   * map lacks; "Home.Blade.PHP" lowers to a match and gives "blade".
   */
  protected @NotNull String getLanguageId(@NotNull VirtualFile file) {
    if (StringUtil.toLowerCase(file.getName()).endsWith(".blade.php")) return "blade";

    return StringUtil.notNullize(FILE_EXTENSION_TO_LANGUAGE_ID.get(StringUtil.toLowerCase(file.getExtension())));
  }

  /**
   * Client capabilities are built from this descriptor, and the same root is sent both as a URI
   * and as a plain path.
   */
  protected @NotNull InitializeParams createInitializeParams() {
    InitializeParams params = new InitializeParams();
    params.setCapabilities(new LspClientCapabilitiesFactory(this).createClientCapabilities());
    params.setRootUri(LspServerMethod.createUri(getRoot()));
    params.setRootPath(getRoot().getPath());

    return params;
  }

  protected abstract @NotNull VirtualFile getRoot();

  /**
   * Package-private, so only classes in this package can name a different server interface than
   * the plain LanguageServer.
   */
  @NotNull
  Class<? extends LanguageServer> getServerClass() {
    return LanguageServer.class;
  }

  @NlsSafe
  @Override
  public String toString() {
    // Calls getProject, so printing the empty descriptor throws as well.
    return getClass().getSimpleName() + "@" + getProject().getName();
  }

  /**
   * Falls back twice: when the method factory returned null, and when the server call returned
   * null; for example a hover request whose method is null yields "".
   */
  protected final @NotNull <T> T invokeSynchronously(@Nullable LspServerMethodWithReturnValue<?, ? extends T> method,
                                                     @NotNull T defaultValue) {
    if (method == null) return defaultValue;

    return ObjectUtils.notNull(getServer().invokeSynchronously(method), defaultValue);
  }

  public final @NotNull List<CompletionItem> getCompletionItems(@NotNull CompletionParameters completionParameters) {
    return invokeSynchronously(CompletionMethod.create(completionParameters), Collections.emptyList());
  }

  public final @NotNull String getHoverInformation(@Nullable PsiElement psiElement) {
    return invokeSynchronously(HoverMethod.create(psiElement), "");
  }

  public final @NotNull CompletionItem getResolvedCompletionItem(@NotNull CompletionItem completionItem) {
    // When resolution yields nothing, the original item is kept as it was.
    return invokeSynchronously(ResolveCompletionItemMethod.create(completionItem), completionItem);
  }

  public int getServerStopTimeout() {
    return 0;
  }

  /**
   * Unlike the other request methods this one is not final, so subclasses may replace how
   * definitions are found.
   */
  public @NotNull List<PsiElement> getElementDefinitions(@Nullable PsiElement psiElement) {
    return invokeSynchronously(ElementDefinitionMethod.create(psiElement), Collections.emptyList());
  }

  /**
   * Can be null, so each caller must handle that case, as isCompletionTriggerCharacter does.
   */
  public final @Nullable ServerCapabilities getServerCapabilities() {
    return getServer().getCapabilities();
  }

  /**
   * The base ignores position; 'a' always qualifies as an identifier part, while '.' qualifies
   * only if the server lists it as a trigger.
   */
  public boolean shouldInvokeGenericCompletion(PsiElement position, char typedChar) {
    return isCompletionTriggerCharacter(typedChar) || Character.isUnicodeIdentifierPart(typedChar);
  }

  public boolean isCompletionTriggerCharacter(char typedChar) {
    ServerCapabilities capabilities = getServerCapabilities();
    if (capabilities == null || capabilities.getCompletionProvider() == null) return false;

    List<String> triggerCharacters = capabilities.getCompletionProvider().getTriggerCharacters();
    if (triggerCharacters == null) return false;

    // Each trigger entry is searched for the character, so an entry such as "->" matches both '-'
    // and '>'.
    for (String triggerCharacter : triggerCharacters) {
      if (StringUtil.containsChar(triggerCharacter, typedChar)) {
        return true;
      }
    }

    return false;
  }

  public boolean useGenericCompletion() {
    return true;
  }

  /**
   * Items whose lookup element comes back null are skipped, so an override of createLookupElement
   * can filter items out.
   */
  public void processCompletionItems(@NotNull CompletionResultSet result, @NotNull List<CompletionItem> completionItems) {
    for (CompletionItem completionItem : completionItems) {
      LookupElement lookupElement = createLookupElement(completionItem);
      if (lookupElement != null) {
        result.addElement(lookupElement);
      }
    }
  }

  @Nullable
  protected LookupElement createLookupElement(@NotNull CompletionItem completionItem) {
    // Shows the label as the lookup text and the detail as grayed type text on the right.
    return LookupElementBuilder.create(completionItem.getLabel()).withTypeText(completionItem.getDetail(), true);
  }

  private @NotNull LspServer getServer() {
    return getManager().getServer(this);
  }

  @NotNull
  List<Object> configuration(@NotNull ConfigurationParams params) {
    List<Object> result = new ArrayList<>(params.getItems().size());
    for (ConfigurationItem item : params.getItems()) {
      result.add(getWorkspaceConfiguration(item));
    }
    return result;
  }

  @NotNull
  protected Object getWorkspaceConfiguration(@NotNull ConfigurationItem item) {
    // The base gives a fresh empty object for every item; subclasses override to return real
    // settings.
    return new Object();
  }

  /**
   * Returns the same shared sentinel on every call, so isEmpty is true for it.
   */
  public static @NotNull LspServerDescriptor emptyDescriptor() {
    return EMPTY_DESCRIPTOR;
  }
}
