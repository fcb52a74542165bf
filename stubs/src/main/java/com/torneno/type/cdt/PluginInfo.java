// Host stand-in: the platform's description of one installed plug-in (key, name, version, jar and what it contributes).
package com.torneno.type.cdt;

import java.util.ArrayList;
import java.util.List;

public class PluginInfo {
  private String key;
  private String pluginName;
  private String version;
  private String jarFileName;
  private List<String> connectedSystems = new ArrayList<>();
  private List<String> components = new ArrayList<>();
  private List<String> functions = new ArrayList<>();
  private List<String> smartServices = new ArrayList<>();
  private List<String> driverNames = new ArrayList<>();

  public PluginInfo(String key, String pluginName, String version, String jarFileName) {
    this.key = key;
    this.pluginName = pluginName;
    this.version = version;
    this.jarFileName = jarFileName;
  }

  public String getKey() {
    return key;
  }

  public String getPluginName() {
    return pluginName;
  }

  public String getVersion() {
    return version;
  }

  public String getJarFileName() {
    return jarFileName;
  }

  public void setJarFileName(String jarFileName) {
    this.jarFileName = jarFileName;
  }

  public List<String> getConnectedSystems() {
    return connectedSystems;
  }

  public void setConnectedSystems(List<String> connectedSystems) {
    this.connectedSystems = listOrEmpty(connectedSystems);
  }

  public List<String> getComponents() {
    return components;
  }

  public void setComponents(List<String> components) {
    this.components = listOrEmpty(components);
  }

  public List<String> getFunctions() {
    return functions;
  }

  public void setFunctions(List<String> functions) {
    this.functions = listOrEmpty(functions);
  }

  public List<String> getSmartServices() {
    return smartServices;
  }

  public void setSmartServices(List<String> smartServices) {
    this.smartServices = listOrEmpty(smartServices);
  }

  public List<String> getDriverNames() {
    return driverNames;
  }

  public void setDriverNames(List<String> driverNames) {
    this.driverNames = listOrEmpty(driverNames);
  }

  private static List<String> listOrEmpty(List<String> list) {
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  @Override
  public String toString() {
    return "PluginInfo[key=" + key + ", name=" + pluginName + ", version=" + version + "]";
  }
}
