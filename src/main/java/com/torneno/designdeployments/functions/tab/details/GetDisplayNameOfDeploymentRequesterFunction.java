/*
 * Exposes an expression function that returns the display name of the user who requested a
 * deployment value, handing the lookup to DeploymentUserRetriever with the DISPLAY_NAME format.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.type.cdt.value.DeploymentDto;

/**
 * This function retrieves the display name of the user who requested the given deployment.
 */
public class GetDisplayNameOfDeploymentRequesterFunction extends Function {

	/**
	 * This function's ID.
	 */
	public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getDisplayNameOfDeploymentRequester");


	private static final long serialVersionUID = 1L;
	private static final String[] KEYWORDS = new String[] { "deployment" };
	private final transient DeploymentUserRetriever deploymentUserRetriever;

	public GetDisplayNameOfDeploymentRequesterFunction(DeploymentUserRetriever deploymentUserRetriever) {
		this.deploymentUserRetriever = deploymentUserRetriever;
		setKeywords(KEYWORDS);
	}

	/**
	 * Returns the name of the user who requested the deployment.
	 *
	 * @param evalPath The evaluation path.
	 * @param value The function parameters.
	 * @param context The Appian script context.
	 * @return The formatted name of the user who requested the deployment.
	 */
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		// Exactly one argument, the deployment value, is accepted.
		check(value, 1, 1);

		// If the deployment is null we can't fetch the requester.
		if (value[0].isNull()) {
			// A null deployment gives a null string rather than an error.
			return Type.STRING.nullValue();
		}

		// Get the DeploymentDto and get the name of the user who requested it.
		final DeploymentDto deploymentDto = new DeploymentDto(value[0]);
		// The retriever resolves the requester from the DTO and formats the result as a display
		// name.
		final String requesterName = deploymentUserRetriever.getRequesterUserInfoFromDeploymentDto(deploymentDto,DeploymentUserRetriever.UserFormat.DISPLAY_NAME);

		// Whatever the retriever returns, including null, is wrapped as a string value.
		return Type.STRING.valueOf(requesterName);
	}
}
