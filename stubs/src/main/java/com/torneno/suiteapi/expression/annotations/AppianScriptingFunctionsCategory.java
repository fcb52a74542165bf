// Host stand-in: marks a class whose functions form a category of the expression editor.
package com.torneno.suiteapi.expression.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AppianScriptingFunctionsCategory {
}
