/*
 * Holds the applications whose names match a text, split into two lists, and stores each as a
 * frozen copy so later changes to the lists passed in never show through the getters.
 */
package com.torneno.designdeployments.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Applications whose name matches a text: those starting with it and those containing it further on. */
public class AppMatches {
  private final List<DeploymentHistoryView.Application> matchesAtStart;
  private final List<DeploymentHistoryView.Application> matchesBeyondStart;

  /**
   * Each list is copied before it is wrapped, so the caller keeps sole ownership of its own list
   * and a null list throws NullPointerException here.
   */
  public AppMatches(List<DeploymentHistoryView.Application> matchesAtStart, List<DeploymentHistoryView.Application> matchesBeyondStart) {
    this.matchesAtStart = Collections.unmodifiableList(new ArrayList<>(matchesAtStart));
    this.matchesBeyondStart = Collections.unmodifiableList(new ArrayList<>(matchesBeyondStart));
  }

  /**
   * The returned collection is read-only, and adding or removing through it throws
   * UnsupportedOperationException.
   */
  public Collection<DeploymentHistoryView.Application> getMatchesAtStart() {
    return matchesAtStart;
  }

  public Collection<DeploymentHistoryView.Application> getMatchesBeyondStart() {
    return matchesBeyondStart;
  }
}
