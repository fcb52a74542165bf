// Host stand-in: the platform's Spring configuration of users and groups.
package com.torneno.ag;

import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.personalization.UserProfileService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AgSpringConfig {
  @Bean
  public UserDirectory userDirectory() {
    return UserDirectory.get();
  }

  @Bean
  public ExtendedUserService extendedUserService(UserDirectory userDirectory) {
    return new ExtendedUserService(userDirectory);
  }

  @Bean
  public UserProfileService extendedUserProfileService(UserDirectory userDirectory) {
    return new UserProfileService(userDirectory);
  }

  /** Also the context's GroupService. */
  @Bean
  public ExtendedGroupService extendedGroupService(UserDirectory userDirectory) {
    return new ExtendedGroupService(userDirectory);
  }

  @Bean
  public UserService userService() {
    return new UserService();
  }
}
