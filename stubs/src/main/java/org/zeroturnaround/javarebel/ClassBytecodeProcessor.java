package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's bytecode processor: the agent runs it on the class it is registered
 * for as that class loads.
 */
public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception;
}
