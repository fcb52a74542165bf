/*
 * Expression function that maps application uuids to names. It reads one array of uuids and
 * returns an empty dictionary at once when the array is empty. Otherwise it asks
 * DeploymentHistoryService for those apps and builds a dictionary from each returned uuid to its
 * name as a string value.
 */
package com.torneno.designdeployments.functions.tab.grids;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.service.DeploymentHistoryService;

import java.util.Arrays;
import java.util.HashMap;

public class GetDeploymentApplicationsByUuidFunction extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_grids_getApplicationsByUuids");
    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = new String[] { "uuids" };

    private final transient DeploymentHistoryService deploymentHistoryService;

    public GetDeploymentApplicationsByUuidFunction(DeploymentHistoryService deploymentHistoryService) {
        this.deploymentHistoryService = deploymentHistoryService;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        final String[] uuids = (String[]) value[0].getValue();
        // Returning early skips the service call when there is nothing to look up.
        if (uuids.length == 0) {
            return ImmutableDictionary.emptyValue();
        }

        final HashMap<String, Value> uuidToNameMap = new HashMap<>();

        // Only apps the service returns get an entry, so a requested uuid with no match is absent
        // from the result; if two returned apps share a uuid, HashMap.put keeps the later name.
        deploymentHistoryService.getAppsByUuid(Arrays.asList(uuids))
                .forEach(app -> uuidToNameMap.put(app.getAppUuid(), Type.STRING.valueOf(app.getAppName())));

        return Type.MAP.valueOf(ImmutableDictionary.of(uuidToNameMap));
    }
}
