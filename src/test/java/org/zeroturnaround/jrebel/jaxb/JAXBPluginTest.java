/*
 * Checks that JAXBPlugin.checkDependencies answers true only when both the context class and the
 * factory class of one and the same runtime can be found, using a fake class path that finds just
 * the names given. A lone class, a pair mixing the two runtimes, or nothing at all must each leave
 * the plug-in off.
 */
package org.zeroturnaround.jrebel.jaxb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;

public class JAXBPluginTest {

  private static final String SUN_CONTEXT = "com.sun.xml.bind.v2.runtime.JAXBContextImpl";
  private static final String SUN_FACTORY = "com.sun.xml.bind.v2.ContextFactory";
  private static final String GLASSFISH_CONTEXT = "org.glassfish.jaxb.runtime.v2.runtime.JAXBContextImpl";
  private static final String GLASSFISH_FACTORY = "org.glassfish.jaxb.runtime.v2.ContextFactory";

  @Test
  public void enabledOnlyByBothClassesOfOneRuntime() {
    assertTrue(enabledWith(SUN_CONTEXT, SUN_FACTORY));
    assertTrue(enabledWith(GLASSFISH_CONTEXT, GLASSFISH_FACTORY));
    assertFalse(enabledWith(SUN_CONTEXT));
    assertFalse(enabledWith(GLASSFISH_FACTORY));
    assertFalse(enabledWith(SUN_CONTEXT, GLASSFISH_FACTORY));
    assertFalse(enabledWith(GLASSFISH_CONTEXT, SUN_FACTORY));
    assertFalse(enabledWith());
  }

  private static boolean enabledWith(String... classNames) {
    final List<String> present = Arrays.asList(classNames);
    return new JAXBPlugin().checkDependencies(null, new ClassResourceSource() {
      public URL getClassResource(String className) {
        // Any non-null URL counts as present, so the test's own class file stands for every class
        // found.
        return present.contains(className) ? JAXBPluginTest.class.getResource("JAXBPluginTest.class") : null;
      }
    });
  }
}
