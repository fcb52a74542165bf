/*
 * Rewrites each record in a list of inspect results for display. The icon info is recomputed from
 * whether the record's uuid is marked successful in a dictionary and from its object type, and
 * missing change-status fields are filled with UNKNOWN. eval picks a converter that matches how
 * the list stores its elements. It then sends every element through updateIconInfo and
 * correctMissingChangeStatus, and rebuilds a list of the same type. Null or empty input skips all
 * of this and returns an empty list or a typed null.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.applicationdesigner.AppDesignerObjectTypeName;
import com.torneno.ix.Haul;

public class OverwriteInspectBaseResults extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_overwriteInspectBaseResults");
  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = { "inspectBaseResults", "successDictionary" };
  private final AppDesignerObjectTypeName appDesignerObjectTypeName;

  public OverwriteInspectBaseResults(AppDesignerObjectTypeName appDesignerObjectTypeName) {
    setKeywords(KEYWORDS);
    this.appDesignerObjectTypeName = appDesignerObjectTypeName;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, KEYWORDS.length, KEYWORDS.length);

    Value inspectBaseResultsVal = Devariant.devariant(value[0]);
    Value successDictionaryVal = Devariant.devariant(value[1]);

    // isSuccessResult accepts a null dictionary and then treats every result as successful.
    Dictionary successDictionary = (Dictionary) Type.DICTIONARY.cast(successDictionaryVal, context.getSession()).getValue();

    Type inputObjectListType = inspectBaseResultsVal.getType();
    int num = inspectBaseResultsVal.getLength();
    // getLength is read before the null test, and for null or empty input the input type is kept:
    // a list type yields an empty list of that type, anything else its null value.
    if (inspectBaseResultsVal.isNull() || num < 1) {
      return inputObjectListType.isListType() ? inputObjectListType.valueOf(inputObjectListType.emptyOf()) : inputObjectListType.nullValue();
    }

    Object[] newInspectBaseResults = new Object[num];
    // A list of variant holds each record wrapped in a Variant, so it must be unwrapped and
    // rewrapped; other list types hold the records directly.
    ElementConverter elemConverter = inputObjectListType == Type.LIST_OF_VARIANT
        ? new VariantElementConverter()
        : new IdentityElementConverter();
    for (int i = 0; i < num; i++) {
      Object element = inspectBaseResultsVal.getElementAt(i);
      ValueFieldAddressable inspectBaseResult = elemConverter.elemToFieldAddressable(element);
      // The record returned by each step feeds the next, so both the icon update and the
      // change-status correction reach the stored element.
      ValueFieldAddressable updatedInspectBaseResult = updateIconInfo(context, inspectBaseResult,
          isSuccessResult(inspectBaseResult, successDictionary));
      ValueFieldAddressable correctedInspectBaseResult = correctMissingChangeStatus(context, updatedInspectBaseResult);
      newInspectBaseResults[i] = elemConverter.fieldAddressableToElem(correctedInspectBaseResult, element);
    }

    return inputObjectListType.valueOf(newInspectBaseResults);
  }

  private interface ElementConverter {

    ValueFieldAddressable elemToFieldAddressable(Object element);

    Object fieldAddressableToElem(ValueFieldAddressable fieldAddressable, Object origElement);

  }

  private static class IdentityElementConverter implements ElementConverter {

    @Override
    public ValueFieldAddressable elemToFieldAddressable(Object element) {
      return (ValueFieldAddressable) element;
    }

    @Override
    public Object fieldAddressableToElem(ValueFieldAddressable fieldAddressable, Object origElement) {
      return fieldAddressable;
    }

  }

  private static class VariantElementConverter implements ElementConverter {

    @Override
    public ValueFieldAddressable elemToFieldAddressable(Object element) {
      return (ValueFieldAddressable) ((Variant) element).getValue();
    }

    @Override
    public Object fieldAddressableToElem(ValueFieldAddressable fieldAddressable, Object origElement) {
      // The new Variant takes its type from the original element, so each element keeps the type
      // it came in with.
      return new Variant(((Variant) origElement).getType().valueOf(fieldAddressable));
    }

  }

  // A result counts as successful unless the successDictionary holds a false entry for its uuid
  private boolean isSuccessResult(ValueFieldAddressable inspectBaseResult, Dictionary successDictionary) {
    if (successDictionary == null) {
      return true;
    }
    // The uuid field is turned into the lookup key with toString; for example an entry mapping a
    // uuid to false makes that record unsuccessful, while a missing or null entry leaves it
    // successful.
    Variant isSuccessfulVariant = successDictionary.get(inspectBaseResult.getValue("uuid").toString());
    return isSuccessfulVariant == null || isSuccessfulVariant.isNull() || isSuccessfulVariant.booleanValue();
  }

  private ValueFieldAddressable updateIconInfo(AppianScriptContext context, ValueFieldAddressable inspectBaseResult, boolean isSuccess) {
    // Default to current icon info
    String iconInfo = inspectBaseResult.getValue("iconInfo").toString();
    // Worked cases: an unsuccessful record becomes "0_NotImported"; a successful one whose type is
    // null or CONTENT_ITEM becomes "2_Unavailable"; any other successful one becomes "1_" plus the
    // localized type name, with the old icon info passed to the name lookup.
    if (!isSuccess) {
      iconInfo = "0_NotImported";
    } else {
      Type type = (Type) Type.TYPE.cast(inspectBaseResult.getValue("type"), context.getSession()).getValue();
      if (type == null || type == Type.CONTENT_ITEM) {
        iconInfo = "2_Unavailable";
      } else {
        iconInfo = "1_"
            + appDesignerObjectTypeName.getStringValue(context.getLocale(), iconInfo, type.getTypeId().intValue(), context);
      }
    }

    return inspectBaseResult.set(context.getSession(), "iconInfo", Type.STRING.valueOf(iconInfo));
  }

  private ValueFieldAddressable correctMissingChangeStatus(AppianScriptContext context, ValueFieldAddressable inspectBaseResult) {
    // Both fields must be non-null to keep the record as is; if only the rank is null, a present
    // changeStatus is still replaced, so the pair ends up describing the same UNKNOWN status.
    if (!inspectBaseResult.getValue("changeStatus").isNull() && !inspectBaseResult.getValue("changeStatusRank").isNull()) {
      return inspectBaseResult;
    }
    // Null changeStatus or changeStatusRank values are replaced with UNKNOWN
    return inspectBaseResult.setAll(context.getSession(),
        new String[] { "changeStatus", "changeStatusRank" },
        new Value[] { Type.STRING.valueOf(Haul.ImportChangeStatus.UNKNOWN.name()), Type.INTEGER.valueOf(Haul.ImportChangeStatus.UNKNOWN.getRank()) });
  }

}
