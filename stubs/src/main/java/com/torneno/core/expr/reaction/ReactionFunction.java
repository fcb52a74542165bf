// Host stand-in: a reaction (an action a designer's screen activates; commit/rollback follow its transaction).
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

public interface ReactionFunction {

  /** The name the reaction is activated by. */
  String getKey();

  Value activate(Value[] args);

  default void commit(Value[] args, Value result) {
  }

  default void rollback(Value[] args, Value result) {
  }
}
