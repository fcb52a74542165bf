// Host stand-in: the value-backed DeploymentPortalDetailsViewDto CDT class (a portal published by a deployment).
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.cdt.DeploymentPortalDetailsViewDtoConstants;

public class DeploymentPortalDetailsViewDto extends AbstractCdt {

  public DeploymentPortalDetailsViewDto() {
    super(DeploymentPortalDetailsViewDtoConstants.TYPE);
  }

  public void setDisplayName(String displayName) {
    setField(DeploymentPortalDetailsViewDtoConstants.DISPLAY_NAME, displayName);
  }

  public void setFullUrl(String fullUrl) {
    setField(DeploymentPortalDetailsViewDtoConstants.FULL_URL, fullUrl);
  }

  public void setIsFailWhale(boolean isFailWhale) {
    setField(DeploymentPortalDetailsViewDtoConstants.IS_FAIL_WHALE, isFailWhale);
  }
}
