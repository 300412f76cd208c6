package com.alverel.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The cookie store both dispatchers share. Each Set-Cookie header is also kept in the app's
 * preferences, by host and cookie name, and handed in again when the manager is made, so that the
 * login session outlives the process.
 */
public class PersistentCookieManager extends CookieManager {
    private final SharedPreferences preferences;

    public PersistentCookieManager(Context context) {
        preferences = context.getSharedPreferences("alverel_cookies", Context.MODE_PRIVATE);
        for (Object saved : preferences.getAll().values()) {
            String[] uriAndHeader = ((String) saved).split("\n", 2);
            try {
                super.put(URI.create(uriAndHeader[0]), Collections.singletonMap("Set-Cookie", Collections.singletonList(uriAndHeader[1])));
            } catch (IOException ignored) {
                // CookieManager.put throws only for null arguments.
            }
        }
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    editor.putString(uri.getHost() + " " + value.split("=", 2)[0].trim(), uri + "\n" + value);
                }
            }
        }
        editor.apply();
    }
}
