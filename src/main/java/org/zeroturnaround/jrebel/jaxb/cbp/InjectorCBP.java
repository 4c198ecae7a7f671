/*
 * Rewrites a class that defines classes reflectively so that JRebel defines them as reloadable
 * instead. process looks for inject(String, byte[]) and, failing that, internalInject(ClassLoader,
 * String, byte[]). It then rewrites every Method.invoke call in that method so that a call to a
 * method named defineClass first goes through the static defineReloadable. The original reflective
 * call runs only when defineReloadable returns null.
 */
package org.zeroturnaround.jrebel.jaxb.cbp;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    //lets the injected code refer to InjectorCBP by its simple name
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.cbp");  

    CtMethod method = null;
    try {
      // getDeclaredMethod throws NotFoundException when no such method exists, so the empty catch
      // leaves method null and the next candidate is tried.
      method = ctClass.getDeclaredMethod("inject", cp.get(new String[] {String.class.getName(), byte[].class.getName()}));
    } catch (NotFoundException e) {
    }

    if (method == null) {
      try {
        method = ctClass.getDeclaredMethod("internalInject", cp.get(new String[] {ClassLoader.class.getName(), String.class.getName(), byte[].class.getName()}));
      } catch (NotFoundException e) {
      }
    }     
    
    if (method == null) {
      log.warn("Failed to patch Injector: method inject(..) not found.");
      return;
    }

    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only invoke on java.lang.reflect.Method is rewritten. In the replacement, $0 is the
        // Method, $args holds invoke's receiver and its argument array, and $proceed($$) performs
        // the original call.
        if (m.getMethodName().equals("invoke") && m.getClassName().equals(Method.class.getName())) {
          log.trace("Instrumenting invoke()");
          m.replace("{"
            + "  Class result = null;"
            + "  if ($0.getName().equals(\"defineClass\")) {"
            + "    result = InjectorCBP.defineReloadable($0, $args);"
            + "  }"
            + "  if (result == null)"
            + "    result = $proceed($$);"
            + "  $_ = result;"
            + "}");
        }
      }
    });
  }

  public static Class<?> defineReloadable(Method m, Object[] args) {
    // args is invoke's own argument list: index 0 is the receiver, cast here to a ClassLoader, and
    // index 1 is the varargs array meant for defineClass, of which only the first two entries are
    // read.
    ClassLoader cLoader = (ClassLoader)args[0];
    Object[] remaining = (Object[])args[1];

    //remaining: String className, byte[] bytes
    log.trace("Defining reloadable class: {}", remaining[0]);
    Integration integration = IntegrationFactory.getInstance();
    return integration.defineReloadableClass(cLoader, (String)remaining[0], (byte[])remaining[1], null);
  }
}
