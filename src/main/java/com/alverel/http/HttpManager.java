package com.alverel.http;

import com.alverel.core.ModelManager;
import com.alverel.util.SingletonFactory;

/**
 * Sends HTTP-wide events, such as accessTokenExpired, with the result that raised them.
 */
public class HttpManager extends ModelManager<HttpEvent, HttpResult<?>> {

    public static HttpManager getInstance() {
        return SingletonFactory.getInstance(HttpManager.class);
    }
}
