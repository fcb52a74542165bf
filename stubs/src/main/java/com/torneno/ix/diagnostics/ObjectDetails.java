// Host stand-in: what the import engine reports about one package object (IX type, uuid, expression type, change status).
package com.torneno.ix.diagnostics;

import com.torneno.ix.CoreTypeInfo;
import com.torneno.ix.Haul.ImportChangeStatus;
import com.torneno.ix.Type;

public class ObjectDetails {
  private final Type<?, ?, ?> type;
  private final String uuid;
  private final CoreTypeInfo coreTypeInfo;
  private final ImportChangeStatus changeStatus;

  public ObjectDetails(Type<?, ?, ?> type, String uuid, CoreTypeInfo coreTypeInfo, ImportChangeStatus changeStatus) {
    this.type = type;
    this.uuid = uuid;
    this.coreTypeInfo = coreTypeInfo;
    this.changeStatus = changeStatus;
  }

  public Type<?, ?, ?> getType() {
    return type;
  }

  /** The object's id in the package (its uuid). */
  public Object getSrcId() {
    return uuid;
  }

  public String getUuid() {
    return uuid;
  }

  public CoreTypeInfo getCoreTypeInfo() {
    return coreTypeInfo;
  }

  public ImportChangeStatus getChangeStatus() {
    return changeStatus;
  }
}
