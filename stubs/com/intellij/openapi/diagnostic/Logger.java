// Stand-in for the host editor's API: a logger writing to standard error; debug lines only with -Dlsp.debug=true.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final String myName;

  private Logger(String name) {
    myName = name;
  }

  public static Logger getInstance(Class<?> aClass) {
    return new Logger(aClass.getSimpleName());
  }

  public boolean isDebugEnabled() {
    return Boolean.getBoolean("lsp.debug");
  }

  public void debug(String message, Object... details) {
    if (isDebugEnabled()) log("DEBUG", message + String.join("", java.util.Arrays.stream(details).map(String::valueOf).toList()));
  }

  public void info(String message) {
    log("INFO", message);
  }

  public void warn(String message) {
    log("WARN", message);
  }

  public void error(String message) {
    log("ERROR", message);
  }

  public void error(String message, Throwable t) {
    // Prints no stack trace, unlike the platform's logger.
    log("ERROR", message + ": " + t);
  }

  private void log(String level, String message) {
    System.err.println(level + " [" + myName + "] " + message);
  }
}
