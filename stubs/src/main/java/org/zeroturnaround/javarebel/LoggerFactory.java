package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's LoggerFactory.
 */
public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
