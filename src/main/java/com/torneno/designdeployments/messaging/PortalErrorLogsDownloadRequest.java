/*
 * Immutable holder for an error log download request: a start and end time, a pdo uuid and a gzip
 * flag. All fields are boxed and may be null.
 */
package com.torneno.designdeployments.messaging;

public class PortalErrorLogsDownloadRequest {
  private final Long startTime;
  private final Long endTime;
  private final String pdoUuid;
  private final Boolean useGzip;

  /**
   * Stores the arguments as given with no null or range check, so an endTime before startTime is
   * accepted.
   */
  public PortalErrorLogsDownloadRequest(
      Long startTime,
      Long endTime,
      String pdoUuid,
      Boolean useGzip
  ) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.pdoUuid = pdoUuid;
    this.useGzip = useGzip;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public String getPdoUuid() {
    return pdoUuid;
  }

  public Boolean getUseGzip() {
    return useGzip;
  }
}
