/*
 * Runtime field annotation that links a field to a view by resource id or tag, with an optional
 * format string. The id defaults to -1.
 */
package com.alverel.ui;

import android.support.annotation.IdRes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = {ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Binding {
    String format() default "";

    @IdRes int id() default -1;

    String tag() default "";

}
