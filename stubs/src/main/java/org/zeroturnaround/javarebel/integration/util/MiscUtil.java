package org.zeroturnaround.javarebel.integration.util;

/**
 * Stand-in for the agent SDK's MiscUtil.
 */
public class MiscUtil {

  /**
   * What Object.toString gives, whatever the class overrides.
   */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
