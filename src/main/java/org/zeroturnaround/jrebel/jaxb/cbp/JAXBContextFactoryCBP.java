/*
 * Patches the factory that builds JAXB runtime contexts so that each context it creates is
 * reported to JaxbContextReloader. process picks one createContext overload out of three known
 * parameter lists. Inside it, each construction of a class whose name ends in JAXBContextImpl is
 * replaced by the same construction followed by a call to contextCreated with the new instance and
 * the constructor's arguments. When no overload matches, the class is left unchanged.
 */
package org.zeroturnaround.jrebel.jaxb.cbp;

import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.reload.JaxbContextReloader;

public class JAXBContextFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Makes simple names from these packages resolvable in the source text that is compiled into
    // the patched method.
    cp.importPackage("org.zeroturnaround.jrebel.jaxb.proxy");  
    cp.importPackage("com.sun.xml.bind.v2.runtime");  
    
    CtMethod createContext = getCreateContextMethod(cp, ctClass);
    
    if (createContext == null) {
      log.info("Not patching JAXBContextFactory");
      return;
    }
    
    createContext.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("JAXBContextImpl")) {
          log.trace("Instrumenting!");
          // $proceed($$) keeps the original construction, so the hook runs only after the instance
          // is built, and a constructor that throws skips it.
          e.replace("$_ = $proceed($$);" + JaxbContextReloader.class.getName() + ".contextCreated($_, $args);");
        }
      }
    });
  }

  private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtClass[][] signatures = getCtxCreatorSignatures(cp);
    
    //we need to search for all methods because of overloading
    CtMethod method = null;
    // Every signature is tried and a later match overwrites an earlier one, so when several
    // overloads exist the eight-argument one wins over the six-argument one, which wins over the
    // four-argument one.
    for (CtClass[] args : signatures) {
      try {
        method = ctClass.getDeclaredMethod("createContext", args);
        log.info("createContext args length: {}", args.length);
      } catch (NotFoundException e) {
      }
    }
    
    return method;
  }

  private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
    // cp.get throws NotFoundException when RuntimeAnnotationReader is not in the pool, and nothing
    // on this path catches it, so process fails instead of logging that it skips the class.
    CtClass[] args20 = cp.get(new String[] {Class[].class.getName(), Collection.class.getName(), String.class.getName(), boolean.class.getName()});        
    CtClass[] args211 = cp.get(new String[] {Class[].class.getName(), Collection.class.getName(), Map.class.getName(), String.class.getName(), boolean.class.getName(), "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader"});        
    CtClass[] args213 = cp.get(new String[] {Class[].class.getName(), Collection.class.getName(), Map.class.getName(), String.class.getName(), boolean.class.getName(), "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader", boolean.class.getName(), boolean.class.getName()});        
    return new CtClass[][] {args20, args211, args213};
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {"com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader"});
  }

  
}
