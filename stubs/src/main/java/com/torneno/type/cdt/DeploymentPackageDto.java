// Host stand-in: the DeploymentPackageDto CDT class (a package of a deployment: application and project-management url).
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.DeploymentPackageDtoConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.value.AbstractCdt;

public class DeploymentPackageDto extends AbstractCdt {

  public DeploymentPackageDto(TypeService typeService) {
    super(DeploymentPackageDtoConstants.TYPE);
  }

  public void setAppUuid(String appUuid) {
    setField(DeploymentPackageDtoConstants.APP_UUID, appUuid);
  }

  public void setProjMgmtUrl(String projMgmtUrl) {
    setField(DeploymentPackageDtoConstants.PROJ_MGMT_URL, projMgmtUrl);
  }
}
