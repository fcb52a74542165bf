/*
 * In-memory history queries over the deployments of one store. queryDeploymentHistory filters all
 * deployments first by visibility and then by criteria, sorts the full result and slices one page
 * before turning each deployment into a view. A criterion is checked recursively through matches.
 * matches reads a named value with field, which looks it up in FIELDS and normalizes it, then
 * compares it through test, textTest, equal and compare. The application lookups rebuild their map
 * from every deployment on each call. FIELDS is the only shared state and is filled once in the
 * static initializer.
 */
package com.torneno.designdeployments.service;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.Criteria;
import com.torneno.designdeployments.persistence.AppMatches;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.designdeployments.service.DeploymentServiceSecurity.Role;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

/**
 * The history queries over the deployments of an {@link InMemoryDeploymentService}. Criteria and
 * sorts name the properties of {@link DeploymentHistoryView} (and a few aliases, see FIELDS);
 * {@code apps}/{@code appUuid} and {@code appName} are lists, which match when any element does.
 */
public class InMemoryDeploymentHistoryService implements DeploymentHistoryService {
  /**
   * Maps a query or sort field name to a getter. Several names map to the same getter, and any
   * name not listed here makes field() throw.
   */
  private static final Map<String,Function<Deployment,Object>> FIELDS = new LinkedHashMap<>();

  static {
    FIELDS.put("id", Deployment::getId);
    FIELDS.put("uuid", Deployment::getUuid);
    FIELDS.put("name", Deployment::getName);
    FIELDS.put("description", Deployment::getDescription);
    FIELDS.put("type", Deployment::getType);
    FIELDS.put("status", Deployment::getStatus);
    FIELDS.put("remoteEnvId", Deployment::getRemoteEnvId);
    FIELDS.put("userUuid", Deployment::getRequesterUuid);
    FIELDS.put("requesterUuid", Deployment::getRequesterUuid);
    FIELDS.put("auditUuid", Deployment::getAuditUuid);
    FIELDS.put("patchDocId", Deployment::getPatchFileDoc);
    FIELDS.put("createdTs", Deployment::getCreatedTs);
    FIELDS.put("createdTsMs", Deployment::getCreatedTs);
    FIELDS.put("inspectResultsWrapperDocId", Deployment::getInspectResultsWrapperDocId);
    // Application uuids are listed in the deployment's own application order, which keeps the
    // toString sort key stable.
    FIELDS.put("apps", d -> d.getDeploymentApps().stream().map(DeploymentApp::getAppUuid).collect(Collectors.toList()));
    // The aliases reuse the same function object as "apps", so all of them give identical values.
    FIELDS.put("appUuid", FIELDS.get("apps"));
    FIELDS.put("apps.appUuid", FIELDS.get("apps"));
    FIELDS.put("appName", d -> d.getDeploymentApps().stream().map(DeploymentApp::getAppName).collect(Collectors.toList()));
    FIELDS.put("apps.appName", FIELDS.get("appName"));
  }

  private final InMemoryDeploymentService store;

  public InMemoryDeploymentHistoryService(InMemoryDeploymentService store) {
    this.store = store;
  }

  @Override
  public DataSubset<DeploymentHistoryView, String> queryDeploymentHistory(Criteria criteria, PagingInfo pagingInfo,
      Set<String> visibleAppUuids, boolean includeReviewProperties, boolean unusedFlag) {
    // Visibility is checked before the criteria, and a null criteria means no filtering at all.
    List<Deployment> matches = store.getAllDeployments().stream()
        .filter(d -> isVisible(d, visibleAppUuids))
        .filter(d -> criteria == null || matches(criteria, d))
        .collect(Collectors.toList());
    // The whole result is sorted before slicing, so consecutive pages do not overlap as long as
    // the data does not change.
    matches.sort(comparator(pagingInfo.getSort()));
    // A negative start is clamped to 0.
    int start = Math.max(0, pagingInfo.getStartIndex());
    // A negative batch size means all remaining rows. The sum is done in long so that a start plus
    // batch above Integer.MAX_VALUE cannot overflow; for example, 25 matches, start 20 and batch
    // 10 give end 25.
    int end = pagingInfo.getBatchSize() < 0 ? matches.size() : (int) Math.min(matches.size(), (long) start + pagingInfo.getBatchSize());
    // subList would throw for a start past the end, so that case returns an empty page. For
    // example, start 30 with 25 matches gives no rows while the total count stays 25.
    List<Deployment> page = start >= matches.size() ? Collections.emptyList() : matches.subList(start, end);
    List<DeploymentHistoryView> rows = new ArrayList<>();
    for (Deployment d : page) {
      rows.add(toView(d, includeReviewProperties));
    }
    List<String> uuids = page.stream().map(Deployment::getUuid).collect(Collectors.toList());
    // The total is the full match count, not the page size, and uuids lists the identifiers in the
    // same order as rows.
    return new DataSubsetImpl<>(pagingInfo, matches.size(), rows, uuids);
  }

