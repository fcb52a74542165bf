/*
 * Inspects a deployment that another environment has sent before it is received here.
 * processDeploymentMessage keeps only the inspect message type and runs receiveExternalDeployment
 * as the deployment user. When a package document is attached, inspectBeforeDeploy runs a
 * synchronous inspection through the async task agent and saves the JSON results as a new
 * document. It then checks the success flag and the application info before persisting the
 * deployment. Only a passing inspection, or a deployment with no package, reaches
 * requestedEventAction.receiveDeployment. Validation failures mark the latest event failed through
 * onFailure, and thrown exceptions go to requestedEventAction.onFailure.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.applications.IxApplicationInfo;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.core.observer.MessageObserver;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.knowledge.Document;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This class is responsible for inspecting incoming deployments from other environments. It is part of a message observer framework.
 */
public class InspectBeforeDeployMessageObserver implements MessageObserver {

    private static final Logger LOG = LoggerFactory.getLogger(InspectBeforeDeployMessageObserver.class);

    private static final String EXTERNAL_INSPECT_START_KEY = "deployAcrossEnvironments.log.external.inspect.start";
    private static final String EXTERNAL_INSPECT_KEY = "deployAcrossEnvironments.log.external.inspect";
    private static final String EXTERNAL_INSPECT_ERROR_KEY = "deployAcrossEnvironments.log.external.inspect.error";
    private static final String FINISH_KEY = "deployAcrossEnvironments.log.footer";

   /**
    * One set serves both as the filter in processDeploymentMessage and as the value
    * getSupportedMessageTypes reports, so the two stay in step when a type is added.
    */
   private final Set<DeploymentMessageSender.MessageType> supportedMessageTypes = Collections.singleton(DeploymentMessageSender.MessageType.DEPLOYMENT_INSPECT_TOPIC_V1);

    private final DeploymentManager deploymentManager;
    private final DeploymentDocumentManager deploymentDocumentManager;

    private final DeploymentRequestedOnTargetEventAction requestedEventAction;
    private final AsyncTaskAgent asyncTaskAgent;
    private final FeatureToggleClient featureToggleClient;

    public InspectBeforeDeployMessageObserver(
                          DeploymentManager deploymentManager,
                          DeploymentRequestedOnTargetEventAction requestedEventAction,
                          AsyncTaskAgent asyncTaskAgent,
                          FeatureToggleClient featureToggleClient) {
        this.deploymentManager = deploymentManager;
        this.deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
        this.requestedEventAction = requestedEventAction;
        this.asyncTaskAgent = asyncTaskAgent;
        this.featureToggleClient = featureToggleClient;
    }

    /*
    Called by a message observer framework when there is a new message with one of the supported MessageTypes available.
     */
    @Override
    public UpdateStatus processDeploymentMessage(DeploymentMessageToken message, DeploymentMessageSender.MessageType senderType) {
        // Any other message type returns SKIPPED before the deployment is looked up or any user
        // context is entered.
        if (!supportedMessageTypes.contains(senderType)) {
            return UpdateStatus.SKIPPED;
        }

        String deployAsUser = deploymentManager.getDeploymentUsername();
        // receiveExternalDeployment catches its own exceptions and logs a missing deployment, so
        // once the type matches this method reports SUCCESS even when the inspection failed.
        SpringSecurityContextHelper.runAs(deployAsUser, () -> receiveExternalDeployment(message.deploymentUuid));
        return UpdateStatus.SUCCESS;
    }

