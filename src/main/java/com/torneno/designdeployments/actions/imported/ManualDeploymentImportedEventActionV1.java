/*
 * Handles the imported step of a manual deployment. prepare creates the deployment event and posts
 * a message token on the V1 import topic. importPackage, an override of the parent's hook, builds
 * and validates an import operation from the package, environment config, settings or patch file,
 * and database scripts. It then runs the import under a rollback policy chosen in this class,
 * saves backup files, and records the results in the deployment log and the associated objects. A
 * failed deployment is reported with the finished-on-target notification, and the requester's
 * username is the one supplied for the import.
 */
package com.torneno.designdeployments.actions.imported;

import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.portal.DeploymentPortalEventActionV2;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.portals.PortalDependencyCalculator;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportOperation;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.icf.NonPackageIcfImporter;
import com.torneno.ix.transaction.ImportRollbackPolicy;
import com.torneno.object.action.ImportDeploymentHelper;
import com.torneno.object.action.ImportReaction;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.knowledge.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ManualDeploymentImportedEventActionV1 extends DeploymentImportedEventAction {

    /**
     * Label passed to onFailure to name the step that failed when prepare throws.
     */
    private static final String FAILED_ACTION_TEXT = "manual import";
    /**
     * Bundle key for the INFO diagnostic that is logged after the import adds associated objects
     * to the target application. It is formatted with the count and the application name.
     */
    private static final String ASSOCIATED_OBJECTS_INFO_KEY = "deployAcrossEnvironments.log.import.associatedObjects";

    public ManualDeploymentImportedEventActionV1(DeploymentManager deploymentManager,
                                                 ImportReaction importReaction,
                                                 DeploymentPortalEventActionV2 nextEventAction,
                                                 DeploymentNotifier deploymentNotifier,
                                                 RunAsUserEscalator runAsUserEscalator,
                                                 NonPackageIcfImporter nonPackageIcfImporter,
                                                 PortalDependencyCalculator portalDependencyCalculator,
                                                 FeatureToggleClient featureToggleClient) {
        super(deploymentManager, importReaction, nextEventAction, deploymentNotifier, 1, runAsUserEscalator, nonPackageIcfImporter, portalDependencyCalculator, featureToggleClient);
    }

    /**
     * Only queues the work: nothing is imported here. The token carries the deployment uuid and
     * name, the event name and the event version as an int, for consumers of the V1 import topic.
     */
    @Override
    public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
        // Declared outside the try so the catch can pass whatever was initialized to onFailure. If
        // initializeDeploymentEvent throws, onFailure gets null and prepare returns null.
        DeploymentEvent deploymentEvent = null;
        try {
            deploymentEvent = initializeDeploymentEvent(deployment);

            DeploymentMessageToken deploymentMessageToken = new DeploymentMessageToken(deployment.getUuid(),
                    deployment.getName(), deploymentEvent.getName().name(), deploymentEvent.getVersionId().intValue(),
                    DeploymentHandlerType.NONE_HANDLER_ID);

            deploymentManager.getDeploymentMessageSender(DeploymentMessageSender.MessageType.DEPLOYMENT_IMPORT_TOPIC_V1)
                    .sendDeploymentMessage(deploymentMessageToken);
        } catch (Exception error) {
            // Any exception, whether from event creation or from message sending, goes to
            // onFailure with FAILED_ACTION_TEXT instead of propagating to the caller.
            onFailure(deployment, deploymentEvent, FAILED_ACTION_TEXT, error);
        }
        return deploymentEvent;
    }

    @Override
    protected void notifyAboutFailedDeployment(Deployment deployment, DeploymentEvent failedDeploymentEvent) {
        // Failed manual imports are reported with notifyThatDeploymentFinishedOnTarget, which
        // receives the failed event.
        getDeploymentNotifier().notifyThatDeploymentFinishedOnTarget(deployment, failedDeploymentEvent);
    }

    @Override
    protected String getUsernameForImport(Deployment deployment) {
        // The import is attributed to the user who requested the deployment, as resolved by the
        // deployment manager.
        return deploymentManager.getDeploymentRequesterUsername(deployment);
    }

    @Override
    ImportDetailsWithErrorsAndIdMap importPackage(Deployment deployment,
                                                  Document packageFileDoc,
                                                  Document adminConsoleSettingsDoc) throws AppianException {
        // Double-brace initialization creates an anonymous ArrayList subclass holding two ids, the
        // package document and the deployment log document. The list is passed to saveBackupFiles
        // and to reactivateDocuments in the finally block.
        List<Long> documentIds = new ArrayList<Long>() {{
            add(packageFileDoc.getId());
            add(deployment.getDeploymentLogDocId());
        }};
        try {
            ImportReaction importReaction = getImportReaction();
            ImportFacade importFacade = importReaction.getImportFacade();
            // When adminConsoleSettingsDoc is null, the deployment's getSecondaryPatchFileDoc()
            // fills this argument; otherwise the settings document's id is used.
            ImportOperation importOperation = importFacade.createAndValidateImportOperation(packageFileDoc.getId(),
                deployment.getEnvConfigDoc(),
                adminConsoleSettingsDoc == null ? deployment.getSecondaryPatchFileDoc() :
                    adminConsoleSettingsDoc.getId(),
                deployment.getDeploymentDbScripts());
            // Sends the operation's log output to the same deployment log document whose id is in
            // documentIds.
            importOperation.setImportLogDoc(deployment.getDeploymentLogDocId());

            // True only when the remote environment id equals the admin console constant. A null
            // remote id gives false, because equals is called on the constant.
            boolean isFromAdminConsole = Deployment.LOCAL_ENVIRONMENT_ADMIN_CONSOLE_ID.equals(deployment.getRemoteEnvId());
            // The rollback policy is resolved right before the run, from the operation that was
            // just validated.
            ImportDetailsWithErrorsAndIdMap importResult = importReaction.runImport(importOperation, deployment,
                resolveImportRollbackPolicy(deployment, importOperation), isFromAdminConsole);
            // Backups are saved before the results are processed, so they are already written if
            // the associated-object logging then throws.
            saveBackupFiles(deployment, importResult, documentIds);
            processManualImportResults(deployment, importResult);
            return importResult;
        } finally {
            // Runs on success and on any exception, so both documents in documentIds are
            // reactivated whatever happens during the import.
            reactivateDocuments(deployment, documentIds);
        }
    }

    /**
     * Uses the first deployment app flagged as the target. If there is none, a null target uuid is
     * passed to the helper and no INFO message is logged.
     */
    private void processManualImportResults(Deployment deployment, ImportDetailsWithErrorsAndIdMap importResult) throws AppianException {
        ImportDeploymentHelper importHelper = getImportReaction().getImportDeploymentHelper();
        Optional<DeploymentApp> deploymentAppOptional = deployment.getDeploymentApps().stream()
                .filter(DeploymentApp::isTargetApplication).findFirst();
        String targetAppUuid = deploymentAppOptional
                .map(DeploymentApp::getAppUuid)
                .orElse(null);
        // The helper updates the deployment log and the associated objects and returns how many
        // objects were newly associated.
        int newAssociatedObjects = importHelper.updateDeploymentLogAndAssociatedObjectsForSuccessfulImport(deployment, importResult, targetAppUuid);
        if(newAssociatedObjects > 0 && deploymentAppOptional.isPresent()) {
            // The message is localized with the deployment log locale. For example, a count of 3
            // for an app named Sales is formatted with the arguments {3, "Sales"}.
            String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources", ASSOCIATED_OBJECTS_INFO_KEY,
                    deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{newAssociatedObjects, deploymentAppOptional.map(DeploymentApp::getAppName).orElse(null)});
            deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
        }
    }

    @Override
    protected ImportRollbackPolicy resolveImportRollbackPolicy(Deployment deployment, ImportOperation importOperation) {
        // When the operation allows rollback, the policy copies the deployment's rollback type,
        // fail-fast flag and backup flag.
        if (importOperation.isImportRollbackEnabled()) {
            return new ImportRollbackPolicy(
                deployment.getImportRollbackType(),
                deployment.isFailFast(),
                deployment.isBackupSaved()
            );
        }
        // Otherwise the shared disabled policy is returned, and the deployment's own rollback
        // settings have no effect.
        return ImportRollbackPolicy.DISABLED_ROLLBACK_POLICY;
    }
}
