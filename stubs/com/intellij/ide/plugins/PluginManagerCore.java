// Stand-in for the host editor's API: loads each META-INF/plugin.xml on the classpath and keeps
// the extensions it registers, for the extension points that plugins declare and the host's own ones.
package com.intellij.ide.plugins;

import com.intellij.openapi.diagnostic.Logger;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginManagerCore {
  private static final Logger LOG = Logger.getInstance(PluginManagerCore.class);
  private static final Set<String> HOST_EXTENSION_POINTS = Set.of("com.intellij.projectService", "com.intellij.postStartupActivity",
                                                                  "com.intellij.completion.contributor", "com.intellij.highlightVisitor");
  private static List<Extension> ourExtensions;

  public record Extension(String name, Element element) {
    public String attribute(String name) {
      return element.getAttribute(name);
    }

    /**
     * Class.forName uses this stub's own class loader, whereas the platform loads each extension
     * class through its plugin's class loader.
     */
    public <T> T createInstance(String classAttribute) {
      try {
        Constructor<?> constructor = Class.forName(attribute(classAttribute)).getDeclaredConstructor();
        constructor.setAccessible(true);
        @SuppressWarnings("unchecked") T instance = (T)constructor.newInstance();
        return instance;
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + attribute(classAttribute), e);
      }
    }
  }

  public static synchronized void loadPlugins() {
    if (ourExtensions != null) return;
    List<Extension> extensions = new ArrayList<>();
    Set<String> extensionPoints = new HashSet<>(HOST_EXTENSION_POINTS);
    try {
      // Reads only each plugin.xml itself; files it names through depends config-file or
      // xi:include are never opened, unlike the platform, which loads them.
      for (URL url : Collections.list(PluginManagerCore.class.getClassLoader().getResources("META-INF/plugin.xml"))) {
        Element root;
        try (InputStream stream = url.openStream()) {
          root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        }
        for (Node point : list(root.getElementsByTagName("extensionPoint"))) {
          extensionPoints.add(((Element)point).getAttribute("qualifiedName"));
        }
        for (Node node : list(root.getElementsByTagName("extensions"))) {
          String namespace = ((Element)node).getAttribute("defaultExtensionNs");
          for (Node child : list(node.getChildNodes())) {
            if (child instanceof Element extension) extensions.add(new Extension(namespace + "." + extension.getTagName(), extension));
          }
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot load plugin.xml", e);
    }
    ourExtensions = new ArrayList<>();
    for (Extension extension : extensions) {
      if (extensionPoints.contains(extension.name())) {
        ourExtensions.add(extension);
      }
      else {
        LOG.warn("Unknown extension point: " + extension.name());
      }
    }
  }

  public static synchronized List<Extension> getExtensions(String extensionPointName) {
    loadPlugins();
    return ourExtensions.stream().filter(extension -> extension.name().equals(extensionPointName)).toList();
  }

  private static List<Node> list(org.w3c.dom.NodeList nodes) {
    List<Node> result = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) result.add(nodes.item(i));
    return result;
  }
}
