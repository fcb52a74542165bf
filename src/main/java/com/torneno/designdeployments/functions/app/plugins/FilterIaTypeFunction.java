/*
 * Filters a list down to the elements whose type is one of the IA types, and returns any argument
 * that is not a list unchanged. The constructor builds the set of IA type ids once. Then eval
 * checks each element with isIaType, which unwraps a nested variant by one level before looking up
 * its type id.
 */
package com.torneno.designdeployments.functions.app.plugins;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.analysis.index.IaType;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Filters a list/array of IA Types
 */
public class FilterIaTypeFunction extends Function {

  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = {"typeIds"};
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_app_filterIaType");
  /**
   * Built once per instance from every IaType qualified name, so each element check is a single
   * set lookup.
   */
  private final transient Set<Long> iaTypeIds;

  public FilterIaTypeFunction() {
    setKeywords(KEYWORDS);

    iaTypeIds = Arrays.stream(IaType.values())
        .map(iaType -> Type.getType(iaType.getQname()).getTypeId())
        .collect(Collectors.toSet());
  }

  @Override
  public Value eval(
      EvalPath evalPath,
      Value[] args,
      AppianScriptContext context
  ) {
    // check args
    check(args, KEYWORDS.length, KEYWORDS.length);
    // Only a Variant array is filtered. For example, a three-element list with one IA-typed entry
    // returns a one-element list, and an empty list returns an empty list.
    if(args[0].getValue() instanceof Variant[]) {
      Variant[] ids = (Variant[])args[0].getValue();
      Variant[] filteredIds = Arrays.stream(ids).filter(this::isIaType).toArray(Variant[]::new);
      return Type.LIST_OF_VARIANT.valueOf(filteredIds);
    }
    // If not a list, return the same value
    return args[0];
  }

  private boolean isIaType(Variant variant) {
    long typeId = variant.getType().getTypeId();
    // An element whose own type is Variant wraps another value, so its inner value's type id is
    // used instead. Only one level is unwrapped.
    if (Type.VARIANT.getTypeId().longValue() == typeId) {
      typeId = ((Variant)variant.getValue()).getType().getTypeId();
    }
    return iaTypeIds.contains(typeId);
  }
}
