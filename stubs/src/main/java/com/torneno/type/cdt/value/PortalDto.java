// Host stand-in: the platform's portal value handed to the portal designer's publishing (uuid, name, url).
package com.torneno.type.cdt.value;

public class PortalDto {
  private String uuid;
  private String name;
  private String url;

  public PortalDto() {
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public String toString() {
    return "PortalDto[uuid=" + uuid + ", name=" + name + ", url=" + url + "]";
  }
}
