package com.alverel.core;

import android.content.Context;

/**
 * Holds the application context and the server's base URL for code that has no context of its own.
 * The application sets both first, in its onCreate.
 */
public class ContextProvider {
    private static Context sContext;
    private static String sBaseURL;

    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The URL is kept as given, without a trailing slash; callers append paths such as "/login".
     */
    public static void setBaseURL(String baseURL) {
        sBaseURL = baseURL;
    }

    public static String getBaseURL() {
        return sBaseURL;
    }
}
