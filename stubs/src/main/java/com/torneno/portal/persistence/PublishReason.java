// Host stand-in: the platform's reason recorded for a portal publish.
package com.torneno.portal.persistence;

public enum PublishReason {
  IMPORT
}
