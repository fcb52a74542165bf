/*
 * Handles a deployment request arriving on the target environment: it obtains a REQUESTED event,
 * validates the deployment, optionally emails reviewers and application administrators, logs the
 * resulting status and then activates the next action. Internal deployments get a new event
 * persisted together with the deployment, while external ones must already carry an available
 * REQUESTED event with the expected action text. Email content comes from getEmailProperties,
 * which combines common properties, counts parsed from the inspect-results JSON through
 * CountsForEmailProperties, and plugin change statuses. Any exception escaping receiveDeployment
 * goes to onFailure, which writes an error diagnostic to the deployment log and records a failed
 * event.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.actions.reviewed.DeploymentReviewedEventAction;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentEmailer;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.process.engine.MailBody;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.applications.ApplicationService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract with a package-private constructor, so concrete subclasses live in this package;
 * doExecute is final, so they cannot alter the receive flow.
 */
public abstract class DeploymentRequestedOnTargetEventAction extends DeploymentRequestedEventAction {

    private static final Logger LOG = LoggerFactory.getLogger(DeploymentRequestedOnTargetEventAction.class);

    /**
     * Both template names are chosen by addAppAdminsAndGetModernEmailHtmlPath and resolved through
     * MailBody.getModernEmailPath before sending.
     */
    private static final String MODERN_EMAIL_HTML_PATH_FOR_NORMAL_DEPLOYMENT = "deploymentRequested";
    private static final String MODERN_EMAIL_HTML_PATH_FOR_MINIMAL_TITLE_DEPLOYMENT = "deploymentRequestedMinimalTitle";
    /**
     * These keys are looked up in the design-deployments resource bundle using the deployment log
     * locale, so log text follows that locale rather than the caller's.
     */
    private static final String REQUEST_EMAIL_FAILURE_KEY = "deployAcrossEnvironments.log.request.emailFailure";
    private static final String REQUEST_ERROR_KEY = "deployAcrossEnvironments.log.request.error";
    private static final String REQUEST_START_KEY = "deployAcrossEnvironments.log.request.start";
    private static final String EXTERNAL_REQUEST_START_KEY = "deployAcrossEnvironments.log.requestExternal.start";
    private static final String REQUEST_TITLE = "deployAcrossEnvironments.log.requestTitle";
    private static final String REQUEST_STATUS_KEY = "deployAcrossEnvironments.log.request.status";
    /**
     * Used both as the expected action text when matching an external deployment's existing event
     * and as the action text recorded on failure.
     */
    private static final String FAILED_ACTION_TEXT = "receive";

    // Common email properties
    static final String EMAIL_REQUESTER = "requester";
    /**
     * These names become keys of the property map passed to sendEmail, so renaming one changes the
     * property name that map carries.
     */
    static final String EMAIL_NUM_DB_SCRIPTS = "numDbScripts";
    static final String EMAIL_HAS_ICF = "hasICF";

    // From Design Object Package
    static final String EMAIL_NUM_EXPECTED_FROM_DESIGN_OBJECT_PACKAGES = "numExpectedFromDesignObjectPackages";
    static final String EMAIL_NUM_CONFLICT_DETECTED_FROM_DESIGN_OBJECT_PACKAGES = "numConflictDetectedFromDesignObjectPackages";
    static final String EMAIL_NUM_CHANGED_FROM_DESIGN_OBJECT_PACKAGES = "numChangedFromDesignObjectPackages";
    static final String EMAIL_NUM_NEW_FROM_DESIGN_OBJECT_PACKAGES = "numNewFromDesignObjectPackages";
    static final String EMAIL_NUM_SKIPPED_FROM_DESIGN_OBJECT_PACKAGES = "numSkippedFromDesignObjectPackages";

