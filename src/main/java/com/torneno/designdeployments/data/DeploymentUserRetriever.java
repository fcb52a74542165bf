/*
 * Resolves the user UUIDs of deployment requesters and reviewers into display names, usernames or
 * emails. Each lookup runs either against this environment's user service or against a connected
 * environment through feature HTTP requests. Deployment history rows, DTOs and persistence
 * entities are wrapped in a common adapter, so one code path reads their id, type, remote
 * environment and requester UUID. Batch methods group requester UUIDs by remote environment id,
 * and getUserDataFromConnectedEnvironments then picks a local, external or remote retriever for
 * each group and merges the answers into one UUID-keyed map. Lookup failures are logged and
 * swallowed, so a missing entry or a null value means the lookup could not be done.
 */
package com.torneno.designdeployments.data;

import com.torneno.ag.ExtendedUserService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.DeploymentMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUserUuidToDisplayNameMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUserEmailMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameBatchMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameMessageHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentHistoryView;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserBase;
import com.torneno.type.cdt.value.DeploymentDto;
import com.google.common.base.MoreObjects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentUserRetriever {
  private static final Logger LOG = LoggerFactory.getLogger(DeploymentUserRetriever.class);

  /**
   * Shared across all calls on this instance. While true, the next failure in
   * getUserDataFromConnectedEnvironments is logged with a stack trace; that failure clears it and
   * any successful environment lookup sets it again, so a run of failures logs one trace followed
   * by short messages.
   */
  private boolean showStackTrace = true;
  /**
   * Returned as the requester for INCOMING_FROM_EXTERNAL_SYSTEM deployments instead of a looked-up
   * user.
   */
  public static final String EXTERNAL_SYSTEM = "EXTERNAL_SYSTEM";

  private final ConnectedEnvironmentsService connectedEnvironmentsService;
  private final DeploymentUserUuidToDisplayNameMessageHandler bulkDisplayNameMessageHandler;
  private final DeploymentUuidToUserEmailMessageHandler bulkEmailMessageHandler;
  private final DeploymentUuidToUsernameBatchMessageHandler bulkUsernameMessageHandler;
  private final DeploymentUuidToUsernameMessageHandler singleUsernameMessageHandler;
  private final ExtendedUserService extendedUserService;
  private final DeploymentService deploymentService;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public DeploymentUserRetriever(
      ConnectedEnvironmentsService connectedEnvironmentsService,
      DeploymentUserUuidToDisplayNameMessageHandler bulkDisplayNameMessageHandler,
      DeploymentUuidToUsernameMessageHandler singleUsernameMessageHandler,
      ExtendedUserService extendedUserService,
      DeploymentService deploymentService,
      DeploymentUuidToUserEmailMessageHandler bulkEmailMessageHandler,
      DeploymentUuidToUsernameBatchMessageHandler bulkUsernameMessageHandler) {
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.bulkDisplayNameMessageHandler = bulkDisplayNameMessageHandler;
    this.singleUsernameMessageHandler = singleUsernameMessageHandler;
    this.extendedUserService = extendedUserService;
    this.deploymentService = deploymentService;
    this.bulkEmailMessageHandler = bulkEmailMessageHandler;
    this.bulkUsernameMessageHandler = bulkUsernameMessageHandler;
  }

  /**
   * Accepts incoming history only and throws UnsupportedOperationException if any row is outgoing.
   * Returns requester UUID mapped to display name, with no entry for users that could not be
   * resolved.
   */
  public Map<String, String> getRequesterDisplayNamesFromIncomingDeploymentHistory(List<DeploymentHistoryView> deployments) {
    validateDeploymentType(deployments, true);
    Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap = getConnEnvToRequestedByUserUuidsMap(adaptHistory(deployments));

    return getRequesterDisplayNamesFromConnectedEnv(connEnvToRequestedByUserUuidsMap);
  }

  /**
   * Same flow as the display-name variant but resolves usernames; a remote environment without the
   * batch username handler contributes nothing.
   */
  public Map<String, String> getRequesterUsernamesFromIncomingDeploymentHistory(List<DeploymentHistoryView> deployments) {
    validateDeploymentType(deployments, true);
    Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap = getConnEnvToRequestedByUserUuidsMap(adaptHistory(deployments));

    return getRequesterUsernamesFromConnectedEnv(connEnvToRequestedByUserUuidsMap);
  }

  /**
   * Outgoing requesters are users of this environment, so their UUIDs go straight to the local
   * user service without grouping by environment.
   */
  public Map<String, String> getRequesterDisplayNamesFromOutgoingDeploymentHistory(List<DeploymentHistoryView> deployments) {
    validateDeploymentType(deployments, false);

    Set<String> userUuids =
        deployments.stream().map(DeploymentHistoryView::getUserUuid).collect(Collectors.toSet());
    return getUserDisplayNamesFromLocalUserUuids(userUuids);
  }

  public Map<String, String> getRequesterEmailsFromIncomingDeploymentHistory(List<DeploymentHistoryView> deployments) {
    validateDeploymentType(deployments, true);
    Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap = getConnEnvToRequestedByUserUuidsMap(adaptHistory(deployments));

    return getRequesterEmailsFromConnectedEnv(connEnvToRequestedByUserUuidsMap);
  }

  private List<DeploymentAdapter> adaptHistory(List<DeploymentHistoryView> deployments) {
    return deployments.stream()
        .map(DeploymentAdapterFromDeploymentHistoryView::new)
        .collect(Collectors.toList());
  }

  /**
   * Unlike the history variants there is no type check here; each DTO is routed only by its own
   * remote environment id.
   */
  public Map<String, String> getRequesterEmailsFromIncomingDeploymentDtos(List<DeploymentDto> deployments) {
    Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap = getConnEnvToRequestedByUserUuidsMap(adaptDtos(deployments));

    return getRequesterEmailsFromConnectedEnv(connEnvToRequestedByUserUuidsMap);
  }

  private List<DeploymentAdapter> adaptDtos(List<DeploymentDto> deployments) {
    return deployments.stream()
        .map(DeploymentAdapterFromDto::new)
        .collect(Collectors.toList());
  }

  /**
   * Throws whatever the connected-environment request throws; the callers in this class catch and
   * log it.
   */
  public Map<String, String> getUserDisplayNamesFromRemote(Long connEnvId, Set<String> userUuids)
      throws Exception {
    if (connectedEnvironmentsService.isFeatureEnabledOnEnvironment(connEnvId, DeploymentHandlerType.UUID_TO_DISPLAY_NAME_HANDLER_ID.getHandlerId())) {
      return getUserFriendlyTranslationFromBatchHandler(
          connEnvId,
          userUuids.stream().toList(),
          bulkDisplayNameMessageHandler,
          DeploymentHandlerType.UUID_TO_DISPLAY_NAME_HANDLER_ID);
    } else {
      // Without the display-name handler the remote side is asked for usernames one UUID at a
      // time, so the map values are then usernames, not display names.
      return getUsernamesFromSingleHandler(connEnvId, userUuids.stream().toList());
    }
  }

  public Map<String, String> getUserEmailsFromRemote(Long connEnvId, Set<String> userUuids)
      throws Exception {
    if (connectedEnvironmentsService.isFeatureEnabledOnEnvironment(connEnvId, DeploymentHandlerType.UUID_TO_USER_EMAIL_HANDLER_ID.getHandlerId())) {
      return getUserFriendlyTranslationFromBatchHandler(
          connEnvId,
          userUuids.stream().toList(),
          bulkEmailMessageHandler,
          DeploymentHandlerType.UUID_TO_USER_EMAIL_HANDLER_ID);
    } else {
      // Email lookup has no per-user fallback, so these UUIDs are simply absent from the result.
      return Map.of();
    }
  }

  public Map<String, String> getUsernamesFromRemote(Long connEnvId, Set<String> userUuids)
      throws Exception {
    if (connectedEnvironmentsService.isFeatureEnabledOnEnvironment(connEnvId, DeploymentHandlerType.UUID_TO_USER_NAME_BATCH_HANDLER_ID.getHandlerId())) {
      return getUserFriendlyTranslationFromBatchHandler(
          connEnvId,
          userUuids.stream().toList(),
          bulkUsernameMessageHandler,
          DeploymentHandlerType.UUID_TO_USER_NAME_BATCH_HANDLER_ID);
    } else {
      return Map.of();
    }
  }

  /**
   * Lets local lookups be passed as method references alongside the remote ones.
   */
  @FunctionalInterface
  private interface LocalDataRetriever {
    Map<String, String> mapLocalUserUuidsToStrings(Set<String> userUuids);
  }

  @FunctionalInterface
  public interface RemoteDataRetriever {
    Map<String, String> mapRemoteUserUuidsToStrings(Long connEnvId, Set<String> userUuids)
        throws Exception;
  }

  public enum UserFormat {
    DISPLAY_NAME,
    USERNAME
  }

  public String getRequesterUserInfoFromDeployment(
      Deployment deployment, UserFormat userFormat
  ) {
    return getRequesterUserInfoFromDeploymentAdapter(new DeploymentAdapterFromDeployment(deployment), userFormat);
  }

  public String getRequesterUserInfoFromDeploymentDto(
      DeploymentDto deploymentDto, UserFormat userFormat
  ) {
    return getRequesterUserInfoFromDeploymentAdapter(new DeploymentAdapterFromDto(deploymentDto), userFormat);
  }

  /**
   * Holds the reviewer's formatted name, the format that was requested and the REVIEWED event it
   * came from. The name and the event may each be null when no reviewer could be found.
   */
  public static class ReviewerUserInfo {
    public final String userNameInfo;
    public final UserFormat userFormat;
    public final DeploymentEvent reviewedEvent;

    public ReviewerUserInfo(
        String userNameInfo, UserFormat userFormat,
        DeploymentEvent reviewedEvent
    ) {
      this.userNameInfo = userNameInfo;
      this.userFormat = userFormat;
      this.reviewedEvent = reviewedEvent;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ReviewerUserInfo that = (ReviewerUserInfo) o;
      return Objects.equals(userNameInfo, that.userNameInfo)
          && userFormat == that.userFormat && Objects.equals(reviewedEvent, that.reviewedEvent);
    }

    @Override
    public int hashCode() {
      return Objects.hash(userNameInfo, userFormat, reviewedEvent);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("userNameInfo", userNameInfo)
          .add("userFormat", userFormat)
          .add("reviewedEvent", reviewedEvent)
          .toString();
    }
  }

  /**
   * Gives history rows, DTOs and entities a common read-only view, so the grouping and routing
   * code is written once.
   */
  interface DeploymentAdapter {
    Long getId();

    Deployment.Type getType();

    Long getRemoteEnvId();

    String getRequesterUuid();
  }

  public ReviewerUserInfo getReviewerUserInfoFromDeployment(
      Deployment deployment, UserFormat userFormat
  ) {
    return getReviewerUserInfoFromDeploymentAdapter(new DeploymentAdapterFromDeployment(deployment), userFormat);
  }

  public ReviewerUserInfo getReviewerUserInfoFromDeploymentDto(
      DeploymentDto deploymentDto, UserFormat userFormat
  ) {
    return getReviewerUserInfoFromDeploymentAdapter(new DeploymentAdapterFromDto(deploymentDto), userFormat);
  }

  /**
   * Relies on getUserDisplayNamesByUuids returning an array in the same order and length as the
   * UUIDs passed in. The list copy fixes that order, so index i pairs each UUID with its name. An
   * empty set yields an empty map.
   */
  public Map<String, String> getUserDisplayNamesFromLocalUserUuids(Set<String> localUserUuids) {
    Map<String, String> results = new HashMap<>();

    List<String> userUuidsAsList = new ArrayList<>(localUserUuids);
    String[] displayNames =
        extendedUserService.getUserDisplayNamesByUuids(userUuidsAsList.toArray(new String[0]));

    for (int i = 0; i < userUuidsAsList.size(); i++) {
      results.put(userUuidsAsList.get(i), displayNames[i]);
    }

    return results;
  }

  /**
   * Null array slots are dropped, so UUIDs with no matching user never appear downstream.
   */
  private List<User> getNonNullUsersFromUuids(Set<String> userUuids) {
    User[] users =
        (User[])
            extendedUserService.getUsersListFromUuidsSafe(userUuids.toArray(new String[0])).getResults();

    return Arrays.stream(users).filter(Objects::nonNull).toList();
  }

  /**
   * Null emails are filtered out first because Collectors.toMap throws on null values; if a UUID
   * appears twice, the later user wins.
   */
  Map<String, String> convertLocalUserUuidsToEmails(Set<String> userUuids) {
    return getNonNullUsersFromUuids(userUuids).stream()
        .filter(user -> user.getEmail() != null)
        .collect(Collectors.toMap(User::getUuid, UserBase::getEmail, (oldValue, newValue) -> newValue));
  }

  Map<String, String> convertLocalUserUuidsToUsernames(Set<String> userUuids) {
    return getNonNullUsersFromUuids(userUuids).stream()
        .filter(user -> user.getUsername() != null)
        .collect(Collectors.toMap(User::getUuid, UserBase::getUsername, (oldValue, newValue) -> newValue));
  }

  /**
   * Deployments (5,a), (5,b), (7,a), (5,a) become {5 -> {a, b}, 7 -> {a}}. Duplicate requesters
   * within one environment collapse in the set, so each UUID is looked up once per environment.
   * Null ids or UUIDs are stored as they are.
   */
  Map<Long, Set<String>> getConnEnvToRequestedByUserUuidsMap(List<DeploymentAdapter> deployments) {
    Map<Long, Set<String>> map = new HashMap<>();

    for (DeploymentAdapter deployment : deployments) {
      Long remoteEnvId = deployment.getRemoteEnvId();
      String requesterUuid = deployment.getRequesterUuid();
      map.computeIfAbsent(remoteEnvId, v -> new HashSet<>()).add(requesterUuid);
    }

    return map;
  }

  Map<String, String> getRequesterDisplayNamesFromConnectedEnv(Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap) {
    return getUserDataFromConnectedEnvironments(connEnvToRequestedByUserUuidsMap, this::getUserDisplayNamesFromLocalUserUuids, this::getUserDisplayNamesFromRemote);
  }

  Map<String, String> getRequesterEmailsFromConnectedEnv(Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap) {
    return getUserDataFromConnectedEnvironments(connEnvToRequestedByUserUuidsMap,  this::convertLocalUserUuidsToEmails, this::getUserEmailsFromRemote);
  }

  Map<String, String> getRequesterUsernamesFromConnectedEnv(Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap) {
    return getUserDataFromConnectedEnvironments(connEnvToRequestedByUserUuidsMap, this::convertLocalUserUuidsToUsernames, this::getUsernamesFromRemote);
  }

  /**
   * Each environment group is handled on its own: a failing environment adds nothing but does not
   * stop the others.
   */
  private Map<String, String> getUserDataFromConnectedEnvironments(
      Map<Long, Set<String>> connEnvToRequestedByUserUuidsMap,
      LocalDataRetriever localDataRetriever,
      RemoteDataRetriever remoteDataRetriever
  ) {
    // Returns an immutable empty map here; otherwise the result is a fresh mutable HashMap.
    if (connEnvToRequestedByUserUuidsMap.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<String, String> userUuidToDataMap = new HashMap<>();
    connEnvToRequestedByUserUuidsMap.forEach(
        (connEnvId, userUuids) -> {
          Map<String, String> results;
          try {
            // Both local ids are answered by this environment's user service, while
            // external-system deployments have no user to resolve and add nothing.
            if (Deployment.LOCAL_ENVIRONMENT_ID.equals(connEnvId)
                || Deployment.LOCAL_ENVIRONMENT_ADMIN_CONSOLE_ID.equals(connEnvId)) {
              results = localDataRetriever.mapLocalUserUuidsToStrings(userUuids);
            } else if (Deployment.EXTERNAL_SYSTEM_ID.equals(connEnvId)) {
              results = Map.of();
            } else {
              results = remoteDataRetriever.mapRemoteUserUuidsToStrings(connEnvId, userUuids);
            }
            showStackTrace = true;
          }
          catch (Exception e) {
            if (showStackTrace) {
              LOG.warn("Failed to retrieve deployment user from connected environment id: " + connEnvId, e);
              showStackTrace = false;
            }
            else {
              LOG.warn("Failed to retrieve deployment user from connected environment id: {}. Please see previous error for stacktrace", connEnvId);
            }
            results = Map.of();
          }
          // If the same UUID was resolved under two environments, whichever one the HashMap
          // iteration visits later overwrites the other.
          userUuidToDataMap.putAll(results);
        });
    return userUuidToDataMap;
  }

  /**
   * Sends all UUIDs in one feature request and expects the handler's response list to line up with
   * the request, so entry i is the value for userUuids.get(i). Null or empty entries are skipped,
   * leaving unknown users absent rather than mapped to blanks. A shorter response throws
   * IndexOutOfBoundsException, which surfaces as a failure for this environment.
   */
  Map<String, String> getUserFriendlyTranslationFromBatchHandler(
      Long connEnvId,
      List<String> userUuids,
      DeploymentMessageHandler<List<String>, List<String>> bulkConnEnvHandler,
      DeploymentHandlerType handlerType
  )
      throws Exception {
    Map<String, String> results = new HashMap<>();
    HttpEntity httpRequest = bulkConnEnvHandler.createHttpRequest(userUuids, connEnvId);
    HttpResponse httpResponse =
        connectedEnvironmentsService.makeFeatureRequest(
            connEnvId, handlerType.getHandlerId(), httpRequest);
    List<String> friendlyTranslations = bulkConnEnvHandler.processHttpResponse(httpResponse);
    for (int i = 0; i < userUuids.size(); i++) {
      if (!Strings.isNullOrEmpty(friendlyTranslations.get(i))) {
        results.put(userUuids.get(i), friendlyTranslations.get(i));
      }
    }
    return results;
  }

  /**
   * Makes one request per UUID, so n users cost n round trips. The first failing request throws
   * and discards the results already collected.
   */
  Map<String, String> getUsernamesFromSingleHandler(Long connEnvId, List<String> userUuids)
      throws Exception {
    Map<String, String> results = new HashMap<>();
    for (String uuid : userUuids) {
      HttpEntity httpRequest = singleUsernameMessageHandler.createHttpRequest(uuid, connEnvId);
      HttpResponse httpResponse =
          connectedEnvironmentsService.makeFeatureRequest(
              connEnvId, DeploymentHandlerType.UUID_TO_USER_NAME_HANDLER_ID.getHandlerId(), httpRequest);
      String[] usernames = singleUsernameMessageHandler.processHttpResponse(httpResponse);
      // Only the first returned element is kept, and it is stored even if it is null.
      results.put(uuid, usernames[0]);
    }
    return results;
  }

  String getRequesterUserInfoFromDeploymentAdapter(
      DeploymentAdapter deploymentAdapter,
      UserFormat userFormat
  ) {
    // Every type other than the two incoming ones, including OUTGOING, is resolved against local
    // users.
    switch (deploymentAdapter.getType()) {
      case INCOMING:
        return getUserInfoFromRemoteEnv(deploymentAdapter.getRemoteEnvId(), deploymentAdapter.getRequesterUuid(), userFormat);
      case INCOMING_FROM_EXTERNAL_SYSTEM:
        return EXTERNAL_SYSTEM;
      default:
        return getUserInfoFromLocalEnv(deploymentAdapter.getRequesterUuid(), userFormat);
    }
  }

  /**
   * Returns null when the user cannot be found or the remote call fails. A failure is logged with
   * the environment id and UUID but is not rethrown.
   */
  private String getUserInfoFromRemoteEnv(Long connEnvId, String userUuid, UserFormat userFormat) {
    String userInfo = null;
    try {
      switch (userFormat) {
        case USERNAME:
          // Uses the single-user handler rather than the batch handler.
          Map<String, String> uuidToUsername =
              getUsernamesFromSingleHandler(connEnvId, Collections.singletonList(userUuid));
          userInfo = uuidToUsername.get(userUuid);
          break;
        case DISPLAY_NAME:
          Map<String, String> uuidToDisplayNameMap =
              getUserDisplayNamesFromRemote(connEnvId, Set.of(userUuid));
          userInfo = uuidToDisplayNameMap.get(userUuid);
          break;
        default:
          // Reached only if UserFormat gains a constant; the catch below turns it into a null
          // result.
          throw new IllegalStateException("Got an unexpected enum value: " + userFormat);
      }
    } catch (Exception e) {
      LOG.warn(
          "Unable to retrieve user information from the Connected Environment with id \""
              + connEnvId
              + "\". The requested user UUID was \""
              + userUuid
              + "\"",
          e);
    }
    return userInfo;
  }

  private String getUserInfoFromLocalEnv(String userUuid, UserFormat userFormat) {
    switch (userFormat) {
      case USERNAME:
        String username = extendedUserService.getUsernameByUuid(userUuid);
        // A result equal to the UUID itself is treated as no username found, so callers see null.
        if (Objects.equals(username, userUuid)) {
          username = null;
        }
        return username;
      case DISPLAY_NAME:
        if (userUuid == null) {
          return null;
        }
        Map<String, String> uuidToDisplayNameMap =
            getUserDisplayNamesFromLocalUserUuids(Set.of(userUuid));
        return uuidToDisplayNameMap.get(userUuid);
      default:
        // Unlike the remote path, this exception is not caught here and reaches the caller.
        throw new IllegalStateException("Got an unexpected enum value: " + userFormat);
    }
  }

  /**
   * Finds the REVIEWED event by the deployment's id. With no event, or an event without a
   * performer, the result carries a null name (and, in the first case, a null event) instead of
   * throwing.
   */
  ReviewerUserInfo getReviewerUserInfoFromDeploymentAdapter(
      DeploymentAdapter deploymentAdapter,
      UserFormat userFormat) {
    DeploymentEvent reviewedEvent =
        deploymentService.getDeploymentEventByName(
            deploymentAdapter.getId(), DeploymentEvent.EventName.REVIEWED);
    if (reviewedEvent == null) {
      return new ReviewerUserInfo(null, userFormat, null);
    }
    String reviewerUserUuid = reviewedEvent.getEventPerformerUuid();
    if (reviewerUserUuid == null) {
      return new ReviewerUserInfo(null, userFormat, reviewedEvent);
    }

    String userNameInfo;
    // For OUTGOING deployments the reviewer UUID is looked up on the deployment's remote
    // environment; every other type uses local users.
    if (deploymentAdapter.getType() == Deployment.Type.OUTGOING) {
      userNameInfo = getUserInfoFromRemoteEnv(deploymentAdapter.getRemoteEnvId(), reviewerUserUuid, userFormat);
    } else {
      userNameInfo = getUserInfoFromLocalEnv(reviewerUserUuid, userFormat);
    }

    return new ReviewerUserInfo(userNameInfo, userFormat, reviewedEvent);
  }

  void validateDeploymentType(
      List<DeploymentHistoryView> deployments, boolean isExpectedIncoming
  ) {
    // Compares each row's isIncoming() with the expected flag, so a single mismatched row rejects
    // the whole list; an empty list passes.
    boolean anyDplTypesNotExpected =
        deployments.stream().anyMatch(dpl -> dpl.getType().isIncoming() != isExpectedIncoming);
    if (anyDplTypesNotExpected) {
      throw new UnsupportedOperationException(
          "Only " + (isExpectedIncoming ? "INCOMING" : "OUTGOING") + " deployments are supported");
    }
  }

  private static class DeploymentAdapterFromDto implements DeploymentAdapter {
    private final DeploymentDto deploymentDto;

    DeploymentAdapterFromDto(DeploymentDto deploymentDto) {
      this.deploymentDto = deploymentDto;
    }

    @Override
    public Long getId() {
      Long id = deploymentDto.getId();
      // Integer.MIN_VALUE marks an unset id in the DTO
      if (id == null || id.longValue() == Integer.MIN_VALUE) {
        return null;
      }
      return id;
    }

    @Override
    public Deployment.Type getType() {
      // Maps the DTO type enum to Deployment.Type by constant name; a name with no match throws
      // IllegalArgumentException.
      return Deployment.Type.valueOf(deploymentDto.getType().name());
    }

    @Override
    public Long getRemoteEnvId() {
      Long remoteEnvId = deploymentDto.getRemoteEnvId();
      // Uses the same sentinel handling as the id, so unset remote environments group under a null
      // key.
      if (remoteEnvId == null || remoteEnvId.longValue() == Integer.MIN_VALUE) {
        return null;
      }
      return remoteEnvId;
    }

    @Override
    public String getRequesterUuid() {
      String requesterUuid = deploymentDto.getRequesterUuid();
      // An empty requester UUID is normalized to null, matching what the other adapters return for
      // a missing requester.
      if ("".equals(requesterUuid)) {
        return null;
      }
      return requesterUuid;
    }
  }

  /**
   * Plain pass-through to the persistence entity.
   */
  private static class DeploymentAdapterFromDeployment implements DeploymentAdapter {
    private final Deployment deployment;

    public DeploymentAdapterFromDeployment(Deployment deployment) {
      this.deployment = deployment;
    }

    @Override
    public Long getId() {
      return deployment.getId();
    }

    @Override
    public Deployment.Type getType() {
      return deployment.getType();
    }

    @Override
    public Long getRemoteEnvId() {
      return deployment.getRemoteEnvId();
    }

    @Override
    public String getRequesterUuid() {
      return deployment.getRequesterUuid();
    }
  }

  /**
   * Pass-through to a history row; only the requester accessor maps to a differently named field.
   */
  private static class DeploymentAdapterFromDeploymentHistoryView implements DeploymentAdapter {
    private final DeploymentHistoryView deployment;

    public DeploymentAdapterFromDeploymentHistoryView(DeploymentHistoryView deployment) {
      this.deployment = deployment;
    }

    @Override
    public Long getId() {
      return deployment.getId();
    }

    @Override
    public Deployment.Type getType() {
      return deployment.getType();
    }

    @Override
    public Long getRemoteEnvId() {
      return deployment.getRemoteEnvId();
    }

    @Override
    public String getRequesterUuid() {
      // History rows expose the requester as the row's user UUID.
      return deployment.getUserUuid();
    }
  }
}
