/*
 * Defines Prometheus latency histograms and error counters for the deploy, inspection and
 * asynchronous-import-initiation actions, each built and registered with the default collector
 * registry when the class is first initialized. Callers share these static instances, recording
 * timings and counting errors on them directly.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiMetricsHelper {
    public static final String APPIAN_NAMESPACE = "appian";
    public static final String DEPLOYMENT_SUBSYSTEM = "deployment";

    /**
     * Private because the class only holds static metrics.
     */
    private DeploymentApiMetricsHelper(){
        // Do nothing
    }

    /**
     * Buckets are cumulative with an implicit +Inf bound, so a 1.5 second observation counts under
     * le=2.0, le=5.0 and +Inf. The exported name joins namespace, subsystem and name with
     * underscores.
     */
    public static final Histogram deployTimerHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(DEPLOYMENT_SUBSYSTEM)
            .name("deploy_action_latency_seconds_v1")
            .help("Deployment deploy API action duration in seconds")
            .buckets(0.1, 1.0, 2.0, 5.0)
            .register();

    /**
     * A counter, so it only increases until the process restarts.
     */
    public static final Counter deployErrorHistogram = Counter.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(DEPLOYMENT_SUBSYSTEM)
            .name("deploy_action_error_count_v1")
            .help("Deployment deploy API action errors count")
            .register();

    public static final Histogram inspectionTimerHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(DEPLOYMENT_SUBSYSTEM)
            .name("inspection_action_latency_seconds_v1")
            .help("Deployment inspection API action duration in seconds")
            .buckets(0.1, 1.0, 2.0, 5.0)
            .register();

    public static final Counter inspectionErrorHistogram = Counter.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(DEPLOYMENT_SUBSYSTEM)
            .name("inspection_action_error_count_v1")
            .help("Deployment inspection API action errors count")
            .register();

    /**
     * Uses the same bucket bounds as the other latency histograms, so their distributions can be
     * compared.
     */
    public static final Histogram initiateAsyncTimerHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(DEPLOYMENT_SUBSYSTEM)
            .name("initiate_async_duration_seconds_v1")
            .help("Initiate asynchronous import request duration in seconds")
            .buckets(0.1, 1.0, 2.0, 5.0)
            .register();
}
