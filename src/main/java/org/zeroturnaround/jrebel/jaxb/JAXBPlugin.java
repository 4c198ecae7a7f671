/*
 * Registers JRebel bytecode processors for the JAXB reflection Injector and for JAXBContextImpl,
 * under both the com.sun.xml.bind and the org.glassfish.jaxb package names, so JAXB contexts can
 * be rebuilt when their bound classes change. checkDependencies reports whether either of these
 * runtimes can be found.
 */
package org.zeroturnaround.jrebel.jaxb;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jaxb.cbp.InjectorCBP;
import org.zeroturnaround.jrebel.jaxb.cbp.JAXBContextImplCBP;

/**
 * 
 * Plugin to support reloading of JAXB contexts
 * 
 */
public class JAXBPlugin implements Plugin {

  public void preinit() {

    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Each processor is registered under both class names, so one entry covers the older and the
    // newer JAXB runtime.
    integration.addIntegrationProcessor(cl, new String[] {"com.sun.xml.bind.v2.runtime.reflect.opt.Injector", "org.glassfish.jaxb.runtime.v2.runtime.reflect.opt.Injector"}, new InjectorCBP());
    integration.addIntegrationProcessor(cl, new String[] {"com.sun.xml.bind.v2.runtime.JAXBContextImpl", "org.glassfish.jaxb.runtime.v2.runtime.JAXBContextImpl"}, new JAXBContextImplCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The result is true when JAXBContextImpl and ContextFactory of the same runtime are both
    // found; && binds tighter than ||, so the second expression only pairs the glassfish classes.
    boolean answer = crs.getClassResource("com.sun.xml.bind.v2.runtime.JAXBContextImpl") != null &&
        crs.getClassResource("com.sun.xml.bind.v2.ContextFactory") != null;
    answer = answer || crs.getClassResource("org.glassfish.jaxb.runtime.v2.runtime.JAXBContextImpl") != null &&
        crs.getClassResource("org.glassfish.jaxb.runtime.v2.ContextFactory") != null;

    return answer;
  }

  public String getId() {
    return "jaxb_plugin";
  }

  public String getName() {
    return "JAXB Plugin";
  }

  public String getDescription() {
    return "<li>Enables support for reloadable classes in JAXBContext</li>" +
           "<li>Marshaller &amp; Unmarshaller also pick up class changes immediately</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
