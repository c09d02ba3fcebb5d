// Stand-in for the host editor's API: finds files of the local file system by path.
package com.intellij.openapi.vfs;

import java.io.File;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByPath(String path) {
    File file = new File(path).getAbsoluteFile().toPath().normalize().toFile();
    return file.exists() ? new VirtualFile(file) : null;
  }
}
