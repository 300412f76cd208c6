/*
 * Runtime-retained annotation whose only member is a required integer id.
 */
package com.alverel.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Layout {
    int id();
}
