/*
 * Keeps a registry of deployment pipelines and uses it to find and run the action for a
 * deployment's event. Each registration wraps a chain of DeploymentEventAction objects, starting
 * at a DeploymentRequestedEventAction, in one PipelineFlow. It indexes that chain by event name
 * into an all-actions map and an auto-actions map, then stores the flow in pipelinePerTypeMap
 * under every given deployment type and pipeline version. Later lookups go by the deployment's
 * type and version, and throw a DeploymentMessageException with a localized message when no flow
 * matches. Pipelines must be registered before any deployment of that type and version is resolved
 * or advanced.
 */
package com.torneno.designdeployments.actions;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.exception.DeploymentMessageException;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DeploymentPipelineResolver;
import com.torneno.designdeployments.manager.ManualDeploymentEventAction;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.Deployment.Type;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeploymentPipelineResolverImpl implements DeploymentPipelineResolver {
  public static final int FIRST_PIPELINE_VERSION_ID = 1;
  public static final int SECOND_PIPELINE_VERSION_ID = 2;

  static final String UNKNOWN_VERSION_KEY = "deployAcrossEnvironments.log.pipeline.unknownDeploymentVersion";
  static final String UNSUPPORTED_EVENT_KEY = "deployAcrossEnvironments.log.pipeline.unsupportedDeploymentEvent";

  private final DeploymentManager deploymentManager;
  /**
   * Two-level index: deployment type, then pipeline version id, then the shared flow; registering
   * types {INCOMING} with versions {1, 2} yields INCOMING -> {1: flow, 2: flow}, both entries
   * pointing at the same PipelineFlow.
   */
  private final Map<Type, Map<Integer, PipelineFlow>> pipelinePerTypeMap = new ConcurrentHashMap<>();

  public DeploymentPipelineResolverImpl(DeploymentManager deploymentManager) {
    this.deploymentManager = deploymentManager;
  }

  @Override
  public DeploymentRequestedEventAction resolvePipelineForDeployment(Deployment deployment) throws DeploymentMessageException {
    // Uses the deployment's type exactly as stored, with no mapping from
    // INCOMING_FROM_EXTERNAL_SYSTEM to INCOMING as in getPipelineFlow.
    Map<Integer, PipelineFlow> versionToActionMap = pipelinePerTypeMap.get(deployment.getType());
    if (versionToActionMap != null) {
      PipelineFlow pipelineFlow = versionToActionMap.get(deployment.getVersionId());
      if (pipelineFlow != null) {
        return pipelineFlow.deploymentRequestedEventAction;
      }
    }
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources",
                          UNKNOWN_VERSION_KEY,
                          deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                          new Object[] { deployment.getVersionId() });
    throw new DeploymentMessageException(errorMessage);
  }

  @Override
  public DeploymentEventAction getDeploymentEventAction(Deployment deployment, DeploymentEvent.EventName eventName) throws DeploymentMessageException {
    // Returns null when the pipeline has no action for eventName, but throws when no pipeline
    // exists for the type and version at all.
    Map<EventName, DeploymentEventAction> allActionMap = getAllActionsByVersionId(deployment.getType(), deployment.getVersionId());
    return allActionMap.get(eventName);
  }

  @Override
  public void registerPipeline(Type deploymentType, DeploymentRequestedEventAction deploymentRequestedEventAction) {
    // Single-type form: the pipeline is registered only for the version the requested action
    // reports through getPipelineVersion().
    registerPipeline(Collections.singleton(deploymentType),
                     deploymentRequestedEventAction,
                     Collections.singleton(deploymentRequestedEventAction.getPipelineVersion()));
  }

  @Override
  synchronized public void registerPipeline(Set<Type> deploymentTypes, DeploymentRequestedEventAction deploymentRequestedEventAction, Set<Integer> supportedPipelineVersions) {
    PipelineFlow pipelineFlow = new PipelineFlow(deploymentRequestedEventAction, supportedPipelineVersions);
    // The action maps are filled before the flow is published in pipelinePerTypeMap, so
    // readers never see a partially built flow.
    populateActionMap(pipelineFlow);
    deploymentTypes.forEach(deploymentType -> registerPipelineByDeploymentType(deploymentType, supportedPipelineVersions, pipelineFlow));
  }

  private void registerPipelineByDeploymentType(final Type deploymentType, final Set<Integer> supportedPipelineVersions, PipelineFlow pipelineFlow) {
    // This check-then-put is not atomic on its own, and it relies on being called only from the
    // synchronized registerPipeline.
    Map<Integer, PipelineFlow> versionToActionMap = pipelinePerTypeMap.get(deploymentType);

    if(versionToActionMap == null) {
      versionToActionMap = new ConcurrentHashMap<>();
      pipelinePerTypeMap.put(deploymentType, versionToActionMap);
    }

    for (Integer versionId : supportedPipelineVersions) {
      versionToActionMap.put(versionId, pipelineFlow);
    }
  }

  private void populateActionMap(PipelineFlow pipelineFlow) {
    DeploymentEventAction action = pipelineFlow.deploymentRequestedEventAction;
    // Walks the singly linked chain via getNextAction() until it reaches null; if two actions
    // share an event name, the later one in the chain overwrites the earlier entry in both maps.
    while (action != null) {
      // Never add manual events to the auto event action map.
      if (!action.getClass().isAnnotationPresent(ManualDeploymentEventAction.class)) {
        pipelineFlow.eventNameToAutoActionMap.put(action.getEventName(), action);
      }
      pipelineFlow.eventNameToAllActionMap.put(action.getEventName(), action);
      action = action.getNextAction();
    }
  }

  @Override
  public boolean executeNextAutoEventAction(Deployment deployment, DeploymentMessageToken messageToken) throws DeploymentMessageException {
    // The version comes from the message token rather than from the deployment, so the token
    // decides which pipeline version advances.
    Map<EventName, DeploymentEventAction> actionMap = getAllAutoActionsByVersionId(deployment.getType(), messageToken.deploymentVersionId);
    // valueOf throws IllegalArgumentException for a name that is not an EventName constant, before
    // any pipeline check is made.
    DeploymentEvent.EventName eventName = DeploymentEvent.EventName.valueOf(messageToken.deploymentEventName);
    DeploymentEventAction autoEventAction = actionMap.get(eventName);
    if (autoEventAction == null) {
      String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources",
              UNSUPPORTED_EVENT_KEY,
              deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
              new Object[] { messageToken.deploymentVersionId, eventName });

      throw new DeploymentMessageException(errorMessage);
    }
    DeploymentEvent event = autoEventAction.execute(deployment);
    // Returns true only when the action produced an event and that action reports the event as
    // completed; a null event counts as not completed.
    return event != null && autoEventAction.eventExecutionIsCompleted(event);
  }

  private Map<EventName, DeploymentEventAction> getAllAutoActionsByVersionId(Type deploymentType, int versionId) throws DeploymentMessageException {
    PipelineFlow pipelineFlow = getPipelineFlow(deploymentType, versionId);
    return pipelineFlow.getEventNameToAutoActionMap();
  }

  private Map<EventName, DeploymentEventAction> getAllActionsByVersionId(Type deploymentType, int versionId) throws DeploymentMessageException {
    PipelineFlow pipelineFlow = getPipelineFlow(deploymentType, versionId);
    return pipelineFlow.getEventNameToAllActionMap();
  }

  private PipelineFlow getPipelineFlow(Type deploymentType, int versionId) throws DeploymentMessageException {
    // External incoming deployments share the pipelines registered under INCOMING, so they need no
    // registration of their own.
    if (deploymentType == Type.INCOMING_FROM_EXTERNAL_SYSTEM) {
      deploymentType = Type.INCOMING;
    }
    Map<Integer, PipelineFlow> versionToActionMap = pipelinePerTypeMap.get(deploymentType);
    if (versionToActionMap != null) {
      PipelineFlow pipelineFlow = versionToActionMap.get(versionId);
      if (pipelineFlow != null) {
        return pipelineFlow;
      }
    }
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources",
            UNKNOWN_VERSION_KEY,
            deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
            new Object[] { versionId });
    throw new DeploymentMessageException(errorMessage);
  }

  /**
   *
   * One {@link PipelineFlow} is created for every registered pipeline
   * and is shared by all of its supported versions.
   *
   * The body of the flow is a singly-linked list of {@link DeploymentEventAction}s
   * that this pipeline supports.
   *
   */
  public static final class PipelineFlow {
    private final DeploymentRequestedEventAction deploymentRequestedEventAction;
    private final Set<Integer> supportedPipelineVersions;
    private final Map<DeploymentEvent.EventName, DeploymentEventAction> eventNameToAutoActionMap = new ConcurrentHashMap<>();
    private final Map<DeploymentEvent.EventName, DeploymentEventAction> eventNameToAllActionMap = new ConcurrentHashMap<>();

    private PipelineFlow(DeploymentRequestedEventAction deploymentRequestedEventAction, Set<Integer> supportedPipelineVersions) {
      this.deploymentRequestedEventAction = deploymentRequestedEventAction;
      this.supportedPipelineVersions = supportedPipelineVersions;
    }

    public DeploymentRequestedEventAction getDeploymentRequestedEventAction() {
      return deploymentRequestedEventAction;
    }

    public Set<Integer> getSupportedPipelineVersions() {
      return supportedPipelineVersions;
    }

    public Map<DeploymentEvent.EventName, DeploymentEventAction> getEventNameToAutoActionMap() {
      return eventNameToAutoActionMap;
    }

    public Map<DeploymentEvent.EventName, DeploymentEventAction> getEventNameToAllActionMap() {
      return eventNameToAllActionMap;
    }
  }
}