    // From Admin Console Settings Package
    static final String EMAIL_NUM_EXPECTED_FROM_ADMIN_PACKAGES = "numExpectedFromAdminPackages";
    static final String EMAIL_NUM_CONFLICT_DETECTED_FROM_ADMIN_PACKAGES = "numConflictDetectedFromAdminPackages";
    static final String EMAIL_NUM_CHANGED_FROM_ADMIN_PACKAGES = "numChangedFromAdminPackages";
    static final String EMAIL_NUM_NEW_FROM_ADMIN_PACKAGES = "numNewFromAdminPackages";
    static final String EMAIL_NUM_SKIPPED_FROM_ADMIN_PACKAGES = "numSkippedFromAdminPackages";

    /**
     * Plugin keys are added only when the deployment has at least one plugin.
     */
    static final String EMAIL_NUM_PLUGINS = "numPlugins";
    static final String EMAIL_NUM_CHANGED_PLUGINS = "numChangedPlugins";
    static final String EMAIL_NUM_NEW_PLUGINS = "numNewPlugins";
    static final String EMAIL_NUM_NOT_CHANGED_PLUGINS = "numNotChangedPlugins";
    /**
     * Put only when true; otherwise the key is absent from the map rather than false.
     */
    static final String EMAIL_IS_DB_OR_PLUGIN_ONLY = "isDbOrPluginOnly";

    /**
     * Collaborators used only for the email and application-administrator lookup;
     * deploymentManager itself is held by the superclass.
     */
    private final DeploymentEmailer deploymentEmailer;
    private final DesignDeploymentConfiguration designDeploymentConfiguration;
    private final ApplicationService applicationService;
    private final DeploymentUserRetriever deploymentUserRetriever;
    private final FeatureToggleClient featureToggleClient;
    private final SecurityEscalator securityEscalator;

    /**
     * Version and next action are passed straight to the superclass along with the manager.
     */
    DeploymentRequestedOnTargetEventAction(DeploymentManager deploymentManager, DeploymentReviewedEventAction nextAction,
            DeploymentEmailer deploymentEmailer, DesignDeploymentConfiguration designDeploymentConfiguration,
            ApplicationService applicationService, DeploymentUserRetriever deploymentUserRetriever,
            int version, FeatureToggleClient featureToggleClient, SecurityEscalator securityEscalator) {
        super(deploymentManager, version, nextAction);
        this.deploymentEmailer = deploymentEmailer;
        this.designDeploymentConfiguration = designDeploymentConfiguration;
        this.applicationService = applicationService;
        this.deploymentUserRetriever = deploymentUserRetriever;
        this.featureToggleClient = featureToggleClient;
        this.securityEscalator = securityEscalator;
    }

    /**
     * The incoming event is ignored because receiveDeployment either creates its own REQUESTED
     * event or reads the most recent one.
     */
    @Override
    public final DeploymentEvent doExecute(Deployment deployment, DeploymentEvent ignored) {
        return receiveDeployment(deployment);
    }

    @Override
    protected String getSectionHeaderKey() {
        return REQUEST_TITLE;
    }

