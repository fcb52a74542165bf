/*
 * Builds an outgoing Deployment from the positional arguments of a script function call and sends
 * it to a remote environment. It returns a dictionary holding a success flag, an error code and
 * the deployment UUID. eval reads the eight required arguments and any optional later ones. It
 * copies package ICF and DDL documents through the copy helper, packages any plugin JARs and
 * fetches their versions for the target environment. It then hands the built Deployment to the
 * static sendDeploymentRequest, which the reuse function also calls. Failures while copying
 * documents or building the plugin document return that same error dictionary shape instead of
 * throwing.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.designer.GenerateUuidFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.actions.requested.DeploymentRequestedOnSourceEventActionV1;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.data.DeploymentPluginRetriever;
import com.torneno.designdeployments.exception.GenericDeploymentException;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPackage;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function to send a Design Deployment Request from source env to target env.
 * Returns a dictionary with the keys success, errorCode and deploymentUuid.
 */
public class DesignDeploymentRequestFunction extends Function {

    public static final String FN_NAME = "dpl_app_sendDesignDeploymentRequest";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Positions 0 to 7 are always read directly; positions 8 to 14 are optional, and each one is
     * read only after the array length is checked.
     */
    private static final Integer MIN_ARGS = 8;
    private static final Integer MAX_ARGS = 15;

    /**
     * Each index equals the position of the matching name in KEYWORDS, e.g. index 9 and ddlRefIds.
     */
    private static final Integer REMOTE_ENV_ID_INDEX = 0;
    private static final Integer PKG_DOCUMENT_REF_ID_INDEX = 1;
    private static final Integer DEPLOYMENT_NAME_INDEX = 2;
    private static final Integer DEPLOYMENT_DESCRIPTION_INDEX = 3;
    private static final Integer ICF_VALUE_REF_ID_INDEX = 4;
    private static final Integer EXPORT_LOG_DOC_ID_INDEX = 5;
    private static final Integer INSPECT_RESULTS_WRAPPER_DOC_ID_INDEX = 6;
    private static final Integer ICF_TEMPLATE_REF_ID_INDEX = 7;
    private static final Integer DATA_SOURCE_INDEX = 8;
    private static final Integer DDL_REF_IDS_INDEX = 9;
    private static final Integer APP_UUID_INDEX = 10;
    private static final Integer APP_NAME_INDEX = 11;
    private static final Integer PLUGINS_KEY_LIST_INDEX = 12;
    private static final Integer PACKAGES_INDEX = 13;
    private static final Integer HAS_EXPORT_ERROR_INDEX = 14;

    private static final Logger LOG = LoggerFactory.getLogger(DesignDeploymentRequestFunction.class);

    private static final String[] KEYWORDS = { "targetEnvironmentId", "patchFileId", "deploymentName",
            "deploymentDesc", "icfValueRefId", "exportLogRefId", "inspectResultsWrapperDocId", "icfTemplateRefId",
            "dataSource", "ddlRefIds", "appUuid", "appName", "pluginsKeyList", "packages", "hasExportErrors" };

    /**
     * The key order matches the three-element Value arrays built by sendDeploymentRequest and
     * getErrorReturnValues: flag, code, UUID.
     */
    private static final String[] RETURN_KEYWORDS = { "success", "errorCode", "deploymentUuid" };

    private static final long serialVersionUID = 1L;

    /**
     * The collaborators are transient, so Java serialization of this function skips them; they are
     * supplied only through the constructor.
     */
    private final transient DeploymentManager deploymentManager;
    private final transient DeploymentRequestedOnSourceEventActionV1 deploymentRequestedOnSourceEventAction;
    private final transient DeploymentPluginPackager deploymentPluginPackager;
    private final transient DeploymentPluginRetriever deploymentPluginRetriever;
    private final transient PackageDocsCopyHelper packageDocsCopyHelper;

