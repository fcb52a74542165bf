// Host stand-in: the platform's helper through which portal publishing reports messages and portal statuses.
package com.torneno.portals;

import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.ix.diagnostics.Diagnostic;

import java.util.Locale;

/** Messages are looked up by key with {@link #getMessage} and written with {@link #logMessage}. */
public abstract class LogAndStatusHelper {

  public abstract String getMessage(String messageKey, Object... args);

  public abstract void logMessage(Diagnostic.Level level, String message);

  public abstract void onFailure(String messageKey, Exception e);

  public abstract Locale getLocale();

  /** Writes an ERROR message about the exception. */
  public void logErrorMessage(Exception e, String message) {
    logMessage(Diagnostic.Level.ERROR, message + ": " + e);
  }

  public void logMessageKey(Diagnostic.Level level, String messageKey, Object... args) {
    logMessage(level, getMessage(messageKey, args));
  }

  /** The message about one deployment portal. */
  public void logMessageKey(DeploymentPortal deploymentPortal, Diagnostic.Level level, String messageKey, Object... args) {
    logMessage(level, getMessage(messageKey, args));
  }

  /** Sets the portal's status and writes the message at ERROR level. */
  public void logErrorAndSetStatus(DeploymentPortal deploymentPortal, DeploymentPortalStatus status, String messageKey,
    Object... args) {
    deploymentPortal.setDeploymentPortalStatus(status);
    logMessage(Diagnostic.Level.ERROR, getMessage(messageKey, args));
  }

  /** Sets the portal's status and writes the message with the exception at ERROR level. */
  public void logErrorAndSetStatusForError(Exception e, DeploymentPortal deploymentPortal, DeploymentPortalStatus status,
    String messageKey, Object... args) {
    deploymentPortal.setDeploymentPortalStatus(status);
    logErrorMessage(e, getMessage(messageKey, args));
  }
}
