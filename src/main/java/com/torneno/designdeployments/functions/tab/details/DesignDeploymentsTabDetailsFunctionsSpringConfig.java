/*
 * Spring configuration that creates each expression function of the deployment details tab as its
 * own bean and collects them, keyed by their FN_ID, into one FunctionSupplier bean. The supplier
 * method takes every function bean as a parameter, so Spring builds all of them, with their
 * collaborators from the imported configurations, before the map is assembled.
 * EmailCapableConnEnvChecker is defined here as well and is injected into the
 * CompareApproverAndRequesterUsers bean. Adding a function takes three matching steps: a bean
 * method, a parameter on the supplier method and a put into the map.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.FileDownloadServiceSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.content.FileDownloadService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.designdeployments.actions.DeploymentPipelineResolverImpl;
import com.torneno.designdeployments.actions.DesignDeploymentsActionSpringConfig;
import com.torneno.designdeployments.apps.DeploymentAppParser;
import com.torneno.designdeployments.apps.DesignDeploymentsAppsSpringConfig;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.expr.server.fn.applicationdesigner.AppDesignerObjectTypeName;
import com.torneno.expr.server.fn.applicationdesigner.AppDesignerSpringConfig;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * With one bean per type, injection goes by parameter type, so bean method names don't need to
 * match the parameter names that receive them; several of these names differ from their class
 * names.
 */
@Configuration
@Import({
    // Collaborators that the bean methods take but this class doesn't define, such as
    // DeploymentService, TypeService, DeploymentUserRetriever and ConnectedEnvironmentsService,
    // have to come from these imported configurations or elsewhere in the context; removing one
    // can leave a parameter unresolvable at startup.
    AgSpringConfig.class,
    AppDesignerSpringConfig.class,
    AppianLegacyServicesSpringConfig.class,
    ConnectedEnvironmentsServiceSpringConfig.class,
    DesignDeploymentsActionSpringConfig.class,
    DesignDeploymentsAppsSpringConfig.class,
    DesignDeploymentsDataSpringConfig.class,
    DesignDeploymentsDocSpringConfig.class,
    DesignDeploymentsManagerSpringConfig.class,
    DesignDeploymentsServiceSpringConfig.class,
    FileDownloadServiceSpringConfig.class,
    SecurityContextHelperSpringConfig.class,
    TypeSpringConfig.class
})
public class DesignDeploymentsTabDetailsFunctionsSpringConfig {

    // Each parameter is one of the function beans defined below; a function left out of this
    // parameter list and the map is still created but can't be reached through this supplier.
    @Bean
    FunctionSupplier deploymentDetailsFunctions(GetDeploymentFunction getDeploymentFunction,
                                                GetDeploymentReviewFunction getDeploymentReviewFunction,
                                                GetDisplayNameOfDeploymentRequesterFunction getDisplayNameOfDeploymentRequesterFunction,
                                                ReviewDeploymentFunction reviewDeploymentFunction,
                                                ReadInspectResultsWrapperFunction readInspectResultsWrapperFunction,
                                                RunSecurityCheckFunction runSecurityCheckFunction,
                                                GetSimplifiedInspectBaseResultsFunction getSimplifiedInspectBaseResultsFunction,
                                                GetDeploymentAppNamesFunction getDeploymentAppNamesFunction,
                                                OverwriteInspectBaseResults overwriteInspectBaseResults,
                                                GetObjectTypesImpl getObjectTypesImpl,
                                                GetPublishedDeploymentPortalsFunction getPublishedDeploymentPortalsFunction,
                                                IsPluginZipFileDownloadable isPluginZipFileDownloadableFunction,
                                                CompareApproverAndRequesterUsers compareApproverAndRequesterUsers,
                                                GetRemoteUserFunction getRemoteUserFunction) {
        // Guava's builder rejects duplicate keys when build() runs, so two functions sharing an
        // FN_ID make context startup fail rather than one silently replacing the other.
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function> builder()
                .put(GetDeploymentFunction.FN_ID, getDeploymentFunction)
                .put(GetDeploymentReviewFunction.FN_ID, getDeploymentReviewFunction)
                .put(GetDisplayNameOfDeploymentRequesterFunction.FN_ID, getDisplayNameOfDeploymentRequesterFunction)
                .put(GetSimplifiedInspectBaseResultsFunction.FN_ID, getSimplifiedInspectBaseResultsFunction)
                .put(ReviewDeploymentFunction.FN_ID, reviewDeploymentFunction)
                .put(ReadInspectResultsWrapperFunction.FN_ID, readInspectResultsWrapperFunction)
                .put(RunSecurityCheckFunction.FN_ID, runSecurityCheckFunction)
                .put(GetDeploymentAppNamesFunction.FN_ID, getDeploymentAppNamesFunction)
                .put(OverwriteInspectBaseResults.FN_ID, overwriteInspectBaseResults)
                .put(GetObjectTypesImpl.FN_ID, getObjectTypesImpl)
                .put(GetPublishedDeploymentPortalsFunction.FN_ID, getPublishedDeploymentPortalsFunction)
                .put(IsPluginZipFileDownloadable.FN_ID, isPluginZipFileDownloadableFunction)
                .put(CompareApproverAndRequesterUsers.FN_ID, compareApproverAndRequesterUsers)
                .put(GetRemoteUserFunction.FN_ID, getRemoteUserFunction)
                .build();

        // The finished immutable map goes straight into the supplier and can't be changed
        // afterwards, so every function must be registered above.
        return new FunctionSupplier(functions);
    }

