// Host stand-in: the platform's provider of the legacy services (content and applications).
package com.torneno.common.config;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.content.ExtendedContentService;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.ContentService;

/**
 * The services check the current user's rights themselves (they read the security context on each
 * call), so the same instances serve every caller.
 */
public class LegacyServiceProvider {
  private final ExtendedContentService contentService;
  private final ExtendedApplicationService applicationService;

  public LegacyServiceProvider(ExtendedContentService contentService, ExtendedApplicationService applicationService) {
    this.contentService = contentService;
    this.applicationService = applicationService;
  }

  public ContentService getContentService() {
    return contentService;
  }

  public ExtendedContentService getExtendedContentService() {
    return contentService;
  }

  public ApplicationService getApplicationService() {
    return applicationService;
  }
}
