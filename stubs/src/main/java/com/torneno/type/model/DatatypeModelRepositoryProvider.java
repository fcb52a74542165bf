// Host stand-in: the platform's access to its data type model repository.
package com.torneno.type.model;

public class DatatypeModelRepositoryProvider {
  private final DatatypeModelRepository repository = new DatatypeModelRepository();

  public DatatypeModelRepository get() {
    return repository;
  }
}
