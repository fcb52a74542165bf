/*
 * Empty Spring configuration whose only job is to import seven deployment function configurations,
 * covering the API, app, post-deployment, tab details, tab grids, test and utility groups. Loading
 * this one class therefore loads every bean those configurations define, so callers need reference
 * only this class.
 */
package com.torneno.designdeployments.functions;

import com.torneno.designdeployments.functions.api.DesignDeploymentsApiFunctionsSpringConfig;
import com.torneno.designdeployments.functions.app.DesignDeploymentsAppFunctionsSpringConfig;
import com.torneno.designdeployments.functions.postDeployment.DesignDeploymentsPostDeploymentFunctionsSpringConfig;
import com.torneno.designdeployments.functions.tab.details.DesignDeploymentsTabDetailsFunctionsSpringConfig;
import com.torneno.designdeployments.functions.tab.grids.DesignDeploymentsTabGridsFunctionsSpringConfig;
import com.torneno.designdeployments.functions.test.DesignDeploymentsTestFunctionsSpringConfig;
import com.torneno.designdeployments.functions.util.DesignDeploymentsUtilFunctionsSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A function configuration missing from this list is not loaded through this class, so each new
 * group must be added here.
 */
@Import({
    DesignDeploymentsApiFunctionsSpringConfig.class,
    DesignDeploymentsAppFunctionsSpringConfig.class,
    DesignDeploymentsPostDeploymentFunctionsSpringConfig.class,
    DesignDeploymentsTabDetailsFunctionsSpringConfig.class,
    DesignDeploymentsTabGridsFunctionsSpringConfig.class,
    DesignDeploymentsTestFunctionsSpringConfig.class,
    DesignDeploymentsUtilFunctionsSpringConfig.class
})
@Configuration
public class DesignDeploymentsFunctionSpringConfig {

}
