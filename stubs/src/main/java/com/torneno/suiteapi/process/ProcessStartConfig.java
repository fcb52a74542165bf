// Host stand-in: the platform's start configuration of a process (its parameter values).
package com.torneno.suiteapi.process;

public class ProcessStartConfig {
  private final ProcessVariable[] processParameters;

  public ProcessStartConfig() {
    this(new ProcessVariable[0]);
  }

  public ProcessStartConfig(ProcessVariable[] processParameters) {
    this.processParameters = processParameters == null ? new ProcessVariable[0] : processParameters.clone();
  }

  public ProcessVariable[] getProcessParameters() {
    return processParameters.clone();
  }
}
