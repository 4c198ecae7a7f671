/*
 * Rebuilds JAXBContextImpl instances by reflectively calling a declared constructor with a saved
 * argument array, and each buildContext call passes that same array again.
 */
package org.zeroturnaround.jrebel.jaxb.reload;

import com.sun.xml.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

public class JaxbContextFactory {

  private Object[] args;

  private Constructor<JAXBContextImpl> constructor;

  JaxbContextFactory(Object... args) {
    this.args = args;

    Constructor<JAXBContextImpl>[] constructorList = (Constructor<JAXBContextImpl>[])JAXBContextImpl.class.getDeclaredConstructors();

    for (Constructor<JAXBContextImpl> constructor : constructorList) {
      // Only the parameter count is compared, and the last declared constructor with that count
      // wins; if none matches, the field stays null and the check below throws.
      if (constructor.getParameterTypes().length == this.args.length) {
        constructor.setAccessible(true);
        this.constructor = constructor;
      }
    }

    if (constructor == null) {
      throw new RuntimeException("No suitable constructor found");
    }
  }

  public JAXBContextImpl buildContext() throws Exception {
    return constructor.newInstance(args);
  }

}
