// Stand-in for the host editor's API: a file of the local file system, one per path.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class VirtualFile {
  private final File myFile;

  VirtualFile(File file) {
    myFile = file;
  }

  public String getPath() {
    // Uses the system's separator, where the platform always uses '/'.
    return myFile.getPath();
  }

  public String getName() {
    return myFile.getName();
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public boolean isValid() {
    return myFile.exists();
  }

  public boolean isDirectory() {
    return myFile.isDirectory();
  }

  public VirtualFile getParent() {
    File parent = myFile.getParentFile();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile findChild(String name) {
    return findFileByRelativePath(name);
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    return LocalFileSystem.getInstance().findFileByPath(new File(myFile, relativePath).getPath());
  }

  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myFile.toPath());
  }

  @Override
  public boolean equals(Object o) {
    // Equal by path; the platform keeps one object per file.
    return o instanceof VirtualFile && ((VirtualFile)o).myFile.equals(myFile);
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }
}
