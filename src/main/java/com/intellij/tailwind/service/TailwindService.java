/*
 * Walks up from a file to the first package.json that declares tailwindcss, then reads the
 * installed version from node_modules next to it, returning both or null. The JSON reader turns
 * read and parse failures into null, so a broken package.json counts as missing and the walk goes
 * on upward. USE_LSP_STARTING_FROM_VERSION holds 3.0.0 as a SemVer for comparison.
 */
package com.intellij.tailwind.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the Tailwind CSS install of the package that a file belongs to.
 */
public final class TailwindService {
  public static final SemVer USE_LSP_STARTING_FROM_VERSION = new SemVer("3.0.0", 3, 0, 0);

  private TailwindService() {
  }

  public static final class TailwindProjectInfo {
    public final @NotNull VirtualFile myPackageJsonFile;
    public final @NotNull SemVer myTailwindPackageVersion;

    TailwindProjectInfo(@NotNull VirtualFile packageJsonFile, @NotNull SemVer tailwindPackageVersion) {
      myPackageJsonFile = packageJsonFile;
      myTailwindPackageVersion = tailwindPackageVersion;
    }
  }

  /**
   * The nearest package.json at or above the file that lists tailwindcss in its dependencies or
   * devDependencies, with the version installed in node_modules beside it; null when there is none.
   */
  public static @Nullable TailwindProjectInfo getTailwindProjectInfo(@NotNull Project project, @NotNull VirtualFile file) {
    // Starts at the file's own directory, or at the file itself when it is a directory, and stops
    // after the root, whose parent is null.
    for (VirtualFile dir = file.isDirectory() ? file : file.getParent(); dir != null; dir = dir.getParent()) {
      VirtualFile packageJson = dir.findChild("package.json");
      JsonObject json = packageJson == null ? null : readJson(packageJson);
      // A package.json that is missing, unreadable, not an object or lists tailwindcss in neither
      // section sends the walk on to the parent directory.
      if (json == null || !(listsTailwind(json, "dependencies") || listsTailwind(json, "devDependencies"))) continue;

      VirtualFile installed = dir.findFileByRelativePath("node_modules/tailwindcss/package.json");
      JsonObject installedJson = installed == null ? null : readJson(installed);
      SemVer version = installedJson == null || !installedJson.has("version") ? null :
                       SemVer.parseFromText(installedJson.get("version").getAsString());
      // The search stops at the first package.json that declares tailwindcss. With no readable
      // install or no parsable version it returns null, even if a higher directory would have one.
      // The tests' old package, installed at 2.2.19, gives an info with that version.
      return version == null ? null : new TailwindProjectInfo(packageJson, version);
    }
    return null;
  }

  private static boolean listsTailwind(@NotNull JsonObject packageJson, @NotNull String section) {
    // Only an object-valued section counts, so a section that is a string or an array is treated
    // as absent instead of throwing.
    return packageJson.has(section) && packageJson.get(section).isJsonObject() &&
           packageJson.getAsJsonObject(section).has("tailwindcss");
  }

  private static @Nullable JsonObject readJson(@NotNull VirtualFile file) {
    try {
      // Parse errors and getAsJsonObject on a top-level array or value both throw
      // RuntimeExceptions, which the catch below turns into null.
      return JsonParser.parseString(new String(file.contentsToByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
    catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
