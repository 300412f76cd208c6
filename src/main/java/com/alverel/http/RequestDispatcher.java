/*
 * Abstract sender of a typed HttpRequest; subclasses decide how it is dispatched.
 */
package com.alverel.http;

public abstract class RequestDispatcher {
    public abstract <T> void dispatch(HttpRequest<T> request);
}
