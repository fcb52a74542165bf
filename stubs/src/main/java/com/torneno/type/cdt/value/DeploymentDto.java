// Host stand-in: the value-backed DeploymentDto CDT class (reads a DeploymentDto value given to a function).
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DeploymentDtoConstants;
import com.torneno.core.expr.portable.cdt.DeploymentType;

/**
 * A DeploymentDto value as the expression functions receive it (written by {@code dpl_tab_details_getDeployment}
 * through {@code com.torneno.type.cdt.DeploymentDto}). Unset number fields read back as null.
 */
public class DeploymentDto extends AbstractCdt {

  public DeploymentDto(Value value) {
    super(DeploymentDtoConstants.TYPE, value);
  }

  public Long getId() {
    return getLong(DeploymentDtoConstants.ID);
  }

  public String getUuid() {
    return getText(DeploymentDtoConstants.UUID);
  }

  public DeploymentType getType() {
    return getEnum(DeploymentDtoConstants.DEPLOYMENT_TYPE, DeploymentType.class);
  }

  public Long getRemoteEnvId() {
    return getLong(DeploymentDtoConstants.REMOTE_ENV_ID);
  }

  public String getRequesterUuid() {
    return getText(DeploymentDtoConstants.REQUESTER_UUID);
  }

  public Long getPatchDocId() {
    return getLong(DeploymentDtoConstants.PATCH_DOC_ID);
  }

  public Long getSecondaryPatchDocId() {
    return getLong(DeploymentDtoConstants.SECONDARY_PATCH_DOC_ID);
  }

  public Long getPluginJarsDocId() {
    return getLong(DeploymentDtoConstants.PLUGIN_JARS_DOC_ID);
  }
}
