// Host stand-in: the platform's application (a content item with prefix, role map, role set and properties).
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;

import java.util.HashMap;
import java.util.Map;

public class Application extends Content {
  /** Sort column: the name. */
  public static final Integer COLUMN_NAME = ContentConstants.COLUMN_NAME;

  private String prefix;
  private ApplicationRoleMap roleMap;
  private ApplicationRoleSet roleSet;
  private Map<String,String> properties = new HashMap<>();

  public Application() {
    super(ContentConstants.TYPE_APPLICATION, 0);
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public ApplicationRoleMap getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(ApplicationRoleMap roleMap) {
    this.roleMap = roleMap;
  }

  /** What the user who read the application may do with it; null unless read with its role set. */
  public ApplicationRoleSet getRoleSet() {
    return roleSet;
  }

  public void setRoleSet(ApplicationRoleSet roleSet) {
    this.roleSet = roleSet;
  }

  /** A stored property of the application, or null. */
  public String getProperty(String key) {
    return properties.get(key);
  }

  /** Sets (or, with null, removes) a property; it is stored when the application is saved. */
  public void setProperty(String key, String value) {
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
  }

  public Map<String,String> getProperties() {
    return new HashMap<>(properties);
  }

  @Override
  public Application copy() {
    Application a = (Application) super.copy();
    a.properties = new HashMap<>(properties);
    return a;
  }
}
