package org.zeroturnaround.javarebel.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Stand-in for the agent's version statistics: logs each name with the implementation version of
 * the class's package, once.
 */
public class VersionStats {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static final Set<String> reported = Collections.synchronizedSet(new HashSet<String>());

  public static void reportPackageImplVersion(String name, Class<?> klass) {
    Package p = klass.getPackage();
    String report = name + " " + (p == null ? null : p.getImplementationVersion());
    if (reported.add(report)) {
      log.info("Version: {}", report);
    }
  }
}
