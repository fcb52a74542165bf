/*
 * Spring configuration that wires portal publishing into design deployments. It registers a
 * dependency calculator, publish and unpublish operation suppliers, a supplier that builds
 * synchronous publishing handlers, the publishing helper that uses that supplier, and the import
 * lock utility. Both operation suppliers are declared as PortalOperationContainerSupplier, so they
 * are collected into the list that each publishing handler receives. The publishing helper takes a
 * handler supplier rather than a handler, so it can obtain a new handler whenever it calls get().
 */
package com.torneno.designdeployments.portals;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.ag.AgSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportLockHelperUtility;
import com.torneno.ix.PortalPublishingHelper;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.PortalDesignerFunctionsSpringConfig;
import com.torneno.portaldesigner.functions.designer.GetBrandingMap;
import com.torneno.portaldesigner.functions.publish.PortalDesignerPublishSpringConfig;
import com.torneno.portaldesigner.functions.publish.PortalPublishingManager;
import com.torneno.portaldesigner.functions.publish.UnpublishPortalDesignObjectReaction;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.monitoring.PortalDesignerMonitoringSpringConfig;
import com.torneno.portaldesigner.monitoring.PortalPrometheusMetrics;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.portaldesigner.searchserver.PortalDesignerSearchServerSpringConfig;
import com.torneno.portaldesigner.searchserver.PublishPortalsLockService;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.security.user.service.UserService;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        AgSpringConfig.class,
        IxSpringConfig.class,
        PortalDesignerFunctionsSpringConfig.class,
        PortalDesignerMonitoringSpringConfig.class,
        PortalDesignerPublishSpringConfig.class,
        PortalDesignerSearchServerSpringConfig.class,
        PortalServiceSpringConfig.class,
})
public class DesignDeploymentsPortalImportSpringConfig {

    // Uses the two-argument constructor, so the calculator builds its own
    // AppianObjectServiceFacade in an administrator script context instead of taking one from the
    // context.
    @Bean
    public PortalDependencyCalculator portalDependencyCalculator(
        PortalService portalService,
        DesignObjectSearchService designObjectSearchService
    ) {
        return new PortalDependencyCalculator(portalService, designObjectSearchService);
    }

    // The declared return type is the interface, not PortalPublishOperationSupplier. That is what
    // lets this bean join the List<PortalOperationContainerSupplier> injected into the handler
    // supplier below.
    @Bean
    public PortalOperationContainerSupplier portalPublishOperationSupplier(PortalService portalService, UserService userService,
        PortalPublishingManager portalPublishingManager, GetBrandingMap getBrandingMap, PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {
        return new PortalPublishOperationSupplier(portalService, userService, portalPublishingManager, getBrandingMap, publishingErrorTransformerRegistry);
    }

    // This method has the same return type as the publish supplier, so Spring tells the two beans
    // apart by their method names. A parameter typed as a single PortalOperationContainerSupplier
    // would therefore match both beans.
    @Bean
    public PortalOperationContainerSupplier portalUnpublishOperationSupplier(PortalService portalService, UserService userService,
        UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction, PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {
        return new PortalUnpublishOperationSupplier(portalService, userService, unpublishPortalDesignObjectReaction, publishingErrorTransformerRegistry);
    }

    // The bean is a factory, not a handler: each get() call builds a new
    // PortalSynchronousPublishingHandler. All of these handlers share the same administration
    // service, metrics, lock service and supplier list. The list holds every
    // PortalOperationContainerSupplier bean in the context, which includes the publish and
    // unpublish suppliers above.
    @Bean
    public Supplier<PortalSynchronousPublishingHandler> getPortalSynchronousPublishingHandlerGenerator(
        PortalAdministrationService portalAdministrationService,
        List<PortalOperationContainerSupplier> supplierList,
        PortalPrometheusMetrics portalPrometheusMetrics,
        PublishPortalsLockService lockService) {
        return () -> new PortalSynchronousPublishingHandler(portalAdministrationService, supplierList, portalPrometheusMetrics, lockService);
    }

    // Package-private, which Spring still registers as a bean. It receives the handler supplier
    // declared above through its parameter type.
    @Bean
    PortalPublishingHelper portalPublishingHelper(
        PortalDependencyCalculator portalDependencyCalculator,
        Supplier<PortalSynchronousPublishingHandler> algorthmImplSupplier,
        AffectedPortalsSearchService affectedPortalsSearchService,
        AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender) {
        return new PortalPublishingHelperImpl(portalDependencyCalculator, algorthmImplSupplier, affectedPortalsSearchService,
            affectedPortalsCalculationMessageSender);
    }

    // The logger is created here and passed into the constructor, so the logging target is chosen
    // by the configuration rather than by the class itself.
    @Bean
    ImportLockHelperUtility importLockHelperUtility(KafkaTopicManager topicManager,
                                                    PublishPortalsLockService lockService,
                                                    FeatureToggleClient featureToggleClient) {
        return new ImportLockHelperUtilityImpl(topicManager, lockService, featureToggleClient,
            LoggerFactory.getLogger(ImportLockHelperUtilityImpl.class));
    }

}
