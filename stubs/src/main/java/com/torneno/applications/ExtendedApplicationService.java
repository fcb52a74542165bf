// Host stand-in: the platform's extended application service (read with the current user's role set; save).
package com.torneno.applications;

import com.torneno.ag.UserDirectory;
import com.torneno.host.DesignObjectStore;
import com.torneno.host.Settings;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.ContentService;

public class ExtendedApplicationService extends ApplicationService {

  public ExtendedApplicationService(DesignObjectStore store, UserDirectory directory, ContentService contentService,
      Settings settings) {
    super(store, directory, contentService, settings);
  }

  /** The application with the current user's rights on it in its role set (no privilege check). */
  public Application getApplicationWithRoleSet(String uuid) throws ApplicationNotFoundException {
    DesignObjectStore.Application record = uuid == null ? null : store.getApplication(uuid);
    if (record == null) {
      throw new ApplicationNotFoundException("No application with uuid " + uuid);
    }
    Application app = toApplication(record);
    app.setRoleSet(roleSetOf(app, currentUsername()));
    return app;
  }

  /** Stores the application's changed properties (e.g. the post-deployment process). */
  public void save(Application application) throws ApplicationNotFoundException {
    saveProperties(application);
  }
}
