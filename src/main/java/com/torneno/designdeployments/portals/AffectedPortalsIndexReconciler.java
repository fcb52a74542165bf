package com.torneno.designdeployments.portals;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.manager.AffectedPortalsMessageType;
import com.torneno.portaldesigner.searchserver.AffectedPortals;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Controller used to reconcile Affected Portal index discrepancies for Portals.
 *
 * <p>
 * NOTE: This class is NOT thread safe. Expect that callers will instantiate and cleanup their own instances of this per usage.
 */
public class AffectedPortalsIndexReconciler {
    private final AffectedPortalsSearchService affectedPortalsSearchService;
    private final AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender;
    /**
     * Keyed by portal UUID; each value is the full set of precedents that portal truly depends on,
     * as supplied by the caller.
     */
    private Map<String, Set<TypedUuid>> portalUuidToTruePrecedentsSet;

    public AffectedPortalsIndexReconciler(
            final AffectedPortalsSearchService affectedPortalsSearchService,
            final AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender) {
        this.affectedPortalsSearchService = affectedPortalsSearchService;
        this.affectedPortalsCalculationMessageSender = affectedPortalsCalculationMessageSender;
        this.portalUuidToTruePrecedentsSet = new HashMap<>();
    }

    /**
     * A second call for the same portal replaces its earlier precedent set rather than merging
     * with it. The set is stored as given, not copied.
     */
    public void setTruePortalPrecedents(String portalUuid, Set<TypedUuid> truePrecedents) {
        portalUuidToTruePrecedentsSet.put(portalUuid, truePrecedents);
    }

    /**
     * Reconciles any discrepancies between the true precedents of the portals and what's
     * indexed in the affected portals index. Once detected, a request is sent to refresh
     * the index for those portals without publishing them.
     */
    public void reconcileAndRepairDiscrepancies() {
        Set<String> uuidsOfPortalsWithIndexDiscrepancies = reconcileWithAffectedPortalsIndex();
        // This calls reconcileWithAffectedPortalsIndex a second time, so the index is searched
        // twice; the first result is used only in the failure message.
        Set<TypedUuid> portalsWithIndexDiscrepancies = reconcileWithAffectedPortalsIndex().stream()
                .map(uuid -> new TypedUuid(IaType.PORTAL, uuid))
                .collect(Collectors.toSet());
        if(!portalsWithIndexDiscrepancies.isEmpty()) {
           try {
               // The refresh runs as the system administrator user and passes an empty map as its
               // last argument. Any failure here is wrapped in an IllegalStateException for the
               // caller.
               this.affectedPortalsCalculationMessageSender.calculateAffectedPortals(
                       AffectedPortalsMessageType.refreshIndexWithoutPublishing,
                       portalsWithIndexDiscrepancies, "SYSTEM_ADMINISTRATOR_USER0",
                       System.currentTimeMillis(), Collections.emptyMap());
            } catch (Exception e) {
                throw new IllegalStateException("Failed to request an Affected Portals index refresh for the folllowing Portals: " +
                        uuidsOfPortalsWithIndexDiscrepancies, e);
            }
        }
    }

    /**
     * Compares the results of portals stored in the affected portals index with the true precedents
     * passed in to {@link #setTruePortalPrecedents(String, Set) setTruePortalPrecedents}.
     * Portals with any true precedent that the index does not list as affecting them will be returned for reconciliation.
     *
     * @return the subset of Portals to which reconciliation should be applied.
     */
    Set<String> reconcileWithAffectedPortalsIndex() {
        Set<String> portalUuids = portalUuidToTruePrecedentsSet.keySet();
        // With no portals registered, the method returns before searching the index at all.
        if (portalUuids.isEmpty()) {
            return Collections.emptySet();
        }
        Set<AffectedPortals> searchResultSet =
                this.affectedPortalsSearchService.getAffectedPortalsByPortalUuids(portalUuids);

        // Map each indexed precedent to the affected portals the index records for it
        Map<TypedUuid, AffectedPortals> indexedPrecedentToAffectedPortals = searchResultSet.stream()
                .collect(Collectors.toMap(
                        AffectedPortals::getTypedUuid,
                        Function.identity()
                ));

        Set<String> incompletelyIndexedPortalUuids = new HashSet<>();
        portalUuidToTruePrecedentsSet.forEach((portalUuid, truePrecedentSet) -> {
            // One missing precedent is enough to flag a portal, so the loop breaks at the first
            // miss. For example, true precedents {A, B} with B indexed only for other portals
            // flags the portal. A precedent with no index entry at all counts as a miss too.
            for(TypedUuid truePrecedent : truePrecedentSet) {
                AffectedPortals affectedPortalsAccordingToIndex = indexedPrecedentToAffectedPortals.get(truePrecedent);
                if(affectedPortalsAccordingToIndex == null ||
                   !affectedPortalsAccordingToIndex.getAffectedPortalUuids().contains(portalUuid)) {
                    incompletelyIndexedPortalUuids.add(portalUuid);
                    break;
                }
            }
        });

        // Only missing links are detected; extra precedents that the index lists for a portal do
        // not flag it.
        return incompletelyIndexedPortalUuids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AffectedPortalsIndexReconciler that = (AffectedPortalsIndexReconciler) o;
        // Equality includes the mutable precedent map, so the hash code changes after
        // setTruePortalPrecedents. Instances should not be kept in hash-based collections while
        // they are being filled.
        return affectedPortalsSearchService.equals(that.affectedPortalsSearchService) &&
                affectedPortalsCalculationMessageSender.equals(that.affectedPortalsCalculationMessageSender) &&
                portalUuidToTruePrecedentsSet.equals(that.portalUuidToTruePrecedentsSet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(affectedPortalsSearchService, affectedPortalsCalculationMessageSender, portalUuidToTruePrecedentsSet);
    }
}
