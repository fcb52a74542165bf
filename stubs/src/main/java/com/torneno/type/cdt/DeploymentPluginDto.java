// Host stand-in: the DeploymentPluginDto CDT class (a plug-in of a deployment and its change status).
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.DeploymentPluginDtoConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.value.AbstractCdt;

public class DeploymentPluginDto extends AbstractCdt {

  public DeploymentPluginDto(TypeService typeService) {
    super(DeploymentPluginDtoConstants.TYPE);
  }

  DeploymentPluginDto(Record record) {
    super(DeploymentPluginDtoConstants.TYPE, record);
  }

  public String getPluginName() {
    return getText(DeploymentPluginDtoConstants.PLUGIN_NAME);
  }

  public void setPluginName(String pluginName) {
    setField(DeploymentPluginDtoConstants.PLUGIN_NAME, pluginName);
  }

  public String getVersion() {
    return getText(DeploymentPluginDtoConstants.VERSION);
  }

  public void setVersion(String version) {
    setField(DeploymentPluginDtoConstants.VERSION, version);
  }

  public String getKey() {
    return getText(DeploymentPluginDtoConstants.KEY);
  }

  public void setKey(String key) {
    setField(DeploymentPluginDtoConstants.KEY, key);
  }

  public String getTargetVersion() {
    return getText(DeploymentPluginDtoConstants.TARGET_VERSION);
  }

  public void setTargetVersion(String targetVersion) {
    setField(DeploymentPluginDtoConstants.TARGET_VERSION, targetVersion);
  }

  /** The name of the plug-in's import change status. */
  public String getChangeStatus() {
    return getText(DeploymentPluginDtoConstants.CHANGE_STATUS);
  }

  public void setChangeStatus(String changeStatus) {
    setField(DeploymentPluginDtoConstants.CHANGE_STATUS, changeStatus);
  }

  public void setChangeStatusRank(Long changeStatusRank) {
    setField(DeploymentPluginDtoConstants.CHANGE_STATUS_RANK, changeStatusRank);
  }
}
