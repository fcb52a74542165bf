// Host stand-in: the platform's search over the design-object index (a bean the portal dependency calculation is given).
package com.torneno.ix.analysis.index;

public class DesignObjectSearchService {
}
