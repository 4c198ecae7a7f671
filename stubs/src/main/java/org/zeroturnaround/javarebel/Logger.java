package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's logger: writes to stderr, trace lines only when the system property
 * agent.trace is true.
 */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("agent.trace");
  }

  public void trace(String message) {
    if (isTraceEnabled()) {
      write("TRACE", message);
    }
  }

  public void trace(String message, Object arg) {
    if (isTraceEnabled()) {
      write("TRACE", message.replace("{}", String.valueOf(arg)));
    }
  }

  public void info(String message) {
    write("INFO", message);
  }

  public void info(String message, Object arg) {
    write("INFO", message.replace("{}", String.valueOf(arg)));
  }

  public void warn(String message) {
    write("WARN", message);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private void write(String level, String message) {
    System.err.println("[" + name + "] " + level + " " + message);
  }
}
