package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's plug-in type: the agent creates the plug-in, asks checkDependencies
 * and calls preinit when it answers true.
 */
public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
