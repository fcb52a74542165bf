// Host stand-in: a transformation of the missing-reference results of an inspection (applied after their types were resolved).
package com.torneno.ix.analysis;

import com.torneno.core.expr.portable.Value;

public interface InspectMissingRefResultTransformer {
  Value transformMissingRef(Value inspectResult);
}
