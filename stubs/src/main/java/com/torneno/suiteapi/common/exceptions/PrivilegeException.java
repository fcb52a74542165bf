// Host stand-in: the platform's PrivilegeException.
package com.torneno.suiteapi.common.exceptions;

import com.torneno.exceptions.InsufficientPrivilegesException;

/**
 * A subtype of {@link InsufficientPrivilegesException}: the module declares only the latter where
 * a PrivilegeException can pass (UpsertPostDeploymentProcessReaction).
 */
public class PrivilegeException extends InsufficientPrivilegesException {
  public PrivilegeException(String message) {
    super(message);
  }
}
