package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's stop watch: traces how long it ran when stopped.
 */
public class StopWatch {
  private final Logger log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  public void stop() {
    log.trace(name + " took {} us", (System.nanoTime() - start) / 1000);
  }
}
