package com.torneno.designdeployments.functions.tab.grids;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.QueryCdtToBeanConverterImpl;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.QueryConstants;
import com.torneno.designdeployments.data.DeploymentDataSubsetConverter;
import com.torneno.designdeployments.data.DeploymentStatusRetriever;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.util.DeploymentMetricsHelper;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.Query;
import com.google.common.base.Preconditions;

import io.prometheus.client.Histogram;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries the deployment history for the visible applications and returns it as a DataSubset
 * together with the requester display names and app names
 */
public class QueryDeploymentHistoryFunction extends Function {
  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_grids_queryDeploymentHistory");
  /**
   * Argument order is fixed by this array: eval reads value[0] to value[4] by position, so
   * reordering keywords changes which input each index means.
   */
  private static final String[] KEYWORDS = {"query", "isIncoming", "includeReviewProperties", "visibleAppUuids", "visibleAppNames"};
  /**
   * Caps how many extra history queries ensureCorrectStatuses may issue after writing back stale
   * statuses, bounding work when statuses keep changing.
   */
  private static final int MAX_REQUERY = 3;
  private static final Logger LOG = LoggerFactory.getLogger(QueryDeploymentHistoryFunction.class);

  private final transient DeploymentService deploymentService;
  private final transient DeploymentHistoryService deploymentHistoryService;
  private final transient TypeService typeService;
  private final transient DeploymentUserRetriever deploymentUserRetriever;
  private final transient DeploymentStatusRetriever deploymentStatusRetriever;

  public QueryDeploymentHistoryFunction(DeploymentService deploymentService,
      DeploymentHistoryService deploymentHistoryService,
      DeploymentStatusRetriever deploymentStatusRetriever,
      DeploymentUserRetriever deploymentUserRetriever,
      TypeService typeService) {
    this.deploymentService = deploymentService;
    this.deploymentHistoryService = deploymentHistoryService;
    this.typeService = typeService;
    this.deploymentUserRetriever = deploymentUserRetriever;
    this.deploymentStatusRetriever = deploymentStatusRetriever;
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // All five arguments are required; minimum and maximum are both the keyword count.
    check(value, KEYWORDS.length, KEYWORDS.length);
    // Rejects anything but a Query CDT before the timers start, so a bad argument is not recorded
    // as query time.
    Preconditions.checkArgument(value[0].toTypedValue().getInstanceType().equals(Type.getType(QueryConstants.QNAME).getTypeId()),
        "Query Parameter must be a query");
    Stopwatch stopwatch = new Stopwatch();
    Histogram.Timer startTimer = DeploymentMetricsHelper.startDeploymentHistoryTimer();
    try {
      TypedValueQuery query = QueryCdtToBeanConverterImpl.getInstance().convert(new Query(value[0].toTypedValue(), typeService));
      boolean isIncoming = value[1].booleanValue();
      boolean includeReviewProperties = value[2].booleanValue();
      String[] visibleAppUuids = (String[]) Type.LIST_OF_STRING.cast(value[3], context.getSession()).getValue();
      String[] visibleAppNames = (String[]) Type.LIST_OF_STRING.cast(value[4], context.getSession()).getValue();
      // Pairs UUIDs with names by index, so visibleAppNames must be at least as long as
      // visibleAppUuids; a shorter list throws here. A repeated UUID keeps the last name given for
      // it.
      Map<String, String> visibleAppUuidToNameMap = new HashMap<>(visibleAppUuids.length);
      for (int i = 0; i < visibleAppUuids.length; i++) {
        visibleAppUuidToNameMap.put(visibleAppUuids[i], visibleAppNames[i]);
      }
      // The key set is a live view of the map; the map is not changed afterwards, so the set stays
      // as built.
      Set<String> visibleAppUuidsAsSet = visibleAppUuidToNameMap.keySet();
      Criteria criteria = query.getCriteria();
      // The grid sends one-based paging, while the history service is called with zero-based
      // paging.
      PagingInfo pagingInfo = query.getPagingInfo().toZeroBased();
      DataSubset<DeploymentHistoryView, String> deploymentDataSubset =
          deploymentHistoryService.queryDeploymentHistory(criteria, pagingInfo, visibleAppUuidsAsSet, includeReviewProperties, false);
      Map<String, String> userUuidToDisplayNameMap;
      if (isIncoming) {
        // Incoming history skips the status refresh; only the paging is checked.
        deploymentDataSubset = ensureCorrectPaging(deploymentDataSubset, criteria, pagingInfo, visibleAppUuidsAsSet);
        userUuidToDisplayNameMap =
            deploymentUserRetriever.getRequesterDisplayNamesFromIncomingDeploymentHistory(deploymentDataSubset.getData());
      } else {
        // Statuses are refreshed before the paging check, because the re-query in
        // ensureCorrectStatuses can change the total count that the paging check compares against.
        deploymentDataSubset = ensureCorrectStatuses(deploymentDataSubset, criteria, pagingInfo, visibleAppUuidsAsSet);
        deploymentDataSubset = ensureCorrectPaging(deploymentDataSubset, criteria, pagingInfo, visibleAppUuidsAsSet);
        userUuidToDisplayNameMap =
            deploymentUserRetriever.getRequesterDisplayNamesFromOutgoingDeploymentHistory(deploymentDataSubset.getData());
      }
      return DeploymentDataSubsetConverter.getDataSubsetCdt(deploymentDataSubset,
          userUuidToDisplayNameMap,
          visibleAppUuidToNameMap,
          typeService,
          deploymentUserRetriever);
    } catch (Exception e) {
      // Every failure, including the argument check failing inside the try, reaches the caller as
      // an AppianScriptException.
      throw new AppianScriptException(e);
    } finally {
      // Both metrics are recorded on success and on failure, since this runs in finally.
      ProductMetricsAggregatedDataCollector.recordData("appdesigner.deploymentsView.queryTime.deployments",
          stopwatch.measureMillis());
      startTimer.observeDuration();
    }
  }

