/*
 * Mutable description of a plug-in carried by a deployment, plus two fields that record how it
 * compares with the target. Equality and hashing use only the identifying fields (key, name,
 * version, jar file name), so the comparison data does not affect identity. Instances are made
 * directly through setters or through the builder, whose build returns a copy.
 */
package com.torneno.designdeployments.persistence;

import java.util.Objects;

import com.torneno.ix.Haul;

/** A plug-in a deployment carries, with how it compares with the target's installed version. */
public class DeploymentPlugin {
  private String key;
  private String name;
  private String version;
  private String jarFileName;
  private String targetVersion;
  /**
   * Result of comparing this plug-in with the target's version; it is left out of equals and
   * hashCode.
   */
  private Haul.ImportChangeStatus changeStatus;

  public DeploymentPlugin() {
  }

  public DeploymentPlugin(DeploymentPlugin other) {
    key = other.key;
    name = other.name;
    version = other.version;
    jarFileName = other.jarFileName;
    targetVersion = other.targetVersion;
    changeStatus = other.changeStatus;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getJarFileName() {
    return jarFileName;
  }

  public void setJarFileName(String jarFileName) {
    this.jarFileName = jarFileName;
  }

  /** The version installed on the target, or null. */
  public String getTargetVersion() {
    return targetVersion;
  }

  public void setTargetVersion(String targetVersion) {
    this.targetVersion = targetVersion;
  }

  public Haul.ImportChangeStatus getChangeStatus() {
    return changeStatus;
  }

  public void setChangeStatus(Haul.ImportChangeStatus changeStatus) {
    this.changeStatus = changeStatus;
  }

  /** Equal when key, name, version and jar file name are equal. */
  @Override
  public boolean equals(Object o) {
    // The instanceof test makes null and every other type unequal without a separate null check.
    if (!(o instanceof DeploymentPlugin)) {
      return false;
    }
    DeploymentPlugin other = (DeploymentPlugin) o;
    // targetVersion and changeStatus are ignored here. Two plug-ins that differ only in those
    // fields are equal, so adding the second to a HashSet leaves the first, with its own status,
    // in place.
    return Objects.equals(key, other.key) && Objects.equals(name, other.name) && Objects.equals(version, other.version)
        && Objects.equals(jarFileName, other.jarFileName);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, which keeps the equals and hashCode
    // contract.
    return Objects.hash(key, name, version, jarFileName);
  }

  @Override
  public String toString() {
    return "DeploymentPlugin[" + key + " " + version + ", " + changeStatus + "]";
  }

  public static class DeploymentPluginBuilder {
    private final DeploymentPlugin p = new DeploymentPlugin();

    public DeploymentPluginBuilder setKey(String key) {
      p.setKey(key);
      return this;
    }

    public DeploymentPluginBuilder setName(String name) {
      p.setName(name);
      return this;
    }

    public DeploymentPluginBuilder setVersion(String version) {
      p.setVersion(version);
      return this;
    }

    public DeploymentPluginBuilder setJarFileName(String jarFileName) {
      p.setJarFileName(jarFileName);
      return this;
    }

    public DeploymentPluginBuilder setTargetVersion(String targetVersion) {
      p.setTargetVersion(targetVersion);
      return this;
    }

    public DeploymentPluginBuilder setChangeStatus(Haul.ImportChangeStatus changeStatus) {
      p.setChangeStatus(changeStatus);
      return this;
    }

    public DeploymentPlugin build() {
      // Returns a copy, so the builder can go on being changed or reused without affecting
      // plug-ins already built.
      return new DeploymentPlugin(p);
    }
  }
}
