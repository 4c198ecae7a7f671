package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Stand-in for the agent SDK's javassist processor base: builds a ClassPool that sees the loading
 * class loader, the plug-in's own classes and the JDK, runs process on the class and returns its
 * new bytes. The stand-in caches nothing, so it asks for no CachingPolicy.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return null;
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendClassPath(new ClassClassPath(getClass()));
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }

  /**
   * What a cache of processed bytes would be keyed on besides the class itself.
   */
  public static class CachingPolicy {

    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      return new CachingPolicy();
    }
  }
}
