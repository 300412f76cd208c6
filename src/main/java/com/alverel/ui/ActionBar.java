/*
 * Runtime-visible annotation that describes an action bar: a required title, a navigation icon
 * flag and resource, and a right item.
 */
package com.alverel.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActionBar {

    String title();

    boolean showNavigationIcon() default true;

    int navigationIcon() default -10;

    int rightBarItemIcon() default 0;

    String rightBarItemText() default "";

}
