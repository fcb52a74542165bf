package com.torneno.designdeployments.util;

public interface RunAsUserEscalator {
  /**
   * Run the provided function with the provided user's credentials.
   */
  void runAs(String username, Runnable function);
}
