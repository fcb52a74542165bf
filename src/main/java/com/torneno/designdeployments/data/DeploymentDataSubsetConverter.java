/*
 * Converts paged deployment history, and pages of plain strings, into core Values built from typed
 * value data subsets. getDataSubsetCdt first resolves all reviewers in the page with a single
 * lookup. It then builds one DeploymentHistoryViewDto typed value per row, combining the row with
 * requester and app names from the caller's maps. Finally it wraps the rows and string identifiers
 * together with the page's paging data. The package-visible helpers build the user, application
 * and row objects this uses.
 */
package com.torneno.designdeployments.data;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DeploymentStatus;
import com.torneno.core.expr.portable.cdt.DeploymentType;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DeploymentApplication;
import com.torneno.type.cdt.DeploymentHistoryViewDto;
import com.torneno.type.cdt.DeploymentUser;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class DeploymentDataSubsetConverter {
  public static Value getDataSubsetCdt(
    DataSubset<DeploymentHistoryView, String> dataSubset, Map<String, String> userUuidToDisplayNameMap, Map<String, String> appUuidToNameMap,
    TypeService typeService, DeploymentUserRetriever deploymentUserRetriever
  ) {
    final List<DeploymentHistoryView> deployments = dataSubset.getData();
    final List<String> identifiers = dataSubset.getIdentifiers();
    final int totalSize = dataSubset.getTotalCount();
    final int startIndex = dataSubset.getStartIndex() + 1; // Data Subset is 1 indexed
    final int batchSize = dataSubset.getBatchSize();
    final List<SortInfo> sort = dataSubset.getSort();

    // Built once for the whole page rather than per row, so the retriever is called at most once.
    final Map<String, DeploymentUser> reviewerUserUuidToDeploymentUserMap = createReviewerUserUuidToDeploymentUserMap(
      deployments, typeService, deploymentUserRetriever
    );

    final List<TypedValue> deploymentDtos = deployments.stream()
      .map(deployment -> {
        final DeploymentUser requestedByUser = createUser(userUuidToDisplayNameMap, deployment.getUserUuid(), typeService);
        // A row with no app list gets null apps on its DTO rather than an empty list.
        final List<DeploymentApplication> apps = deployment.getApps() == null ?
          null :
          getApps(deployment.getApps(), appUuidToNameMap, typeService);

        return getDeploymentHistoryViewDtoCdt(deployment, requestedByUser, reviewerUserUuidToDeploymentUserMap, apps, typeService);
      }
      ).collect(Collectors.toList());
    // Identifiers are wrapped as string typed values in their original order, separately from the
    // data rows.
    final List<TypedValue> typedIdentifiers = identifiers.stream()
      .map(identifier -> new TypedValue(AppianTypeLong.STRING, identifier))
      .collect(Collectors.toList());

    final TypedValueDataSubset typedValueDataSubset = new TypedValueDataSubset(startIndex, batchSize, sort, totalSize, deploymentDtos, typedIdentifiers);
    return DataSubsetImpl.toCoreValue(typedValueDataSubset);
  }

  /**
   * Same wrapping for a page of plain strings, with data and identifiers both typed as strings;
   * start index, batch size, sort and total count are passed through unchanged.
   */
  public static Value getStringDataSubset(DataSubset<String, String> dataSubset) {
    final List<TypedValue> typedData = dataSubset.getData().stream()
          .map(stringValue -> new TypedValue(AppianTypeLong.STRING, stringValue))
          .collect(Collectors.toList());
    final List<TypedValue> typedIdentifiers = dataSubset.getIdentifiers().stream()
        .map(stringIdentifier -> new TypedValue(AppianTypeLong.STRING, stringIdentifier))
        .collect(Collectors.toList());

    final TypedValueDataSubset typedValueDataSubset = new TypedValueDataSubset(
        dataSubset.getStartIndex(),
        dataSubset.getBatchSize(),
        dataSubset.getSort(),
        dataSubset.getTotalCount(),
        typedData,
        typedIdentifiers);
    return DataSubsetImpl.toCoreValue(typedValueDataSubset);
  }

  static List<DeploymentApplication> getApps(List<DeploymentHistoryView.Application> apps, Map<String, String> appUuidToNameMap, TypeService typeService) {
    return apps.stream().map(
      app -> {
        final DeploymentApplication deploymentApp = new DeploymentApplication(typeService);
        deploymentApp.setUuid(app.getAppUuid());

        // The name from the caller's map wins over the name stored with the deployment: an app
        // whose uuid maps to Sales is shown as Sales, and an app missing from the map keeps its
        // stored name.
        final String nameOfVisibleApp = appUuidToNameMap.get(app.getAppUuid());
        deploymentApp.setName(nameOfVisibleApp != null ? nameOfVisibleApp : app.getAppName());

        return deploymentApp;
      })
    .collect(Collectors.toList());
  }

  static DeploymentUser createUser(Map<String, String> userUuidToDisplayNameMap, String userUuid, TypeService typeService) {
    // A uuid absent from the map gives a user with that uuid and a null display name.
    return createUser(userUuid, userUuidToDisplayNameMap.get(userUuid), typeService);
  }

  static DeploymentUser createUser(String userUuid, String displayName, TypeService typeService) {
    final DeploymentUser user = new DeploymentUser(typeService);
    user.setUuid(userUuid);
    user.setDisplayName(displayName);

    return user;
  }

  static TypedValue getDeploymentHistoryViewDtoCdt(
    DeploymentHistoryView deployment, DeploymentUser requestedByUser,
    Map<String, DeploymentUser> reviewerUserUuidToDeploymentUserMap, List<DeploymentApplication> apps, TypeService typeService
  ) {
    final DeploymentHistoryViewDto deploymentHistoryViewDto = new DeploymentHistoryViewDto(typeService);
    deploymentHistoryViewDto.setName(deployment.getName());
    deploymentHistoryViewDto.setUuid(deployment.getUuid());
    final Deployment.Type deploymentType = deployment.getType();
    // The persisted type is mapped to the CDT type through its string form.
    deploymentHistoryViewDto.setType(DeploymentType.valueOf(deploymentType.toString()));
    // Only manual deployments carry the uploaded zip document id; for other types it stays unset.
    if (deploymentType.isManual()) {
      deploymentHistoryViewDto.setManualZipDocId(deployment.getPatchDocId());
    }
    deploymentHistoryViewDto.setUser(requestedByUser);
    deploymentHistoryViewDto.setApps(apps);
    // Both dates are built from epoch milliseconds.
    deploymentHistoryViewDto.setDate(new Timestamp(deployment.getCreatedTsMs()));
    final DeploymentStatus sailDepStatus = DeploymentStatus.valueOf(deployment.getStatus().toString());
    deploymentHistoryViewDto.setStatus(sailDepStatus);
    deploymentHistoryViewDto.setInspectResultDocId(deployment.getInspectResultsWrapperDocId());
    deploymentHistoryViewDto.setRemoteEnvId(deployment.getRemoteEnvId());

    // A reviewer missing from the resolved map gives a null reviewer user; the reviewed date is
    // set only when both the reviewer uuid and its timestamp are present.
    if (deployment.getReviewerUuid() != null) {
      deploymentHistoryViewDto.setReviewerUser(reviewerUserUuidToDeploymentUserMap.get(deployment.getReviewerUuid()));
      if (deployment.getReviewedTsInMilliseconds() != null) {
        deploymentHistoryViewDto.setReviewedDate(new Timestamp(deployment.getReviewedTsInMilliseconds()));
      }
    }

    return deploymentHistoryViewDto.toTypedValue();
  }

  private static Map<String, DeploymentUser> createReviewerUserUuidToDeploymentUserMap(
    List<DeploymentHistoryView> deployments, TypeService typeService, DeploymentUserRetriever deploymentUserRetriever
  ) {
    // Null reviewer uuids are dropped and duplicates collapse, so three rows reviewed by the same
    // user need only one lookup entry.
    Set<String> uniqueReviewerUserUuids = deployments.stream().map(DeploymentHistoryView::getReviewerUuid).filter(Objects::nonNull).collect(Collectors.toSet());

    // Skips the retriever entirely when no row has a reviewer.
    if (uniqueReviewerUserUuids.isEmpty()) return Map.of();

    Map<String, String> reviewerUserUuidToDisplayNameMap = deploymentUserRetriever.getUserDisplayNamesFromLocalUserUuids(uniqueReviewerUserUuids);
    // Keys come from a map, so toMap sees no duplicate keys; only uuids the retriever returned
    // appear in the result.
    return reviewerUserUuidToDisplayNameMap
      .entrySet()
      .stream()
      .collect(Collectors.toMap(Map.Entry::getKey, e -> createUser(e.getKey(), e.getValue(), typeService)));
  }

}
