/*
 * Extends the V1 ImportDetails list mapping for version 2.1 STATUS_WITH_DETAILS messages under tag
 * "ID2_1". rep takes the V1 list and appends the rolled-back flag and then the nested rollback
 * details. fromRep rebuilds the V1 fields with the V1 helper and then reads the two extra entries.
 */
package com.torneno.designdeployments.messaging.transit.v2_1;

import com.torneno.applications.ImportDetails;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.messaging.transit.v1.ImportDetailsV1Handler;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class ImportDetailsV2v1Handler implements DeploymentVersionedHandler<ImportDetails, List<?>> {

  private static final String IMPORT_DETAILS_V2_1_TAG = "ID2_1";
  /**
   * These positions line up only while the V1 list has exactly seven entries, at indexes 0 to 6,
   * because rep appends its two entries after them.
   */
  private static final int IS_ROLLED_BACK_INDEX = 7;
  private static final int ROLLBACK_DETAILS_INDEX = 8;

  @Override
  public String getTag() {
    return IMPORT_DETAILS_V2_1_TAG;
  }

  @Override
  public Class<?> getHandledClass() {
    return ImportDetails.class;
  }

  @Override
  public double getVersion() {
    return V2_1;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.STATUS_WITH_DETAILS);
  }

  @Override
  public ImportDetails fromRep(List<?> rep) {
    ImportDetails importDetails = ImportDetailsV1Handler.fromListToImportDetails(rep);
    importDetails.setIsRolledBack((Boolean) rep.get(IS_ROLLED_BACK_INDEX));
    if(rep.get(ROLLBACK_DETAILS_INDEX) != null) {
      // The entry is cast straight to ImportDetails, so the decoder must already have turned the
      // nested value into an object. A null entry leaves the rollback details unset.
      importDetails.setRollbackImportDetails((ImportDetails) rep.get(ROLLBACK_DETAILS_INDEX));
    }
    return importDetails;
  }

  @Override
  public String tag(ImportDetails importDetails) {
    return IMPORT_DETAILS_V2_1_TAG;
  }

  @Override
  public List<?> rep(ImportDetails importDetails) {
    // The V1 helper must return a modifiable list, because two entries are appended to it.
    List<Object> importDetailsList = ImportDetailsV1Handler.fromImportDetailsToList(importDetails);
    importDetailsList.add(importDetails.isRolledBack());
    importDetailsList.add(importDetails.getRollbackImportDetails());
    return importDetailsList;
  }
}