    public DesignDeploymentRequestFunction(
            DeploymentManager deploymentManager,
            DeploymentRequestedOnSourceEventActionV1 deploymentRequestedOnSourceEventAction,
            DeploymentPluginPackager deploymentPluginPackager,
            DeploymentPluginRetriever deploymentPluginRetriever,
            PackageDocsCopyHelper packageDocsCopyHelper) {
        this.deploymentManager = deploymentManager;
        this.deploymentRequestedOnSourceEventAction = deploymentRequestedOnSourceEventAction;
        this.deploymentPluginPackager = deploymentPluginPackager;
        this.deploymentPluginRetriever = deploymentPluginRetriever;
        this.packageDocsCopyHelper = packageDocsCopyHelper;
        this.setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // The argument count is validated against the 8 to 15 range before any index is read, so
        // the direct reads of positions 0 to 7 below rely on this call.
        check(value, MIN_ARGS, MAX_ARGS);

        // The start time feeds the request-time metric, which is recorded only on a successful
        // send.
        long nanoStartTime = System.nanoTime();

        Long remoteEnvId = value[REMOTE_ENV_ID_INDEX.intValue()].longValue();
        String deploymentName = value[DEPLOYMENT_NAME_INDEX.intValue()].toString();
        String deploymentDescription = value[DEPLOYMENT_DESCRIPTION_INDEX.intValue()].toString();
        Long icfValueRefId = null;
        // A failed copy is logged and answered with the generic error dictionary, with a null
        // deploymentUuid because no UUID has been generated yet.
        try {
          icfValueRefId = packageDocsCopyHelper.copyPackageIcfIfNecessary(
              getLongPropertyWithNullCheck(value, ICF_VALUE_REF_ID_INDEX));
        } catch (Exception e) {
          LOG.error("Error in copying package ICF to deployment", e);
          return Type.DICTIONARY.valueOf(new Dictionary(RETURN_KEYWORDS, getErrorReturnValues()));
        }

        Long inspectResultsWrapperDocId = value[INSPECT_RESULTS_WRAPPER_DOC_ID_INDEX.intValue()].isNull() ?
                null :
                Long.valueOf(value[INSPECT_RESULTS_WRAPPER_DOC_ID_INDEX.intValue()].longValue());
        Long icfTemplateRefId = getLongPropertyWithNullCheck(value, ICF_TEMPLATE_REF_ID_INDEX);
        Set<DeploymentDbScript> deploymentDbScripts = null;
        // DB scripts are built from arguments 8 and 9 first and then passed to the copy helper; an
        // exception there returns the generic error dictionary, as in the ICF case.
        try {
          deploymentDbScripts = packageDocsCopyHelper.copyPackageDbScriptsIfNecessary(
              getDeploymentDbScripts(value));
        } catch (Exception e) {
          LOG.error("Error in copying package DDLs to deployment", e);
          return Type.DICTIONARY.valueOf(new Dictionary(RETURN_KEYWORDS, getErrorReturnValues()));
        }
        // App UUID and name fall back to an empty string when the call stops before positions 10
        // and 11.
        String appUuid = getStringValueByProperty(value, APP_UUID_INDEX);
        String appName = getStringValueByProperty(value, APP_NAME_INDEX);

        Long pluginsDocId = null;
        Set<DeploymentPlugin> deploymentPlugins = new HashSet<>();
        if (value.length > PLUGINS_KEY_LIST_INDEX && !value[PLUGINS_KEY_LIST_INDEX].isNull()) {
            // Do not build plugin Doc or Packagers if input is null/empty
            List<String> pluginKeys = Arrays.stream((String[]) Devariant.devariant(value[PLUGINS_KEY_LIST_INDEX]).getValue()).collect(Collectors.toList());
            if (!pluginKeys.isEmpty()) {
                try {
                    // Only GenericDeploymentException is turned into the error dictionary here,
                    // and unlike the copy failures it is not logged; other exceptions propagate
                    // out of eval.
                    pluginsDocId = deploymentPluginPackager.buildPluginDoc(deploymentName, pluginKeys);
                } catch (GenericDeploymentException e) {
                    return Type.DICTIONARY.valueOf( new Dictionary(RETURN_KEYWORDS, getErrorReturnValues()));
                }
                // Versions are looked up for the environment given in argument 0 and keyed by
                // plugin key, then combined with the keys to build the DeploymentPlugin entries.
                Map<String, String> pluginKeyVersionMap = deploymentPluginRetriever.getRemotePluginKeyVersionMap(remoteEnvId, pluginKeys);
                deploymentPlugins.addAll(deploymentPluginPackager.buildDeploymentPluginsFromKeys(pluginKeys, pluginKeyVersionMap));
            }
        }

        // False when the argument is absent, null or false; e.g. a 14-argument call gives false
        // without reading position 14.
        boolean hasExportErrors = value.length > HAS_EXPORT_ERROR_INDEX && getBooleanPropertyWithNullCheck(value, HAS_EXPORT_ERROR_INDEX);

        Long patchDocumentRefId = getLongPropertyWithNullCheck(value, PKG_DOCUMENT_REF_ID_INDEX);
        Long exportLogDocId = getLongPropertyWithNullCheck(value, EXPORT_LOG_DOC_ID_INDEX);

        // One generated UUID serves as both the deployment UUID and the audit UUID, and it is the
        // UUID returned to the caller.
        String uuid = GenerateUuidFunction.generateUuid();
        Deployment.DeploymentBuilder deploymentBuilder = new Deployment.DeploymentBuilder()
                .setId(null)
                .setUuid(uuid)
                .setAuditUuid(uuid)
                .setName(deploymentName)
                .setRequesterUuid(deploymentManager.usernameToUuid(context.getEffectiveUsername()))
                .setDescription(deploymentDescription)
                .setType(Deployment.Type.OUTGOING)
                .setPatchFileDoc(patchDocumentRefId)
                .setEnvConfigFileDoc(icfValueRefId)
                .setExportLogDocId(exportLogDocId)
                .setIcfTemplateRefId(icfTemplateRefId)
                .setRemoteEnvId(remoteEnvId)
                .setDeploymentDbScripts(deploymentDbScripts)
                .setInspectResultsWrapperDocId(inspectResultsWrapperDocId)
                .setVersionId(deploymentManager.getCurrentDeploymentVersionId())
                .setDeploymentApps(DeploymentApp.buildDeploymentApp(appName, appUuid, true))
                .setPluginJarsDocId(pluginsDocId)
                .setDeploymentPlugins(deploymentPlugins)
                .setPackages(getDeploymentPackages(value))
                .setHasExportErrors(hasExportErrors);

        Deployment deployment = deploymentBuilder.build();

        return sendDeploymentRequest(deploymentRequestedOnSourceEventAction, deployment, nanoStartTime);
    }

