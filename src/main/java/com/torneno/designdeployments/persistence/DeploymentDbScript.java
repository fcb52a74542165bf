/*
 * Represents one database script of a deployment, with value equality over data source, document
 * and order id that ignores the row id. Sorting compares order ids alone. Both the builder and
 * Deployment's copy go through the copy constructor.
 */
package com.torneno.designdeployments.persistence;

import java.util.Objects;

/** A database script of a deployment: a document run on a data source, in order of orderId. */
public class DeploymentDbScript implements Comparable<DeploymentDbScript> {
  private Long id;
  private String dataSourceUuid;
  private Long documentId;
  private Long orderId;

  public DeploymentDbScript() {
  }

  /**
   * A field-by-field copy that includes the id, so the copy is equal to its source.
   */
  public DeploymentDbScript(DeploymentDbScript other) {
    id = other.id;
    dataSourceUuid = other.dataSourceUuid;
    documentId = other.documentId;
    orderId = other.orderId;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getDataSourceUuid() {
    return dataSourceUuid;
  }

  public void setDataSourceUuid(String dataSourceUuid) {
    this.dataSourceUuid = dataSourceUuid;
  }

  public Long getDocumentId() {
    return documentId;
  }

  public void setDocumentId(Long documentId) {
    this.documentId = documentId;
  }

  public Long getOrderId() {
    return orderId;
  }

  public void setOrderId(Long orderId) {
    this.orderId = orderId;
  }

  @Override
  public int compareTo(DeploymentDbScript o) {
    // A null order id sorts as 0. Example: scripts with orders 2, null and -1 sort as -1, null, 2;
    // two scripts with the same order compare as 0 even when their documents differ.
    return Long.compare(orderId == null ? 0 : orderId, o.orderId == null ? 0 : o.orderId);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DeploymentDbScript)) {
      return false;
    }
    DeploymentDbScript other = (DeploymentDbScript) o;
    // The id is excluded, so a saved script and an unsaved one with the same data source, document
    // and order are equal.
    return Objects.equals(dataSourceUuid, other.dataSourceUuid) && Objects.equals(documentId, other.documentId)
        && Objects.equals(orderId, other.orderId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dataSourceUuid, documentId, orderId);
  }

  @Override
  public String toString() {
    return "DeploymentDbScript[" + orderId + ": document " + documentId + " on " + dataSourceUuid + "]";
  }

  public static class DeploymentDbScriptBuilder {
    private final DeploymentDbScript script = new DeploymentDbScript();

    public DeploymentDbScriptBuilder setId(Long id) {
      script.setId(id);
      return this;
    }

    public DeploymentDbScriptBuilder setDataSourceUuid(String dataSourceUuid) {
      script.setDataSourceUuid(dataSourceUuid);
      return this;
    }

    public DeploymentDbScriptBuilder setDocumentId(Long documentId) {
      script.setDocumentId(documentId);
      return this;
    }

    public DeploymentDbScriptBuilder setOrderId(Long orderId) {
      script.setOrderId(orderId);
      return this;
    }

    public DeploymentDbScript build() {
      // Returns a copy, leaving the builder free for further changes.
      return new DeploymentDbScript(script);
    }
  }
}
