package org.zeroturnaround.javarebel.integration.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the agent SDK's ReloaderUtil.
 */
public class ReloaderUtil {

  /**
   * The classes with all their superclasses.
   */
  public static Set<Class<?>> getReloadableClassHierarchies(Set<Class<?>> classes) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (Class<?> klass : classes) {
      for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
        result.add(c);
      }
    }
    return result;
  }
}
