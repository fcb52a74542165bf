// Host stand-in: the platform's knowledge (document) folder.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.Folder;

public class KnowledgeFolder extends Folder {
  public KnowledgeFolder() {
    super(ContentConstants.SUBTYPE_FOLDER_KNOWLEDGE);
  }
}
