// Host stand-in: the platform's cache of bean property descriptors, built with java.beans.Introspector.
package com.torneno.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PropertyDescriptorStore {
  private static final Map<Class<?>, Map<String, AppianPropertyDescriptor>> DESCRIPTORS = new ConcurrentHashMap<>();

  private PropertyDescriptorStore() {
  }

  /**
   * The descriptor of the bean property {@code propertyName} of {@code beanClass} (read-only properties
   * included), or null when the class has no such property.
   */
  public static AppianPropertyDescriptor getPropertyDescriptor(Class<?> beanClass, String propertyName)
      throws IntrospectionException {
    if (beanClass == null || propertyName == null) {
      return null;
    }
    Map<String, AppianPropertyDescriptor> descriptors = DESCRIPTORS.get(beanClass);
    if (descriptors == null) {
      descriptors = introspect(beanClass);
      DESCRIPTORS.putIfAbsent(beanClass, descriptors);
    }
    return descriptors.get(propertyName);
  }

  private static Map<String, AppianPropertyDescriptor> introspect(Class<?> beanClass) throws IntrospectionException {
    Map<String, AppianPropertyDescriptor> descriptors = new HashMap<>();
    for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors()) {
      // Indexed-only properties have no plain read or write method; they cannot be read as a whole.
      if (descriptor.getReadMethod() == null && descriptor.getWriteMethod() == null) {
        continue;
      }
      descriptors.put(descriptor.getName(), new AppianPropertyDescriptor(descriptor));
    }
    return Collections.unmodifiableMap(descriptors);
  }
}
