// Host stand-in: the platform's repository of data type models (no data type is mapped to tables here).
package com.torneno.type.model;

public class DatatypeModelRepository {
}
