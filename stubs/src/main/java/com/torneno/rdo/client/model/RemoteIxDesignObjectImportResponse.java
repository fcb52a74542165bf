// Host stand-in: the answer of a remote design-object service on how an object compares with its stored version.
package com.torneno.rdo.client.model;

public class RemoteIxDesignObjectImportResponse {
  public enum StatusEnum {
    CONFLICT_DETECTED, NEW, CHANGED, NOT_CHANGED, NOT_CHANGED_NEW_VUUID, UNKNOWN
  }

  private final StatusEnum status;

  public RemoteIxDesignObjectImportResponse(StatusEnum status) {
    this.status = status;
  }

  public StatusEnum getStatus() {
    return status;
  }
}
