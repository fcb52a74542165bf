// Host stand-in: the platform's role map of an application (users and groups per role).
package com.torneno.suiteapi.applications;

public class ApplicationRoleMap {
  private final String[] administrators;
  private final Long[] administratorGroups;
  private final String[] editors;
  private final Long[] editorGroups;
  private final String[] viewers;
  private final Long[] viewerGroups;

  public ApplicationRoleMap(String[] administrators, Long[] administratorGroups, String[] editors, Long[] editorGroups,
      String[] viewers, Long[] viewerGroups) {
    this.administrators = administrators;
    this.administratorGroups = administratorGroups;
    this.editors = editors;
    this.editorGroups = editorGroups;
    this.viewers = viewers;
    this.viewerGroups = viewerGroups;
  }

  /** Usernames of the administrators. */
  public String[] getAdministrators() {
    return administrators.clone();
  }

  /** Ids of the administrator groups. */
  public Long[] getAdministratorGroups() {
    return administratorGroups.clone();
  }

  public String[] getEditors() {
    return editors.clone();
  }

  public Long[] getEditorGroups() {
    return editorGroups.clone();
  }

  public String[] getViewers() {
    return viewers.clone();
  }

  public Long[] getViewerGroups() {
    return viewerGroups.clone();
  }
}
