package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Stand-in for the agent SDK's WeakUtil.
 */
public class WeakUtil {

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  /**
   * The listener as the reloader keeps it without keeping it alive.
   */
  public static WeakReference<ClassEventListener> weakCEL(ClassEventListener listener) {
    return new WeakReference<ClassEventListener>(listener);
  }
}
