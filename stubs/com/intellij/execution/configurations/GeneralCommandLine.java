// Stand-in for the host editor's API: a command line that starts a process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
  private final List<String> myCommand = new ArrayList<>();
  private File myWorkDirectory;

  public GeneralCommandLine(String... command) {
    myCommand.addAll(List.of(command));
  }

  public GeneralCommandLine withExePath(String exePath) {
    // Prepends, where the platform replaces the exe path.
    myCommand.add(0, exePath);
    return this;
  }

  public GeneralCommandLine withCharset(Charset charset) {
    // The charset is ignored here; the platform keeps it.
    return this;
  }

  public GeneralCommandLine withWorkDirectory(String path) {
    myWorkDirectory = new File(path);
    return this;
  }

  public GeneralCommandLine withParameters(String... parameters) {
    myCommand.addAll(List.of(parameters));
    return this;
  }

  public Process createProcess() throws ExecutionException {
    try {
      return new ProcessBuilder(myCommand).directory(myWorkDirectory).start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }
}
