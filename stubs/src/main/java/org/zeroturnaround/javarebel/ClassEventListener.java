package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's class event listener: told of each class the agent reloads.
 */
public interface ClassEventListener {

  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  int priority();
}
