// Host stand-in: the platform's interface for downloading a portal's error log from a connected environment.
package com.torneno.portal.errorlog;

import javax.servlet.ServletOutputStream;

public interface PortalErrorLogsDownloadConnectedEnvironmentHelper {
  void constructConnectedEnvironmentErrorLogStreamForHttpResponse(Long environmentId, ServletOutputStream servletOutputStream,
    String pdoUuid, boolean useGzip, long startTimeEpochMillis, long endTimeEpochMillis) throws Exception;
}
