/*
 * Spring configuration that builds the three notification beans: the process helper, the emailer
 * and the notifier, which depends on both. The imported configurations supply the group, user,
 * application, process, locale, branding, manager and message agent services these factory methods
 * take as parameters. Spring resolves the emailer and helper beans before building the notifier,
 * because they are parameters of its factory method.
 */
package com.torneno.designdeployments.notification;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.ap2.SuiteapiPortalSpringConfig;
import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.process.engine.MailRequestBuilder;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.process.ProcessDesignService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({AgSpringConfig.class, AppianLegacyServicesSpringConfig.class, DesignDeploymentsDataSpringConfig.class,
    DesignDeploymentsManagerSpringConfig.class, DesignDeploymentsObserverSpringConfig.class, ProcessSpringConfig.class,
    SuiteapiPortalSpringConfig.class, SuiteSpringConfig.class})
public class DesignDeploymentsNotificationSpringConfig {

    // The parameters arrive in a different order than the constructor takes them, so the call
    // below reorders them explicitly.
    @Bean
    public DeploymentNotifierProcessHelper deploymentNotifierProcessHelper(ProcessDesignService processDesignService, ApplicationService applicationService,
                                                                           SiteLocaleSettingsProvider siteLocaleSettingsProvider) {
        return new DeploymentNotifierProcessHelper(applicationService, processDesignService, siteLocaleSettingsProvider);
    }

    // The notifier receives the emailer and the process helper defined in this class, plus data
    // and messaging beans from the imported configurations.
    @Bean
    public DeploymentNotifier deploymentNotifier(DeploymentEmailer deploymentEmailer,
                                                 DeploymentManager deploymentManager,
                                                 DeploymentMessageAgent deploymentMessageAgent,
                                                 DeploymentNotifierProcessHelper deploymentNotifierProcessHelper,
                                                 ExtendedUserService extendedUserService,
                                                 DeploymentUserRetriever deploymentUserRetriever,
                                                 UserProfileService extendedUserProfileService) {
        // The UserProfileService bean is passed first, ahead of the user service, matching the
        // DeploymentNotifier constructor order.
        return new DeploymentNotifier(extendedUserProfileService, extendedUserService, deploymentEmailer, deploymentManager,
            deploymentUserRetriever, deploymentMessageAgent, deploymentNotifierProcessHelper);
    }

    // DeploymentEmailer's constructor is package-private, so only code in this package, such as
    // this configuration, can create it.
    @Bean
    public DeploymentEmailer deploymentEmailer(ExtendedGroupService extendedGroupService,
                                               CustomBrandingConfiguration customBrandingConfiguration,
                                               ApplicationService applicationService,
                                               SiteLocaleSettingsProvider siteLocaleSettingsProvider) {
        // The MailRequestBuilder is made here with new rather than injected, so each emailer built
        // this way gets its own instance outside the Spring context.
        return new DeploymentEmailer(extendedGroupService, customBrandingConfiguration, applicationService,
                siteLocaleSettingsProvider, new MailRequestBuilder());
    }
}
