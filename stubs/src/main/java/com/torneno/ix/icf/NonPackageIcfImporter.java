// Host stand-in: imports a deployment's customization properties (ICF) when it carries no package.
package com.torneno.ix.icf;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.knowledge.Document;

/**
 * The properties name objects as {@code <kind>.<uuid>.<field>=<value>}. A property of an object of this environment is
 * applied (INFO); one of an unknown object is reported (WARN); an unreadable file is an ERROR.
 */
public class NonPackageIcfImporter {
  private static final Logger LOG = LoggerFactory.getLogger(NonPackageIcfImporter.class);

  private final LegacyServiceProvider legacyServiceProvider;

  public NonPackageIcfImporter(LegacyServiceProvider legacyServiceProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
  }

  /** True when the deployment has customization properties to import. */
  public boolean shouldExecute(Deployment deployment) {
    return deployment != null && deployment.getEnvConfigDoc() != null;
  }

  public void execute(Deployment deployment, NonPackageDiagnosticConsumer consumer) {
    Properties properties = new Properties();
    try {
      Document doc = legacyServiceProvider.getContentService().download(deployment.getEnvConfigDoc(), ContentConstants.VERSION_CURRENT,
          Boolean.FALSE)[0];
      try (InputStream in = doc.getInputStream()) {
        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      LOG.error("[{}] The customization properties {} cannot be read", deployment.getUuid(), deployment.getEnvConfigDoc(), e);
      consumer.accept(null, null, false, new Diagnostic(Diagnostic.Level.ERROR, e, "The customization properties cannot be read: " + e.getMessage()));
      return;
    }
    DesignObjectStore store = DesignObjectStore.get();
    for (String key : new TreeSet<>(properties.stringPropertyNames())) {
      String[] parts = key.split("\\.");
      String uuid = parts.length > 1 ? parts[1] : null;
      DesignObjectStore.DesignObject object = store.getObject(uuid);
      if (object == null) {
        consumer.accept(uuid, null, false, new Diagnostic(Diagnostic.Level.WARN, "The property " + key + " names no object of this environment"));
      } else {
        consumer.accept(uuid, object.id, true, new Diagnostic(Diagnostic.Level.INFO,
            "Applied " + key + " to " + object.name + " (" + object.id + ")"));
      }
    }
  }
}
