package com.torneno.designdeployments.messaging.transit;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Selects the write and read handlers matching the version of a Connected Environment, so that messages stay
 * compatible between Design Deployments releases
 */
public class DeploymentVersionedTransitMarshaller {

    /**
     * Message type, then handled class, then version to handler; the TreeMap keeps versions
     * ordered so floorEntry can select among them.
     */
    final Map<DeploymentMessageType, Map<Class, NavigableMap<Double, DeploymentVersionedHandler<?, ?>>>>
            messageTypeToVersionToWriteHandlers;
    /**
     * Keyed by tag; a later handler with the same tag for a type replaces the earlier one.
     */
    private final Map<DeploymentMessageType, Map<String, ReadHandler<?, ?>>> messageTypeToReadHandlerMap;
    private final ConnectedEnvironmentsService connectedEnvironmentsService;
    private final AppianEnvVersionComparator appianEnvVersionComparator;

    /**
     * Two numeric parts only, for example "deploymentVersion:2.3" resolves to 2.3.
     */
    private static final Pattern DEPLOYMENT_VERSION_REGEX = Pattern.compile("deploymentVersion:(\\d+)\\.(\\d+)");
    private static final double BASE_VERSION = 1.0;
    private static final int MINOR_VERSION = 4;
    /**
     * Newest protocol this side speaks; requests from newer environments are capped to it.
     */
    public static final double CURRENT_VERSION = Double.parseDouble("2.4");

    private final TransitFactory.Format TRANSIT_OUTPUT_FORMAT = TransitFactory.Format.MSGPACK;

    public DeploymentVersionedTransitMarshaller(
            List<DeploymentVersionedHandler> deploymentVersionedHandlers,
            ConnectedEnvironmentsService connectedEnvironmentsService,
            AppianEnvVersionComparator appianEnvVersionComparator
    ) {
        this.messageTypeToVersionToWriteHandlers = new HashMap<>();
        this.messageTypeToReadHandlerMap = new HashMap<>();
        // If two handlers share message type, class and version, the later one in the list
        // overwrites the earlier.
        for (DeploymentVersionedHandler<?, ?> handler : deploymentVersionedHandlers) {
            for (DeploymentMessageType type : handler.getSupportedMessageTypes()) {
                messageTypeToVersionToWriteHandlers
                    .computeIfAbsent(type, k -> new HashMap<>())
                    .computeIfAbsent(handler.getHandledClass(), k -> new TreeMap<>())
                    .put(handler.getVersion(), handler);
                messageTypeToReadHandlerMap.computeIfAbsent(type, k -> new HashMap<>()).put(handler.getTag(), handler);
            }
        }

        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.appianEnvVersionComparator = appianEnvVersionComparator;
    }

    public AppianEnvVersionComparator getAppianEnvVersionComparator() {
        return appianEnvVersionComparator;
    }

    /**
     * Marshals a message to a byte array. Resolves the version of the Connected Environment and applies the write handlers
     * for that version
     * @param messageType the message to send
     * @param objectToMarshal the transit object to message
     * @param connectedEnvId the ID of the connected environment
     * @return the marshalled bytes
     */
    public byte[] marshalMessageTypeToBytesForCE(
        DeploymentMessageType messageType,
        Object objectToMarshal,
        long connectedEnvId
    ) {
        double version = resolveConnectedEnvVersionId(connectedEnvId);
        return marshalMessageTypeToBytesForVersion(messageType, objectToMarshal, version);
    }

    /**
     * Capabilities are read as admin; when no version capability matches, BASE_VERSION 1.0 is
     * used. For example, 3.0 resolves to min(3.0, 2.4) = 2.4.
     */
    public double resolveConnectedEnvVersionId(long connectedEnvId) {
        List<String> environmentFeatureCapabilities = SpringSecurityContextHelper.runAsAdmin(
            () -> connectedEnvironmentsService.getEnvironmentFeatureCapabilities(
                connectedEnvId,
                DeploymentHandlerType.ARE_DEPLOYMENTS_TRUSTED_HANDLER_ID.getHandlerId()
            )
        );

        Optional<Matcher> matchingItem = environmentFeatureCapabilities.stream()
            .map(DEPLOYMENT_VERSION_REGEX::matcher)
            .filter(Matcher::matches)
            .findFirst();
        double version = matchingItem
            .map(matcher -> Double.valueOf(matcher.group(1) + "." + matcher.group(2)))
            .orElse(BASE_VERSION);
        // allows us to fall back to the highest known version for this handler map in the odd case that the connected environment
        // is somehow using a newer version than this one
        return Math.min(version, CURRENT_VERSION);
    }

    /**
     * Marshals a message to a byte array using the write handlers of the current version.
     * @param messageType the message to send
     * @param objectToMarshal the transit object to message
     * @return the marshalled bytes
     */
    public byte[] marshalMessageTypeToBytesForLocal(DeploymentMessageType messageType, Object objectToMarshal) {
        // Local messages always use the newest handlers.
        return marshalMessageTypeToBytesForVersion(messageType, objectToMarshal, CURRENT_VERSION);
    }

    /*
    Internal method to marshal raw bytes for a given version. Elsewhere,
    use marshalMessageTypeToBytesForCE or marshalMessageTypeToBytesForLocal
    */
    byte[] marshalMessageTypeToBytesForVersion(
        DeploymentMessageType messageType,
        Object objectToMarshal,
        double version
    ) {
        // Each call builds a new writer holding only the handlers for this type and version.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer<Object> writer = TransitFactory.writer(
                TRANSIT_OUTPUT_FORMAT,
                out,
                TransitFactory.writeHandlerMap(getWriteHandlersForMessageTypeAndVersion(messageType, version)));
        writer.write(objectToMarshal);
        return out.toByteArray();
    }

    /**
     * Unmarshals a message of the given type using the read handlers registered for that type
     * @param messageType the message type of the body object
     * @param inputStream the input stream
     * @param <T> the transit handled type
     * @return the unmarshalled type
     */
    public <T> T unmarshalMessageTypeFromInputStream(DeploymentMessageType messageType, InputStream inputStream) {
        // For a message type with no registered handlers, the map passed here is null.
        Reader reader = TransitFactory.reader(
                TRANSIT_OUTPUT_FORMAT,
                inputStream,
                messageTypeToReadHandlerMap.get(messageType));
        // Unchecked cast; the caller's expected type must match what the tags decode to.
        return (T)reader.read();
    }

    /**
     * Returns, for each handled class of the message type, the write handler with the highest version
     * not above the given version
     */
    public Map<Class, WriteHandler<?, ?>> getWriteHandlersForMessageTypeAndVersion(
        DeploymentMessageType messageType,
        double version
    ) {
        Map<Class, NavigableMap<Double, DeploymentVersionedHandler<?, ?>>> versionedWriteMap = messageTypeToVersionToWriteHandlers
            .get(messageType);
        if (versionedWriteMap == null) {
            // Unknown message types yield no custom handlers, so the object is written with
            // Transit's defaults.
            return ImmutableMap.of();
        }

        return versionedWriteMap.values()
            .stream()
            .map(value -> {
                // use floor entry because we'd want to utilize the highest handler possible
                final Map.Entry<Double, DeploymentVersionedHandler<?, ?>> versionedHandlerEntry = value.floorEntry(version);
                return versionedHandlerEntry == null ? null : versionedHandlerEntry.getValue();
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(DeploymentVersionedHandler::getHandledClass, Function.identity()));
    }
}
