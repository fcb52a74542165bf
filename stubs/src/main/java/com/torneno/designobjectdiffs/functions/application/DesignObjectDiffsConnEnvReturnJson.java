// Host stand-in: the JSON answers of the design-object comparison between connected environments.
package com.torneno.designobjectdiffs.functions.application;

import com.torneno.expr.server.ServerAPI;
import com.torneno.object.action.IxDocumentManager;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.suiteapi.type.TypeService;

public final class DesignObjectDiffsConnEnvReturnJson {
  private DesignObjectDiffsConnEnvReturnJson() {
  }

  /** The typed-value JSON of {success: false, error: the text, value: null}, readable with IxDocumentManager.fromJson. */
  public static String error(String errorText) {
    return IxDocumentManager.toJson(ServerAPI.valueToTypedValue(ReturnDictionary.returnError(errorText)), new TypeService());
  }
}
