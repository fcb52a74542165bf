/*
 * Decides whether the current user may review design deployments. A system administrator always
 * may; anyone else must belong to the reviewer group configured in DesignDeploymentConfiguration,
 * and GroupService checks that membership. The user's identity comes from the ContextRetriever, so
 * the caller decides where it is read from.
 */
package com.torneno.designdeployments.data;

import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.GroupService;

public class IsUserDeploymentReviewer {

    private final ContextRetriever contextRetriever;
    private final DesignDeploymentConfiguration designDeploymentConfiguration;
    private final GroupService groupService;

    IsUserDeploymentReviewer(DesignDeploymentConfiguration designDeploymentConfiguration, GroupService groupService, ContextRetriever contextRetriever) {
        this.contextRetriever = contextRetriever;
        this.designDeploymentConfiguration = designDeploymentConfiguration;
        this.groupService = groupService;
    }

    /**
     * Returns false when no reviewer group is configured, and the null check also prevents
     * unboxing a null; it also returns false when the membership check throws PrivilegeException.
     * InvalidGroupException propagates to the caller.
     */
    public boolean isCurrentUserDeploymentReviewer() throws InvalidGroupException {
        final Integer reviewerGroup = designDeploymentConfiguration.getReviewerGroup();
        try {
            return reviewerGroup != null && groupService.isUserMember(contextRetriever.getCurrentUsername(), (long) reviewerGroup);
        } catch (PrivilegeException e) {
            return false;
        }
    }

    public boolean canCurrentUserReviewDeployments() throws InvalidGroupException {
        // The admin check runs first and short-circuits, so administrators never trigger a group
        // lookup.
        return contextRetriever.isCurrentUserSystemAdmin() || isCurrentUserDeploymentReviewer();
    }

    interface ContextRetriever {

        String getCurrentUsername();

        boolean isCurrentUserSystemAdmin();
    }
}
