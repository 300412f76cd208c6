package com.alverel.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: url, method, params, files, the parser of the reply and its listeners. A dispatcher
 * sends it and calls deliverResult or deliverError on the main thread, so exactly one of the result
 * and error listeners runs.
 */
public class HttpRequest<T> {
    /**
     * The same numbers as com.android.volley.Request.Method.
     */
    public static final int GET = 0;
    public static final int POST = 1;

    public interface Parser<T, R> {
        T parse(R raw) throws Exception;
    }

    public interface ResultListener<T> {
        void onResult(HttpRequest<T> request, T data);
    }

    public interface ErrorListener {
        void onError(HttpRequest<?> request, HttpError error);
    }

    private String url;
    private int method = GET;
    private Map<String, String> params = new LinkedHashMap<>();
    private Map<String, File> files = new LinkedHashMap<>();
    private Parser<T, String> parser;
    private ResultListener<T> resultListener;
    private ErrorListener errorListener;
    private Object attachment;

    public HttpRequest(String url, ResultListener<T> listener) {
        this.url = url;
        this.resultListener = listener;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /**
     * A null value is left out, so it is not sent at all.
     */
    public void addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void addFile(String name, File file) {
        files.put(name, file);
    }

    public Map<String, File> getFiles() {
        return files;
    }

    public void setParser(Parser<T, String> parser) {
        this.parser = parser;
    }

    /**
     * May be null: errors are then dropped.
     */
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public <A> A getAttachment(Class<A> type) {
        return type.cast(attachment);
    }

    /**
     * Parses the reply body and hands it to the result listener; a body the parser rejects goes to
     * the error listener instead.
     */
    public void deliverResult(String body) {
        T data;
        try {
            data = parser.parse(body);
        } catch (Exception e) {
            deliverError(new HttpError("数据解析失败", e));
            return;
        }
        resultListener.onResult(this, data);
    }

    public void deliverError(HttpError error) {
        if (errorListener != null) {
            errorListener.onError(this, error);
        }
    }
}
