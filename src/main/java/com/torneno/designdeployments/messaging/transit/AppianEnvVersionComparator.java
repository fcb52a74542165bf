/*
 * Works out a connected environment's major version from the feature capabilities it advertises
 * and compares it with the locally installed major version. The local major version is read once
 * at construction, while every comparison looks up the remote capabilities again through
 * ConnectedEnvironmentsService, run as admin.
 */
package com.torneno.designdeployments.messaging.transit;

import com.torneno.common.AppianVersion;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.SuiteConfiguration;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppianEnvVersionComparator {

    /**
     * Used when no remote capability matches the version pattern, so getRemoteAppianVersion still
     * returns a version instead of failing.
     */
    public static final String DEFAULT_UNKNOWN_APPIAN_VERSION = "19.2";

    private static final Pattern APPIAN_VERSION_REGEX = Pattern.compile("appianVersion:(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
    private final ConnectedEnvironmentsService connectedEnvironmentsService;
    private final int majorAppianVersion;

    public AppianEnvVersionComparator(
            ConnectedEnvironmentsService connectedEnvironmentsService,
            final SuiteConfiguration suiteConfiguration
    ) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        int installedAppianEnvMajorVersion = suiteConfiguration.getAppianVersionMetadata().getMajor();
        this.majorAppianVersion = installedAppianEnvMajorVersion;
    }

    /**
     * Positive when the local major version is newer, zero when equal, negative when the remote is
     * newer; local 22 against remote 21 gives 1.
     */
    public int compareAppianMajorVersions(long connectedEnvId) {
        AppianVersion remoteAppianVersion = getRemoteAppianVersion(connectedEnvId);
        return this.majorAppianVersion - remoteAppianVersion.getMajor();
    }

    public AppianVersion getRemoteAppianVersion(long connectedEnvId) {
        // Capabilities come from the dodCallSystemRule feature when that feature is enabled on the
        // environment, otherwise from dod:callSystemRule; both lookups run as admin.
        List<String> environmentFeatureCapabilities = SpringSecurityContextHelper.runAsAdmin(() -> {
            if (connectedEnvironmentsService.isFeatureEnabledOnEnvironment(connectedEnvId, "dodCallSystemRule")) {
                return connectedEnvironmentsService.getEnvironmentFeatureCapabilities(
                        connectedEnvId,
                        "dodCallSystemRule"
                );
            }
            return connectedEnvironmentsService.getEnvironmentFeatureCapabilities(
                    connectedEnvId,
                    "dod:callSystemRule"
            );
        });

        Optional<Matcher> matchingItem = environmentFeatureCapabilities.stream()
            .map(APPIAN_VERSION_REGEX::matcher)
            .filter(Matcher::matches)
            .findFirst();
        String appianVersion = matchingItem
            .map(matcher -> matcher.group(1) + "." + matcher.group(2))
            .orElse(DEFAULT_UNKNOWN_APPIAN_VERSION);
        return new AppianVersion(appianVersion);
    }
}
