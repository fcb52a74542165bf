// Host stand-in: the DeploymentUser CDT class (a user of the deployment history grid: uuid and display name).
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.DeploymentUserConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.value.AbstractCdt;

public class DeploymentUser extends AbstractCdt {

  public DeploymentUser(TypeService typeService) {
    super(DeploymentUserConstants.TYPE);
  }

  public void setUuid(String uuid) {
    setField(DeploymentUserConstants.UUID, uuid);
  }

  public void setDisplayName(String displayName) {
    setField(DeploymentUserConstants.DISPLAY_NAME, displayName);
  }
}
