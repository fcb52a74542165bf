/*
 * Expression function that takes a connected environment id and reports whether that environment's
 * Appian major version equals the local one, delegating the comparison to
 * AppianEnvVersionComparator.
 */
package com.torneno.designdeployments.functions.api;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.messaging.transit.AppianEnvVersionComparator;

/**
 * Return TRUE if connected environment major version matches local Appian environment major version
 */
public class IsCEMajorVersionMatch extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "isCEMajorVersionMatch");

    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = {"envId"};
    /**
     * Marked transient so it is left out of the function's serialized form; the comparator is
     * supplied only through the constructor.
     */
    private final transient AppianEnvVersionComparator appianEnvVersionComparator;

    public IsCEMajorVersionMatch(AppianEnvVersionComparator appianEnvVersionComparator) {
        this.appianEnvVersionComparator = appianEnvVersionComparator;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, KEYWORDS.length, KEYWORDS.length);

        long connectedEnvironmentId = value[0].longValue();

        // The comparator returns zero when the major versions match; any other result, for example
        // -1 or 1, yields FALSE.
        return appianEnvVersionComparator.compareAppianMajorVersions(connectedEnvironmentId) == 0 ? Value.TRUE : Value.FALSE;
    }
}
