// Host stand-in: the portal designer's PORTAL_PUBLISHING_TOPIC: its message handler and the consumer that publishes each requested portal.
package com.torneno.portaldesigner.searchserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.KafkaTopicManager;
import com.appian.kafka.RegisteredKafkaTopic;
import com.google.gson.Gson;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.host.Settings;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalStore;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.functions.publish.PortalPublishingManager;
import com.torneno.type.cdt.value.PortalDto;

/**
 * The portals whose publishing an import held back (released with the publish lock) arrive here one token each and
 * are published again, as the administrator, if they are still published.
 */
public class PortalPublishingTopic implements RegisteredKafkaTopic<PortalPublishingMessageToken>,
    KafkaMessageHandler<PortalPublishingMessageToken>, KafkaConsumerProcessor<PortalPublishingMessageToken> {
  private static final Logger LOG = LoggerFactory.getLogger(PortalPublishingTopic.class);
  public static final String TOPIC = "PORTAL_PUBLISHING_TOPIC";
  private static final Gson GSON = new Gson();

  private final PortalPublishingManager portalPublishingManager;

  public PortalPublishingTopic(KafkaTopicManager kafkaTopicManager, PortalPublishingManager portalPublishingManager) {
    this.portalPublishingManager = portalPublishingManager;
    kafkaTopicManager.registerQueueConsumer(TOPIC, TOPIC, 10, () -> 1000L, () -> 60_000d, null, this, TOPIC + ".group");
  }

  @Override
  public String getTopicName() {
    return TOPIC;
  }

  @Override
  public KafkaMessageHandler<PortalPublishingMessageToken> getMessageHandler() {
    return this;
  }

  @Override
  public byte[] toKafkaMessageValue(PortalPublishingMessageToken message) {
    return GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public PortalPublishingMessageToken fromKafkaMessageValue(byte[] value) {
    return GSON.fromJson(new String(value, StandardCharsets.UTF_8), PortalPublishingMessageToken.class);
  }

  @Override
  public int processMessages(List<PortalPublishingMessageToken> messages) {
    for (PortalPublishingMessageToken token : messages) {
      Portal portal = PortalStore.get().find(token.getPortalUuid());
      if (portal == null || !portal.isPublished()) {
        LOG.info("Publish request for portal {} skipped: not a published portal", token.getPortalUuid());
        continue;
      }
      PortalDto dto = new PortalDto();
      dto.setUuid(portal.getUuid());
      dto.setName(portal.getDisplayName());
      dto.setUrl(portal.getUrl());
      LOG.info("Publishing portal {} as requested at {}: {}", portal.getUuid(), token.getRequestedTs(),
          portalPublishingManager.publishPortal(dto, (ImmutableDictionary) null, Locale.ROOT, Optional.empty(), false,
              null, Optional.empty(), Settings.get().value("admin.user"), Map.of(), PublishReason.IMPORT));
    }
    return messages.size();
  }

  @Override
  public void onDeadLetteringDataItems(List<PortalPublishingMessageToken> messages) {
    LOG.error("Publish requests given up: {}", messages);
  }

  @Override
  public Class<PortalPublishingMessageToken> getSupportedMessageType() {
    return PortalPublishingMessageToken.class;
  }
}
