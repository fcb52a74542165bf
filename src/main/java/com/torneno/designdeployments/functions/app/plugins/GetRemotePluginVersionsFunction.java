/*
 * Exposes an expression function that fetches plugin versions from a connected environment. eval
 * converts the connection id and the requested plugin keys, then asks DeploymentPluginRetriever
 * for a key-to-version map. Each version is rewrapped as an expression string inside an immutable
 * map.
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
import com.torneno.designdeployments.data.DeploymentPluginRetriever;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetRemotePluginVersionsFunction extends Function {

  private static final long serialVersionUID = 1L;

  public static final String FN_NAME = "dpl_app_getRemotePluginVersions";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);


  private static final String[] KEYWORDS = {
      "connEnvId",
      "keys"
  };

  private final transient DeploymentPluginRetriever deploymentPluginRetriever;

  public GetRemotePluginVersionsFunction(DeploymentPluginRetriever deploymentPluginRetriever) {
    this.deploymentPluginRetriever = deploymentPluginRetriever;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);

    // The connection id must arrive as an Integer; it is widened to Long, and any other value type
    // fails the cast.
    Long connEnvId = ((Integer) value[0].getValue()).longValue();
    List<String> keys;
    // Only a String array is used as the key list. Any other value, such as a single string or a
    // null, falls back to an empty list before the retriever is called.
    if (value[1].getValue() instanceof String[]) {
      keys = Arrays.asList((String[]) value[1].getValue());
    } else {
      keys = Collections.emptyList();
    }

    Map<String, String> remotePluginKeyVersionMap = deploymentPluginRetriever.getRemotePluginKeyVersionMap(connEnvId, keys);


    // The retriever's plain strings are converted one by one into expression values, since the
    // returned dictionary holds Value entries.
    HashMap<String, Value> remotePluginKeyVersionValueMap = new HashMap<>();
    remotePluginKeyVersionMap.forEach((k, v) -> remotePluginKeyVersionValueMap.put(k, Type.STRING.valueOf(v)));
    return Type.MAP.valueOf(ImmutableDictionary.of(remotePluginKeyVersionValueMap));
  }
}
