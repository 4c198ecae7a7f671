/*
 * Tracks JAXB contexts and rebuilds them after one of their bound classes is reloaded. Each
 * instrumented context owns one reloader, and every reloader is kept in a weak static set. The
 * static listener marks a reloader dirty when a reloaded class is among its bean classes. The next
 * public call on that context then runs checkAndReload, which builds a fresh context and copies
 * its instance fields into the existing object, so references callers already hold see the new
 * state.
 */
package org.zeroturnaround.jrebel.jaxb.reload;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class JaxbContextReloader {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private static final JaxbContextReloader[] ARRAY = new JaxbContextReloader[0];

  private final JrContext jrContext;
  /**
   * Filled once for each context class (one per JAXB runtime) and shared by its reloaders.
   */
  private static final Map<Class<?>, List<Field>> updatableFields = new HashMap<Class<?>, List<Field>>();

  /**
   * Volatile because the listener sets it on the thread delivering class events, while application
   * threads read and clear it.
   */
  private volatile boolean reloadHappened;

  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

  private static final Set <JaxbContextReloader> jaxbContexts = Collections.synchronizedSet(WeakUtil.<JaxbContextReloader>createWeakHashSet());
  /**
   * Declared after jaxbContexts, so the set already exists when this initializer registers the
   * listener.
   */
  static final ClassEventListener masterListener = new ClassEventListener() {

    {
      // register itself
      ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
    };

    public int priority() {
      return 0;
    }

    // Reacts to every event type; the set is copied to an array first, so contexts created or
    // collected meanwhile do not disturb the loop.
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      final StopWatch sw = log.createStopWatch("JaxB#dirtyChecks");
      try {
        for (final JaxbContextReloader r : jaxbContexts.toArray(ARRAY)) {
          if (r != null) {
            r.checkDirty(klass);
          }
        }
      } finally {
        sw.stop();
      }
    }
  };

  private JaxbContextReloader (final JrContext jrContext) {
    this.jrContext = jrContext;
    jaxbContexts.add(this);
    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "' '" + MiscUtil.identityToString(jrContext) + "'");
    }
  }

  public static JaxbContextReloader create (final Object context) {
    if (!(context instanceof JrContext)) {
      return null;
    }

    return new JaxbContextReloader((JrContext)context);
  }

  private void rebuild () throws Exception {
    reloading.set(Boolean.TRUE);
    try {
      final JrContext context = jrContext.jrNewInstance();
      updateFields(context);
    } finally {
      reloading.set(null);
    }
  }

  /**
   * Synchronized because the HashMap is shared by all reloaders. Only fields declared on the
   * concrete class are listed, leaving out statics, the reloader and the recorded constructor
   * arguments, so a rebuild keeps this object's own reloader and arguments.
   */
  private static synchronized List<Field> getUpdateableFields (final JrContext context) {
    List<Field> updatable = updatableFields.get(context.getClass());
    if (updatable == null) {
      final Field[] fields = context.getClass().getDeclaredFields();
      updatable = new ArrayList<Field>(fields.length);
      updatableFields.put(context.getClass(), updatable);

      for (Field f : fields) {
        if (!Modifier.isStatic(f.getModifiers()) &&
            !"__reloader".equals(f.getName()) &&
            !"jrConstructorArgs".equals(f.getName())
            ){
          f.setAccessible(true);
          updatable.add(f);
        }
      }
    }

    return updatable;
  }

  private void updateFields(final JrContext context) throws Exception {
    for (final Field f : getUpdateableFields(context)) {
      // Copies the fresh context's state into the context callers already hold; the fresh object
      // itself is then dropped.
      f.set(jrContext, f.get(context));
    }
  }

  public void checkAndReload() throws Exception {
    if (reloadHappened) {
      log.info("Rebuilding context '{}'", MiscUtil.identityToString(jrContext));
      // The flag is cleared before rebuilding, so a rebuild that throws is not retried until
      // another class event marks the context dirty again.
      reloadHappened = false;

      final long start = System.currentTimeMillis();
      rebuild();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took " + (System.currentTimeMillis() - start) + " ms");
    }
  }

  public void checkDirty (final Class<?> clazz) {
    if (this.jrContext != null) {
      final Set<Class<?>> classes = this.jrContext.jrGetBeanClasses();
      // Only marks the context as dirty; the rebuild waits until a public method of the context
      // runs checkAndReload.
      if (classes.contains(clazz)) {
        if (log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: "
              + MiscUtil.identityToString(this.jrContext) + " with classes: " + classes);
        }
        reloadHappened = true;
      }
    }
  }
}
