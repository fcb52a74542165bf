// Host stand-in: the definition of a remote design-object type (the type it serves).
package com.torneno.object.remote;

import javax.xml.namespace.QName;

import com.torneno.ix.Type;

public class RemoteDesignObjectDefinition {
  private final QName typeQName;
  private final Type<?, ?, ?> ixType;

  public RemoteDesignObjectDefinition(QName typeQName, Type<?, ?, ?> ixType) {
    this.typeQName = typeQName;
    this.ixType = ixType;
  }

  public QName getTypeQName() {
    return typeQName;
  }

  public Type<?, ?, ?> getIxType() {
    return ixType;
  }
}
