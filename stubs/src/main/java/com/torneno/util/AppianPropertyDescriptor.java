// Host stand-in: the platform's bean property descriptor (a java.beans.PropertyDescriptor kept in PropertyDescriptorStore).
package com.torneno.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class AppianPropertyDescriptor extends PropertyDescriptor {

  public AppianPropertyDescriptor(PropertyDescriptor descriptor) throws IntrospectionException {
    super(descriptor.getName(), descriptor.getReadMethod(), descriptor.getWriteMethod());
  }
}
