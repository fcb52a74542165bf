/*
 * Returns the configured maximum DDL upload size in megabytes as an integer, read from the
 * collaboration configuration on every call.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.ac.CollaborationConfiguration;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.cfg.ConfigurationFactory;

public class GetMaxDdlUploadSizeMB extends Function {
    public static final Id FN_ID =
            new Id(Domain.SYS, "dpl_app_getMaxDdlUploadSizeMB");

    private static final long serialVersionUID = 1L;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Accepts no arguments.
        check(value, 0, 0);
        CollaborationConfiguration config = ConfigurationFactory.getConfiguration(CollaborationConfiguration.class);
        return Type.INTEGER.valueOf(config.getMaxDdlUploadFileSizeMB());
    }
}
