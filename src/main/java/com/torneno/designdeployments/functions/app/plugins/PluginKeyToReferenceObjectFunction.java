/*
 * Inverts a list of object dictionaries into a map from plugin key to the objects that reference
 * that plugin. Each input dictionary gives an object uuid, a type taken from its "id" field, and
 * "children" whose uuids are the plugin keys. eval first groups ObjectInfo entries per key in a
 * HashMap. It then converts each group to a list of {uuid, type} dictionaries and wraps the whole
 * result as an immutable map value.
 */
package com.torneno.designdeployments.functions.app.plugins;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Matches plugin keys to objects that reference it
 */
public class PluginKeyToReferenceObjectFunction extends Function {

  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = {"iaData"};
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_app_pluginKeyToReferenceObject");

  public PluginKeyToReferenceObjectFunction() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(
      EvalPath evalPath,
      Value[] args,
      AppianScriptContext context
  ) {
    // check args
    check(args, KEYWORDS.length, KEYWORDS.length);
    // Expects the single argument to hold a Dictionary array in which every entry has "uuid", "id"
    // and "children".
    Dictionary[] iaData = (Dictionary[])args[0].getValue();

    HashMap<String, List<ObjectInfo>> pluginKeyToObj = new HashMap<>();
    for(int i = 0; i < iaData.length; i++) {
      String objectUuid = (String)iaData[i].get("uuid").getValue();
      // The recorded type is the type of the "id" value, not the value itself.
      Type objectType = iaData[i].get("id").getType();
      Dictionary[] pluginDict = (Dictionary[])iaData[i].get("children").getValue();

      for(int j = 0; j < pluginDict.length; j++) {
        String pluginKey = (String)pluginDict[j].get("uuid").getValue();
        ObjectInfo object = new ObjectInfo(objectUuid, objectType);
        // Groups objects by plugin key in input order. If objects A and B both list key k, the
        // result is k -> [A, B]. An object that lists k twice is added twice.
        pluginKeyToObj.computeIfAbsent(pluginKey, k -> new ArrayList<>()).add(object);
      }
    }

    HashMap<String, Value> pluginKeyToObjValue = new HashMap<>();
    // Conversion happens only after grouping, because a key's list can still grow until every
    // object has been read. The output order of keys follows HashMap iteration and is not
    // guaranteed.
    pluginKeyToObj.forEach((key,objectInfos) -> pluginKeyToObjValue.put(key, objectInfoListToValue(objectInfos)));

    return Type.MAP.valueOf(ImmutableDictionary.of(pluginKeyToObjValue));
  }

  private Value objectInfoListToValue(List<ObjectInfo> objectInfoList) {
    // Each ObjectInfo becomes a dictionary with a string "uuid" and a type-valued "type", in the
    // same order as the grouped list.
    return Type.LIST_OF_MAP.valueOf(objectInfoList.stream()
        .map(objectInfo -> ImmutableDictionary.of(
            "uuid", Type.STRING.valueOf(objectInfo.uuid),
            "type", Type.TYPE.valueOf(objectInfo.type)))
        .toArray(ImmutableDictionary[]::new));
  }

  /**
   * Wrapper on an object that references a plugin
   */
  private static final class ObjectInfo {
    /**
     * Holds one referencing object's uuid and type until it is converted into a dictionary.
     */
    private final Type type;
    private final String uuid;

    private ObjectInfo(String uuid, Type type) {
      this.type = type;
      this.uuid = uuid;
    }
  }
}
