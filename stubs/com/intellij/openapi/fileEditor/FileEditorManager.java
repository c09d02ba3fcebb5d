// Stand-in for the host editor's API: the project's open editors; tells FILE_EDITOR_MANAGER of each open and close.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class FileEditorManager {
  private final Project myProject;
  private final List<FileEditor> myEditors = new ArrayList<>();

  FileEditorManager(Project project) {
    myProject = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  public synchronized VirtualFile[] getOpenFiles() {
    LinkedHashSet<VirtualFile> files = new LinkedHashSet<>();
    myEditors.forEach(editor -> files.add(editor.getFile()));
    return files.toArray(VirtualFile[]::new);
  }

  public synchronized FileEditor[] getAllEditors(VirtualFile file) {
    return myEditors.stream().filter(editor -> editor.getFile().equals(file)).toArray(FileEditor[]::new);
  }

  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    // Each call adds another editor and announces the file again, even if it is already open; the
    // platform reuses the open editor.
    FileEditor editor = new FileEditor(file);
    synchronized (this) {
      myEditors.add(editor);
    }
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
    return new FileEditor[]{editor};
  }

  public void closeFile(VirtualFile file) {
    synchronized (this) {
      myEditors.removeIf(editor -> editor.getFile().equals(file));
    }
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
  }
}
