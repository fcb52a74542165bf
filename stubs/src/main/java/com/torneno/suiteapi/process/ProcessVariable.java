// Host stand-in: the platform's process variable (a named typed value; parameters are the process inputs).
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.NamedTypedValue;

public class ProcessVariable extends NamedTypedValue {
  private static final long serialVersionUID = 1L;

  private boolean parameter;

  public ProcessVariable() {
  }

  public ProcessVariable(String name, Long instanceType, boolean parameter) {
    super(name, instanceType, null);
    this.parameter = parameter;
  }

  public boolean isParameter() {
    return parameter;
  }

  public void setParameter(boolean parameter) {
    this.parameter = parameter;
  }

  ProcessVariable copy() {
    ProcessVariable v = new ProcessVariable(getName(), getInstanceType(), parameter);
    v.setValue(getValue());
    return v;
  }
}
