package com.bravonor.bta500.lib.common;

import android.content.Context;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one payload to the label print server over TCP, closes its sending side and hands the
 * server's answer, trimmed, to onFinished on the main thread. When the server cannot be reached
 * the error text is handed on instead.
 */
public abstract class AsyncTcpClient {
    private final String host;
    private final int port;
    private final String payload;

    public AsyncTcpClient(Context context, String host, int port, String payload) {
        this.host = host;
        this.port = port;
        this.payload = payload;
    }

    protected abstract void onFinished(String response);

    public void execute() {
        AsyncHttpClient.executor.execute(() -> {
            String response;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 10000);
                socket.setSoTimeout(30000);
                OutputStream out = socket.getOutputStream();
                out.write(payload.getBytes(StandardCharsets.UTF_8));
                out.flush();
                socket.shutdownOutput();
                response = AsyncHttpClient.readAll(socket.getInputStream()).trim();
            } catch (Exception e) {
                response = e.toString();
            }
            final String answer = response;
            AsyncHttpClient.mainHandler.post(() -> onFinished(answer));
        });
    }
}
