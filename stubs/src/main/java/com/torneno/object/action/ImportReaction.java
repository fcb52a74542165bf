// Host stand-in: the platform's import reaction: validates import requests and writes package objects into the environment.
package com.torneno.object.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torneno.applications.ImportDetails;
import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.host.DesignObjectStore;
import com.torneno.host.Settings;
import com.torneno.ix.CoreTypeInfo;
import com.torneno.ix.Haul.ImportChangeStatus;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.ImportOperation;
import com.torneno.ix.PackageComparison;
import com.torneno.ix.PackageComparison.Compared;
import com.torneno.ix.PortalPublishingHelper;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.ImportDiagnostics;
import com.torneno.ix.diagnostics.ObjectDetails;
import com.torneno.ix.transaction.ImportRollbackPolicy;
import com.torneno.ix.transaction.ImportRollbackType;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.ix.xml.IxPackageAccessor.PackageContents;
import com.torneno.ix.xml.IxPackageAccessor.PackageObject;
import com.torneno.portals.LogAndStatusHelper;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.knowledge.Document;

/**
 * Reaction {@code aos_import}: a synchronous import outside the deployment pipeline (the portals it affects are then
 * published through {@link PortalPublishingHelper}). Arguments, shared with {@code aos_asyncImport}: [package document,
 * properties document or null, secondary (admin settings) package document or null, deployment name, description,
 * rollback type ("ROLLBACK_ON_ERROR" or "NONE", default NONE), fail fast (default false), save a backup (default
 * false)].
 *
 * <p>An import writes one line per package object into the import log document: {@code <IX type> <uuid> <id> "<name>"}
 * for an object written or already up to date, {@code <IX type> <uuid> "<name>": <reason>} for one that was not.
 */
