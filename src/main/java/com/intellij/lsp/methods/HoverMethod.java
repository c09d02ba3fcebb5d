/*
 * Asks a language server for hover information at a PSI element's position and turns the reply
 * into an HTML body string. The create factory yields an instance only for a non-null, valid
 * element. invokeLanguageServerMethod builds hover params through the inherited helper and sends
 * the hover request. mapLanguageServerResponse turns the reply's contents into HTML, handling both
 * the list-of-strings form and the markup form, and passes the markup form to markupContentToHtml.
 */
package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.text.MarkdownUtil;
import com.petebevin.markdown.MarkdownProcessor;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.MarkedString;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HoverMethod extends LspServerMethodWithPsiElement<Hover, String> {
  protected HoverMethod(@NotNull PsiElement psiElement) {
    super(psiElement);
  }

  @Override
  public @Nullable CompletableFuture<Hover> invokeLanguageServerMethod(@NotNull LanguageServer languageServer,
                                                                       @NotNull LspServerDescriptor serverDescriptor) {
    HoverParams hoverParams = createHoverParams();
    // Null params mean the project is disposed, the element is invalid, or it has no file or
    // document, so no request is sent and null is returned.
    return hoverParams == null ? null : languageServer.getTextDocumentService().hover(hoverParams);
  }

  @Override
  public @Nullable String mapLanguageServerResponse(@Nullable Hover hover, @NotNull LspServerDescriptor serverDescriptor) {
    if (hover == null) return null;

    Either<List<Either<String, MarkedString>>, MarkupContent> contents = hover.getContents();
    // In the list form, plain strings are added as escaped text and each marked string's value
    // goes in a pre block, so its language field is dropped.
    if (contents.isLeft()) {
      HtmlBuilder html = new HtmlBuilder();
      for (Either<String, MarkedString> plainOrMarkedString : contents.getLeft()) {
        if (plainOrMarkedString.isLeft()) {
          html.append(plainOrMarkedString.getLeft());
        }
        else {
          String value = plainOrMarkedString.getRight().getValue();
          html.append(HtmlChunk.text(value).wrapWith("pre"));
        }
      }
      return html.wrapWithHtmlBody().toString();
    }

    if (contents.isRight()) {
      MarkupContent markupContent = contents.getRight();
      return markupContentToHtml(markupContent);
    }

    // Reached only when the Either holds neither side.
    return null;
  }

  public static @NotNull String markupContentToHtml(@NotNull MarkupContent markupContent) {
    if ("markdown".equals(markupContent.getKind())) {
      // Empty lines are kept because markdown uses blank lines to separate paragraphs and blocks.
      List<String> lines = StringUtil.split(markupContent.getValue(), "\n", true, false);

      // These calls rewrite the line list in place, so they must run before the lines are joined
      // and passed to the processor.
      MarkdownUtil.replaceCodeBlock(lines);
      MarkdownUtil.replaceHeaders(lines);
      MarkdownUtil.generateLists(lines);
      String htmlText = StringUtil.join(lines, "\n");

      MarkdownProcessor processor = new MarkdownProcessor();

      String processedHtmlText = processor.markdown(htmlText);
      // appendRaw is used because the processor's output is already HTML and must not be escaped
      // again.
      return new HtmlBuilder()
        .appendRaw(processedHtmlText).wrapWithHtmlBody().toString();
    }

    // Any other kind, such as plaintext, is appended as escaped text inside the body.
    return new HtmlBuilder().append(markupContent.getValue()).wrapWithHtmlBody().toString();
  }

  @Contract("null->null")
  public static @Nullable HoverMethod create(@Nullable PsiElement psiElement) {
    // Callers must handle null, which is returned for a null element or one that is no longer
    // valid.
    return psiElement != null && psiElement.isValid() ? new HoverMethod(psiElement) : null;
  }
}
