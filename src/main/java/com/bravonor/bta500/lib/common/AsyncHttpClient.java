package com.bravonor.bta500.lib.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request off the main thread. A non-empty body is sent by POST as JSON; an empty body
 * makes it a GET (Settings fetches config files so). The reply and its status code come back to
 * onFinished on the main thread; onError gets a request that could not be made.
 */
public abstract class AsyncHttpClient {
    static final ExecutorService executor = Executors.newCachedThreadPool();
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private final String body;

    public AsyncHttpClient(Context context, String url, String body) {
        this.url = url;
        this.body = body;
    }

    protected abstract void onFinished(String response, int statusCode);

    protected abstract void onError(Exception e);

    public void execute() {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                if (!body.isEmpty()) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String response = in == null ? "" : readAll(in);
                connection.disconnect();
                mainHandler.post(() -> onFinished(response, code));
            } catch (Exception e) {
                mainHandler.post(() -> onError(e));
            }
        });
    }

    static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