public class ImportReaction implements ReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(ImportReaction.class);
  private static final int MAX_ARGS = 8;

  private final ImportFacade importFacade;
  private final LegacyServiceProvider legacyServiceProvider;
  private final ImportDeploymentHelper importDeploymentHelper;
  private final Supplier<PortalPublishingHelper> portalPublishingHelper;

  public ImportReaction(ImportFacade importFacade, LegacyServiceProvider legacyServiceProvider, ImportDeploymentHelper importDeploymentHelper,
      Supplier<PortalPublishingHelper> portalPublishingHelper) {
    this.importFacade = importFacade;
    this.legacyServiceProvider = legacyServiceProvider;
    this.importDeploymentHelper = importDeploymentHelper;
    this.portalPublishingHelper = portalPublishingHelper;
  }

  @Override
  public String getKey() {
    return "aos_import";
  }

  public ImportFacade getImportFacade() {
    return importFacade;
  }

  public ImportDeploymentHelper getImportDeploymentHelper() {
    return importDeploymentHelper;
  }

  @Override
  public Value activate(Value[] args) {
    Deployment deployment = null;
    try {
      deployment = validateArgumentsAndCreateDeployment(args, false);
      ImportOperation operation = importFacade.createAndValidateImportOperation(deployment.getPatchFileDoc(), deployment.getEnvConfigDoc(),
          deployment.getSecondaryPatchFileDoc(), deployment.getDeploymentDbScripts());
      String username = SpringSecurityContextHelper.getCurrentUsername();
      ImportOperation.registerIxRequest(username, operation, false);
      operation.setImportLogDoc(IxDocuments.create(legacyServiceProvider, "ImportLog_" + deployment.getUuid(), "log", new byte[0]));
      ImportDetailsWithErrorsAndIdMap details = runImport(operation, deployment, resolveRollbackPolicy(args, operation), false);
      if (!details.isRolledBack()) {
        publishPortals(deployment, details, operation.getImportLogDoc(), username);
      }
      return ReturnDictionary.returnSuccess(Type.MAP.valueOf(detailsMap(details)
          .set("logDocumentId", Type.INTEGER.valueOf(operation.getImportLogDoc().intValue()))));
    } catch (Exception e) {
      return handleActivateException(deployment, e);
    }
  }

  /** Publishes the portals the import affected; a failure is written to the import log and does not undo the import. */
  private void publishPortals(Deployment deployment, ImportDetailsWithErrorsAndIdMap details, Long logDocId, String username) {
    LoggingLogAndStatusHelper logAndStatusHelper = new LoggingLogAndStatusHelper(logDocId);
    try {
      PortalPublishingHelper publisher = portalPublishingHelper == null ? null : portalPublishingHelper.get();
      if (publisher != null) {
        publisher.performPortalPublish(deployment, details.getImportDriver().getDiagnostics(), logAndStatusHelper, username);
      }
    } catch (RuntimeException e) {
      logAndStatusHelper.logErrorMessage(e, "The portals affected by the import were not published");
    }
  }

  /**
   * The unsaved INCOMING_MANUAL deployment of an import request: new uuid (also the audit uuid), name (the package's
   * file name when none is given), the documents, the requester, this environment as its source and the applications
   * of the package (the first one is the target).
   */
  public Deployment validateArgumentsAndCreateDeployment(Value[] args, boolean suppressSystemCallerDebug) throws ImportFacadeException {
    if (args == null || args.length < 1 || args.length > MAX_ARGS) {
      throw new IllegalArgumentException("The import takes 1 to " + MAX_ARGS + " arguments, got " + (args == null ? 0 : args.length));
    }
    Long packageDocId = ImportDeploymentHelper.getOptionalDocId(args, 0);
    Long propertiesDocId = ImportDeploymentHelper.getOptionalDocId(args, 1);
    Long secondaryDocId = ImportDeploymentHelper.getOptionalDocId(args, 2);
    if (packageDocId == null) {
      throw new ImportFacadeException(ImportFacadeException.ImportFailure.INVALID_PACKAGE, "The import needs a package document");
    }
    Document packageDoc;
    try {
      packageDoc = IxDocuments.resolve(legacyServiceProvider, packageDocId);
    } catch (Exception e) {
      throw new ImportFacadeException(ImportFacadeException.ImportFailure.INVALID_PACKAGE, "The package " + packageDocId + " cannot be read", e);
    }
    String name = text(args, 3);
    String uuid = UUID.randomUUID().toString();
    Deployment deployment = new Deployment.DeploymentBuilder()
        .setUuid(uuid)
        .setAuditUuid(uuid)
        .setName(name == null || name.isEmpty() ? packageDoc.getExternalFilename() : name)
        .setDescription(text(args, 4))
        .setType(Deployment.Type.INCOMING_MANUAL)
        .setRequesterUuid(SpringSecurityContextHelper.getCurrentUserUuid())
        .setRemoteEnvId(Deployment.LOCAL_ENVIRONMENT_ID)
        .setVersionId(2)
        .setCreatedTs(System.currentTimeMillis())
        .setPatchFileDoc(packageDocId)
        .setSecondaryPatchFileDoc(secondaryDocId)
        .setEnvConfigFileDoc(propertiesDocId)
        .setDeploymentDbScripts(new LinkedHashSet<>())
        .setDeploymentApps(applicationsOf(packageDoc))
        .build();
    if (!suppressSystemCallerDebug) {
      LOG.debug("Import request {} for {}", uuid, packageDoc.getExternalFilename());
    }
    return deployment;
  }

  private static Set<DeploymentApp> applicationsOf(Document packageDoc) {
    Set<DeploymentApp> apps = new LinkedHashSet<>();
    try {
      PackageContents contents = IxPackageAccessor.read(packageDoc.accessAsReadOnlyFile());
      DesignObjectStore store = DesignObjectStore.get();
      for (PackageObject o : contents.getObjects()) {
        if (o.isApplication()) {
          apps.add(new DeploymentApp.DeploymentAppBuilder().setAppUuid(o.getUuid()).setAppName(o.getName()).build());
        }
      }
      for (String appUuid : contents.getPatchApplicationUuids()) {
        DesignObjectStore.Application app = store.getApplication(appUuid);
        if (app != null && apps.stream().noneMatch(a -> appUuid.equals(a.getAppUuid()))) {
          apps.add(new DeploymentApp.DeploymentAppBuilder().setAppUuid(appUuid).setAppName(app.name).build());
        }
      }
    } catch (Exception e) {
      LOG.debug("No applications read from {}: {}", packageDoc.getExternalFilename(), e.getMessage());
    }
    apps.stream().findFirst().ifPresent(a -> a.setTargetApplication(true));
    return apps;
  }

  private static String text(Value[] args, int index) {
    return args.length <= index || Value.isNull(args[index]) ? null : args[index].toString();
  }

  /** The rollback policy of the arguments (type, fail fast, backup); disabled when the operation may not roll back. */
  public ImportRollbackPolicy resolveRollbackPolicy(Value[] args, ImportOperation importOperation) {
    if (importOperation != null && !importOperation.isImportRollbackEnabled()) {
      return ImportRollbackPolicy.DISABLED_ROLLBACK_POLICY;
    }
    String type = text(args, 5);
    ImportRollbackType rollbackType = type == null || type.isEmpty() ? ImportRollbackType.NONE : ImportRollbackType.valueOf(type);
    boolean failFast = args.length > 6 && !Value.isNull(args[6]) && args[6].booleanValue();
    boolean backupSaved = args.length > 7 && !Value.isNull(args[7]) && args[7].booleanValue();
    return new ImportRollbackPolicy(rollbackType, failFast, backupSaved);
  }

  /** {success: false, error (the failure of an ImportFacadeException, else the message), value: {errorCode, errorMessage, deploymentUuid}}. */
  public Value handleActivateException(Deployment deployment, Exception e) {
    LOG.error("The import request failed", e);
    boolean importFailure = e instanceof ImportFacadeException;
    String code = importFailure ? ((ImportFacadeException) e).getFailure().name() : e.getClass().getSimpleName();
    String message = e.getMessage() == null ? e.toString() : e.getMessage();
    return ReturnDictionary.of(false, importFailure ? code : message, Type.MAP.valueOf(ImmutableDictionary.of(
        "errorCode", Type.STRING.valueOf(code),
        "errorMessage", Type.STRING.valueOf(message),
        "deploymentUuid", Type.STRING.valueOf(deployment == null ? null : deployment.getUuid()))));
  }

  /**
   * Writes the objects of the package (and of the secondary package) into the environment, applications first.
   * Objects that are up to date are skipped; an object that cannot be written fails (and stops the import when the
   * policy says fail fast); with ROLLBACK_ON_ERROR any failure restores every object written. The backup documents
   * hold the objects as they were before, when the policy keeps a backup.
   */
  public ImportDetailsWithErrorsAndIdMap runImport(ImportOperation importOperation, Deployment deployment, ImportRollbackPolicy rollbackPolicy,
      boolean fromAdminConsole) throws AppianException {
    try {
      DesignObjectStore store = DesignObjectStore.get();
      List<Compared> primary = PackageComparison.compare(importOperation.getPackageContents(), store);
      List<Compared> secondary = importOperation.getSecondaryPackageContents() == null ? new ArrayList<>()
          : PackageComparison.compare(importOperation.getSecondaryPackageContents(), store);
      ImportDiagnostics diagnostics = new ImportDiagnostics();
      ImportDetailsWithErrorsAndIdMap details = new ImportDetailsWithErrorsAndIdMap(new ImportDriver(diagnostics));
      if (rollbackPolicy.isBackupSaved()) {
        try {
          details.setBackupPackageId(backup(primary, store, importOperation, "Backup_"));
          details.setSecondaryBackupPackageId(backup(secondary, store, importOperation, "SecondaryBackup_"));
        } catch (Exception e) {
          throw new AppianException("The backup of the objects the import changes cannot be written: " + e.getMessage(), e);
        }
      }

      Map<String, Object> before = new LinkedHashMap<>();
      List<Compared> written = new ArrayList<>();
      List<String> lines = new ArrayList<>();
      Map<String, String> lineOf = new LinkedHashMap<>();
      int failed = 0;
      int skipped = 0;
      int warnings = 0;
      boolean stopped = false;
      List<Compared> all = new ArrayList<>(primary);
      all.addAll(secondary);
      for (Compared c : all) {
        PackageObject o = c.getObject();
        if (stopped) {
          lineOf.put(o.getUuid(), failureLine(o, "not imported: the import stopped at the first failure"));
          failed++;
          continue;
        }
        if (c.getError() != null) {
          failed++;
          ObjectDetails od = new ObjectDetails(o.getIxType(), o.getUuid(), new CoreTypeInfo(c.getCoreType()), c.getStatus());
          diagnostics.addObject(od);
          diagnostics.report(od, new Diagnostic(Diagnostic.Level.ERROR, c.getError()));
          lineOf.put(o.getUuid(), failureLine(o, c.getError()));
          stopped = rollbackPolicy.isFailFast();
          continue;
        }
        Long id;
        if (c.getStatus() == ImportChangeStatus.NOT_CHANGED) {
          skipped++;
          id = o.isApplication() ? store.getApplication(o.getUuid()).id : store.getObject(o.getUuid()).id;
        } else if (o.isApplication()) {
          before.put(o.getUuid(), store.getApplication(o.getUuid()));
          id = store.putApplication(o.getUuid(), o.getName(), o.getPrefix()).id;
          written.add(c);
        } else {
          before.put(o.getUuid(), store.getObject(o.getUuid()));
          id = store.putObject(o.getUuid(), o.getType(), o.getName(), o.getVersion(), o.getApplication()).id;
          written.add(c);
        }
        details.putId(o.getUuid(), id);
        ObjectDetails od = new ObjectDetails(o.getIxType(), o.getUuid(), new CoreTypeInfo(c.getCoreType()), c.getStatus());
        diagnostics.addObject(od);
        if (c.getMissingApplication() != null) {
          warnings++;
          diagnostics.report(od, new Diagnostic(Diagnostic.Level.WARN,
              "The application " + c.getMissingApplication() + " of " + o.getUuid() + " does not exist here"));
        }
        lineOf.put(o.getUuid(), o.getIxType().getName() + " " + o.getUuid() + " " + id + " \"" + nameOf(o) + "\"");
      }
      for (String key : InspectReaction.unknownPropertyUuids(importOperation)) {
        warnings++;
        diagnostics.getWarnings().add(new Diagnostic(Diagnostic.Level.WARN, "The property " + key + " names no object of the package"));
      }

      boolean rolledBack = false;
      if (failed > 0 && rollbackPolicy.isRollbackEnabled() && !written.isEmpty()) {
        for (int i = written.size() - 1; i >= 0; i--) {
          PackageObject o = written.get(i).getObject();
          if (o.isApplication()) {
            store.restoreApplication(o.getUuid(), (DesignObjectStore.Application) before.get(o.getUuid()));
          } else {
            store.restore(o.getUuid(), (DesignObjectStore.DesignObject) before.get(o.getUuid()));
          }
          lineOf.put(o.getUuid(), failureLine(o, "rolled back after a failure of the import"));
        }
        ImportDetails rollback = new ImportDetails();
        rollback.setNumExpected(written.size());
        rollback.setNumImported(written.size());
        rollback.setState(ImportDetails.State.Success);
        details.setRollbackImportDetails(rollback);
        rolledBack = true;
      }
      lines.addAll(lineOf.values());

      details.setNumExpected(all.size());
      details.setNumImported(rolledBack ? 0 : written.size());
      details.setNumSkipped(skipped);
      details.setNumFailed(failed);
      details.setNumWarnings(warnings);
      details.setIsRolledBack(rolledBack);
      details.setState(failed > 0 ? ImportDetails.State.Errors : warnings > 0 ? ImportDetails.State.Warnings : ImportDetails.State.Success);
      try {
        IxDocuments.appendLines(legacyServiceProvider, importOperation.getImportLogDoc(), lines);
      } catch (Exception e) {
        throw new ImportFacadeException(ImportFacadeException.ImportFailure.INVALID_LOG, "The import log cannot be written: " + e.getMessage(), e);
      }
      LOG.info("[{}] Imported {}{}: {}", deployment == null ? "-" : deployment.getUuid(), importOperation.getPackageDoc().getExternalFilename(),
          fromAdminConsole ? " (admin console)" : "", details.generateImportSummary(Locale.ROOT));
      return details;
    } finally {
      ImportOperation.unregisterIxRequest(importOperation, false);
    }
  }

  private static String nameOf(PackageObject o) {
    return o.getName() == null || o.getName().isEmpty() ? o.getUuid() : o.getName();
  }

  private static String failureLine(PackageObject o, String reason) {
    return o.getIxType().getName() + " " + o.getUuid() + " \"" + nameOf(o) + "\": " + reason;
  }

  /** A package of the objects as they are here before the import (only those the import changes); null when none. */
  private Long backup(List<Compared> compared, DesignObjectStore store, ImportOperation operation, String prefix) throws Exception {
    List<PackageObject> current = new ArrayList<>();
    for (Compared c : compared) {
      PackageObject o = c.getObject();
      if (c.getError() != null || c.getStatus() == ImportChangeStatus.NEW || c.getStatus() == ImportChangeStatus.NOT_CHANGED) {
        continue;
      }
      if (o.isApplication()) {
        DesignObjectStore.Application app = store.getApplication(o.getUuid());
        current.add(new PackageObject(o.getIxType(), app.uuid, o.getType(), app.name, null, app.uuid, app.prefix));
      } else {
        DesignObjectStore.DesignObject existing = store.getObject(o.getUuid());
        current.add(new PackageObject(o.getIxType(), existing.uuid, existing.type, existing.name, existing.version, existing.application, null));
      }
    }
    if (current.isEmpty()) {
      return null;
    }
    byte[] zip = IxPackageAccessor.toBytes(current, null, null, new LinkedHashSet<>(), Settings.get().value("version"),
        Settings.get().value("env.name"));
    String name = operation.getPackageDoc().getName();
    return IxDocuments.create(legacyServiceProvider, prefix + name, "zip", zip);
  }

  private static ImmutableDictionary detailsMap(ImportDetailsWithErrorsAndIdMap d) {
    Map<String, Value> m = new LinkedHashMap<>();
    m.put("state", Type.STRING.valueOf(d.getState().name()));
    m.put("numExpected", Type.INTEGER.valueOf(d.getNumExpected()));
    m.put("numImported", Type.INTEGER.valueOf(d.getNumImported()));
    m.put("numSkipped", Type.INTEGER.valueOf(d.getNumSkipped()));
    m.put("numFailed", Type.INTEGER.valueOf(d.getNumFailed()));
    m.put("numWarnings", Type.INTEGER.valueOf(d.getNumWarnings()));
    m.put("isRolledBack", d.isRolledBack() ? Value.TRUE : Value.FALSE);
    m.put("summary", Type.STRING.valueOf(d.generateImportSummary(Locale.ROOT)));
    return new ImmutableDictionary(m);
  }

  /** Portal publishing messages of a synchronous import: into the import log document and the server log. */
  private final class LoggingLogAndStatusHelper extends LogAndStatusHelper {
    private final Long logDocId;

    LoggingLogAndStatusHelper(Long logDocId) {
      this.logDocId = logDocId;
    }

    @Override
    public String getMessage(String messageKey, Object... args) {
      return ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources", messageKey, getLocale(), args);
    }

    @Override
    public void logMessage(Diagnostic.Level level, String message) {
      Diagnostic d = new Diagnostic(level, message);
      d.log(LOG, getLocale(), null);
      try {
        IxDocuments.appendLines(legacyServiceProvider, logDocId, List.of(d.getTimestamp() + " " + level + " " + message));
      } catch (Exception e) {
        LOG.warn("Cannot write to the import log {}: {}", logDocId, e.getMessage());
      }
    }

    @Override
    public void onFailure(String messageKey, Exception e) {
      logMessage(Diagnostic.Level.ERROR, getMessage(messageKey) + ": " + e);
    }

    @Override
    public Locale getLocale() {
      return SpringSecurityContextHelper.getCurrentUserLocale();
    }
  }
}
