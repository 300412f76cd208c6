package com.jalletra.common.util;

import android.widget.Toast;

import com.alverel.core.ContextProvider;

/**
 * Shows toasts with the application context from ContextProvider, so callers need no Context; the
 * two methods differ only in duration.
 */
public class ToastUtil {
    public static void showLong(String text) {
        Toast.makeText(ContextProvider.getContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void showShort(String text) {
        Toast.makeText(ContextProvider.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
