/*
 * Copies documents referenced by a deployment, either one ICF document or a set of database script
 * documents, out of the packages folder into the system IX folder, and substitutes the copies'
 * ids. Both public methods run their work as admin through SecurityEscalator. Both call
 * getDocumentsToBeCopied to find which ids currently have the packages folder as their direct
 * parent, and both return their input unchanged when none do.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.deploymentpackages.content.DocumentCopyHelper;
import com.torneno.deploymentpackages.content.PackagesFolder;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.Identity;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PackageDocsCopyHelper {

    private final LegacyServiceProvider legacyServiceProvider;
    private final SecurityEscalator securityEscalator;
    private final PackagesFolder packagesFolder;
    private final DocumentCopyHelper documentCopyHelper;

    public PackageDocsCopyHelper(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator,
            PackagesFolder packagesFolder, DocumentCopyHelper documentCopyHelper) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.securityEscalator = securityEscalator;
        this.packagesFolder = packagesFolder;
        this.documentCopyHelper = documentCopyHelper;
    }

    /**
     * Null gives null. An id outside the packages folder comes back unchanged. An id inside it
     * comes back as the id of its new copy, or null if the copy map holds no entry for it.
     */
    public Long copyPackageIcfIfNecessary(Long deploymentIcf) throws Exception {
        if (deploymentIcf == null) {
            return null;
        }
        return securityEscalator.runAsAdminWithException(() -> {
            Long[] icfIds = { deploymentIcf };
            Set<Long> icfIdsToBeCopied = getDocumentsToBeCopied(icfIds);
            if (icfIdsToBeCopied.isEmpty()) {
                return deploymentIcf;
            }

            // Only one id was checked, so the first element is that id.
            return copyIcfDoc(icfIdsToBeCopied.stream().findFirst().get());
        });
    }

    public Set<DeploymentDbScript> copyPackageDbScriptsIfNecessary(Set<DeploymentDbScript> deploymentDbScripts)
            throws Exception {
        // Null or empty input is returned as is, without escalating or querying content.
        if(deploymentDbScripts == null || deploymentDbScripts.isEmpty()){
            return deploymentDbScripts;
        }
        return securityEscalator.runAsAdminWithException(() -> {
            // Collects each script's document id so that one content query covers the whole set.
            Long[] ddlIds = deploymentDbScripts.stream().map(DeploymentDbScript::getDocumentId).toArray(Long[]::new);
            Set<Long> ddlIdsToBeCopied = getDocumentsToBeCopied(ddlIds);
            if(ddlIdsToBeCopied.isEmpty()){
                return deploymentDbScripts;
            }
            return copyDdlScripts(ddlIdsToBeCopied, deploymentDbScripts);
        });
    }

    private Long copyIcfDoc(Long icfToBeCopied) throws Exception {
        ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
        // Resolves the IX folder id from its UUID on every call.
        Long ixFolderId = extendedContentService.getIdByUuid("SYSTEM_FOLDER_IX");
        Map<Long, Long> copiedIdMap = documentCopyHelper.copyDocuments(ixFolderId, Collections.singleton(icfToBeCopied));
        return copiedIdMap.get(icfToBeCopied);
    }

    /**
     * Changes the document id of each script in place and returns a new set holding the same
     * script objects. For example, with scripts on documents 7 and 9, where only 7 was copied and
     * became 15, the scripts end up on 15 and 9.
     */
    private Set<DeploymentDbScript> copyDdlScripts(Set<Long> ddlIdsToBeCopied, Set<DeploymentDbScript> deploymentDbScripts) throws Exception {
        ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
        Long ixFolderId = extendedContentService.getIdByUuid("SYSTEM_FOLDER_IX");
        Map<Long, Long> copiedIdMap = documentCopyHelper.copyDocuments(ixFolderId, ddlIdsToBeCopied);
        Set<DeploymentDbScript> copiedDdls = new HashSet<>();
        for (DeploymentDbScript deploymentDbScript: deploymentDbScripts) {
            Long targetId = copiedIdMap.get(deploymentDbScript.getDocumentId());
            // Scripts whose document was not copied keep their old id but are still added to the
            // result.
            if (targetId != null) {
                deploymentDbScript.setDocumentId(targetId);
            }
            copiedDdls.add(deploymentDbScript);
        }
        return copiedDdls;
    }

    private Set<Long> getDocumentsToBeCopied(Long[] ids) throws Exception {
        ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
        // Reads the current version of each document to get its parent folder.
        Content[] existingDocs = extendedContentService.getVersions(ids, ContentConstants.VERSION_CURRENT);
        return Arrays.stream(existingDocs)
                .filter(d -> Objects.equals(packagesFolder.getId(), d.getParent()))
                .map(Identity::getId)
                .collect(Collectors.toSet());
    }
}
