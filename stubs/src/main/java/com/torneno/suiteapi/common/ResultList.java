// Host stand-in: the platform's list result (results aligned with the requested ids, and a code per id).
package com.torneno.suiteapi.common;

public class ResultList {
  /** Result code of a slot whose item was found. */
  public static final int FOUND = 1;
  /** Result code of a slot whose item does not exist. */
  public static final int NOT_FOUND = 0;

  private final Object[] results;
  private final Integer[] resultCodes;

  public ResultList(Object[] results, Integer[] resultCodes) {
    this.results = results;
    this.resultCodes = resultCodes;
  }

  /** The results; the array's runtime class is that of the item type (e.g. {@code Content[]}). */
  public Object[] getResults() {
    return results;
  }

  public Integer[] getResultCodes() {
    return resultCodes;
  }
}
