// Host stand-in: the JSON form of expression values and typed values (console output, documents, wire).
package com.torneno.core;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

/**
 * The JSON form of values. Writing: Text a string; Integer, Decimal and the id types (Document, Folder,
 * ...) a number; Boolean true/false; Date and Time (and with time zone) a number of epoch milliseconds;
 * Date a string yyyy-mm-dd; Type an object {"id", "uuid", "name"}; a list an array; Map, Dictionary and
 * records an object of keys/fields in order; a Variant its content; null null.
 *
 * <p>Reading ({@link #fromJson}): an object is a Map (ImmutableDictionary), an array is a list (List of
 * Text, Integer, Decimal, Boolean or Map when every element is of that kind, else List of Variant), a
 * string is Text, an integral number within int range is Integer, any other number Decimal, true/false
 * Boolean, null the null value. So {@code fromJson(toJson(v))} gives back the data of {@code v}; types and
 * records come back as maps (a Type's map carries its uuid for {@code Type.getType(String)}).
 */
public final class ValueJson {
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  private static final Gson PRETTY = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();

  private ValueJson() {
  }

  public static String toJson(Value<?> value) {
    return GSON.toJson(toJsonElement(value));
  }

  /** The JSON form indented over several lines (for the console). */
  public static String toPrettyJson(Value<?> value) {
    return PRETTY.toJson(toJsonElement(value));
  }

  public static String toJson(TypedValue typedValue) {
    return toJson(API.typedValueToValue(typedValue));
  }

  public static Value fromJson(String json) {
    return fromJsonElement(JsonParser.parseString(json));
  }

  /** The typed value of the value read from JSON. */
  public static TypedValue typedValueFromJson(String json) {
    return API.valueToTypedValue(fromJson(json));
  }

  @SuppressWarnings("rawtypes")
  public static JsonElement toJsonElement(Value<?> value) {
    if (value == null) {
      return JsonNull.INSTANCE;
    }
    return storageToJson(value.getType(), value.getValue());
  }

  @SuppressWarnings("rawtypes")
  private static JsonElement storageToJson(Type type, Object storage) {
    if (storage == null) {
      return JsonNull.INSTANCE;
    }
    if (storage instanceof Value) {
      return toJsonElement((Value<?>) storage);
    }
    if (storage.getClass().isArray()) {
      JsonArray array = new JsonArray();
      Type element = type != null && type.isListType() ? type.getElementType() : null;
      for (int i = 0; i < Array.getLength(storage); i++) {
        array.add(storageToJson(element, Array.get(storage, i)));
      }
      return array;
    }
    if (storage instanceof Dictionary) {
      JsonObject object = new JsonObject();
      for (Map.Entry<String, Value> e : ((Dictionary) storage).toMap().entrySet()) {
        object.add(e.getKey(), toJsonElement(e.getValue()));
      }
      return object;
    }
    if (storage instanceof Record) {
      JsonObject object = new JsonObject();
      for (Map.Entry<String, Value> e : ((Record) storage).toMap().entrySet()) {
        object.add(e.getKey(), toJsonElement(e.getValue()));
      }
      return object;
    }
    if (storage instanceof Type) {
      Type t = (Type) storage;
      JsonObject object = new JsonObject();
      object.addProperty("id", t.getTypeId());
      object.addProperty("uuid", t.getUuid());
      object.addProperty("name", t.getTypeName());
      return object;
    }
    if (storage instanceof TimestampWithTimezone) {
      Double ts = ((TimestampWithTimezone) storage).getTimestamp();
      return ts == null ? JsonNull.INSTANCE : new JsonPrimitive(ts.longValue());
    }
    if (type == Type.BOOLEAN && storage instanceof Integer) {
      return new JsonPrimitive(((Integer) storage) != 0);
    }
    if (type == Type.TIMESTAMP && storage instanceof Double) {
      return new JsonPrimitive(((Double) storage).longValue());
    }
    if (type == Type.DATE && storage instanceof Integer) {
      return new JsonPrimitive(java.time.LocalDate.ofEpochDay((Integer) storage).toString());
    }
    if (storage instanceof Double) {
      double d = (Double) storage;
      if (!Double.isInfinite(d) && !Double.isNaN(d) && d == Math.rint(d)) {
        // Integral decimals keep a fraction digit, so that they read back as Decimal (e.g. 1766051234567.0).
        return new JsonPrimitive(BigDecimal.valueOf(d).setScale(1));
      }
    }
    if (storage instanceof Number) {
      return new JsonPrimitive((Number) storage);
    }
    if (storage instanceof Boolean) {
      return new JsonPrimitive((Boolean) storage);
    }
    return new JsonPrimitive(storage.toString());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value fromJsonElement(JsonElement element) {
    if (element == null || element.isJsonNull()) {
      return Type.NULL.nullValue();
    }
    if (element.isJsonObject()) {
      JsonObject object = element.getAsJsonObject();
      List<String> keys = new ArrayList<>();
      List<Value> values = new ArrayList<>();
      for (Map.Entry<String, JsonElement> e : object.entrySet()) {
        keys.add(e.getKey());
        values.add(fromJsonElement(e.getValue()));
      }
      return Type.MAP.valueOf(new ImmutableDictionary(keys.toArray(new String[0]), values.toArray(new Value[0])));
    }
    if (element.isJsonArray()) {
      List<Value> items = new ArrayList<>();
      for (JsonElement e : element.getAsJsonArray()) {
        items.add(fromJsonElement(e));
      }
      Type common = null;
      for (Value item : items) {
        Type t = item.isNull() ? null : item.getType();
        if (t == null || (common != null && common != t)) {
          common = null;
          break;
        }
        common = t;
      }
      if (common == Type.STRING || common == Type.INTEGER || common == Type.DOUBLE || common == Type.BOOLEAN
          || common == Type.MAP) {
        Type listType = common.listOf();
        Object array = Array.newInstance(common.getStorageClass(), items.size());
        for (int i = 0; i < items.size(); i++) {
          Array.set(array, i, items.get(i).getValue());
        }
        return listType.valueOf(array);
      }
      Variant[] variants = new Variant[items.size()];
      for (int i = 0; i < items.size(); i++) {
        variants[i] = Variant.toVariant(items.get(i));
      }
      return Type.LIST_OF_VARIANT.valueOf(variants);
    }
    JsonPrimitive p = element.getAsJsonPrimitive();
    if (p.isBoolean()) {
      return p.getAsBoolean() ? Value.TRUE : Value.FALSE;
    }
    if (p.isNumber()) {
      String text = p.getAsString();
      if (!text.contains(".") && !text.contains("e") && !text.contains("E")) {
        BigDecimal number = new BigDecimal(text);
        if (number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
            && number.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0) {
          return Type.INTEGER.valueOf(number.intValue());
        }
      }
      return Type.DOUBLE.valueOf(p.getAsDouble());
    }
    return Type.STRING.valueOf(p.getAsString());
  }
}
