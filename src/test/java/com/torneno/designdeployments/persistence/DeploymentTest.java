/*
 * Checks the Deployment type and status enums and the admin-settings accessors without starting
 * any environment. Type predicates are compared as whole sets built by select, so a new type
 * matching a predicate changes the set and fails the test. The status checks tie isTerminal to
 * three running statuses and follow each fallback chain to its end.
 */
package com.torneno.designdeployments.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import com.torneno.designdeployments.persistence.Deployment.Status;
import com.torneno.designdeployments.persistence.Deployment.Type;

import org.junit.jupiter.api.Test;

class DeploymentTest {

  @Test
  void typePredicates() {
    for (Type t : Type.values()) {
      // Every type must be exactly one of incoming or outgoing.
      assertTrue(t.isIncoming() != t.isOutgoing(), t.name());
    }
    assertEquals(EnumSet.of(Type.INCOMING, Type.INCOMING_FROM_EXTERNAL_SYSTEM, Type.INCOMING_MANUAL, Type.INCOMING_MANUAL_ADMIN_SETTINGS),
        select(Type::isIncoming));
    assertEquals(EnumSet.of(Type.INCOMING_MANUAL, Type.INCOMING_MANUAL_ADMIN_SETTINGS, Type.OUTGOING_MANUAL,
        Type.OUTGOING_MANUAL_ADMIN_SETTINGS), select(Type::isManual));
    assertEquals(EnumSet.of(Type.INCOMING_FROM_EXTERNAL_SYSTEM, Type.OUTGOING_FROM_EXTERNAL_SYSTEM), select(Type::isExternal));
    assertEquals(EnumSet.of(Type.INCOMING_MANUAL_ADMIN_SETTINGS, Type.OUTGOING_MANUAL_ADMIN_SETTINGS),
        select(Type::isManualAdminWithoutPackage));
  }

  /**
   * Collects the types a predicate accepts, so the result compares directly with an EnumSet
   * literal.
   */
  private static EnumSet<Type> select(java.util.function.Predicate<Type> p) {
    EnumSet<Type> s = EnumSet.noneOf(Type.class);
    for (Type t : Type.values()) {
      if (p.test(t)) {
        s.add(t);
      }
    }
    return s;
  }

  @Test
  void statusPredicates() {
    // Exactly these three statuses are non-terminal; every other status must report terminal.
    EnumSet<Status> running = EnumSet.of(Status.PENDING_REVIEW, Status.IN_PROGRESS, Status.UNAVAILABLE);
    for (Status s : Status.values()) {
      assertEquals(!running.contains(s), s.isTerminal(), s.name());
      // every fallback chain ends in a base status that every peer knows
      Status last = s;
      // Walks fallbacks until a status with none is reached.
      while (last.getFallbackStatus() != null) {
        last = last.getFallbackStatus();
      }
      assertTrue(EnumSet.of(Status.FAILED, Status.COMPLETED, Status.REJECTED, Status.PENDING_REVIEW, Status.IN_PROGRESS,
          Status.UNAVAILABLE).contains(last), s.name());
    }
    assertEquals(Status.FAILED, Status.REVERTED.getFallbackStatus());
  }

  @Test
  void adminSettingsDocAndChildren() {
    // The admin-settings-only type answers its patch doc even though a secondary doc is set.
    Deployment settingsOnly = new Deployment.DeploymentBuilder().setType(Type.INCOMING_MANUAL_ADMIN_SETTINGS)
        .setPatchFileDoc(10L).setSecondaryPatchFileDoc(11L).build();
    assertEquals(10L, settingsOnly.getAdminSettingsDocId());
    Deployment withPackage = new Deployment.DeploymentBuilder().setType(Type.INCOMING_MANUAL).setPatchFileDoc(10L)
        .setSecondaryPatchFileDoc(11L).build();
    // With a package-carrying type the admin settings come from the secondary doc instead.
    assertEquals(11L, withPackage.getAdminSettingsDocId());
    Deployment plain = new Deployment.DeploymentBuilder().setType(Type.OUTGOING).setPatchFileDoc(10L).build();
    assertNull(plain.getAdminSettingsDocId());
    assertFalse(plain.hasAdminSettings());
    // A default-built deployment starts with empty app, plug-in, script and package collections
    // rather than null.
    assertTrue(plain.getDeploymentApps().isEmpty() && plain.getDeploymentPlugins().isEmpty()
        && plain.getDeploymentDbScripts().isEmpty() && plain.getPackages().isEmpty());
    // An empty second argument yields an empty result rather than an app.
    assertTrue(DeploymentApp.buildDeploymentApp("App", "", false).isEmpty());
  }
}
