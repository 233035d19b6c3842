package com.bravotra.sdk.network;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: a GET, or a POST of the body once one is set. send() returns at once; the
 * request runs on a background thread, and the listener hears there: onSuccess with the status of
 * a 2xx answer (whose body getResponse() then gives), onError for any other status or failure.
 */
public final class HttpRequest {
    private static final int TIMEOUT_MILLIS = 10000;

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    private volatile String response;

    public HttpRequest(String url) {
        this.url = url;
    }

    /**
     * Content-Length is left out: the length sent is that of the body's bytes.
     */
    public final void header(String name, String value) {
        if (!"Content-Length".equalsIgnoreCase(name)) {
            headers.put(name, value);
        }
    }

    public final void setBody(JSONObject json) {
        try {
            body = json.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public final String getResponse() {
        return response;
    }

    public final void send(final ResponseListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    status = execute();
                } catch (Exception e) {
                    listener.onError(e);
                    return;
                }
                listener.onSuccess(status);
            }
        });
    }

    private int execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                response = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }
}
