// Stand-in for the host editor's API: the class loader of a plugin's classes.
package com.intellij.ide.plugins.cl;

import com.intellij.openapi.extensions.PluginDescriptor;

public interface PluginAwareClassLoader {
  PluginDescriptor getPluginDescriptor();
}
