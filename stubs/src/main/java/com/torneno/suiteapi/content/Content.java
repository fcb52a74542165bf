// Host stand-in: the platform's content item (document, folder or application) with its metadata.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.Identity;

import java.util.LinkedHashSet;
import java.util.Set;

public class Content implements Identity, Cloneable {
  public static final Integer VERSION_CURRENT = ContentConstants.VERSION_CURRENT;
  public static final Integer UNIQUE_NONE = ContentConstants.UNIQUE_NONE;

  private Long id;
  private String uuid;
  private String name;
  private String description;
  private Long parent;
  private Integer type;
  private Integer subtype;
  private Set<String> authors = new LinkedHashSet<>();
  private boolean active = true;
  private boolean temporary;
  private long createdTs;
  private long modifiedTs;

  protected Content(Integer type, Integer subtype) {
    this.type = type;
    this.subtype = subtype;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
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

  public String getDisplayName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  /** One of the {@code ContentConstants.TYPE_*} values. */
  public Integer getType() {
    return type;
  }

  public Integer getSubtype() {
    return subtype;
  }

  /** Usernames of the authors of this item. */
  public Set<String> getAuthors() {
    return authors;
  }

  /** False after a soft delete, until reactivated. */
  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /** A temporary item is removed by a delete of temporary documents; making it permanent clears this. */
  public boolean isTemporary() {
    return temporary;
  }

  public void setTemporary(boolean temporary) {
    this.temporary = temporary;
  }

  public long getCreatedTs() {
    return createdTs;
  }

  public void setCreatedTs(long createdTs) {
    this.createdTs = createdTs;
  }

  public long getModifiedTs() {
    return modifiedTs;
  }

  public void setModifiedTs(long modifiedTs) {
    this.modifiedTs = modifiedTs;
  }

  /** A detached copy (the stores hand out copies, never their own records). */
  public Content copy() {
    try {
      Content c = (Content) super.clone();
      c.authors = new LinkedHashSet<>(authors);
      return c;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + ", name=" + name + "]";
  }
}
