// Host stand-in: the portal designer's publish lock around an import (releases deferred portal publishes on close).
package com.torneno.portaldesigner.searchserver;

import com.torneno.ix.portals.ImportLockHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With {@code applyLock}, holds the publish lock from construction to {@link #close()}; on close, every portal whose
 * publishing was deferred meanwhile, except the portals to ignore (the import published them itself), goes to the
 * consumer as a {@link PortalPublishingMessageToken}. Without {@code applyLock} it does nothing.
 */
public class ImportLockHelperImpl implements ImportLockHelper {
  private static final Logger LOG = LoggerFactory.getLogger(ImportLockHelperImpl.class);

  private final PublishPortalsLockService lockService;
  private final Consumer<PortalPublishingMessageToken> sendMessageConsumer;
  private final boolean applyLock;
  private final Set<String> portalsToIgnore = new HashSet<>();
  private boolean closed;

  public ImportLockHelperImpl(PublishPortalsLockService lockService, Consumer<PortalPublishingMessageToken> sendMessageConsumer,
    boolean applyLock) {
    this.lockService = lockService;
    this.sendMessageConsumer = sendMessageConsumer;
    this.applyLock = applyLock;
    if (applyLock) {
      lockService.acquire();
    }
  }

  @Override
  public void setPortalsToIgnore(Set<String> portalUuids) {
    portalsToIgnore.addAll(portalUuids);
  }

  @Override
  public void close() {
    if (!applyLock || closed) {
      return;
    }
    closed = true;
    Set<String> deferred = lockService.release();
    deferred.removeAll(portalsToIgnore);
    long now = System.currentTimeMillis();
    for (String portalUuid : deferred) {
      LOG.info("Requesting the deferred publish of portal {}", portalUuid);
      sendMessageConsumer.accept(new PortalPublishingMessageToken(portalUuid, now));
    }
  }
}
