package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's SDKInitializer: there is no native map engine or key check to
 * set up.
 */
public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
