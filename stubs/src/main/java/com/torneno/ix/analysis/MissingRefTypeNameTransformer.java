// Host stand-in: the platform's missing-reference transformer that names the types of both ends of a missing reference.
package com.torneno.ix.analysis;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** Adds {@code referringTypeName} and {@code missingRefTypeName} to each entry of {@code value.missingRefResults}. */
public class MissingRefTypeNameTransformer implements InspectMissingRefResultTransformer {
  @Override
  public Value transformMissingRef(Value inspectResult) {
    if (Value.isNull(inspectResult) || !(inspectResult.getValue() instanceof Dictionary)) {
      return inspectResult;
    }
    Dictionary result = (Dictionary) inspectResult.getValue();
    Value value = result.getValue("value");
    if (Value.isNull(value) || !(value.getValue() instanceof Dictionary)) {
      return inspectResult;
    }
    Dictionary valueDictionary = (Dictionary) value.getValue();
    Value refs = valueDictionary.getValue("missingRefResults");
    if (Value.isNull(refs)) {
      return inspectResult;
    }
    ImmutableDictionary[] entries = (ImmutableDictionary[]) Type.LIST_OF_MAP.castStorage(refs, null);
    ImmutableDictionary[] named = new ImmutableDictionary[entries.length];
    for (int i = 0; i < entries.length; i++) {
      named[i] = entries[i].setAll(new String[] {"referringTypeName", "missingRefTypeName"},
          new Value[] {Type.STRING.valueOf(typeName(entries[i].getValue("referringTypeAsType"))),
              Type.STRING.valueOf(typeName(entries[i].getValue("missingRefTypeAsType")))});
    }
    Dictionary newValue = valueDictionary.set("missingRefResults", Type.LIST_OF_MAP.valueOf(named));
    Value newValueValue = valueDictionary instanceof ImmutableDictionary ? Type.MAP.valueOf((ImmutableDictionary) newValue)
        : Type.DICTIONARY.valueOf(newValue);
    Dictionary newResult = result.set("value", newValueValue);
    return result instanceof ImmutableDictionary ? Type.MAP.valueOf((ImmutableDictionary) newResult) : Type.DICTIONARY.valueOf(newResult);
  }

  private static String typeName(Value typeValue) {
    if (Value.isNull(typeValue)) {
      return null;
    }
    Object storage = typeValue.getValue();
    if (storage instanceof Type) {
      return ((Type) storage).getTypeName();
    }
    if (storage instanceof Dictionary) {
      Value uuid = ((Dictionary) storage).getValue("uuid");
      Type type = Value.isNull(uuid) ? null : Type.getType(uuid.toString());
      return type == null ? null : type.getTypeName();
    }
    return null;
  }
}
