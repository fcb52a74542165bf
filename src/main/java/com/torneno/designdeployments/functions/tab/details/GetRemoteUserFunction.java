/*
 * Expression function that looks up one user's display name on a connected environment. It takes
 * an environment id and a user uuid, asks DeploymentUserRetriever for a uuid-to-name map for that
 * single uuid, and returns the name as a string value. It falls back to null when the uuid is
 * missing from the map or the lookup throws.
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

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Retrieves the display name of a user from a connected environment
 */
public class GetRemoteUserFunction extends Function {
	public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getRemoteUser");
	private static final Logger LOG = Logger.getLogger(GetRemoteUserFunction.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Parameter names, in the order eval reads them: index 0 is the environment id and index 1 is
	 * the uuid.
	 */
	private static final String[] KEYWORDS = new String[] {
			"remoteEnvId",
			"uuid"
	};

	private final transient DeploymentUserRetriever deploymentUserRetriever;

	public GetRemoteUserFunction(DeploymentUserRetriever deploymentUserRetriever) {
		this.deploymentUserRetriever = deploymentUserRetriever;
		setKeywords(KEYWORDS);
	}

	@Override
	public Value eval(final EvalPath evalPath, final Value[] saiParamArrayRef, final AppianScriptContext aCtx) {
		// Check the number of parameters passed in
		check(saiParamArrayRef, 2, 2);

		// The first argument's string form must parse as a long; otherwise NumberFormatException
		// is thrown here, outside the try, so it is not turned into a null result.
		final Long connEnvId = Long.valueOf(String.valueOf(saiParamArrayRef[0]));
		final String uuid = String.valueOf(saiParamArrayRef[1]);

		String displayName = null;
		try {
			final Map<String, String> uuidToDisplayNameMap = deploymentUserRetriever
					.getUserDisplayNamesFromRemote(connEnvId, Collections.singleton(uuid));
			displayName = uuidToDisplayNameMap.get(uuid);
		} catch (final Exception e) {
			// Unable to retrieve the user, log a warning and return null.
			LOG.warn("Unable to retrieve user display name from connected environment with id {" + connEnvId + "}");
		}

		return Type.STRING.valueOf(displayName);
	}

}
