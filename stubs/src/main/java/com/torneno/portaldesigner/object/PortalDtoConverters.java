// Host stand-in: the portal designer's conversion of a portal design object to its value form.
package com.torneno.portaldesigner.object;

import com.torneno.portal.persistence.Portal;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.security.user.service.UserService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Locale;

public final class PortalDtoConverters {
  private PortalDtoConverters() {
  }

  public static PortalDto toDto(Portal portal, UserService userService, Locale locale,
    PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {
    PortalDto dto = new PortalDto();
    dto.setUuid(portal.getUuid());
    dto.setName(portal.getDisplayName());
    dto.setUrl(portal.getUrl());
    return dto;
  }
}
