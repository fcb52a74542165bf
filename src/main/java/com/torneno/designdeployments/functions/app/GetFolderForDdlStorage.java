/*
 * Returns, as a folder value, the folder id stored in the supplied deployment-folder map under the
 * key shown, ignoring any arguments.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.doc.DeploymentFolderSupplier;

public class GetFolderForDdlStorage extends Function {
    public static final Id FN_ID =
            new Id(Domain.SYS, "dpl_app_getFolderForDdlStorage");

    private static final long serialVersionUID = 1L;

    private final transient DeploymentFolderSupplier deploymentFolderSupplier;

    public GetFolderForDdlStorage(DeploymentFolderSupplier deploymentFolderSupplier) {
        this.deploymentFolderSupplier = deploymentFolderSupplier;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // The map entry must be a Long; intValue narrows it to int, so an id above
        // Integer.MAX_VALUE would not keep its value.
        return Type.FOLDER.valueOf(((Long) deploymentFolderSupplier.get().get("###SYSTEM_IX_FOLDER")).intValue());
    }
}