    /*
    Receives a Deployment from another environment. A package is inspected if provided. If no package is provided, the
    deployment is received without inspection. In case a package is provided and has errors the deployment is marked failed.
     */
    void receiveExternalDeployment(String deploymentUuid) {
        DeploymentService deploymentService = deploymentManager.getDeploymentService();
        Deployment externalDeployment = deploymentService.get(deploymentUuid);
        // A missing deployment is only logged; no event is failed, because there is no deployment
        // record to attach one to.
        if (externalDeployment == null) {
            LOG.error("Cannot find an external Deployment with the specified uuid {}.", deploymentUuid);
            return;
        }
        try {
            logHeaderWithStartMessage(externalDeployment);

            // A deployment counts as needing inspection if either the primary or the secondary
            // patch document is set.
            boolean noNeedToInspect = externalDeployment.getPatchFileDoc() == null &&
                    externalDeployment.getSecondaryPatchFileDoc() == null;
            // The short circuit means inspection runs only when a package exists. A false result
            // means the deployment is not received; validation failures have already recorded a
            // failed event, while empty results are only logged.
            if (noNeedToInspect || inspectBeforeDeploy(externalDeployment)) {
                requestedEventAction.receiveDeployment(externalDeployment);
            }
        } catch (Exception error) {
            // Exceptions from the header log, the inspection, the results document or
            // receiveDeployment itself all land here.
            LOG.error("Failed to inspect the package in the incoming external deployment '{}': {}", externalDeployment.getUuid(), error.getMessage(), error);

            // The failure is attached to the deployment's most recent event together with the
            // external inspect error key.
            requestedEventAction.onFailure(externalDeployment, deploymentService.getMostRecentEvent(externalDeployment.getUuid()),
                    EXTERNAL_INSPECT_ERROR_KEY, error);
        }
    }

    /*
    Log a message that indicates the start of the external deployment inspection.
     */
    private void logHeaderWithStartMessage(Deployment deployment) {
        // The start message is localized in the deployment log's locale, with the deployment's
        // toString as its argument.
        String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources",
                EXTERNAL_INSPECT_START_KEY,
                deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                deployment.toString()
        );

        deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.INFO, logMessage),
                deployment.getDeploymentLogDocId());
    }

    @Override
    public Set<DeploymentMessageSender.MessageType> getSupportedMessageTypes() {
        return supportedMessageTypes;
    }

    @Override
    public DeliveryPriority getDeliveryPriority() {
        return DeliveryPriority.HIGH;
    }

    /**
     * Returns true only when the inspection produced non-empty results, reported success and named
     * valid applications. The results document id is set on the in-memory deployment before
     * validation, but it is persisted only through the update on the success path.
     */
    boolean inspectBeforeDeploy(Deployment externalDeployment) throws Exception {
        // This can be null when there is no primary patch document or it can't be resolved; it
        // then prints as 'null' in the generic error messages.
        String packageName = getDeploymentPackageName(externalDeployment);
        String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources", EXTERNAL_INSPECT_KEY,
                deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(), packageName);
        deploymentDocumentManager.logDiagnostic(externalDeployment.getUuid(), new Diagnostic(Diagnostic.Level.INFO, logMessage),
                externalDeployment.getDeploymentLogDocId());

        String inspectResults = inspectSynchronously(externalDeployment);
        // Both null (no observer completed the task) and an empty string return false here without
        // recording a failed event.
        if (StringUtils.isEmpty(inspectResults)) {
            LOG.error("Empty or corrupted inspection results was received for: {}", externalDeployment);
            return false;
        }

        Long newDocumentId = deploymentManager.createInspectResultsDocument(externalDeployment.getName(), inspectResults);
        externalDeployment.setInspectResultsWrapperDocId(newDocumentId);

        // The results are read back from the stored document rather than parsed from the
        // inspectResults string, so validation sees what was saved.
        JsonObject jsonInspectResults = deploymentDocumentManager.readInspectResultsDocToJson(newDocumentId);
        // The success flag is checked before the applications. Through the && short circuit, at
        // most one onFailure call comes from these two checks.
        if (validateInspectionResults(externalDeployment, jsonInspectResults, packageName) &&
                hasValidDeploymentApp(externalDeployment, jsonInspectResults, packageName)) {

            deploymentManager.getDeploymentService().update(externalDeployment);
            return true;
        }

        return false;
    }

    /**
     * Builds the inspection arguments in a fixed order: the package zip, then the ICF template (or
     * a typed null), then the secondary zip if one remains. The JSON results come back from
     * whichever task observer completes the task.
     */
    private String inspectSynchronously(Deployment externalDeployment) {
        List<Value> argumentsList = new ArrayList<>();

        Long zipFileDocId = externalDeployment.getPatchFileDoc();
        Long secondaryZipFileDocId = externalDeployment.getSecondaryPatchFileDoc();

        if (zipFileDocId == null && secondaryZipFileDocId == null) {
            throw new IllegalStateException("Can't inspect deployment \"" + externalDeployment.getUuid() + "\" because it has no zip files associated with it");
        }

        // If only the secondary zip exists, it is moved into the first slot so the first argument
        // is always a package. For example, primary null and secondary 42 give [doc 42, ICF] with
        // no third argument.
        if (zipFileDocId == null) {
            zipFileDocId = secondaryZipFileDocId;
            secondaryZipFileDocId = null;
        }

        // The Long document id is narrowed with intValue to build a DOCUMENT value.
        argumentsList.add(Type.DOCUMENT.valueOf(zipFileDocId.intValue()));
        Long icfDocId = externalDeployment.getIcfTemplateRefId();
        // A typed null keeps the ICF template at index 1, so a secondary zip, when present, is
        // always the third argument.
        argumentsList.add(icfDocId != null ? Type.DOCUMENT.valueOf(icfDocId.intValue()) : Type.DOCUMENT.nullValue());

        if (secondaryZipFileDocId != null) {
            argumentsList.add(Type.DOCUMENT.valueOf(secondaryZipFileDocId.intValue()));
        }

        // The task is keyed by the deployment uuid and created in the REQUESTED state with the
        // SYNC_INSPECT type.
        DeploymentAsyncTask inspectionTask = new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
                .withTaskStatus(DeploymentAsyncTask.TaskStatus.REQUESTED)
                .withTaskType(DeploymentAsyncTask.TaskType.SYNC_INSPECT)
                .withTaskId(externalDeployment.getUuid())
                .withArguments(Collections.unmodifiableList(argumentsList)).withIssuedTime(System.currentTimeMillis())
                .build();

        // The consumer stores whatever completed task it receives. The task is read right after
        // notifyTaskObservers returns true, so this path treats that call as synchronous.
        AtomicReference<DeploymentAsyncTask> completedTaskHolder = new AtomicReference<>();
        AsyncTaskObserver.TaskResultConsumer<DeploymentAsyncTask> taskConsumer = completedTaskHolder::set;
        if (asyncTaskAgent.notifyTaskObservers(inspectionTask, taskConsumer)) {
            DeploymentAsyncTask completedTask = completedTaskHolder.get();
            return completedTask.getJsonResults();
        }

        // When no observer handles the task, null goes back, and inspectBeforeDeploy logs it as
        // empty results.
        return null;
    }

    /**
     * Only the primary patch document is named; the secondary one is never used here. A resolution
     * error is logged and yields null instead of propagating.
     */
    private String getDeploymentPackageName(Deployment deployment) {
        Long packageId = deployment.getPatchFileDoc();
        String packageName = null;
        if (packageId != null) {
            try {
                Document packageDocument = deploymentDocumentManager.resolveDocument(packageId);
                packageName = packageDocument.getExternalFilename();
            } catch (Exception error) {
                LOG.error("Cannot find a package zip by id {}: {}.", packageId, error.getLocalizedMessage(), error);
            }
        }

        return packageName;
    }

    /**
     * The "success" member must be a JSON primitive, or the status stays false. A non-empty
     * "error" string becomes the failure message. For example, {"success":false} records "Failed
     * to inspect 'pkg.zip' of the external deployment [uuid=u1].", while
     * {"success":true,"error":"x"} passes and the error is ignored.
     */
    boolean validateInspectionResults(Deployment externalDeployment, JsonObject jsonInspectResults, String packageName) {
        boolean inspectionStatus = false;

        // inspection should provide a primitive boolean which indicates a success status
        JsonElement jsonElement = jsonInspectResults.get("success");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            // Gson parses a non-boolean primitive from its string form, so only text equal to
            // "true", ignoring case, counts as success.
            inspectionStatus = jsonElement.getAsBoolean();
        } else {
            String genericErrorMessage = getInspectionGenericErrorMessage(packageName, externalDeployment.getUuid());

            LOG.error("{}\nFailed to find {} in JSON with the inspection results: {}",
                    genericErrorMessage, "success", jsonInspectResults);
        }

        // the error is generated by the inspection process
        jsonElement = jsonInspectResults.get("error");
        String inspectionError = null;
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            inspectionError = jsonElement.getAsString();
        }

        if (!inspectionStatus) {
            if(StringUtils.isEmpty(inspectionError)) {
                inspectionError = getInspectionGenericErrorMessage(packageName, externalDeployment.getUuid());
            }

            onFailure(externalDeployment, inspectionError);
            return false;
        }

        return true;
    }

    /**
     * Requires a value.applicationInfo array, and each object entry must yield a valid app. The
     * allowed app count depends on feature toggles. With api-plugins on, any count passes, except
     * that zero fails unless api-admin-settings is also on. With api-plugins off, exactly one is
     * required; for example, two apps fail with "targets 2 applications".
     */
    boolean hasValidDeploymentApp(Deployment externalDeployment, JsonObject jsonInspectResults, String packageName) {
        // if there is no information regarding an application in a package zip, then there is something wrong with a zip
        Optional<JsonArray> applicationInfoOptional = extractApplicationInfoFromJson(jsonInspectResults);
        if (!applicationInfoOptional.isPresent()) {
            String genericErrorMessage = getInspectionGenericErrorMessage(packageName, externalDeployment.getUuid());
            onFailure(externalDeployment, String.format("%s%nUnable to obtain an application information in the package zip.", genericErrorMessage));
            return false;
        }

        JsonArray applicationInfo = applicationInfoOptional.get();

        Optional<Set<DeploymentApp>> deploymentAppsOptional = populateDeploymentApps(
                externalDeployment, applicationInfo, packageName);

        if (!deploymentAppsOptional.isPresent()) {
            // populateDeploymentApps has already recorded the failure for the bad entry, so no
            // further onFailure call is made here.
            return false;
        }

        Set<DeploymentApp> deploymentApps = deploymentAppsOptional.get();
        if (featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-plugins")) {
            if (deploymentApps.isEmpty() && !featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings")) {
                onFailure(externalDeployment, String.format("An external deployment must target at least one application, but the external deployment " +
                    "[uuid=%s] targets 0 applications.", externalDeployment.getUuid()));
                return false;
            }
        } else if (deploymentApps.size() != 1) {
            onFailure(externalDeployment, String.format("An external deployment can only target a single application, but the external deployment " +
                "[uuid=%s] targets %d applications.", externalDeployment.getUuid(), deploymentApps.size()));
            return false;
        }
        // An empty set is not stored, so the deployment keeps whatever apps it already had when
        // zero apps are allowed.
        if (!deploymentApps.isEmpty()) {
            externalDeployment.setDeploymentApps(deploymentApps);
        }
        return true;
    }

    /**
     * Follows the path value.applicationInfo. A null input, a non-object "value" or a non-array
     * "applicationInfo" all give empty.
     */
    private Optional<JsonArray> extractApplicationInfoFromJson(JsonObject jsonInspectResults) {
        if (jsonInspectResults != null) {
            JsonElement jsonElement = jsonInspectResults.get("value");
            if (jsonElement != null && jsonElement.isJsonObject()) {
                JsonObject jsonValue = jsonElement.getAsJsonObject();
                jsonElement = jsonValue.get("applicationInfo");
                if (jsonElement != null && jsonElement.isJsonArray()) {
                    return Optional.of(jsonElement.getAsJsonArray());
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Entries that are not JSON objects are skipped silently. The first object entry that fails
     * validation returns empty, and later entries are never examined.
     */
    private Optional<Set<DeploymentApp>> populateDeploymentApps(Deployment externalDeployment,
                                                                JsonArray applicationInfo,
                                                                String packageName) {

        // stops at the first application information that fails validation
        Set<DeploymentApp> deploymentApps = new HashSet<>();
        for (JsonElement appInfo : applicationInfo) {
            if (appInfo.isJsonObject()) {
                JsonObject appInfoAsJsonObject = appInfo.getAsJsonObject();
                String appName = getJsonString(appInfoAsJsonObject, "appName");
                String appUuid = getJsonString(appInfoAsJsonObject, "appUuid");
                Optional<DeploymentApp> deploymentAppOptional = validateAndCreateDeploymentApp(externalDeployment, appName, appUuid, packageName);
                if (deploymentAppOptional.isPresent()) {
                    deploymentApps.add(deploymentAppOptional.get());
                } else {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(deploymentApps);
    }

    private String getJsonString(JsonObject jsonObject, String jsonKey) {
        // A key whose value is an object or JSON null makes getAsString throw, and the exception
        // propagates to the catch in receiveExternalDeployment.
        return jsonObject.has(jsonKey) ? jsonObject.get(jsonKey).getAsString() : null;
    }

    private Optional<DeploymentApp> validateAndCreateDeploymentApp(Deployment externalDeployment, String appName, String appUuid, String packageName) {
        // The does-not-exist marker is checked before the null check, so a missing application is
        // reported with its uuid rather than the generic package message.
        if (IxApplicationInfo.APPLICATION_DOES_NOT_EXIST.equals(appName)) {
            onFailure(externalDeployment, String.format("Failed to find an application [uuid=%s] for the external deployment [uuid=%s].",
                    appUuid, externalDeployment.getUuid()));
            return Optional.empty();
        }

        if(appName == null || appUuid == null) {
            String genericErrorMessage = getInspectionGenericErrorMessage(packageName, externalDeployment.getUuid());
            onFailure(externalDeployment, String.format("%s%nUnable to obtain an application information in the package zip.", genericErrorMessage));
            return Optional.empty();
        }

        return Optional.of(new DeploymentApp.DeploymentAppBuilder()
                .setAppName(appName).setAppUuid(appUuid).build());
    }

    /**
     * A null package name is formatted as 'null' by String.format.
     */
    private static String getInspectionGenericErrorMessage(String packageName, String deploymentUuid) {
        return String.format("Failed to inspect '%s' of the external deployment [uuid=%s].", packageName, deploymentUuid);
    }

    /**
     * Persists the failed event first, then writes the error diagnostic and the log footer to the
     * deployment log document. The inspection flow ends here, and the deployment is not passed on
     * to receiveDeployment.
     */
    void onFailure(Deployment externalDeployment, String errorMessage) {
        String deploymentUuid = externalDeployment.getUuid();
        deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(externalDeployment,
                failDeploymentEvent(deploymentUuid, errorMessage), null);

        Long logId = externalDeployment.getDeploymentLogDocId();
        deploymentDocumentManager.logDiagnostic(deploymentUuid, new Diagnostic(Diagnostic.Level.ERROR, /* throwable= */null, errorMessage), logId);
        deploymentDocumentManager.logDeploymentMessage(FINISH_KEY, logId);
    }

    /**
     * Reuses the most recent event instead of creating one, stamping it with the invalid-package
     * error code, the message and the FAILED status. The caller persists it.
     */
    private DeploymentEvent failDeploymentEvent(String deploymentUuid, String errorMessage) {
        DeploymentEvent latestDeploymentEvent = deploymentManager.getDeploymentService().getMostRecentEvent(deploymentUuid);
        latestDeploymentEvent.setErrorCode(ErrorCode.DESIGN_DEPLOYMENT_INVALID_PACKAGE_EXCEPTION.toString());
        latestDeploymentEvent.setDescription(errorMessage);
        latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.FAILED);

        return latestDeploymentEvent;
    }
}
