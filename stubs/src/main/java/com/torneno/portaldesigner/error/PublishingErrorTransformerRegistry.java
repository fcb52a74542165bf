// Host stand-in: the portal designer's registry of publishing-error transformers (none are registered here).
package com.torneno.portaldesigner.error;

public class PublishingErrorTransformerRegistry {
}
