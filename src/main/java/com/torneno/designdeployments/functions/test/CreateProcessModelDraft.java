/*
 * Changes the variables of an existing process model, found by uuid, and saves it through
 * ProcessDesignService.updateProcessModel. The result is the saved model's id as a process-model
 * value. eval builds one new parameter variable from a name and a type. Depending on the optional
 * fourth argument, it either appends that variable to the model's current variables or replaces
 * all of them with it.
 */
package com.torneno.designdeployments.functions.test;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Updates an existing process model *without* activating it
 */
public class CreateProcessModelDraft extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_test_createProcessModelDraft");
  private final transient ProcessDesignService processDesignService;
  private static final String[] KEYWORDS = {"pmUuid", "processParameterName", "processParameterTypeId", "shouldAppend"};
  private static final long serialVersionUID = 1L;

  public CreateProcessModelDraft(ProcessDesignService processDesignService) {
    this.processDesignService = processDesignService;
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 3, 4);

    String pmUuid = (String) value[0].getValue();
    String processParameterName = (String) value[1].getValue();
    // The third argument must hold a Type; its type id becomes the new variable's instance type.
    Long processParameterTypeId = ((Type) value[2].getValue()).getTypeId();
    // Appending happens only when a fourth argument is given and equals Constants.BOOLEAN_TRUE. If
    // it is omitted or holds any other value, the existing variables are replaced by the single
    // new one.
    boolean shouldAppend = (value.length == 4) && Constants.BOOLEAN_TRUE.equals(value[3].getValue());
    ProcessVariable newProcessVariable = createProcessParameter(processParameterName, processParameterTypeId);
    try {
      ProcessModel basePm = this.processDesignService.getProcessModelByUuid(pmUuid);
      List<ProcessVariable> pvs = new ArrayList<>();
      if (shouldAppend) {
        pvs.addAll(Arrays.asList(basePm.getVariables()));
      }
      pvs.add(newProcessVariable);
      basePm.setVariables(pvs.toArray(new ProcessVariable[0]));
      ProcessModel processModel = this.processDesignService.updateProcessModel(basePm);
      return Type.PROCESS_MODEL.valueOf(processModel.getId().intValue());
    } catch (Exception e) {
      // Failures from both the lookup and the update are rethrown as RuntimeException, with the
      // original cause attached.
      throw new RuntimeException("Failed to create the process model draft", e);
    }
  }

  private ProcessVariable createProcessParameter(String name, Long type) {
    ProcessVariable processVariable = new ProcessVariable();
    processVariable.setName(name);
    processVariable.setInstanceType(type);
    // Flags the variable as a parameter of the process model.
    processVariable.setParameter(true);
    return processVariable;
  }

}
