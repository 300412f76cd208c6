/*
 * Runtime-retained annotation carrying a required page name string.
 */
package com.alverel.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Statistics {
    String page();
}
