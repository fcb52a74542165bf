// Host stand-in: the platform's error codes with their (English) message texts.
package com.torneno.suiteapi.common.exceptions;

/**
 * Each code's {@link #toString()} is the code string stored on deployment events and returned to
 * expressions; the message text takes {@code MessageFormat} arguments.
 */
public enum ErrorCode {
  APPLICATION_INSUFFICIENT_PRIVILEGES("You do not have sufficient privileges to administer this application."),
  DESIGN_DEPLOYMENT_DDL_SQL_EXCEPTION("A database script of the deployment failed: {0}"),
  DESIGN_DEPLOYMENT_DEPLOY_PLUGINS_DISABLED("This environment does not allow the deployment of plug-ins."),
  DESIGN_DEPLOYMENT_DISABLED("This environment does not accept deployments."),
  DESIGN_DEPLOYMENT_EXECUTE_DB_SCRIPTS_DISABLED("This environment does not allow database scripts to run during deployments."),
  DESIGN_DEPLOYMENT_GENERIC_EXCEPTION("An error occurred while processing the deployment."),
  DESIGN_DEPLOYMENT_IMPORT_EXCEPTION("The deployment package could not be imported."),
  DESIGN_DEPLOYMENT_INSUFFICIENT_PRIVILEGES("You do not have sufficient privileges to view this deployment."),
  DESIGN_DEPLOYMENT_INVALID_ICF_EXCEPTION("The import customization file of the deployment is not valid."),
  DESIGN_DEPLOYMENT_INVALID_LOG_EXCEPTION("The deployment log could not be written."),
  DESIGN_DEPLOYMENT_INVALID_PACKAGE_EXCEPTION("The deployment package is not valid."),
  DESIGN_DEPLOYMENT_INVALID_SECONDARY_PACKAGE_EXCEPTION("The admin console settings package of the deployment is not valid."),
  DESIGN_DEPLOYMENT_INVALID_STATUS_UPDATE("The deployment status update is not valid."),
  DESIGN_DEPLOYMENT_MESSAGE_EXCEPTION("The deployment message could not be processed."),
  DESIGN_DEPLOYMENT_MULTIPLE_DATA_SOURCES("The database scripts of deployment {0} name more than one data source."),
  DESIGN_DEPLOYMENT_NO_DATA("Deployment {0} has no data to deploy."),
  DESIGN_DEPLOYMENT_NO_DATA_INCLUDING_ADMIN("Deployment {0} has neither a package nor admin console settings to deploy."),
  DESIGN_DEPLOYMENT_REUSE_INSUFFICIENT_PRIVILEGES("You do not have sufficient privileges to deploy this deployment again."),
  DESIGN_DEPLOYMENT_REVIEW_INSUFFICIENT_PRIVILEGES("You do not have sufficient privileges to review this deployment."),
  DESIGN_DEPLOYMENT_TIMEOUT("The connected environment did not answer in time."),
  DESIGN_DEPLOYMENT_UNSUPPORTED_TYPE("This function does not support manual deployments."),
  EE_PROPERTY_NOT_AVAILABLE("The property \"{0}\" is not available."),
  GENERIC_RUNTIME_ERROR("An unexpected error occurred: {0}"),
  INVALID_DOCUMENT("The document is not valid."),
  INVALID_PM("The process model is not valid."),
  PROCESS_MODEL_INSUFFICIENT_PRIVILEGES("You do not have sufficient privileges to view this process model.");

  private final String pattern;

  ErrorCode(String pattern) {
    this.pattern = pattern;
  }

  public String getMessage(LocaleFormatter formatter) {
    return formatter.format(pattern, new Object[0]);
  }

  public String getMessage(LocaleFormatter formatter, Object[] args) {
    return formatter.format(pattern, args);
  }
}
