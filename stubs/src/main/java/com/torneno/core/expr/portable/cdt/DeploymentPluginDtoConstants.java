// Host stand-in: the generated metadata of the DeploymentPluginDto CDT (a plug-in of a deployment): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentPluginDtoConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentPluginDto");

  public static final String PLUGIN_NAME = "pluginName";
  public static final String VERSION = "version";
  public static final String KEY = "key";
  public static final String TARGET_VERSION = "targetVersion";
  public static final String CHANGE_STATUS = "changeStatus";
  public static final String CHANGE_STATUS_RANK = "changeStatusRank";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    PLUGIN_NAME, Type.STRING,
    VERSION, Type.STRING,
    KEY, Type.STRING,
    TARGET_VERSION, Type.STRING,
    CHANGE_STATUS, Type.STRING,
    CHANGE_STATUS_RANK, Type.INTEGER);

  private DeploymentPluginDtoConstants() {
  }
}
