// Host stand-in: the expression engine's type system (canonical type singletons with ids, casts between storages).
package com.torneno.core.expr.portable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.ValueJson;

/**
 * A type of the expression engine. Every type is a canonical singleton (compare with {@code ==}) with a
 * {@code Long} id, a name, a QName and a uuid (the QName's text form). Storage of a value of each type:
 * Text {@code String}; Integer, Boolean (1/0), Date (days since 1970-01-01) and the object-reference types
 * (Document, Folder, Application, Process model, ...) {@code Integer}; Decimal {@code Double}; Date and
 * Time {@code Double} milliseconds since the epoch; Type {@code Type}; Map {@code ImmutableDictionary};
 * Dictionary {@code Dictionary}; Variant {@code Variant}; Deployment the deployment uuid {@code String};
 * a record (CDT) type {@link Record}; a list type an array of the element storage.
 *
 * <p>Record (CDT) types are registered with {@link #record(QName, String[], Type[])}; their list types
 * come from {@link #listOf()}.
 */
public final class Type<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final String NAMESPACE = "urn:torneno:types";
  /** Id of the list type of a type: element id + this. */
  public static final long LIST_ID_OFFSET = 1_000_000_000L;
  private static final long RECORD_ID_BASE = 100_000L;

  private static final Map<Long, Type<?>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Type<?>> BY_QNAME = new ConcurrentHashMap<>();
  private static final Map<String, Type<?>> BY_NAME = new ConcurrentHashMap<>();

  private enum Kind { NULL, TEXT, INTEGER, BOOLEAN, DECIMAL, DATE, TIMESTAMP, TIMESTAMP_TZ, TYPE, VARIANT, MAP,
    DICTIONARY, REFERENCE_INTEGER, REFERENCE_TEXT, RECORD, LIST }

  public static final Type<Integer> INTEGER = scalar(1L, "Integer", Kind.INTEGER, Integer.class);
  public static final Type<Double> DOUBLE = scalar(2L, "Decimal", Kind.DECIMAL, Double.class);
  public static final Type<String> STRING = scalar(3L, "Text", Kind.TEXT, String.class);
  public static final Type<Integer> BOOLEAN = scalar(4L, "Boolean", Kind.BOOLEAN, Integer.class);
  public static final Type<Integer> DATE = scalar(5L, "Date", Kind.DATE, Integer.class);
  public static final Type<Double> TIMESTAMP = scalar(7L, "Date and Time", Kind.TIMESTAMP, Double.class);
  public static final Type<TimestampWithTimezone> TIMESTAMP_WITH_TZ =
      scalar(8L, "Date and Time with Timezone", Kind.TIMESTAMP_TZ, TimestampWithTimezone.class);
  @SuppressWarnings("rawtypes")
  public static final Type<Type> TYPE = scalar(9L, "Type", Kind.TYPE, Type.class);
  public static final Type<Variant> VARIANT = scalar(10L, "Any Type", Kind.VARIANT, Variant.class);
  public static final Type<ImmutableDictionary> MAP = scalar(11L, "Map", Kind.MAP, ImmutableDictionary.class);
  public static final Type<Dictionary> DICTIONARY = scalar(12L, "Dictionary", Kind.DICTIONARY, Dictionary.class);
  public static final Type<Object> NULL = scalar(13L, "Null", Kind.NULL, Object.class);
  public static final Type<Integer> DOCUMENT = scalar(20L, "Document", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> FOLDER = scalar(21L, "Folder", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> APPLICATION = scalar(22L, "Application", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> PROCESS_MODEL = scalar(23L, "Process Model", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_ITEM = scalar(24L, "Content Item", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_FREEFORM_RULE =
      scalar(25L, "Free-form Rule", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> GROUP = scalar(26L, "Group", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<String> USERNAME = scalar(27L, "User", Kind.REFERENCE_TEXT, String.class);
  public static final Type<String> DEPLOYMENT = scalar(28L, "Deployment", Kind.REFERENCE_TEXT, String.class);
  // Other design-object types (ids of the objects), found by name by the import engine's type mapping.
  public static final Type<Integer> GROUP_TYPE = scalar(30L, "Group Type", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> DATA_STORE = scalar(82L, "Data Store", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> DATATYPE = scalar(80L, "Datatype", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> RECORD_TYPE = scalar(228L, "Record Type", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONNECTED_SYSTEM = scalar(256L, "Connected System", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> SITE = scalar(236L, "Site", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> PORTAL = scalar(36L, "Portal", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> WEB_API = scalar(232L, "Web Api", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> TEMPO_REPORT = scalar(218L, "Tempo Report", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_CONSTANT = scalar(40L, "Constant", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_RULE = scalar(39L, "Expression Rule", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_INTERFACE = scalar(260L, "Interface", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_QUERY_RULE = scalar(43L, "Query Rule", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_DECISION = scalar(44L, "Decision", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> CONTENT_INTEGRATION = scalar(250L, "Integration", Kind.REFERENCE_INTEGER, Integer.class);
  public static final Type<Integer> COMMUNITY = scalar(46L, "Knowledge Center", Kind.REFERENCE_INTEGER, Integer.class);

  public static final Type<Integer[]> LIST_OF_INTEGER = INTEGER.listOf();
  public static final Type<Double[]> LIST_OF_DOUBLE = DOUBLE.listOf();
  public static final Type<String[]> LIST_OF_STRING = STRING.listOf();
  public static final Type<Integer[]> LIST_OF_BOOLEAN = BOOLEAN.listOf();
  public static final Type<Double[]> LIST_OF_TIMESTAMP = TIMESTAMP.listOf();
  public static final Type<Variant[]> LIST_OF_VARIANT = VARIANT.listOf();
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf();
  public static final Type<Dictionary[]> LIST_OF_DICTIONARY = DICTIONARY.listOf();
  public static final Type<Integer[]> LIST_OF_DOCUMENT = DOCUMENT.listOf();
  /** The generic list: a list of Variant (the same singleton as {@link #LIST_OF_VARIANT}). */
  @SuppressWarnings("rawtypes")
  public static final Type LIST = LIST_OF_VARIANT;

  private final Long id;
  private final String name;
  private final QName qname;
  private final Kind kind;
  private final Class<?> storageClass;
  private final Type<?> elementType;
  private volatile Type<?> listType;
  private final String[] fieldNames;
  private final Type<?>[] fieldTypes;

  private Type(Long id, String name, QName qname, Kind kind, Class<?> storageClass, Type<?> elementType,
      String[] fieldNames, Type<?>[] fieldTypes) {
    this.id = id;
    this.name = name;
    this.qname = qname;
    this.kind = kind;
    this.storageClass = storageClass;
    this.elementType = elementType;
    this.fieldNames = fieldNames;
    this.fieldTypes = fieldTypes;
  }

  private static <S> Type<S> scalar(long id, String name, Kind kind, Class<?> storageClass) {
    QName qname = new QName(NAMESPACE, name.replace(" ", "").replace("-", ""));
    return register(new Type<>(id, name, qname, kind, storageClass, null, null, null));
  }

  private static <S> Type<S> register(Type<S> type) {
    BY_ID.put(type.id, type);
    BY_QNAME.put(type.qname, type);
    BY_NAME.put(type.name, type);
    return type;
  }

  /**
   * Registers (once) and returns the record (CDT) type with this QName and these fields. The id is
   * derived from the QName, so it is the same in every JVM. A second call with the same QName returns the
   * first registration.
   */
  public static synchronized Type<Record> record(QName qname, String[] fieldNames, Type<?>[] fieldTypes) {
    @SuppressWarnings("unchecked")
    Type<Record> existing = (Type<Record>) BY_QNAME.get(qname);
    if (existing != null) {
      return existing;
    }
    if (fieldNames.length != fieldTypes.length) {
      throw new IllegalArgumentException("Field names and types differ in length for " + qname);
    }
    long id = RECORD_ID_BASE + (qname.toString().hashCode() & 0xFFFFFF);
    while (BY_ID.containsKey(id)) {
      id++;
    }
    return register(new Type<>(id, qname.getLocalPart(), qname, Kind.RECORD, Record.class, null,
        fieldNames.clone(), fieldTypes.clone()));
  }

  // ---------------------------------------------------------------------------------------------------
  // Lookup

  private static volatile boolean cdtTypesRegistered;

  /** Registers the module's CDT types (once), so that a lookup finds a type whose constants class is not loaded yet. */
  private static boolean registerCdtTypes() {
    if (cdtTypesRegistered) {
      return false;
    }
    cdtTypesRegistered = true;
    com.torneno.core.expr.portable.cdt.CdtTypes.registerAll();
    return true;
  }

  public static Type getType(Long typeId) {
    Type<?> type = findType(typeId);
    return type == null && typeId != null && registerCdtTypes() ? findType(typeId) : type;
  }

  private static Type<?> findType(Long typeId) {
    if (typeId == null) {
      return null;
    }
    Type<?> type = BY_ID.get(typeId);
    if (type == null && typeId > LIST_ID_OFFSET) {
      Type<?> element = BY_ID.get(typeId - LIST_ID_OFFSET);
      if (element != null) {
        return element.listOf();
      }
    }
    return type;
  }

  public static Type getType(QName qname) {
    Type<?> type = findType(qname);
    return type == null && qname != null && registerCdtTypes() ? findType(qname) : type;
  }

  private static Type<?> findType(QName qname) {
    if (qname == null) {
      return null;
    }
    Type<?> type = BY_QNAME.get(qname);
    if (type == null && qname.getLocalPart().startsWith("ListOf")) {
      Type<?> element = BY_QNAME.get(new QName(qname.getNamespaceURI(), qname.getLocalPart().substring(6)));
      if (element != null) {
        return element.listOf();
      }
    }
    return type;
  }

  /** By uuid (the text form {@code {namespace}localPart} of the QName), by name, or by id in text form. */
  public static Type getType(String uuidOrName) {
    if (uuidOrName == null) {
      return null;
    }
    if (uuidOrName.startsWith("{")) {
      return getType(QName.valueOf(uuidOrName));
    }
    if (uuidOrName.matches("\\d+")) {
      return getType(Long.valueOf(uuidOrName));
    }
    Type<?> type = BY_NAME.get(uuidOrName);
    return type == null && registerCdtTypes() ? BY_NAME.get(uuidOrName) : type;
  }

  /** Every registered type (without list types that nobody asked for yet). */
  public static Collection<Type<?>> allTypes() {
    return new ArrayList<>(BY_ID.values());
  }

  // ---------------------------------------------------------------------------------------------------
  // Properties

  public Long getTypeId() {
    return id;
  }

  public String getTypeName() {
    return name;
  }

  public String getName() {
    return name;
  }

  public QName getQName() {
    return qname;
  }

  public QName getQualifiedName() {
    return qname;
  }

  /** The type's uuid: the text form of its QName. */
  public String getUuid() {
    return qname.toString();
  }

  public boolean isListType() {
    return kind == Kind.LIST;
  }

  public boolean isRecordType() {
    return kind == Kind.RECORD;
  }

  /** The element type of a list type; the type itself otherwise. */
  @SuppressWarnings("rawtypes")
  public Type typeOf() {
    return kind == Kind.LIST ? elementType : this;
  }

  public Type getElementType() {
    return elementType;
  }

  /** The field names of a record type (empty for other types). */
  public String[] getFieldNames() {
    return fieldNames == null ? new String[0] : fieldNames.clone();
  }

  /** Position of a field of a record type, or -1. */
  public int getFieldIndex(String fieldName) {
    if (fieldNames == null) {
      return -1;
    }
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldNames[i].equals(fieldName)) {
        return i;
      }
    }
    return -1;
  }

  /** The type of a field of a record type, or null. */
  public Type getFieldType(String fieldName) {
    int index = getFieldIndex(fieldName);
    return index < 0 ? null : fieldTypes[index];
  }

  public Type getFieldType(int index) {
    return fieldTypes[index];
  }

  public Class<?> getStorageClass() {
    return storageClass;
  }

  /** The list type of this type (canonical). A list of a list is the same list. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Type listOf() {
    if (kind == Kind.LIST) {
      return this;
    }
    Type<?> list = listType;
    if (list == null) {
      synchronized (Type.class) {
        list = listType;
        if (list == null) {
          Class<?> arrayClass = Array.newInstance(storageClass, 0).getClass();
          QName listQName = new QName(qname.getNamespaceURI(), "ListOf" + qname.getLocalPart());
          list = new Type(id + LIST_ID_OFFSET, "List of " + name, listQName, Kind.LIST, arrayClass, this, null, null);
          register(list);
          listType = list;
        }
      }
    }
    return list;
  }

  // ---------------------------------------------------------------------------------------------------
  // Values

  /** A value of this type with this storage (converted to this type's storage form when needed). */
  public Value<T> valueOf(T storage) {
    return new Value<>(this, storage == null ? null : (T) toStorage(storage));
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  /** An empty storage array of a list type (or of a one-element list of this type). */
  public Object emptyOf() {
    Class<?> component = kind == Kind.LIST ? storageClass.getComponentType() : storageClass;
    return Array.newInstance(component, 0);
  }

  /** The value cast to this type. {@code sessionOrContext} (a Session, a script context or null) is unused. */
  public Value<T> cast(Value value, Object sessionOrContext) {
    if (value == null) {
      return nullValue();
    }
    if (value.getType() == this) {
      return value;
    }
    return new Value<>(this, (T) toStorage(value));
  }

  /** The storage of the value cast to this type. */
  public Object castStorage(Value value, Object session) {
    return cast(value, session).getValue();
  }

  /** The storage of this type read from the JSON form (see {@link ValueJson}). */
  public Object fromJson(String json) {
    return toStorage(ValueJson.fromJson(json));
  }

  /**
   * Converts anything to this type's storage: a Value or Variant (by its content), the storage of another
   * type, or a plain Java object (Long, Boolean, java.util.Date, enums, Lists, Maps, arrays).
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Object toStorage(Object raw) {
    if (raw instanceof Value) {
      Value v = (Value) raw;
      if (kind == Kind.VARIANT) {
        return v instanceof Variant ? (Variant) v : new Variant(v);
      }
      if (v.getType() == this) {
        return v.getValue();
      }
      if (v.getValue() instanceof Variant) {
        return toStorage(v.getValue());
      }
      if (kind == Kind.TEXT && v.getValue() != null && !v.getValue().getClass().isArray()) {
        return v.toString();
      }
      if (v.getType() != null && v.getType().isListType() && kind == Kind.LIST && v.getValue() != null) {
        Object array = v.getValue();
        Type elementOfSource = v.getType().elementType;
        int length = Array.getLength(array);
        Object result = Array.newInstance(storageClass.getComponentType(), length);
        for (int i = 0; i < length; i++) {
          Object element = Array.get(array, i);
          Object source = element instanceof Value ? element : new Value(elementOfSource, element);
          Array.set(result, i, elementType.toStorage(source));
        }
        return result;
      }
      raw = v.getValue();
    }
    if (raw == null) {
      return null;
    }
    if (kind == Kind.VARIANT) {
      return new Variant(Value.valueOf(raw));
    }
    if (raw instanceof Variant) {
      return toStorage((Value) raw);
    }
    if (kind == Kind.LIST) {
      return toListStorage(raw);
    }
    if (raw.getClass().isArray() || raw instanceof Collection) {
      List<?> items = asList(raw);
      if (items.isEmpty()) {
        return null;
      }
      if (items.size() == 1) {
        return toStorage(items.get(0));
      }
      throw new IllegalArgumentException("Cannot cast a list of " + items.size() + " items to " + name);
    }
    switch (kind) {
      case NULL:
        return null;
      case TEXT:
        return raw instanceof String ? raw : Value.valueOf(raw).toString();
      case INTEGER:
      case REFERENCE_INTEGER:
      case DATE:
        return toInteger(raw);
      case BOOLEAN:
        return toBoolean(raw);
      case DECIMAL:
        return toDouble(raw);
      case TIMESTAMP:
        if (raw instanceof TimestampWithTimezone) {
          return ((TimestampWithTimezone) raw).getTimestamp();
        }
        if (raw instanceof java.util.Date) {
          return (double) ((java.util.Date) raw).getTime();
        }
        return toDouble(raw);
      case TIMESTAMP_TZ:
        if (raw instanceof TimestampWithTimezone) {
          return raw;
        }
        return new TimestampWithTimezone((Double) TIMESTAMP.toStorage(raw), java.util.TimeZone.getTimeZone("UTC"));
      case REFERENCE_TEXT:
        return raw instanceof String ? raw : raw.toString();
      case TYPE:
        return toType(raw);
      case MAP:
        return ImmutableDictionary.copyOf(toDictionary(raw));
      case DICTIONARY:
        Dictionary d = toDictionary(raw);
        return d.getClass() == Dictionary.class ? d : new Dictionary(d.getKeys(), d.getValues());
      case RECORD:
        return toRecord(raw);
      default:
        if (storageClass.isInstance(raw)) {
          return raw;
        }
        throw new IllegalArgumentException("Cannot cast " + raw.getClass().getSimpleName() + " to " + name);
    }
  }

  private Object toListStorage(Object raw) {
    List<?> items = raw.getClass().isArray() || raw instanceof Collection ? asList(raw) : List.of(raw);
    if (storageClass.isInstance(raw) && raw.getClass().isArray()) {
      boolean same = true;
      for (Object item : items) {
        if (item != null && !elementType.storageClass.isInstance(item)) {
          same = false;
          break;
        }
      }
      if (same) {
        return raw;
      }
    }
    Object result = Array.newInstance(storageClass.getComponentType(), items.size());
    for (int i = 0; i < items.size(); i++) {
      Array.set(result, i, elementType.toStorage(items.get(i)));
    }
    return result;
  }

  private static List<?> asList(Object raw) {
    if (raw instanceof Collection) {
      return new ArrayList<>((Collection<?>) raw);
    }
    int length = Array.getLength(raw);
    List<Object> items = new ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      items.add(Array.get(raw, i));
    }
    return items;
  }

  private Integer toInteger(Object raw) {
    if (raw instanceof Integer) {
      return (Integer) raw;
    }
    if (raw instanceof Boolean) {
      return (Boolean) raw ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
    if (raw instanceof Number) {
      return ((Number) raw).intValue();
    }
    if (raw instanceof LocalDate) {
      return (int) ((LocalDate) raw).toEpochDay();
    }
    if (raw instanceof java.sql.Date) {
      return (int) ((java.sql.Date) raw).toLocalDate().toEpochDay();
    }
    if (raw instanceof java.util.Date) {
      return (int) Math.floorDiv(((java.util.Date) raw).getTime(), 86_400_000L);
    }
    String text = raw.toString().trim();
    if (text.isEmpty()) {
      return null;
    }
    if (kind == Kind.DATE) {
      return (int) LocalDate.parse(text).toEpochDay();
    }
    return new java.math.BigDecimal(text).intValue();
  }

  private static Integer toBoolean(Object raw) {
    if (raw instanceof Boolean) {
      return (Boolean) raw ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
    if (raw instanceof Number) {
      return ((Number) raw).doubleValue() != 0 ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
    String text = raw.toString().trim();
    if (text.isEmpty()) {
      return null;
    }
    if ("true".equalsIgnoreCase(text)) {
      return Constants.BOOLEAN_TRUE;
    }
    if ("false".equalsIgnoreCase(text)) {
      return Constants.BOOLEAN_FALSE;
    }
    throw new IllegalArgumentException("Cannot cast \"" + text + "\" to Boolean");
  }

  private static Double toDouble(Object raw) {
    if (raw instanceof Double) {
      return (Double) raw;
    }
    if (raw instanceof Number) {
      return ((Number) raw).doubleValue();
    }
    if (raw instanceof Boolean) {
      return (Boolean) raw ? 1.0 : 0.0;
    }
    String text = raw.toString().trim();
    return text.isEmpty() ? null : Double.valueOf(text);
  }

  private static Type<?> toType(Object raw) {
    if (raw instanceof Type) {
      return (Type<?>) raw;
    }
    if (raw instanceof Number) {
      return getType(((Number) raw).longValue());
    }
    if (raw instanceof QName) {
      return getType((QName) raw);
    }
    if (raw instanceof Dictionary) {
      Dictionary d = (Dictionary) raw;
      Object uuid = d.getAtKey("uuid");
      if (uuid != null) {
        return getType(uuid.toString());
      }
      Object id = d.getAtKey("id");
      return id instanceof Number ? getType(((Number) id).longValue()) : null;
    }
    return getType(raw.toString());
  }

  @SuppressWarnings("rawtypes")
  private static Dictionary toDictionary(Object raw) {
    if (raw instanceof Dictionary) {
      return (Dictionary) raw;
    }
    if (raw instanceof Record) {
      Record r = (Record) raw;
      String[] names = r.getType().getFieldNames();
      Value[] values = new Value[names.length];
      for (int i = 0; i < names.length; i++) {
        values[i] = r.getValue(names[i]);
      }
      return new Dictionary(names, values);
    }
    if (raw instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) raw;
      String[] keys = new String[map.size()];
      Value[] values = new Value[map.size()];
      int i = 0;
      for (Map.Entry<?, ?> e : map.entrySet()) {
        keys[i] = String.valueOf(e.getKey());
        values[i] = Value.valueOf(e.getValue());
        i++;
      }
      return new Dictionary(keys, values);
    }
    throw new IllegalArgumentException("Cannot cast " + raw.getClass().getSimpleName() + " to a dictionary");
  }

  private Record toRecord(Object raw) {
    if (raw instanceof Record && ((Record) raw).getType() == this) {
      return (Record) raw;
    }
    Dictionary d = toDictionary(raw);
    Map<String, Object> fields = new LinkedHashMap<>();
    for (String key : d.getKeys()) {
      if (getFieldIndex(key) >= 0) {
        fields.put(key, d.get(key));
      }
    }
    return Record.of(this, fields);
  }

  /** Storage of a timestamp from epoch milliseconds. */
  public static Double timestampOf(long epochMillis) {
    return (double) epochMillis;
  }

  /** Storage of a date from a LocalDate. */
  public static Integer dateOf(LocalDate date) {
    return (int) date.toEpochDay();
  }

  static String timestampText(Double storage) {
    return java.time.Instant.ofEpochMilli(storage.longValue()).atOffset(ZoneOffset.UTC).toString();
  }

  static String dateText(Integer storage) {
    return LocalDate.ofEpochDay(storage).toString();
  }

  boolean isKindText() {
    return kind == Kind.TEXT || kind == Kind.REFERENCE_TEXT;
  }

  boolean isKindBoolean() {
    return kind == Kind.BOOLEAN;
  }

  boolean isKindTimestamp() {
    return kind == Kind.TIMESTAMP;
  }

  boolean isKindDate() {
    return kind == Kind.DATE;
  }

  boolean isKindMapLike() {
    return kind == Kind.MAP || kind == Kind.DICTIONARY || kind == Kind.RECORD;
  }

  @Override
  public String toString() {
    return name;
  }

  /** Types are canonical: a deserialized type resolves to the registered singleton. */
  private Object readResolve() {
    Type<?> canonical = getType(id);
    return canonical == null ? this : canonical;
  }
}
