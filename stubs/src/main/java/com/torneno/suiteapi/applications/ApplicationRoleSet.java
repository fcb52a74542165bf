// Host stand-in: the platform's role set of an application (what the current user may do with it).
package com.torneno.suiteapi.applications;

public class ApplicationRoleSet {
  private final Boolean canAdministrate;
  private final Boolean canEdit;
  private final Boolean canView;

  public ApplicationRoleSet(boolean canAdministrate, boolean canEdit, boolean canView) {
    this.canAdministrate = canAdministrate;
    this.canEdit = canEdit;
    this.canView = canView;
  }

  public Boolean getCanAdministrate() {
    return canAdministrate;
  }

  public Boolean getCanEdit() {
    return canEdit;
  }

  public Boolean getCanView() {
    return canView;
  }
}
