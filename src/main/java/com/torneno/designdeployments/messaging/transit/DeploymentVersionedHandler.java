package com.torneno.designdeployments.messaging.transit;

import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;

import java.util.Set;

/**
 * Contains logic for use with Transit's java methods to define version-specific handlers and getter methods.
 * {@link #getVersion} returns any double that represents the version of the handler. <i>Note:</i> Its ordering
 * represents a 'greater-than' relationship, meaning 3.0 should be used after 2.0 and 2.1.
 *
 * Keep in mind that Transit requires you to have a read and write handler together, so implementors implement both.
 */
public interface DeploymentVersionedHandler<T, Rep> extends ReadHandler<T, Rep>, WriteHandler<T, Rep> {

    /**
     * Prefix of the capability that advertises a deployment protocol version, for example
     * "deploymentVersion:2.4".
     */
    String DEPLOYMENT_VERSION_TAG = "deploymentVersion:";

    /**
     * The per-class tag for this handler. Two handlers for the same message type must not share a tag.
     */
    String getTag();

    /**
     * The class which the handler handles
     */
    Class getHandledClass();

    /**
     * The key for this handler in the {@link DeploymentVersionedTransitMarshaller}'s nested map. See
     * {@link DeploymentVersionedTransitMarshaller#getWriteHandlersForMessageTypeAndVersion} for additional details.
     */
    double getVersion();

    /**
     * Handler versions; the marshaller parses only two numeric parts, so the highest value here
     * should stay in line with CURRENT_VERSION.
     */
    static final double V1 = 1.0;
    static final double V2 = 2.0;
    static final double V2_1 = 2.1;
    static final double V2_2 = 2.2;
    static final double V2_3 = 2.3;
    static final double V2_4 = 2.4;

    Set<DeploymentMessageType> getSupportedMessageTypes();

    /**
     * Which {@link WriteHandler} to register with the Transit writer.
     */
    default WriteHandler getVerboseHandler() {
        // Defaults to this handler itself being used as the verbose handler.
        return this;
    }

    // Transit override: the string representation is the rep's string form
    default String stringRep(T o) {
        return rep(o).toString();
    }
}