    private Long getLongPropertyWithNullCheck(Value[] value, Integer index) {
        return value[index.intValue()].isNull() ? null : Long.valueOf(value[index.intValue()].longValue());
    }

    /**
     * Null counts as false, so booleanValue is never called on a null Value.
     */
    private boolean getBooleanPropertyWithNullCheck(Value[] value, Integer index) {
        return !value[index.intValue()].isNull() && value[index.intValue()].booleanValue();
    }

    /**
     * Unlike the Long helper, this one checks the array length and yields an empty string, not
     * null, for a missing argument.
     */
    private String getStringValueByProperty(Value[] value, Integer index) {
      String stringValue = "";
      if (value.length > index) {
        stringValue = value[index].toString();
      }
      return stringValue;
    }

    private Set<DeploymentDbScript> getDeploymentDbScripts(Value[] value) {
      Set<DeploymentDbScript> deploymentDbScripts;
      // Both the data source and the DDL ids must be present and non-null, which needs at least 10
      // arguments because the larger index is 9. Otherwise an empty set is returned, so the copy
      // helper always receives a non-null set.
      boolean hasDDLs = value.length > Math.max(DATA_SOURCE_INDEX, DDL_REF_IDS_INDEX);
      if (hasDDLs && !Value.isNull(value[DATA_SOURCE_INDEX]) && !Value.isNull(value[DDL_REF_IDS_INDEX])) {
          String dataSource = value[DATA_SOURCE_INDEX].toString();
          // DDL ids arrive as Integer[] and are widened to Long document ids, keeping their list
          // order for the numbering below.
          List<Long> ddlRefIds = Arrays.stream((Integer[]) Devariant.devariant(value[DDL_REF_IDS_INDEX]).getValue()).map(Integer::longValue).collect(Collectors.toList());
          deploymentDbScripts = buildAndGetDatabaseScripts(dataSource, ddlRefIds);
      } else {
        deploymentDbScripts = new HashSet<>();
      }

      return deploymentDbScripts;
    }

