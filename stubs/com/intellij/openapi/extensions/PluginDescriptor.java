// Stand-in for the host editor's API: what a plugin says of itself in plugin.xml.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
  String getVendor();
}
