/*
 * Sets or clears the ICF document recorded on a deployment, using a dictionary that holds the
 * deployment UUID and a document id that may be null. A non-null id replaces any existing ICF. The
 * new document is then activated, made permanent and moved into a system folder, and the
 * deployment link is undone if that step fails. A null id clears the link and deletes the old
 * document as an administrator. Failures during the update are logged and returned as false.
 */
package com.torneno.designdeployments.reactions;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.security.auth.SecurityEscalator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateIcfInDeploymentReaction implements ReactionFunction {
    static final String DEPLOYMENT_UUID = "deploymentUuid";
    static final String ICF_DOCUMENT_ID = "icfDocumentId";
    private static final Logger LOG = LoggerFactory.getLogger(UpdateIcfInDeploymentReaction.class);
    private final LegacyServiceProvider legacyServiceProvider;
    private final SecurityEscalator securityEscalator;
    private final transient DeploymentManager deploymentManager;

    public UpdateIcfInDeploymentReaction(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator, DeploymentManager deploymentManager) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.securityEscalator = securityEscalator;
        this.deploymentManager = deploymentManager;
    }

    @Override
    public String getKey() {
        return "dpl_api_updateIcfInDeployment";
    }

    @Override
    public Value activate(Value[] args) {
        // The first argument must hold an ImmutableDictionary; a missing argument or a value of
        // another type fails before the try block and is not turned into false.
        ImmutableDictionary argMap = (ImmutableDictionary) args[0].getValue();

        String deploymentUuid = argMap.get(DEPLOYMENT_UUID).toString();
        // A null icfDocumentId selects removal instead of addition.
        boolean addIcfToDeployment = !argMap.get(ICF_DOCUMENT_ID).isNull();

        try {
            if (addIcfToDeployment) {
                Long icfDocumentId = argMap.get(ICF_DOCUMENT_ID).longValue();
                addIcfToDeployment(deploymentUuid, icfDocumentId);
            } else {
                removeIcfFromDeployment(deploymentUuid);
            }
        } catch (Exception e) {
            LOG.error("Deployment does not exist", e);
            return Value.FALSE;
        }
        return Value.TRUE;
    }

    private void addIcfToDeployment(String deploymentUuid, Long icfDocumentId) throws Exception {
        // Any existing ICF is detached and its document deleted before the new id is written, so
        // the old document does not stay linked.
        if (getIcfDocumentIdByUuid(deploymentUuid) != null) {
            this.removeIcfFromDeployment(deploymentUuid);
        }
        Deployment deployment = deploymentManager.getDeploymentService().get(deploymentUuid);

        deployment.setEnvConfigDoc(icfDocumentId);
        deploymentManager.getDeploymentService().update(deployment);

        // If activation or the move fails, the deployment link is cleared again and the exception
        // is rethrown, so activate returns false; the previous ICF, already removed, is not
        // restored.
        try {
            this.activateAndMoveIcfToPackagesFolder(icfDocumentId);
        } catch (Exception e) {
            deployment.setEnvConfigDoc(null);
            deploymentManager.getDeploymentService().update(deployment);
            throw e;
        }
    }

    /**
     * Runs with the caller's own permissions, unlike the delete in removeIcfFromDeployment, which
     * escalates to admin.
     */
    void activateAndMoveIcfToPackagesFolder(Long icfDocumentId) throws Exception {
        ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
        Long[] icfAsArray = {icfDocumentId};

        extendedContentService.activateAndMakePermanent(icfAsArray);
        extendedContentService.move(icfAsArray, extendedContentService.getIdByUuid("SYSTEM_FOLDER_IX"));
    }

    private void removeIcfFromDeployment(String deploymentUuid) {
        Long icfDocumentIdToRemove = getIcfDocumentIdByUuid(deploymentUuid);
        // Does nothing when no ICF is linked, so removing twice is harmless.
        if (icfDocumentIdToRemove != null) {
            Deployment deployment = deploymentManager.getDeploymentService().get(deploymentUuid);
            deployment.setEnvConfigDoc(null);
            deploymentManager.getDeploymentService().update(deployment);
            // The link is cleared and saved before the delete, so a failed delete only logs a
            // warning and leaves the document orphaned rather than failing the reaction.
            try {
                securityEscalator.runAsAdminWithException(() -> {
                    legacyServiceProvider.getExtendedContentService().delete(icfDocumentIdToRemove, Boolean.FALSE);
                    return null;
                });
            } catch (Exception e) {
                LOG.warn(String.format("unable to delete icf, document %d may be orphaned", icfDocumentIdToRemove), e);
            }
        }
    }

    private Long getIcfDocumentIdByUuid(String deploymentUuid) {
        Deployment deployment = deploymentManager.getDeploymentService().get(deploymentUuid);
        return deployment.getEnvConfigDoc();
    }
}
