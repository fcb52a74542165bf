/*
 * Version 2 of the database step: it binds the base action to version number 2 and to the version
 * 2 imported action. It changes only how that successor is started after a database update that
 * did not end FAILED.
 */
package com.torneno.designdeployments.actions.database;

import com.torneno.designdeployments.actions.imported.DeploymentImportedEventActionV2;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;

public class DeploymentDatabaseEventActionV2 extends DeploymentDatabaseEventAction {
  public DeploymentDatabaseEventActionV2(DeploymentManager deploymentManager, TeneoDataStoreFactory teneoDataStoreFactory, DeploymentImportedEventActionV2 deploymentImportedEventActionV2, DeploymentNotifier deploymentNotifier, DataSourceHelperService dataSourceHelper) {
    super(deploymentManager, teneoDataStoreFactory, deploymentImportedEventActionV2, deploymentNotifier, dataSourceHelper, 2);
  }

  @Override
  public DeploymentEvent activateNextAction(Deployment deployment, DeploymentEvent currentDeploymentEvent) {
    // Called from the base doExecute only when the event is not FAILED. It routes through the
    // inherited activateNextActionWithNotification instead of the plain activation that V1 keeps.
    return activateNextActionWithNotification(deployment, currentDeploymentEvent);
  }
}
