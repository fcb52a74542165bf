// Host stand-in: the DeploymentAuditInfoDto CDT class (one audit entry of a deployment in one environment).
package com.torneno.type.cdt;

import java.sql.Timestamp;

import com.torneno.core.expr.portable.cdt.DeploymentAuditInfoDtoConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.value.AbstractCdt;

public class DeploymentAuditInfoDto extends AbstractCdt {

  public DeploymentAuditInfoDto(TypeService typeService) {
    super(DeploymentAuditInfoDtoConstants.TYPE);
  }

  public void setEnvironmentName(String environmentName) {
    setField(DeploymentAuditInfoDtoConstants.ENVIRONMENT_NAME, environmentName);
  }

  public void setStatus(String status) {
    setField(DeploymentAuditInfoDtoConstants.STATUS, status);
  }

  public void setUrl(String url) {
    setField(DeploymentAuditInfoDtoConstants.URL, url);
  }

  public Timestamp getTimestamp() {
    return getTimestamp(DeploymentAuditInfoDtoConstants.TIMESTAMP);
  }

  public void setTimestamp(Timestamp timestamp) {
    setField(DeploymentAuditInfoDtoConstants.TIMESTAMP, timestamp);
  }

  public void setIsOriginalOutgoingDeployment(Boolean isOriginalOutgoingDeployment) {
    setField(DeploymentAuditInfoDtoConstants.IS_ORIGINAL_OUTGOING_DEPLOYMENT, isOriginalOutgoingDeployment);
  }

  public void setType(String type) {
    setField(DeploymentAuditInfoDtoConstants.DEPLOYMENT_TYPE, type);
  }
}
