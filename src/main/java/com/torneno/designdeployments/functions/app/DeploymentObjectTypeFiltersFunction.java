/*
 * Expression function that turns a list of object type resource strings into report filter
 * choices, each a map with choiceLabel and choiceValue keys. eval wraps the work in body
 * reevaluation metrics, then getObjectTypeFilterChoices casts the argument to strings, keeps only
 * the lookup table entries whose resource string appears in the input, and builds one dictionary
 * per kept entry. The table is static, immutable and shared by every call, and its order, not the
 * input order, sets the order of the returned choices.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
  * Given a list of object type embedded resource strings, returns a list of maps. Each map contains a label and value key pair.
  * The label represents the displayed text for a report filter. The value represents the actual value used for filtering.
  *
  * Returns the intersection of both the input list of embedded resource strings and those mapped by this function.
  */
public class DeploymentObjectTypeFiltersFunction extends Function {

  /**
   * Registered in the system domain; this id is the name that expression code calls.
   */
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_app_getObjectTypeFilterChoices");

  /**
   * Serves both as a resource string and as the choice value for groups, so the group and
   * groupType rows produce the same value.
   */
  private static final String GROUP_PROP = "group";
  private static final String[] KEYWORDS = {"types"};
  /**
   * Keys are matched by position with each row's two-element value array: index 0 becomes
   * choiceLabel and index 1 becomes choiceValue.
   */
  private static final String[] OBJECT_TYPE_FILTER_KEYS = new String[] {"choiceLabel", "choiceValue"};

