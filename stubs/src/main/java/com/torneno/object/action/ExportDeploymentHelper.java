// Host stand-in: builds export requests and the outgoing deployments that carry them.
package com.torneno.object.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.host.DesignObjectStore;
import com.torneno.object.action.export.EmptyDeploymentDuringExportException;
import com.torneno.object.action.export.ExportRequest;
import com.torneno.object.action.export.InvalidUuidDuringExportException;
import com.torneno.security.auth.SpringSecurityContextHelper;

public class ExportDeploymentHelper {

  /** The request to export a shared package of the store; unknown: InvalidUuidDuringExportException, no objects: EmptyDeploymentDuringExportException. */
  public ExportRequest createExportRequestFromPackage(String packageUuid, String name, String description) {
    DesignObjectStore.SharedPackage sharedPackage = DesignObjectStore.get().getPackage(packageUuid);
    if (sharedPackage == null) {
      throw new InvalidUuidDuringExportException("No package with the uuid " + packageUuid);
    }
    if (sharedPackage.objectUuids.isEmpty()) {
      throw new EmptyDeploymentDuringExportException("The package " + packageUuid + " holds no objects");
    }
    return new ExportRequest(null, packageUuid, name == null ? sharedPackage.name : name, description, false);
  }

  /** The request to export applications; null without uuids, InvalidUuidDuringExportException for an unknown one. */
  public ExportRequest createExportRequestFromApplications(String[] applicationUuids, String name, String description) {
    if (applicationUuids == null || applicationUuids.length == 0) {
      return null;
    }
    DesignObjectStore store = DesignObjectStore.get();
    List<String> names = new ArrayList<>();
    for (String uuid : applicationUuids) {
      DesignObjectStore.Application app = store.getApplication(uuid);
      if (app == null) {
        throw new InvalidUuidDuringExportException("No application with the uuid " + uuid);
      }
      names.add(app.name);
    }
    return new ExportRequest(applicationUuids, null, name == null ? String.join(", ", names) : name, description, false);
  }

  /** The unsaved outgoing deployment of an export request (requested by the current user, data model version 2). */
  public Deployment createDeploymentForExport(ExportRequest exportRequest, boolean isFromDeploymentManager, Deployment.Type type) {
    String uuid = UUID.randomUUID().toString();
    return new Deployment.DeploymentBuilder()
        .setUuid(uuid)
        .setAuditUuid(uuid)
        .setName(exportRequest.getName())
        .setDescription(exportRequest.getDescription())
        .setType(type)
        .setRequesterUuid(SpringSecurityContextHelper.getCurrentUserUuid())
        .setRemoteEnvId(type == Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM ? Deployment.EXTERNAL_SYSTEM_ID : Deployment.LOCAL_ENVIRONMENT_ID)
        .setVersionId(2)
        .setCreatedTs(System.currentTimeMillis())
        .setDeploymentDbScripts(new LinkedHashSet<>())
        .setDeploymentApps(applicationsOf(exportRequest))
        .build();
  }

  static Set<DeploymentApp> applicationsOf(ExportRequest request) {
    DesignObjectStore store = DesignObjectStore.get();
    List<String> appUuids = new ArrayList<>(Arrays.asList(request.getApplicationUuids()));
    if (request.getPackageUuid() != null) {
      DesignObjectStore.SharedPackage sharedPackage = store.getPackage(request.getPackageUuid());
      if (sharedPackage != null && sharedPackage.application != null) {
        appUuids.add(sharedPackage.application);
      }
    }
    Set<DeploymentApp> apps = new LinkedHashSet<>();
    for (String appUuid : appUuids) {
      DesignObjectStore.Application app = store.getApplication(appUuid);
      if (app != null) {
        apps.add(new DeploymentApp.DeploymentAppBuilder().setAppUuid(app.uuid).setAppName(app.name).build());
      }
    }
    return apps;
  }
}
