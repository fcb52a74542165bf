// Host stand-in: the platform's page of results (one page of a sorted list).
package com.torneno.suiteapi.common;

public class ResultPage {
  private final Object[] results;

  public ResultPage(Object[] results) {
    this.results = results;
  }

  /** The page; the array's runtime class is that of the item type (e.g. {@code Application[]}). */
  public Object[] getResults() {
    return results;
  }
}
