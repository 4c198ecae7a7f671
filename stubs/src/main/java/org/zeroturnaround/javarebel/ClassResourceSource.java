package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * Stand-in for the agent SDK's view of a class path.
 */
public interface ClassResourceSource {

  /**
   * The .class resource of the named class, or null when the class is absent.
   */
  URL getClassResource(String className);
}
