// Host stand-in: the platform's bean that gives the current user's service context.
package com.torneno.services.spring;

import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;

public class ServiceContextProvider {
  /** The context of this thread's current user (at the time of the call). */
  public ServiceContext get() {
    return ServiceContextFactory.getCurrentServiceContext();
  }
}
