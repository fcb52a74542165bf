/*
 * Turns a list of object type ids, one per export error found while inspecting a package, into
 * error counts per type and records each count as a product metric. The ids are grouped and
 * counted first. Each distinct id is then mapped through a fixed table to a display name, which
 * forms the metric key. Ids that are not in the table are skipped.
 */
package com.torneno.designdeployments.reactions;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DeploymentExportErrorForInspectMetricsReaction implements ReactionFunction {

    private static final String REACTION_KEY = "dpl_deploymentExportErrorForInspectMetricsReaction";

    /**
     * Several ids share a name (218 and 220 map to report, 12 and 85 to folder), so each of those
     * ids makes its own recordData call under the same metric key.
     */
    private static final Map<Integer, String> TYPE_TO_DISPLAY_MAP = new ImmutableMap.Builder<Integer, String>()
            .put(256, "connectedSystem")
            .put(40, "constant")
            .put(82, "dataStore")
            .put(80, "dataType")
            .put(13, "document")
            .put(39, "rule")
            .put(12, "folder")
            .put(5, "group")
            .put(250, "integration")
            .put(260, "interface")
            .put(23, "processModel")
            .put(228, "record")
            .put(218, "report")
            .put(220, "report")
            .put(85, "folder")
            .put(236, "site")
            .put(232, "webAPI")
            .build();

    protected static final String EXPORT_ERROR_PM_BASE = "deploymentMgr.inspectPackage.exportErrors.";

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] args) {

        ParameterCountException.check(args, 1, 1);

        Preconditions.checkArgument(Type.LIST_OF_INTEGER.equals(args[0].getType()),
                "the typeIds argument must be a list");

        Integer[] typeIds = (Integer[]) args[0].getValue();
        // An empty list records nothing and still returns true.
        if(typeIds.length == 0) {
            return Value.TRUE;
        }

        // For example, [39, 39, 13, 999] gives {39=2, 13=1, 999=1}, so rule is recorded with 2,
        // document with 1, and 999 is skipped.
        Map<Integer, Integer> errorCountPerTypeId = Arrays.stream(typeIds)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.summingInt(item -> 1)));

        for(Map.Entry<Integer, Integer> entry : errorCountPerTypeId.entrySet()) {

            Integer counter = entry.getValue();

            String name = TYPE_TO_DISPLAY_MAP.get(entry.getKey());
            if(name != null) {
                ProductMetricsAggregatedDataCollector.recordData(EXPORT_ERROR_PM_BASE + name, counter);
            }
        }
        return Value.TRUE;
    }
}
