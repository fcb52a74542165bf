// Host stand-in: the platform's application service (applications of the design-object store, with role lists and properties from the seed data).
package com.torneno.suiteapi.applications;

import com.torneno.ag.UserDirectory;
import com.torneno.host.DesignObjectStore;
import com.torneno.host.Settings;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name, uuid, id, prefix and administrators come from the design-object store (so imported
 * applications are found too). Editors, viewers, role groups and the stored properties (the
 * post-deployment process) are kept here, seeded from the seed data's "applications" (fields
 * "editors", "viewers" as usernames; optional "administratorGroups", "editorGroups",
 * "viewerGroups" as group ids; "postDeploymentProcess", "postDeploymentProcessParameter").
 * The applications are also content items of the content service.
 */
public class ApplicationService implements ContentService.ItemSource {
  private static final Logger LOG = LoggerFactory.getLogger(ApplicationService.class);

  private static final class Roles {
    final List<String> editors = new ArrayList<>();
    final List<String> viewers = new ArrayList<>();
    final List<Long> administratorGroups = new ArrayList<>();
    final List<Long> editorGroups = new ArrayList<>();
    final List<Long> viewerGroups = new ArrayList<>();
    final Map<String,String> properties = new HashMap<>();
  }

  protected final DesignObjectStore store;
  private final UserDirectory directory;
  private final Map<String,Roles> roles = new HashMap<>();

  public ApplicationService(DesignObjectStore store, UserDirectory directory, ContentService contentService, Settings settings) {
    this.store = store;
    this.directory = directory;
    for (JsonElement e : settings.seed("applications")) {
      JsonObject o = e.getAsJsonObject();
      Roles r = new Roles();
      strings(o.getAsJsonArray("editors"), r.editors);
      strings(o.getAsJsonArray("viewers"), r.viewers);
      longs(o.getAsJsonArray("administratorGroups"), r.administratorGroups);
      longs(o.getAsJsonArray("editorGroups"), r.editorGroups);
      longs(o.getAsJsonArray("viewerGroups"), r.viewerGroups);
      for (String key : new String[] {"postDeploymentProcess", "postDeploymentProcessParameter"}) {
        if (o.has(key) && !o.get(key).isJsonNull()) {
          r.properties.put(key, o.get(key).getAsString());
        }
      }
      roles.put(o.get("uuid").getAsString(), r);
    }
    if (contentService != null) {
      contentService.addSource(this);
    }
  }

  private static void strings(JsonArray a, List<String> out) {
    if (a != null) {
      a.forEach(e -> out.add(e.getAsString()));
    }
  }

  private static void longs(JsonArray a, List<Long> out) {
    if (a != null) {
      a.forEach(e -> out.add(e.getAsLong()));
    }
  }

  private synchronized Roles rolesOf(String uuid) {
    return roles.computeIfAbsent(uuid, u -> new Roles());
  }

  /** The application record as an Application (without role set). */
  protected Application toApplication(DesignObjectStore.Application record) {
    Roles r = rolesOf(record.uuid);
    Application app = new Application();
    app.setId(record.id);
    app.setUuid(record.uuid);
    app.setName(record.name);
    app.setPrefix(record.prefix);
    synchronized (this) {
      app.setRoleMap(new ApplicationRoleMap(record.administrators.toArray(new String[0]),
          r.administratorGroups.toArray(new Long[0]), r.editors.toArray(new String[0]), r.editorGroups.toArray(new Long[0]),
          r.viewers.toArray(new String[0]), r.viewerGroups.toArray(new Long[0])));
      r.properties.forEach(app::setProperty);
    }
    return app;
  }

  private DesignObjectStore.Application record(Long id) {
    if (id == null) {
      return null;
    }
    for (DesignObjectStore.Application a : store.getApplications()) {
      if (a.id == id) {
        return a;
      }
    }
    return null;
  }

