// Host stand-in: the platform's query criteria (filters and their and/or combinations).
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plain data: a {@link Filter} (field, operator, value) or a {@link LogicalExpression} (and/or of
 * criteria). Whoever runs a query decides how a field name maps to a value of its rows.
 */
public abstract class Criteria {

  /** The filter operators, with the symbols that query filters use. */
  public enum Operator {
    EQUALS("="), NOT_EQUALS("<>"), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">="), LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<="), IN("in"), NOT_IN("not in"), STARTS_WITH("starts with"),
    NOT_STARTS_WITH("not starts with"), ENDS_WITH("ends with"), NOT_ENDS_WITH("not ends with"),
    INCLUDES("includes"), NOT_INCLUDES("not includes"), IS_NULL("is null"), NOT_NULL("not null"),
    BETWEEN("between");

    private final String symbol;

    Operator(String symbol) {
      this.symbol = symbol;
    }

    public String getSymbol() {
      return symbol;
    }

    /** The operator with that symbol (case-insensitive); IllegalArgumentException when none has it. */
    public static Operator fromSymbol(String symbol) {
      for (Operator o : values()) {
        if (o.symbol.equalsIgnoreCase(symbol == null ? "" : symbol.trim())) {
          return o;
        }
      }
      throw new IllegalArgumentException("Unknown filter operator: " + symbol);
    }
  }

  public enum LogicalOperator {
    AND, OR
  }

  public static Filter filter(String field, Operator operator, Object value) {
    return new Filter(field, operator, value);
  }

  public static LogicalExpression and(Criteria... criteria) {
    return new LogicalExpression(LogicalOperator.AND, Arrays.asList(criteria));
  }

  public static LogicalExpression or(Criteria... criteria) {
    return new LogicalExpression(LogicalOperator.OR, Arrays.asList(criteria));
  }

  /**
   * One condition. The value is a single value, or for IN/NOT_IN/BETWEEN a collection or array
   * (BETWEEN: two bounds); IS_NULL/NOT_NULL ignore it.
   */
  public static final class Filter extends Criteria {
    private final String field;
    private final Operator operator;
    private final Object value;

    public Filter(String field, Operator operator, Object value) {
      this.field = field;
      this.operator = operator;
      this.value = value;
    }

    public String getField() {
      return field;
    }

    public Operator getOperator() {
      return operator;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public String toString() {
      return field + " " + operator.getSymbol() + " " + value;
    }
  }

  /** The and/or of its conditions; an empty AND matches everything, an empty OR nothing. */
  public static final class LogicalExpression extends Criteria {
    private final LogicalOperator operator;
    private final List<Criteria> conditions;

    public LogicalExpression(LogicalOperator operator, List<? extends Criteria> conditions) {
      this.operator = operator;
      this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    public LogicalOperator getOperator() {
      return operator;
    }

    public List<Criteria> getConditions() {
      return conditions;
    }

    @Override
    public String toString() {
      return operator.name() + conditions;
    }
  }
}
