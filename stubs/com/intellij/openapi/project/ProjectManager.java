// Stand-in for the host editor's API: opens a directory as a project and runs its startup activities.
package com.intellij.openapi.project;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.startup.StartupActivity;

import java.io.File;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project loadAndOpenProject(String path) {
    Project project = new Project(new File(path).getAbsoluteFile());
    for (PluginManagerCore.Extension extension : PluginManagerCore.getExtensions("com.intellij.postStartupActivity")) {
      extension.<StartupActivity>createInstance("implementation").runActivity(project);
    }
    return project;
  }
}
