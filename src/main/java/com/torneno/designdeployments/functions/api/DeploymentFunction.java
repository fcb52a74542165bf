/*
 * Answers a two-argument script function, a deployment UUID and a property name, with that one
 * property of a stored deployment as a script value. eval checks the argument count and the name,
 * records usage counters, maps the name to a bean property, then getDeploymentPropertyValue loads
 * the deployment. It reads the deployment from the per-context cache when present and otherwise
 * from the deployment service, and in both cases compares the caller's role with the role the
 * property needs. Decision, reviewer, source, target, package type and object counts are computed
 * from events, users, connected environments or the package document, while the remaining
 * properties are read reflectively from the Deployment bean. Manual deployments are rejected after
 * loading.
 */
package com.torneno.designdeployments.functions.api;

import com.torneno.applications.ImportDetails;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.core.API;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.IxPackageType;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DeploymentServiceSecurity.Role;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.AppianScriptingFunctionsCategory;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TypeClassResolver;
import com.torneno.util.AppianPropertyDescriptor;
import com.torneno.util.PropertyDescriptorStore;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

@AppianScriptingFunctionsCategory
public class DeploymentFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;
  /**
   * Identifier under which the function is exposed, in the SYS domain with the local name
   * deployment.
   */
  public static final Id FN_ID = new Id(Domain.SYS, "deployment");

  /**
   * Positional parameter names; property is also the keyword for which
   * getEnumSuggestionsForRuleInput offers the supported property list.
   */
  private static final String[] KEYWORDS = new String[] { "deploymentUuid", "property" };

  /**
   * Resource keys looked up in the design-deployments bundle for the caller's locale.
   */
  private static final String INSUFFICIENT_PRIVILEGES_FOR_PROPERTY_KEY = "deploymentFunction.insufficientPrivilegesForProperty";
  private static final String UNKNOWN_REMOTE_ENVIRONMENT_NAME_KEY = "deploymentFunction.unknownConnectedEnvironmentName";
  private static final String EXTERNAL_SYSTEM_NAME_KEY = "deploymentsTab.externalSystem";
  /**
   * Returned literally as the string result of objectsDeployed and objectsFailed when no import
   * details exist; it is not looked up in a bundle.
   */
  static final String UNKNOWN_VALUE_NAME_KEY = "Unknown (package did not deploy)";

  /**
   * Values of the decision property; each constant's name() is the returned text, so renaming a
   * constant changes what scripts receive.
   */
  private enum DecisionKind {
    PENDING,
    NOT_APPLICABLE,
    APPROVED,
    REJECTED
  }

  /**
   * Only these four user-friendly names differ from their Deployment bean property names; any
   * other name passes through getBeanPropertyName unchanged, e.g. name stays name.
   */
  private static final Map<String, String> USER_FRIENDLY_NAME_TO_PROPERTY_NAME_MAP = new ImmutableMap.Builder<String, String>()
      .put("customizationFileId", "envConfigDoc")
      .put("logId", "deploymentLogDocId")
      .put("objectsPackageId", "patchFileDoc")
      .put("pluginsPackageId", "pluginJarsDocId")
      .build();

  /**
   * Accepted second-argument values; those handled by the switch in getDeploymentPropertyValue
   * never reach the reflective read.
   */
  private static final String APPLICATIONS_PROPERTY = "applications";
  private static final String AUDIT_UUID = "auditUuid";
  private static final String CUSTOMIZATION_FILE_ID_PROPERTY = "customizationFileId";
  private static final String DATABASE_SCRIPTS_IDS_PROPERTY = "databaseScriptsIds";
  private static final String DECISION_PROPERTY = "decision";
  private static final String DESCRIPTION_PROPERTY = "description";
  private static final String LOG_ID_PROPERTY = "logId";
  private static final String NAME_PROPERTY = "name";
  private static final String OBJECTS_DEPLOYED_PROPERTY = "objectsDeployed";
  private static final String OBJECTS_FAILED_PROPERTY = "objectsFailed";
  private static final String OBJECTS_PACKAGE_ID_PROPERTY = "objectsPackageId";
  private static final String PACKAGE_TYPE_PROPERTY = "packageType";
  private static final String PLUGINS_PACKAGE_ID_PROPERTY = "pluginsPackageId";
  private static final String REQUESTER_PROPERTY = "requester";
  private static final String REVIEWER_COMMENT_PROPERTY = "reviewerComment";
  private static final String REVIEWER_PROPERTY = "reviewer";
  private static final String SOURCE_PROPERTY = "source";
  private static final String STATUS_PROPERTY = "status";
  private static final String TARGET_PROPERTY = "target";
  private static final String UUID_PROPERTY = "uuid";

  // User-friendly properties that are known to be supported.
  protected static final Set<String> UNCONDITIONALLY_SUPPORTED_PROPERTIES = ImmutableSet.of(
      APPLICATIONS_PROPERTY,
      AUDIT_UUID,
      CUSTOMIZATION_FILE_ID_PROPERTY,
      DATABASE_SCRIPTS_IDS_PROPERTY,
      DECISION_PROPERTY,
      DESCRIPTION_PROPERTY,
      LOG_ID_PROPERTY,
      NAME_PROPERTY,
      OBJECTS_DEPLOYED_PROPERTY,
      OBJECTS_FAILED_PROPERTY,
      OBJECTS_PACKAGE_ID_PROPERTY,
      PACKAGE_TYPE_PROPERTY,
      PLUGINS_PACKAGE_ID_PROPERTY,
      REQUESTER_PROPERTY,
      REVIEWER_COMMENT_PROPERTY,
      REVIEWER_PROPERTY,
      SOURCE_PROPERTY,
      STATUS_PROPERTY,
      TARGET_PROPERTY,
      UUID_PROPERTY
  );

  /**
   * Properties that need the EDITOR role; the other supported ones (decision, name, requester,
   * reviewer, reviewerComment, source, status, target) need only VIEWER.
   */
  private static final Set<String> PROPERTIES_THAT_REQUIRE_GREATER_THAN_VIEWER_LEVEL_ACCESS = Sets.newHashSet(
      APPLICATIONS_PROPERTY,
      AUDIT_UUID,
      CUSTOMIZATION_FILE_ID_PROPERTY,
      DATABASE_SCRIPTS_IDS_PROPERTY,
      DESCRIPTION_PROPERTY,
      LOG_ID_PROPERTY,
      OBJECTS_DEPLOYED_PROPERTY,
      OBJECTS_FAILED_PROPERTY,
      OBJECTS_PACKAGE_ID_PROPERTY,
      PACKAGE_TYPE_PROPERTY,
      PLUGINS_PACKAGE_ID_PROPERTY,
      UUID_PROPERTY
  );

  /**
   * Value stored in the script context per deployment UUID: the loaded deployment together with
   * the role the service reported for it, so later calls in the same context can re-check the role
   * without another lookup. Not-found UUIDs are stored with a null deployment and Role.DENY.
   */
  static class DeploymentCacheReference {
    private Role cacheForRole;
    private final Deployment cachedDeployment;

    DeploymentCacheReference(Deployment deployment, Role role) {
      cachedDeployment = deployment;
      cacheForRole = role;
    }
  }

  /**
   * Marked transient so serialization of the function skips these services.
   */
  private final transient ConnectedEnvironmentsService connectedEnvironmentsService;
  private final transient Supplier<ContentService> contentServiceSupplier;
  private final transient CustomBrandingConfiguration customBrandingConfiguration;
  private final transient DeploymentService deploymentService;
  private final transient DeploymentDocumentManager deploymentDocumentManager;
  private final transient DeploymentUserRetriever deploymentUserRetriever;

  /**
   * Stores the caller's service references as given; the deployment service and document manager
   * are taken once from the DeploymentManager here.
   */
  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public DeploymentFunction(ConnectedEnvironmentsService connectedEnvironmentsService,
                            Supplier<ContentService> contentServiceSupplier,
                            CustomBrandingConfiguration customBrandingConfiguration,
                            DeploymentManager deploymentManager,
                            DeploymentUserRetriever deploymentUserRetriever) {
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.contentServiceSupplier = contentServiceSupplier;
    this.customBrandingConfiguration = customBrandingConfiguration;
    this.deploymentService= deploymentManager.getDeploymentService();
    this.deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
    this.deploymentUserRetriever = deploymentUserRetriever;
    // Registers KEYWORDS as the names of the two parameters.
    setKeywords(KEYWORDS);
  }

  /* (non-Javadoc)
   * @see com.torneno.core.expr.fn.PublicFunction#eval(com.torneno.core.expr.EvalPath, com.torneno.core.expr.portable.Value[], com.torneno.core.expr.AppianScriptContext)
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The argument count is checked against the bounds 2 and 2 before either argument is read.
    check(value, 2, 2);

    // Both arguments are turned into text with String.valueOf, so no format check is done on the
    // UUID here; it is only checked by the later lookup.
    String deploymentUuid = String.valueOf(value[0]);
    String userFriendlyPropertyName = String.valueOf(value[1]);

    // An unsupported name fails before metrics are recorded or any deployment is read, so it
    // leaves no cache entry.
    if (!isUserFriendlyPropertySupported(userFriendlyPropertyName)) {
      throw new ScriptException(ErrorCode.EE_PROPERTY_NOT_AVAILABLE.getMessage(new LocaleFormatter(context.getLocale()),
              new Object[] { userFriendlyPropertyName }));
    }

    // Log metrics for the given property
    logProductMetrics(userFriendlyPropertyName);

    // Map the user friendly property (ex: logId) to the property name (ex: deploymentLogDocId)
    String beanPropertyName = getBeanPropertyName(userFriendlyPropertyName);

    // From here on the user-friendly name picks both the required role and the switch branch,
    // while the bean name is used only by the reflective read.
    return getDeploymentPropertyValue(deploymentUuid, userFriendlyPropertyName, beanPropertyName, context);
  }

  /**
   * Plain membership test and case-sensitive, so LogId is rejected while logId is accepted.
   */
  private boolean isUserFriendlyPropertySupported(String userFriendlyPropertyName) {
    if (UNCONDITIONALLY_SUPPORTED_PROPERTIES.contains(userFriendlyPropertyName)) {
      return true;
    }
    return false;
  }

  /**
   * Records two counters per call, one overall and one per property, e.g. the suffix .status for a
   * status request.
   */
  private void logProductMetrics(String userFriendlyPropertyName) {
    // deployment.functionCall.retrieveDeploymentProperty
    ProductMetricsAggregatedDataCollector.recordData("deployment.functionCall.retrieveDeploymentProperty");

    // deployment.functionCall.retrieveDeploymentProperty.[user-friendly-property]
    ProductMetricsAggregatedDataCollector.recordData("deployment.functionCall.retrieveDeploymentProperty." +
        userFriendlyPropertyName);
  }

  /**
   * This method maps the user-friendly property name to the {@link Deployment} field name. For example, if the
   * user-friendly property is {@value LOG_ID_PROPERTY}, then this method returns "deploymentLogDocId". Properties
   * without a mapping are returned unchanged.
   * @param userFriendlyPropertyName The property specified by the end user reading the function
   * @return The {@link Deployment} field name that corresponds to the {@code userFriendlyPropertyName}
   */
  static String getBeanPropertyName(String userFriendlyPropertyName) {
    return USER_FRIENDLY_NAME_TO_PROPERTY_NAME_MAP.getOrDefault(userFriendlyPropertyName, userFriendlyPropertyName);
  }

  /**
   * The required role is decided from the property name alone, before anything is loaded. A cache
   * miss reads the database, which also stores the result; the manual-type check runs only after
   * loading, so a manual deployment still goes through the lookup, the role check and caching
   * before it is rejected.
   */
  private Value getDeploymentPropertyValue(String deploymentUuid, String userFriendlyPropertyName,
      String beanPropertyName, AppianScriptContext context) throws ScriptException {
    Role requiredAccessRole = getRequiredAccessRole(userFriendlyPropertyName);

    Deployment deployment = getDeploymentFromCache(deploymentUuid, context, requiredAccessRole);
    // Null here means no cache entry at all; a cache hit with too low a role throws instead of
    // returning null.
    if (deployment == null) {
      deployment = getDeploymentFromDatabase(deploymentUuid, context, requiredAccessRole);
    }
    validateNotManualDeployment(deployment, context);

    switch (userFriendlyPropertyName) {
     case APPLICATIONS_PROPERTY:
       return getApplications(deployment);
     case DATABASE_SCRIPTS_IDS_PROPERTY:
       return getDatabaseScriptIds(deployment);
     case DECISION_PROPERTY:
       return getDecision(deployment);
     case OBJECTS_DEPLOYED_PROPERTY:
       // The two flags select which count is added: objectsDeployed uses only the imported count
       // and objectsFailed only the failed count.
       return getNumObjectsInDeployment(deployment, true, false);
     case OBJECTS_FAILED_PROPERTY:
       return getNumObjectsInDeployment(deployment, false, true);
     case PACKAGE_TYPE_PROPERTY:
       return getPackageType(deployment);
     case REQUESTER_PROPERTY:
       return getRequesterDisplayName(deployment);
     case REVIEWER_PROPERTY:
       return getReviewer(deployment);
     case REVIEWER_COMMENT_PROPERTY:
       return getReviewerComment(deployment);
     case SOURCE_PROPERTY:
       // Source and target share one method; the boolean picks the end, and the deployment
       // direction decides whether that end is this site or the remote one.
       return getEnvironmentName(deployment, true, context);
     case TARGET_PROPERTY:
       return getEnvironmentName(deployment, false, context);
     // Reached by auditUuid, customizationFileId, description, logId, name, objectsPackageId,
     // pluginsPackageId, status and uuid, which are read through the bean getter named by the
     // mapped property.
     default:
       TypedValue propertyTypedValue = getTypedValue(deployment, userFriendlyPropertyName, beanPropertyName, context);
       return API.typedValueToValue(propertyTypedValue);
    }
  }

  /**
   * Two tiers only: listed properties need EDITOR, every other supported one needs VIEWER; the
   * actual comparison uses getAccessLevel in the cache and database paths.
   */
  private Role getRequiredAccessRole(String userFriendlyPropertyName) {
    return PROPERTIES_THAT_REQUIRE_GREATER_THAN_VIEWER_LEVEL_ACCESS.contains(userFriendlyPropertyName)
        ? Role.EDITOR
        : Role.VIEWER;
  }

  /**
   * This function is not supported for Design Deployments of type MANUAL.
   * @throws ScriptException if the Deployment type is MANUAL.
   */
  private void validateNotManualDeployment(Deployment deployment, AppianScriptContext context) throws ScriptException {
    if (deployment.getType().isManual()) {
      throw new ScriptException(ErrorCode.DESIGN_DEPLOYMENT_UNSUPPORTED_TYPE.getMessage(
          new LocaleFormatter(context.getLocale())));
    }
  }

  /**
   * Return the cached {@link Deployment} iff the requesting user has the same or greater level of permissions as the
   * role that the {@link Deployment} was cached for. For example, if this function has been invoked twice in the
   * SAME playback context, first for "name" and then for "description", the first request caches the deployment
   * together with the user's role and the second request retrieves it from cache only if that role is at least
   * EDITOR. Otherwise, the method throws a {@link ScriptException} indicating that the user has insufficient
   * privileges.
   *
   * @param deploymentUuid The UUID of the Deployment as specified in the function
   * @param context The {@link AppianScriptContext}
   * @param requiredAccessRole The minimum role required for the requested property
   * @return The cached {@link Deployment} if one is cached and the cached role is sufficient. Null if nothing is
   *         cached
   */
  Deployment getDeploymentFromCache(String deploymentUuid, AppianScriptContext context, Role requiredAccessRole)
      throws ScriptException {
    // The key depends on the deployment UUID only, not the property, so one lookup serves every
    // property requested in the same context.
    Object cacheResult = context.getCachedObject(getCacheKey(deploymentUuid));
    if (cacheResult != null) {
      DeploymentCacheReference cacheReference = (DeploymentCacheReference) cacheResult;
      // A request whose required role has a higher access level than the cached role throws here
      // rather than re-reading the database, so the role found by the first lookup governs the
      // rest of the context.
      if (requiredAccessRole.getAccessLevel() > cacheReference.cacheForRole.getAccessLevel()) {
        String insufficientPrivilegesErrorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources", INSUFFICIENT_PRIVILEGES_FOR_PROPERTY_KEY,
            context.getLocale(), new Object[0]);
        throw new ScriptException(insufficientPrivilegesErrorMessage);
      }
      return cacheReference.cachedDeployment;
    }
    return null;
  }

  private Deployment getDeploymentFromDatabase(String deploymentUuid, AppianScriptContext context,
      Role requiredAccessRole) throws ScriptException {
    // A null result is answered with the same insufficient-privileges error used for role
    // failures, so the message does not distinguish a missing deployment from a forbidden one.
    Deployment deploymentFromDatabase = deploymentService.get(deploymentUuid);

    if(deploymentFromDatabase == null) {
      // Cache a null object, so we know not to fetch from the database again if the plan is to throw an error.
      cacheBean(context, deploymentUuid, new DeploymentCacheReference(null, Role.DENY));
      throw new ScriptException(ErrorCode.DESIGN_DEPLOYMENT_INSUFFICIENT_PRIVILEGES.getMessage(
              new LocaleFormatter(context.getLocale())));
    }
    // On success the deployment is already cached by the time it is returned.
    checkSufficientPrivilegesAndCache(deploymentFromDatabase, context, requiredAccessRole);
    return deploymentFromDatabase;
  }

  private void checkSufficientPrivilegesAndCache(Deployment deployment, AppianScriptContext context,
      Role requiredAccessRole) throws ScriptException {
    // The role comes from the deployment service for this deployment.
    Role accessRole = deploymentService.getAccessLevelRole(deployment);
    // Cached before the comparison below, so a denied request still stores the deployment with its
    // role, and a later call needing no more than that role in the same context is served from
    // cache.
    cacheBean(context, deployment.getUuid(), new DeploymentCacheReference(deployment, accessRole));

    if (accessRole.getAccessLevel() < requiredAccessRole.getAccessLevel()) {
      String insufficientPrivilegesErrorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources", INSUFFICIENT_PRIVILEGES_FOR_PROPERTY_KEY,
          context.getLocale(), new Object[0]);
      throw new ScriptException(insufficientPrivilegesErrorMessage);
    }
  }

  /**
   * Any failure to store the object is rethrown as a ScriptException with the
   * insufficient-privileges message and the original exception as its cause.
   */
  private void cacheBean(AppianScriptContext context, String deploymentUuid, Object objectToCache) throws ScriptException {
    try {
      context.cacheObject(getCacheKey(deploymentUuid), objectToCache);
    } catch (Exception any) {
      throw new ScriptException(ErrorCode.DESIGN_DEPLOYMENT_INSUFFICIENT_PRIVILEGES.getMessage(
          new LocaleFormatter(context.getLocale())), any);
    }
  }

  /**
   * Return the cache key to use for retrieving cached {@link Deployment}s
   *
   * @param uuid The Deployment UUID
   * @return The cache key
   */
  String getCacheKey(String uuid) {
    // Example: UUID abc gives the key deployment-abc, used both to store and to read the entry.
    return "deployment-" + uuid;
  }

  /**
   * Each deployment app becomes one list element: an application value of its local id (narrowed
   * to int) when the content service resolves the app UUID, otherwise the stored app name as a
   * string, so apps with no local id still appear by name. Element order follows the iteration
   * order of the set from getDeploymentApps.
   */
  private Value getApplications(Deployment deployment) {
    Variant[] applications = deployment.getDeploymentApps()
        .stream()
        .map(deploymentApp -> {
          // The content service is taken from the supplier once per app.
          Long appId = contentServiceSupplier.get().getIdByUuid(deploymentApp.getAppUuid());
          return (appId == null)
              ? Variant.toVariant(Type.STRING.valueOf(deploymentApp.getAppName()))
              : Variant.toVariant(Type.APPLICATION.valueOf(appId.intValue()));
        })
        .toArray(Variant[]::new);
    return Type.LIST_OF_VARIANT.valueOf(applications);
  }

  private Value getDatabaseScriptIds(Deployment deployment) {
    // Sorted ascending by orderId so the result does not depend on collection order; e.g. scripts
    // with orderIds 2 and 1 and document ids 50 and 40 give [40, 50]. Each document id is narrowed
    // to int.
    Integer[] dbScriptIds = deployment.getDeploymentDbScripts()
        .stream()
        .sorted(Comparator.comparing(DeploymentDbScript::getOrderId))
        .map(dbScript -> dbScript.getDocumentId().intValue())
        .toArray(Integer[]::new);
    return Type.LIST_OF_INTEGER.valueOf(dbScriptIds);
  }

  private Value getNumObjectsInDeployment(Deployment deployment, boolean includeNumDeployed,
                                          boolean includeNumFailed) {
    // Counts come from the import details on the IMPORTED event; with no such event or no details
    // the result is a string instead, so callers may get either an integer or text.
    DeploymentEvent importedEvent = deploymentService.getDeploymentEventByName(deployment.getId(),
        DeploymentEvent.EventName.IMPORTED);
    ImportDetails importDetails = null;
    if(importedEvent != null) {
      importDetails = importedEvent.getImportDetails();
    }

    // The import details only exist on successful deployments, so if the details don't exist, then the deployment did
    // not successfully complete
    if (importDetails == null) {
      return Type.STRING.valueOf(UNKNOWN_VALUE_NAME_KEY);
    }

    // Example: with 12 imported and 3 failed, objectsDeployed returns 12 and objectsFailed returns
    // 3.
    int numberToReturn = 0;
    if (includeNumDeployed) {
      numberToReturn += importDetails.getNumImported();
    }
    if (includeNumFailed) {
      numberToReturn += importDetails.getNumFailed();
    }
    return Type.INTEGER.valueOf(numberToReturn);
  }

  /**
   * The package type is detected from the stored patch document on each request rather than read
   * from a stored field.
   */
  private Value getPackageType(Deployment deployment) {
    try {
      // This reflects the current type of the objects package as detected now.
      Set<DeploymentApp> deploymentApps = deployment.getDeploymentApps();
      // An app UUID is passed to detection only when exactly one app is attached; with zero or
      // several apps null is passed.
      String appUuid = deploymentApps.size() != 1
          ? null
          : deploymentApps.iterator().next().getAppUuid();

      IxPackageType ixPackageType = deploymentDocumentManager.detectPackageType(appUuid,
          deployment.getPatchFileDoc());

      // Cross-app, current-app and plain patches are all reported as "Patch"
      String friendlyPackageTypeName = IxPackageType.CROSS_APP_PATCH.equals(ixPackageType)
          || IxPackageType.CURRENT_APP_PATCH.equals(ixPackageType)
          || IxPackageType.PATCH.equals(ixPackageType)
              ? "Patch"
              : IxPackageType.APPLICATION.equals(ixPackageType)
                  ? "Application"
                  : "Unknown (package not available)";
      // Any other detected type, including null, falls through to the not-available text.
      return Type.STRING.valueOf(friendlyPackageTypeName);
    } catch (Exception e) {
      // If the package type cannot be detected, report it as unavailable.
      return Type.STRING.valueOf("Unknown (package not available)");
    }
  }

  /**
   * Incoming deployments came from the remote side, so their source is remote and their target is
   * this site; for all other types the ends are swapped, e.g. an outgoing deployment's target
   * resolves through getRemoteSiteName.
   */
  private Value getEnvironmentName(Deployment deployment, boolean getSourceName, AppianScriptContext context) {
    if (getSourceName) {
      return deployment.getType().isIncoming()
          ? getRemoteSiteName(deployment, context)
          : getLocalSiteName();
    } else {
      return deployment.getType().isIncoming()
          ? getLocalSiteName()
          : getRemoteSiteName(deployment, context);
    }
  }

  private Value getRemoteSiteName(Deployment deployment, AppianScriptContext context) {
    try {
      // For external deployments the localized external-system label is returned without looking
      // up a connected environment.
      if (deployment.getType().isExternal()) {
        return Type.STRING.valueOf(ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources", EXTERNAL_SYSTEM_NAME_KEY,
            context.getLocale(), new Object[0]));
      }
      // An EnvironmentException from this lookup yields the localized unknown-environment name
      // rather than a script error.
      ConnectedEnvironment remoteEnvironment =
          connectedEnvironmentsService.getConnectedEnvironment(deployment.getRemoteEnvId());
      return Type.STRING.valueOf(remoteEnvironment.getName());
    } catch (EnvironmentException e) {
      String unknownRemoteEnvironmentName = ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources", UNKNOWN_REMOTE_ENVIRONMENT_NAME_KEY,
          context.getLocale(), new Object[0]);
      return Type.STRING.valueOf(unknownRemoteEnvironmentName);
    }
  }

  private Value getLocalSiteName() {
    // This site's name is the site name from the branding configuration.
    return Type.STRING.valueOf(customBrandingConfiguration.getSitename());
  }

  private TypedValue getTypedValue(Deployment deployment, String userFriendlyPropertyName, String beanPropertyName,
      AppianScriptContext context) throws ScriptException {
    try {
      // Enum-typed properties are given the String type and converted with toString below, so an
      // enum value reaches scripts as its constant's text.
      PropertyDescriptor propertyDescriptor = getPropertyDescriptor(userFriendlyPropertyName, beanPropertyName, context);
      Class<?> propertyTypeClass = propertyDescriptor.getPropertyType();
      Long appianTypeId = TypeClassResolver.getTypeFromClass(
          propertyTypeClass.isEnum()
              ? String.class
              : propertyTypeClass);

      // The value is read through the descriptor's getter on this deployment.
      Object propertyValue = retrieveProperty(deployment, propertyDescriptor);
      return new TypedValue(appianTypeId,
          propertyTypeClass.isEnum()
              ? propertyValue.toString()
              : propertyValue);
    } catch (InvocationTargetException | IntrospectionException | IllegalAccessException e) {
      // Reflection and introspection failures all surface as the property-not-available error
      // naming the user-friendly property, not the bean property.
      throw new ScriptException(ErrorCode.EE_PROPERTY_NOT_AVAILABLE.getMessage(
          new LocaleFormatter(context.getLocale()),
          new Object[] { userFriendlyPropertyName }));
    }
  }

  private AppianPropertyDescriptor getPropertyDescriptor(String userFriendlyPropertyName,
      String beanPropertyName, AppianScriptContext context) throws IntrospectionException, ScriptException {
    AppianPropertyDescriptor propertyDescriptorFromStore = getPropertyDescriptorFromStore(beanPropertyName);

    // A null descriptor means the store has no such property for Deployment; it is reported with
    // the same error as an unsupported name.
    if (propertyDescriptorFromStore == null) {
      throw new ScriptException(ErrorCode.EE_PROPERTY_NOT_AVAILABLE.getMessage(
              new LocaleFormatter(context.getLocale()),
              new Object[] { userFriendlyPropertyName }));
    }

    return propertyDescriptorFromStore;
  }

  /**
   * Kept as its own package-visible method; descriptors come from PropertyDescriptorStore for the
   * Deployment class.
   */
  AppianPropertyDescriptor getPropertyDescriptorFromStore(String beanPropertyName) throws IntrospectionException {
    return PropertyDescriptorStore.getPropertyDescriptor(Deployment.class, beanPropertyName);
  }

  /**
   * Reads a property from the given deployment through its read method.
   * @param deployment Deployment bean
   * @param propertyDescriptor Property Descriptor
   * @return The value of the property described by {@code propertyDescriptor} on {@code deployment}
   * @throws IllegalAccessException if the read method is not accessible
   * @throws InvocationTargetException if the read method throws
   */
  Object retrieveProperty(Deployment deployment, PropertyDescriptor propertyDescriptor)
      throws IllegalAccessException, InvocationTargetException {
    return propertyDescriptor.getReadMethod().invoke(deployment);
  }

  /**
   * The requester is formatted as a username and returned as a string.
   */
  private Value getRequesterDisplayName(Deployment deployment) {
    return Type.STRING.valueOf(
      deploymentUserRetriever.getRequesterUserInfoFromDeployment(deployment,
        DeploymentUserRetriever.UserFormat.USERNAME)
    );
  }

  /**
   * With a REVIEWED event that has a status, the status decides: AVAILABLE gives PENDING,
   * SUCCESSFUL gives APPROVED, REJECTED gives REJECTED, and FAILED or SKIPPED give NOT_APPLICABLE.
   */
  private Value getDecision(Deployment deployment) {
    DeploymentEvent reviewedEvent = deploymentService.getDeploymentEventByName(
        deployment.getId(), DeploymentEvent.EventName.REVIEWED);

    if (reviewedEvent != null && reviewedEvent.getStatus() != null) {
      switch(reviewedEvent.getStatus()) {
        case AVAILABLE:
          return Type.STRING.valueOf(DecisionKind.PENDING.name());
        case SUCCESSFUL:
          return Type.STRING.valueOf(DecisionKind.APPROVED.name());
        case REJECTED:
          return Type.STRING.valueOf(DecisionKind.REJECTED.name());
        case FAILED:
        case SKIPPED:
          return Type.STRING.valueOf(DecisionKind.NOT_APPLICABLE.name());
        default:
          throw new IllegalStateException("Got an unexpected deploymnent event status: " + reviewedEvent.getStatus());
      }
    }

    // If there is no reviewed event, then the deployment may be incoming and never have been reviewed. In this case,
    // check the deployment status to see if it is done. If the deployment is terminal and there is no reviewed event,
    // then return N/A, otherwise return PENDING.
    if (deployment.getStatus().isTerminal()) {
      return Type.STRING.valueOf(DecisionKind.NOT_APPLICABLE.name());
    } else {
      return Type.STRING.valueOf(DecisionKind.PENDING.name());
    }
  }

  /**
   * The reviewer comes from the username field of the retriever's reviewer info; unlike decision
   * and reviewerComment, no REVIEWED event is read here.
   */
  private Value getReviewer(Deployment deployment) {
    DeploymentUserRetriever.ReviewerUserInfo reviewerUserInfo =
        deploymentUserRetriever.getReviewerUserInfoFromDeployment(deployment,
            DeploymentUserRetriever.UserFormat.USERNAME);
    return Type.STRING.valueOf(reviewerUserInfo.userNameInfo);
  }

  private Value getReviewerComment(Deployment deployment) {
    DeploymentEvent reviewedEvent = deploymentService.getDeploymentEventByName(
        deployment.getId(), DeploymentEvent.EventName.REVIEWED);

    // Without a REVIEWED event the result is a typed null string, not empty text; otherwise the
    // event description is the comment.
    if (reviewedEvent == null) {
      return Type.STRING.nullValue();
    }

    return Type.STRING.valueOf(reviewedEvent.getDescription());
  }

  @Override
  public List<String> getEnumSuggestionsForRuleInput(String keyword) {
    // Suggestions are offered only for the property keyword, matched case-insensitively; a new
    // mutable list is returned in the supported set's insertion order, and any other keyword gets
    // an empty list.
    if ("property".equalsIgnoreCase(keyword)) {
      return new ArrayList<>(UNCONDITIONALLY_SUPPORTED_PROPERTIES);
    }

    return Collections.emptyList();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Declares the function partially supported in dynamic offline evaluation environments.
    return EvaluationEnvironmentType.PARTIALLY_SUPPORTED_IN_DYNAMIC_OFFLINE;
  }
}
