// Host stand-in: helpers of the import reaction for deployments (document arguments, application membership after an import).
package com.torneno.object.action;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.host.DesignObjectStore;

public class ImportDeploymentHelper {
  private static final Logger LOG = LoggerFactory.getLogger(ImportDeploymentHelper.class);

  /** The document id at that position, null when the argument is absent or null. */
  public static Long getOptionalDocId(Value[] args, int index) {
    if (args == null || args.length <= index || Value.isNull(args[index])) {
      return null;
    }
    return args[index].longValue();
  }

  /**
   * Adds every object written by the import that belongs to no application to the target application. Returns how many
   * objects were added (0 without a target application or when it does not exist here).
   */
  public int updateDeploymentLogAndAssociatedObjectsForSuccessfulImport(Deployment deployment, ImportDetailsWithErrorsAndIdMap importDetails,
      String targetAppUuid) {
    DesignObjectStore store = DesignObjectStore.get();
    if (targetAppUuid == null || store.getApplication(targetAppUuid) == null) {
      return 0;
    }
    int added = 0;
    for (Map.Entry<String,Long> written : importDetails.getIdMap().entrySet()) {
      DesignObjectStore.DesignObject object = store.getObject(written.getKey());
      if (object != null && object.application == null && store.setApplication(object.uuid, targetAppUuid)) {
        added++;
      }
    }
    LOG.info("[{}] {} imported objects added to the application {}", deployment.getUuid(), added, targetAppUuid);
    return added;
  }
}
