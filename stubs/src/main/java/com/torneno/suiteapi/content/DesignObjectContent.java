// Host stand-in: a design object that the platform keeps as content (an interface, expression rule, constant, ...).
package com.torneno.suiteapi.content;

import com.torneno.host.DesignObjectStore;
import com.torneno.ix.CoreTypeIxTypeMapping;

/**
 * The content form of a design object of the store whose IX type is CONTENT; the content service finds these through
 * {@link Source}, and {@code ContentType} gives their expression type.
 */
public class DesignObjectContent extends Content {
  private final Long datatypeId;

  DesignObjectContent(DesignObjectStore.DesignObject object) {
    super(ContentConstants.TYPE_RULE, 0);
    setId(object.id);
    setUuid(object.uuid);
    setName(object.name);
    this.datatypeId = CoreTypeIxTypeMapping.coreTypeOf(object.type, com.torneno.ix.Type.CONTENT).getTypeId();
  }

  /** Id of the expression type of the object (e.g. Constant, Interface). */
  public Long getDatatypeId() {
    return datatypeId;
  }

  /** The content design objects of the store, as items of the content service. */
  public static class Source implements ContentService.ItemSource {
    private final DesignObjectStore store;

    public Source(DesignObjectStore store) {
      this.store = store;
    }

    private DesignObjectStore.DesignObject contentObject(DesignObjectStore.DesignObject o) {
      return o != null && CoreTypeIxTypeMapping.ixTypeOf(o.type) == com.torneno.ix.Type.CONTENT ? o : null;
    }

    @Override
    public Content getItem(Long id) {
      for (DesignObjectStore.DesignObject o : store.getObjects()) {
        if (o.id == id && contentObject(o) != null) {
          return new DesignObjectContent(o);
        }
      }
      return null;
    }

    @Override
    public Long getItemId(String uuid) {
      DesignObjectStore.DesignObject o = contentObject(store.getObject(uuid));
      return o == null ? null : o.id;
    }
  }
}
