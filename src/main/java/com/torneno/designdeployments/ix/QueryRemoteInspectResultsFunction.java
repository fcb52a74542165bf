/*
 * Expression function with two required arguments: an inspect id and a connected-environment id.
 * eval takes the completed task out of the task manager with removeCompletedTask. When the task is
 * found, its JSON results are read through the TypeService and passed through the
 * missing-reference transformers before being returned. When no result is found, the environment
 * is checked: a disabled or unreachable environment gives an error dictionary with DISCONNECTED,
 * and a reachable one gives a null map.
 */
package com.torneno.designdeployments.ix;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.core.AsyncTaskManager;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.ix.analysis.InspectMissingRefResultTransformer;
import com.torneno.object.action.IxDocumentManager;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Function that returns the results of a remote inspection for the UI to display. Removes the results for the
 * user-provided inspectId from the task manager; if there are none yet, checks whether the connected environment is
 * still reachable.
 */
public class QueryRemoteInspectResultsFunction extends Function {
    private static final Logger LOG = Logger.getLogger(QueryRemoteInspectResultsFunction.class);
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_ix_queryRemoteInspectResults");
    private static final long serialVersionUID = 1L;
    /**
     * Error code returned both when the environment is disabled and when an EnvironmentException
     * is thrown.
     */
    private static final String DISCONNECTED_STRING = "DISCONNECTED";

    private static final String[] KEYWORDS = { "inspectId", "connectedEnvId" };

    private final transient TypeService typeService;
    private final transient AsyncTaskManager inspectTaskManager;
    private final transient ConnectedEnvironmentsService connectedEnvironmentsService;
    private final transient List<InspectMissingRefResultTransformer> inspectMissingRefResultTransformers;

    public QueryRemoteInspectResultsFunction(
            TypeService typeService,
            AsyncTaskManager compareDeployInspectTaskRegister,
            ConnectedEnvironmentsService connectedEnvironmentsService,
            List<InspectMissingRefResultTransformer> inspectMissingRefResultTransformers
    ) {
        this.typeService = typeService;
        this.inspectTaskManager = compareDeployInspectTaskRegister;
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.inspectMissingRefResultTransformers = inspectMissingRefResultTransformers;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Both arguments are required.
        check(value, KEYWORDS.length, KEYWORDS.length);

        String inspectId = value[0].getValue().toString();
        Long connEnvId = value[1].longValue();

        DeploymentAsyncTask asyncInspectTask = null;
        try{
            // Removing the entry means a second call with the same id finds nothing and goes on to
            // the connectivity check; lookup errors are logged and treated as not found.
            asyncInspectTask = inspectTaskManager.removeCompletedTask(inspectId);
        } catch (Exception e) {
            LOG.error(String.format("Failed to fetch the inspect results by `%s`: %s", inspectId, e.getMessage()) , e);
        }

        if (asyncInspectTask == null) {
            ConnectedEnvironment connEnv;
            try {
                connEnv = connectedEnvironmentsService.getConnectedEnvironment(connEnvId);
                // The environment is looked up by id, and its enabled state is then checked by its
                // URL.
                if (!connectedEnvironmentsService.isEnvironmentEnabled(connEnv.getUrl())) {
                    return ReturnDictionary.returnError(DISCONNECTED_STRING);
                }

                // The result is not used; the call only checks that the environment can be reached
                connectedEnvironmentsService.getEnvironmentFeatures(connEnv.getId());
            } catch (EnvironmentException e) {
                // Only EnvironmentException is mapped to DISCONNECTED; other exceptions propagate
                // from eval.
                return ReturnDictionary.returnError(DISCONNECTED_STRING);
            }

            // A null map tells the caller that the environment is reachable but no result is
            // stored yet.
            return Type.MAP.nullValue();
        }

        TypedValue typedValueResult = IxDocumentManager.fromJson(asyncInspectTask.getJsonResults(), typeService);
        // The typed value is converted to a Value, and its types are then adjusted by the
        // missing-reference transformers.
        return DeploymentUtil.adjustTypeInInspectResults(API.typedValueToValue(typedValueResult), inspectMissingRefResultTransformers);
    }
}
