// Host stand-in: a value whose fields are read and replaced by name (records, dictionaries).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface ValueFieldAddressable {

  /** The field's value; a null value when the field is absent. */
  Value getValue(String field);

  /** A copy with the field set. The session (may be null) is unused. */
  ValueFieldAddressable set(Object session, String field, Value value);

  /** A copy with the fields set. The session (may be null) is unused. */
  ValueFieldAddressable setAll(Object session, String[] fields, Value[] values);
}
