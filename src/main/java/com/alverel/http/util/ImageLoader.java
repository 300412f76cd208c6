package com.alverel.http.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.alverel.http.volley.VolleyDispatcher;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import java.util.WeakHashMap;

/**
 * Loads an image URL into an ImageView on the main thread. The default drawable shows while
 * loading, the error drawable for a failed, null or empty URL; 0 means no drawable. A reply for a
 * URL the view no longer shows (a recycled list row) is ignored.
 */
public class ImageLoader {
    private static com.android.volley.toolbox.ImageLoader sLoader;
    private static final WeakHashMap<ImageView, String> sViewUrls = new WeakHashMap<>();

    public static void load(final String url, final ImageView view, int defaultResId, final int errorResId) {
        if (sLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            sLoader = new com.android.volley.toolbox.ImageLoader(VolleyDispatcher.getInstance().getRequestQueue(), new ImageCache() {
                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                    cache.put(key, bitmap);
                }
            });
        }
        sViewUrls.put(view, url);
        if (TextUtils.isEmpty(url)) {
            if (errorResId != 0) {
                view.setImageResource(errorResId);
            }
            return;
        }
        if (defaultResId != 0) {
            view.setImageResource(defaultResId);
        }
        sLoader.get(url, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null && url.equals(sViewUrls.get(view))) {
                    view.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorResId != 0 && url.equals(sViewUrls.get(view))) {
                    view.setImageResource(errorResId);
                }
            }
        });
    }
}
