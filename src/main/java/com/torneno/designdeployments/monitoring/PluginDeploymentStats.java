/*
 * Holds one snapshot of plugin deployment statistics. PluginDeploymentMetricsLogger fills it
 * through the all-arguments constructor, while the no-argument constructor and the setters allow
 * it to be built or changed field by field.
 */
package com.torneno.designdeployments.monitoring;

public final class PluginDeploymentStats {
  /**
   * Fields use boxed types, so an instance made with the no-argument constructor reports null, not
   * zero, for anything not yet set.
   */
  private Long totalPlugins;

  private Long numConnectedSystemPlugins;

  private Long numComponentPlugins;

  private Long numFunctionAndSmartServicePlugins;

  private Boolean pluginDeploymentsEnabled;

  /**
   * Count of enabled plugins whose app market version does not compare equal to the installed
   * version.
   */
  private Long numUpdateAvailablePlugins;

  /**
   * Count of enabled plugins that have no non-empty version in the app market map, including every
   * plugin when that map could not be built.
   */
  private Long numMissingFromAppMarketPlugins;

  /**
   * Comma-separated driver names across plugins; empty, not null, when built by the logger and no
   * plugin has drivers.
   */
  private String pluginDriverClassnames;

  /**
   * Parameter order is positional, and several adjacent parameters are Long, so swapped arguments
   * still compile but store counts in the wrong fields.
   */
  public PluginDeploymentStats(Long totalPlugins, Long numConnectedSystemPlugins, Long numComponentPlugins, Long numFunctionAndSmartServicePlugins, Boolean pluginDeploymentsEnabled, Long numUpdateAvailablePlugins, Long numMissingFromAppMarketPlugins, String pluginDriverClassnames) {
    this.totalPlugins = totalPlugins;
    this.numConnectedSystemPlugins = numConnectedSystemPlugins;
    this.numComponentPlugins = numComponentPlugins;
    this.numFunctionAndSmartServicePlugins = numFunctionAndSmartServicePlugins;
    this.pluginDeploymentsEnabled = pluginDeploymentsEnabled;
    this.numUpdateAvailablePlugins = numUpdateAvailablePlugins;
    this.numMissingFromAppMarketPlugins = numMissingFromAppMarketPlugins;
    this.pluginDriverClassnames = pluginDriverClassnames;
  }

  /**
   * Leaves every field null until the setters assign values.
   */
  public PluginDeploymentStats() {}

  public Long getTotalPlugins() {
    return totalPlugins;
  }

  public void setTotalPlugins(Long totalPlugins) {
    this.totalPlugins = totalPlugins;
  }

  public Long getNumConnectedSystemPlugins() {
    return numConnectedSystemPlugins;
  }

  public void setNumConnectedSystemPlugins(Long numConnectedSystemPlugins) {
    this.numConnectedSystemPlugins = numConnectedSystemPlugins;
  }

  public Long getNumComponentPlugins() {
    return numComponentPlugins;
  }

  public void setNumComponentPlugins(Long numComponentPlugins) {
    this.numComponentPlugins = numComponentPlugins;
  }

  public Boolean getPluginDeploymentsEnabled() {
    return pluginDeploymentsEnabled;
  }

  public void setPluginDeploymentsEnabled(Boolean pluginDeploymentsEnabled) {
    this.pluginDeploymentsEnabled = pluginDeploymentsEnabled;
  }

  public Long getNumFunctionAndSmartServicePlugins() {
    return numFunctionAndSmartServicePlugins;
  }

  public void setNumFunctionAndSmartServicePlugins(Long numFunctionAndSmartServicePlugins) {
    this.numFunctionAndSmartServicePlugins = numFunctionAndSmartServicePlugins;
  }

  public Long getNumUpdateAvailablePlugins() {
    return this.numUpdateAvailablePlugins;
  }

  /**
   * The parameter name differs from the field, but it is stored into numUpdateAvailablePlugins
   * like the other setters.
   */
  public void setNumUpdateAvailablePlugins(Long numUpdatableAvailablePlugins) {
    this.numUpdateAvailablePlugins = numUpdatableAvailablePlugins;
  }

  public Long getNumMissingFromAppMarketPlugins() {
    return this.numMissingFromAppMarketPlugins;
  }

  public void setNumMissingFromAppMarketPlugins(Long numMissingFromAppMarketPlugins) {
    this.numMissingFromAppMarketPlugins = numMissingFromAppMarketPlugins;
  }

  public String getPluginDriverClassnames() {
    return this.pluginDriverClassnames;
  }

  public void setPluginDriverClassnames(String pluginDriverClassnames) {
    this.pluginDriverClassnames = pluginDriverClassnames;
  }
}
