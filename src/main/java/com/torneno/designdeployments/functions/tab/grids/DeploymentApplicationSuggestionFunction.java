/*
 * Serves an expression function that turns text a user types into application suggestions,
 * returned as a data subset of names with their uuids. eval delegates to evalIntern, which reads
 * four arguments: the typed text plus uuids, names and prefixes of the visible apps, all lined up
 * by index. Blank text gives an empty subset at once. Otherwise each match lands in one of two
 * buckets, apps matching at the start of the text and apps matching further in. Reviewers also get
 * matches from DeploymentHistoryService. Each bucket is sorted by name, and getDataSubset flattens
 * the joined list into parallel name and uuid lists.
 */
package com.torneno.designdeployments.functions.tab.grids;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.DeploymentDataSubsetConverter;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.persistence.AppMatches;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.ListUtils;

public class DeploymentApplicationSuggestionFunction extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_grids_applicationSuggestions");
    private static final long serialVersionUID = 1L;
    /**
     * Keyword order fixes the argument positions read in evalIntern: index 0 is the typed text,
     * and indexes 1 to 3 are the uuids, names and prefixes of the visible apps.
     */
    private static final String[] KEYWORDS = new String[] {"userInput", "visibleAppUuids", "visibleAppNames",
            "visibleAppPrefixes"};

    private final transient DeploymentHistoryService deploymentHistoryService;
    private final transient IsUserDeploymentReviewer isUserDeploymentReviewer;
    private final transient FeatureToggleClient featureToggleClient;

    public DeploymentApplicationSuggestionFunction(DeploymentHistoryService deploymentHistoryService,
                                                   IsUserDeploymentReviewer isUserDeploymentReviewer, FeatureToggleClient featureToggleClient) {
        this.deploymentHistoryService = deploymentHistoryService;
        this.isUserDeploymentReviewer = isUserDeploymentReviewer;
        this.featureToggleClient = featureToggleClient;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        try {
            // Any exception from evalIntern is rethrown as AppianScriptException with the original
            // as its cause, including a failed cast of an argument or an index past the end of the
            // names or prefixes list.
            return evalIntern(value);
        } catch (Exception e) {
            throw new AppianScriptException("Failed to retrieve application suggestion results", e);
        }
    }

    private Value evalIntern(Value[] value) throws Exception {
        // The keyword count is passed as both bounds, so the argument count is checked against the
        // four keywords on both sides.
        check(value, KEYWORDS.length, KEYWORDS.length);
        final String userInput = (String) value[0].getValue();
        final List<String> visibleAppUuids = Arrays.asList((String[]) value[1].getValue());
        final List<String> visibleAppNames = Arrays.asList((String[]) value[2].getValue());
        final List<String> visibleAppPrefixes = Arrays.asList((String[]) value[3].getValue());

        // Blank input returns before the stopwatch exists, so it records no timing metric, and it
        // yields an empty subset with total zero rather than listing every app.
        if (userInput == null || userInput.isEmpty()) {
            final DataSubset<String, String> emptyDataSubset = new DataSubsetImpl<>(new PagingInfo(1, -1), 0,
                    Collections.emptyList(), Collections.emptyList());
            return DeploymentDataSubsetConverter.getStringDataSubset(emptyDataSubset);
        }

        final Stopwatch stopwatch = new Stopwatch();
        try {
            final List<DeploymentHistoryView.Application> appsMatchingAtStart = new ArrayList<>();
            final List<DeploymentHistoryView.Application> appsMatchingBeyondStart = new ArrayList<>();
            // Only reviewers get matches from deployment history; these go into the buckets before
            // the local scan, so the sort below orders them together with the local matches.
            boolean isUserReviewer = isUserDeploymentReviewer.canCurrentUserReviewDeployments();
            if (isUserReviewer) {
                final AppMatches appMatches = deploymentHistoryService.getMatchingAppsByName(userInput,
                        new HashSet<>(visibleAppUuids));
                appsMatchingAtStart.addAll(appMatches.getMatchesAtStart());
                appsMatchingBeyondStart.addAll(appMatches.getMatchesBeyondStart());
            }

            final String userInputLowerCase = userInput.toLowerCase();
            // Names and prefixes are read at the same index as visibleAppUuids, so the names list
            // must be at least as long, and the prefixes list must be either empty, which turns
            // prefix matching off, or just as long.
            for (int i = 0; i < visibleAppUuids.size(); i++) {
                final String appName = visibleAppNames.get(i);
                String appPrefixLowerCase = null;
                if (!visibleAppPrefixes.isEmpty()) {
                    final String appPrefix = visibleAppPrefixes.get(i);
                    // A null prefix leaves appPrefixLowerCase null, so only the name is matched
                    // for that app.
                    if (appPrefix != null) {
                        appPrefixLowerCase = appPrefix.toLowerCase();
                    }
                }

                // Name checks come before prefix checks, and a start match beats a contained one;
                // for input "ord", "Orders" goes to the start bucket, "Record" with prefix "ORD"
                // goes beyond start because its name contains the text, and "Billing" with prefix
                // "ORDB" reaches the start bucket through its prefix.
                final String appNameLowerCase = appName.toLowerCase();
                if (appNameLowerCase.startsWith(userInputLowerCase)) {
                    appsMatchingAtStart.add(new DeploymentHistoryView.Application(visibleAppUuids.get(i), appName));
                } else if (appNameLowerCase.contains(userInputLowerCase)) {
                    appsMatchingBeyondStart.add(new DeploymentHistoryView.Application(visibleAppUuids.get(i), appName));
                } else if (appPrefixLowerCase != null && appPrefixLowerCase.startsWith(userInputLowerCase)) {
                    appsMatchingAtStart.add(new DeploymentHistoryView.Application(visibleAppUuids.get(i), appName));
                } else if (appPrefixLowerCase != null && appPrefixLowerCase.contains(userInputLowerCase)) {
                    appsMatchingBeyondStart.add(new DeploymentHistoryView.Application(visibleAppUuids.get(i), appName));
                }
            }
            // Each bucket is sorted on its own by name ignoring case, so start matches "beta" and
            // "Alpha" become "Alpha", "beta", and both still come before any beyond-start match.
            final Comparator<DeploymentHistoryView.Application> appComparator = Comparator
                    .comparing(DeploymentHistoryView.Application::getAppName, String.CASE_INSENSITIVE_ORDER);
            appsMatchingAtStart.sort(appComparator);
            appsMatchingBeyondStart.sort(appComparator);

            // ListUtils.union returns a new list with the start matches first and the beyond-start
            // matches after them, which keeps the bucket order in the result.
            final DataSubset<String, String> appDataSubset = getDataSubset(
                    ListUtils.union(appsMatchingAtStart, appsMatchingBeyondStart));
            return DeploymentDataSubsetConverter.getStringDataSubset(appDataSubset);
        } finally {
            // This runs in finally, so the elapsed time is recorded even when the reviewer check,
            // the service call or the matching throws.
            ProductMetricsAggregatedDataCollector
                    .recordData("appdesigner.deploymentsView.queryTime.appSuggestions", stopwatch.measureMillis());
        }
    }

    /**
     * Splits the ordered apps into uuid and name lists in the same order, so index i of each list
     * refers to the same app. The total is the number of names, so an empty input gives total
     * zero.
     */
    private DataSubset<String, String> getDataSubset(List<DeploymentHistoryView.Application> filteredApps) {
        final List<String> sortedAppUuids = new ArrayList<>();
        final List<String> sortedAppNames = new ArrayList<>();
        filteredApps.forEach(application -> {
            sortedAppUuids.add(application.getAppUuid());
            sortedAppNames.add(application.getAppName());
        });
        return new DataSubsetImpl<>(new PagingInfo(1, -1),
                sortedAppNames.size(), sortedAppNames, sortedAppUuids);
    }
}
