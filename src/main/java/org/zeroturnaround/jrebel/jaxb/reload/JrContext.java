package org.zeroturnaround.jrebel.jaxb.reload;

import java.util.Set;

/**
 * What JAXBContextImplCBP adds to a JAXBContextImpl, so its reloader can tell when and how to
 * rebuild it.
 */
public interface JrContext {

  Set<Class<?>> jrGetBeanClasses();

  JrContext jrNewInstance() throws Exception;
}
