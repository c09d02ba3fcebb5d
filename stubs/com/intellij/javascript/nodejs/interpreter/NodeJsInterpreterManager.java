// Stand-in for the host editor's API: the project's Node.js interpreter: the file that system
// property nodejs.interpreter names when it is set (none when it is empty or names no file), else node from PATH.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.project.Project;

import java.io.File;

public class NodeJsInterpreterManager {
  NodeJsInterpreterManager(Project project) {
  }

  public static NodeJsInterpreterManager getInstance(Project project) {
    return project.getService(NodeJsInterpreterManager.class);
  }

  public NodeJsInterpreter getInterpreter() {
    String path = System.getProperty("nodejs.interpreter");
    if (path != null) {
      return new File(path).isFile() ? new NodeJsLocalInterpreter(path) : null;
    }
    for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
      File node = new File(dir, "node");
      if (node.canExecute()) return new NodeJsLocalInterpreter(node.getPath());
    }
    return null;
  }
}
