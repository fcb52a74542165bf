/*
 * Exposes an expression function that compares two plugin version strings and reports the
 * resulting import change status. eval reads both arguments as strings and passes them to
 * DeploymentPluginPackager.calculateChangeStatus. It then wraps the result in a map holding the
 * status's string form and its numeric rank.
 */
package com.torneno.designdeployments.functions.app.plugins;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.ix.Haul;

public class CalculatePluginChangeStatusFunction extends Function {

  public static final String FN_NAME = "dpl_app_calcPluginChangeStatus";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Keyword order matches argument positions: sourceVersion is read from value[0] and
   * targetVersion from value[1].
   */
  private static final String[] KEYWORDS = {
      "sourceVersion",
      "targetVersion"
  };
  private static final long serialVersionUID = 1L;

  public CalculatePluginChangeStatusFunction() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);
    final String sourceVersion = (String) value[0].getValue();
    final String targetVersion = (String) value[1].getValue();
    Haul.ImportChangeStatus changeStatus = DeploymentPluginPackager.calculateChangeStatus(sourceVersion, targetVersion);
    // The map carries the status under changeStatus as its toString form and its rank under
    // changeStatusRank as an integer.
    return Type.MAP.valueOf(ImmutableDictionary.of(
        "changeStatus", Type.STRING.valueOf(changeStatus.toString()),
        "changeStatusRank", Type.INTEGER.valueOf(changeStatus.getRank())));
  }
}
