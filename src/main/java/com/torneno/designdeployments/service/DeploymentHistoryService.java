package com.torneno.designdeployments.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.torneno.common.query.Criteria;
import com.torneno.designdeployments.persistence.AppMatches;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;

/** Queries over all deployments for the history grid and its application filter. */
public interface DeploymentHistoryService {
  /**
   * One page (zero-based paging) of the deployments that match the criteria and touch one of the
   * visible applications (or, without applications, that the user may view), sorted as the paging
   * says; identifiers are the deployment uuids. The review properties are filled only when asked.
   * {@code unusedFlag} has no effect (no caller sets it).
   */
  DataSubset<DeploymentHistoryView, String> queryDeploymentHistory(Criteria criteria, PagingInfo pagingInfo,
      Set<String> visibleAppUuids, boolean includeReviewProperties, boolean unusedFlag);

  /** The deployed applications with those uuids (one each). */
  Collection<DeploymentHistoryView.Application> getAppsByUuid(List<String> uuids);

  /** Deployed applications outside the visible ones whose name starts with / contains the text, ignoring case. */
  AppMatches getMatchingAppsByName(String userInput, Set<String> visibleAppUuids);

  /** The stored deployments with those uuids (unknown uuids are left out). */
  List<Deployment> getDeploymentsByUuids(List<String> uuids);
}
