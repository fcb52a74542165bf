/*
 * Works out which portals a deployment must publish or unpublish, and records a product metric
 * about them. It collects the objects the import diagnostics list as changed, conflicting or new.
 * It adds unchanged objects whose modified time is later than the deployment's creation time. It
 * leaves out any object the diagnostics report as errored; the constructor collects those once.
 * PortalReactionHelpers resolves the combined objects to affected portals. The portal service then
 * splits those portals into ones to publish and ones to unpublish, and each is wrapped as a
 * DeploymentPortal with the matching status.
 */
package com.torneno.designdeployments.portals;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.type.Cast;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.diagnostics.ImportDiagnostics;
import com.torneno.ix.diagnostics.ObjectDetails;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.functions.publish.PortalReactionHelpers;
import com.torneno.publicportal.constants.PortalConstants;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Helper class for getting the calculations from  portals calculator.
 *
 */
class PortalDependencyCalculatorHelper {

    private final PortalService portalService;
    private final DesignObjectSearchService designObjectSearchService;
    private final Deployment deployment;
    /**
     * Supplies both the per-status object details and the package error list that fills
     * erroredObjectsMap.
     */
    private final ImportDiagnostics importDiagnostics;
    private final AppianObjectServiceFacade appianObjectServiceFacade;
    /**
     * Keyed by object type, it holds the source ids, as strings, of objects with package errors.
     * The constructor fills it, and constructTypedUuidFromObjectDetailsMapTypeMap drops any UUID
     * found here; that method also adds an empty set for each supported type it looks up.
     */
    private final Map<Type<?,?,?>, Set<String>> erroredObjectsMap = new HashMap<>();

    /**
     * Objects under these statuses count as definitely affected; NOT_CHANGED objects are handled
     * separately by getSetOfPossiblyAffectedObjects.
     */
    private static final List<Haul.ImportChangeStatus> importChangeStatusList = Arrays.asList(
        Haul.ImportChangeStatus.CHANGED,
        Haul.ImportChangeStatus.CONFLICT_DETECTED,
        Haul.ImportChangeStatus.NEW
    );

    PortalDependencyCalculatorHelper(PortalService portalService,
            DesignObjectSearchService designObjectSearchService,
            Deployment deployment,
            ImportDiagnostics importDiagnostics,
            AppianObjectServiceFacade appianObjectServiceFacade) {
        this.portalService = portalService;
        this.designObjectSearchService = designObjectSearchService;
        this.deployment = deployment;
        this.importDiagnostics = importDiagnostics;
        this.appianObjectServiceFacade = appianObjectServiceFacade;

        // Runs after importDiagnostics is assigned, and the map must be filled before any
        // affected-object lookup filters against it.
        populateErroredObjects();
    }

    private void populateErroredObjects() {
        // With no diagnostics the map stays empty, so no object is filtered out as errored.
        if (importDiagnostics != null) {
            for (PackageObjectDiagnostic od : importDiagnostics.getErrors().getAllPackage()) {
                // Ids are grouped by type and stored as strings, so they compare directly with the
                // String.valueOf(key) UUIDs read from the per-status details maps.
                Set<String> setOfErroredObjects = erroredObjectsMap.computeIfAbsent(od.getObject().getType(),
                    k -> new HashSet<>());
                setOfErroredObjects.add(od.getObject().getSrcId().toString());
            }
        }
    }
    /** The actual implementation of the getPortalDependencyResults
     */
    Set<DeploymentPortal> getPortalDependencyResultsInternal() {

        // With no portals at all this returns at once, skipping the diagnostics scans, the object
        // service call and the tracing span.
        if (portalService.count() == 0) {
            return Collections.emptySet();
        }
        // The span closes whenever the try block exits, including when an exception is thrown.
        try (CloseableSpan span = TracingHelper.createCloseableSpan("PortalDependencyCalculator")) {

            // Sets.union returns an unmodifiable view rather than a copy; an object in both sets
            // is counted once.
            Set<TypedUuid> setOfAffectedObjects = Sets.union(getSetOfDefinitelyAffectedObjects(),
                getSetOfPossiblyAffectedObjects());
            // PortalReactionHelpers receives the combined objects and the search service, and
            // returns the affected portals as TypedUuids.
            Set<TypedUuid> setOfAffectedPortals = PortalReactionHelpers.getSetOfAffectedPortals(setOfAffectedObjects,
                    designObjectSearchService);

            Set<DeploymentPortal> affectedDeploymentPortals = getAffectedDeploymentPortals(setOfAffectedPortals);
            // Metrics take the full affected-object set, so portals already in the package can be
            // told apart from those reached only through precedents.
            recordProductMetrics(setOfAffectedObjects, affectedDeploymentPortals);

            return affectedDeploymentPortals;
        }
    }