    private Set<DeploymentPackage> getDeploymentPackages(Value[] value) {
        Set<DeploymentPackage> deploymentPackages;
        if (value.length > PACKAGES_INDEX && !Value.isNull(value[PACKAGES_INDEX])) {
            // Each record must carry appUuid; only projMgmtUrl may be missing, in which case the
            // package URL is an empty string.
            deploymentPackages = Arrays.stream((com.torneno.core.data.Record[]) Devariant.devariant(value[PACKAGES_INDEX]).getValue()).map(record -> {
                Object url = record.get("projMgmtUrl");
                return new DeploymentPackage.DeploymentPackageBuilder()
                        .setUrl(url == null ? "" : url.toString())
                        .setAppUuid(record.get("appUuid").toString())
                        .build();
            }).collect(Collectors.toSet());
        } else {
            deploymentPackages = new HashSet<>();
        }

        return deploymentPackages;
    }

    /**
     * Package-private and static, so DesignDeploymentReuseFunction can send its rebuilt deployment
     * through the same path and get the same dictionary shape.
     */
    static Value sendDeploymentRequest(
            DeploymentRequestedOnSourceEventActionV1 deploymentRequestEventAction,
            Deployment deployment,
            long nanoStartTime) {
        // Executing the deployment request while ensuring everything is signed with the system user
        DeploymentEvent deploymentSentToTargetEvent = SpringSecurityContextHelper.runAsAdmin(
                () -> deploymentRequestEventAction.executeRequest(deployment));

        Value[] returnValues;
        // Any status other than FAILED or REJECTED counts as success, and the returned error code
        // is then a typed null string.
        if (deploymentSentToTargetEvent.getStatus() != DeploymentEvent.EventStatus.FAILED && deploymentSentToTargetEvent.getStatus() != DeploymentEvent.EventStatus.REJECTED) {
            returnValues = new Value[] {
                    Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE),
                    Type.STRING.nullValue(),
                    Type.STRING.valueOf(deployment.getUuid())
            };

            ProductMetricsAggregatedDataCollector.recordTimeNanos("deploymentMgr.appContext.requestTime", nanoStartTime);
        } else {
            // The event's error code passes through, and the deployment UUID is still returned; a
            // null code is replaced by the generic code in getErrorReturnValues.
            String deploymentErrorCode = deploymentSentToTargetEvent.getErrorCode();
            returnValues = getErrorReturnValues(deployment.getUuid(), deploymentErrorCode);
        }

        return Type.DICTIONARY.valueOf(new Dictionary(RETURN_KEYWORDS, returnValues));
    }

    private static Value[] getErrorReturnValues() {
        return getErrorReturnValues(null, null);
    }

    /**
     * Used both before any UUID exists (null UUID, null code) and after a failed send; a null code
     * always becomes DESIGN_DEPLOYMENT_GENERIC_EXCEPTION.
     */
    private static Value[] getErrorReturnValues(String deploymentUuid, String deploymentErrorCode) {
        if (deploymentErrorCode == null) {
          deploymentErrorCode = ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION.toString();
        }
        return new Value[] {
                Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE),
                Type.STRING.valueOf(deploymentErrorCode),
                Type.STRING.valueOf(deploymentUuid)
        };
    }

    private Set<DeploymentDbScript> buildAndGetDatabaseScripts(final String dataSource, final List<Long> ddlRefIds) {
        // AtomicLong gives the lambda a mutable counter; order ids start at 1 and follow list
        // order, e.g. ddlRefIds [42, 7] yield orderIds 1 and 2. The result is a HashSet, so the
        // sequence survives only through orderId.
        final AtomicLong index = new AtomicLong();
        return ddlRefIds.stream().map(ddlRefId ->
            new DeploymentDbScript.DeploymentDbScriptBuilder()
                .setDataSourceUuid(dataSource)
                .setDocumentId(ddlRefId)
                .setOrderId(index.incrementAndGet())
                .build())
                .collect(Collectors.toCollection(HashSet::new)
            );
    }
}
