/*
 * Implements an expression function that returns the string SAME, DIFFERENT or UNKNOWN for an
 * approver username and a deployment. eval parses the two keyword arguments and answers DIFFERENT
 * at once for external requests. It then calls compareUsernames, which uses getRequesterUsername
 * to turn an unresolved requester into UNKNOWN. Only a DIFFERENT username result goes further.
 * EmailCapableConnEnvChecker may keep that result; otherwise compareEmails matches the approver's
 * email from ExtendedUserService against the requester's email, which DeploymentUserRetriever keys
 * by requester UUID.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.suiteapi.personalization.User;
import com.torneno.type.cdt.value.DeploymentDto;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Function to check whether the user who requested a deployment is the same
 * as the given approver.
 * <p>
 * Usernames are compared first. If they differ, the comparison falls back to the
 * users' email addresses, unless the deployment's connected environment lacks
 * support for resolving user emails.
 */
public class CompareApproverAndRequesterUsers extends Function {
    /**
     * The Spring configuration registers this function in its FunctionSupplier map under this key,
     * so it must differ from every other registered FN_ID.
     */
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_compareApproverAndRequesterUsers");
    private static final long serialVersionUID = 1L;
    private static final String PARAM_APPROVER_USERNAME = "approverUsername";
    private static final String PARAM_DEPLOYMENT = "deployment";
    /**
     * These collaborators are transient, so Java serialization skips them and a deserialized
     * instance holds null here; only the constructor sets them.
     */
    private final transient DeploymentUserRetriever deploymentUserRetriever;
    private final transient ExtendedUserService extendedUserService;
    private final transient KeywordedFunctionHelper keywordHelper;
    private final transient EmailCapableConnEnvChecker emailCapableConnEnvChecker;

    /**
     * Result of comparing the approver with the requester of a deployment.
     */
    enum UserComparisonResult {
        SAME,
        DIFFERENT,
        UNKNOWN;

        /**
         * Returns the constant's name as a string value, so SAME becomes "SAME"; renaming a
         * constant changes what the function returns to expressions.
         */
        public Value<String> toValue() {
            return Type.STRING.valueOf(this.name());
        }
    }

    public CompareApproverAndRequesterUsers(
            DeploymentUserRetriever deploymentUserRetriever,
            ExtendedUserService extendedUserService,
            EmailCapableConnEnvChecker emailCapableConnEnvChecker
    ) {
        this.deploymentUserRetriever = deploymentUserRetriever;
        this.extendedUserService = extendedUserService;
        this.emailCapableConnEnvChecker = emailCapableConnEnvChecker;

        // Declares both keyword parameters with requiredNotNull; compareUsernames and
        // compareEmails call methods on approverUsername without a null check of their own.
        this.keywordHelper = KeywordedFunctionHelper.builder()
                .requiredNotNull(PARAM_APPROVER_USERNAME)
                .requiredNotNull(PARAM_DEPLOYMENT)
                .build(this);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
        check(args, 2, 2);

        KeywordedFunctionHelper.KeywordedParamMap parsedInputs = keywordHelper.toKeywordedMap(args);

        String approverUsername = parsedInputs.getString(PARAM_APPROVER_USERNAME);
        DeploymentDto deploymentDto = new DeploymentDto(parsedInputs.getValue(PARAM_DEPLOYMENT));

        // Requests from external systems are always treated as a different user.
        if (Objects.equals(deploymentDto.getRequesterUuid()
                , "EXTERNAL REQUEST")) {
            return UserComparisonResult.DIFFERENT.toValue();
        }

        UserComparisonResult userComparisonResult = compareUsernames(approverUsername,
                deploymentDto
        );
        // SAME and UNKNOWN are final, so no email lookup happens for them; for example approver
        // "jsmith" and requester "JSmith" give SAME here through equalsIgnoreCase.
        if (userComparisonResult == UserComparisonResult.SAME ||
                userComparisonResult == UserComparisonResult.UNKNOWN) {
            return userComparisonResult.toValue();
        }

        // A DIFFERENT username result stands when the requester's environment is known but lacks
        // the email handler; an unknown environment makes the checker return false, so the email
        // comparison still runs.
        if (emailCapableConnEnvChecker.isAliveEnvLackingEmailAbilities(deploymentDto.getRemoteEnvId())) {
            return userComparisonResult.toValue();
        }

        //Otherwise compare based on email address
        return compareEmails(approverUsername, deploymentDto).toValue();
    }

    private UserComparisonResult compareUsernames(String approverUsername, DeploymentDto deploymentDto) {
        String requesterUsername = getRequesterUsername(deploymentDto);
        // A null requester name means the requester couldn't be resolved, and that is reported as
        // UNKNOWN rather than DIFFERENT.
        if (requesterUsername == null) {
            return UserComparisonResult.UNKNOWN;
        }

        if (approverUsername.equalsIgnoreCase(requesterUsername)) {
            return UserComparisonResult.SAME;
        }

        return UserComparisonResult.DIFFERENT;
    }

    private String getRequesterUsername(DeploymentDto deploymentDto) {
        String requesterUsername = deploymentUserRetriever.getRequesterUserInfoFromDeploymentDto(deploymentDto
                , DeploymentUserRetriever.UserFormat.USERNAME);

        // Check if we fell back to returning the UUID.
        if (Objects.equals(requesterUsername, deploymentDto.getRequesterUuid())) {
            // Null tells compareUsernames that only the raw UUID came back, so it answers UNKNOWN
            // instead of comparing the approver's name with a UUID.
            requesterUsername = null;
        }

        return requesterUsername;
    }

    private UserComparisonResult compareEmails(String approverUsername, DeploymentDto deploymentDto) {
        User approverUser = this.extendedUserService.getUser(approverUsername);
        String approverEmail = approverUser.getEmail();
        String requesterEmail = getRequesterEmail(deploymentDto);

        // A missing email on either side gives UNKNOWN; otherwise the case-insensitive match
        // decides, so two emails that differ only in letter case count as SAME.
        if (approverEmail == null || requesterEmail == null) {
            return UserComparisonResult.UNKNOWN;
        }

        return approverEmail.equalsIgnoreCase(requesterEmail) ?
                UserComparisonResult.SAME : UserComparisonResult.DIFFERENT;
    }

    private String getRequesterEmail(DeploymentDto deploymentDto) {
        // Wraps the one deployment in a list for the batch lookup, then reads the entry for its
        // requester UUID; a UUID with no entry yields null, which compareEmails reports as
        // UNKNOWN.
        Map<String, String> userUuidToEmail = this.deploymentUserRetriever
                .getRequesterEmailsFromIncomingDeploymentDtos(List.of(deploymentDto));
        return userUuidToEmail.get(deploymentDto.getRequesterUuid());
    }
}
