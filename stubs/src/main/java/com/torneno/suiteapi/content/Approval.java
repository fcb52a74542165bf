// Host stand-in: the platform's approval record of an upload (the ids of the content items it created).
package com.torneno.suiteapi.content;

public class Approval {
  private final Long[] ids;

  public Approval(Long... ids) {
    this.ids = ids;
  }

  public Long[] getId() {
    return ids.clone();
  }
}
