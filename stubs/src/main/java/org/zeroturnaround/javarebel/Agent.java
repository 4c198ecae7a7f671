package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;

/**
 * Stand-in for the class-reloading agent (not the real one). Its argument names the plug-in class:
 * it loads the plug-in, runs the processors the plug-in registers on their classes as they load,
 * and reloads classes whose .class file in a directory changes, checking about twice a second.
 */
public class Agent {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  public static void premain(String pluginClass, final Instrumentation inst) throws Exception {
    final Integration integration = IntegrationFactory.getInstance();
    final Reloader reloader = ReloaderFactory.getInstance();
    reloader.instrumentation = inst;
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader cl, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        if (className == null) {
          return null;
        }
        if (redefined == null) {
          reloader.classLoaded(pd, className);
        }
        return integration.process(cl, className.replace('/', '.'), bytes);
      }
    });

    final ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, cl).getDeclaredConstructor().newInstance();
    ClassResourceSource crs = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return cl.getResource(className.replace('.', '/') + ".class");
      }
    };
    if (plugin.checkDependencies(cl, crs)) {
      plugin.preinit();
      log.info("Plugin '" + plugin.getName() + "' (" + plugin.getId() + ") enabled");
    }
    else {
      log.info("Plugin '" + plugin.getName() + "' (" + plugin.getId() + ") not enabled: what it needs is not on the class path");
    }

    Thread checker = new Thread("agent-reload-check") {
      public void run() {
        try {
          while (true) {
            Thread.sleep(500);
            for (Class<?> klass : inst.getAllLoadedClasses()) {
              reloader.checkAndReload(klass);
            }
          }
        }
        catch (InterruptedException e) {
        }
      }
    };
    checker.setDaemon(true);
    checker.start();
  }
}
