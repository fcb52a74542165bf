/*
 * Encodes an incoming deployment request as a positional list of fifteen slots, and rebuilds a
 * Deployment from such a list for REQUEST messages. rep always writes all fifteen slots: documents
 * go in DeploymentFile wrappers, collections go in lists, and an absent document becomes a null
 * placeholder. fromRep marks the result INCOMING with no id and reads the first nine slots
 * unconditionally. It reads each later slot only when the list is long enough, so shorter lists
 * still decode, with defaults for the missing tail.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentPackage;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;

public class DeploymentToRequestV2Handler implements DeploymentVersionedHandler<Deployment, List> {

  private static final String DEPLOYMENT_REQUEST_TAG = "DR2";
  /**
   * Slots 0 to 8 are read without a length check. Slots from EXPORT_LOG_INDEX on are optional on
   * decode.
   */
  private static final int UUID_INDEX = 0;
  private static final int NAME_INDEX = 1;
  private static final int DESCRIPTION_INDEX = 2;
  private static final int REQUESTER_INDEX = 3;
  private static final int ICF_INDEX = 4;
  private static final int ICF_TEMPLATE_INDEX = 5;
  private static final int DB_SCRIPT_INDEX = 6;
  private static final int APP_INDEX = 7;
  private static final int INSPECT_RESULTS_WRAPPER_INDEX = 8;
  private static final int EXPORT_LOG_INDEX = 9;
  private static final int PLUGIN_INDEX = 10;
  private static final int AUDIT_UUID_INDEX = 11;
  private static final int REUSED_UUID_INDEX = 12;
  private static final int PACKAGE_INDEX = 13;
  private static final int HAS_EXPORT_ERROR_INDEX = 14;

  @Override
  public String getTag() {
    return DEPLOYMENT_REQUEST_TAG;
  }

  @Override
  public double getVersion() {
    return V2;
  }

  @Override
  public Class getHandledClass() {
    return Deployment.class;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.REQUEST);
  }

  @Override
  public Deployment fromRep(List rep) {
    // The id is cleared and the type is forced to INCOMING, whatever the sending side held.
    Deployment.DeploymentBuilder builder = new Deployment.DeploymentBuilder()
        .setId(null)
        .setType(Deployment.Type.INCOMING);

    builder.setUuid((String) rep.get(UUID_INDEX));
    builder.setName((String) rep.get(NAME_INDEX));
    builder.setDescription((String) rep.get(DESCRIPTION_INDEX));
    builder.setRequesterUuid((String) rep.get(REQUESTER_INDEX));

    // Document slots carry DeploymentFile wrappers, and only their doc id is kept, so the boolean
    // flag that rep sets on the wrapper is dropped on decode.
    if (rep.get(ICF_INDEX) != null) {
      DeploymentFile icf = (DeploymentFile) rep.get(ICF_INDEX);
      builder.setEnvConfigFileDoc(icf.getDocId());
    }

    if (rep.get(ICF_TEMPLATE_INDEX) != null) {
      DeploymentFile icfTemplate = (DeploymentFile) rep.get(ICF_TEMPLATE_INDEX);
      builder.setIcfTemplateRefId(icfTemplate.getDocId());
    }

    // The script and app slots must be non-null lists, or size throws. An empty list leaves the
    // builder's default rather than setting an empty set.
    List<DeploymentDbScript> dbScripts = (List<DeploymentDbScript>) rep.get(DB_SCRIPT_INDEX);
    if (dbScripts.size() > 0) {
      builder.setDeploymentDbScripts(ImmutableSet.copyOf(dbScripts));
    }

    List<DeploymentApp> apps = (List<DeploymentApp>) rep.get(APP_INDEX);
    if (apps.size() > 0) {
      builder.setDeploymentApps(ImmutableSet.copyOf(apps));
    }

    DeploymentFile inspectResultsDoc = (DeploymentFile) rep.get(INSPECT_RESULTS_WRAPPER_INDEX);
    if (inspectResultsDoc != null) {
      builder.setInspectResultsWrapperDocId(inspectResultsDoc.getDocId());
    }

    // Slots after the inspect results document are read only when the list reaches them. For
    // example, a 12-element list (indices 0 to 11) yields the export log, plugins and audit UUID,
    // while the reused UUID, packages and export-error flag keep the builder's defaults.
    int listSize = rep.size();
    if (listSize > EXPORT_LOG_INDEX) {
      DeploymentFile exportLogFile = (DeploymentFile) rep.get(EXPORT_LOG_INDEX);
      if (exportLogFile != null) {
        builder.setExportLogDocId(exportLogFile.getDocId());
      }
    }

    if (listSize > PLUGIN_INDEX) {
      List<DeploymentPlugin> plugins = (List<DeploymentPlugin>) rep.get(PLUGIN_INDEX);
      if (plugins.size() > 0) {
        builder.setDeploymentPlugins(ImmutableSet.copyOf(plugins));
      }
    }

    if (listSize > AUDIT_UUID_INDEX) {
      builder.setAuditUuid((String) rep.get(AUDIT_UUID_INDEX));
    } else {
      // A list too short to hold the audit UUID gets a fixed placeholder audit UUID instead of
      // null.
      builder.setAuditUuid("UNSPECIFIED_AUDIT_UUID");
    }

    if (listSize > REUSED_UUID_INDEX) {
      builder.setReusedDeploymentUuid((String) rep.get(REUSED_UUID_INDEX));
    }

    if (listSize > PACKAGE_INDEX) {
      List<DeploymentPackage> packages = (List<DeploymentPackage>) rep.get(PACKAGE_INDEX);
      // Unlike scripts, apps and plugins, the package list is set even when empty, which gives an
      // empty set.
      builder.setPackages(ImmutableSet.copyOf(packages));
    }

    setHasExportErrors(builder, rep, listSize);

    return builder.build();
  }

  /**
   * Reads the export-errors flag only when the list has all fifteen slots; otherwise the builder's
   * value is left alone.
   */
  private void setHasExportErrors(Deployment.DeploymentBuilder builder, List rep, int listSize) {
    // only set when the rep carries the export errors flag
    if(listSize > HAS_EXPORT_ERROR_INDEX) {
      builder.setHasExportErrors((Boolean) rep.get(HAS_EXPORT_ERROR_INDEX));
    }
  }

  @Override
  public String tag(Deployment deployment) {
    return DEPLOYMENT_REQUEST_TAG;
  }

  @Override
  public List rep(Deployment deployment) {
    List list = new ArrayList();

    list.add(deployment.getUuid());
    list.add(deployment.getName());
    list.add(deployment.getDescription());
    list.add(deployment.getRequesterUuid());

    // An absent document becomes a null placeholder so that every later slot keeps its index. Of
    // the four document wrappers, only the env config file is created with true.
    if (deployment.getEnvConfigDoc() != null) {
      list.add(new DeploymentFile(deployment.getEnvConfigDoc(), true));
    } else {
      list.add(null);
    }

    if (deployment.getIcfTemplateRefId() != null) {
      list.add(new DeploymentFile(deployment.getIcfTemplateRefId(), false));
    } else {
      list.add(null);
    }

    // Scripts and apps are copied into fresh lists, so a null or empty set is sent as an empty
    // list, which fromRep needs for its size check.
    List<DeploymentDbScript> scripts = new ArrayList();
    Set<DeploymentDbScript> depScripts = deployment.getDeploymentDbScripts();
    if(CollectionUtils.isNotEmpty(depScripts)) {
      scripts.addAll(depScripts);
    }
    list.add(scripts);

    List<DeploymentApp> apps = new ArrayList();
    Set<DeploymentApp> depApps = deployment.getDeploymentApps();
    if(CollectionUtils.isNotEmpty(depApps)) {
      apps.addAll(depApps);
    }
    list.add(apps);

    Long inspectResultsDocId = deployment.getInspectResultsWrapperDocId();
    if (inspectResultsDocId != null) {
      list.add(new DeploymentFile(inspectResultsDocId, false));
    } else {
      list.add(null);
    }

    Long exportLogDocId = deployment.getExportLogDocId();
    if (exportLogDocId != null) {
      list.add(new DeploymentFile(exportLogDocId, false));
    } else {
      list.add(null);
    }

    // Null plugin and package sets likewise become empty lists.
    List<DeploymentPlugin> plugins = Optional.ofNullable(deployment.getDeploymentPlugins()).map(Collection::stream)
        .orElseGet(Stream::empty).collect(Collectors.toList());
    list.add(plugins);
    list.add(deployment.getAuditUuid());
    list.add(deployment.getReusedDeploymentUuid());

    List<DeploymentPackage> packages = Optional.ofNullable(deployment.getPackages()).map(Collection::stream)
        .orElseGet(Stream::empty).collect(Collectors.toList());
    list.add(packages);

    // we need to set the boolean to true or false
    Boolean hasExportErrors = deployment.getHasExportErrors();
    // Because a definite Boolean is always sent, the decoder's cast yields false rather than null
    // for a deployment that never recorded the flag.
    list.add(hasExportErrors != null ? hasExportErrors : false);

    return list;
  }
}
