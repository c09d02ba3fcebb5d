/*
 * Asks a language server where a PSI element is defined and turns the returned locations into PSI
 * elements in the element's project. The request parameters are derived from the element, and when
 * they cannot be built no request is sent. Of the two reply forms a server may use, only the
 * Location form is resolved; LocationLink replies produce nothing.
 */
package com.intellij.lsp.methods;

import com.intellij.lsp.LspServerDescriptor;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ElementDefinitionMethod extends LspServerMethodWithPsiElement<Either<List<? extends Location>, List<? extends LocationLink>>, List<PsiElement>> {

  private ElementDefinitionMethod(@NotNull PsiElement element) {
    super(element);
  }

  @Nullable
  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> invokeLanguageServerMethod(
    @NotNull LanguageServer languageServer,
    @NotNull LspServerDescriptor serverDescriptor) {
    final DefinitionParams definitionParams = createDefinitionParams();
    // A null return means no request was made, because the definition parameters could not be
    // created.
    return definitionParams == null ? null : languageServer.getTextDocumentService().definition(definitionParams);
  }

  @NotNull
  @Override
  public List<PsiElement> mapLanguageServerResponse(@Nullable Either<List<? extends Location>, List<? extends LocationLink>> locationsWrapper, @NotNull LspServerDescriptor serverDescriptor) {
    if (locationsWrapper == null) return Collections.emptyList();
    final List<? extends Location> locations = locationsWrapper.getLeft();
    // A LocationLink reply leaves getLeft null, so it ends here with an empty list, just like a
    // missing or empty reply.
    if (locations == null || locations.isEmpty()) return Collections.emptyList();

    final List<PsiElement> result = new ArrayList<>();
    for (final Location location : locations) {
      // Locations that resolve to no element are skipped, so the result can be shorter than the
      // server's list, or empty.
      ContainerUtil.addIfNotNull(result, getElementByLocation(getPsiElement().getProject(), location));
    }
    return result;
  }

  @Nullable
  public static ElementDefinitionMethod create(@Nullable PsiElement psiElement) {
    // Null or invalid elements are rejected up front, since both the request and the later
    // location lookup rely on the element and its project.
    return psiElement == null || !psiElement.isValid() ? null : new ElementDefinitionMethod(psiElement);
  }
}