  /**
   * This is a helper function which retrieves the latest statuses for each deployment in
   * {@code deploymentDataSubset} and then updates them in the database, thus
   * ensuring that the values in the database for the statuses are always relatively up-to-date
   *
   * @param deploymentDataSubset the result of the first query for the grid
   * @param criteria the criteria of the initial query
   * @param pagingInfo the paging info of the initial query
   * @param visibleAppUuids the list of all the applications the current user has access to
   * @return the most up-to-date version which considers all the updated status
   */
  DataSubset<DeploymentHistoryView, String> ensureCorrectStatuses(DataSubset<DeploymentHistoryView, String> deploymentDataSubset,
      Criteria criteria,
      PagingInfo pagingInfo,
      Set<String> visibleAppUuids) {
    //Let MAX_REQUERY number of new requeries happen for out of date deployments
    for (int i = 0; i < MAX_REQUERY && !deploymentDataSubset.getData().isEmpty(); i++) {
      //Map of the deployment uuid to the latest status actually obtained from the remote deployment
      Map<String, Deployment.Status> outOfDateDeploymentUuidToStatusMap = deploymentStatusRetriever.getResults(deploymentDataSubset.getData());
      //If there are no outdated deployment status, exit the loop
      if (outOfDateDeploymentUuidToStatusMap.isEmpty()) {
        // When nothing is stale the current subset is returned without a re-query.
        break;
      } else {
        //Update the outdated deployment status
        outOfDateDeploymentUuidToStatusMap.forEach((uuid, status) -> {
          deploymentService.updateDeploymentStatus(uuid, status);
          LOG.info("deployment with uuid: {} was updated with the status: {}", uuid, status);
        });
        //Re-Query the deployment history view
        LOG.info("A re-query was issued due to deployment statuses being out of date");
        // The re-query passes false for includeReviewProperties no matter what the caller asked
        // for, so review properties present in the first result can be dropped after a refresh.
        deploymentDataSubset = deploymentHistoryService.queryDeploymentHistory(criteria, pagingInfo, visibleAppUuids, false, false);
        // After the last pass, statuses may still be stale; the result is returned anyway, with a
        // warning.
        if (i == MAX_REQUERY - 1) {
          LOG.warn("Reached the maximum number of re-queries for deployments");
        }
      }
    }
    return deploymentDataSubset;
  }

  /**
   * This is a helper function which issues a new query if the start index is out of
   * bounds of the total number of results
   *
   * @param deploymentDataSubset the result of the first query for the grid
   * @param criteria the criteria of the initial query
   * @param pagingInfo the paging info of the initial query
   * @param visibleAppUuids the list of all the applications the current user has access to
   * @return the requeried information if needed, otherwise return the deploymentDataSubset
   */
  DataSubset<DeploymentHistoryView, String> ensureCorrectPaging(DataSubset<DeploymentHistoryView, String> deploymentDataSubset,
      Criteria criteria,
      PagingInfo pagingInfo,
      Set<String> visibleAppUuids) {
    int startIndex = pagingInfo.getStartIndex();
    int totalCount = deploymentDataSubset.getTotalCount();
    // Start index 0 is always kept, so an empty result on the first page is not re-queried. A
    // start at or past the total means the page is now empty, for example after filtering or a
    // refresh shrank the set.
    if (startIndex > 0 && startIndex >= totalCount) {
      int batchSize = pagingInfo.getBatchSize();
      // Jumps to the start of the last page that still has rows, keeping the batch size and sort.
      PagingInfo adjustedPagingInfo = new PagingInfo(getLastPageStartIndex(totalCount, batchSize), batchSize, pagingInfo.getSort());
      // This re-query also passes false for includeReviewProperties.
      return deploymentHistoryService.queryDeploymentHistory(criteria, adjustedPagingInfo, visibleAppUuids, false, false);
    }
    return deploymentDataSubset;
  }

  int getLastPageStartIndex(int totalCount, int batchSize) {
    // Rounds the last row index down to a batch boundary. For example, 25 rows with a batch of 10
    // gives (24 / 10) * 10 = 20. Zero rows gives 0. A batchSize of 0 throws ArithmeticException.
    return totalCount == 0 ? 0 : ((totalCount - 1) / batchSize) * batchSize;
  }
}
