// Host stand-in: the application designer's display name of an object type.
package com.torneno.expr.server.fn.applicationdesigner;

import java.util.Locale;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class AppDesignerObjectTypeName {
  /**
   * The name of the type with this id (a process report when the icon info says so, a legacy rule for "legacy");
   * a null text for an unknown type.
   */
  public Value getStringValue(Locale locale, String iconInfo, int typeId, AppianScriptContext context) {
    if ("isProcessReport".equals(iconInfo)) {
      return Type.STRING.valueOf("Process Report");
    }
    Type type = Type.getType((long) typeId);
    if (type == null) {
      return Type.STRING.nullValue();
    }
    String name = type.getTypeName();
    return Type.STRING.valueOf("legacy".equals(iconInfo) ? name + " (Legacy)" : name);
  }
}
