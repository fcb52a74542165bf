/*
 * Expression function that decides whether a package may be imported between this environment's
 * Appian version and a given one, parsing both versions and leaving the rule to IxPackageAccessor.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.common.AppianVersion;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.suite.SuiteConfiguration;

public class CanLegallyDeployToAppianVersion extends Function {
  private static final long serialVersionUID = 1L;

  private static final String[] KEYWORDS = new String[] {"appianVersion"};

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_app_canLegallyDeployToAppianVersion");

  private transient AppianVersion localAppianVersion;

  public CanLegallyDeployToAppianVersion(SuiteConfiguration suiteConfiguration) {
    // Reads the local version from suite configuration and defers to the string constructor, which
    // parses it once so that eval never parses it again.
    this(suiteConfiguration.getAppianVersion());
  }

  public CanLegallyDeployToAppianVersion(String appianVersion) {
    setKeywords(KEYWORDS);
    this.localAppianVersion = AppianVersion.parseVersion(appianVersion);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext asc) {
    check(params, KEYWORDS.length, KEYWORDS.length);

    Value appianVersionVal = params[0];
    // A null version argument is answered FALSE before any parsing happens.
    if (appianVersionVal.isNull()) {
      return Value.FALSE;
    }
    AppianVersion appianVersion = AppianVersion.parseVersion(appianVersionVal.toString());

    // The local version is passed first and the requested version second.
    return IxPackageAccessor.importAllowedBetween(localAppianVersion, appianVersion) ? Value.TRUE : Value.FALSE;
  }
}
