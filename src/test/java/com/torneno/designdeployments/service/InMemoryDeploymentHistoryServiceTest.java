/*
 * Tests InMemoryDeploymentHistoryService over an InMemoryDeploymentService store, borrowing the
 * Users security and the deployment builder from InMemoryDeploymentServiceTest. The constructor
 * seeds five deployments across three applications. JUnit builds a new instance for each test
 * method, so every test starts from this same store. History queries take criteria, paging, the
 * set of visible app uuids and two flags. The tests show that the first flag adds reviewer data
 * and that the app set limits which deployments are returned. App lookups by name or uuid read the
 * application names of the same seeded deployments.
 */
package com.torneno.designdeployments.service;

import static com.torneno.common.query.Criteria.Operator.IN;
import static com.torneno.common.query.Criteria.Operator.STARTS_WITH;
import static com.torneno.common.query.Criteria.Operator.EQUALS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.torneno.common.query.Criteria;
import com.torneno.designdeployments.persistence.AppMatches;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import org.junit.jupiter.api.Test;

class InMemoryDeploymentHistoryServiceTest {
  /**
   * Only its security() is used; no username is set.
   */
  final InMemoryDeploymentServiceTest.Users users = new InMemoryDeploymentServiceTest.Users();
  final InMemoryDeploymentService store = new InMemoryDeploymentService(users.security());
  final InMemoryDeploymentHistoryService history = new InMemoryDeploymentHistoryService(store);

  /**
   * Seeds a1 with alpha and beta, a2 with gamma and alps, and a3 with delta; deployment() sets the
   * name to the uuid, so names double as uuids.
   */
  InMemoryDeploymentHistoryServiceTest() {
    add("alpha", Deployment.Type.INCOMING, "a1", "Sales Hub");
    add("beta", Deployment.Type.OUTGOING, "a1", "Sales Hub");
    add("gamma", Deployment.Type.INCOMING, "a2", "Human Resources");
    add("delta", Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM, "a3", "Wholesale");
    add("alps", Deployment.Type.INCOMING, "a2", "Human Resources");
  }

  private void add(String name, Deployment.Type type, String appUuid, String appName) {
    // Requester is null because these tests check no privileges.
    store.create(InMemoryDeploymentServiceTest.deployment(name, type, null, appUuid, appName));
  }

  private List<String> names(DataSubset<DeploymentHistoryView, String> page) {
    return page.getData().stream().map(DeploymentHistoryView::getName).collect(Collectors.toList());
  }

  @Test
  void queryFiltersSortsAndPages() {
    // IN compares type names as strings; alpha, gamma, delta and alps match and the outgoing beta
    // does not.
    Criteria incoming = Criteria.filter("type", IN, List.of("INCOMING", "INCOMING_FROM_EXTERNAL_SYSTEM"));
    // Start 0, size 2, ascending by name: the four incoming sort as alpha, alps, delta, gamma, so
    // the first page is alpha, alps.
    PagingInfo byName = new PagingInfo(0, 2, List.of(new SortInfo("name", true)));
    Set<String> all = Set.of("a1", "a2", "a3");

    DataSubset<DeploymentHistoryView, String> first = history.queryDeploymentHistory(incoming, byName, all, false, false);
    // The total counts every match, not just the two on the page.
    assertEquals(4, first.getTotalCount());
    assertEquals(List.of("alpha", "alps"), names(first));
    // Identifiers are uuids, which equal the names here.
    assertEquals(List.of("alpha", "alps"), first.getIdentifiers());
    // Start 2 with the same sort gives the rest, delta and gamma, and the page reports startIndex
    // 2.
    DataSubset<DeploymentHistoryView, String> second = history.queryDeploymentHistory(incoming,
        new PagingInfo(2, 2, byName.getSort()), all, false, false);
    assertEquals(List.of("delta", "gamma"), names(second));
    assertEquals(2, second.getStartIndex());

    // "AL" matches the lowercase alpha and alps, so STARTS_WITH ignores case; the OR with app a3
    // adds delta, and the AND keeps only incoming ones.
    Criteria either = Criteria.and(incoming, Criteria.or(Criteria.filter("name", STARTS_WITH, "AL"),
        Criteria.filter("appUuid", EQUALS, "a3")));
    PagingInfo allByNameDescending = new PagingInfo(0, PagingInfo.BATCH_SIZE_ALL, List.of(new SortInfo("name", false)));
    // BATCH_SIZE_ALL returns every match in one page; descending order gives delta, alps, alpha.
    assertEquals(List.of("delta", "alps", "alpha"), names(history.queryDeploymentHistory(either, allByNameDescending, all, false, false)));
    // only deployments of visible applications
    assertEquals(List.of("delta", "beta", "alpha"), names(history.queryDeploymentHistory(null, allByNameDescending, Set.of("a1", "a3"), false, false)));
  }

  @Test
  void reviewPropertiesOnlyWhenAsked() {
    // The store returns a copy, which only serves here to attach the event.
    Deployment gamma = store.get("gamma");
    // A successful REVIEWED event whose performer uuid is read back as reviewer uuid.
    DeploymentEvent reviewed = DeploymentEvent.successEventBuilder(DeploymentEvent.EventName.REVIEWED, gamma)
        .setEventPerformerUuid("uuid-rev").build();
    store.createDeploymentEvent(gamma, reviewed);
    Criteria onlyGamma = Criteria.filter("uuid", EQUALS, "gamma");
    PagingInfo paging = new PagingInfo(0, 10);
    // With the first flag true the reviewer uuid is filled; with false it stays null; a null
    // visible-app set still returns gamma.
    assertEquals("uuid-rev", history.queryDeploymentHistory(onlyGamma, paging, null, true, false).getData().get(0).getReviewerUuid());
    assertNull(history.queryDeploymentHistory(onlyGamma, paging, null, false, false).getData().get(0).getReviewerUuid());
  }

  @Test
  void appMatchesByNameIgnoringCase() {
    // "sale" matches "Sales Hub" at the start of the name and "Wholesale" further in; "Human
    // Resources" matches neither.
    AppMatches matches = history.getMatchingAppsByName("sale", Set.of());
    assertEquals(List.of("Sales Hub"), appNames(matches.getMatchesAtStart()));
    assertEquals(List.of("Wholesale"), appNames(matches.getMatchesBeyondStart()));
    // The upper-case query matches the same way, but with a1 in the set, Sales Hub is left out of
    // the matches.
    AppMatches withoutVisible = history.getMatchingAppsByName("SALE", Set.of("a1"));
    assertEquals(List.of(), appNames(withoutVisible.getMatchesAtStart()));
    // The unknown uuid "nope" is skipped, and a2 appears once though two deployments belong to it.
    assertEquals(List.of("Human Resources"), appNames(history.getAppsByUuid(List.of("a2", "nope"))));
  }

  private static List<String> appNames(java.util.Collection<DeploymentHistoryView.Application> apps) {
    return apps.stream().map(DeploymentHistoryView.Application::getAppName).collect(Collectors.toList());
  }
}
