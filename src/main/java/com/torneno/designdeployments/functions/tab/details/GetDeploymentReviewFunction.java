/*
 * Exposes an expression function that turns a deployment value's review event into a four-field
 * map. eval wraps the argument in a DeploymentDto and asks DeploymentUserRetriever, in one call,
 * for both the review event and the reviewer's display name. The map is built only when that event
 * exists and was not skipped, with the review time shown in the session's time zone.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.type.cdt.value.DeploymentDto;

/**
 * This function retrieves the review information from a deployment's review {@link DeploymentEvent}.
 */
public class GetDeploymentReviewFunction extends Function {

	/**
	 * This function's ID.
	 */
	public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getDeploymentReview");


	private static final long serialVersionUID = 1L;
	private static final String[] KEYWORDS = new String[] { "deployment" };
	/**
	 * Transient, so Java serialization of the function skips the retriever.
	 */
	private final transient DeploymentUserRetriever deploymentUserRetriever;

	public GetDeploymentReviewFunction(DeploymentUserRetriever deploymentUserRetriever) {
		this.deploymentUserRetriever = deploymentUserRetriever;
		setKeywords(KEYWORDS);
	}

	/**
	 * Returns a map with the review information from a deployment's review {@link DeploymentEvent}.
	 *
	 * @param evalPath The evaluation path.
	 * @param value The function parameters.
	 * @param context The Appian script context.
	 *
	 * @return A map with the review information, or a null map if there is no non-skipped review event.
	 */
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		// Exactly one argument, the deployment value, is accepted.
		check(value, 1, 1);

		// If the deployment is null we can't fetch the review event.
		if (value[0].isNull()) {
			// A null deployment yields a null map instead of an error.
			return Type.MAP.valueOf(null);
		}

		// Get the review event and the reviewer's display name for the deployment
		final DeploymentDto deploymentDto = new DeploymentDto(value[0]);
		// One call returns both the event and the formatted reviewer name, so the two always
		// describe the same review.
		final DeploymentUserRetriever.ReviewerUserInfo reviewerUserInfo =
			deploymentUserRetriever.getReviewerUserInfoFromDeploymentDto(deploymentDto, DeploymentUserRetriever.UserFormat.DISPLAY_NAME);

		final DeploymentEvent reviewedEvent = reviewerUserInfo.reviewedEvent;
		final String reviewerDisplayName = reviewerUserInfo.userNameInfo;

		// An absent or SKIPPED event yields a null map; every other status, including failed ones,
		// produces a map.
		if (reviewedEvent != null && reviewedEvent.getStatus() != DeploymentEvent.EventStatus.SKIPPED) {
			// Format and return review event information
			final boolean approved = reviewedEvent.getStatus() == DeploymentEvent.EventStatus.SUCCESSFUL;
			final TimestampWithTimezone timestampWithTimezone = getTimestampWithTimezone(reviewedEvent, context);
			final String deploymentComments = reviewedEvent.getDescription();
			// Keys and values are matched by position, so both arrays must keep the same order and
			// length.
			return Type.MAP.valueOf(new ImmutableDictionary(
				new String[] { "approved", "reviewTs", "reviewerDisplayName", "comments" },
				new Value[] { approved ? Value.TRUE : Value.FALSE, Type.TIMESTAMP_WITH_TZ.valueOf(timestampWithTimezone),
					Type.STRING.valueOf(reviewerDisplayName), Type.STRING.valueOf(deploymentComments) }));
		} else {
			return Type.MAP.valueOf(null);
		}
	}

	/**
	 * Generates a timestamp with the session zone.
	 * 
	 * @param reviewedEvent {@link DeploymentEvent}
	 * @param context The Appian script context.
	 * @return {@link TimestampWithTimezone}
	 */
	private TimestampWithTimezone getTimestampWithTimezone(DeploymentEvent reviewedEvent, AppianScriptContext context) {
		final Long timestamp = reviewedEvent.getTimestamp();
		// The stored event time is converted with Cast.toKTimestamp and paired with the session's
		// zone, so the same review shows in each viewer's own time zone.
		return new TimestampWithTimezone(Cast.toKTimestamp(timestamp), context.getSession().getTimeZone());
	}
}
