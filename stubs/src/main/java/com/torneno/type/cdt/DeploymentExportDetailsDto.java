// Host stand-in: the DeploymentExportDetailsDto CDT class (expected, failed and successful export counts).
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.DeploymentExportDetailsDtoConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.value.AbstractCdt;

public class DeploymentExportDetailsDto extends AbstractCdt {

  public DeploymentExportDetailsDto(TypeService typeService) {
    super(DeploymentExportDetailsDtoConstants.TYPE);
  }

  public void setNumExpected(Integer numExpected) {
    setField(DeploymentExportDetailsDtoConstants.NUM_EXPECTED, numExpected);
  }

  public void setNumFailed(Integer numFailed) {
    setField(DeploymentExportDetailsDtoConstants.NUM_FAILED, numFailed);
  }

  public void setNumSuccess(Integer numSuccess) {
    setField(DeploymentExportDetailsDtoConstants.NUM_SUCCESS, numSuccess);
  }
}
