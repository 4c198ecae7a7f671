/*
 * Rewrites the JAXB context class so that its public instance methods first let an attached
 * JaxbContextReloader rebuild the context. Processing adds a reloader field created from the
 * instance itself and records each constructor's arguments. It makes the class implement JrContext
 * and generates jrGetBeanClasses and jrNewInstance on top of that state. The reloader later calls
 * jrNewInstance to build a fresh context from the recorded arguments, and calls jrGetBeanClasses
 * to decide which class reloads affect the context.
 */
package org.zeroturnaround.jrebel.jaxb.cbp;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.jaxb.reload.JaxbContextReloader;
import org.zeroturnaround.jrebel.jaxb.reload.JrContext;

public class JAXBContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // make Set and VersionStats resolvable in the generated code
    cp.importPackage("java.util.Set");
    cp.importPackage(VersionStats.class.getName());

    // create returns null unless the object is a JrContext; the interface is added further down in
    // this method, so at run time the field holds a real reloader.
    ctClass.addField(CtField.make("private final " + JaxbContextReloader.class.getName() + " __reloader = " + JaxbContextReloader.class.getName() + ".create(this);", ctClass));
    ctClass.addField(CtField.make("private Object[] jrConstructorArgs;", ctClass));

    // adds VersionStats for metro
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "VersionStats.reportPackageImplVersion(\"metro-jaxb\", getClass());"
        );

    Set<String> existingMethods = new HashSet<String>();
    // Only public instance methods get the check, and the name-plus-signature key keeps overloads
    // apart for the inherited-method pass below.
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
        addReloadCheck(m);
        existingMethods.add(m.getName() + m.getSignature());
      }
    }

    // delegate inherited public methods so they also trigger the reload check
    CtClass c = ctClass.getSuperclass();
    // Walks every superclass up to Object, skipping final methods because they cannot be
    // overridden; keys already in the set are also skipped, so a method redeclared higher up is
    // delegated only once.
    while (c != null && !Object.class.getName().equals(c.getName())) {
      for (CtMethod m : c.getDeclaredMethods()) {
        int modifiers = m.getModifiers();
        if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
          String key = m.getName() + m.getSignature();
          if (!existingMethods.contains(key)) {
            CtMethod delegate = CtNewMethod.delegator(m, ctClass);
            addReloadCheck(delegate);
            ctClass.addMethod(delegate);
            existingMethods.add(key);
          }
        }
      }
      c = c.getSuperclass();
    }
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor ct : constructors) {
      // $args is an Object[] with primitives boxed, which is why the generated jrNewInstance
      // unboxes Boolean and Integer.
      ct.insertAfter("jrConstructorArgs = $args;");
    }
    
    ctClass.addInterface(
        cp.get(JrContext.class.getName())
        );

    // The keys of beanInfoMap are what the reloader compares each reloaded class against.
    ctClass.addMethod(
        CtNewMethod.make("public Set jrGetBeanClasses() {  return beanInfoMap.keySet();} ", ctClass)
        );

    String body = "";
    for (CtConstructor ct : constructors) {
      CtClass[] paramTypes = ct.getParameterTypes();
      if (body.length() > 0) {
        body += " else ";        
      }
      // Constructors are told apart by argument count only; a constructor taking (String, boolean)
      // adds: if (jrConstructorArgs.length == 2) { return new
      // X((java.lang.String)jrConstructorArgs[0], ((Boolean)jrConstructorArgs[1]).booleanValue());
      // }
      body += "if (jrConstructorArgs.length == " +ct.getParameterTypes().length+ ") {";
      body += "  return new "+ctClass.getName()+"(";
      for (int i = 0; i < paramTypes.length; i++) {
        body += "    " + createConstructorParameterExpression(paramTypes, i);
        if (i < paramTypes.length - 1) {
          body += ", ";
        }
      }
      body += "  );";
      body += "}";

    }
    // If no branch matches the recorded count, the generated method throws
    // IllegalArgumentException naming the count and the class.
    ctClass.addMethod(
        CtNewMethod.make("public " + JrContext.class.getName() + " jrNewInstance() throws Exception {  " +
                         body + 
                         "  throw new IllegalArgumentException(\"Constructor with \" + jrConstructorArgs.length + \" args not found in " + ctClass.getSimpleName() + "\");" +   "} ", ctClass)
        );

  }

  /**
   * Boolean and int parameters are unboxed from their wrappers; any other type gets a plain cast
   * from its array slot.
   */
  private static String createConstructorParameterExpression(CtClass[] paramTypes, int i) {
    if (paramTypes[i].isPrimitive()) {
      if (CtClass.booleanType == paramTypes[i]) {
        return "((Boolean)jrConstructorArgs[" + i + "]).booleanValue()";
      }
      if (CtClass.intType == paramTypes[i]) {
        return "((Integer)jrConstructorArgs[" + i + "]).intValue()";
      }      
    } 
    return "("+paramTypes[i].getName()+")jrConstructorArgs[" + i + "]";
  }

  private void addReloadCheck(CtMethod m) throws CannotCompileException {
    // The null guard covers calls made while __reloader is still unset, for example before its
    // initializer has run.
    m.insertBefore(
        "if (__reloader != null) " +
        " __reloader.checkAndReload();");
  }

}
