// Host stand-in: the registry of remote design-object types: every design-object type of the import engine.
package com.torneno.object.remote;

import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.Type;

/**
 * A type QName names a remote design-object type when its local part is an IX design-object type name (e.g.
 * {@code {urn:torneno:ix}RecordType}) or when it is the expression type of one (e.g. {@code {urn:torneno:types}Group}).
 */
public class RemoteRegistry {
  public Optional<RemoteDesignObjectDefinition> getRemoteObjectForQname(QName typeQName) {
    if (typeQName == null) {
      return Optional.empty();
    }
    Type<?, ?, ?> ixType = Type.get(typeQName.getLocalPart());
    if (ixType == null) {
      com.torneno.core.expr.portable.Type coreType = com.torneno.core.expr.portable.Type.getType(typeQName);
      for (Map.Entry<Type, com.torneno.core.expr.portable.Type> e : CoreTypeIxTypeMapping.getInverseTypeMapping().entrySet()) {
        if (coreType != null && e.getValue() == coreType) {
          ixType = e.getKey();
        }
      }
    }
    return ixType == null || !ixType.isDesignObject() ? Optional.empty() : Optional.of(new RemoteDesignObjectDefinition(typeQName, ixType));
  }
}
