// Host stand-in: the platform's record of one connected environment (id, name, url), as its services hand it out.
package com.torneno.type.cdt;

public class ConnectedEnvironmentDto {
  private final Long id;
  private final String name;
  private final String url;

  public ConnectedEnvironmentDto(Long id, String name, String url) {
    this.id = id;
    this.name = name;
    this.url = url;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return "ConnectedEnvironmentDto[id=" + id + ", name=" + name + ", url=" + url + "]";
  }
}
