/*
 * Serializes the dictionary through the type service and then either stores it on an existing
 * deployment or creates a standalone document named after the deployment. It returns the resulting
 * document id as an integer value, or a null integer if storing fails.
 */
package com.torneno.designdeployments.reactions;

import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.object.action.IxDocumentManager;
import com.torneno.suiteapi.type.TypeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the inspect results dictionary, the deployment name and an optional deployment id, writes the
 * dictionary to content and returns the id of the written document.
 */
public class WriteInspectResultsWrapper implements ReactionFunction {
    private static final Logger LOG = LoggerFactory.getLogger(WriteInspectResultsWrapper.class);

    private final DeploymentManager deploymentManager;
    private final TypeService typeService;

    public WriteInspectResultsWrapper(DeploymentManager deploymentManager, TypeService typeService) {
        this.deploymentManager = deploymentManager;
        this.typeService = typeService;
    }

    @Override
    public String getKey() {
        return "dpl_writeInspectResultsWrapper";
    }

    @Override
    public Value activate(Value[] args) {
        // Two or three arguments are accepted, and the deployment name is read even when an id is
        // given.
        ParameterCountException.check(args, 2, 3);

        // Parse user arguments while backfilling defaults
        Value dictionaryToWrite = args[0];
        String deploymentName = args[1].toString();
        // A missing third argument and a null one both mean that no deployment id was given.
        Long deploymentId = args.length < 3 || args[2].isNull() ? null : args[2].longValue();

        // Serialize the dictionary using TypeService
        String dictionaryAsString = getDictionaryAsString(dictionaryToWrite);

        // Serialization happens above, outside this try, so its failures are not turned into a
        // null result.
        try {
            Long inspectResultsDocId;
            // With an id, the deployment manager updates that deployment and its stored wrapper
            // document id is returned; without one, the name is used to create a new document.
            if (deploymentId != null) {
                Deployment deployment = deploymentManager.updateDeploymentWithInspectResultsAndPluginInfo(
                        deploymentId, dictionaryAsString);
                inspectResultsDocId = deployment.getInspectResultsWrapperDocId();
            } else {
                inspectResultsDocId = deploymentManager.createInspectResultsDocument(deploymentName, dictionaryAsString);
            }
            // The Long id is narrowed with intValue to fit the integer type.
            return Type.INTEGER.valueOf(inspectResultsDocId.intValue());
        } catch (Exception e) {
            LOG.error("Failed to write deployment details inspect results. " + e.getMessage(), e);
            return Type.INTEGER.nullValue();
        }
    }

    String getDictionaryAsString(Value dictionaryToWrite) {
        return IxDocumentManager.getDictionaryAsString(dictionaryToWrite, typeService);
    }
}