  protected static String currentUsername() {
    try {
      return SpringSecurityContextHelper.getCurrentUsername();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The rights of the user on the application: administrator, editor, viewer (a system administrator has all). */
  protected ApplicationRoleSet roleSetOf(Application app, String username) {
    if (username == null) {
      return new ApplicationRoleSet(false, false, false);
    }
    if (directory.isSysAdmin(username) || username.equalsIgnoreCase(SpringSecurityContextHelper.getAdministratorUsername())) {
      return new ApplicationRoleSet(true, true, true);
    }
    ApplicationRoleMap m = app.getRoleMap();
    boolean admin = holds(username, m.getAdministrators(), m.getAdministratorGroups());
    boolean edit = admin || holds(username, m.getEditors(), m.getEditorGroups());
    boolean view = edit || holds(username, m.getViewers(), m.getViewerGroups());
    return new ApplicationRoleSet(admin, edit, view);
  }

  private boolean holds(String username, String[] users, Long[] groups) {
    for (String u : users) {
      if (u.equalsIgnoreCase(username)) {
        return true;
      }
    }
    for (Long g : groups) {
      if (directory.isMember(username, g)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the current user may see the application (always, when no user is set: the platform itself). */
  protected boolean canCurrentUserView(Application app) {
    String user = currentUsername();
    return user == null || roleSetOf(app, user).getCanView();
  }

  public Application getApplicationByUuid(String uuid) throws ApplicationNotFoundException, PrivilegeException {
    DesignObjectStore.Application record = uuid == null ? null : store.getApplication(uuid);
    if (record == null) {
      throw new ApplicationNotFoundException("No application with uuid " + uuid);
    }
    Application app = toApplication(record);
    if (!canCurrentUserView(app)) {
      throw new PrivilegeException("The user " + currentUsername() + " may not see the application " + uuid);
    }
    return app;
  }

  /** Role map of the application with that id. */
  public ApplicationRoleMap getRoleMap(Long id) throws ApplicationNotFoundException {
    DesignObjectStore.Application record = record(id);
    if (record == null) {
      throw new ApplicationNotFoundException("No application with id " + id);
    }
    return toApplication(record).getRoleMap();
  }

  /**
   * One page ({@code batch} -1 = all) of the applications the current user may see, sorted by the
   * column (name, else id). {@code includeAll} has nothing more to add: there are no hidden system
   * applications here.
   */
  public ResultPage getApplicationsPaging(int start, int batch, Integer sortColumn, Integer sortOrder, boolean includeAll) {
    List<Application> apps = new ArrayList<>();
    for (DesignObjectStore.Application record : store.getApplications()) {
      Application app = toApplication(record);
      if (canCurrentUserView(app)) {
        apps.add(app);
      }
    }
    Comparator<Application> order = Application.COLUMN_NAME.equals(sortColumn)
        ? Comparator.comparing(Application::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
        : Comparator.comparing(Application::getId);
    if (sortOrder != null && !sortOrder.equals(Constants.SORT_ORDER_ASCENDING)) {
      order = order.reversed();
    }
    apps.sort(order);
    int from = Math.min(Math.max(start, 0), apps.size());
    int to = batch < 0 ? apps.size() : Math.min(apps.size(), from + batch);
    return new ResultPage(apps.subList(from, to).toArray(new Application[0]));
  }

  /** Stores the application's properties (its name, prefix and administrators belong to the design-object store). */
  protected void saveProperties(Application app) throws ApplicationNotFoundException {
    if (app.getUuid() == null || store.getApplication(app.getUuid()) == null) {
      throw new ApplicationNotFoundException("No application with uuid " + app.getUuid());
    }
    Roles r = rolesOf(app.getUuid());
    synchronized (this) {
      r.properties.clear();
      r.properties.putAll(app.getProperties());
    }
    LOG.info("Saved the application {} ({}): {}", app.getName(), app.getUuid(), app.getProperties());
  }

  @Override
  public Content getItem(Long id) {
    DesignObjectStore.Application record = record(id);
    return record == null ? null : toApplication(record);
  }

  @Override
  public Long getItemId(String uuid) {
    DesignObjectStore.Application record = store.getApplication(uuid);
    return record == null ? null : record.id;
  }
}
