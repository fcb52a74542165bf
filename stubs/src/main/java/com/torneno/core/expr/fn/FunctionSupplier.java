// Host stand-in: a bean that hands the expression engine a set of functions by id.
package com.torneno.core.expr.fn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.core.expr.Id;

public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = Collections.unmodifiableMap(new LinkedHashMap<>(functions));
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }

  /** The function with the id, or null. */
  public Function getFunction(Id id) {
    return functions.get(id);
  }
}
