// Host stand-in: the import engine's object types (name as written in the IX logs, zip folder of the package entry).
package com.torneno.ix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One kind of object the import engine handles. The type parameters of the platform's class are kept only so that
 * wildcard uses ({@code Type<?,?,?>}) compile; they carry nothing here.
 */
public final class Type<H, I, S> {
  private static final List<Type<?, ?, ?>> TYPES = new ArrayList<>();

  public static final Type<Object, Object, Object> APPLICATION = new Type<>("Application", "application", true);
  public static final Type<Object, Object, Object> CONTENT = new Type<>("Content", "content", true);
  public static final Type<Object, Object, Object> PROCESS_MODEL = new Type<>("ProcessModel", "processModel", true);
  public static final Type<Object, Object, Object> GROUP = new Type<>("Group", "group", true);
  public static final Type<Object, Object, Object> GROUP_TYPE = new Type<>("GroupType", "groupType", true);
  public static final Type<Object, Object, Object> DATA_STORE = new Type<>("DataStore", "dataStore", true);
  public static final Type<Object, Object, Object> DATATYPE = new Type<>("Datatype", "datatype", true);
  public static final Type<Object, Object, Object> RECORD_TYPE = new Type<>("RecordType", "recordType", true);
  public static final Type<Object, Object, Object> CONNECTED_SYSTEM = new Type<>("ConnectedSystem", "connectedSystem", true);
  public static final Type<Object, Object, Object> SITE = new Type<>("Site", "site", true);
  public static final Type<Object, Object, Object> PORTAL = new Type<>("Portal", "portal", true);
  public static final Type<Object, Object, Object> WEB_API = new Type<>("WebApi", "webApi", true);
  public static final Type<Object, Object, Object> TEMPO_REPORT = new Type<>("TempoReport", "tempoReport", true);
  /** Administration console settings: imported, but not a design object. */
  public static final Type<Object, Object, Object> ADMIN_CONSOLE_SETTING = new Type<>("AdminConsoleSetting", "adminSetting", false);

  public static final Collection<Type<?, ?, ?>> ALL_TYPES = Collections.unmodifiableList(TYPES);

  private final String name;
  private final String folder;
  private final boolean designObject;

  private Type(String name, String folder, boolean designObject) {
    this.name = name;
    this.folder = folder;
    this.designObject = designObject;
    TYPES.add(this);
  }

  /** The type by its IX name; also accepts the folder name and upper-case names with underscores. Null if unknown. */
  public static Type<?, ?, ?> get(String name) {
    if (name == null) {
      return null;
    }
    String key = name.replace("_", "").toLowerCase(Locale.ROOT);
    for (Type<?, ?, ?> t : TYPES) {
      if (t.name.toLowerCase(Locale.ROOT).equals(key) || t.folder.toLowerCase(Locale.ROOT).equals(key)) {
        return t;
      }
    }
    return null;
  }

  public boolean isDesignObject() {
    return designObject;
  }

  public String getName() {
    return name;
  }

  /** The folder of the package zip holding objects of this type. */
  public String getFolder() {
    return folder;
  }

  @Override
  public String toString() {
    return name;
  }
}
