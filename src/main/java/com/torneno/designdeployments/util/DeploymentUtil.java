package com.torneno.designdeployments.util;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.fn.designer.GenerateUuidFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentDictionary;
import com.torneno.expr.server.ServerAPI;
import com.torneno.ix.analysis.InspectMissingRefResultTransformer;
import com.torneno.object.action.IxDocumentManager;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public final class DeploymentUtil {
  public static final String VALUE_PARAM = "value";
  public static final String SUCCESS_PARAM = "success";
  public static final String ERROR_PARAM = "error";
  private static final String LAST_INSPECTED_ON_TIME = "lastInspectedOnTime";
  private static final String ICF_ID_VALUE = "parametersDocumentId";
  private static final String[] INSPECT_RESULT_TYPE_KEYS = {"type", "typeName"};
  private static final ImmutableList<String> PATH_TO_SUCCESS_RESULTS = ImmutableList.of(VALUE_PARAM, "successResults");
  private static final ImmutableList<String> PATH_TO_PRIMARY_ERROR_RESULTS = ImmutableList.of(VALUE_PARAM, "primaryErrorResults");
  private static final ImmutableList<String> PATH_TO_SECONDARY_ERROR_RESULTS = ImmutableList.of(VALUE_PARAM, "secondaryErrorResults");
  private static final ImmutableList<String> PATH_TO_WARNING_RESULTS = ImmutableList.of(VALUE_PARAM, "warningResults");
  private static final ImmutableList<ImmutableList<String>> ALL_UPDATE_TYPE_PATHS = ImmutableList.<ImmutableList<String>>builder()
      .add(PATH_TO_SUCCESS_RESULTS).add(PATH_TO_PRIMARY_ERROR_RESULTS).add(PATH_TO_SECONDARY_ERROR_RESULTS).add(PATH_TO_WARNING_RESULTS)
      .build();
  private static final ImmutableList<String> PATH_TO_MISSING_REF_RESULTS = ImmutableList.of(VALUE_PARAM, "missingRefResults");

  private DeploymentUtil() {
    /* No-op */
  }

  public static String prepareInspectResultsForDeployment(TypeService typeService, Dictionary inspectResults) {
    FluentDictionary inspectResultsWrapperDictionary = FluentDictionary.create()
        .put(SUCCESS_PARAM, inspectResults.getValue(SUCCESS_PARAM))
        .put(ERROR_PARAM, inspectResults.getValue(ERROR_PARAM))
        .put(VALUE_PARAM, inspectResults.getValue(VALUE_PARAM))
        .put(LAST_INSPECTED_ON_TIME, Value.valueOf(Cast.toKTimestamp(System.currentTimeMillis())));

    return IxDocumentManager.getDictionaryAsString(inspectResultsWrapperDictionary, typeService);
  }

  public static String convertInspectionResultsToJson(TypeService typeService, Value<Dictionary> inspectResults, Long externalPropertiesDocId) {
    // With no document id the results are serialized unchanged; otherwise the id is stored under
    // value.parametersDocumentId.
    if (externalPropertiesDocId != null) {
      Dictionary updatedReturnDictionary = FluentDictionary.fromExistingDictionary(inspectResults)
          .put(
              FluentDictionary.path(VALUE_PARAM, ICF_ID_VALUE),
              Type.INTEGER.valueOf(externalPropertiesDocId.intValue()))
          .toDictionary();
      inspectResults = Type.DICTIONARY.valueOf(updatedReturnDictionary);
    }

    TypedValue typedValueInspectResults = ServerAPI.valueToTypedValue(inspectResults);
    return IxDocumentManager.toJson(typedValueInspectResults, typeService);
  }

  /**
   * Rebuilds the type information in the inspect results from the type uuid: first in the missing ref
   * results, then in the success, primary error, secondary error and warning results.
   */
  public static Value adjustTypeInInspectResults(Value inspectResult) {
    // Missing ref results are adjusted first, then each of the four result lists at its path in
    // turn; a list absent from the input is left as it is.
    Value updatedInspectResult = adjustTypeInMissingRefResults(inspectResult);
    for (ImmutableList<String> path : ALL_UPDATE_TYPE_PATHS) {
      updatedInspectResult = adjustTypeInInspectResults(updatedInspectResult, path);
    }
    return updatedInspectResult;
  }

  /**
   * Same as {@link #adjustTypeInInspectResults(Value)}, then applies the given missing ref transformers in order.
   * @param inspectResult the inspect result to update
   * @param missingRefTransforms transformers applied to the updated result
   * @return The inspect result updated to include correct types
   */
  public static Value adjustTypeInInspectResults(Value inspectResult, List<InspectMissingRefResultTransformer> missingRefTransforms) {
    // Update type in the missing ref results and in all other result lists
    Value updatedInspectResult = adjustTypeInMissingRefResults(inspectResult);
    for (ImmutableList<String> path : ALL_UPDATE_TYPE_PATHS) {
      updatedInspectResult = adjustTypeInInspectResults(updatedInspectResult, path);
    }
    // Transformers run after all type adjustment, so each sees resolved types, and each receives
    // the output of the one before.
    for (InspectMissingRefResultTransformer transformer : missingRefTransforms) {
      updatedInspectResult = transformer.transformMissingRef(updatedInspectResult);
    }

    return updatedInspectResult;
  }

  /**
   * For each result map at the given path, reads the uuid from its type dictionary and sets the type
   * and typeName keys from the type with that uuid.
   */
  private static Value adjustTypeInInspectResults(Value inspectResult, Collection<String> keysToResults) {
    // The string keys become a value path, so ("value", "successResults") selects
    // inspectResult.value.successResults.
    Value[] path = keysToResults.stream().map(Type.STRING::valueOf).toArray(Value[]::new);

    ImmutableDictionary[] origResults = null;
    try {
      // A missing path yields a null list of maps, and a cast failure is swallowed; either way the
      // input is returned unchanged.
      Value origResultsVal = Data.select(inspectResult, path, Type.LIST_OF_MAP.nullValue(), null);
      origResults = (ImmutableDictionary[]) Type.LIST_OF_MAP.castStorage(origResultsVal, null);
    } catch (Exception e) {
      // can be ignored because origResults then stays null
    }
    if (origResults != null) {
      // Handles success, error or warning results
      ImmutableDictionary[] adjustedResults = new ImmutableDictionary[origResults.length];
      for (int i = 0; i < origResults.length; i++) {
        ImmutableDictionary inspectedObject = origResults[i];
        // This assumes every result map has a "type" key; a map without it fails here rather than
        // being skipped.
        Value typeValue = inspectedObject.getValue("type");
        // Only a type held as a dictionary with a uuid is resolved; any other form keeps the entry
        // as it is.
        Object typeUuid = getValueByKeyFromDictionary(typeValue.getValue(), "uuid");
        if (typeUuid != null) {
          Type objectType = Type.getType(typeUuid.toString());
          // The order of values must match INSPECT_RESULT_TYPE_KEYS: the type first, then its
          // name.
          Value[] typeValues = {Type.TYPE.valueOf(objectType), Type.STRING.valueOf(objectType.getTypeName())};
          adjustedResults[i] = inspectedObject.setAll(INSPECT_RESULT_TYPE_KEYS, typeValues);
        } else {
          adjustedResults[i] = inspectedObject;
        }
      }
      // Write the adjusted results back at the same path
      return Data.update(inspectResult, path, Type.LIST_OF_MAP.valueOf(adjustedResults), null);
    } else {
      return inspectResult;
    }
  }

  /**
   * Sets the type in the missingRef results: referringTypeAsType and referringType (type id),
   * missingRefTypeAsType and missingRefType (type id).
   */
  private static Value adjustTypeInMissingRefResults(Value inspectResult) {
    // Unlike the other lists, missing ref entries carry two type fields each, so both are adjusted
    // per entry.
    Value[] path = PATH_TO_MISSING_REF_RESULTS.stream().map(Type.STRING::valueOf).toArray(Value[]::new);

    ImmutableDictionary[] origMissingRefResults = null;
    try {
      Value origMissingRefResultsVal = Data.select(inspectResult, path, Type.LIST_OF_MAP.nullValue(), null);
      origMissingRefResults = (ImmutableDictionary[]) Type.LIST_OF_MAP.castStorage(origMissingRefResultsVal, null);
    } catch (Exception e) {
      // can be ignored because origMissingRefResults then stays null
    }

    if (origMissingRefResults != null) {
      // Handles the following keys [referringTypeAsType(Type)<->referringType(type id)] and [missingRefTypeAsType(Type)<->missingRefType(type id)]

      ImmutableDictionary[] adjustedMissingRefResults = new ImmutableDictionary[origMissingRefResults.length];
      for (int i = 0; i < origMissingRefResults.length; i++) {
        adjustedMissingRefResults[i] = updateMissingRefTypes(
            origMissingRefResults[i], "referringTypeAsType", new String[]{"referringTypeAsType", "referringType"});
        // The second update takes the output of the first so that both adjustments are kept in the
        // entry.
        adjustedMissingRefResults[i] = updateMissingRefTypes(
            adjustedMissingRefResults[i], "missingRefTypeAsType", new String[]{"missingRefTypeAsType", "missingRefType"});
      }
      return Data.update(inspectResult, path, Type.LIST_OF_MAP.valueOf(adjustedMissingRefResults), null);
    } else {
      return inspectResult;
    }
  }

  /**
   * Sets the type for the given keys of the missing ref result
   * @param keysToUpdateType Array with [type, typeId]
   */
  private static ImmutableDictionary updateMissingRefTypes(
      ImmutableDictionary missingRefResult, String keyToCheckForTypeType, String[] keysToUpdateType) {
    Value typeDictValue = missingRefResult.getValue(keyToCheckForTypeType);
    // A null or absent type field leaves the entry unchanged.
    if (!Value.isNull(typeDictValue)) {
      Object typeUuidInDict = getValueByKeyFromDictionary(typeDictValue.getValue(), "uuid");
      if (typeUuidInDict != null) {
        // update the types
        Type objectType = Type.getType(typeUuidInDict.toString());
        // Math.toIntExact throws ArithmeticException if the type id does not fit in an int, rather
        // than truncating it.
        Value[] typeValues = {Type.TYPE.valueOf(objectType), Type.INTEGER.valueOf(Math.toIntExact(objectType.getTypeId()))};
        // keysToUpdateType must hold exactly two keys matching this order: the type, then the type
        // id.
        return missingRefResult.setAll(keysToUpdateType, typeValues);
      }
    }
    return missingRefResult;
  }

  private static Object getValueByKeyFromDictionary(Object dictionary, String key) {
    // Anything that is not an ImmutableDictionary, including null, yields null, as does a missing
    // key.
    if (dictionary instanceof ImmutableDictionary) {
      Value dictionaryValue = ((ImmutableDictionary) dictionary).get(key);
      if (dictionaryValue != null) {
        return dictionaryValue.getValue();
      }
    }
    return null;
  }

  public static String generateRequestId() {
    return GenerateUuidFunction.generateUuid();
  }
}
