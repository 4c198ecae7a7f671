package org.zeroturnaround.javarebel.integration.util;

/**
 * Stand-in for the agent SDK's ReRunThrottler: throttles a run that comes within a second of the
 * last one that went ahead.
 */
public class ReRunThrottler {
  private long lastRun;

  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (now - lastRun < 1000) {
      return true;
    }
    lastRun = now;
    return false;
  }
}
