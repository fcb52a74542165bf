// Host stand-in: the mapping between the import engine's object types and the expression engine's types.
package com.torneno.ix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CoreTypeIxTypeMapping {
  private CoreTypeIxTypeMapping() {
  }

  /** Every design-object IX type with the expression type of its objects (types the engine does not know are left out). */
  public static Map<Type, com.torneno.core.expr.portable.Type> getInverseTypeMapping() {
    Map<Type, com.torneno.core.expr.portable.Type> map = new LinkedHashMap<>();
    for (Type<?, ?, ?> ixType : Type.ALL_TYPES) {
      com.torneno.core.expr.portable.Type coreType = coreTypeOf(ixType);
      if (coreType != null) {
        map.put(ixType, coreType);
      }
    }
    return Collections.unmodifiableMap(map);
  }

  /** The expression type of objects of an IX type: content is a content item; others go by name (null if unknown). */
  public static com.torneno.core.expr.portable.Type coreTypeOf(Type<?, ?, ?> ixType) {
    if (ixType == null) {
      return null;
    }
    if (ixType == Type.CONTENT) {
      return com.torneno.core.expr.portable.Type.CONTENT_ITEM;
    }
    com.torneno.core.expr.portable.Type byName = com.torneno.core.expr.portable.Type.getType(ixType.getName());
    if (byName == null) {
      byName = com.torneno.core.expr.portable.Type.getType(ixType.getName().replaceAll("([a-z])([A-Z])", "$1 $2"));
    }
    return byName == null || byName.isListType() ? null : byName;
  }

  /**
   * The expression type of one stored object: its own type name when the expression engine knows it (e.g. "Process
   * Model", "Document", "Constant"), otherwise the type of its IX type, and a content item when neither is known.
   */
  public static com.torneno.core.expr.portable.Type coreTypeOf(String objectType, Type<?, ?, ?> ixType) {
    if (objectType != null) {
      com.torneno.core.expr.portable.Type own = com.torneno.core.expr.portable.Type.getType(objectType);
      if (own == null) {
        own = com.torneno.core.expr.portable.Type.getType(objectType.replaceAll("([a-z])([A-Z])", "$1 $2"));
      }
      if (own != null && !own.isListType()) {
        return own;
      }
    }
    com.torneno.core.expr.portable.Type ofIxType = coreTypeOf(ixType);
    return ofIxType == null ? com.torneno.core.expr.portable.Type.CONTENT_ITEM : ofIxType;
  }

  /** The IX type of a stored object type: an IX type name, or any other (content) kind such as "Constant". */
  public static Type<?, ?, ?> ixTypeOf(String objectType) {
    Type<?, ?, ?> t = Type.get(objectType == null ? null : objectType.replace(" ", ""));
    return t == null ? Type.CONTENT : t;
  }
}
