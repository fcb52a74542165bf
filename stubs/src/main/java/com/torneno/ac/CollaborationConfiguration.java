// Host stand-in: the platform's collaboration settings (the largest database script upload).
package com.torneno.ac;

import com.torneno.common.config.AbstractConfiguration;

/** Reads {@code max.ddl.upload.mb} of the environment. */
public class CollaborationConfiguration extends AbstractConfiguration {
  private static final int DEFAULT_MAX_DDL_UPLOAD_MB = 10;

  public CollaborationConfiguration() {
    super("", true);
  }

  public int getMaxDdlUploadFileSizeMB() {
    return getPositiveInt("max.ddl.upload.mb", DEFAULT_MAX_DDL_UPLOAD_MB);
  }
}