    /**
     * Records nothing when the deployment type has no metrics source key, or when every portal to
     * publish or unpublish is itself in the package. Example: the package holds portal A and a
     * rule, and the portals to publish are A and B; the difference is {B}, so 1 is recorded under
     * sourceKey + ".publishOnPortalPrecedent".
     */
    void recordProductMetrics(
            Set<TypedUuid> affectedObjectsInPackage,
            Set<DeploymentPortal> portalsToBePublishedOrUnpublished) {
        PortalDeploymentUtils.getSourceKeyForPortalMetrics(deployment).ifPresent((String sourceKey) -> {
            // Only entries typed PORTAL count as portals present in the package.
            Set<String> affectedPortalsInPackageUuids = affectedObjectsInPackage.stream()
                    .filter((TypedUuid typedUuid) -> typedUuid.getType().equals(IaType.PORTAL))
                    .map(TypedUuid::getUuid)
                    .collect(Collectors.toSet());
            Set<String> portalsToBePublishedOrUnpublishedUuids = portalsToBePublishedOrUnpublished.stream()
                    .map(DeploymentPortal::getPortalUuid)
                    .collect(Collectors.toSet());

            // Portals to be published or unpublished includes both those affected because of a precedent
            // and those affected because of an affected portal in the package
            Set<String> portalsToBePublishedOrUnpublishedJustBecauseOfPrecedentsUuids =
                    Sets.difference(portalsToBePublishedOrUnpublishedUuids, affectedPortalsInPackageUuids);
            if (!portalsToBePublishedOrUnpublishedJustBecauseOfPrecedentsUuids.isEmpty()) {
                ProductMetricsAggregatedDataCollector.recordData(
                        sourceKey + ".publishOnPortalPrecedent",
                        portalsToBePublishedOrUnpublishedJustBecauseOfPrecedentsUuids.size());
            }
        });
    }

