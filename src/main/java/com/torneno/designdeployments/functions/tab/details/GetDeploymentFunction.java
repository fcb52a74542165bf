/*
 * Exposes an expression function that loads one deployment by UUID and returns it as a
 * DeploymentDto value. eval fetches the Deployment and rejects it unless the caller holds the
 * EDITOR role on it. It then maps the deployment's applications, plugins and packages into DTO
 * lists, resolves export counts, and copies the scalar fields in constructDeploymentDto, setting
 * status last. Applications come from the stored set when it has entries; otherwise they are
 * parsed from the patch zip, and a non-empty parsed set is written back onto the Deployment
 * object. The read-only flag and the export details each make their own event lookup through
 * DeploymentService.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DeploymentStatus;
import com.torneno.core.expr.portable.cdt.DeploymentType;
import com.torneno.designdeployments.apps.DeploymentAppParser;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPackage;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DeploymentServiceSecurity;
import com.torneno.object.action.export.ExportDetails;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DeploymentApplication;
import com.torneno.type.cdt.DeploymentDto;
import com.torneno.type.cdt.DeploymentExportDetailsDto;
import com.torneno.type.cdt.DeploymentPackageDto;
import com.torneno.type.cdt.DeploymentPluginDto;
import com.google.common.collect.ImmutableSet;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This function retrieves a complete {@link DeploymentDto} value for a {@link Deployment} with the given UUID.
 */
public class GetDeploymentFunction extends Function {

	/**
	 * Used only to log a failure while reading applications from the patch zip; that failure is
	 * otherwise swallowed.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(GetDeploymentFunction.class);
	
	/**
	 * This function's ID.
	 */
	public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getDeployment");

	private static final long serialVersionUID = 1L;
	/**
	 * The single keyword pairs with the one argument that check(value, 1, 1) in eval allows.
	 */
	private static final String[] KEYWORDS = new String[] { "uuid" };
	
	/**
	 * The service fields are transient, so Java serialization of this function skips them.
	 */
	private final transient DeploymentService deploymentService;
	private final transient TypeService typeService;
	private final transient DeploymentAppParser deploymentAppParser;

	/**
	 * Creates a new instance of this function.
	 * 
	 * @param deploymentService The deployment service.
	 * @param typeService The type service.
	 * @param deploymentAppParser The parser for applications in a deployment's zip.
	 */
	public GetDeploymentFunction(DeploymentService deploymentService, TypeService typeService, DeploymentAppParser deploymentAppParser) {
		this.deploymentService = deploymentService;
		this.typeService = typeService;
		this.deploymentAppParser = deploymentAppParser;
		setKeywords(KEYWORDS);
	}

	/**
	 * Returns a complete {@link DeploymentDto} value for a {@link Deployment} with the given UUID.
	 * 
	 * @param evalPath The evaluation path.
	 * @param value The function parameters.
	 * @param context The Appian script context.
	 * 
	 * @return A {@link DeploymentDto} value for a Deployment with the given UUID.
	 */
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		// Exactly one argument is accepted; any other count fails before any service call.
		check(value, 1, 1);

		// Get the Deployment and check that the current user has sufficient privileges to view it
		String uuid = String.valueOf(value[0]);
		// No type check happens on the argument: String.valueOf just turns it into text. A null
		// result from the service is handled by the privilege check that follows.
		Deployment deployment = deploymentService.get(uuid);
		// This must run before any field of the deployment is read. A null deployment and a failed
		// role check raise the same insufficient-privileges error, so callers cannot tell a
		// missing deployment from a forbidden one.
		checkSufficientPrivileges(deployment);

		final Set<DeploymentApp> deploymentApps;
		// Stored applications win; only an empty stored set triggers zip parsing, which may still
		// yield an empty set.
		if (!deployment.getDeploymentApps().isEmpty()) {
			deploymentApps = deployment.getDeploymentApps();
		} else {
			deploymentApps = fetchDeploymentApplicationsFromZip(deployment);
		}

		final List<DeploymentApplication> deploymentApplications = deploymentApps.stream()
				.map(this::buildDtoApplicationFromDbApplication)
				.collect(Collectors.toList());
		
