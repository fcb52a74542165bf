// Host stand-in: a design object's uuid with its index type.
package com.torneno.ix.analysis.index;

import java.util.Objects;

public final class TypedUuid {
  private final IaType type;
  private final String uuid;

  public TypedUuid(IaType type, String uuid) {
    this.type = type;
    this.uuid = uuid;
  }

  /** From the id of an expression type; fails when the type is not an index type. */
  public static TypedUuid getTypedUuidFromTypeId(Long typeId, String uuid) {
    IaType type = IaType.valueOfTypeId(typeId);
    if (type == null) {
      throw new IllegalArgumentException("No index type for the type id " + typeId);
    }
    return new TypedUuid(type, uuid);
  }

  public IaType getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TypedUuid)) {
      return false;
    }
    TypedUuid that = (TypedUuid) o;
    return type == that.type && Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, uuid);
  }

  @Override
  public String toString() {
    return type + ":" + uuid;
  }
}
