/*
 * HTTP events; ModelParser raises accessTokenExpired on codes 911 and 401.
 */
package com.alverel.http;

public enum HttpEvent {
    accessTokenExpired,
}