		final List<DeploymentPluginDto> deploymentPluginDtos = deployment.getDeploymentPlugins().stream()
			.map(this::buildPluginDtoFromDbPlugin)
			.collect(Collectors.toList());
		
		final List<DeploymentPackageDto> deploymentPackageDtos = deployment.getPackages().stream()
				.map(this::buildPackageDtoFromDbPackage)
				.collect(Collectors.toList());

		// Null unless the deployment is outgoing, complete and has an EXPORTED event that carries
		// export details.
		DeploymentExportDetailsDto deploymentExportDetails = resolveExportDetails(deployment);
		
		// Get the matching DeploymentDto
		DeploymentDto dto = constructDeploymentDto(deployment, deploymentApplications, deploymentPluginDtos, deploymentPackageDtos, deploymentExportDetails);
		// The getter for status on the java object can be null, so we have to check for that
		Deployment.Status javaDepStatus = deployment.getStatus();
		// Status is mapped by enum name, so every Deployment.Status name must also exist in
		// DeploymentStatus or valueOf throws IllegalArgumentException. Only a null status maps to
		// UNAVAILABLE.
		DeploymentStatus sailDepStatus = javaDepStatus == null ? DeploymentStatus.UNAVAILABLE : DeploymentStatus.valueOf(javaDepStatus.toString());
		dto.setStatus(sailDepStatus);
		return Value.fromTypedValue(dto.toTypedValue());
	}

	/**
	 * Builds the expected, failed and success counts from the export event. For example, an
	 * outgoing complete deployment whose first EXPORTED event reports 10 expected, 1 failed and 9
	 * succeeded yields a DTO with 10, 1 and 9. Incoming or incomplete deployments skip the event
	 * lookup entirely.
	 */
	DeploymentExportDetailsDto resolveExportDetails(Deployment deployment) {
		if (deployment.isOutgoing() && deployment.isComplete()) {
			// Only the first EXPORTED event, in the order the service returns them, is used. Enum
			// identity (==) is enough for the name comparison.
			DeploymentEvent deploymentEvent = deploymentService.getDeploymentEventsById(deployment.getId())
				.stream()
				.filter( (event) -> event.getName() == DeploymentEvent.EventName.EXPORTED)
				.findFirst()
				.orElse(null);
			// An EXPORTED event without export details gives the same null result as having no
			// such event.
			ExportDetails exportDetails = deploymentEvent == null ? null : deploymentEvent.getExportDetails();
			if (exportDetails != null) {
				DeploymentExportDetailsDto dto = new DeploymentExportDetailsDto(typeService);
				dto.setNumExpected(exportDetails.getNumExpected());
				dto.setNumFailed(exportDetails.getNumFailed());
				dto.setNumSuccess(exportDetails.getNumSuccess());
				return dto;
			}
		}
		return null;
	}
	
	/**
	 * Checks if the current user has sufficient privileges to view the deployment.
	 *
	 * @param deployment The deployment to check.
	 */
	void checkSufficientPrivileges(Deployment deployment) {
		// A null deployment raises the privilege error rather than a NullPointerException later in
		// eval.
		if (deployment == null) {
			throw new AppianRuntimeException(ErrorCode.DESIGN_DEPLOYMENT_INSUFFICIENT_PRIVILEGES);
		}
		// Any exception from the service's role check, checked or unchecked, is replaced by the
		// privilege error without keeping the original cause.
		try {
			deploymentService.checkSufficientPrivileges(deployment, DeploymentServiceSecurity.Role.EDITOR);
		} catch (Exception e) {
			throw new AppianRuntimeException(ErrorCode.DESIGN_DEPLOYMENT_INSUFFICIENT_PRIVILEGES);
		}
	}

	/**
	 * If application information was not collected at creation time, this method can be used to fetch it from the zip.
	 *
	 * @param deployment Deployment object which needs DeploymentApps
	 * @return DeploymentApps fetched from the .zip file
	 */
	private Set<DeploymentApp> fetchDeploymentApplicationsFromZip(Deployment deployment) {
		final Long patchFileDoc = deployment.getPatchFileDoc();
		// Without a patch document there is nothing to parse, so the result is empty and the
		// parser is never called.
		if (patchFileDoc == null) {
			return ImmutableSet.of();
		}

		try {
			final Set<DeploymentApp> deploymentApps = deploymentAppParser.getAppsFromZip(patchFileDoc);
			// An empty parse result is not stored on the deployment; only a non-empty set is
			// written back.
			if (deploymentApps.isEmpty()) {
				return ImmutableSet.of();
			}

			// This changes the Deployment instance passed in, so later reads of getDeploymentApps
			// on it see the parsed set.
			deployment.setDeploymentApps(deploymentApps);
			return deploymentApps;

		} catch (Exception e) {
			// A parse failure is logged with the deployment UUID and absorbed, so eval still
			// returns a DTO, just with no applications.
			LOG.error(deployment.getUuid() + ": Failed to get Deployment Apps. Returning empty", e);
			return ImmutableSet.of();
		}
	}

	/**
	 * Build DTO object of application from DB value.
	 *
	 * @param deploymentApp DB application.
	 * @return DTO object.
	 */
	private DeploymentApplication buildDtoApplicationFromDbApplication(DeploymentApp deploymentApp) {
		// Copies only the name, UUID and process instance id; list order in the result follows the
		// source set's iteration order.
		final DeploymentApplication deploymentApplication = new DeploymentApplication(typeService);
		deploymentApplication.setName(deploymentApp.getAppName());
		deploymentApplication.setUuid(deploymentApp.getAppUuid());
		deploymentApplication.setProcessInstanceId(deploymentApp.getProcessInstanceId());
		return deploymentApplication;
	}

	/**
	 * Maps a database plugin to a DTO plugin.
	 *
	 * @param deploymentPlugin {@link DeploymentPlugin} database plugin
	 * @return {@link DeploymentPluginDto} value
	 */
	private DeploymentPluginDto buildPluginDtoFromDbPlugin(DeploymentPlugin deploymentPlugin) {
		DeploymentPluginDto deploymentPluginDto = new DeploymentPluginDto(typeService);
		deploymentPluginDto.setPluginName(deploymentPlugin.getName());
		deploymentPluginDto.setVersion(deploymentPlugin.getVersion());
		deploymentPluginDto.setKey(deploymentPlugin.getKey());
		deploymentPluginDto.setTargetVersion(deploymentPlugin.getTargetVersion());
		// getChangeStatus must be non-null, because both the text form and the numeric rank are
		// read from it. The rank is widened to long for the DTO field.
		deploymentPluginDto.setChangeStatus(deploymentPlugin.getChangeStatus().toString());
		deploymentPluginDto.setChangeStatusRank((long) deploymentPlugin.getChangeStatus().getRank());

		return deploymentPluginDto;
	}

	/**
	 * Maps a database package to a DTO package.
	 *
	 * @param deploymentPackage {@link DeploymentPackage} database package
	 * @return {@link DeploymentPackageDto} value
	 */
	private DeploymentPackageDto buildPackageDtoFromDbPackage(DeploymentPackage deploymentPackage) {
		DeploymentPackageDto deploymentPackageDto = new DeploymentPackageDto(typeService);
		deploymentPackageDto.setAppUuid(deploymentPackage.getAppUuid());
		// The package's URL goes into the DTO's project-management URL field.
		deploymentPackageDto.setProjMgmtUrl(deploymentPackage.getUrl());
		return deploymentPackageDto;
	}

	/**
	 * Fills every field except status, which eval sets afterwards. Each getter is called directly
	 * on the deployment; the two db-script fields and the read-only flag are derived by helper
	 * methods.
	 */
	private DeploymentDto constructDeploymentDto(Deployment deployment, List<DeploymentApplication> deploymentApplications,
			List<DeploymentPluginDto> deploymentPluginDtos, List<DeploymentPackageDto> deploymentPackageDtos, DeploymentExportDetailsDto exportDetails) {
		DeploymentDto dto = new DeploymentDto(typeService);
		dto.setId(deployment.getId());
		dto.setUuid(deployment.getUuid());
		dto.setName(deployment.getName());
		// The type is mapped by enum name, so each Deployment.Type name must exist in
		// DeploymentType.
		dto.setType(DeploymentType.valueOf(deployment.getType().toString()));
		// The creation value is wrapped in java.sql.Timestamp, whose long constructor takes
		// milliseconds since the epoch.
		dto.setCreatedAt(new Timestamp(deployment.getCreatedTs()));
		dto.setDescription(deployment.getDescription());
		dto.setDbScriptSource(getDbScriptSource(deployment));
		dto.setDbScriptContentIds(getDbScriptContentIds(deployment));
		dto.setIcfDocId(deployment.getEnvConfigDoc());
		dto.setIcfTemplateDocId(deployment.getIcfTemplateRefId());
		// This triggers a REVIEWED event lookup for every non-outgoing deployment.
		dto.setReadOnly(getReadOnly(deployment));
		dto.setRemoteEnvId(deployment.getRemoteEnvId());
		dto.setRequesterUuid(deployment.getRequesterUuid());
		dto.setPatchDocId(deployment.getPatchFileDoc());
		dto.setDeploymentLogDocId(deployment.getDeploymentLogDocId());
		dto.setInspectResultsWrapperDocId(deployment.getInspectResultsWrapperDocId());
		dto.setDeploymentApplications(deploymentApplications);
		dto.setExportLogDocId(deployment.getExportLogDocId());
		dto.setDeploymentPlugins(deploymentPluginDtos);
		dto.setPluginJarsDocId(deployment.getPluginJarsDocId());
		dto.setAuditUuid(deployment.getAuditUuid());
		dto.setReusedUuid(deployment.getReusedDeploymentUuid());
		dto.setPackages(deploymentPackageDtos);
		dto.setSecondaryPatchDocId(deployment.getSecondaryPatchFileDoc());
		dto.setExportDetails(exportDetails);
		dto.setBackupIcfDocId(deployment.getBackupIcfDocId());
		dto.setBackupZipDocId(deployment.getBackupZipDocId());
		dto.setSecondaryBackupZipDocId(deployment.getSecondaryBackupZipDocId());

		return dto;
	}

	/*
	  Determines if the deployment is read-only:
	  - Outgoing deployments are always read-only.
	  - Otherwise the deployment is read-only unless its REVIEWED event exists and is still AVAILABLE.
	 */
	boolean getReadOnly(Deployment deployment) {
		// The || short-circuits, so outgoing deployments never query events. Example: an incoming
		// deployment whose REVIEWED event is AVAILABLE gives false (editable); with no REVIEWED
		// event, or one in any other status, it gives true.
		return deployment.getType().equals(Deployment.Type.OUTGOING) || dplNotGovernedOrHasBeenReviewed(deployment.getId());
	}

	private boolean dplNotGovernedOrHasBeenReviewed(Long deploymentId) {
		final DeploymentEvent reviewedEvent = deploymentService.getDeploymentEventByName(deploymentId, DeploymentEvent.EventName.REVIEWED);
		// A found event must have a non-null status, since equals is called on it.
		return reviewedEvent == null || !reviewedEvent.getStatus().equals(DeploymentEvent.EventStatus.AVAILABLE);
	}


	/**
	 * Document ids come out in ascending orderId order; for scripts with orderIds 2 and 1, the
	 * document of order 1 comes first. An empty script set gives an empty list.
	 */
	private List<Long> getDbScriptContentIds(Deployment deployment) {
		return deployment.getDeploymentDbScripts().stream()
			.sorted(Comparator.comparing(DeploymentDbScript::getOrderId))
			.map(DeploymentDbScript::getDocumentId)
			.collect(Collectors.toList());
	}

	private String getDbScriptSource(Deployment deployment) {
		// Takes the data source UUID from whichever script findAny returns. No scripts, or a null
		// UUID on that script, gives null.
		return deployment.getDeploymentDbScripts().stream()
			.findAny()
			.map(DeploymentDbScript::getDataSourceUuid)
			.orElse(null);
	}
}
