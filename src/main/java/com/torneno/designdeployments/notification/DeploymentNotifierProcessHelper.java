/*
 * Adds the post-deploy process names of a deployment to an email property builder, as seen by one
 * recipient. putPostDeployProcessIfExists resolves the deployment's applications and passes them
 * to processProcessModels. That method asks each application for a process model id and fetches
 * each model in the recipient's security context. It reports whether any id exists and collects
 * only the models the fetch returned. populateProcessModelEmailProperties then writes the names,
 * or a not-visible message, in the recipient's locale. The three services are final fields set
 * once in the constructor and shared by all calls.
 */
package com.torneno.designdeployments.notification;

import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.common.LocaleUtils;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.postdeployprocess.DeploymentProcessHelper;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class DeploymentNotifierProcessHelper {

    /**
     * Resource key for the message shown when the recipient cannot see any process model, or a
     * visible model has no name.
     */
    private static final String EMAIL_PROCESS_MODEL_NOT_VISIBLE = "deploymentEmail.processModel.notVisible";
    /**
     * Property key under which the comma-joined process model names, or the not-visible message,
     * are stored.
     */
    static final String POST_DEPLOY_PROCESS = "postDeployProcessName";
    private final ApplicationService applicationService;
    private final ProcessDesignService processDesignService;
    private final SiteLocaleSettingsProvider siteLocaleSettingsProvider;

    @VisibleForTesting
    public DeploymentNotifierProcessHelper(ApplicationService applicationService, ProcessDesignService processDesignService, SiteLocaleSettingsProvider siteLocaleSettingsProvider) {
        this.applicationService = applicationService;
        this.processDesignService = processDesignService;
        this.siteLocaleSettingsProvider = siteLocaleSettingsProvider;
    }

    /**
     * Writes POST_DEPLOY_PROCESS only when at least one application has a process model id; an
     * empty Optional of applications adds nothing. Because a Guava ImmutableMap.Builder fails at
     * build() on duplicate keys, call this at most once per builder.
     */
    void putPostDeployProcessIfExists(ImmutableMap.Builder<String, Object> properties, Deployment deployment,
                                      String emailRecipientUsername, UserProfileService userProfileService) {
        try {
            Optional<Map<DeploymentApp, Application>> optionalAppMap = DeploymentProcessHelper.getApplications(deployment, applicationService, null);
            boolean hasProcessModel = false;
            List<ProcessModel> processModels = new ArrayList<>();
            if (optionalAppMap.isPresent()) {
                // Fills processModels as a side effect; the returned flag can be true while the
                // list stays empty.
                hasProcessModel = processProcessModels(emailRecipientUsername, optionalAppMap.get().values(), processModels);
            }
            // if this is false, it's assumed that there is no process model associated with the deployment
            if (hasProcessModel) {
                populateProcessModelEmailProperties(properties, emailRecipientUsername, userProfileService, processModels);
            }
        } catch (RuntimeException e) {
            // Rethrown so unchecked errors are not swallowed by the catch-all for checked
            // exceptions below.
            throw e;
        } catch (Exception e) {
            // ignored; no post-deploy process is added to the properties
        }
    }

    /**
     * Example: with two applications where only one has a process model and the recipient cannot
     * read it, this returns true and leaves processModels empty, which later yields the
     * not-visible message.
     */
    private boolean processProcessModels(String emailRecipientUsername, Collection<Application> applications, Collection<ProcessModel> processModels)
            throws InvalidProcessModelException, PrivilegeException {
        boolean hasProcessModel = false;
        for (Application app : applications) {
            Optional<Long> processModelIdOptional = DeploymentProcessHelper.getProcessModelId(app, processDesignService);
            if (processModelIdOptional.isPresent()) {
                hasProcessModel = true;

                // fetched as the email recipient, so only process models they can see are included
                ProcessModel processModel = getProcessModelAsRecipient(emailRecipientUsername, processModelIdOptional.get());
                if (processModel != null) {
                    processModels.add(processModel);
                }
            }
        }
        return hasProcessModel;
    }

    /**
     * The recipient's own locale wins; the site's primary locale is used only when the user
     * profile has none.
     */
    private void populateProcessModelEmailProperties(ImmutableMap.Builder<String, Object> properties,
                                                     String emailRecipientUsername, UserProfileService userProfileService,
                                                     List<ProcessModel> processModels) {
        // if the user happens not to have a locale, we fall back to site locale
        Locale localeToUse = userProfileService.getUser(emailRecipientUsername).getLocale();
        if (localeToUse == null) {
            localeToUse = siteLocaleSettingsProvider.get().getPrimaryLocale();
        }
        // An empty list here means models exist but none is visible to the recipient, so a single
        // not-visible message replaces the names.
        if (processModels.isEmpty()) {
            properties.put(POST_DEPLOY_PROCESS,
                    ResourceFromBundleAppianInternal.getInternationalizedValue(
                            "text.java.com.torneno.core.design-deployments.resources", EMAIL_PROCESS_MODEL_NOT_VISIBLE, localeToUse));
        } else {
            List<String> pmNames = new ArrayList<>();
            for (ProcessModel processModel : processModels) {
                LocaleString name = processModel.getName();
                // A model without a name gets the same not-visible text, so the list keeps one
                // entry per visible model.
                if (name == null) {
                    pmNames.add(ResourceFromBundleAppianInternal.getInternationalizedValue(
                            "text.java.com.torneno.core.design-deployments.resources", EMAIL_PROCESS_MODEL_NOT_VISIBLE, localeToUse));
                } else {
                    pmNames.add(getLocalizedString(localeToUse, name));
                }
            }
            // Joined with a bare comma, e.g. names "Onboard" and "Archive" become
            // "Onboard,Archive".
            properties.put(POST_DEPLOY_PROCESS, String.join(",", pmNames));
        }
    }

    /**
     * Uses the exact locale when the name stores it, otherwise the closest match chosen by
     * LocaleUtils.
     */
    private String getLocalizedString(Locale localeToUse, LocaleString name) {
        if (!name.getLocales().contains(localeToUse)) {
            return LocaleUtils.getClosestLocale(localeToUse, name);
        } else {
            return name.get(localeToUse);
        }
    }

    /**
     * Runs the lookup as the recipient, so their privileges decide visibility. Checked exceptions
     * become null, which processProcessModels skips. Unchecked exceptions propagate.
     */
    @VisibleForTesting
    ProcessModel getProcessModelAsRecipient(String emailRecipientUsername, Long processModelId) {
        return SpringSecurityContextHelper.<ProcessModel>runAs(emailRecipientUsername, () -> {
            try {
                return processDesignService.getProcessModel(processModelId);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // checked exceptions mean the process model is not available to the recipient
                return null;
            }
        });
    }
}
