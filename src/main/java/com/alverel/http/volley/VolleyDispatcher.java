/*
 * Adapts HttpRequest to Volley. dispatch builds a String request whose error, parse and delivery
 * callbacks hand control back to the HttpRequest, then adds it to a single lazily created queue
 * that ImageLoader also uses. The constructor installs the persistent cookie store as the default
 * CookieHandler when none exists.
 */
package com.alverel.http.volley;

import com.alverel.core.ContextProvider;
import com.alverel.http.HttpError;
import com.alverel.http.HttpRequest;
import com.alverel.http.PersistentCookieManager;
import com.alverel.http.RequestDispatcher;
import com.alverel.util.SingletonFactory;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends requests through Volley. GET params go into the query string, POST params into a
 * form-encoded body; a POST is never retried. Replies are read as UTF-8 and parsed on the main
 * thread.
 */
public class VolleyDispatcher extends RequestDispatcher {
    private static final int TIMEOUT_MS = 10 * 1000;
    private RequestQueue queue;

    public static VolleyDispatcher getInstance() {
        return SingletonFactory.getInstance(VolleyDispatcher.class);
    }

    public VolleyDispatcher() {
        // The login session is a cookie: both dispatchers use the one default cookie store, kept on disk.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new PersistentCookieManager(ContextProvider.getContext()));
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one queue.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(ContextProvider.getContext());
        }
        return queue;
    }

    @Override
    public <T> void dispatch(final HttpRequest<T> request) {
        final boolean post = request.getMethod() == HttpRequest.POST;
        String url = request.getUrl();
        if (!post && !request.getParams().isEmpty()) {
            url += (url != null && url.contains("?") ? "&" : "?") + encode(request.getParams());
        }
        Request<String> volleyRequest = new Request<String>(request.getMethod(), url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout is checked first, then any HTTP status the server returned, and only
                // then a plain connection failure.
                String message = error instanceof TimeoutError ? "网络超时，请稍后重试"
                        : error.networkResponse != null ? "服务器错误(" + error.networkResponse.statusCode + ")"
                        : "网络连接失败，请检查网络";
                request.deliverError(new HttpError(message, error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the request body only for POST, so for GET it
                // goes through the query string built above instead.
                return request.getParams();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Always decodes as UTF-8, ignoring any charset given in Content-Type.
                return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String body) {
                // Volley calls this on the main thread, so parsing and listeners run there.
                request.deliverResult(body);
            }
        };
        // Replies are not cached, so every dispatch reaches the server.
        volleyRequest.setShouldCache(false);
        // GET gets one retry and POST none, so a POST is never sent twice. With a multiplier of 1,
        // the retry's timeout doubles: 10 s, then 20 s.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, post ? 0 : 1, 1f));
        getRequestQueue().add(volleyRequest);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder turns spaces into "+", so {q="a b", n="1"} becomes "q=a+b&n=1".
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Cannot happen, since every Java platform supports UTF-8.
            throw new AssertionError(e);
        }
        return query.toString();
    }
}
