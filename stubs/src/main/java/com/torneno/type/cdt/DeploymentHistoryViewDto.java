// Host stand-in: the DeploymentHistoryViewDto CDT class (one row of the deployment history grid), backed by a typed value.
package com.torneno.type.cdt;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import com.torneno.core.expr.portable.cdt.DeploymentHistoryViewDtoConstants;
import com.torneno.core.expr.portable.cdt.DeploymentStatus;
import com.torneno.core.expr.portable.cdt.DeploymentType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.value.AbstractCdt;

public class DeploymentHistoryViewDto extends AbstractCdt {

  public DeploymentHistoryViewDto(TypeService typeService) {
    super(DeploymentHistoryViewDtoConstants.TYPE);
  }

  public DeploymentHistoryViewDto(TypedValue typedValue, TypeService typeService) {
    super(DeploymentHistoryViewDtoConstants.TYPE, typedValue == null ? null : typedValue.getValue());
  }

  public String getName() {
    return getText(DeploymentHistoryViewDtoConstants.NAME);
  }

  public void setName(String name) {
    setField(DeploymentHistoryViewDtoConstants.NAME, name);
  }

  public String getUuid() {
    return getText(DeploymentHistoryViewDtoConstants.UUID);
  }

  public void setUuid(String uuid) {
    setField(DeploymentHistoryViewDtoConstants.UUID, uuid);
  }

  public DeploymentType getType() {
    return getEnum(DeploymentHistoryViewDtoConstants.DEPLOYMENT_TYPE, DeploymentType.class);
  }

  public void setType(DeploymentType type) {
    setField(DeploymentHistoryViewDtoConstants.DEPLOYMENT_TYPE, type);
  }

  public void setManualZipDocId(Long manualZipDocId) {
    setField(DeploymentHistoryViewDtoConstants.MANUAL_ZIP_DOC_ID, manualZipDocId);
  }

  public void setUser(DeploymentUser user) {
    setField(DeploymentHistoryViewDtoConstants.USER, user);
  }

  /** The applications of the row; an empty list when none are set. */
  public List<DeploymentApplication> getApps() {
    return getList(DeploymentHistoryViewDtoConstants.APPS, DeploymentApplication::new);
  }

  public void setApps(List<DeploymentApplication> apps) {
    setField(DeploymentHistoryViewDtoConstants.APPS, apps);
  }

  public Date getDate() {
    return getTimestamp(DeploymentHistoryViewDtoConstants.DATE);
  }

  public void setDate(Timestamp date) {
    setField(DeploymentHistoryViewDtoConstants.DATE, date);
  }

  public DeploymentStatus getStatus() {
    return getEnum(DeploymentHistoryViewDtoConstants.STATUS, DeploymentStatus.class);
  }

  public void setStatus(DeploymentStatus status) {
    setField(DeploymentHistoryViewDtoConstants.STATUS, status);
  }

  public Long getInspectResultDocId() {
    return getLong(DeploymentHistoryViewDtoConstants.INSPECT_RESULT_DOC_ID);
  }

  public void setInspectResultDocId(Long inspectResultDocId) {
    setField(DeploymentHistoryViewDtoConstants.INSPECT_RESULT_DOC_ID, inspectResultDocId);
  }

  public void setRemoteEnvId(Long remoteEnvId) {
    setField(DeploymentHistoryViewDtoConstants.REMOTE_ENV_ID, remoteEnvId);
  }

  public void setReviewerUser(DeploymentUser reviewerUser) {
    setField(DeploymentHistoryViewDtoConstants.REVIEWER_USER, reviewerUser);
  }

  public void setReviewedDate(Timestamp reviewedDate) {
    setField(DeploymentHistoryViewDtoConstants.REVIEWED_DATE, reviewedDate);
  }
}
