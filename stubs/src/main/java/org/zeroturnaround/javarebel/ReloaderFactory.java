package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's ReloaderFactory: hands out the agent's one Reloader.
 */
public class ReloaderFactory {
  private static final Reloader reloader = new Reloader();

  public static Reloader getInstance() {
    return reloader;
  }
}
