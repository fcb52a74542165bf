// Host stand-in: the DeploymentApplication CDT class (an application of a deployment: name, uuid, process instance).
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.DeploymentApplicationConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.value.AbstractCdt;

public class DeploymentApplication extends AbstractCdt {

  public DeploymentApplication(TypeService typeService) {
    super(DeploymentApplicationConstants.TYPE);
  }

  DeploymentApplication(Record record) {
    super(DeploymentApplicationConstants.TYPE, record);
  }

  public String getName() {
    return getText(DeploymentApplicationConstants.NAME);
  }

  public void setName(String name) {
    setField(DeploymentApplicationConstants.NAME, name);
  }

  public String getUuid() {
    return getText(DeploymentApplicationConstants.UUID);
  }

  public void setUuid(String uuid) {
    setField(DeploymentApplicationConstants.UUID, uuid);
  }

  public void setProcessInstanceId(Long processInstanceId) {
    setField(DeploymentApplicationConstants.PROCESS_INSTANCE_ID, processInstanceId);
  }
}
