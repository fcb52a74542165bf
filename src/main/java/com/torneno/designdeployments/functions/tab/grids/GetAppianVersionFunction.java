/*
 * Parses the suite's configured version once, when the function is built, and every call returns
 * the same text without reading any arguments.
 */
package com.torneno.designdeployments.functions.tab.grids;

import com.torneno.common.AppianVersion;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.SuiteConfiguration;

/**
 * Returns the local Appian version as "major.minor"
 */
public class GetAppianVersionFunction extends Function {
	public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_grids_getAppianVersion");
	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient, so Java serialization skips it and a deserialized function does not
	 * carry it.
	 */
	private final transient AppianVersion localAppianVersion;

	public GetAppianVersionFunction(SuiteConfiguration suiteConfiguration) {
		this.localAppianVersion = AppianVersion.parseVersion(suiteConfiguration.getAppianVersion());
	}

	@Override
	public Value eval(final EvalPath evalPath, final Value[] saiParamArrayRef, final AppianScriptContext aCtx) {
		// Parts after the minor number are dropped, so a version with major 22 and minor 4 yields
		// "22.4".
		return Type.STRING.valueOf(this.localAppianVersion.getMajor() + "." + this.localAppianVersion.getMinor());
	}
}
