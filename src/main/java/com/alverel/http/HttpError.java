package com.alverel.http;

/**
 * A request that brought no usable reply; getErrorMsg is a message for the user.
 */
public class HttpError {
    private final String errorMsg;
    private final Throwable cause;

    public HttpError(String errorMsg, Throwable cause) {
        this.errorMsg = errorMsg;
        this.cause = cause;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return errorMsg + (cause == null ? "" : " (" + cause + ")");
    }
}
