/*
 * Validates import arguments, opens the deployment's package documents and starts that
 * deployment's pipeline, answering at once with a status dictionary instead of waiting for the
 * import. runImportAsynchronously builds the incoming deployment through the legacy import
 * reaction, resolves the main package and the optional secondary package and properties documents,
 * and validates them together. It then copies the resolved rollback policy onto the deployment and
 * runs the pipeline's requested-event action. activate wraps the whole attempt in a latency timer,
 * and returnAsyncIXResponse is public and static, so the export reaction builds its reply in the
 * same shape.
 */
package com.torneno.designdeployments.ix;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DeploymentPipelineResolver;
import com.torneno.designdeployments.monitoring.DeploymentApiInitAsyncMetricsHolder;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.ix.ImportUtils;
import com.torneno.ix.transaction.ImportRollbackPolicy;
import com.torneno.object.action.ImportReaction;
import com.torneno.object.action.IxDocumentManager;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.knowledge.Document;

import io.prometheus.client.Histogram;

import java.util.Locale;

public class AsyncImportReaction implements ReactionFunction {
    /**
     * Paired by position with the values array in returnAsyncIXResponse, so reordering these keys
     * would attach the wrong values to the wrong names.
     */
    static final String[] RETURN_KEYWORDS = {"success", "error", "deploymentUuid", "isAsync"};

    private final ImportReaction legacyImportReaction;
    private final SecurityContextProvider securityContextProvider;
    private final ServiceContextProvider serviceContextProvider;
    private final DeploymentPipelineResolver deploymentPipelineResolver;
    private final IxDocumentManager deploymentDocumentManager;
    private final ImportUtils importUtils;
    /**
     * Static, so every instance records into the same histogram, fetched once when the class
     * loads.
     */
    private static final DeploymentApiMetricsHolder metricsHolder = DeploymentApiInitAsyncMetricsHolder.getInstance();

    public AsyncImportReaction(ServiceContextProvider serviceContextProvider,
                               SecurityContextProvider securityContextProvider,
                               ImportReaction legacyImportReaction,
                               DeploymentPipelineResolver deploymentPipelineResolver,
                               DeploymentManager deploymentManager,
                               ImportUtils importUtils) {

        this.legacyImportReaction = legacyImportReaction;
        this.serviceContextProvider = serviceContextProvider;
        this.securityContextProvider = securityContextProvider;
        this.deploymentPipelineResolver = deploymentPipelineResolver;
        // Only the document manager is kept from the deployment manager; it resolves document ids
        // into documents below.
        this.deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
        this.importUtils = importUtils;
    }

    @Override
    public String getKey() {
        return "aos_asyncImport";
    }

    @Override
    public Value activate(Value[] args) {
        // The timer starts before any validation and is observed in the finally block, so failed
        // or rejected attempts are measured as well as successful hand-offs.
        Histogram.Timer initiateAsyncTimerHistogram = metricsHolder.getLatencyHistogram().startTimer();
        try {
            return runImportAsynchronously(args);
        } finally {
            initiateAsyncTimerHistogram.observeDuration();
        }
    }

    private Value runImportAsynchronously(Value[] args) {
        try {
            // Passing false leaves system-caller debug output unsuppressed for this path.
            Deployment incomingDeployment = legacyImportReaction.validateArgumentsAndCreateDeployment(args, /*suppressSystemCallerDebug*/false);
            Long packageDocId = incomingDeployment.getPatchFileDoc();
            Document packageDoc = deploymentDocumentManager.resolveDocument(packageDocId);

            //get the secondary package if it exists
            Long secondaryPackageDocId = incomingDeployment.getSecondaryPatchFileDoc();
            // The secondary package and properties documents are optional; when their ids are
            // null, null is passed on to validatePackageDoc instead of a resolved document.
            Document secondaryPackageDoc = secondaryPackageDocId != null
                    ? deploymentDocumentManager.resolveDocument(secondaryPackageDocId.longValue())
                    : null;

            //get the properties if it exists
            Long propertiesDocId = incomingDeployment.getEnvConfigDoc();
            Document propertiesDoc = propertiesDocId != null
                    ? deploymentDocumentManager.resolveDocument(propertiesDocId.longValue())
                    : null;

            importUtils.validatePackageDoc(packageDoc, secondaryPackageDoc, propertiesDoc);

            // The policy's rollback type, fail-fast flag and backup flag are stored on the
            // deployment before the pipeline starts, so the pipeline reads them from the
            // deployment rather than from the original arguments.
            ImportRollbackPolicy rollbackPolicy = legacyImportReaction.resolveRollbackPolicy(args, null);

            incomingDeployment.setImportRollbackType(rollbackPolicy.getRollbackType());
            incomingDeployment.setFailFast(rollbackPolicy.isFailFast());
            incomingDeployment.setBackupSaved(rollbackPolicy.isBackupSaved());

            boolean isAsyncRequestSent = false;
            Exception error = null;
            // Pipeline errors are caught here, not by the outer handler, so the caller still gets
            // the deployment uuid. A thrown error gives success false with its message, and a
            // FAILED event status gives success false with a null error.
            try {
                DeploymentRequestedEventAction deploymentRequestedEventAction = deploymentPipelineResolver.resolvePipelineForDeployment(incomingDeployment);
                DeploymentEvent deploymentEvent = deploymentRequestedEventAction.execute(incomingDeployment);
                isAsyncRequestSent = deploymentEvent.getStatus() != DeploymentEvent.EventStatus.FAILED;
            } catch (Exception asyncError) {
                error = asyncError;
            }
            return returnAsyncIXResponse(incomingDeployment.getUuid(), error, isAsyncRequestSent);
        } catch (Exception any) {
            // Failures before dispatch, such as bad arguments or document validation, go to the
            // legacy handler, whose value is returned without any deployment uuid.
            return legacyImportReaction.handleActivateException(null, any);
        }
    }

    /*
     * Returns a dictionary in the shape of { success : true/false, error : null/"my error", deploymentUuid : "uuid", isAsync : <true> }
     */
    public static Value returnAsyncIXResponse(String deploymentUuid, Exception error, boolean isSuccess) {
        // For uuid "d1", no error and isSuccess true, the result is {success: true, error: null,
        // deploymentUuid: "d1", isAsync: true}; isAsync is true in every case.
        Value[] returnValues = {
                Type.BOOLEAN.valueOf(isSuccess ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE),
                error == null ? Type.STRING.nullValue() : Type.STRING.valueOf(error.getMessage()),
                Type.STRING.valueOf(deploymentUuid),
                Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE)
        };

        return Type.DICTIONARY.valueOf(new Dictionary(RETURN_KEYWORDS, returnValues));
    }

    String getUserUuid() {
        // Read from the security context on each call rather than stored, so it reflects the
        // caller of the current request.
        return securityContextProvider.get().getUserUuid();
    }

    Locale getUserLocale() {
        return serviceContextProvider.get().getLocale();
    }

    @Override
    public void commit(Value[] args, Value result) {
    }

    @Override
    public void rollback(Value[] args, Value result) {
    }
}
