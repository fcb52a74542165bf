// Host stand-in: the id of an expression function (domain and name), equal by value.
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Objects;

public final class Id implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = Objects.requireNonNull(domain);
    this.name = Objects.requireNonNull(name);
  }

  public Domain getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  /** The id written in an expression ("sys!name") or a bare name, which is taken as a system function. */
  public static Id parse(String text) {
    int bang = text.indexOf('!');
    if (bang < 0) {
      return new Id(Domain.SYS, text);
    }
    String prefix = text.substring(0, bang);
    for (Domain d : Domain.values()) {
      if (d.getPrefix().equalsIgnoreCase(prefix)) {
        return new Id(d, text.substring(bang + 1));
      }
    }
    throw new IllegalArgumentException("Unknown domain " + prefix);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Id)) {
      return false;
    }
    Id other = (Id) o;
    return domain == other.domain && name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name);
  }

  @Override
  public String toString() {
    return domain.getPrefix() + "!" + name;
  }
}
