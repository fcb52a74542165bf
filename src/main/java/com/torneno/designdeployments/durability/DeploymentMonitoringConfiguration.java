/*
 * Supplies the two high-water marks passed to every deployment queue consumer. Each is read from
 * the configuration, with fallbacks of 10 deployments and 30 minutes.
 */
package com.torneno.designdeployments.durability;

import com.torneno.common.config.AbstractConfiguration;
import com.atlassian.core.util.DateUtils;

import java.util.concurrent.TimeUnit;

public class DeploymentMonitoringConfiguration extends AbstractConfiguration {
    /**
     * The fallback is given in milliseconds, 30 × 60,000 = 1,800,000. The configured key, by
     * contrast, is read with a seconds unit.
     */
    private static final long DEFAULT_DEPLOYMENT_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS = TimeUnit.MINUTES.toMillis(30);
    private static final int DEFAULT_DEPLOYMENT_COUNT_HIGH_WATER_MARK = 10;

    public DeploymentMonitoringConfiguration() {
        super("conf.monitoring", true);
    }

    public long getDeploymentCountHighWaterMark() {
        return getPositiveInt("deployment.highWaterMark.COUNT", DEFAULT_DEPLOYMENT_COUNT_HIGH_WATER_MARK);
    }

    public double getDeploymentCurrentProcessingTimeHighWaterMarkMs() {
        return getDuration(
            "deployment.highWaterMark.CURRENT_PROCESSING_TIME_SECONDS", DateUtils.Duration.SECOND,
            DEFAULT_DEPLOYMENT_CURRENT_PROCESSING_TIME_HIGH_WATER_MARK_MS
        );
    }
}
