/*
 * Answers, as an expression function, whether a deployment's plugins zip document can be fetched,
 * and also serves as a DeploymentPluginZipFileAccessor that returns that file. eval screens out
 * null input and a DTO with no doc id. It then goes through the DTO overload, which reloads the
 * deployment by uuid, to the Deployment overload and on to
 * getPluginsZipDocumentFileAsAdminInternal. That method checks the caller's VIEWER privilege first
 * and only then downloads the file with admin rights.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.content.DocumentFile;
import com.torneno.content.FileDownloadService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.plugins.DeploymentPluginZipFileAccessor;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DeploymentServiceSecurity;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.type.cdt.value.DeploymentDto;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsPluginZipFileDownloadable extends Function implements DeploymentPluginZipFileAccessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(IsPluginZipFileDownloadable.class);
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_isPluginZipFileDownloadable");
    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = new String[] { "deployment" };
    private final SecurityEscalator securityEscalator;
    private final FileDownloadService fileDownloadService;
    private final DeploymentService deploymentService;

    public IsPluginZipFileDownloadable(
        SecurityEscalator securityEscalator,
        FileDownloadService fileDownloadService,
        DeploymentService deploymentService
    ) {
        setKeywords(KEYWORDS);
        this.securityEscalator = securityEscalator;
        this.fileDownloadService = fileDownloadService;
        this.deploymentService = deploymentService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        Value deploymentDtoVal = value[0];
        // A null argument, or a DTO without a plugin jars doc id, is answered FALSE without any
        // lookup.
        if(deploymentDtoVal.isNull()) return Value.FALSE;
        DeploymentDto deploymentDto = new DeploymentDto(deploymentDtoVal);
        Long pluginJarsDocId = deploymentDto.getPluginJarsDocId();
        if(pluginJarsDocId == null) return Value.FALSE;
        // A present file gives TRUE; missing viewer privileges are also answered FALSE rather than
        // raised as an error.
        try {
            return this.getPluginsZipDocumentFileAsAdmin(deploymentDto).isPresent()
                ? Value.TRUE
                : Value.FALSE;
        } catch(InsufficientPrivilegesException e) {
            return Value.FALSE;
        }
    }

    @Override
    public Optional<DocumentFile> getPluginsZipDocumentFileAsAdmin(DeploymentDto deploymentDto) throws
        InsufficientPrivilegesException {
        // The stored deployment, not the DTO, decides which doc id is used; a deployment that is
        // not found or has no doc id yields empty.
        Deployment deployment = deploymentService.get(deploymentDto.getUuid());
        if (deployment == null || deployment.getPluginJarsDocId() == null) {
            return Optional.empty();
        }
        return getPluginsZipDocumentFileAsAdmin(deployment);
    }

    @Override
    public Optional<DocumentFile> getPluginsZipDocumentFileAsAdmin(Deployment deployment) throws
        InsufficientPrivilegesException {
        return getPluginsZipDocumentFileAsAdminInternal(
            deployment.getId(),
            deployment.getUuid(),
            deployment.getPluginJarsDocId()
        );
    }

    Optional<DocumentFile> getPluginsZipDocumentFileAsAdminInternal(
        Long deploymentId,
        String deploymentUuid,
        Long pluginJarsDocId
    ) throws InsufficientPrivilegesException {
        // Throws InsufficientPrivilegesException before any download when the VIEWER check fails.
        // This check sits outside the try, so its exception is not turned into an empty result.
        deploymentService.checkSufficientPrivileges(deploymentId, DeploymentServiceSecurity.Role.VIEWER);
        try {
            // Any exception from the admin download, such as a document that no longer exists,
            // becomes an empty Optional and is logged at debug level with the deployment uuid and
            // doc id.
            return Optional.of(
                securityEscalator.runAsAdmin(() ->
                        fileDownloadService.getContentFile(pluginJarsDocId.toString(), ContentConstants.VERSION_CURRENT)
                )
            );
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                String message = String.format(
                    "The Deployment with UUID \"%1$s\" references a nonexistent plugins zip document %2$d",
                    deploymentUuid,
                    pluginJarsDocId
                );
                LOGGER.debug(message, e);
            }
            return Optional.empty();
        }
    }
}
