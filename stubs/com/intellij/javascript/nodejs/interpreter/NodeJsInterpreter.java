// Stand-in for the host editor's API: a Node.js interpreter.
package com.intellij.javascript.nodejs.interpreter;

public interface NodeJsInterpreter {
}
