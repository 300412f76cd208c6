/*
 * One-method hook that receives an HttpRequest of any result type.
 */
package com.alverel.http;

public interface OnPreDispatchListener {

    void onPreDispatchRequest(HttpRequest<?> request);
}
