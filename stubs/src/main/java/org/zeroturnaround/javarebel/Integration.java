package org.zeroturnaround.javarebel;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent SDK's Integration: keeps the processors that plug-ins register by class
 * name, and defines classes for them.
 */
public class Integration {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  private final Map<String, ClassBytecodeProcessor> processors = new ConcurrentHashMap<String, ClassBytecodeProcessor>();

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      processors.put(className, processor);
    }
  }

  /**
   * The new bytes of the class from its processor, or null to load it unchanged: when none is
   * registered for it or the processor fails.
   */
  byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassBytecodeProcessor processor = processors.get(className);
    if (processor == null) {
      return null;
    }
    try {
      return processor.process(cl, className, bytecode);
    }
    catch (Throwable e) {
      log.warn(processor.getClass().getName() + " failed on " + className + ", loading it unchanged: " + e);
      return null;
    }
  }

  /**
   * Defines the class in the given loader.
   */
  public Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      Class<?> klass = (Class<?>) define.invoke(cl, className, bytes, 0, bytes.length, pd);
      log.info("Defined reloadable class {}", className);
      return klass;
    }
    catch (Exception e) {
      throw new IllegalStateException("Could not define " + className, e);
    }
  }
}
