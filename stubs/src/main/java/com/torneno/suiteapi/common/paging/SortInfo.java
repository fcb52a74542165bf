// Host stand-in: the platform's sort of one field in a paged query.
package com.torneno.suiteapi.common.paging;

import java.util.Objects;

public class SortInfo {
  private final String field;
  private final boolean ascending;

  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SortInfo && ((SortInfo) o).ascending == ascending && Objects.equals(((SortInfo) o).field, field);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, ascending);
  }

  @Override
  public String toString() {
    return field + (ascending ? " asc" : " desc");
  }
}
