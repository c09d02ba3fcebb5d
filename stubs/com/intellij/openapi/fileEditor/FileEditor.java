// Stand-in for the host editor's API: an editor tab showing a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditor {
  private final VirtualFile myFile;

  FileEditor(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }
}
