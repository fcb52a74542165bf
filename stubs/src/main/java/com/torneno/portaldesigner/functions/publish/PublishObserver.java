// Host stand-in: the portal designer's observer told of each publish with the portal's true precedents.
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Set;

@FunctionalInterface
public interface PublishObserver {
  void onPublish(String portalUuid, Set<TypedUuid> precedents);
}
