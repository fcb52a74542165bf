package com.torneno.designdeployments.notification;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.constant.Constants;
import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.expr.server.fn.applicationdesigner.UrlEncodeUuid;
import com.torneno.process.engine.MailRequest;
import com.torneno.process.engine.MailRequestBuilder;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Will build the base Email and coordinate recipients
 */
public class DeploymentEmailer {
    // String keys
    private static final String EMAIL_MULTIPLE_APPLICATIONS_KEY = "deploymentEmail.application.multiple";
    public static final String EMAIL_ADMIN_SETTINGS_KEY = "deploymentEmail.adminSettings";
    public static final String NOT_AVAILABLE = "N/A";
    /**
     * An empty subject line is the signal for sending with a minimal subject; getApplicationName
     * returns this same empty value when it cannot name the deployment with a single label.
     */
    public static final String SENTINEL_VALUE_INDICATING_TO_SEND_EMAIL_WITH_MINIMAL_SUBJECT_LINE = "";
    private final ExtendedGroupService extendedGroupService;
    private final CustomBrandingConfiguration customBrandingConfiguration;
    private final ApplicationService applicationService;
    private final SiteLocaleSettingsProvider siteLocaleSettingsProvider;
    private final MailRequestBuilder mailRequestBuilder;

    /**
     * Package-private so only the Spring config and tests in this package build it; the mail
     * request builder is passed in so tests can replace it.
     */
    @VisibleForTesting
    DeploymentEmailer(ExtendedGroupService extendedGroupService,
                      CustomBrandingConfiguration customBrandingConfiguration,
                      ApplicationService applicationService,
                      SiteLocaleSettingsProvider siteLocaleSettingsProvider,
                      MailRequestBuilder mailRequestBuilder) {
        this.extendedGroupService = extendedGroupService;
        this.customBrandingConfiguration = customBrandingConfiguration;
        this.applicationService = applicationService;
        this.siteLocaleSettingsProvider = siteLocaleSettingsProvider;
        this.mailRequestBuilder = mailRequestBuilder;
    }

    /**
     * Same as the four-argument form with no base URL, so the deployment link is built from the
     * suite base URI.
     */
    public ImmutableMap.Builder<String, Object> buildCommonEmailProperties(
            Deployment deployment,
            String targetName,
            String sourceName) {
        return buildCommonEmailProperties(deployment, targetName, sourceName, null);
    }

    public ImmutableMap.Builder<String, Object> buildCommonEmailProperties(
            Deployment deployment,
            String targetName,
            String sourceName,
            String baseUrl) {
        // The builder is returned unbuilt so callers can add their own keys. ImmutableMap rejects
        // null values, so a null source name becomes "N/A" and a null description is left out
        // instead of being put.
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
                .put("applicationName", getApplicationName(deployment))
                .put("deploymentName", deployment.getName())
                .put("targetEnv", targetName)
                .put("sourceEnv", sourceName != null ? sourceName : NOT_AVAILABLE)
                .put("deploymentType", deployment.getType().toString())
                .put("deploymentLink", baseUrl != null ? baseUrl :
                        EvaluationEnvironment.getSettingsProvider().getSuiteBaseUri() + "/design/deployments/" + // Otherwise, build the link from the suite base URI
                                UrlEncodeUuid.urlEncodeStandardUuid(deployment.getUuid()));

        // A null deployment name, target name or type would fail above, since ImmutableMap.Builder
        // rejects null values.
        String deploymentDesc = deployment.getDescription();

        if (deploymentDesc != null) {
            builder.put("deploymentDesc", deploymentDesc);
        }

        return builder;
    }