    /**
     * Logs an error diagnostic naming the connected environment, the deployment and the localized
     * exception message, then leaves the event bookkeeping to updateOrCreateFailedDeploymentEvent;
     * latestDeploymentEvent may be null when failure comes before any event exists.
     */
    @Override
    public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
        DeploymentDocumentManager deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
        String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources",
                REQUEST_ERROR_KEY,
                deploymentDocumentManager.getDeploymentLogLocale(),
                getConnectedEnvironmentName(deployment),
                deployment.toString(),
                error.getLocalizedMessage());
        deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage), deployment.getDeploymentLogDocId());
        return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
    }

    /**
     * Returns the REQUESTED event in whatever state it ends, or the result of onFailure when
     * anything throws.
     */
    DeploymentEvent receiveDeployment(final Deployment receivedDeployment) {
        final DeploymentDocumentManager deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
        final DeploymentService deploymentService = deploymentManager.getDeploymentService();
        DeploymentEvent deploymentRequestedEvent = null;
        // Reassigned to the persisted deployment on the internal path, so a later failure reports
        // that copy instead of the received one.
        Deployment deployment = receivedDeployment;

        try {
            // External deployments were already stored with their event, so only their current
            // state is checked here.
            if (receivedDeployment.getType().isExternal()) {
                logSectionHeader(deployment);
                deploymentRequestedEvent = deploymentManager.getDeploymentService().getMostRecentEvent(deployment.getUuid());
                // A mismatch returns early without validation, email, status logging or activating
                // the next action.
                if (!deploymentManager.deploymentEventMatchesExpected(
                        deploymentRequestedEvent, DeploymentEvent.EventName.REQUESTED,
                        DeploymentEvent.EventStatus.AVAILABLE, FAILED_ACTION_TEXT)) {
                    LOG.warn("The state of the external deployment '{}' does not correlate with the REQUESTED event; " +
                            "the actual event is: {}", receivedDeployment.getUuid(), deploymentRequestedEvent);
                    return deploymentRequestedEvent;
                }
                String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources",
                        EXTERNAL_REQUEST_START_KEY, deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                        deployment.toString());
                deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.INFO, logMessage), deployment.getDeploymentLogDocId());
            } else {
                // The event is built with AVAILABLE status and only persisted together with the
                // deployment on the next line.
                deploymentRequestedEvent = createRequestedEvent(receivedDeployment);
                deployment = deploymentService.createDeploymentAndEvent(receivedDeployment, deploymentRequestedEvent);
            }

            // Action begins here.

            try {
                // Validation precedes the email, so an invalid deployment throws before anyone is
                // notified and before the status becomes SUCCESSFUL.
                deploymentManager.validateDeployment(deployment);
                if (designDeploymentConfiguration.isGovernanceRequired()) {
                    // Email failures are caught and logged inside this call, so they never fail
                    // the request.
                    sendMailToReviewersAndAppAdmins(deployment);
                }
                deploymentRequestedEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
                deploymentService.updateDeploymentEvent(deploymentRequestedEvent);
            } finally {
                // Runs even when validation throws; the status logged then is whatever the event
                // still holds, and the exception then reaches the outer catch.
                recordDeploymentRequestStatus(deploymentRequestedEvent);
            }

            // Action ends here.

            activateNextAction(deployment, deploymentRequestedEvent);

            // Reached only after the status was set to SUCCESSFUL and the next action was
            // activated.
            return deploymentRequestedEvent;
        } catch (Exception e) {
            // Also catches failures from createDeploymentAndEvent, in which case the event passed
            // on is the unsaved one and the deployment is the received one.
            return onFailure(deployment, deploymentRequestedEvent, FAILED_ACTION_TEXT, e);
        }
    }

    /**
     * Writes the start message to the deployment log before building the event, with the requester
     * recorded as the event performer.
     */
    private DeploymentEvent createRequestedEvent(Deployment deployment) {
        String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources",
                REQUEST_START_KEY, deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                getConnectedEnvironmentName(deployment), deployment.toString());
        deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.INFO, logMessage), deployment.getDeploymentLogDocId());
        return DeploymentEvent.availableEventBuilder(DeploymentEvent.EventName.REQUESTED, deployment)
                .setEventPerformerUuid(deployment.getRequesterUuid())
                .build();
    }

    /**
     * Recipients are the configured reviewer group plus the administrator groups and users of
     * every resolvable application; sets drop duplicates across applications.
     */
    void sendMailToReviewersAndAppAdmins(Deployment deployment) {
        Set<Long> targetGroups = Sets.newHashSet();
        Set<String> targetUsernames = Sets.newHashSet();
        try {
            Integer reviewerGroup = designDeploymentConfiguration.getReviewerGroup();
            // The reviewer group is optional; without it only application administrators receive
            // the email.
            if (reviewerGroup != null) {
                targetGroups.add(reviewerGroup.longValue());
            }
            // Fills both recipient sets as a side effect, so it must run before the sets are
            // copied into lists.
            String modernEmailHtmlPath = addAppAdminsAndGetModernEmailHtmlPath(deployment, targetGroups, targetUsernames);
            ImmutableMap<String, Object> emailProperties = getEmailProperties(deployment);
            // The subject is a fixed string, not a bundle lookup.
            deploymentEmailer.sendEmail(new ArrayList<>(targetGroups), new ArrayList<>(targetUsernames),
                    "Deployment Requested", MailBody.getModernEmailPath(modernEmailHtmlPath), emailProperties);
        } catch (Exception e) {
            String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                    "text.java.com.torneno.core.design-deployments.resources",
                    REQUEST_EMAIL_FAILURE_KEY,
                    deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale()
            );
            deploymentManager.getDeploymentDocumentManager().logDiagnostic(deployment.getUuid(),
                    new Diagnostic(Diagnostic.Level.ERROR, e, errorMessage), deployment.getDeploymentLogDocId());
        }
    }

    /**
     * Splits the overall inspect totals into design-object and admin-settings counts, with all
     * admin counts treated as zero when the admin-settings feature is disabled.
     */
    static class CountsForEmailProperties {
        public final int numExpectedFromDesignObjectPackages;
        public final int numConflictDetectedFromDesignObjectPackages;
        public final int numChangedFromDesignObjectPackages;
        public final int numNewFromDesignObjectPackages;
        public final int numSkippedFromDesignObjectPackages;

        public final int numExpectedFromAdminPackages;
        public final int numConflictDetectedFromAdminPackages;
        public final int numChangedFromAdminPackages;
        public final int numNewFromAdminPackages;
        public final int numSkippedFromAdminPackages;

        public final FeatureToggleClient featureToggleClient;

        /**
         * A missing property counts as zero; a present but non-numeric value makes getAsInt throw.
         */
        private int countFromJson(JsonObject inspectResults, String propertyName) {
            JsonElement intJsonElement = inspectResults.get(propertyName);
            if (intJsonElement == null) {
                return 0;
            }
            return intJsonElement.getAsInt();
        }

        private int adminCountFromJson(JsonObject inspectResults, String propertyName) {
            // The toggle is checked on every call, so each admin count reflects the toggle at
            // construction time.
            if (featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings") ) {
                return countFromJson(inspectResults, propertyName);
            }
            return 0;
        }

        /**
         * The toggle must be stored before any adminCountFromJson call, since that method reads
         * the field.
         */
        public CountsForEmailProperties(FeatureToggleClient featureToggleClient, JsonObject inspectResults) {
            this.featureToggleClient = featureToggleClient;
            int numExpectedOverall = countFromJson(inspectResults, "numExpected");
            int numConflictDetectedOverall = countFromJson(inspectResults, "numConflicted");
            int numChangedOverall = countFromJson(inspectResults, "numChanged");
            int numSkippedOverall = countFromJson(inspectResults, "numSkipped");

            // Admin counts are 0 when the feature is off
            int trueNumExpectedFromAdminPackages = adminCountFromJson(inspectResults, "numExpectedFromAdminPackages");
            int trueNumConflictDetectedFromAdminPackages = adminCountFromJson(inspectResults, "numConflictDetectedFromAdminPackages");
            int trueNumChangedFromAdminPackages = adminCountFromJson(inspectResults, "numChangedFromAdminPackages");
            int trueNumNewFromAdminPackages = adminCountFromJson(inspectResults, "numNewFromAdminPackages");
            int trueNumSkippedFromAdminPackages = adminCountFromJson(inspectResults, "numSkippedFromAdminPackages");
            // Read only to fold into the admin changed count below; it is not subtracted from any
            // design-object total.
            int trueNumUnknownFromAdminPackages = adminCountFromJson(inspectResults, "numUnknownFromAdminPackages");

            // The overall numbers are totals, so subtract the Admin ones to get the design object counts
            this.numExpectedFromDesignObjectPackages = numExpectedOverall - trueNumExpectedFromAdminPackages;
            // Example: numExpected 12 and numExpectedFromAdminPackages 3 give 9 design-object and
            // 3 admin items; with the feature off the admin count reads 0, so all 12 count as
            // design objects.
            this.numConflictDetectedFromDesignObjectPackages = numConflictDetectedOverall - trueNumConflictDetectedFromAdminPackages;
            // Example: numChanged 5 with admin changed 2 and admin unknown 1 gives 3 changed
            // design objects and 3 changed admin items, because unknown is added to the admin
            // figure but not subtracted here.
            this.numChangedFromDesignObjectPackages = numChangedOverall - trueNumChangedFromAdminPackages;
            // New design objects likewise subtract the admin new count from the overall "numNew".
            this.numNewFromDesignObjectPackages = countFromJson(inspectResults, "numNew") - trueNumNewFromAdminPackages;
            this.numSkippedFromDesignObjectPackages = numSkippedOverall - trueNumSkippedFromAdminPackages;

            this.numExpectedFromAdminPackages = trueNumExpectedFromAdminPackages;
            this.numConflictDetectedFromAdminPackages = trueNumConflictDetectedFromAdminPackages;
            // We consolidate Changed and Unknown
            this.numChangedFromAdminPackages = trueNumChangedFromAdminPackages + trueNumUnknownFromAdminPackages;
            this.numNewFromAdminPackages = trueNumNewFromAdminPackages;
            this.numSkippedFromAdminPackages = trueNumSkippedFromAdminPackages;
        }
    }

    /**
     * Throws if the connected environment, requester name or inspect-results document cannot be
     * read; sendMailToReviewersAndAppAdmins catches that and logs it.
     */
    ImmutableMap<String,Object> getEmailProperties(Deployment deployment) throws Exception {
        // Null for external deployments, which have no connected environment to look up.
        String connectedEnvironmentName = getConnEnvName(deployment);
        String requesterDisplayName = getRequesterDisplayName(deployment);

        ImmutableMap.Builder<String,Object> emailPropertiesBuilder = deploymentEmailer.buildCommonEmailProperties(
                deployment, deploymentEmailer.getSitename(), connectedEnvironmentName);
        // A null display name, such as a requester missing from the remote lookup, is shown as
        // "N/A".
        emailPropertiesBuilder.put(EMAIL_REQUESTER, requesterDisplayName != null ? requesterDisplayName : "N/A")
                .put(EMAIL_NUM_DB_SCRIPTS, deployment.getDeploymentDbScripts().size())
                .put(EMAIL_HAS_ICF, deployment.getEnvConfigDoc() != null);

        // With neither patch document present the deployment carries only database scripts,
        // plugins or configuration, so package counts do not apply.
        boolean isDbPluginOnly = deployment.getPatchFileDoc() == null && deployment.getSecondaryPatchFileDoc() == null;
        // Counts need both an inspect-results document and at least one patch document; otherwise
        // the package keys are omitted.
        if (deployment.getInspectResultsWrapperDocId() != null && !isDbPluginOnly) {
            CountsForEmailProperties counts = getCountsForEmailProperties(featureToggleClient, deployment);

            emailPropertiesBuilder.put(EMAIL_NUM_EXPECTED_FROM_DESIGN_OBJECT_PACKAGES, counts.numExpectedFromDesignObjectPackages)
                    .put(EMAIL_NUM_CONFLICT_DETECTED_FROM_DESIGN_OBJECT_PACKAGES, counts.numConflictDetectedFromDesignObjectPackages)
                    .put(EMAIL_NUM_CHANGED_FROM_DESIGN_OBJECT_PACKAGES, counts.numChangedFromDesignObjectPackages)
                    .put(EMAIL_NUM_NEW_FROM_DESIGN_OBJECT_PACKAGES, counts.numNewFromDesignObjectPackages)
                    .put(EMAIL_NUM_SKIPPED_FROM_DESIGN_OBJECT_PACKAGES, counts.numSkippedFromDesignObjectPackages)
                    .put(EMAIL_NUM_EXPECTED_FROM_ADMIN_PACKAGES, counts.numExpectedFromAdminPackages)
                    .put(EMAIL_NUM_CONFLICT_DETECTED_FROM_ADMIN_PACKAGES, counts.numConflictDetectedFromAdminPackages)
                    .put(EMAIL_NUM_CHANGED_FROM_ADMIN_PACKAGES, counts.numChangedFromAdminPackages)
                    .put(EMAIL_NUM_NEW_FROM_ADMIN_PACKAGES, counts.numNewFromAdminPackages)
                    .put(EMAIL_NUM_SKIPPED_FROM_ADMIN_PACKAGES, counts.numSkippedFromAdminPackages);
        }
        if (isDbPluginOnly) {
            emailPropertiesBuilder.put(EMAIL_IS_DB_OR_PLUGIN_ONLY, Boolean.TRUE);
        }

        Set<DeploymentPlugin> plugins = deployment.getDeploymentPlugins();
        // A null or empty plugin set leaves all plugin keys out of the map.
        if (plugins != null && plugins.size() > 0) {
            int numChangedPlugins = 0;
            int numNewPlugins = 0;
            int numNotChangedPlugins = 0;
            for (DeploymentPlugin plugin : plugins) {
                // Statuses other than the three listed still count toward numPlugins but toward
                // none of the split counts, so the three may sum to less than the total.
                switch (plugin.getChangeStatus()) {
                    case CHANGED:
                        numChangedPlugins++;
                        break;
                    case NEW:
                        numNewPlugins++;
                        break;
                    case NOT_CHANGED:
                        numNotChangedPlugins++;
                        break;
                    default: /* do nothing */
                }
            }
            emailPropertiesBuilder.put(EMAIL_NUM_PLUGINS, plugins.size())
                    .put(EMAIL_NUM_CHANGED_PLUGINS, numChangedPlugins)
                    .put(EMAIL_NUM_NEW_PLUGINS, numNewPlugins)
                    .put(EMAIL_NUM_NOT_CHANGED_PLUGINS, numNotChangedPlugins);
        }
        return emailPropertiesBuilder.build();
    }

    /**
     * The inspect-results document is read as JSON and its "value" member must be an object; a
     * missing member or different type throws.
     */
    CountsForEmailProperties getCountsForEmailProperties(FeatureToggleClient featureToggleClient, Deployment deployment) throws Exception {
        JsonObject inspectResults = deploymentManager.getDeploymentDocumentManager()
                .readInspectResultsDocToJson(deployment.getInspectResultsWrapperDocId())
                .get("value").getAsJsonObject();

        return new CountsForEmailProperties(featureToggleClient, inspectResults);
    }

    /**
     * Internal deployments resolve the name through the connected environment service using the
     * remote environment id.
     */
    private String getConnEnvName(Deployment deployment) throws EnvironmentException {
        return deployment.getType().isExternal() ?
                null
                : deploymentManager.getConnectedEnvironmentsService().getConnectedEnvironment(deployment.getRemoteEnvId()).getName();
    }

    private String getRequesterDisplayName(Deployment deployment) throws Exception {
        String requesterDisplayName;
        if (!deployment.getType().isExternal()) {
            String requester = deployment.getRequesterUuid();
            // Asks the remote environment for display names; if the requester is absent from the
            // result the method returns null.
            Map<String, String> userDisplayNamesFromRemote = deploymentUserRetriever
                    .getUserDisplayNamesFromRemote(deployment.getRemoteEnvId(), Set.of(requester));
            requesterDisplayName = userDisplayNamesFromRemote.get(requester);
        } else {
            requesterDisplayName = "N/A";
        }
        return requesterDisplayName;
    }

    /**
     * Returns the template name and, as a side effect, adds each found application's administrator
     * groups and users to the given sets.
     */
    private String addAppAdminsAndGetModernEmailHtmlPath(Deployment deployment, Set<Long> targetGroups, Set<String> targetUsernames) {
        // Only used to learn whether the deployment contains any application.
        Optional<DeploymentApp> optionalApp = deployment.getDeploymentApps().stream().findAny();
        boolean hasPlugins = deployment.getDeploymentPlugins().size() > 0;
        boolean hasDbScripts = deployment.getDeploymentDbScripts().size() > 0;
        boolean hasIcf = deployment.getEnvConfigDoc() != null;
        boolean hasAdminSettings = deployment.hasAdminSettings();
        boolean hasApp = optionalApp.isPresent();

        for (DeploymentApp deploymentApp : deployment.getDeploymentApps()) {
            // The lookup runs with elevated rights; an application that no longer exists yields
            // null and is skipped.
            Application app = securityEscalator.runAsAdmin(() -> {
                try {
                    return applicationService.getApplicationByUuid(deploymentApp.getAppUuid());
                } catch (ApplicationNotFoundException e) {
                    return null;
                }
            });
            if (app != null) {
                ApplicationRoleMap appRoleMap = securityEscalator.runAsAdmin(() ->
                        applicationService.getRoleMap(app.getId()));
                Long[] appAdminGroups = appRoleMap.getAdministratorGroups();
                Collections.addAll(targetGroups, appAdminGroups);
                Collections.addAll(targetUsernames, appRoleMap.getAdministrators());
            }
        }

        // Example: applications only, or admin settings only, use the normal template; an
        // application plus one plugin, database script or configuration file, or applications
        // together with admin settings, or database scripts alone, all fall to the minimal-title
        // template.
        if (hasApp && !hasAdminSettings && !(hasPlugins || hasDbScripts || hasIcf)) {
            return MODERN_EMAIL_HTML_PATH_FOR_NORMAL_DEPLOYMENT;
        } else if (hasAdminSettings && !hasApp && !(hasPlugins || hasDbScripts || hasIcf)) {
            return MODERN_EMAIL_HTML_PATH_FOR_NORMAL_DEPLOYMENT;
        }
        return MODERN_EMAIL_HTML_PATH_FOR_MINIMAL_TITLE_DEPLOYMENT;
    }

    /**
     * Writes the event's status, localized, to the deployment log as a separate diagnostic.
     */
    private void recordDeploymentRequestStatus(DeploymentEvent mostRecentDeploymentEvent) {
        // Treat a missing event as a failed request
        DeploymentEvent.EventStatus eventStatus = DeploymentEvent.EventStatus.FAILED;
        if (mostRecentDeploymentEvent != null) {
            eventStatus = mostRecentDeploymentEvent.getStatus();
        }

        // Only FAILED is logged at ERROR level; AVAILABLE, SUCCESSFUL and any other status log at
        // INFO.
        Diagnostic.Level diagnosticLevel = eventStatus == DeploymentEvent.EventStatus.FAILED ? Diagnostic.Level.ERROR : Diagnostic.Level.INFO;
        // An effectively final copy is needed because the lambda below captures it.
        final DeploymentEvent.EventStatus finalEventStatus = eventStatus;
        // Bundle lookups and the log write run with elevated rights.
        securityEscalator.runAsAdmin(() -> {
            String eventStatusName = ResourceFromBundleAppianInternal.getInternationalizedValue(
                    "text.java.com.torneno.core.design-deployments.resources",
                    DeploymentEvent.getInternationalizedStatusKey(finalEventStatus),
                    deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale());
            String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                    "text.java.com.torneno.core.design-deployments.resources",
                    REQUEST_STATUS_KEY,
                    deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                    eventStatusName);
            // Logs against the event's deployment, or null when there is no event.
            deploymentManager.getDeploymentDocumentManager().logDiagnostic(mostRecentDeploymentEvent != null ? mostRecentDeploymentEvent.getDeployment() : null,
                    new Diagnostic(diagnosticLevel, logMessage));
        });
    }
}
