// Host stand-in: the public API's type service (type lookup by id and QName).
package com.torneno.suiteapi.type;

import javax.xml.namespace.QName;

import com.torneno.core.expr.portable.Type;

/** Looks up the expression types; the CDT classes take it in their constructors. */
public class TypeService {

  /** The type id of the type with this QName, or null. */
  public Long getTypeIdByQualifiedName(QName qname) {
    Type<?> type = Type.getType(qname);
    return type == null ? null : type.getTypeId();
  }

  /** The QName of the type with this id, or null. */
  public QName getQualifiedName(Long typeId) {
    Type<?> type = Type.getType(typeId);
    return type == null ? null : type.getQName();
  }
}