    /**
     * Returns one label for the email: the app name for a single app, the "multiple applications"
     * text for several, the admin-settings text when admin settings are the only content, and ""
     * for any mix or an empty deployment. For example, one app plus a plugin gives "".
     */
    String getApplicationName(Deployment deployment) {
        Set<DeploymentApp> deploymentApps = deployment.getDeploymentApps();
        List<String> appNames = deploymentApps.stream().map(deploymentApp ->
            SpringSecurityContextHelper.runAsAdmin(() -> {
                // fall back to the stored app name if the application lookup fails
                try {
                    // Looked up as admin so the current display name is found whatever the caller
                    // can see; any failure falls back to the name stored on the deployment.
                    return applicationService.getApplicationByUuid(deploymentApp.getAppUuid()).getDisplayName();
                } catch (Exception e) {
                    return deploymentApp.getAppName();
                }
            })
        ).collect(Collectors.toList());
        boolean hasPlugins = deployment.getDeploymentPlugins().size() > 0;
        boolean hasDbScripts = deployment.getDeploymentDbScripts().size() > 0;
        boolean hasIcf = deployment.getEnvConfigDoc() != null;
        boolean hasAdminSettings = deployment.hasAdminSettings();
        boolean hasApp = !appNames.isEmpty();
        if (hasApp && !hasAdminSettings && !hasPlugins && !hasDbScripts && !hasIcf) {
            return appNames.size() > 1 ? ResourceFromBundleAppianInternal.getInternationalizedValue(
                    "text.java.com.torneno.core.design-deployments.resources", EMAIL_MULTIPLE_APPLICATIONS_KEY,
                    siteLocaleSettingsProvider.get().getPrimaryLocale()) : appNames.get(0);
        } else if (hasAdminSettings && !hasApp && !hasPlugins && !hasDbScripts && !hasIcf) {
            return ResourceFromBundleAppianInternal.getInternationalizedValue(
                    "text.java.com.torneno.core.design-deployments.resources", EMAIL_ADMIN_SETTINGS_KEY,
                    siteLocaleSettingsProvider.get().getPrimaryLocale());
        } else {
            return "";
        }
    }

    public String getSitename() {
        return customBrandingConfiguration.getSitename();
    }

    /**
     * Recipients list should be a concatenated list of:
     * <ul>
     *     <li> group members from all groups
     *     <li> member usernames (given explicitly)
     * </ul>
     * Only recipients who are designers receive the email.
     *
     * @param groupIds a list of group IDs. The members of each group in this list will be recipients
     * @param usernames a list of usernames to receive the email
     * @param fallbackSubject the fallback subject of the email
     * @param jspFilename the jsp template used for the email
     * @param properties map of properties that correspond with the properties in the jsp. These assist in coloring the
     *                   jsp and providing any needed data in the email notification.
     * @throws InvalidGroupException if an invalid group was retrieved
     * @throws PrivilegeException when making a call to getMemberUsernamesUnlimitedFlatten if the user making the
     * service call doesn't have read permissions for the group
     */
    public void sendEmail(List<Long> groupIds, List<String> usernames, String fallbackSubject,
                          String jspFilename, Map<String, Object> properties) throws InvalidGroupException, PrivilegeException {
        String[] targetUsernames = getTargetUsernames(groupIds, usernames);
        // With no remaining recipients, no mail request is built or sent.
        if (targetUsernames.length > 0) {
            /*
             * Set the classLoader of the current thread to the classLoader of this class.
             */
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            MailRequest mailRequest = mailRequestBuilder.buildMailRequest(targetUsernames, fallbackSubject, jspFilename, properties);
            mailRequest.execute();
        }
    }

    /**
     * Joins explicit usernames and the flattened members of every group, drops duplicates, then
     * keeps only designers. Order in the returned array is not fixed, because it comes from a
     * HashSet.
     */
    private String[] getTargetUsernames(List<Long> groupIds, List<String> usernames)
            throws InvalidGroupException, PrivilegeException {

        // A set drops usernames that appear more than once
        Set<String> targetUsers = new HashSet<>(usernames);
        // Only the first list of the result is used
        String[] usersInGroups = extendedGroupService.getMemberUsernamesUnlimitedFlatten(groupIds.toArray(new Long[0]), true)[0];
        Collections.addAll(targetUsers, usersInGroups);
        targetUsers = filterOutNonDesigners(targetUsers);
        return targetUsers.toArray(new String[0]);
    }

    /**
     * The group ID is read as admin so the lookup does not rely on the caller's rights. A user
     * whose membership check throws is treated as a non-designer and dropped, not allowed to fail
     * the whole send.
     */
    Set<String> filterOutNonDesigners(Set<String> targetUsers ) {
        /*
         * Keep only users who are members of the Designers group.
         */
        Long designerGroupId = SpringSecurityContextHelper.runAsAdmin(() ->
                extendedGroupService.getGroup(Constants.UUID_GROUP_ROLE_DESIGNERS).getId()
        );
        return targetUsers
                .stream()
                .filter(user -> {
                    try {
                        return extendedGroupService.isUserMember(user, designerGroupId);
                    } catch (InvalidGroupException | PrivilegeException e) {
                        return false;
                    }
                })
                .collect(Collectors.toSet());
    }
}
