// Host stand-in: the platform's Spring configuration of the user/group uuid converter.
package com.torneno.object.query.converter;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.UserDirectory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AgSpringConfig.class)
public class UserGroupUuidConvertorSpringConfig {
  @Bean
  public UserGroupConverterToUuid userGroupConverterToUuid(UserDirectory userDirectory) {
    return new UserGroupConverterToUuid(userDirectory);
  }
}
