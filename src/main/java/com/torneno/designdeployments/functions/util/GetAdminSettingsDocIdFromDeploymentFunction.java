/*
 * Expression function that takes one deployment value and returns the id of its admin settings
 * document as an INTEGER, or an INTEGER null. It wraps the value in a DeploymentDto and puts a
 * private adapter around it. The choice of document is left to
 * Deployment.getAdminSettingsDocIdStatically, which reads only the adapter's type and its two
 * patch document ids.
 */
package com.torneno.designdeployments.functions.util;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.type.cdt.value.DeploymentDto;

public class GetAdminSettingsDocIdFromDeploymentFunction extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_util_getAdminSettingsDocIdFromDeployment");

    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = {"deployment"};

    public GetAdminSettingsDocIdFromDeploymentFunction() {
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);

        // A null deployment returns at once, before any DTO is built.
        if (value[0].isNull()) {
            return Type.INTEGER.nullValue();
        }

        DeploymentDto deploymentDto = new DeploymentDto(value[0]);
        Long adminSettingsDocId = Deployment.getAdminSettingsDocIdStatically(new DeploymentDtoAdapterForAdminSettings(deploymentDto));

        // The Long from the domain method is narrowed with intValue() because the declared result
        // type is INTEGER.
        return adminSettingsDocId == null ? Type.INTEGER.nullValue() : Type.INTEGER.valueOf(Integer.valueOf(adminSettingsDocId.intValue()));
    }

    /**
     * Maps DTO fields onto the adapter interface that the Deployment logic expects. Both patch
     * getters treat Integer.MIN_VALUE as "no document".
     */
    private static class DeploymentDtoAdapterForAdminSettings implements Deployment.DeploymentAdapterForAdminSettings {
        private final DeploymentDto deploymentDto;

        public DeploymentDtoAdapterForAdminSettings(DeploymentDto deploymentDto) {
            this.deploymentDto = deploymentDto;
        }

        @Override
        public Deployment.Type getType() {
            // Matches by the exact string name of the DTO type. A name that is not a
            // Deployment.Type constant throws IllegalArgumentException.
            return Deployment.Type.valueOf(this.deploymentDto.getType().value());
        }

        @Override
        public Long getPatchFileDoc() {
            Long patchDocId = deploymentDto.getPatchDocId();

            // For example, a patchDocId of -2147483648 yields null, and 42 yields 42.
            return patchDocId != null && patchDocId != Integer.MIN_VALUE ? patchDocId : null;
        }

        @Override
        public Long getSecondaryPatchFileDoc() {
            Long secondaryPatchDocId = deploymentDto.getSecondaryPatchDocId();

            return secondaryPatchDocId != null && secondaryPatchDocId != Integer.MIN_VALUE ? secondaryPatchDocId : null;
        }
    }
}
