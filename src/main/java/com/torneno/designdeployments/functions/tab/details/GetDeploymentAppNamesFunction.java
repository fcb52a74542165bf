/*
 * Implements an expression function that turns parallel lists of application UUIDs and default
 * names into a list of display names. eval reads both lists and treats missing or non-list values
 * as empty. retrieveAppNames resolves the UUIDs to ids through the content service, queries the
 * current version of those applications and maps each found UUID to its stored name. Positions
 * whose UUID isn't found keep the default name. The lookup runs through the escalator when the
 * current user is a deployment reviewer.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

 public class GetDeploymentAppNamesFunction extends Function{
     /**
      * Has a single method so that a method reference can supply the escalation; the Spring
      * configuration passes SpringSecurityContextHelper::runAsAdmin, and this type is separate
      * from the auth package's SecurityEscalator.
      */
     interface SecurityEscalator{
         Content[] runAsAdmin(Callable<Content[]> securityEscalatorContentArrayCallable);
     }

    public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getDeploymentAppNames");
    private static final long serialVersionUID = 1L;

    /**
     * The keyword order fixes the argument positions that eval reads: values[0] holds the UUIDs
     * and values[1] the names.
     */
    private static final String[] KEYWORDS = new String[]{"uuid", "name"};
    private static final String[] EMPTY_STRING_ARRAY = new String[]{};

    private final transient IsUserDeploymentReviewer isUserDeploymentReviewer;
    private final transient LegacyServiceProvider legacyServiceProvider;
    private transient final SecurityEscalator securityEscalator;

    public GetDeploymentAppNamesFunction(IsUserDeploymentReviewer isUserDeploymentReviewer, LegacyServiceProvider legacyServiceProvider,
                                         SecurityEscalator securityEscalator) {
        this.isUserDeploymentReviewer = isUserDeploymentReviewer;
        this.legacyServiceProvider = legacyServiceProvider;
        this.securityEscalator = securityEscalator;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) {

        //Validation
        check(values, KEYWORDS.length, KEYWORDS.length);

        String[] uuids = validateStringListValue(values[0]);
        String[] names = validateStringListValue(values[1]);

        return Type.LIST_OF_STRING.valueOf(retrieveAppNames(uuids,names));
    }

     private String[] validateStringListValue(Value value) {
         if (value != null) {
             // Grabbing runtime because we might get a cons value
             Value runtimeValue = value.getRuntimeValue();
             // The runtime type must be exactly a list of strings; a single string or any other
             // type falls through to the empty array.
             if (Type.LIST_OF_STRING.equals(runtimeValue.getType())) {
                 return (String[]) runtimeValue.getValue();
             }
         }
         return EMPTY_STRING_ARRAY;
     }

    public String[] retrieveAppNames(String[] unverifiedAppUuids, String[] defaultAppNames) {
        int uuidLength = unverifiedAppUuids.length;
        int appNameLength = defaultAppNames.length;
        // Mismatched or empty lists are returned unchanged without any query; for example 2 UUIDs
        // with 1 name return that 1 name.
        if (uuidLength != appNameLength || appNameLength == 0 ){
            return defaultAppNames;
        }

        //Use all the deployment apps to generate map from uuid to name
        Content[] apps;
        // The whole lookup, including the id resolution, runs inside the callable, so escalation
        // covers both service calls.
        if (requiresEscalation()) {
            apps = securityEscalator.runAsAdmin(() -> getApplications(unverifiedAppUuids));
        } else {
            apps = getApplications(unverifiedAppUuids);
        }

        Map<String, String> uuidToNameMap = getAppUuidToNameMapFromQueryResult(apps);

        Set<String> verifiedUuids = uuidToNameMap.keySet();
        String[] appNames = new String[appNameLength];
        // Positions stay aligned with the input: UUIDs [u1, u2] with defaults [A, B], where only
        // u1 resolves to "Sales", give ["Sales", B].
        for (int i = 0; i < appNameLength; i++){
            String uuid = unverifiedAppUuids[i];
            appNames[i] = verifiedUuids.contains(uuid) ?   //check if name exists
                    uuidToNameMap.get(uuid) : defaultAppNames[i]; //get name from map or default
        }

        return appNames;
    }

    private Content[] getApplications(String[] unverifiedAppUuids) {
        ContentService contentService = legacyServiceProvider.getContentService();
        
        Long[] validAppIds = getValidAppIds(contentService, unverifiedAppUuids);
        return queryApplications(contentService, validAppIds);
    }

     /**
      * Resolves application ids from the given UUIDs. UUIDs that can't be resolved are skipped.
      *
      * @param contentService service used to look up the ids
      * @param unverifiedAppUuids application UUIDs to resolve
      * @return the resolved application ids
      */
     private Long[] getValidAppIds(ContentService contentService, String[] unverifiedAppUuids) {

         List<Long> validAppIds = new ArrayList<>();

         // The returned array is read position by position against the input UUIDs; dropping the
         // null ids shortens the list, and the UUID-keyed map later puts each name back at its
         // position.
         Long[] appIdsOrNulls = contentService.getIdsByUuid(unverifiedAppUuids);
         for (int i = 0; i < unverifiedAppUuids.length; i++){
             boolean isValid = (appIdsOrNulls[i] != null);  // null id means invalid or missing application
            if (isValid) {
                validAppIds.add(appIdsOrNulls[i]);
            }
         }
         return validAppIds.toArray(new Long[0]);
     }

    private Content[] queryApplications(ContentService contentService, Long[] appIds) {
        Content[] apps;
        try {
            // Requests the current version of each resolved id with the fixed content type mask.
            ResultList appQueryResultList = contentService.getVersionsList(
                    appIds,
                    ContentConstants.VERSION_CURRENT,
                    64); // content type mask
            apps = (Content[]) appQueryResultList.getResults();
        } catch (InvalidTypeMaskException | InvalidVersionException e) {
            // The checked query exceptions are rethrown unchecked, so eval doesn't declare them
            // and the evaluation fails with this message.
            throw new RuntimeException("Failed to get application names", e);
        }

        return apps;
    }

    /**
     * Returns true when the current user is a deployment reviewer; a group lookup failure is
     * rethrown unchecked rather than treated as false.
     */
    boolean requiresEscalation() {
        try {
            return isUserDeploymentReviewer.isCurrentUserDeploymentReviewer();
        } catch (InvalidGroupException e) {
            throw new RuntimeException("Failed to validate if the user is a deployment reviewer", e);
        }
    }

    private Map<String, String> getAppUuidToNameMapFromQueryResult(Content[] apps) {
        Map<String, String> uuidToNameMap = new HashMap<>();

        for (int i = 0; i < apps.length; i++){
            Content app = apps[i];
            // Null entries are skipped; if two results share a UUID, the later one's name wins
            // because put overwrites.
            if (app != null ){
                uuidToNameMap.put(app.getUuid() , app.getName());
            }
        }
        return uuidToNameMap;
    }
}
