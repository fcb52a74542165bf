package com.torneno.designdeployments.plugins;

import java.util.Optional;

import com.torneno.content.DocumentFile;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.type.cdt.value.DeploymentDto;

/**
 * Fetches the plug-in zip of a deployment for download (the platform's download endpoint calls
 * it): the caller must be able to view the deployment; the document is then read as administrator.
 * Empty when the deployment has no plug-in zip or the document is gone.
 */
public interface DeploymentPluginZipFileAccessor {
  Optional<DocumentFile> getPluginsZipDocumentFileAsAdmin(DeploymentDto deploymentDto) throws InsufficientPrivilegesException;

  Optional<DocumentFile> getPluginsZipDocumentFileAsAdmin(Deployment deployment) throws InsufficientPrivilegesException;
}
