// Host stand-in: the portal designer's Spring configuration of its index search, publish lock and publishing topic.
package com.torneno.portaldesigner.searchserver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.portaldesigner.functions.publish.PortalPublishingManager;

@Configuration
public class PortalDesignerSearchServerSpringConfig {
  @Bean
  public AffectedPortalsSearchService affectedPortalsSearchService() {
    return new AffectedPortalsSearchService(AffectedPortalsIndex.get());
  }

  @Bean
  public PublishPortalsLockService publishPortalsLockService() {
    return new PublishPortalsLockService();
  }

  @Bean
  public PortalPublishingTopic portalPublishingTopic(KafkaTopicManager kafkaTopicManager,
      PortalPublishingManager portalPublishingManager) {
    return new PortalPublishingTopic(kafkaTopicManager, portalPublishingManager);
  }
}
