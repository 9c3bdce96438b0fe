/*
 * Builds URL-encoded POST form requests and runs each one on a shared cached thread pool, then
 * hands the status and body to a CallBackAdapter. A caller gets a PostRequest from post or
 * postPay_URL, adds fields with addParams, then calls build and execute. execute returns at once,
 * and the callback runs later on a pool thread, not on the caller's thread. A connection failure
 * reaches the callback as code -1, with the exception text as the body.
 */
package com.obmenia.sdk.utils;

import com.obmenia.sdk.net.http.CallBackAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends POST form requests in the background.
 */
public class HttpUtils {
    /**
     * The pay server's address, set by the game before use.
     */
    public static String payUrl;

    private static final HttpUtils instance = new HttpUtils();
    /**
     * A cached pool starts a new thread when no idle one is free, so several requests can run at
     * the same time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpUtils getInstance() {
        return instance;
    }

    /**
     * payUrl is read when the request is built, so the game must set it first.
     */
    public PostRequest postPay_URL() {
        return post(payUrl);
    }

    public PostRequest post(String url) {
        return new PostRequest(url);
    }

    public class PostRequest {
        private final String url;
        private final StringBuilder form = new StringBuilder();

        PostRequest(String url) {
            this.url = url;
        }

        public PostRequest addParams(String name, String value) {
            try {
                // Fields are joined with & after the first one and are sent in call order, with
                // duplicates kept. For example, name "oi" and value "a b" give oi=a+b. A null
                // value is sent as the text "null".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (IOException e) {
                // UTF-8 is a charset every Java platform must support. The checked exception is
                // wrapped so the fluent return type stays as it is.
                throw new IllegalStateException(e);
            }
            return this;
        }

        /**
         * Returns the same request, because addParams has already built the form.
         */
        public PostRequest build() {
            return this;
        }

        /**
         * The callback runs on a pool thread, so any UI work it does has to be posted to the main
         * thread.
         */
        public void execute(final CallBackAdapter<?> callBack) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(form.toString().getBytes("UTF-8"));
                        }
                        int code = connection.getResponseCode();
                        // Statuses of 400 and above carry their body on the error stream. That
                        // stream can be null, which gives an empty body.
                        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                        callBack.onResponse(code, in == null ? "" : read(in));
                    } catch (IOException e) {
                        // -1 is never an HTTP status, so CallBackAdapter sends it to onError.
                        callBack.onResponse(-1, e.toString());
                    }
                }
            });
        }
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks, closes it, and decodes the result as
     * UTF-8 whatever charset the response declares.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
