// Host stand-in: the context of one expression evaluation (user, locale, session, object cache, environment).
package com.torneno.core.expr;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.torneno.core.expr.portable.common.Session;

/** Built with {@link AppianScriptContextBuilder}. The object cache lives as long as the context. */
public class AppianScriptContext {
  private final String effectiveUsername;
  private final Locale locale;
  private final Session session;
  private final ExpressionEnvironment expressionEnvironment = new ExpressionEnvironment();
  private final Map<String, Object> cache = new ConcurrentHashMap<>();

  AppianScriptContext(String effectiveUsername, Locale locale, Session session) {
    this.effectiveUsername = effectiveUsername;
    this.locale = locale;
    this.session = session;
  }

  /** The username of the user the expression is evaluated for. */
  public String getEffectiveUsername() {
    return effectiveUsername;
  }

  public Locale getLocale() {
    return locale;
  }

  public Session getSession() {
    return session;
  }

  public ExpressionEnvironment getExpressionEnvironment() {
    return expressionEnvironment;
  }

  /** Keeps an object for the rest of this evaluation; a null object removes the key. */
  public void cacheObject(String key, Object object) {
    if (object == null) {
      cache.remove(key);
    } else {
      cache.put(key, object);
    }
  }

  /** The object kept under the key, or null. */
  public Object getCachedObject(String key) {
    return cache.get(key);
  }
}
