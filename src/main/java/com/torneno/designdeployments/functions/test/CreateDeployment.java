/*
 * Builds one Deployment from a script argument and persists it, optionally together with a
 * REVIEWED event. eval picks the builder path from the argument's runtime type id. A DeploymentDto
 * becomes a completed incoming deployment carrying its plugins and document ids. A
 * DeploymentHistoryViewDto keeps its own type, status, apps and creation date, with getType and
 * getStatus filling defaults when those are null. Both paths reuse the uuid as the audit uuid and
 * set version 1, the local environment id and an empty requester uuid. The second argument decides
 * whether the deployment is stored alone or with the event.
 */
package com.torneno.designdeployments.functions.test;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DeploymentDtoConstants;
import com.torneno.core.expr.portable.cdt.DeploymentHistoryViewDtoConstants;
import com.torneno.core.expr.portable.cdt.DeploymentStatus;
import com.torneno.core.expr.portable.cdt.DeploymentType;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.ix.Haul;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.DeploymentDto;
import com.torneno.type.cdt.DeploymentHistoryViewDto;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Creates one deployment from a DeploymentDto or a DeploymentHistoryViewDto, with the remaining
 * required properties set to fixed values
 */
public class CreateDeployment extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_test_createDeployment");
  private static final String[] KEYWORDS = {"deployment", "includePendingReviewEvent"};
  private static final long serialVersionUID = 1L;

  private final transient DeploymentService deploymentService;
  private final transient TypeService typeService;

  public CreateDeployment(
      DeploymentService deploymentService,
      TypeService typeService) {
    this.deploymentService = deploymentService;
    this.typeService = typeService;
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Only "deployment" is required, since check accepts one or two arguments;
    // includePendingReviewEvent is read only when it is present.
    check(value, 1, KEYWORDS.length);
    TypedValue param = value[0].toTypedValue();
    Deployment deployment;
    // Comparing type ids restricts input to the two supported CDTs; any other type falls through
    // to the IllegalArgumentException below.
    if (param.getInstanceType().equals(Type.getType(DeploymentDtoConstants.QNAME).getTypeId())) {
      DeploymentDto deploymentDto = new DeploymentDto(param, typeService);
      String uuid = deploymentDto.getUuid();
      Long patchDocId = deploymentDto.getPatchDocId();
      // A patchDocId whose int value is Integer.MIN_VALUE is stored as null, meaning no patch
      // document; any other value is kept. Plugin change statuses are mapped by name with
      // Haul.ImportChangeStatus.valueOf, so a name that is not a constant there throws
      // IllegalArgumentException.
      deployment = new Deployment.DeploymentBuilder()
          .setName(deploymentDto.getName())
          .setUuid(uuid)
          .setAuditUuid(uuid)
          .setType(Deployment.Type.INCOMING)
          .setDescription(deploymentDto.getDescription())
          .setPatchFileDoc(Integer.MIN_VALUE == patchDocId.intValue() ? null : patchDocId)
          .setRemoteEnvId(Deployment.LOCAL_ENVIRONMENT_ID)
          .setRequesterUuid("")
          .setVersionId(1)
          .setDeploymentStatus(Deployment.Status.COMPLETED)
          .setInspectResultsWrapperDocId(deploymentDto.getInspectResultsWrapperDocId())
          .setDeploymentPlugins(deploymentDto.getDeploymentPlugins().stream()
              .map(pluginDto -> new DeploymentPlugin.DeploymentPluginBuilder()
                  .setKey(pluginDto.getKey())
                  .setChangeStatus(Haul.ImportChangeStatus.valueOf(pluginDto.getChangeStatus()))
                  .setTargetVersion(pluginDto.getTargetVersion())
                  .setVersion(pluginDto.getVersion())
                  .setName(pluginDto.getPluginName())
                  .build())
              .collect(Collectors.toSet()))
          .setPluginJarsDocId(deploymentDto.getPluginJarsDocId())
          .build();
    } else if (param.getInstanceType().equals(Type.getType(DeploymentHistoryViewDtoConstants.QNAME).getTypeId())) {
      DeploymentHistoryViewDto deploymentHistoryViewDto = new DeploymentHistoryViewDto(param, typeService);
      DeploymentType cdtType = deploymentHistoryViewDto.getType();
      Deployment.Type type = getType(cdtType);
      Set<DeploymentApp> apps = deploymentHistoryViewDto.getApps().stream().map(app ->
          new DeploymentApp.DeploymentAppBuilder().setAppName(app.getName())
              .setAppUuid(app.getUuid())
              .build())
          .collect(Collectors.toSet());
      DeploymentStatus status = deploymentHistoryViewDto.getStatus();
      Deployment.Status deploymentStatus = getStatus(status);
      String uuid = deploymentHistoryViewDto.getUuid();
      // The created timestamp is the view's date in epoch milliseconds, left null when the date is
      // absent.
      deployment = new Deployment.DeploymentBuilder()
          .setName(deploymentHistoryViewDto.getName())
          .setUuid(uuid)
          .setAuditUuid(uuid)
          .setType(type)
          .setDeploymentStatus(deploymentStatus)
          .setVersionId(1)
          .setRemoteEnvId(Deployment.LOCAL_ENVIRONMENT_ID)
          .setRequesterUuid("")
          .setCreatedTs(deploymentHistoryViewDto.getDate() == null ? null : Long.valueOf(deploymentHistoryViewDto.getDate().getTime()))
          .setDeploymentApps(apps)
          .setInspectResultsWrapperDocId(deploymentHistoryViewDto.getInspectResultDocId())
          .build();
    } else {
      throw new IllegalArgumentException("Deployment parameter must be type DeploymentDto or DeploymentHistoryViewDto");
    }

    // The length check lets callers omit the second argument, in which case no event is created.
    boolean createEvent = value.length > 1 && value[1].booleanValue();

    if (createEvent) {
      // The event is built from the deployment being created, and createDeploymentAndEvent stores
      // both in a single service call.
      DeploymentEvent deploymentEvent = DeploymentEvent.availableEventBuilder(DeploymentEvent.EventName.REVIEWED, deployment).build();
      deploymentService.createDeploymentAndEvent(deployment, deploymentEvent);
    } else {
      deploymentService.create(deployment);
    }

    return Type.BOOLEAN.valueOf(1);
  }

  private Deployment.Status getStatus(DeploymentStatus status) {
    // Converts between the CDT enum and the persistence enum by constant name, so both must share
    // names. For example, a null status becomes DeploymentStatus.COMPLETED and then
    // Deployment.Status.COMPLETED.
    return Deployment.Status.valueOf((status == null ? DeploymentStatus.COMPLETED : status).name());
  }

  private Deployment.Type getType(DeploymentType cdtType) {
    // Uses the same by-name conversion as getStatus; a null type defaults to INCOMING, which gives
    // Deployment.Type.INCOMING.
    return Deployment.Type.valueOf((cdtType == null ? DeploymentType.INCOMING : cdtType).name());
  }

}
