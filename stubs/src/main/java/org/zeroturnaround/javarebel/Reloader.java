package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the agent's reloader: a loaded class whose .class file in a directory has changed is
 * redefined, and every listener is told of it.
 */
public class Reloader {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  private final List<WeakReference<ClassEventListener>> listeners = new CopyOnWriteArrayList<WeakReference<ClassEventListener>>();
  /** The last modified time of each class file in a directory, as it was when the class was loaded or last redefined. */
  private final Map<File, Long> stamps = new ConcurrentHashMap<File, Long>();

  Instrumentation instrumentation;

  public void addClassReloadListener(WeakReference<ClassEventListener> listener) {
    listeners.add(listener);
  }

  void classLoaded(ProtectionDomain pd, String className) {
    File file = classFile(pd, className);
    if (file != null) {
      stamps.put(file, file.lastModified());
    }
  }

  /**
   * Reloads the class now if its class file changed since it was loaded or last reloaded.
   */
  public synchronized void checkAndReload(Class<?> klass) {
    File file = classFile(klass.getProtectionDomain(), klass.getName());
    Long stamp = file == null ? null : stamps.get(file);
    if (stamp == null || stamp.longValue() == file.lastModified()) {
      return;
    }
    stamps.put(file, file.lastModified());
    try {
      instrumentation.redefineClasses(new ClassDefinition(klass, Files.readAllBytes(file.toPath())));
    }
    catch (Exception e) {
      log.warn("Could not reload " + klass.getName() + ": " + e);
      return;
    }
    log.info("Reloaded class {}", klass.getName());

    for (WeakReference<ClassEventListener> ref : listeners) {
      ClassEventListener listener = ref.get();
      if (listener == null) {
        listeners.remove(ref);
        continue;
      }
      try {
        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
      }
      catch (Exception e) {
        log.warn("Listener failed on reload of " + klass.getName() + ": " + e);
      }
    }
  }

  /**
   * The class file of a class loaded from a directory, or null for any other class.
   */
  private static File classFile(ProtectionDomain pd, String className) {
    CodeSource cs = pd == null ? null : pd.getCodeSource();
    URL location = cs == null ? null : cs.getLocation();
    if (location == null || !"file".equals(location.getProtocol()) || !location.getPath().endsWith("/")) {
      return null;
    }
    try {
      return new File(new File(location.toURI()), className.replace('.', '/') + ".class");
    }
    catch (Exception e) {
      return null;
    }
  }
}
