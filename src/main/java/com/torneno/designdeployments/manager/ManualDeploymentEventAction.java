package com.torneno.designdeployments.manager;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to indicate that a {@link DeploymentEventAction} triggers a manual deployment event. Actions annotated with
 * {@code ManualDeploymentEventAction} are executed directly by {@link DeploymentEventAction#execute}, whereas actions without this
 * annotation only execute when their deployment event is available.
 */
@Documented
@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ManualDeploymentEventAction {
}
