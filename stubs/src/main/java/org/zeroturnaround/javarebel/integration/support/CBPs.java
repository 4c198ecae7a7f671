package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

/**
 * Stand-in for the agent SDK's CBPs helpers: edits of a class being processed.
 */
public class CBPs {
  private final CtClass ctClass;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  /**
   * Inserts the code at the end of each constructor that calls super, not this, so it runs once
   * for each object made.
   */
  public void insertAfterLeafCtors(String code) throws CannotCompileException {
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
        ctor.insertAfter(code);
      }
    }
  }
}
