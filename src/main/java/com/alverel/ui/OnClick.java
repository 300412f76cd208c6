/*
 * Runtime field annotation that names a view by id or tag. Unlike Binding, its id has no IdRes
 * check and there is no format.
 */
package com.alverel.ui;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = {ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    int id() default -1;

    String tag() default "";

}
