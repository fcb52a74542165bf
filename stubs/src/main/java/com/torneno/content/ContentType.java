// Host stand-in: the platform's mapping of content items to expression types.
package com.torneno.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.DesignObjectContent;

public final class ContentType {
  private ContentType() {
  }

  /** Type id of the item: Document, Folder, Application or the type of a design object kept as content. */
  public static Long getDatatypeId(Content content) {
    int type = content.getType();
    if (type == ContentConstants.TYPE_DOCUMENT) {
      return Type.DOCUMENT.getTypeId();
    }
    if (type == ContentConstants.TYPE_FOLDER) {
      return Type.FOLDER.getTypeId();
    }
    if (type == ContentConstants.TYPE_APPLICATION) {
      return Type.APPLICATION.getTypeId();
    }
    if (content instanceof DesignObjectContent) {
      return ((DesignObjectContent) content).getDatatypeId();
    }
    throw new IllegalArgumentException("No datatype for the content type " + type + " of " + content);
  }
}
