// Host stand-in: the platform's object service facade (properties of design objects, from the environment's store).
package com.torneno.object;

import java.util.ArrayList;
import java.util.List;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

public class AppianObjectServiceFacade {
  /** The script context the objects are read in (every object of the store is visible in it). */
  private final AppianScriptContext context;

  public AppianObjectServiceFacade(AppianScriptContext context) {
    this.context = context;
  }

  /**
   * One dictionary per object that exists here, holding the asked properties: uuid (Text), name (Text), type (the
   * object's expression type) and modifiedAt (Date and Time). Objects that do not exist are left out.
   */
  public Dictionary[] getAllObjects(List<TypedUuid> objects, ObjectPropertyName[] properties) {
    DesignObjectStore store = DesignObjectStore.get();
    List<Dictionary> out = new ArrayList<>();
    for (TypedUuid typedUuid : objects) {
      String uuid = typedUuid.getUuid();
      String name;
      Type type;
      long modifiedAt;
      DesignObjectStore.DesignObject o = typedUuid.getType() == IaType.APPLICATION ? null : store.getObject(uuid);
      if (o != null) {
        name = o.name;
        type = CoreTypeIxTypeMapping.coreTypeOf(o.type, CoreTypeIxTypeMapping.ixTypeOf(o.type));
        modifiedAt = o.modifiedAt;
      } else {
        DesignObjectStore.Application app = store.getApplication(uuid);
        if (app == null) {
          continue;
        }
        name = app.name;
        type = Type.APPLICATION;
        modifiedAt = 0L;
      }
      String[] keys = new String[properties.length];
      Value[] values = new Value[properties.length];
      for (int i = 0; i < properties.length; i++) {
        keys[i] = properties[i].getParameterName();
        switch (properties[i]) {
          case UUID:
            values[i] = Type.STRING.valueOf(uuid);
            break;
          case NAME:
            values[i] = Type.STRING.valueOf(name);
            break;
          case TYPE:
            values[i] = Type.TYPE.valueOf(type);
            break;
          default:
            values[i] = Type.TIMESTAMP.valueOf(Type.timestampOf(modifiedAt));
        }
      }
      out.add(new Dictionary(keys, values));
    }
    return out.toArray(new Dictionary[0]);
  }
}
