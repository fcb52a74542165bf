/*
 * Expression function that takes an inspect id and an optional deployment id. eval reads the
 * completed task from the AsyncTaskManager without removing it, parses its JSON results into a
 * Dictionary, adds lastInspectedOnTime with the current time and returns the result. A missing
 * task or a failed lookup yields a null map. When a deployment id is given, a trimmed copy holding
 * only "value" and the time is serialized and written to that deployment, and a failed write
 * surfaces as a FunctionException.
 */
package com.torneno.designdeployments.ix;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentDictionary;
import com.torneno.designdeployments.core.AsyncTaskManager;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.object.action.IxDocumentManager;
import com.torneno.suiteapi.type.TypeService;

import org.apache.log4j.Logger;

/**
 * Function that returns the cached inspection results for the UI to display. Fetches the user-provided inspectionId
 * from cache, adds the inspection time, optionally saves the results on a deployment, and then returns the results
 * Dictionary so that the UI can show the user.
 */
public class QueryManualInspectResultsFunction extends Function {
    private static final Logger LOG = Logger.getLogger(QueryManualInspectResultsFunction.class);
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_ix_queryManualInspectResults");
    private static final long serialVersionUID = 1L;

    /**
     * Keyword names in positional order: inspectId is argument 0 and deploymentId is argument 1.
     */
    private static final String[] KEYWORDS = {"inspectId", "deploymentId"};
    private static final String LAST_INSPECTED_ON_TIME = "lastInspectedOnTime";

    private final transient DeploymentManager deploymentManager;
    private final transient TypeService typeService;
    private final transient AsyncTaskManager manualInspectTaskManager;

    public QueryManualInspectResultsFunction(
        TypeService typeService,
        AsyncTaskManager manualInspectTaskRegister,
        DeploymentManager deploymentManager
    ) {
        this.deploymentManager = deploymentManager;
        this.typeService = typeService;
        this.manualInspectTaskManager = manualInspectTaskRegister;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Accepts one argument, or two when a deployment id is given.
        check(value, 1, KEYWORDS.length);

        // The first argument is turned into its string form, whatever its value type.
        String inspectResultId = value[0].getValue().toString();
        Long optionalDeploymentId = getOptionalDeploymentId(value);

        DeploymentAsyncTask asyncInspectTask = null;
        try{
            // Uses getCompletedTask rather than removeCompletedTask; lookup errors are logged and
            // treated the same as a missing result.
            asyncInspectTask = manualInspectTaskManager.getCompletedTask(inspectResultId);
        } catch (Exception e) {
            LOG.error(String.format("Failed to fetch the inspect results by `%s`: %s", inspectResultId, e.getMessage()) , e);
        }

        if (asyncInspectTask == null) {
            return Type.MAP.nullValue();
        }

        // The stored JSON results are parsed as a dictionary before the time is added.
        Dictionary inspectResults = (Dictionary) Type.DICTIONARY.fromJson(asyncInspectTask.getJsonResults());

        // Add the lastInspectedOnTime
        Dictionary inspectResultsWithTime = inspectResults.set(
                LAST_INSPECTED_ON_TIME,
                Value.valueOf(Cast.toKTimestamp(System.currentTimeMillis()))
        );

        Value inspectResultsValue = Type.DICTIONARY.valueOf(inspectResultsWithTime);

        // If a deployment id is provided, the inspection results are also saved on the deployment.
        if (optionalDeploymentId == null) {
            return inspectResultsValue;
        }
        // The same timestamped results are returned after the save; if the save fails, a
        // FunctionException is thrown instead.
        prepareInspectResultsForDeployment(optionalDeploymentId, inspectResultsWithTime);

        return inspectResultsValue;
    }

    private Long getOptionalDeploymentId(Value[] args) {
        // Stays null when the second argument is absent, null or a null value; for example, an
        // Integer 42 becomes 42L.
        Long deploymentId = null;
        if (args.length > 1){
            Value deploymentIdValue = args[1];
            if (deploymentIdValue != null && !deploymentIdValue.isNull()) {
                deploymentId = ((Integer) deploymentIdValue.getValue()).longValue();
            }
        }
        return deploymentId;
    }

    private void prepareInspectResultsForDeployment(Long optionalDeploymentId, Dictionary inspectResults) {
        // Keeps only the results ("value") and the inspection time
        FluentDictionary inspectResultsWrapperDictionary = FluentDictionary.create()
                .put("value", inspectResults.getValue("value"))
                .put(LAST_INSPECTED_ON_TIME, inspectResults.getValue(LAST_INSPECTED_ON_TIME));

        // The trimmed dictionary is converted to a string with the TypeService through
        // IxDocumentManager.
        String dictionaryAsString = getDictionaryAsString(inspectResultsWrapperDictionary);
        try {
            deploymentManager.updateDeploymentWithInspectResultsAndPluginInfo(optionalDeploymentId, dictionaryAsString);
        } catch (Exception e) {
            LOG.error(String.format("Failed to write deployment details inspect results. %s", e.getMessage()), e);
            // Write failures are logged and rethrown as a FunctionException carrying the original
            // message and cause.
            throw new FunctionException(e.getMessage(), e);
        }
    }

    String getDictionaryAsString(FluentDictionary inspectResultsWrapperDictionary) {
        return IxDocumentManager.getDictionaryAsString(inspectResultsWrapperDictionary, typeService);
    }
}