    // Takes the deployment service, the type service and the app parser, all supplied by imported
    // configurations.
    @Bean
    public GetDeploymentFunction getDeploymentFunction(DeploymentService deploymentService, TypeService typeService, DeploymentAppParser deploymentAppParser) {
        return new GetDeploymentFunction(deploymentService, typeService, deploymentAppParser);
    }

    // The bean name getDisplayNameOfDeploymentRequesterOfFunction doesn't match the class; that is
    // harmless because the supplier method receives the bean by type.
    @Bean
    public GetDisplayNameOfDeploymentRequesterFunction getDisplayNameOfDeploymentRequesterOfFunction(DeploymentUserRetriever deploymentUserRetriever) {
        return new GetDisplayNameOfDeploymentRequesterFunction(deploymentUserRetriever);
    }

    // Receives the checker from the emailCapableConnEnvChecker bean at the end of this class,
    // together with the retriever and the user service from imported configurations.
    @Bean
    public CompareApproverAndRequesterUsers compareApproverAndRequesterUsers(
            DeploymentUserRetriever deploymentUserRetriever,
            ExtendedUserService extendedUserService,
            EmailCapableConnEnvChecker emailCapableConnEnvChecker
    ) {
        return new CompareApproverAndRequesterUsers(
                deploymentUserRetriever,
                extendedUserService,
                emailCapableConnEnvChecker
        );
    }


    @Bean
    public GetRemoteUserFunction getRemoteUserFunction(DeploymentUserRetriever deploymentUserRetriever) {
        return new GetRemoteUserFunction(deploymentUserRetriever);
    }

    // Shares the DeploymentUserRetriever bean with the requester display-name and comparison
    // functions.
    @Bean
    public GetDeploymentReviewFunction getDeploymentReviewFunction(DeploymentUserRetriever deploymentUserRetriever) {
        return new GetDeploymentReviewFunction(deploymentUserRetriever);
    }

    // The resolver parameter is typed as the concrete DeploymentPipelineResolverImpl, so the
    // context must hold a bean of that exact class, not just of an interface it implements.
    @Bean
    public ReviewDeploymentFunction reviewDeploymentFunction(DeploymentManager deploymentManager, DeploymentPipelineResolverImpl deploymentPipelineResolver) {
        return new ReviewDeploymentFunction(deploymentManager, deploymentPipelineResolver);
    }

    // Registered under the bean name readDictionaryFromContentFunction although it builds a
    // ReadInspectResultsWrapperFunction.
    @Bean
    public ReadInspectResultsWrapperFunction readDictionaryFromContentFunction(DeploymentDocumentManager deploymentDocumentManager, TypeService typeService) {
        return new ReadInspectResultsWrapperFunction(deploymentDocumentManager, typeService);
    }
    
    @Bean
    public RunSecurityCheckFunction runSecurityCheckFunction(DeploymentService deploymentService) {
        return new RunSecurityCheckFunction(deploymentService);
    }

    // SecurityEscalator here is the bean type imported from the auth package, which is unrelated
    // to the nested interface that GetDeploymentAppNamesFunction declares.
    @Bean
    public GetSimplifiedInspectBaseResultsFunction getSimplifiedInspectResultsFunction(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator) {
        return new GetSimplifiedInspectBaseResultsFunction(legacyServiceProvider, securityEscalator);
    }

    @Bean
    public GetDeploymentAppNamesFunction getDeploymentAppNamesFunction(IsUserDeploymentReviewer isUserDeploymentReviewer, LegacyServiceProvider legacyServiceProvider) {
        // The static method reference SpringSecurityContextHelper::runAsAdmin is adapted to
        // GetDeploymentAppNamesFunction's nested single-method SecurityEscalator; it isn't a bean,
        // so this escalation can't be swapped through the context.
        return new GetDeploymentAppNamesFunction(isUserDeploymentReviewer, legacyServiceProvider, SpringSecurityContextHelper::runAsAdmin);
    }

    // This long bean name differs from the OverwriteInspectBaseResults class name; like
    // GetObjectTypesImpl below, the function takes the AppDesignerObjectTypeName bean.
    @Bean
    public OverwriteInspectBaseResults getOverwriteInspectBaseResultsIconInfoWithTypeSortingValue(AppDesignerObjectTypeName appDesignerObjectTypeName) {
        return new OverwriteInspectBaseResults(appDesignerObjectTypeName);
    }

    @Bean
    public GetObjectTypesImpl getObjectTypesImpl(AppDesignerObjectTypeName appDesignerObjectTypeName) {
        return new GetObjectTypesImpl(appDesignerObjectTypeName);
    }
    @Bean
    public GetPublishedDeploymentPortalsFunction getPublishedDeploymentPortalsFunction(DeploymentService deploymentService) {
        return new GetPublishedDeploymentPortalsFunction(deploymentService);
    }

    // Combines the auth SecurityEscalator, the file download service and the deployment service,
    // all from imported configurations.
    @Bean
    public IsPluginZipFileDownloadable isPluginZipFileDownloadable(SecurityEscalator securityEscalator, FileDownloadService fileDownloadService, DeploymentService deploymentService) {
        return new IsPluginZipFileDownloadable(securityEscalator, fileDownloadService, deploymentService);
    }

    // Defined here rather than imported, and consumed by the compareApproverAndRequesterUsers
    // bean; it wraps the ConnectedEnvironmentsService bean from the imported configurations.
    @Bean
    public EmailCapableConnEnvChecker emailCapableConnEnvChecker(ConnectedEnvironmentsService connectedEnvironmentsService) {
        return new EmailCapableConnEnvChecker(connectedEnvironmentsService);
    }
}
