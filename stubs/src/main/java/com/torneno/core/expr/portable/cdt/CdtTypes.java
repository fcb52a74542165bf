// Host stand-in: the registry of the platform's generated CDT types that the deployment module uses.
package com.torneno.core.expr.portable.cdt;

import java.util.List;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

/**
 * Each {@code ...Constants} class registers its record type when it is first used. {@link #registerAll()}
 * registers every one of them at once, so that a value read from another environment (JSON naming the
 * type by id) finds its type even when nothing in this JVM has touched that constants class yet.
 */
public final class CdtTypes {
  public static final String NAMESPACE_DEPLOYMENTS = "urn:torneno:types:deployments";
  public static final String NAMESPACE_IX = "urn:torneno:types:ix";

  private CdtTypes() {
  }

  /** Registers (once) the record type with this QName and these fields, given as field name, field type pairs. */
  public static Type<Record> record(QName qname, Object... fieldNamesAndTypes) {
    String[] names = new String[fieldNamesAndTypes.length / 2];
    Type<?>[] types = new Type<?>[names.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = (String) fieldNamesAndTypes[2 * i];
      types[i] = (Type<?>) fieldNamesAndTypes[2 * i + 1];
    }
    return Type.record(qname, names, types);
  }

  /** Every CDT type of this package (registering those not registered yet). */
  public static List<Type<Record>> registerAll() {
    return List.of(
      DeploymentApplicationConstants.TYPE,
      DeploymentPluginDtoConstants.TYPE,
      DeploymentPackageDtoConstants.TYPE,
      DeploymentExportDetailsDtoConstants.TYPE,
      DeploymentUserConstants.TYPE,
      DeploymentAuditInfoDtoConstants.TYPE,
      DeploymentDtoConstants.TYPE,
      DeploymentHistoryViewDtoConstants.TYPE,
      DeploymentPortalDetailsViewDtoConstants.TYPE,
      InspectBaseResultConstants.TYPE,
      SortInfoConstants.TYPE,
      PagingInfoConstants.TYPE,
      QueryFilterConstants.TYPE,
      LogicalExpressionConstants.TYPE,
      QueryConstants.TYPE,
      DataSubsetConstants.TYPE);
  }
}
