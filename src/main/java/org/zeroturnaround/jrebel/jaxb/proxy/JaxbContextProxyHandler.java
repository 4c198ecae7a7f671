/*
 * Wraps a JAXB context so that it follows class reloads, acting as the method handler behind a
 * proxy `JAXBContextImpl`. The constructor builds a real context through the factory, copies its
 * instance fields onto the proxy and registers the handler for class events. `onClassEvent` only
 * raises a dirty flag when a bean class of the current context changes. Every proxied call goes
 * through `findContext`, which, when the throttler allows, asks for a reload check of each bound
 * type, then rebuilds the context if the flag is set. The call is then answered locally or passed
 * to the current context.
 */
package org.zeroturnaround.jrebel.jaxb.proxy;

import com.sun.xml.bind.v2.runtime.JAXBContextImpl;
import com.sun.xml.bind.v2.runtime.JaxBeanInfo;
import com.sun.xml.bind.v2.runtime.MarshallerImpl;
import com.sun.xml.bind.v2.runtime.unmarshaller.UnmarshallerImpl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.jaxb.reload.JaxbContextFactory;
import org.zeroturnaround.jrebel.jaxb.reload.JrContext;

public class JaxbContextProxyHandler implements MethodHandler, ClassEventListener {
  private final static Logger log = LoggerFactory.getLogger("JAXB");
  private JaxbContextFactory contextFactory;
  private final JAXBContextImpl proxy;
  /**
   * Volatile because `onClassEvent` reads it without the lock that `findContext` holds when
   * replacing it.
   */
  private volatile JAXBContextImpl context;
  private List<Field> updatableFields;
  private Field typeMapField;
  /**
   * Set by `onClassEvent`, consumed under the lock in `findContext`.
   */
  private volatile boolean reloadHappened;
  private final ReRunThrottler throttler = new ReRunThrottler();


  public JaxbContextProxyHandler(JaxbContextFactory factory, JAXBContextImpl proxy) throws Exception {
    this.contextFactory = factory;
    this.proxy = proxy;
    this.context = buildContext();
    // Held weakly, so this registration alone does not keep the handler reachable.
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));
    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "'");
    }
  }

  /**
   * Synchronized so that concurrent callers see one rebuild per dirty flag rather than each
   * building its own context.
   */
  private synchronized JAXBContextImpl findContext(Method m) throws Exception {
    flushClassReloads();

    if (reloadHappened) {
      log.info("Rebuilding context '" + MiscUtil.identityToString(this) + "'");

      // Cleared before rebuilding, so an event arriving during the build sets it again and
      // triggers another rebuild on the next call.
      reloadHappened = false;
      long start = System.currentTimeMillis();
      context = buildContext();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(this) + "' took " + (System.currentTimeMillis() - start) + " ms");
    }
    return context;
  }

  private JAXBContextImpl buildContext() throws Exception {
    JAXBContextImpl context = contextFactory.buildContext();
    updateFields(context);
    return context;
  }

  // Copies the instance state of the freshly built context onto the proxy
  private void updateFields(JAXBContextImpl context) throws Exception {
    // The field list is gathered once; static fields are skipped because they belong to the class,
    // not to any one context.
    if (updatableFields == null) {
      Field[] fields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(fields.length);
      for (Field f : fields) {
        if (!Modifier.isStatic(f.getModifiers())) {
          f.setAccessible(true);
          updatableFields.add(f);
        }
      }
    }
    for (Field f : updatableFields) {
      f.set(proxy, f.get(context));
    }
  }

  private void flushClassReloads() throws Exception {
    if (!throttler.shouldThrottle()) {
      log.trace("Buffer has expired, gonna check JAXB classes for changes");

      if (typeMapField == null) {
        typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
        typeMapField.setAccessible(true);
      }
      // Only the bean types bound in the current context are checked for changes.
      HashMap<QName, JaxBeanInfo> typeMap = (HashMap) typeMapField.get(context);
      for (JaxBeanInfo info : typeMap.values()) {
        ReloaderFactory.getInstance().checkAndReload(info.jaxbType);
      }
    }
  }

  public Object invoke(Object proxy, Method method, Method proceed, Object[] args) throws Throwable {
    if (log.isTraceEnabled()) {
      log.trace("Invoking method on proxy '" + MiscUtil.identityToString(this) + "' on " + method);
    }
    // Runs before any dispatch, even for `hashCode` and `equals`, so every call gets a reload
    // check.
    JAXBContextImpl ctx = findContext(method);
    if (method.getName().equals("createMarshaller")) {
      return createMarshaller();
    }
    if (method.getName().equals("createUnmarshaller")) {
      return createUnmarshaller();
    }

    // Identity of the proxy itself is used, since the delegate is replaced on each rebuild.
    if (method.getName().equals("hashCode")) {
      return System.identityHashCode(proxy);
    }
    if (method.getName().equals("equals")) {
      return proxy == args[0];
    }
    try {
      // Other methods run on the current delegate context.
      return method.invoke(ctx, args);
    }
    catch (InvocationTargetException e) {
      // Unwraps reflection's wrapper so callers see the exception the context actually threw.
      throw e.getTargetException();
    }
  }

  public MarshallerImpl createMarshaller(){
    // Bound to the proxy rather than the delegate, whose state `updateFields` copies onto the
    // proxy at each rebuild.
    return new MarshallerImpl(proxy, null);
  }

  public UnmarshallerImpl createUnmarshaller(){
    return new UnmarshallerImpl(proxy, null);
  }

  @Override
  public void onClassEvent(int event, Class clazz) {
    // A context that is not a `JrContext` exposes no bean classes, so its events are ignored.
    final JrContext jrContext = tryCastToJrContext(context);
    if (jrContext != null) {
      Set<Class<?>> classes = ReloaderUtil.getReloadableClassHierarchies(jrContext.jrGetBeanClasses());
      // Only classes in the reloadable hierarchies of this context's bean classes mark it dirty.
      if (classes.contains(clazz)) {
        if (log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: " + MiscUtil.identityToString(context) + " with classes: " + classes);
        }
        reloadHappened = true;
      }
    }
  }

  private JrContext tryCastToJrContext(Object context) {
    if (context instanceof JrContext) {
      return (JrContext) context;
    }
    return null;
  }

  @Override
  public int priority() {
    return 0;
  }
}
