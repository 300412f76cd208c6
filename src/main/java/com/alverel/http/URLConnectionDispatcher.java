/*
 * Sends requests that carry files, over HttpURLConnection, on a fresh thread for each call. upload
 * writes the multipart body and returns the open connection. dispatch then reads the status and
 * body, turns any failure into an HttpError, and posts the outcome to the main looper, where the
 * HttpRequest parses and delivers it. Cookies go through the process-wide default CookieHandler,
 * which the constructor installs only if none is set.
 */
package com.alverel.http;

import android.os.Handler;
import android.os.Looper;

import com.alverel.core.ContextProvider;
import com.alverel.util.SingletonFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a request with files as a multipart/form-data POST, whatever its method: params become
 * text parts and files file parts. The upload runs on its own thread; the reply is delivered on
 * the main thread.
 */
public class URLConnectionDispatcher extends RequestDispatcher {
    private static final int TIMEOUT_MS = 30 * 1000;
    private static final String BOUNDARY = "----AlverelFormBoundary7MA4YWxk";

    public static URLConnectionDispatcher getInstance() {
        return SingletonFactory.getInstance(URLConnectionDispatcher.class);
    }

    public URLConnectionDispatcher() {
        // The login session is a cookie: both dispatchers use the one default cookie store, kept on disk.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new PersistentCookieManager(ContextProvider.getContext()));
        }
    }

    @Override
    public <T> void dispatch(final HttpRequest<T> request) {
        // Each call starts its own thread, because the blocking connection calls may not run on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                HttpError error = null;
                try {
                    HttpURLConnection connection = upload(request);
                    // getResponseCode waits for the reply to the body that upload has written. A
                    // status of 400 or above becomes an error carrying the code, so 500 gives the
                    // server-error message with "(500)", and the body is then not read.
                    int status = connection.getResponseCode();
                    if (status >= 400) {
                        error = new HttpError("服务器错误(" + status + ")", null);
                    } else {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Reads the whole reply into memory and decodes it as UTF-8, whatever
                        // charset the server declares.
                        copy(connection.getInputStream(), bytes);
                        body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    // Any IOException ends up here, including one raised while uploading. A
                    // SocketTimeoutException gets the timeout message; every other exception gets
                    // the connection-failure message.
                    error = new HttpError(e instanceof SocketTimeoutException ? "网络超时，请稍后重试" : "网络连接失败，请检查网络", e);
                }
                // At this point exactly one of body and error is non-null, and the main-thread
                // runnable captures these final copies.
                final String result = body;
                final HttpError failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            request.deliverResult(result);
                        } else {
                            request.deliverError(failure);
                        }
                    }
                });
            }
        }).start();
    }

    private static HttpURLConnection upload(HttpRequest<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // getOutputStream opens the connection, so every part must be written and the stream
        // closed before the response is read.
        OutputStream out = connection.getOutputStream();
        try {
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                // Each param becomes a UTF-8 text part: a delimiter line, a Content-Disposition
                // line with the name, a blank line, and then the value. For example, "uid"="7"
                // writes "--" + BOUNDARY, then name="uid", then a blank line and 7.
                write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                        + param.getValue() + "\r\n");
            }
            for (Map.Entry<String, File> file : request.getFiles().entrySet()) {
                write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                        + file.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                // copy closes the FileInputStream once its bytes are streamed, so each file stays
                // open only while its part is written.
                copy(new FileInputStream(file.getValue()), out);
                write(out, "\r\n");
            }
            // The closing delimiter, the boundary followed by "--", ends the body; it is written
            // even when there are no params or files.
            write(out, "--" + BOUNDARY + "--\r\n");
        } finally {
            out.close();
        }
        return connection;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies everything and closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Streams in 8 KB chunks, so a large file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
    }
}