  @Override
  public Collection<DeploymentHistoryView.Application> getAppsByUuid(List<String> uuids) {
    Map<String,DeploymentHistoryView.Application> apps = deployedApps();
    // distinct turns duplicate input uuids into one application, unknown uuids are dropped, and
    // the result follows the input order.
    return uuids.stream().distinct().map(apps::get).filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Override
  public AppMatches getMatchingAppsByName(String userInput, Set<String> visibleAppUuids) {
    // A null input becomes empty text, which every name starts with, so every named application
    // that is not visible lands in atStart.
    String text = userInput == null ? "" : userInput.toLowerCase(Locale.ROOT);
    List<DeploymentHistoryView.Application> atStart = new ArrayList<>();
    List<DeploymentHistoryView.Application> beyondStart = new ArrayList<>();
    for (DeploymentHistoryView.Application app : deployedApps().values()) {
      // Applications without a name are skipped, and so are the ones already visible. A null
      // visible set excludes nothing.
      if (app.getAppName() == null || visibleAppUuids != null && visibleAppUuids.contains(app.getAppUuid())) {
        continue;
      }
      String name = app.getAppName().toLowerCase(Locale.ROOT);
      // The prefix test runs first, so each application lands in only one list. With "pay",
      // "Payroll" goes to atStart and "Expay" to beyondStart.
      if (name.startsWith(text)) {
        atStart.add(app);
      } else if (name.contains(text)) {
        beyondStart.add(app);
      }
    }
    return new AppMatches(atStart, beyondStart);
  }

  @Override
  public List<Deployment> getDeploymentsByUuids(List<String> uuids) {
    // Same rules as getAppsByUuid: duplicates collapse, and uuids the store does not know are
    // dropped.
    return uuids.stream().distinct().map(store::get).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /** Each deployed application once, by uuid, with the name of its latest deployment. */
  private Map<String,DeploymentHistoryView.Application> deployedApps() {
    Map<String,DeploymentHistoryView.Application> apps = new LinkedHashMap<>();
    for (Deployment d : store.getAllDeployments()) {
      for (DeploymentApp app : d.getDeploymentApps()) {
        // put keeps the key's first position but replaces the value, so the name kept is the one
        // from the last deployment in the store's iteration order.
        apps.put(app.getAppUuid(), new DeploymentHistoryView.Application(app.getAppUuid(), app.getAppName()));
      }
    }
    return apps;
  }

  private boolean isVisible(Deployment d, Set<String> visibleAppUuids) {
    // A null set means the caller places no application restriction.
    if (visibleAppUuids == null) {
      return true;
    }
    // A deployment with no applications cannot match the set, so the store's role check decides
    // instead, and VIEWER or higher is enough.
    if (d.getDeploymentApps().isEmpty()) {
      return store.getAccessLevelRole(d).isAtLeast(Role.VIEWER);
    }
    // One visible application is enough for the whole deployment to show.
    return d.getDeploymentApps().stream().anyMatch(app -> visibleAppUuids.contains(app.getAppUuid()));
  }

  private DeploymentHistoryView toView(Deployment d, boolean includeReviewProperties) {
    List<DeploymentHistoryView.Application> apps = d.getDeploymentApps().stream()
        .map(app -> new DeploymentHistoryView.Application(app.getAppUuid(), app.getAppName()))
        .collect(Collectors.toList());
    String reviewerUuid = null;
    Long reviewedTs = null;
    if (includeReviewProperties) {
      DeploymentEvent reviewed = store.getDeploymentEventByName(d.getId(), DeploymentEvent.EventName.REVIEWED);
      // Only a finished review counts. A latest REVIEWED event with any other status leaves both
      // review properties null.
      if (reviewed != null && (reviewed.getStatus() == DeploymentEvent.EventStatus.SUCCESSFUL
          || reviewed.getStatus() == DeploymentEvent.EventStatus.REJECTED)) {
        reviewerUuid = reviewed.getEventPerformerUuid();
        reviewedTs = reviewed.getTimestamp();
      }
    }
    return new DeploymentHistoryView(d, apps, reviewerUuid, reviewedTs);
  }

  private static Object field(Deployment d, String name) {
    Function<Deployment,Object> getter = FIELDS.get(name);
    // An unknown field name makes the whole query fail rather than match nothing.
    if (getter == null) {
      throw new IllegalArgumentException("The deployment history has no field " + name);
    }
    return normalize(getter.apply(d));
  }

  /** Enums by name, dates as epoch milliseconds, arrays as lists. */
  private static Object normalize(Object v) {
    // Field values and filter values go through the same normalization, so an enum on either side
    // compares with a string such as "IN_PROGRESS".
    if (v instanceof Enum) {
      return ((Enum<?>) v).name();
    }
    if (v instanceof Date) {
      return ((Date) v).getTime();
    }
    // Arrays are converted element by element, recursively, so nested enums and dates are
    // normalized too.
    if (v != null && v.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < Array.getLength(v); i++) {
        list.add(normalize(Array.get(v, i)));
      }
      return list;
    }
    if (v instanceof Collection) {
      return ((Collection<?>) v).stream().map(InMemoryDeploymentHistoryService::normalize).collect(Collectors.toList());
    }
    return v;
  }

  static boolean matches(Criteria criteria, Deployment d) {
    if (criteria instanceof Criteria.LogicalExpression) {
      Criteria.LogicalExpression e = (Criteria.LogicalExpression) criteria;
      // AND needs every condition to hold and any other operator needs one. An empty AND is
      // therefore true and an empty OR is false.
      return e.getOperator() == Criteria.LogicalOperator.AND ? e.getConditions().stream().allMatch(c -> matches(c, d))
          : e.getConditions().stream().anyMatch(c -> matches(c, d));
    }
    // Anything that is not a LogicalExpression is treated as a Filter.
    Criteria.Filter f = (Criteria.Filter) criteria;
    Object actual = field(d, f.getField());
    // For list fields, IS_NULL means there are no applications. The negative operators need every
    // element to pass, so NOT_EQUALS x drops any deployment that contains x, while the other
    // operators need only one element to match.
    if (actual instanceof List) {
      List<?> elements = (List<?>) actual;
      switch (f.getOperator()) {
        case IS_NULL:
          return elements.isEmpty();
        case NOT_NULL:
          return !elements.isEmpty();
        case NOT_EQUALS: case NOT_IN: case NOT_STARTS_WITH: case NOT_ENDS_WITH: case NOT_INCLUDES:
          return elements.stream().allMatch(e -> test(f.getOperator(), e, normalize(f.getValue())));
        default:
          return elements.stream().anyMatch(e -> test(f.getOperator(), e, normalize(f.getValue())));
      }
    }
    return test(f.getOperator(), actual, normalize(f.getValue()));
  }

  private static boolean test(Criteria.Operator op, Object actual, Object expected) {
    switch (op) {
      case IS_NULL:
        return actual == null;
      case NOT_NULL:
        return actual != null;
      case EQUALS:
        return equal(actual, expected);
      case NOT_EQUALS:
        return !equal(actual, expected);
      case IN:
        // A single expected value acts as a one-element list.
        return asList(expected).stream().anyMatch(e -> equal(actual, e));
      case NOT_IN:
        return asList(expected).stream().noneMatch(e -> equal(actual, e));
      case GREATER_THAN:
        // A null actual value never passes an ordering comparison.
        return actual != null && compare(actual, expected) > 0;
      case GREATER_THAN_OR_EQUAL:
        return actual != null && compare(actual, expected) >= 0;
      case LESS_THAN:
        return actual != null && compare(actual, expected) < 0;
      case LESS_THAN_OR_EQUAL:
        return actual != null && compare(actual, expected) <= 0;
      case BETWEEN:
        List<Object> bounds = asList(expected);
        // Both bounds are inclusive and exactly two are needed. With bounds [10, 20], the values
        // 10 and 20 pass and 21 fails.
        return actual != null && bounds.size() == 2 && compare(actual, bounds.get(0)) >= 0 && compare(actual, bounds.get(1)) <= 0;
      default:
        return textTest(op, actual, expected);
    }
  }

  private static boolean textTest(Criteria.Operator op, Object actual, Object expected) {
    // The text operators compare the lower-cased toString form, and null counts as empty text. A
    // null actual with expected "a" therefore passes NOT_INCLUDES.
    String a = actual == null ? "" : actual.toString().toLowerCase(Locale.ROOT);
    String e = expected == null ? "" : expected.toString().toLowerCase(Locale.ROOT);
    switch (op) {
      case STARTS_WITH:
        return a.startsWith(e);
      case NOT_STARTS_WITH:
        return !a.startsWith(e);
      case ENDS_WITH:
        return a.endsWith(e);
      case NOT_ENDS_WITH:
        return !a.endsWith(e);
      case INCLUDES:
        return a.contains(e);
      case NOT_INCLUDES:
        return !a.contains(e);
      default:
        // Reached for any operator handled neither here nor in test.
        throw new IllegalArgumentException("Unsupported operator " + op);
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Object> asList(Object v) {
    return v instanceof List ? (List<Object>) v : Collections.singletonList(v);
  }

  private static boolean equal(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      // Numbers are compared as doubles, so Long 5, Integer 5 and 5.0 are all equal.
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
    }
    // A number and a string are compared by their text, so 5 equals "5" but not "5.0".
    if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
      return Objects.equals(a.toString(), b.toString());
    }
    return Objects.equals(a, b);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b) {
    // A null expected value counts as smaller, so GREATER_THAN null holds for every non-null
    // actual value.
    if (b == null) {
      return 1;
    }
    if (a instanceof Number && b instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    if (a instanceof String || b instanceof String) {
      // If either side is a string, both are compared as text ignoring case, which orders digits
      // by character: 10 sorts before "9".
      return a.toString().compareToIgnoreCase(b.toString());
    }
    // Otherwise the natural ordering applies, and values of unlike types raise ClassCastException.
    return ((Comparable) a).compareTo(b);
  }

  /** By the sorts in order (nulls first ascending), then newest first. */
  private static Comparator<Deployment> comparator(List<SortInfo> sorts) {
    Comparator<Deployment> result = null;
    for (SortInfo sort : sorts) {
      String name = sort.getField();
      Comparator<Deployment> c = (x, y) -> {
        Object a = field(x, name);
        Object b = field(y, name);
        if (a == null || b == null) {
          // Nulls sort first here. reversed() flips this, so a descending sort puts nulls last.
          return a == null ? (b == null ? 0 : -1) : 1;
        }
        // List fields sort by their toString form, for example "[a, b]".
        return compare(a instanceof List ? a.toString() : a, b instanceof List ? b.toString() : b);
      };
      c = sort.isAscending() ? c : c.reversed();
      // Each later sort only breaks ties left by the earlier ones.
      result = result == null ? c : result.thenComparing(c);
    }
    // Ties are broken by the higher id first, which gives a fixed order among deployments with
    // distinct ids.
    Comparator<Deployment> newestFirst = Comparator.comparing(Deployment::getId).reversed();
    return result == null ? newestFirst : result.thenComparing(newestFirst);
  }
}
