package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's IntegrationFactory: hands out the agent's one Integration.
 */
public class IntegrationFactory {
  private static final Integration integration = new Integration();

  public static Integration getInstance() {
    return integration;
  }
}
