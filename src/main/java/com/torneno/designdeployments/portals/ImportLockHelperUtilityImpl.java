/*
 * Creates import lock helpers that share one publish lock service and one callback. The callback
 * sends portal publishing message tokens to the "PORTAL_PUBLISHING_TOPIC" Kafka topic and logs any
 * send failure instead of throwing it. Each getLockHelper call returns a new ImportLockHelperImpl.
 */
package com.torneno.designdeployments.portals;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportLockHelperUtility;
import com.torneno.ix.portals.ImportLockHelper;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portaldesigner.searchserver.ImportLockHelperImpl;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.torneno.portaldesigner.searchserver.PublishPortalsLockService;

import java.util.function.Consumer;

import org.slf4j.Logger;

public class ImportLockHelperUtilityImpl implements ImportLockHelperUtility {
    private final KafkaTopicManager topicManager;
    private final PublishPortalsLockService lockService;
    private final FeatureToggleClient featureToggleClient;
    /**
     * The logger is assigned only in the constructor. The send callback reads it only when a send
     * fails.
     */
    private Logger logger;


    public ImportLockHelperUtilityImpl(final KafkaTopicManager topicManager, final PublishPortalsLockService lockService,
                                       final FeatureToggleClient featureToggleClient, final Logger logger
                                       ) {
        this.logger = logger;
        this.topicManager = topicManager;
        this.lockService = lockService;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public ImportLockHelper getLockHelper(final boolean shouldApplyLock) {
        // The lock is enabled only when the caller asks for it and the auto-publish feature toggle
        // for portals is on. For example, shouldApplyLock true with the toggle off passes false.
        return new ImportLockHelperImpl(lockService, sendMessageConsumer,
            shouldApplyLock && PortalFeatureTogglesSpringConfig.isPortalsEnabledForAutoPublish(featureToggleClient));
    }

    /**
     * This field initializer runs before the constructor body. It works because the lambda reads
     * topicManager and logger only when it is invoked, not when it is created. Because the
     * exception is caught here, a failed send does not propagate into the lock helper that invokes
     * this consumer.
     */
    private final Consumer<PortalPublishingMessageToken> sendMessageConsumer = messageToken -> {
        try {
            sendMessageWithoutCheckingLock(messageToken);
        } catch (Exception e) {
            /*
             * While the lock is released, Portals that need a recompute for publishing are
             * sent to the publishing queue. A failure to send is logged rather than rethrown.
             */
            logger.error("Failed to send the publish request to the publishing queue" +
                     " while releasing the publish lock for the following portal with uuid " + 
                     messageToken.getPortalUuid(), e);
        }
    };

    /**
     * Sends the token straight to the topic with no lock check. Any exception from the topic
     * manager goes to the caller, which here is always the consumer above.
     */
    private void sendMessageWithoutCheckingLock(final PortalPublishingMessageToken messageToken) throws Exception {
        topicManager.sendMessage(messageToken, "PORTAL_PUBLISHING_TOPIC");
    }
}
