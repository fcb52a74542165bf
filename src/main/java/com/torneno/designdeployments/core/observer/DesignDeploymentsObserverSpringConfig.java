package com.torneno.designdeployments.core.observer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the two agents as beans so that one shared instance of each is used wherever they are
 * injected.
 */
@Configuration
public class DesignDeploymentsObserverSpringConfig {

  /** The actual (single) observer object to receive specific design deployments messages and notify all that are interested in any specific type of message. */
  @Bean
  DeploymentMessageAgent deploymentMessageAgent() {
    return new DeploymentMessageAgent();
  }

  /**
   * The actual (single) observer object to receive async tasks dispatched per dedicated type and notify the relevant observer (by task type) to handle each task.
   */
  @Bean
  AsyncTaskAgent asyncTaskAgent() {
    return new AsyncTaskAgent();
  }

}
