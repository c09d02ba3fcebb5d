/*
 * Connects the IDE to the Tailwind CSS language server. It starts a bundled Node script over stdio
 * with the project's local Node interpreter, in the root directory it was given. It passes the
 * fixed defaults from TailwindInitializationOptions at initialization and again when the server
 * asks for configuration sections. Completion results are re-matched after the last variant colon.
 * Each item becomes a lookup element, and color items whose documentation is an rgb() string get a
 * swatch icon.
 */
package com.intellij.tailwind.lsp;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lsp.LspServerDescriptorBase;
import com.intellij.lsp.SocketModeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.impl.util.CssPsiColorUtil;
import com.intellij.tailwind.TailwindCssBundle;
import com.intellij.xml.util.ColorIconCache;

import icons.TailwindcssIcons;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.ConfigurationItem;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TailwindLspServerDescriptor extends LspServerDescriptorBase {
  protected TailwindLspServerDescriptor(@NotNull Project project, @NotNull VirtualFile root) {
    super(project, root);
  }

  @Override
  @Nullable
  public SocketModeDescriptor getSocketModeDescriptor() {
    // Returning null gives no socket mode, so the stdio command line below is what starts the
    // server.
    return null;
  }

  @NotNull
  @Override
  public GeneralCommandLine createStdioServerStartingCommandLine() throws ExecutionException {
    NodeJsInterpreter node = NodeJsInterpreterManager.getInstance(getProject()).getInterpreter();
    // A null interpreter also fails this check, so a missing interpreter and a non-local one both
    // raise the localized error instead of starting the server.
    if (!(node instanceof NodeJsLocalInterpreter)) {
      throw new ExecutionException(TailwindCssBundle.message("local.node.js.not.specified"));
    }

    // The server script is looked up inside the plugin's own directory, not in the project.
    final File lspFile = JSLanguageServiceUtil.getPluginDirectory(getClass(), "server/tailwindServer.js");

    // The started command is the interpreter path followed by the script path as its only
    // argument, with UTF-8 output decoding.
    return new GeneralCommandLine()
      .withExePath(((NodeJsLocalInterpreter)node).getInterpreterSystemDependentPath())
      .withCharset(StandardCharsets.UTF_8)
      .withWorkDirectory(getRoot().getPath())
      .withParameters(lspFile.getPath());
  }

  @NotNull
  @Override
  protected InitializeParams createInitializeParams() {
    InitializeParams params = super.createInitializeParams();
    params.setInitializationOptions(new TailwindInitializationOptions());
    return params;
  }

  @NotNull
  @Override
  protected Object getWorkspaceConfiguration(@NotNull ConfigurationItem item) {
    // The server requests configuration one section at a time: "editor" gets tabSize 4,
    // "tailwindCSS" gets the Tailwind defaults, and any other section falls back to the base
    // class.
    if ("editor".equals(item.getSection())) {
      return new TailwindInitializationOptions.Editor();
    }
    if ("tailwindCSS".equals(item.getSection())) {
      return new TailwindInitializationOptions.TailwindCSS();
    }
    return super.getWorkspaceConfiguration(item);
  }

  @NotNull
  @Override
  public List<PsiElement> getElementDefinitions(@Nullable PsiElement sourceElement) {
    // Definitions are never resolved through this server; every element yields an empty list.
    return Collections.emptyList();
  }

  @Override
  public void processCompletionItems(@NotNull CompletionResultSet result, @NotNull List<CompletionItem> completionItems) {
    // match completions against the part after the last variant prefix (e.g. `hover:`)
    String prefix = result.getPrefixMatcher().getPrefix();
    // For the prefix "md:hover:bg-re", the last colon is at 8, so items are matched against
    // "bg-re". A colon only at index 0 or no colon at all (-1) leaves the prefix unchanged.
    int colonIndex = prefix.lastIndexOf(":");
    if(colonIndex > 0) {
      result = result.withPrefixMatcher(prefix.substring(colonIndex+1));
    }

    super.processCompletionItems(result, completionItems);
  }

  @Override
  protected @Nullable LookupElement createLookupElement(@NotNull CompletionItem completionItem) {
    // The CompletionItem itself is the lookup object and its label is the text matched and
    // inserted.
    return LookupElementBuilder
      .create(completionItem, completionItem.getLabel())
      .withTypeText(getCompletionItemDetailText(completionItem))
      .withIcon(getCompletionIcon(completionItem));
  }
  private static @Nullable String getCompletionItemDetailText(@NotNull CompletionItem completionItem) {
    // Server-supplied detail takes priority. Without it, only a Color item whose plain-string
    // documentation looks like rgb(...) shows that string as type text.
    if (completionItem.getDetail() != null) {
      return completionItem.getDetail();
    }
    else if (completionItem.getKind() == CompletionItemKind.Color) {
      Either<String, MarkupContent> docEither = completionItem.getDocumentation();
      // Documentation given as MarkupContent has no left value, so it produces no text here.
      String doc = docEither != null ? docEither.getLeft() : null;
      if (doc != null && doc.startsWith("rgb(") && doc.endsWith(")")) {
        return doc; // will create special color icon in `getCompletionIcon`
      }
    }
    return null;
  }

  @NotNull
  private static Icon getCompletionIcon(@NotNull CompletionItem completionItem) {
    if (completionItem.getKind() == CompletionItemKind.Color) {
      Either<String, MarkupContent> docEither = completionItem.getDocumentation();
      String doc = docEither != null ? docEither.getLeft() : null;
      if (doc != null && doc.startsWith("rgb(") && doc.endsWith(")")) {
        // For "rgb(255, 0, 0)", the text between the parentheses, "255, 0, 0", is what gets parsed
        // into a Color.
        String args = doc.substring("rgb(".length(), doc.length() - 1);
        Color color = CssPsiColorUtil.getColorInRGBsFunctions(args);
        // If the arguments can't be parsed, the default Tailwind icon is used instead of a swatch.
        if (color != null) {
          // Swatches are requested at 16 pixels from a shared cache, so items with the same color
          // reuse one icon.
          return ColorIconCache.getIconCache().getIcon(color, 16);
        }
      }
    }
    return TailwindcssIcons.Tailwind_16;
  }
}
