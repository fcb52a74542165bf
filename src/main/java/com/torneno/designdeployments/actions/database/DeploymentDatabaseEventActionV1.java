/*
 * Version 1 of the database step: it binds the base action to version number 1 and to the version
 * 1 imported action as its successor. It keeps the base behaviour for starting that successor.
 */
package com.torneno.designdeployments.actions.database;

import com.torneno.designdeployments.actions.imported.DeploymentImportedEventActionV1;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;

public class DeploymentDatabaseEventActionV1 extends DeploymentDatabaseEventAction {
  public DeploymentDatabaseEventActionV1(DeploymentManager deploymentManager, TeneoDataStoreFactory teneoDataStoreFactory,
      DeploymentImportedEventActionV1 deploymentImportedEventActionV1, DeploymentNotifier deploymentNotifier,
      DataSourceHelperService dataSourceHelper) {
    // The V1 imported action is the step started after a database update that did not end FAILED.
    super(deploymentManager, teneoDataStoreFactory, deploymentImportedEventActionV1, deploymentNotifier, dataSourceHelper, 1);
  }
}
