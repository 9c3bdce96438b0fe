package com.obmenia.sdk.net.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obmenia.sdk.log.Log;

import java.net.HttpURLConnection;

/**
 * Receives a request's answer, read from JSON into the class it is built with.
 */
public class CallBackAdapter<T> {
    private final Class<T> clazz;

    public CallBackAdapter(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Called by HttpUtils with the HTTP status and body, or a negative code when no answer came.
     */
    public void onResponse(int code, String body) {
        if (code != HttpURLConnection.HTTP_OK) {
            onError(code, "request failed", body);
            return;
        }
        T data = null;
        try {
            data = new Gson().fromJson(body, clazz);
        } catch (JsonParseException e) {
            // Handed to onError below, as an answer that does not parse.
        }
        if (data == null) {
            onError(code, "answer does not parse", body);
        } else {
            onNext(data);
        }
    }

    protected void onNext(T data) {
    }

    protected void onError(int errorCode, String msg, String total) {
        Log.e("http error " + errorCode + ": " + msg + " " + total);
    }
}
