// Host stand-in: the object types of the platform's design-object index (impact analysis).
package com.torneno.ix.analysis.index;

import javax.xml.namespace.QName;

import com.torneno.core.expr.portable.Type;

public enum IaType {
  APPLICATION("Application"),
  PROCESS_MODEL("ProcessModel"),
  GROUP("Group"),
  DOCUMENT("Document"),
  FOLDER("Folder"),
  CONTENT_ITEM("ContentItem"),
  RULE("FreeformRule"),
  CONSTANT("Constant"),
  EXPRESSION_RULE("ExpressionRule"),
  INTERFACE("Interface"),
  QUERY_RULE("QueryRule"),
  DECISION("Decision"),
  INTEGRATION("Integration"),
  KNOWLEDGE_CENTER("KnowledgeCenter"),
  GROUP_TYPE("GroupType"),
  DATA_STORE("DataStore"),
  DATATYPE("Datatype"),
  RECORD_TYPE("RecordType"),
  CONNECTED_SYSTEM("ConnectedSystem"),
  SITE("Site"),
  WEB_API("WebApi"),
  TEMPO_REPORT("TempoReport"),
  PORTAL("Portal");

  private final QName qname;

  IaType(String localPart) {
    this.qname = new QName(Type.NAMESPACE, localPart);
  }

  /** The QName of the expression type of this index type. */
  public QName getQname() {
    return qname;
  }

  public static IaType valueOfQName(QName qname) {
    for (IaType t : values()) {
      if (t.qname.equals(qname)) {
        return t;
      }
    }
    throw new IllegalArgumentException("No index type for " + qname);
  }

  /** The index type of an expression type id, null if none. */
  public static IaType valueOfTypeId(Long typeId) {
    Type type = Type.getType(typeId);
    if (type == null) {
      return null;
    }
    for (IaType t : values()) {
      if (t.qname.equals(type.getQName())) {
        return t;
      }
    }
    return null;
  }
}