  /**
   * Some resource strings share one label and value pair: group with groupType, and reportType
   * with processReport. Some values also differ from their resource string; for example, type maps
   * to datatype, collabDocument to document and queryRule to queryrule. Adding a type means adding
   * a row here, because input strings with no row are dropped.
   */
  private static final List<TypeFilterInfoContainer> CHOICE_LABELS_AND_VALUES_LIST =
    ImmutableList.<TypeFilterInfoContainer>builder()
    .add(new TypeFilterInfoContainer(
      "aiSkill", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.aiSkill"),
      Type.STRING.valueOf("aiSkill")
    }))
    .add(new TypeFilterInfoContainer(
      "community", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.community"),
      Type.STRING.valueOf("community")
    }))
    .add(new TypeFilterInfoContainer(
      "connectedSystem", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.connectedSystem"),
      Type.STRING.valueOf("connectedSystem")
    }))
    .add(new TypeFilterInfoContainer(
      "constant", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.constant"),
      Type.STRING.valueOf("constant")
    }))
    .add(new TypeFilterInfoContainer(
      "datastore", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.datastore"),
      Type.STRING.valueOf("datastore")
    }))
    .add(new TypeFilterInfoContainer(
      "type", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.datatype"),
      Type.STRING.valueOf("datatype")
    }))
    .add(new TypeFilterInfoContainer(
      "decision", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.decision"),
      Type.STRING.valueOf("decision")
    }))
    .add(new TypeFilterInfoContainer(
      "designObjectReferenceImplementation", new Value[] {
        Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.designObjectReferenceImplementation"),
        Type.STRING.valueOf("designObjectReferenceImplementation")
    }))
    .add(new TypeFilterInfoContainer(
      "collabDocument", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.document"),
      Type.STRING.valueOf("document")
    }))
    .add(new TypeFilterInfoContainer(
      "collabFolder", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.documentFolder"),
      Type.STRING.valueOf("documentFolder")
    }))
    .add(new TypeFilterInfoContainer(
      "feedType", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.feed"),
      Type.STRING.valueOf("feed")
    }))
    .add(new TypeFilterInfoContainer(
      GROUP_PROP, new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.group"),
      Type.STRING.valueOf(GROUP_PROP)
    }))
    .add(new TypeFilterInfoContainer(
      "groupType", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.group"),
      Type.STRING.valueOf(GROUP_PROP)
    }))
    .add(new TypeFilterInfoContainer(
      "outboundIntegration", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.integration"),
      Type.STRING.valueOf("outboundIntegration")
    }))
    .add(new TypeFilterInfoContainer(
      "interface", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.interface"),
      Type.STRING.valueOf("interface")
    }))
    .add(new TypeFilterInfoContainer(
      "collabKnowledgeCenter", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.knowledgeCenter"),
      Type.STRING.valueOf("knowledgeCenter")
    }))
    .add(new TypeFilterInfoContainer(
      "processModel", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.process"),
      Type.STRING.valueOf("process")
    }))
    .add(new TypeFilterInfoContainer(
      "processModelFolder", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.processModelFolder"),
      Type.STRING.valueOf("processModelFolder")
    }))
    .add(new TypeFilterInfoContainer(
      "queryRule", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.queryRule"),
      Type.STRING.valueOf("queryrule")
    }))
    .add(new TypeFilterInfoContainer(
      "recordType", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.record"),
      Type.STRING.valueOf("record")
    }))
    .add(new TypeFilterInfoContainer(
      "reportType", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.report"),
      Type.STRING.valueOf("report")
    }))
    .add(new TypeFilterInfoContainer(
      "processReport", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.report"),
      Type.STRING.valueOf("report")
    }))
    .add(new TypeFilterInfoContainer(
      "roboticTaskDesignObject", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.roboticTaskDesignObject"),
      Type.STRING.valueOf("roboticTaskDesignObject")
    }))
    .add(new TypeFilterInfoContainer(
      "robotPoolDesignObject", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.robotPoolDesignObject"),
      Type.STRING.valueOf("robotPoolDesignObject")
    }))
    .add(new TypeFilterInfoContainer(
      "rule", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.expressionRule"),
      Type.STRING.valueOf("rule")
    }))
    .add(new TypeFilterInfoContainer(
      "ruleFolder", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.ruleFolder"),
      Type.STRING.valueOf("ruleFolder")
    }))
    .add(new TypeFilterInfoContainer(
      "site", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.site"),
      Type.STRING.valueOf("site")
    }))
    .add(new TypeFilterInfoContainer(
      "translationSet", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.translationSet"),
      Type.STRING.valueOf("translationSet")
    }))
    .add(new TypeFilterInfoContainer(
      "webApi", new Value[] {
      Type.STRING.valueOf("sysrule.appdesigner.filter.label.type.webApi"),
      Type.STRING.valueOf("webApi")
    }))
    .build();


  /**
   * Registers the single optional keyword types. The function keeps no per-call state; all of its
   * fields are static.
   */
  public DeploymentObjectTypeFiltersFunction() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] parameters, AppianScriptContext asc) {
    // The stop call sits in finally so the BODY measurement is closed even when the argument check
    // or the cast throws.
    ReevaluationMetrics reevaluationMetrics = asc.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);

    try {
      // Zero or one argument passes the check; without one there are no resource strings.
      check(parameters, 0, 1);
      return getObjectTypeFilterChoices(parameters, asc.getSession());
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  private Value getObjectTypeFilterChoices(Value[] parameters, Session session) {
    // With no argument the array stays null; otherwise the argument is cast to a list of strings
    // using the caller's session.
    String[] resourceStrings = parameters.length == 0 ? null : (String[]) Type.LIST_OF_STRING.castStorage(parameters[0], session);

    // Missing input yields an empty list of maps rather than null, so callers get a list on both
    // paths.
    if (resourceStrings == null) {
      return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
    }

    // A hash set gives a constant-time lookup for each table row and makes repeated input strings
    // count once.
    Set<String> resourceStringsSet = Sets.newHashSet(resourceStrings);
    // Example: input [site, rule, unknown, site] keeps the rule row and then the site row, in
    // table order, giving two maps such as choiceLabel
    // sysrule.appdesigner.filter.label.type.expressionRule with choiceValue rule; unknown is
    // dropped. distinct then removes dictionaries that ImmutableDictionary.equals treats as equal,
    // which is how group and groupType given together can collapse to one choice.
    return Type.LIST_OF_MAP.valueOf(
      (CHOICE_LABELS_AND_VALUES_LIST.stream()
        .filter(filterInfo -> resourceStringsSet.contains(filterInfo.getResourceString()))
        .map(filterInfo -> new ImmutableDictionary(OBJECT_TYPE_FILTER_KEYS, filterInfo.getChoiceLabelsAndValues()))
        .distinct())
          .toArray(ImmutableDictionary[]::new));
  }

  /**
   * Pairs a resource string with its label and value array. The getter hands out the stored array
   * itself, and because rows are shared by all calls, that array must not be modified.
   */
  private static class TypeFilterInfoContainer {
    private final String resourceString;
    private final Value[] choiceLabelsAndValues;

    public TypeFilterInfoContainer(String resourceString, Value[] choiceLabelsAndValues) {
      this.resourceString = resourceString;
      this.choiceLabelsAndValues = choiceLabelsAndValues;
    }

    /**
     * Used only by the filter step, to test whether the row's resource string is in the input set.
     */
    public String getResourceString() {
      return resourceString;
    }

    public Value[] getChoiceLabelsAndValues() {
      return choiceLabelsAndValues;
    }
  }
}