    /**
     * Gets set of objects definitely changed or created from the current import
     */
    protected Set<TypedUuid> getSetOfDefinitelyAffectedObjects() {

        List<Diagnostics.ObjectDetailsMapTypeMap> listOfChangedObjectDetailsMapTypeMap = getListOfChangedObjectDetails();
        // Each status map becomes a set, and the sets are flattened into one, so an object listed
        // under two statuses yields a single TypedUuid.
        return listOfChangedObjectDetailsMapTypeMap.stream()
            .map(this::constructTypedUuidFromObjectDetailsMapTypeMap)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    /**
     * utility function to get the list of all the objectDetailsMapType for objects belonging to statuses
     * CHANGED, CONFLICT_DETECTED, NEW obtained from import diagnostics
     */
    private List<Diagnostics.ObjectDetailsMapTypeMap> getListOfChangedObjectDetails() {
        // Status maps that report themselves empty are dropped before conversion.
        return importChangeStatusList.stream()
            .map(importDiagnostics::getObjectDetailsByStatus)
            .filter(objectDetailsMapTypeMap -> !objectDetailsMapTypeMap.isEmpty())
            .collect(Collectors.toList());
    }

    /** Gets set of objects not changed by the import but modified after the deployment started
     */
    protected Set<TypedUuid> getSetOfPossiblyAffectedObjects() {
        Diagnostics.ObjectDetailsMapTypeMap notChangedObjectDetailsTypeMap =
            importDiagnostics.getObjectDetailsByStatus(Haul.ImportChangeStatus.NOT_CHANGED);
        // Unchanged objects pass through the same supported-type and errored-object filters before
        // the object service is queried.
        Set<TypedUuid> notChangedObjects = constructTypedUuidFromObjectDetailsMapTypeMap(notChangedObjectDetailsTypeMap);
        // Only the three properties read below are fetched: MODIFIED_AT for the time filter, and
        // UUID and TYPE to rebuild the TypedUuid.
        ObjectPropertyName[] objectPropertyNames = {
            ObjectPropertyName.UUID,
            ObjectPropertyName.TYPE,
            ObjectPropertyName.MODIFIED_AT
        };
        Dictionary[] objects = appianObjectServiceFacade.getAllObjects(new ArrayList<>(notChangedObjects),
            objectPropertyNames);
        // Keeps only objects modified strictly after the deployment's creation timestamp; an edit
        // at exactly the same instant is excluded.
        return Arrays.stream(objects)
                .filter(this::hasBeenModifiedAfterDeploymentStarted)
                .map(this::getTypedUuidFromObject)
                .collect(Collectors.toSet());
    }

    /** Method to check if an object has been modified after deployment has started
     */
    private boolean hasBeenModifiedAfterDeploymentStarted(Dictionary object) {
        // MODIFIED_AT must arrive as a Double, and a value of another type throws
        // ClassCastException here; Cast.toJavaTimestamp converts it to the same long form as
        // getCreatedTs.
        long objectModifiedAt = Cast.toJavaTimestamp(
            (Double) object.get(ObjectPropertyName.MODIFIED_AT.getParameterName()).getValue());
        return objectModifiedAt > deployment.getCreatedTs();
    }

    /** gets the typedUuid object from the dictionary
     */
    private <T> TypedUuid getTypedUuidFromObject(Dictionary object) {
        String uuid = (String) object.getAtKey(ObjectPropertyName.UUID.getParameterName());
        com.torneno.core.expr.portable.Type<T> objectType =
            (com.torneno.core.expr.portable.Type<T>) object.getAtKey(ObjectPropertyName.TYPE.getParameterName());
        // The assert runs only when assertions are enabled; otherwise a null type fails at
        // getQName.
        assert objectType != null;
        IaType iaType = IaType.valueOfQName(objectType.getQName());
        return new TypedUuid(iaType, uuid);
    }

    /** Util function to convert objectDetailsMap to a set of typedUuids of supported type
     */
    private Set<TypedUuid> constructTypedUuidFromObjectDetailsMapTypeMap(
            Diagnostics.ObjectDetailsMapTypeMap objectsMap) {
        Set<TypedUuid> typedUuidSet = new HashSet<>();
        // Only types listed in SUPPORTED_IX_DEPENDENT_TYPES are read, so objects of any other type
        // never enter the result.
        for (Type<?, ?, ?> type : PortalConstants.SUPPORTED_IX_DEPENDENT_TYPES) {
            Map<?, ?> mapUuidToDetails = objectsMap.get(type);
            // Expects get to return a map for every supported type; empty maps are skipped.
            if (!mapUuidToDetails.isEmpty()) {
                // we need the UUID so that we can use our UUID based services
                for (Map.Entry<?, ?> entry : mapUuidToDetails.entrySet()) {
                    // The IaType comes from the core type id in the object's details, not from the
                    // loop's type.
                    Long typeId = ((ObjectDetails) entry.getValue()).getCoreTypeInfo().getCoreType().getTypeId();
                    String uuid = String.valueOf(entry.getKey());

                    // Skips an object that appears in the error list under this same type.
                    // Example: a NEW object whose source id was reported with a package error is
                    // left out of the result.
                    if (!erroredObjectsMap.computeIfAbsent(type, k -> new HashSet<>()).contains(uuid)) {
                        typedUuidSet.add(TypedUuid.getTypedUuidFromTypeId(typeId, uuid));
                    }
                }
            }
        }
        return typedUuidSet;
    }

    /** Converts a set of UUIDs of affected portals to a
     * Set of DeploymentPortal
     */
    private Set<DeploymentPortal> getAffectedDeploymentPortals(Set<TypedUuid> setOfAffectedPortals) {
        Set<DeploymentPortal> deploymentPortals = new HashSet<>();
        Set<String> portalUuids = setOfAffectedPortals
                .stream()
                .map(TypedUuid::getUuid)
                .collect(Collectors.toSet());
        // The portal service decides which of these UUIDs are to be published and which
        // unpublished. Both results go into one set, each entry carrying TO_BE_PUBLISHED or
        // TO_BE_UNPUBLISHED.
        List<Portal> portalsToPublish = portalService.getPortalsToPublishFromUuids(portalUuids);
        addToDeploymentPortals(deploymentPortals, DeploymentPortalStatus.TO_BE_PUBLISHED, portalsToPublish);
        // The counts are attached as tags to the current tracing span.
        TracingHelper.setTag("portalsToBePublished", portalsToPublish.size());

        List<Portal> portalsToUnpublish = portalService.getPortalsToUnpublishFromUuids(portalUuids);
        addToDeploymentPortals(deploymentPortals, DeploymentPortalStatus.TO_BE_UNPUBLISHED, portalsToUnpublish);
        TracingHelper.setTag("portalsToBeUnublished", portalsToUnpublish.size());
        return deploymentPortals;
    }

    /** Adds the deployment portal and its status to the set of deployment portals
     */
    private void addToDeploymentPortals(Set<DeploymentPortal> deploymentPortals, DeploymentPortalStatus status,
            List<Portal> portalsList) {
        for (Portal portal: portalsList) {
            deploymentPortals.add(convertPortalToDeploymentPortal(deployment, portal, status));
        }
    }

    /**
     * method to convert the portal to deployment portals.
     *
     * @return deploymentPortal
     */
    private DeploymentPortal convertPortalToDeploymentPortal(Deployment deployment, Portal portal, DeploymentPortalStatus status) {
        // Each entry links back to the deployment passed in, here always the helper's own, and
        // copies the portal's UUID and display name.
        return new DeploymentPortal.DeploymentPortalBuilder()
            .setDeployment(deployment)
            .setPortalUuid(portal.getUuid())
            .setDisplayName(portal.getDisplayName())
            .setPortalDeploymentStatus(status).build();
    }
}
