/*
 * Backs an expression function that, given a deployment uuid, returns that deployment's published
 * portals as a list of portal detail records, or a null value when there are none. eval loads the
 * deployment through DeploymentService and hands its portal set to getPublishedDeploymentPortals.
 * That method keeps portals in either published status and passes them to
 * constructDeploymentPortalDetailsViewDtoValueList for conversion into records.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.type.cdt.value.AbstractCdt;
import com.torneno.type.cdt.value.DeploymentPortalDetailsViewDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GetPublishedDeploymentPortalsFunction extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getPublishedDeploymentPortals");
    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = new String[] { "uuid" };
    /**
     * Transient, so it is not serialized with the function; the constructor is the only place it
     * is set.
     */
    private final transient DeploymentService deploymentService;

    public GetPublishedDeploymentPortalsFunction(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Exactly one argument is accepted; it is cast to a string and used as the deployment
        // uuid.
        check(value, 1, 1);
        String deploymentUuid = Type.STRING.cast(value[0], context.getSession()).toString();
        Deployment deployment = this.deploymentService.get(deploymentUuid);
        Set<DeploymentPortal> deploymentPortals = deployment.getDeploymentPortals();
        // A deployment with no portal set yields a null value rather than an empty list.
        if (deploymentPortals == null) {
            return Type.NULL.nullValue();
        }
        return getPublishedDeploymentPortals(deploymentPortals);
    }

    /**
     * PUBLISHED and PUBLISHED_FAIL_WHALE both count as published, and every other status is
     * dropped. If nothing is left the result is a null value, so callers get null both for no
     * portals and for no published ones.
     */
    Value getPublishedDeploymentPortals(Set<DeploymentPortal> deploymentPortals) {
        Set<DeploymentPortal> deploymentPortalsPublished = deploymentPortals
                .stream()
                .filter(d -> d.getDeploymentPortalStatus() == DeploymentPortalStatus.PUBLISHED ||
                        d.getDeploymentPortalStatus() == DeploymentPortalStatus.PUBLISHED_FAIL_WHALE)
                .collect(Collectors.toSet());

        if (deploymentPortalsPublished.isEmpty()) {
            return Type.NULL.nullValue();
        }

		List<DeploymentPortalDetailsViewDto> dtoList = constructDeploymentPortalDetailsViewDtoValueList(deploymentPortalsPublished);
        return Type.LIST.valueOf(dtoList.stream().map(AbstractCdt::toValue).toArray());
    }

    /**
     * Builds one DTO per portal, copying the display name and full URL, and sets isFailWhale only
     * for PUBLISHED_FAIL_WHALE. The list follows the set's iteration order, which a set does not
     * define.
     */
    List<DeploymentPortalDetailsViewDto> constructDeploymentPortalDetailsViewDtoValueList(Set<DeploymentPortal> publishedDeploymentPortalSet) {
        List<DeploymentPortalDetailsViewDto> deploymentPortalDtoList = new ArrayList<>();
        publishedDeploymentPortalSet.forEach(p -> {
            DeploymentPortalDetailsViewDto deploymentPortalDto = new DeploymentPortalDetailsViewDto();
            deploymentPortalDto.setDisplayName(p.getDisplayName());
            deploymentPortalDto.setFullUrl(p.getFullUrl());
            deploymentPortalDto.setIsFailWhale(p.getDeploymentPortalStatus().equals(DeploymentPortalStatus.PUBLISHED_FAIL_WHALE));
            deploymentPortalDtoList.add(deploymentPortalDto);
        });
        return deploymentPortalDtoList;
    }
}
