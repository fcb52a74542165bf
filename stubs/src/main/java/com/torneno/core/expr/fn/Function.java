// Host stand-in: the base of every expression function (argument count check, keywords, evaluation).
package com.torneno.core.expr.fn;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * An expression function. The caller binds the arguments with {@link #bindArguments} (keywords in the
 * order given to {@link #setKeywords}) and calls {@link #eval}.
 */
public abstract class Function implements Serializable {
  private static final long serialVersionUID = 1L;

  private String[] keywords = new String[0];

  protected Function() {
  }

  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;

  /** Throws {@link ParameterCountException} (unchecked) when the number of arguments is outside [min, max]. */
  protected void check(Value[] args, int min, int max) {
    ParameterCountException.check(args, min, max);
  }

  /** The keyword of each parameter, in positional order. */
  protected void setKeywords(String... keywords) {
    this.keywords = keywords == null ? new String[0] : keywords.clone();
  }

  public String[] getKeywords() {
    return keywords.clone();
  }

  public List<String> getEnumSuggestionsForRuleInput(String keyword) {
    return Collections.emptyList();
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SERVER_ONLY;
  }

  /**
   * The argument array of a call: the positional arguments first, then each keyword argument at the
   * index of its keyword. When any keyword argument is given, the array has one entry per keyword and
   * the parameters not given are null values; otherwise it is the positional arguments as they are.
   *
   * @throws ScriptException for an unknown keyword, or a keyword whose position is already taken
   */
  public Value[] bindArguments(Value[] positional, Map<String, Value> keyworded) throws ScriptException {
    Value[] given = positional == null ? new Value[0] : positional;
    if (keyworded == null || keyworded.isEmpty()) {
      return given.clone();
    }
    Value[] bound = new Value[Math.max(keywords.length, given.length)];
    System.arraycopy(given, 0, bound, 0, given.length);
    for (Map.Entry<String, Value> e : keyworded.entrySet()) {
      int index = indexOfKeyword(e.getKey());
      if (index < 0) {
        throw new ScriptException("Unknown keyword \"" + e.getKey() + "\". Keywords: " + Arrays.toString(keywords));
      }
      if (index < given.length) {
        throw new ScriptException("The parameter \"" + e.getKey() + "\" is given both by position and by keyword");
      }
      bound[index] = e.getValue();
    }
    for (int i = 0; i < bound.length; i++) {
      if (bound[i] == null) {
        bound[i] = Type.NULL.nullValue();
      }
    }
    return bound;
  }

  private int indexOfKeyword(String keyword) {
    for (int i = 0; i < keywords.length; i++) {
      if (keywords[i].equalsIgnoreCase(keyword)) {
        return i;
      }
    }
    return -1;
  }
}
