// Host stand-in: the path of an evaluation (which function call is being evaluated), passed through.
package com.torneno.core.expr;

import java.io.Serializable;

public final class EvalPath implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String path;

  public EvalPath(String path) {
    this.path = path;
  }

  public static EvalPath of(Id id) {
    return new EvalPath(id.toString());
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return path;
  }
}
