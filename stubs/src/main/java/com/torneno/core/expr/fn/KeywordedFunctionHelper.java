// Host stand-in: declares a function's keyword parameters and reads its arguments by keyword.
package com.torneno.core.expr.fn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Built with {@code builder().requiredNotNull(k1).optional(k2)...build(function)}: the keywords, in the
 * order declared, become the function's keywords. {@link #toKeywordedMap} reads the arguments by keyword
 * and fails when a required parameter is null.
 */
public final class KeywordedFunctionHelper {
  private final String[] keywords;
  private final Set<String> requiredNotNull;

  private KeywordedFunctionHelper(String[] keywords, Set<String> requiredNotNull) {
    this.keywords = keywords;
    this.requiredNotNull = requiredNotNull;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String[] getKeywords() {
    return keywords.clone();
  }

  /**
   * The arguments by keyword (argument i belongs to keyword i; missing trailing arguments are null).
   *
   * @throws ScriptException when a required-not-null parameter is null or missing
   */
  public KeywordedParamMap toKeywordedMap(Value[] args) throws ScriptException {
    Map<String, Value> map = new LinkedHashMap<>();
    for (int i = 0; i < keywords.length; i++) {
      Value value = args != null && i < args.length && args[i] != null ? args[i] : Type.NULL.nullValue();
      if (requiredNotNull.contains(keywords[i]) && value.isNull()) {
        throw new ScriptException("The parameter \"" + keywords[i] + "\" is required and cannot be null");
      }
      map.put(keywords[i], value);
    }
    return new KeywordedParamMap(map);
  }

  public static final class Builder {
    private final List<String> keywords = new ArrayList<>();
    private final Set<String> requiredNotNull = new HashSet<>();

    private Builder() {
    }

    public Builder requiredNotNull(String keyword) {
      keywords.add(keyword);
      requiredNotNull.add(keyword);
      return this;
    }

    public Builder optional(String keyword) {
      keywords.add(keyword);
      return this;
    }

    /** The helper; also sets the function's keywords to the declared ones. */
    public KeywordedFunctionHelper build(Function function) {
      String[] array = keywords.toArray(new String[0]);
      function.setKeywords(array);
      return new KeywordedFunctionHelper(array, new HashSet<>(requiredNotNull));
    }
  }

  /** Arguments by keyword. */
  public static final class KeywordedParamMap {
    private final Map<String, Value> values;

    private KeywordedParamMap(Map<String, Value> values) {
      this.values = values;
    }

    /** The argument; a null value when the keyword is unknown. */
    public Value getValue(String keyword) {
      Value value = values.get(keyword);
      return value == null ? Type.NULL.nullValue() : value;
    }

    /** The argument's text, or null when it is null. */
    public String getString(String keyword) {
      Value value = getValue(keyword);
      return value.isNull() ? null : value.toString();
    }
  }
}
