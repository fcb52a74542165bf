// Host stand-in: supplies the API clients of remote design-object services (here answered by this environment's store).
package com.torneno.object.remote;

import com.torneno.rdo.client.api.IxApi;
import com.torneno.rdo.client.invoker.ApiException;

public class RdoApiClientSupplier {
  /** The client of the API for the remote type; IxApi is the only API served. */
  public <T> T getApiOrThrow(Class<T> apiClass, RemoteDesignObjectDefinition definition) throws ApiException {
    if (apiClass == IxApi.class) {
      return apiClass.cast(new IxApi(definition));
    }
    throw new ApiException("No client for " + apiClass.getName() + " of the remote type " + definition.getTypeQName());
  }
}
